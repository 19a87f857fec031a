/*
 * Formats DVR packet holders into single log lines for debugging. Both public methods return
 * before building any string when the logger is null or the level is disabled. describe prints "-"
 * for a null holder, so a chunk with a missing track still logs.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.logging.WMSLogger;

import org.apache.log4j.Level;

public class DvrDebugUtils
{
	/**
	 * Logs the durations and packet holders of one video, audio and data chunk.
	 */
	public static void logChunk(WMSLogger logger, Level level, String reason, int vDur, DvrPacketHolder vHolder, int aDur, DvrPacketHolder aHolder, int dDur, DvrPacketHolder dHolder)
	{
		if (logger == null || !logger.isEnabledFor(level))
			return;
		logger.log(level, reason + " v[" + vDur + "] " + describe(vHolder) + " a[" + aDur + "] " + describe(aHolder) + " d[" + dDur + "] " + describe(dHolder));
	}

	public static void logPacketHolder(WMSLogger logger, Level level, String reason, DvrPacketHolder holder)
	{
		if (logger == null || !logger.isEnabledFor(level))
			return;
		logger.log(level, reason + " " + describe(holder));
	}

	private static String describe(DvrPacketHolder holder)
	{
		if (holder == null)
			return "-";
		// Five holder getters become space-separated key:value pairs in a fixed order.
		return "type:" + holder.getType() + " packets:" + holder.getPacketCount() + " timecode:" + holder.getPacketTimecode() + " utc:" + holder.getUtcTimecode() + " duration:" + holder.getDuration();
	}
}
