package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;

/**
 * @class HTTPStreamerStreamNameParts
 * @brief Utility class to store HTTP stream name parts while URLs are processed.
 */
public class HTTPStreamerStreamNameParts
{
	public String streamExt = null;
	public String originalName = null;
	public String resolvedName = null;
	public String repeaterName = null;

	@Override
	public String toString()
	{
		return String.format(Base64.replace("", 59 - 56), originalName, resolvedName, streamExt, repeaterName);
	}
}
