/*
 * The channels live in a TreeMap under its own lock, so serialization writes them in ascending
 * type order. The map starts empty, so initialize or deserialize must run before lookups. Most
 * queries find the channel for a type and delegate to it, returning an empty list, zero or the
 * time passed in when no channel exists. Adding updates memory first and then gives the same list
 * to the persister. Purging removes index ranges and then asks the persister to drop the manifest
 * files of the affected chunk groups.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The manifest of one stream store: one channel per entry type (8 audio, 9 video, 18 data chunks,
 * 0 onMetadata, 999 codec info, 998 time map). With a persister, added entries, purges and state
 * refreshes are written through to the store's file system.
 */
public class DvrManifestBase implements IDvrManifest
{
	private static final Class<DvrManifestBase> logClass = DvrManifestBase.class;

	/**
	 * This order sets which channels initialize creates and the order in which imports gather
	 * entries.
	 */
	protected static final int[] CHANNEL_TYPES = {8, 9, 18, 0, 999, 998};

	protected IDvrStreamStore store = null;
	protected IDvrManifestPersister persister = null;
	protected boolean refreshDisabled = false;
	/**
	 * Keyed by entry type. Every access locks this map, and deserialize can replace its whole
	 * contents.
	 */
	protected final Map<Integer, DvrChannelManifest> channels = new TreeMap<Integer, DvrChannelManifest>();

	public DvrManifestBase(IDvrStreamStore store, IDvrManifestPersister persister)
	{
		this.store = store;
		this.persister = persister;
	}

	public void initialize()
	{
		synchronized (channels)
		{
			channels.clear();
			for (int type : CHANNEL_TYPES)
				channels.put(type, createChannel(type));
		}
	}

	protected DvrChannelManifest createChannel(int type)
	{
		// Type 998 gets the time-map class so that getTimeMap can cast it. Every other type gets a
		// plain channel manifest built with the fixed arguments shown.
		DvrChannelManifest channel = (type == 998) ? new DvrTimeMap() : new DvrChannelManifest(type, false, 10, 2);
		if (store != null)
			channel.setContextStr(store.getContextStr());
		return channel;
	}

	public void disableManifestRefresh(boolean disable)
	{
		this.refreshDisabled = disable;
	}

	public void refreshManifest()
	{
		// While refresh is disabled the call does nothing, and nothing is remembered to persist
		// later.
		if (persister != null && !refreshDisabled)
			persister.persistMainManifest(true);
	}

	public void importManifest(IDvrManifest manifest, boolean persist)
	{
		// Gathers the other manifest's entries of every known type in channel order, so the
		// entries added and the persisted record are the same list.
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		for (int type : CHANNEL_TYPES)
			entries.addAll(manifest.getRecordedEntries(type));
		addEntries(entries);
		// Persisting is optional here, unlike addToManifest, which always writes through when a
		// persister exists.
		if (persist && persister != null)
			persister.persistManifestRecord(entries);
	}

	public void addToManifest(List<DvrManifestEntry> entries)
	{
		addEntries(entries);
		if (persister != null)
			persister.persistManifestRecord(entries);
	}

