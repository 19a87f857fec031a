/*
 * Carries the reading state that every AMF value in one message shares: the current encoding, one
 * object table for AMF0, separate object, string and trait tables for AMF3, and a one-shot
 * integer. The integer lets a caller that has already read an AMF3 header hand it on to the value
 * that needs it.
 */
package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * State of one AMF read: encoding in use and the AMF0/AMF3 reference tables.
 */
public class AMFDataContextDeserialize
{
	private int objectEncoding = 0;
	private boolean intData = false;
	private int intValue = 0;
	private List<Object> objects0 = new ArrayList<Object>();
	private List<Object> objects = new ArrayList<Object>();
	private List<String> strings = new ArrayList<String>();
	/**
	 * Each entry is {String[] sealed member names, Boolean dynamic}, as AMFDataObj builds it.
	 */
	List<Object[]> traits = new ArrayList<Object[]>();

	public boolean isAMF0()
	{
		return objectEncoding == 0;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		// Entering AMF3 from AMF0 empties the AMF3 tables, so their indexes restart at 0. The AMF0
		// object table is kept.
		if (objectEncoding != 0 && this.objectEncoding == 0)
		{
			objects.clear();
			strings.clear();
			traits.clear();
		}
		this.objectEncoding = objectEncoding;
	}

	public void addObject(Object obj)
	{
		(isAMF0() ? objects0 : objects).add(obj);
	}

	public Object getObject(int index)
	{
		List<Object> list = isAMF0() ? objects0 : objects;
		// Returns null for an index past the end rather than throwing.
		return index < list.size() ? list.get(index) : null;
	}

	public void addString(String str)
	{
		strings.add(str);
	}

	public String getString(int index)
	{
		// There is no bounds check here, so an index outside the table makes ArrayList throw.
		return strings.get(index);
	}

	public boolean isIntData()
	{
		return intData;
	}

	public void setIntData(int value)
	{
		intData = true;
		intValue = value;
	}

	/**
	 * Reading the value also lowers the flag, so a header that was handed over is used only once.
	 */
	public int clearIntData()
	{
		intData = false;
		return intValue;
	}
}
