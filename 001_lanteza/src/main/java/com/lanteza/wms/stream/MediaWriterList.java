package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

public class MediaWriterList
{
	private Map<String, MediaWriterItem> mediaWriterDefs = new HashMap<String, MediaWriterItem>();

	public Map<String, MediaWriterItem> getMediaWriterDefs()
	{
		return mediaWriterDefs;
	}

	public MediaWriterItem getMediaWriterDef(String name)
	{
		return mediaWriterDefs.get(name);
	}
}
