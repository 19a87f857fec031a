/*
 * Writes a DVR manifest to the info log for debugging. dumpManifest walks five fixed channel ids
 * of a manifest and passes each channel to dumpChannelManifest. Each chosen entry is then logged
 * by dumpManifestEntry as one line prefixed by the caller's context string. The short overloads
 * default to summarized output.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrChannelManifest;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Map;
import java.util.Set;

public class DvrManifestDebugUtils
{
	private static final Class<DvrManifestDebugUtils> logClass = DvrManifestDebugUtils.class;

	public static void dumpManifest(String debugContext, IDvrManifest manifest)
	{
		dumpManifest(debugContext, manifest, true);
	}

	public static void dumpManifest(String debugContext, IDvrManifest manifest, boolean summarize)
	{
		dumpChannelManifest(debugContext, manifest.getManifestChannel(0), summarize);
		dumpChannelManifest(debugContext, manifest.getManifestChannel(999), summarize);
		dumpChannelManifest(debugContext, manifest.getManifestChannel(998), summarize);
		dumpChannelManifest(debugContext, manifest.getManifestChannel(9), summarize);
		dumpChannelManifest(debugContext, manifest.getManifestChannel(8), summarize);
	}

	public static void dumpChannelManifest(String debugContext, IDvrChannelManifest channelManifest)
	{
		dumpChannelManifest(debugContext, channelManifest, true);
	}

	public static void dumpChannelManifest(String debugContext, IDvrChannelManifest channelManifest, boolean summarize)
	{
		Map<Long, DvrManifestEntry> indexMap = channelManifest.getIndexMap();
		Set<Map.Entry<Long, DvrManifestEntry>> entries = indexMap.entrySet();
		int numInEntries = entries.size();

		boolean truncate = false;

		// With two or fewer entries nothing can be elided, so summarizing only applies above that
		// count; otherwise every entry is logged in the map's iteration order.
		if (summarize && (numInEntries > 2))
		{
			truncate = true;
		}

		int idx = -1;
		for (Map.Entry<Long, DvrManifestEntry> entry : entries)
		{
			idx++;

			// When summarizing, only the first and last entries are dumped
			if (truncate)
			{
				// Example with five entries: index 0 is dumped, a single marker line stands in for
				// index 1, indexes 2 and 3 are skipped, and index 4, the last, is dumped. With
				// three entries the marker alone replaces the middle entry.
				if (idx == 1)
				{
					WMSLoggerFactory.getLogger(logClass).info(debugContext + FileChunk.startsWith(1015 / 181, ""));
					continue;
				}
				else if (idx >= 1 && idx < (numInEntries - 1))
				{
					continue;
				}
			}

			DvrManifestEntry manifestEntry = entry.getValue();
			dumpManifestEntry(debugContext, manifestEntry);
		}
	}

	public static void dumpManifestEntry(String debugContext, DvrManifestEntry manifestEntry)
	{
		WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.startsWith(1562 / 227, ""), debugContext, manifestEntry));
	}

}
