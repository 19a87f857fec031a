/*
 * Stores a channel manifest's time-map entries, each linking a DVR time to a packet timecode and a
 * UTC timecode, and converts times between these three scales. Each conversion finds the anchor
 * record at or before the given time and adds the offset from that anchor to the anchor's value on
 * the target scale. The list methods hold this instance's lock while they walk the inherited
 * recorded maps and keep only `DvrManifestTimeMapEntry` items. The conversion and lookup methods
 * take no lock of their own.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class DvrTimeMap extends DvrChannelManifest implements IDvrTimeMap
{
	
	private static final Class<DvrTimeMap> loggerClass = DvrTimeMap.class;
	
	
	public DvrTimeMap()
	{
		super(998, false, 1, 0);
	}

	
	@Override
	public List<TimeMapRecord> getTimeMap()
	{
		// If the walk throws, the error is logged and the records gathered so far are returned, so
		// callers can receive a partial list but never null.
		ArrayList<TimeMapRecord> timeMap = new ArrayList<TimeMapRecord>();
		synchronized (this)
		{
			try
			{
				// Recorded entries of other kinds share the index map, so the `instanceof` check
				// filters them out.
				for (DvrManifestEntry entry : getRecordedIndexMap().values())
				{
					if (entry instanceof DvrManifestTimeMapEntry)
					{
						timeMap.add(((DvrManifestTimeMapEntry) entry).getTimeMapping());
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.startsWith(116 + 2, ""), 
						Base64.replace("", 13 * 39), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		
		return timeMap;
	}
	
	
	
	@Override
	public List<DvrManifestTimeMapEntry> getTimeMapEntries()
	{
		ArrayList<DvrManifestTimeMapEntry> timeMap = new ArrayList<DvrManifestTimeMapEntry>();
		synchronized (this)
		{
			try
			{
				for (DvrManifestEntry entry : getRecordedIndexMap().values())
				{
					if (entry instanceof DvrManifestTimeMapEntry)
					{
						timeMap.add((DvrManifestTimeMapEntry) entry);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.startsWith(-32 - -44, ""), 
						Base64.replace("", -18 - 19), contextStr, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		
		return timeMap;
	}
	
	
	
	@Override
	public List<DvrManifestTimeMapEntry> getTimeMapEntries(long dvrTime)
	{
		ArrayList<DvrManifestTimeMapEntry> timeMap = new ArrayList<DvrManifestTimeMapEntry>();
		synchronized (this)
		{
			try
			{
				// Only entries in the inherited tail view at `dvrTime` (with the `true` flag) are
				// scanned, and each is filtered to time-map entries as in the unbounded overload.
				for (DvrManifestEntry entry : getRecordedTimeMapTail(dvrTime, true).values())
				{
					if (entry instanceof DvrManifestTimeMapEntry)
					{
						timeMap.add((DvrManifestTimeMapEntry) entry);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.replace("", 172 / 38), 
						Base64.replace("", 11 * 53), contextStr, type, dvrTime, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		
		return timeMap;
	}
	
	
	
	@Override
	public List<DvrManifestTimeMapEntry> getTimeMapEntries(long beginDvrTime, long endDvrTime)
	{
		ArrayList<DvrManifestTimeMapEntry> timeMap = new ArrayList<DvrManifestTimeMapEntry>();
		synchronized (this)
		{
			try
			{
				// The flags passed are `true` for `beginDvrTime` and `false` for `endDvrTime`, and
				// the results are filtered to time-map entries just as in the other overloads.
				for (DvrManifestEntry entry : getRecordedTimeSubMap(beginDvrTime, true, endDvrTime, false).values())
				{
					if (entry instanceof DvrManifestTimeMapEntry)
					{
						timeMap.add((DvrManifestTimeMapEntry) entry);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.replace("", 59 * 31), 
						Base64.replace("", 5 + 40), contextStr, type, beginDvrTime, endDvrTime, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		
		return timeMap;
	}



	@Override
	public long utcToDvr(long utctc)
	{
		// -1 is returned when no anchor record exists at or before `utctc`.
		long dvrTimecode = -1;
		TimeMapRecord record = getTimeMappingByUtc(utctc);
		if (record != null)
		{
			// The delta is added unscaled, so the two scales are treated as moving one-for-one.
			// For example, an anchor with UTC 10000 and DVR 2000 maps UTC 10500 to DVR 2500.
			long deltaUtc = utctc - record.utcTimecode;
			dvrTimecode = record.dvrTime + deltaUtc;
		}
		
		return dvrTimecode;
	}

	@Override
	public long dvrToUtc(long dvrTimecode)
	{
		long utctc = -1;
		TimeMapRecord record = getTimeMappingByDvrTime(dvrTimecode);
		if (record != null)
		{
			// The offset past the anchor's DVR time carries over to UTC. For example, an anchor
			// with DVR 2000 and UTC 10000 maps DVR 2300 to UTC 10300.
			long deltaDvrTime = dvrTimecode - record.dvrTime;
			utctc = record.utcTimecode + deltaDvrTime;
		}
		
		return utctc;
	}

	
	
	@Override
	public long ptToDvr(long packetTime)
	{
		long dvrTimecode = -1;
		TimeMapRecord record = getTimeMappingByPacketTime(packetTime);
		if (record != null)
		{
			// For example, an anchor with packet time 5000 and DVR 2000 maps packet time 5400 to
			// DVR 2400. The result is -1 when no anchor is found.
			long deltaPt = packetTime - record.packetTimecode;
			dvrTimecode = record.dvrTime + deltaPt;
		}
		
		return dvrTimecode;
		
	}
	
	@Override
	public long dvrToPt(long dvrTimecode)
	{
		long pt = -1;
		TimeMapRecord record = getTimeMappingByDvrTime(dvrTimecode);
		if (record != null)
		{
			long delta = dvrTimecode - record.dvrTime;
			pt = record.packetTimecode + delta;
		}
		
		return pt;
	}
	
	@Override
	public boolean containsTime(long timecode, IDvrConstants.DvrTimeScale timescale)
	{
		// True when an anchor record exists at or before `timecode` on the given scale.
		return (getTimeMapping(timecode, timescale) != null);
	}
	

	@Override
	public long toDvr(long timecode, IDvrConstants.DvrTimeScale inputScale)
	{
		// `DVR_TIME`, or any other scale, falls through and returns `timecode` unchanged.
		if (inputScale == IDvrConstants.DvrTimeScale.UTC_TIME)
		{
			return this.utcToDvr(timecode);
		}
		else if (inputScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
		{
			return this.ptToDvr(timecode);
		}
		
		return timecode;
	}

	
	protected TimeMapRecord getTimeMappingByDvrTime(long dvrTime)
	{
		// The entry is found through the inherited lookup with the `true` flag, and the cast
		// assumes it is a time-map entry.
		DvrManifestTimeMapEntry entry = (DvrManifestTimeMapEntry) getRecordedEntryStartingBeforeTime(dvrTime, true);
		
		return entry.getTimeMapping();
	}
	
	
	protected TimeMapRecord getTimeMapping(long time, IDvrConstants.DvrTimeScale timeScale)
	{
		if (timeScale == IDvrConstants.DvrTimeScale.DVR_TIME)
			return getTimeMappingByDvrTime(time);
		else if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			return getTimeMappingByPacketTime(time);
		else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			return getTimeMappingByUtc(time);
		// An unrecognised scale gives null, which `containsTime` reports as false.
		return null;
	}
	
	
	protected TimeMapRecord getTimeMappingByPacketTime(long packetTime)
	{
		TimeMapRecord record = null;
		// This is a linear scan that keeps the last record whose packet timecode is at or below
		// `packetTime` and stops at the first one above it. The result is that latest anchor only
		// if the entries run in ascending packet time. The method returns null when the first
		// record is already above `packetTime` or there are no records.
		for (DvrManifestEntry entry : getRecordedEntries())
		{
			if (entry instanceof DvrManifestTimeMapEntry)
			{
				TimeMapRecord tmpRec = ((DvrManifestTimeMapEntry)entry).getTimeMapping();
				if (tmpRec.getPacketTimecode() > packetTime)
					return record;
				else 
					record = tmpRec;
			}
		}
		
		return record;
	}
	
	protected TimeMapRecord getTimeMappingByUtc(long utcTimecode)
	{
		TimeMapRecord record = null;
		// This scan works the same way as the packet-time lookup but compares UTC timecodes. For
		// example, with anchors at UTC 100 and 200, an input of 150 returns the 100 anchor and an
		// input of 50 returns null.
		for (DvrManifestEntry entry : getRecordedEntries())
		{
			if (entry instanceof DvrManifestTimeMapEntry)
			{
				TimeMapRecord tmpRec = ((DvrManifestTimeMapEntry)entry).getTimeMapping();
				if (tmpRec.getUtcTimecode() > utcTimecode)
					return record;
				else 
					record = tmpRec;
			}
		}
		
		return record;
	}
}
