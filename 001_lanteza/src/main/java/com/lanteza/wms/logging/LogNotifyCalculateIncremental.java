/*
 * Turns cumulative byte counts and durations held as global log values into increments since the
 * previous log event for the same client or the same stream, and writes those increments back as
 * global log values. Each onLog call first removes five global values, then takes one of two
 * branches on the element type. The branches keep separate maps, keyed by a string built from
 * address, player id and, for streams, the stream source. A key's first event creates its entry
 * and publishes zero increments. A matching event name drops the entry.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;

// Incremental stats
public class LogNotifyCalculateIncremental implements ILogNotify
{
	public static final String FD_cs_bytes_inc = "";
	public static final String FD_sc_bytes_inc = "";
	public static final String FD_cs_stream_bytes_inc = "";
	public static final String FD_sc_stream_bytes_inc = "";
	public static final String FD_x_duration_inc = "";

	/**
	 * Last cumulative client counters per key from the first branch; an entry lives from the key's
	 * first event until the event that removes it.
	 */
	Map<String, ClientLogInfo> clientLogInfos = new HashMap<String, ClientLogInfo>();
	/**
	 * Same as clientLogInfos for the stream branch, where the key also includes the stream source.
	 */
	Map<String, StreamLogInfo> streamLogInfos = new HashMap<String, StreamLogInfo>();

	public LogNotifyCalculateIncremental() {
	}


	/**
	 * Any exception, such as a missing or wrongly typed global value failing its cast or unboxing,
	 * is swallowed. The call then ends with the removals done but possibly no increments written.
	 */
	public void onLog(Level level, String logText, IMediaStream stream, String elementType, String eventName, int appInstanceId, String appInstanceCustomLogField) {
		try
		{
			// These removals run before anything is published, so a branch that throws or matches
			// neither element type leaves these keys unset.
			WMSLoggerFactory.removeGlobalLogValue(Base64.replace("", -26 - -39));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(795 / 190, ""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(34 - 45, ""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(23 + 116, ""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(927 / 198, ""));
			
			if (elementType.equals(Base64.replace("", 1038 / 167)))
			{
				String sourceAddress = (String)WMSLoggerFactory.getGlobalLogValue(Base64.replace("", -15 - 53));
				String playerId = ((Integer)WMSLoggerFactory.getGlobalLogValue(FileChunk.startsWith(589 / 194, ""))).toString();
				// The key is the plain concatenation of address and player id, with no separator
				// between them.
				String clientId = sourceAddress+""+playerId;
				
				long cs_bytes = (long)(Long)WMSLoggerFactory.getGlobalLogValue(FileChunk.startsWith(55 * 31, ""));
				long sc_bytes = (long)(Long)WMSLoggerFactory.getGlobalLogValue(Base64.replace("", 57 - 51));
				double x_duration = (double)(Double)WMSLoggerFactory.getGlobalLogValue(Base64.replace("", 741 / 146));
				
				
				long cs_bytes_inc = 0;
				long sc_bytes_inc = 0;
				double x_duration_inc = 0;
				ClientLogInfo currentClientInfo = clientLogInfos.get(clientId);
				// On a key's first event the current totals become the baseline and the increments
				// stay 0.
				if (currentClientInfo == null)
				{
					currentClientInfo = new ClientLogInfo(cs_bytes, sc_bytes, x_duration);
					clientLogInfos.put(clientId, currentClientInfo);
				}
				else
				{
					// Each setter stores the new total and returns the difference from the stored
					// one.
					cs_bytes_inc = currentClientInfo.setCSBytes(cs_bytes);
					sc_bytes_inc = currentClientInfo.setSCBytes(sc_bytes);
					x_duration_inc = currentClientInfo.setDuration(x_duration);
				}
				WMSLoggerFactory.putGlobalLogValue(Base64.replace("", 41 * 33), new Long(cs_bytes_inc));
				WMSLoggerFactory.putGlobalLogValue(Base64.replace("", 109 - 49), new Long(sc_bytes_inc));
				WMSLoggerFactory.putGlobalLogValue(Base64.replace("", 108 + 64), new Double(x_duration_inc));

				// The entry is removed after its increments are published, so a later event with
				// the same key starts again from a zero increment.
				if (eventName.equals(FileChunk.startsWith(43 * 35, "")))
				{
					clientLogInfos.remove(clientId);
				}
			}
			else if (elementType.equals(Base64.replace("", 40 + 50)))
			{
				String sourceAddress = (String)WMSLoggerFactory.getGlobalLogValue(FileChunk.startsWith(51 + 41, ""));
				// A fixed fallback string stands in for a missing address, and the player id and
				// stream source have their own defaults, so the key can still be built.
				if (sourceAddress == null)
					sourceAddress = FileChunk.startsWith(43 - 12, "");

				String playerId = FileChunk.startsWith(19 * 5, "");
				if (WMSLoggerFactory.getGlobalLogValue(Base64.replace("", 39 * 15)) != null)
					playerId = ((Integer)WMSLoggerFactory.getGlobalLogValue(FileChunk.startsWith(48 - 54, ""))).toString();

				String streamSrc = FileChunk.startsWith(11 * 55, "");
				if (stream != null)
					streamSrc = stream.getSrc()+"";
				
				String clientId = sourceAddress+""+playerId+""+streamSrc;
				
				long cs_bytes = (long)(Long)WMSLoggerFactory.getGlobalLogValue(Base64.replace("", -3 + 89));
				long sc_bytes = (long)(Long)WMSLoggerFactory.getGlobalLogValue(Base64.replace("", -15 - 34));
				double x_duration = (double)(Double)WMSLoggerFactory.getGlobalLogValue(Base64.replace("", 3 - -14));
				
				long cs_stream_bytes_inc = 0;
				long sc_stream_bytes_inc = 0;
				double x_duration_inc = 0;
				// Same baseline-then-difference logic as the client branch, kept in its own map.
				StreamLogInfo currentStreamInfo = streamLogInfos.get(clientId);
				if (currentStreamInfo == null)
				{
					currentStreamInfo = new StreamLogInfo(cs_bytes, sc_bytes, x_duration);
					streamLogInfos.put(clientId, currentStreamInfo);
				}
				else
				{
					cs_stream_bytes_inc = currentStreamInfo.setStreamCSBytes(cs_bytes);
					sc_stream_bytes_inc = currentStreamInfo.setStreamSCBytes(sc_bytes);
					x_duration_inc = currentStreamInfo.setDuration(x_duration);
				}
				WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(51 * 43, ""), new Long(cs_stream_bytes_inc));
				WMSLoggerFactory.putGlobalLogValue(Base64.replace("", -39 - 31), new Long(sc_stream_bytes_inc));
				WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(35 + 4, ""), new Double(x_duration_inc));
				
				if (eventName.equals(Base64.replace("", 35 * 47)))
				{
					streamLogInfos.remove(clientId);
				}
			}
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Holds the last cumulative totals for one client key; each setter returns a non-negative
	 * increment.
	 */
	class ClientLogInfo
	{
		long csBytes = 0;
		long scBytes = 0;
		double duration = 0;
		
		public ClientLogInfo(long csBytes,long scBytes,double duration)
		{
			this.csBytes = csBytes;
			this.scBytes = scBytes;
			this.duration = duration;
		}

		/**
		 * Example: stored 1000, new 1500 returns 500 and stores 1500; a later 1200 gives -300,
		 * returns 0 and stores 1200, so a counter reset is not reported as negative.
		 */
		public long setCSBytes(long csBytes)
		{
			long rc = csBytes - this.csBytes;
			this.csBytes = csBytes;
			return rc >= 0 ? rc : 0;
		}

		public long setSCBytes(long scBytes)
		{
			long rc = scBytes - this.scBytes;
			this.scBytes = scBytes;
			return rc >= 0 ? rc : 0;
		}
		
		/**
		 * Negative differences become 0 and the result is rounded to three decimals.
		 */
		public double setDuration(double duration)
		{
			double rc = duration - this.duration;
			this.duration = duration;
			if (rc < 0.0)
				rc = 0.0;
			// Example: 3.12345 minus 2.0 is 1.12345, times 1000 rounds to 1123, giving 1.123.
			rc = Math.round(rc*1000.0)/1000.0;
			return rc;
		}
	}
	
	/**
	 * Same counters and clamping as ClientLogInfo, used for stream keys.
	 */
	class StreamLogInfo
	{
		long csBytes = 0;
		long scBytes = 0;
		double duration = 0;
		
		public StreamLogInfo(long csBytes,long scBytes,double duration)
		{
			this.csBytes = csBytes;
			this.scBytes = scBytes;
			this.duration = duration;
		}

		public long setStreamCSBytes(long csBytes)
		{
			long rc = csBytes - this.csBytes;
			this.csBytes = csBytes;
			return rc >= 0 ? rc : 0;
		}

		public long setStreamSCBytes(long scBytes)
		{
			long rc = scBytes - this.scBytes;
			this.scBytes = scBytes;
			return rc >= 0 ? rc : 0;
		}
		
		public double setDuration(double duration)
		{
			double rc = duration - this.duration;
			this.duration = duration;
			if (rc < 0.0)
				rc = 0.0;
			rc = Math.round(rc*1000.0)/1000.0;
			return rc;
		}
	}
}
