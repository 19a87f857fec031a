/*
 * Creates a chunk memory cache by reflection from a class name, using its no-argument constructor,
 * and initializes it with the stream store before returning it.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrMemoryCacheFactory
{
	private static final Class<DvrMemoryCacheFactory> logClass = DvrMemoryCacheFactory.class;

	public static IDvrChunkMemoryCache createInstance(IDvrStreamStore streamStore, String cacheClass)
	{
		IDvrChunkMemoryCache cache = null;

		try
		{
			Object instance = Class.forName(cacheClass).newInstance();
			
			// A class that is not an IDvrChunkMemoryCache is logged and dropped, and init is never
			// called on it. Any reflective failure is also logged, so callers get null instead of
			// an exception.
			if (! (instance instanceof IDvrChunkMemoryCache))
			{
				WMSLoggerFactory.getLogger(logClass).error(FileChunk.startsWith(-58 - -18, "") + cacheClass + Base64.replace("", 71 + 27));
				instance = null;
			}

			cache = (IDvrChunkMemoryCache) instance;
			
			if (cache != null)
				cache.init(streamStore);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.startsWith(849 / 243, "") + e.toString());
			e.printStackTrace();
		}

		return cache;
	}
}
