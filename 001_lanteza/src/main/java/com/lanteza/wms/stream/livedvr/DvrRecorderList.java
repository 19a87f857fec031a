/*
 * DVR recorder definitions keyed by recorder name. The getter returns the backing map itself.
 * Because a HashMap can hold null values, containsDvrRecorderDef can tell a missing name apart
 * from one mapped to null, which get cannot.
 */
package com.lanteza.wms.stream.livedvr;

import java.util.HashMap;
import java.util.Map;

public class DvrRecorderList
{
	private Map<String, DvrRecorderItem> recorderDefs = new HashMap<String, DvrRecorderItem>();

	public Map<String, DvrRecorderItem> getDvrRecorderDefs()
	{
		return recorderDefs;
	}

	public DvrRecorderItem getDvrRecorderDef(String recorderName)
	{
		return recorderDefs.get(recorderName);
	}

	public boolean containsDvrRecorderDef(String recorderName)
	{
		return recorderDefs.containsKey(recorderName);
	}
}
