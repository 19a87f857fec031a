/*
 * Encodes the first metadata buffer of a media reader as a Base64 string; it returns null if there
 * is no metadata or if encoding throws.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;

import java.nio.ByteBuffer;
import java.util.List;

public class SanJoseHTTPStreamerUtils {
	
	public static String extractMetaDataString(IMediaReader sourcereader)
	{
		String metaDataStr = null;
		List<ByteBuffer> metaData = sourcereader.getMetadata();
		try
		{
			if (metaData.size() > 0)
			{
				ByteBuffer metaDataobj = metaData.get(0);
				// array() returns the buffer's whole backing array whatever its position and
				// limit, and it throws for direct or read-only buffers, which the catch below
				// logs.
				metaDataStr = Base64.encodeBytes(metaDataobj.array(), 8);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseHTTPStreamerUtils.class).error(Base64.replace("", 21+37)+e.toString());
		}	
		return metaDataStr;
	}

}