	private final void addEntries(List<DvrManifestEntry> entries)
	{
		if (entries == null)
			return;
		for (DvrManifestEntry entry : entries)
		{
			// Null entries, and entries whose type has no channel, are skipped without error.
			DvrChannelManifest channel = (entry == null) ? null : getManifestChannel(entry.getType());
			if (channel != null)
				channel.addToManifest(entry);
		}
	}

	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup ranges)
	{
		List<DvrManifestEntry> removed = new ArrayList<DvrManifestEntry>();
		// A null group purges nothing and returns an empty list.
		if (ranges == null)
			return removed;
		for (DvrManifestEntryRange range : ranges.ranges)
		{
			DvrChannelManifest channel = getManifestChannel(range.getType());
			if (channel != null)
				removed.addAll(channel.remove(range));
		}
		// Chunk-group manifests are purged only when something was removed and a chunker can map
		// each removed entry's start timecode to its group. The TreeSet drops duplicates, so each
		// group is purged once.
		if (persister != null && store != null && store.getChunker() != null && !removed.isEmpty())
		{
			TreeSet<String> chunkGroups = new TreeSet<String>();
			for (DvrManifestEntry entry : removed)
				chunkGroups.add(store.getChunker().determineChunkGroupIdentifier(entry.getStartTimecode()));
			persister.purgeIndividualManifests(chunkGroups);
		}
		return removed;
	}

	/**
	 * Per channel, the range of entries that started after the given UTC time.
	 */
	public DvrManifestEntryRangeGroup getEntriesToPurge(long utcTime)
	{
		DvrManifestEntryRangeGroup group = new DvrManifestEntryRangeGroup();
		for (int type : CHANNEL_TYPES)
		{
			int first = -1;
			int last = -1;
			for (DvrManifestEntry entry : getRecordedEntries(type))
			{
				// Entries are walked in the channel's order, and the first and last matching
				// indices become the range. For example, entries 0, 1, 2 at UTC times 100, 200,
				// 300 with a cutoff of 150 give the range 1 to 2.
				if (entry.getUtcStartTime() > utcTime)
				{
					if (first < 0)
						first = entry.getIndex();
					last = entry.getIndex();
				}
			}
			// A channel with no entry after the time adds no range.
			if (first >= 0)
				group.addRange(new DvrManifestEntryRange(type, first, last));
		}
		return group;
	}

	public byte[] serialize(boolean live)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try
		{
			DataOutputStream os = new DataOutputStream(bos);
			// Layout: version byte 1, the channel count, then for each channel its type, data
			// length and data; deserialize reads them in the same order.
			os.writeByte(1);
			synchronized (channels)
			{
				os.writeInt(channels.size());
				for (DvrChannelManifest channel : channels.values())
				{
					byte[] data = channel.serialize(live);
					os.writeInt(channel.getType());
					os.writeInt(data.length);
					os.write(data);
				}
			}
		}
		catch (Exception e)
		{
			// On a write failure the error is logged and the bytes written so far are returned, so
			// the result can be cut short.
			WMSLoggerFactory.getLogger(logClass).error(e.toString(), e);
		}
		return bos.toByteArray();
	}

	public void deserialize(byte[] bytes)
	{
		try
		{
			ByteBuffer bb = ByteBuffer.wrap(bytes);
			// The version byte is read and passed over; its value does not change how the rest is
			// parsed.
			bb.get();
			int count = bb.getInt();
			synchronized (channels)
			{
				// Existing channels are dropped first, so afterwards only the types present in the
				// bytes exist. A failure part-way keeps the channels read so far and logs the
				// error.
				channels.clear();
				for (int i = 0; i < count; i++)
				{
					int type = bb.getInt();
					byte[] data = new byte[bb.getInt()];
					bb.get(data);
					// createChannel gives type 998 its time-map class again, so getTimeMap keeps
					// working after a reload.
					DvrChannelManifest channel = createChannel(type);
					channel.deserialize(data);
					channels.put(type, channel);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(e.toString(), e);
		}
	}

	public DvrChannelManifest getManifestChannel(int type)
	{
		synchronized (channels)
		{
			return channels.get(type);
		}
	}

	public IDvrTimeMap getTimeMap()
	{
		// Depends on channel 998 having been created by createChannel; returns null when that
		// channel is missing.
		return (IDvrTimeMap)getManifestChannel(998);
	}

	private final boolean hasEntries(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel != null && !channel.isEmpty();
	}

	public boolean hasVideo()
	{
		return hasEntries(9);
	}

	public boolean hasAudio()
	{
		return hasEntries(8);
	}

	public boolean hasData()
	{
		return hasEntries(18);
	}

	public boolean hasOnMetadata()
	{
		return hasEntries(0);
	}

	private final int getNextIndex(int type)
	{
		// The next index is one past the last recorded index, or 0 for an empty or missing
		// channel; for example, a last index of 41 gives 42.
		return hasEntries(type) ? getManifestChannel(type).getLastRecordedIndex() + 1 : 0;
	}

	/**
	 * Audio, video and data chunks stored together share one index.
	 */
	public int getNextChunkIndex()
	{
		// Takes the largest of the three. For example, audio next 5, video next 7 and data next 0
		// give 7, so a new chunk's index lies past the last recorded index of every media channel.
		return Math.max(getNextIndex(8), Math.max(getNextIndex(9), getNextIndex(18)));
	}

	public int getNextCodecIndex()
	{
		return getNextIndex(999);
	}

	public int getNextMetadataIndex()
	{
		return getNextIndex(0);
	}

	public int getNextTimeMapIndex()
	{
		return getNextIndex(998);
	}

	public long getDvrTime(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// Returns 0 when the type has no channel.
		return channel == null ? 0 : channel.getDvrTime();
	}

	public DvrManifestCodecEntry getCodecEntryForTime(long dvrTime)
	{
		DvrChannelManifest channel = getManifestChannel(999);
		DvrManifestEntry entry = (channel == null) ? null : channel.getRecordedEntryStartingBeforeTime(dvrTime, true);
		// Takes the entry the codec channel finds for the time, and returns null when there is
		// none or it is not a codec entry.
		return (entry instanceof DvrManifestCodecEntry) ? (DvrManifestCodecEntry)entry : null;
	}

	public DvrManifestEntry getMetadataEntryForTime(long dvrTime)
	{
		DvrChannelManifest channel = getManifestChannel(0);
		return (channel == null) ? null : channel.getRecordedEntryStartingBeforeTime(dvrTime, true);
	}

	public DvrManifestEntry getFirstEntry(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return (channel == null) ? null : channel.getFirstEntry();
	}

	public DvrManifestEntry getLastRecordedEntry(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return (channel == null) ? null : channel.getLastRecordedEntry();
	}

	public DvrManifestEntry getRecordedEntryByIndex(int type, int index)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return (channel == null) ? null : channel.getRecordedEntryByIndex(index);
	}

	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long time)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return (channel == null) ? null : channel.getRecordedEntryByTimeKey(time);
	}

	public long getClosestStartTime(int type, long time)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// Without a channel the time is returned unchanged; the expand methods below fall back the
		// same way.
		return (channel == null) ? time : channel.getClosestStartTime(time);
	}

	public long expandStartTime(int type, long startTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return (channel == null) ? startTime : channel.expandStartTime(startTime);
	}

	public long expandEndTime(int type, long endTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return (channel == null) ? endTime : channel.expandEndTime(endTime);
	}

	public List<DvrManifestEntry> getRecordedEntries(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// A missing channel gives a new empty list rather than null, so callers can iterate
		// without a null check.
		return (channel == null) ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries();
	}

	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return (channel == null) ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries(startTime);
	}

	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime, long endTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return (channel == null) ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries(startTime, endTime);
	}

	public List<DvrManifestEntry> getRecordedEntriesInRange(DvrManifestEntryRange range)
	{
		DvrChannelManifest channel = getManifestChannel(range.getType());
		return (channel == null) ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntriesInRange(range.getStartIndex(), range.getEndIndex());
	}

	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long time, int limit)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return (channel == null) ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntriesWithLimit(time, limit);
	}

	public List<DvrManifestEntry> getLiveEntries(int type, long time)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return (channel == null) ? new ArrayList<DvrManifestEntry>() : channel.getLiveEntries(time);
	}

	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long time, int limit)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return (channel == null) ? new ArrayList<DvrManifestEntry>() : channel.getLiveEntriesWithLimit(time, limit);
	}

	public int getNumberLiveEntries(int type, long time)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// Counts are 0 for a type with no channel.
		return (channel == null) ? 0 : channel.getNumberLiveEntries(time);
	}

	public int getNumberRecordedEntries(int type, long startTime, long endTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return (channel == null) ? 0 : channel.getNumberRecordedEntries(startTime, endTime);
	}
}
