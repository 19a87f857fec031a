/*
 * Holds a stream store's manifest entries for each entry type, where the type is an int, and
 * answers lookups by index, time key and time range, live or recorded, with optional limits and
 * counts. Entries come in through addToManifest or importManifest. getEntriesToPurge turns a UTC
 * time into entry ranges, and purgeEntries removes those ranges and returns what it removed. The
 * manifest serializes to bytes, reads them back with deserialize, and exposes its time map and
 * per-channel manifests.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrManifest
{
	public void initialize();
	public void refreshManifest();
	public void importManifest(IDvrManifest manifest, boolean persist);
	public void addToManifest(List<DvrManifestEntry> entries);
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup ranges);
	/**
	 * Takes UTC time, whereas the codec and metadata lookups take DVR time.
	 */
	public DvrManifestEntryRangeGroup getEntriesToPurge(long utcTime);
	public byte[] serialize(boolean live);
	public void deserialize(byte[] bytes);

	public DvrChannelManifest getManifestChannel(int type);
	public IDvrTimeMap getTimeMap();
	public boolean hasVideo();
	public boolean hasAudio();
	public boolean hasData();
	public boolean hasOnMetadata();
	public int getNextChunkIndex();
	public int getNextCodecIndex();
	public int getNextMetadataIndex();
	public int getNextTimeMapIndex();
	public long getDvrTime(int type);

	public DvrManifestCodecEntry getCodecEntryForTime(long dvrTime);
	public DvrManifestEntry getMetadataEntryForTime(long dvrTime);
	public DvrManifestEntry getFirstEntry(int type);
	public DvrManifestEntry getLastRecordedEntry(int type);
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);
	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long time);
	public long getClosestStartTime(int type, long time);
	public long expandStartTime(int type, long startTime);
	public long expandEndTime(int type, long endTime);
	public List<DvrManifestEntry> getRecordedEntries(int type);
	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime);
	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime, long endTime);
	public List<DvrManifestEntry> getRecordedEntriesInRange(DvrManifestEntryRange range);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long time, int limit);
	public List<DvrManifestEntry> getLiveEntries(int type, long time);
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long time, int limit);
	public int getNumberLiveEntries(int type, long time);
	public int getNumberRecordedEntries(int type, long startTime, long endTime);
}
