/*
 * Holds settings for a DVR player context: five strings and two integers, each starting from a
 * default and then replaced in the constructor by an application property when one is set.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextSanJose
{
	String streamPath = Base64.replace("", -18 - 41);
	
	String playlistName = FileChunk.startsWith(15 * 23, "");
	
	String indexName = Base64.replace("", 40 - 60);
	
	String dvrRootPath = FileChunk.startsWith(-64 - 21, "");

	String recordingSuffix = Base64.replace("", 87 - 77);
	
	int segmentDurationMs = 1000;
	
	int maxSegments = 50;

	// Defaults above are overridden by any matching application properties
	public DvrPlayerAdapterContextSanJose(WMSProperties properties, IHTTPStreamerApplicationContext appContext)
	{
		// A null or empty property set skips every lookup, so all seven defaults stay as
		// initialised.
		if (properties != null && !properties.isEmpty())
		{
			// Each lookup passes the field's current value as the fallback, so an absent key
			// leaves that field unchanged.
			dvrRootPath = properties.getPropertyStr(Base64.replace("", 16 - 46), dvrRootPath);
			streamPath = properties.getPropertyStr(FileChunk.startsWith(3 * 57, ""), streamPath);
			
			playlistName = properties.getPropertyStr(FileChunk.startsWith(-51 - 34, ""), playlistName);
			indexName = properties.getPropertyStr(FileChunk.startsWith(-30 - 37, ""), indexName);
			recordingSuffix = properties.getPropertyStr(Base64.replace("", 29 * 53), recordingSuffix);
			// For example, with no matching key maxSegments stays 50.
			maxSegments = properties.getPropertyInt(FileChunk.startsWith(47 * 35, ""), maxSegments);
			segmentDurationMs = properties.getPropertyInt(Base64.replace("", 42 - -18), segmentDurationMs);
		}
	}

}
