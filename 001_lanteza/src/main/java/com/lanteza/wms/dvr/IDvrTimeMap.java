/*
 * Maps times between the DVR, UTC and packet scales using the recorded time map records and
 * entries, with range queries by DVR time. toDvr accepts any scale, and containsTime tests a
 * timecode in a given scale.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrTimeMap
{
	public List<TimeMapRecord> getTimeMap();
	public List<DvrManifestTimeMapEntry> getTimeMapEntries();
	public List<DvrManifestTimeMapEntry> getTimeMapEntries(long dvrTime);
	public List<DvrManifestTimeMapEntry> getTimeMapEntries(long beginDvrTime, long endDvrTime);
	public long utcToDvr(long utctc);
	public long dvrToUtc(long dvrTimecode);
	public long ptToDvr(long packetTime);
	public long dvrToPt(long dvrTimecode);
	public boolean containsTime(long timecode, IDvrConstants.DvrTimeScale timescale);
	public DvrManifestEntry getLastRecordedEntry();
	public List getRecordedEntriesInRange(int startIndex, int endIndex);
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long time, boolean inclusive);
	public long toDvr(long timecode, IDvrConstants.DvrTimeScale inputScale);
}
