/*
 * Tracks what has already been written in one AMF message, so that a repeated AMF3 object or
 * string goes out as a table index. Each switch from AMF0 into AMF3 resets both tables. The target
 * encoding is stored beside the current one and changes only through its own setter.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * State of one AMF write: current and target encoding and the AMF3 reference tables.
 */
public class AMFDataContextSerialize
{
	private int objectEncoding = 0;
	private int targetEncoding = 0;
	/**
	 * Keyed by identity, so only the same instance becomes a reference, not an equal one.
	 */
	private Map<Object, Integer> objects = new IdentityHashMap<Object, Integer>();
	/**
	 * Keyed by equality, so any equal string is sent as a reference.
	 */
	private Map<String, Integer> strings = new HashMap<String, Integer>();

	public AMFDataContextSerialize(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
		this.targetEncoding = objectEncoding;
	}

	public boolean isAMF0()
	{
		return objectEncoding == 0;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		// Moving from AMF0 into AMF3 empties both tables, so indexes restart at 0 for each AMF3
		// section.
		if (objectEncoding != 0 && this.objectEncoding == 0)
		{
			objects.clear();
			strings.clear();
		}
		this.objectEncoding = objectEncoding;
	}

	public int getTargetEncoding()
	{
		return targetEncoding;
	}

	public void setTargetEncoding(int targetEncoding)
	{
		this.targetEncoding = targetEncoding;
	}

	/**
	 * Index of an object already written, else -1 and the object is added to the table.
	 */
	public int getObjectReference(Object obj)
	{
		Integer ref = objects.get(obj);
		if (ref != null)
			return ref.intValue();
		// The new index is the table size at that moment, so the first object gets 0 and the
		// second gets 1.
		objects.put(obj, new Integer(objects.size()));
		return -1;
	}

	/**
	 * Writes an AMF3 string, as a reference when it was written before.
	 */
	public void writeString(DataOutputStream dos, String str) throws IOException
	{
		Integer ref = strings.get(str);
		if (ref != null)
		{
			AMF3Utils.serializeInt(dos, ref.intValue() << 1);
			return;
		}
		byte[] bytes = str.getBytes(AMF3Utils.UTF8);
		// The length counts UTF-8 bytes, not chars, and the low bit is set for an inline string,
		// so "abc" writes 7.
		AMF3Utils.serializeInt(dos, (bytes.length << 1) | 1);
		dos.write(bytes);
		// The empty string is never stored, so it always goes out inline.
		if (bytes.length > 0)
			strings.put(str, new Integer(strings.size()));
	}
}
