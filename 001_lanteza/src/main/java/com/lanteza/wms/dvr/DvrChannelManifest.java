/*
 * Keeps an in-memory, thread-shared index of DVR manifest entries for one channel type and answers
 * recorded and live queries over it. Every entry is stored twice, in a map keyed by entry index
 * and in a map keyed by start timecode, and both maps change together under the object's monitor.
 * Recorded queries see all stored entries. Live queries start at the live start time or first live
 * index, and when playlist shortening is on they also hide the newest playlistShortenCount
 * entries. Callers add entries, call purge to trim old ones, and can round-trip the header fields
 * and entries through serialize and deserialize.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class DvrChannelManifest implements IDvrChannelManifest 
{
	private static final Class<DvrChannelManifest> logClass = DvrChannelManifest.class;
	
	protected static final boolean debugManifest = false; 
	
	/**
	 * Number of entries kept in front of the first live index when purging. With firstLiveIndex 30
	 * and an offset of 10, indices 20 to 29 survive and everything before 20 is removed.
	 */
	private int purgeOffset = 10;
	/**
	 * How many of the newest entries the live views hide when supportsPlaylistShorter is set.
	 */
	private int playlistShortenCount = 2;
	/**
	 * Stop timecode of the entry added most recently, not the largest stop timecode seen.
	 * setDvrTime can also overwrite it.
	 */
	protected long dvrTime = 0;

	protected int type;
	/**
	 * When true, the live index and time views and getLastLiveEntry leave out the newest
	 * playlistShortenCount entries.
	 */
	protected boolean supportsPlaylistShorter = false; 
	
	/**
	 * Lower time bound for the live time views. purge sets it from the entry at the first live
	 * index, and deserialize can restore it.
	 */
	private long liveStart = 0l;
	/**
	 * Lower index bound for the live index views and for getFirstIndex. purge sets it before it
	 * checks whether that index exists.
	 */
	private int firstLiveIndex = 0;
	
	/**
	 * Context text placed in every error message this class logs.
	 */
	protected String contextStr = "";
	
	/**
	 * Entries keyed by getStartTimecode. An entry with the same start timecode replaces the
	 * earlier one.
	 */
	private final TreeMap<Long, DvrManifestEntry> entriesByTime = new TreeMap<Long, DvrManifestEntry>();
	/**
	 * Entries keyed by getIndex. It is protected so subclasses can read it, but it must stay in
	 * step with entriesByTime, so writes should go through putEntry and removeEntry.
	 */
	protected final TreeMap<Integer, DvrManifestEntry> indexMap = new TreeMap<Integer, DvrManifestEntry>();
	
	public DvrChannelManifest(int type, boolean supportsPlaylistShorter, int purgeOffset, int playlistShortenCount)
	{
		this.type = type;
		this.purgeOffset = purgeOffset;
		this.playlistShortenCount = playlistShortenCount;
		this.supportsPlaylistShorter = supportsPlaylistShorter;
		
		if (!supportsPlaylistShorter)
		{
			this.firstLiveIndex = 0;
		}
	}
	
	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}
	
	/**
	 * Registers the entry under its index and its start timecode. It also moves dvrTime to this
	 * entry's stop timecode, even if the entry is older than ones already stored.
	 */
	public void addToManifest(DvrManifestEntry e)
	{
		long startTimecode = e.getStartTimecode();
		this.putEntry(e.getIndex(), startTimecode, e);
	}
	
	/**
	 * Both maps and dvrTime are updated inside one lock, so readers never see an entry in one map
	 * but not the other. A duplicate key overwrites the earlier value.
	 */
	private final void putEntry(Integer key, Long key2, DvrManifestEntry val)
	{
		synchronized (this)
		{
			this.indexMap.put(key, val);
			this.entriesByTime.put(key2, val);
			this.dvrTime = val.getStopTimecode();
		}
	}
	
	/**
	 * Moves the live window to firstLiveIndex and removes every entry older than purgeOffset
	 * positions before it. The removed entries are returned so the caller can release them. If
	 * nothing can be purged, or the manifest is empty, the result is an empty list.
	 */
	public synchronized List<DvrManifestEntry> purge(int firstLiveIndex)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		DvrManifestEntryRange purgeRange = new DvrManifestEntryRange(this.type);
		try
		{
			// Throws NoSuchElementException on an empty manifest. The catch below logs it and
			// purge returns the empty list.
			int startPurgeIndex = this.indexMap.firstKey().intValue();
			// Stored before the lookup, so an index with no entry still moves the live index
			// window. liveStart then keeps its old value.
			this.firstLiveIndex = firstLiveIndex;
			DvrManifestEntry en = this.indexMap.get(this.firstLiveIndex);
			if (en != null)
			{
				this.liveStart = en.dvrStart;
				// The extra minus one keeps exactly purgeOffset entries before the live index.
				// With firstLiveIndex 30 and purgeOffset 10, this gives 19, and indices up to 19
				// are removed.
				int endPurgeIndex = firstLiveIndex - purgeOffset - 1;
				// Skips the purge when the computed end lies before the oldest stored index or
				// below zero. This happens early in a stream, before enough entries exist.
				if (endPurgeIndex >= startPurgeIndex && endPurgeIndex >= 0)
				{
					purgeRange = new DvrManifestEntryRange(this.type, startPurgeIndex, endPurgeIndex);
					entries = this.remove(purgeRange);
				}
			}
		}
		catch (Exception e) 
		{ 
			WMSLoggerFactory
				.getLogger(logClass)
				.error(
					String.format(
						Base64.replace("", 865 / 137),
						FileChunk.startsWith(96 - 50, ""),
						contextStr,
						this.type,
						firstLiveIndex,
						e.getMessage()),
					e
				);
			e.printStackTrace(); 
		}

		return entries;
	}
	
	/**
	 * Removes every entry whose index lies in the range, both ends included, and returns them in
	 * index order. A null or empty range returns an empty list and changes nothing.
	 */
	public List<DvrManifestEntry> remove(DvrManifestEntryRange range)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		try
		{
			if (range != null && !range.isEmpty())
			{
				synchronized (this)
				{
					// getIndexRange returns a copy, so removeEntry can change indexMap during this
					// loop without a ConcurrentModificationException.
					SortedMap<Integer, DvrManifestEntry> map = this.getIndexRange(range.getStartIndex(), range.getEndIndex());
					for (DvrManifestEntry e : map.values())
					{
						entries.add(e);
						removeEntry(e);
					}
				}
			}
		}
		catch (Exception e) 
		{ 
			WMSLoggerFactory
					.getLogger(logClass)
					.error(
						String.format(
							Base64.replace("", 963 / 197),
							FileChunk.startsWith(-6 - 10, ""),
							contextStr,
							e.getMessage()),
						e
					);
		}
		return entries;
	}
	
	/**
	 * Deletes the entry from both maps, using its own index and start timecode as keys. A null
	 * entry is ignored.
	 */
	private final void removeEntry(DvrManifestEntry e)
	{
		try
		{
			if (e == null)
			{
				return;
			}
			
			synchronized (this)
			{
				int index = e.getIndex();
				long startTimecode = e.getStartTimecode();
				this.indexMap.remove(index);
				this.entriesByTime.remove(startTimecode);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory
					.getLogger(logClass)
					.error(
						String.format(
							FileChunk.startsWith(368 / 69, ""),
							FileChunk.startsWith(862 / 132, ""),
							contextStr,
							e,
							ex.getMessage()),
						ex
					);
		}
	}
	
	/**
	 * Checks the time map only, without taking the lock. Both maps normally hold the same entries.
	 */
	public boolean isEmpty()
	{
		return this.entriesByTime.isEmpty();
	}
	
	public long getDvrTime()
	{
		return this.dvrTime;
	}
	
	public int getType()
	{
		return this.type;
	}
	
	public void setDvrTime(long time)
	{
		this.dvrTime = time;
	}
	
	/**
	 * Returns the highest stored index. It also returns 0 for an empty manifest, so that case
	 * looks the same as a real index 0.
	 */
	public int getLastRecordedIndex()
	{
		int lastIndex = 0;
		if (!this.indexMap.isEmpty())
		{
			lastIndex = this.indexMap.lastKey().intValue();
		}
		return lastIndex;
	}
	
	/**
	 * Returns the entries with index zero or above, in index order, as a fresh list.
	 */
	public List<DvrManifestEntry> getRecordedEntries()
	{
		List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();
		
		synchronized (this)
		{
			try
			{
				SortedMap<Integer, DvrManifestEntry> map = this.getRecordedIndexMap();
				list.addAll(map.values());
			}
			catch (Exception e)
			{ 
				WMSLoggerFactory
						.getLogger(logClass)
						.error(
							String.format(
								Base64.replace("", 348 / 79),
								FileChunk.startsWith(27 * 9, ""),
								contextStr,
								this.type,
								e.getMessage()),
							e
						);
				e.printStackTrace(); 
			}
		}
		
		return list;
	}
	
	/**
	 * Both bounds are inclusive. If startIndex is greater than endIndex, the list is empty.
	 */
	public List<DvrManifestEntry> getRecordedEntriesInRange(int startIndex, int endIndex)
	{
		List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();
		
		synchronized (this)
		{
			try
			{
				SortedMap<Integer, DvrManifestEntry> map = this.getIndexRange(startIndex, endIndex);
				list.addAll(map.values());
			}
			catch (Exception e)
			{ 
				WMSLoggerFactory
						.getLogger(logClass)
						.error(
							String.format(
								Base64.replace("", 122 + 41),
								Base64.replace("", 121 + 6),
								contextStr,
								this.type,
								startIndex,
								endIndex,
								e.getMessage()),
							e
						);
				e.printStackTrace(); 
			}
		}
		
		return list;		
	}
	
	/**
	 * This read-only view reflects later changes and is read without this object's lock. Copy it
	 * under the lock if you need a stable snapshot.
	 */
	public Map<Integer, DvrManifestEntry> getIndexMap()
	{
		return Collections.unmodifiableMap(indexMap);
	}
	
	/**
	 * Matches the start timecode exactly. Any other time returns null.
	 */
	public DvrManifestEntry getRecordedEntryByTimeKey(long time)
	{
		DvrManifestEntry e = null;
		synchronized (this)
		{
			e = entriesByTime.get(time);
		}
		
		return e;
	}
	
	/**
	 * Returns the entry starting at the time, or else the one with the latest start before it.
	 * With starts 0, 6000 and 12000, a time of 8000 gives the entry at 6000. A time before the
	 * first start gives null.
	 */
	private final DvrManifestEntry findEntryAtOrBefore(long time)
	{
		DvrManifestEntry e = null;
		synchronized (this)
		{
			try
			{
				e = entriesByTime.get(time);
				if (e == null)
				{
					// lastKey throws when no earlier key exists. The empty catch turns that into a
					// null result.
					long key = entriesByTime.headMap(time).lastKey();
					e = entriesByTime.get(key);
				}
			}
			catch (Exception ignore){}
		}
		
		return e;
	}
	
	public DvrManifestEntry getRecordedEntryByIndex(int index)
	{
		DvrManifestEntry e = null;
		synchronized (this)
		{
			try
			{
				e = indexMap.get(index);
			}
			catch (Exception ex)
			{ 
				WMSLoggerFactory
						.getLogger(logClass)
						.error(
							String.format(
								Base64.replace("", 865 / 140),
								Base64.replace("", 55 * 11),
								contextStr,
								this.type,
								index,
								ex.getMessage()),
							ex
						);
				ex.printStackTrace(); 
			}
		}
		
		return e;
	}
	
	/**
	 * Returns the latest entry starting before the time. inclusive decides whether an entry
	 * starting exactly at the time also counts. Returns null if no such entry exists.
	 */
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long time, boolean inclusive)
	{
		DvrManifestEntry e = null;
		
		synchronized (this)
		{
			try
			{
				SortedMap<Long, DvrManifestEntry> map = this.getEntriesBeforeTime(time, inclusive);
				if (!map.isEmpty())
				{
					long key = map.lastKey().longValue();
					e = map.get(key);
				}
			}
			catch (Exception ex)
			{ 
				WMSLoggerFactory
						.getLogger(logClass)
						.error(
							String.format(
								FileChunk.startsWith(214 / 57, ""),
								Base64.replace("", 121 + 45),
								contextStr,
								this.type,
								time,
								ex.getMessage()),
							ex
						);
				ex.printStackTrace(); 
			}
		}
		
		return e;
	}
	
	/**
	 * Returns the recorded entries starting at or after startTime, in time order.
	 */
	public List<DvrManifestEntry> getRecordedEntries(long startTime)
	{
		List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();
		
		synchronized (this)
		{
			try
			{
				SortedMap<Long, DvrManifestEntry> map = this.getRecordedTimeMapTail(startTime, true);
				list.addAll(map.values());
			}
			catch (Exception e)
			{ 
				WMSLoggerFactory
						.getLogger(logClass)
						.error(
							String.format(
								Base64.replace("", -32 - 34),
								FileChunk.startsWith(46 + 36, ""),
								contextStr,
								this.type,
								startTime,
								e.getMessage()),
								e
							);
				e.printStackTrace(); 
			}
		}
		
		return list;
	}
	
	
	/**
	 * Uses the half-open window from time up to endTime, so an entry starting exactly at endTime
	 * is left out.
	 */
	public List<DvrManifestEntry> getRecordedEntries(long time, long endTime)
	{
		List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();
		
		synchronized (this)
		{
			try
			{
				SortedMap<Long, DvrManifestEntry> map = this.getRecordedTimeSubMap(time, true, endTime, false);
				list.addAll(map.values());
			}
			catch (Exception e)
			{ 
				WMSLoggerFactory
						.getLogger(logClass)
						.error(
							String.format(
								Base64.replace("", 1530 / 236),
								Base64.replace("", 25 * 21),
								contextStr,
								this.type,
								time,
								e.getMessage()),
								e
							);
				e.printStackTrace(); 
			}
		}
		return list;
	}
	
	/**
	 * Copies the entries whose start falls between the two times. The flags decide whether each
	 * bound is included. The result is a detached copy, so the caller may change it.
	 */
	protected SortedMap<Long, DvrManifestEntry> getRecordedTimeSubMap(long startTime, boolean startInclusive, long endTime, boolean endInclusive)
	{
		SortedMap<Long, DvrManifestEntry> map = new TreeMap<Long, DvrManifestEntry>();
		
		synchronized (this)
		{
			try 
			{
				// TreeMap.subMap throws IllegalArgumentException when the start is after the end.
				// Reversed bounds therefore give an empty map.
				if (startTime <= endTime)
				{
					// subMap includes the start key and excludes the end key. The two steps below
					// adjust each bound to match the flags.
					map.putAll(entriesByTime.subMap(startTime, endTime));
					if (! startInclusive && map.containsKey(startTime))
					{
						map.remove(startTime);
					}
					
					if (endInclusive)
					{
						DvrManifestEntry e = entriesByTime.get(endTime);
						if (e != null)
						{
							map.put(endTime, e);
						}
					}
				}
			}
			catch (Exception e)
			{ 
				WMSLoggerFactory
						.getLogger(logClass)
						.error(
							String.format(
								Base64.replace("", 43 * 37),
								Base64.replace("", 47 * 47),
								contextStr,
								this.type,
								e.getMessage()),
								e
							);
				e.printStackTrace(); 
			}
		}
		
		return map;
	}

	/**
	 * Returns at most limit recorded entries, starting at the given time and taken oldest first.
	 */
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(long time, int limit)
	{
		List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();
		
		synchronized (this)
		{
			try
			{
				List<DvrManifestEntry> entries = this.getRecordedEntries(time);
				// With 5 matching entries and limit 3, the first 3 are returned. A negative limit
				// makes subList throw, and the catch leaves the empty list as the result.
				int lastIndex = Math.min(entries.size(), limit);
				// The result is a subList view of the fresh list from getRecordedEntries, so
				// nothing else holds a reference to its backing list.
				list = entries.subList(0, lastIndex);
			}
			catch (Exception e)
			{ 
				WMSLoggerFactory
						.getLogger(logClass)
						.error(
							String.format(
								FileChunk.startsWith(-46 - 12, ""),
								FileChunk.startsWith(1396 / 210, ""),
								contextStr,
								this.type,
								time,
								limit,
								e.getMessage()),
								e
							);
				e.printStackTrace(); 
			}
		}
		return list;
	}

	/**
	 * Measures from the start of getFirstEntry, which begins at the first live index when that is
	 * later, to the stop of the newest entry. Returns -1 if either entry is missing.
	 */
	public long getRecordedDuration()
	{
		long duration = -1l;
		synchronized (this)
		{
			try
			{
				DvrManifestEntry first = this.getFirstEntry();
				DvrManifestEntry last = this.getLastRecordedEntry();
				if (first != null && last != null)
				{
					duration = last.getStopTimecode() - first.getStartTimecode();
				}
			}
			catch (Exception e)
			{ 
				WMSLoggerFactory
						.getLogger(logClass)
						.error(
							String.format(
								Base64.replace("", 41 * 21),
								Base64.replace("", 736 / 151),
								contextStr,
								this.type,
								e.getMessage()),
								e
							);
				e.printStackTrace(); 
			}
		}
		return duration;
	}
	
	/**
	 * Measures like getRecordedDuration, but ends at the last live entry, so any entries held back
	 * by shortening are left out. Returns -1 if either entry is missing.
	 */
	public long getLiveDuration()
	{
		long duration = -1l;
		synchronized (this)
		{
			try
			{
				DvrManifestEntry first = this.getFirstEntry();
				DvrManifestEntry last = this.getLastLiveEntry();
				if (first != null && last != null)
				{
					duration = last.getStopTimecode() - first.getStartTimecode();
				}
			}
			catch (Exception e)
			{ 
				WMSLoggerFactory
						.getLogger(logClass)
						.error(
							String.format(
								FileChunk.startsWith(24 + 45, ""),
								Base64.replace("", -48 - 29),
								contextStr,
								this.type,
								e.getMessage()),
								e
							);
				e.printStackTrace(); 
			}
		}
		return duration;
	}
	
	/**
	 * Returns the stored start time nearest to the given time. An empty manifest returns the time
	 * unchanged. With starts 0, 6000 and 12000, 8000 gives 6000. 9000 is 3000 from both
	 * neighbours, and the tie goes to the later start, 12000.
	 */
	public long getClosestStartTime(long time)
	{
		long duration = time;
		synchronized (this)
		{
			try
			{
				if (entriesByTime.isEmpty())
				{
					return time;
				}
				// This default is kept when no start is at or after the time, because firstKey
				// below then throws and the catch skips the assignment.
				long inclusiveTime = entriesByTime.lastKey().longValue();
				try
				{
					inclusiveTime = entriesByTime.tailMap(time).firstKey();
				}
				catch(Exception tailex) {}
				
				// This default is kept when no start is before the time, for the same reason.
				long exclusiveTime = entriesByTime.firstKey().longValue();
				try
				{
					exclusiveTime = entriesByTime.headMap(time).lastKey();
				}
				catch(Exception exex) {}
				
				long inclusiveDiff = Math.abs(time - inclusiveTime);
				long exclusiveDiff = Math.abs(time - exclusiveTime);
				
				// Ties go to the later start time.
				if (inclusiveDiff == 0 || inclusiveDiff <= exclusiveDiff)
				{
					duration = inclusiveTime;
				}
				else
				{
					duration = exclusiveTime;
				}
				
			}
			catch (Exception e)
			{ 
				WMSLoggerFactory
						.getLogger(logClass)
						.error(
							String.format(
								FileChunk.startsWith(73 - 21, ""),
								FileChunk.startsWith(109 + 2, ""),
								contextStr,
								this.type,
								time,
								e.getMessage()),
								e
							);
				e.printStackTrace(); 
			}
		}
		return duration;
	}
	
	/**
	 * Returns the entries from firstLiveIndex onward in index order, minus the held-back newest
	 * ones when shortening is on.
	 */
	public List<DvrManifestEntry> getLiveEntries()
	{
		List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();
		
		synchronized (this)
		{
			try
			{
			
				SortedMap<Integer, DvrManifestEntry> map = this.getLiveIndexMap();
				list.addAll(map.values());
			}
			catch (Exception e)
			{ 
				WMSLoggerFactory
						.getLogger(logClass)
						.error(
								String.format(
									FileChunk.startsWith(977 / 180, ""),
									Base64.replace("", 33 * 19),
									contextStr,
									this.type,
									e.getMessage()),
								e
							);
				e.printStackTrace(); 
			}
		}
		return list;
	}
	
	/**
	 * Like getLiveEntries, but starts at the given index instead of firstLiveIndex.
	 */
	public List<DvrManifestEntry> getLiveTailEntries(int index)
	{
		List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();
		
		synchronized (this)
		{
			try
			{
			
				SortedMap<Integer, DvrManifestEntry> map = this.getLiveTailIndexMap(index);
				list.addAll(map.values());
			}
			catch (Exception e)
			{ 
				WMSLoggerFactory
						.getLogger(logClass)
						.error(
								String.format(
									Base64.replace("", 500 / 165),
									Base64.replace("", -20 - 14),
									contextStr,
									this.type,
									e.getMessage()),
									e
								);
				e.printStackTrace(); 
			}
		}
		return list;
	}
	
	/**
	 * Counts the live entries starting at or after max(liveStart, time), with shortened entries
	 * excluded.
	 */
	public int getNumberLiveEntries(long time)
	{
		synchronized (this)
		{
			return getLiveTimeMapTail(time, true).size();
		}
	}
	
	/**
	 * Counts the live entries from max(liveStart, startTime) up to but not including endTime.
	 */
	public int getNumberLiveEntries(long startTime, long endTime)
	{
		synchronized (this)
		{
			return getLiveTimeSubMap(startTime, true, endTime, false).size();
		}
	}
	
	public int getNumberRecordedEntries(long time)
	{
		synchronized (this)
		{
			return getRecordedTimeMapTail(time, true).size();
		}
	}
	
	public int getNumberRecordedEntries(long startTime, long endTime)
	{
		synchronized (this)
		{
			return getRecordedTimeSubMap(startTime, true, endTime, false).size();
		}
	}
	
	/**
	 * Returns the live entries starting at or after the later of liveStart and the time, in time
	 * order.
	 */
	public List<DvrManifestEntry> getLiveEntries(long time)
	{
		List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();
		
		synchronized (this)
		{
			try
			{
				SortedMap<Long, DvrManifestEntry> map = this.getLiveTimeMapTail(time, true);
				list.addAll(map.values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory
						.getLogger(logClass)
						.error(
							String.format(
								Base64.replace("", 1354 / 245),
								Base64.replace("", 23 * 33),
								contextStr,
								this.type,
								time,
								e.getMessage()),
								e
							);
				e.printStackTrace();
			}
		}
		return list;
	}
	
	/**
	 * Applies the limit the same way as getRecordedEntriesWithLimit, but to the live entries.
	 */
	public List<DvrManifestEntry> getLiveEntriesWithLimit(long time, int limit)
	{
		List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();
		
		synchronized (this)
		{
			try
			{
				List<DvrManifestEntry> entries = this.getLiveEntries(time);
				int lastIndex = Math.min(entries.size(), limit);
				list = entries.subList(0, lastIndex);
			}
			catch (Exception e)
			{ 
				WMSLoggerFactory
						.getLogger(logClass)
						.error(
							String.format(
								FileChunk.startsWith(20 - 63, ""),
								Base64.replace("", 496 / 73),
								contextStr,
								this.type,
								time,
								limit,
								e.getMessage()),
								e
							);
				e.printStackTrace(); 
			}
		}
		return list;
	}
	

	
	/**
	 * Returns the later of firstLiveIndex and the oldest stored index. With firstLiveIndex 30 and
	 * oldest index 20, it returns 30. It takes no lock and throws NoSuchElementException on an
	 * empty manifest, so callers check for emptiness first.
	 */
	public int getFirstIndex()
	{
		return Math.max(this.firstLiveIndex, this.indexMap.firstKey().intValue());
	}
	
	public DvrManifestEntry getFirstEntry()
	{
		DvrManifestEntry firstEntry = null;
		synchronized (this)
		{
			if (indexMap.isEmpty())
			{
				return null;
			}
			// Returns null if no entry exists at that index, for example when firstLiveIndex
			// points past the stored entries.
			firstEntry = indexMap.get(this.getFirstIndex());
		}
		return firstEntry;
	}
	
	public DvrManifestEntry getLastLiveEntry()
	{
		DvrManifestEntry lastEntry = null;
		synchronized (this)
		{
			if (indexMap.isEmpty())
			{
				return null;
			}
			
			int index = indexMap.lastKey().intValue();
			
			// skip the newest entries held back by the playlist shortener
			if (supportsPlaylistShorter)
			{
				index -= playlistShortenCount;
			}
			// A gap at the computed index, or fewer entries than playlistShortenCount, makes this
			// return null. With a last index of 50 and a count of 2, it reads index 48.
			lastEntry = indexMap.get(index);
		}
		return lastEntry;
	}
	
	public DvrManifestEntry getLastRecordedEntry()
	{
		DvrManifestEntry lastEntry = null;
		synchronized (this)
		{
			if (!indexMap.isEmpty())
			{
				int key = indexMap.lastKey().intValue();
				lastEntry = indexMap.get(key);
			}
		}
		return lastEntry;
	}
	
	/**
	 * Builds an index range over the live entries that end before the time. The range runs from
	 * the oldest of those entries to the newest, by start time. If there are none, it returns a
	 * range built from the type alone.
	 */
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long time)
	{
		DvrManifestEntry firstEntry = null;
		DvrManifestEntry lastEntry = null;
		
		SortedMap<Long, DvrManifestEntry> map = this.getLiveTimeMapBefore(time);
		if (map.isEmpty())
		{
			return new DvrManifestEntryRange(this.type);
		}
				
		long key = map.firstKey();
		firstEntry = map.get(key);
		
		key = map.lastKey();
		lastEntry = map.get(key);
		
		// Assumes index order follows start-time order, so the oldest and newest entries by time
		// bound the index range.
		int startIndex = firstEntry.index;
		int endIndex = lastEntry.index;
		
		DvrManifestEntryRange range = new DvrManifestEntryRange(this.type, startIndex, endIndex);
		
		return range;
	}
	
	/**
	 * When allowEmptyList is set, the newest qualifying entry is also left out, and at least two
	 * entries are needed. With qualifying indices 10, 11 and 12, the range is 10 to 11. With a
	 * single entry, the range is built from the type alone.
	 */
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long time, boolean allowEmptyList)
	{
		DvrManifestEntry firstEntry = null;
		DvrManifestEntry lastEntry = null;
		
		SortedMap<Long, DvrManifestEntry> map = this.getLiveTimeMapBefore(time);
		if (map.isEmpty() || (allowEmptyList && map.size() < 2))
		{
			return new DvrManifestEntryRange(this.type);
		}
		
		if (allowEmptyList)
		{
			// Safe here, because the check above guarantees at least two entries remain.
			map.remove(map.lastKey());
		}
				
		long key = map.firstKey();
		firstEntry = map.get(key);
		
		key = map.lastKey();
		lastEntry = map.get(key);
		
		int startIndex = firstEntry.index;
		int endIndex = lastEntry.index;
		
		DvrManifestEntryRange range = new DvrManifestEntryRange(this.type, startIndex, endIndex);
		
		return range;
	}
	
	/**
	 * Copies the entries starting strictly before the time. When inclusive is set, it adds the
	 * entry starting exactly at the time.
	 */
	private final SortedMap<Long, DvrManifestEntry> getEntriesBeforeTime(long time, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> map = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				map.putAll(entriesByTime.headMap(time));
				if (inclusive)
				{
					DvrManifestEntry e = entriesByTime.get(time);
					if (e != null)
					{
						map.put(time, e);
					}
				}
			}
			catch (Exception e)
			{ 
				WMSLoggerFactory
						.getLogger(logClass)
						.error(
							String.format(
								Base64.replace("", 999 / 237),
								FileChunk.startsWith(399 / 88, ""),
								contextStr,
								this.type,
								time,
								inclusive,
								e.getMessage()),
							e
						);
				e.printStackTrace(); 
			}
		}
		return map;
	}
	

	
	/**
	 * Copies the entries starting at or after the time. When inclusive is false, the entry
	 * starting exactly at the time is dropped.
	 */
	protected SortedMap<Long, DvrManifestEntry> getRecordedTimeMapTail(long time, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> map = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				map.putAll(entriesByTime.tailMap(time));
				
				if (! inclusive && map.containsKey(time))
				{
					map.remove(time);
				}
			}
			catch (Exception e)
			{ 
				WMSLoggerFactory
						.getLogger(logClass)
						.error(
								String.format(
									Base64.replace("", 114 + 54),
									Base64.replace("", 25 * 9),
									contextStr,
									this.type,
									time,
									inclusive,
									e.getMessage()),
								e
								);
				e.printStackTrace(); 
			}
		}
		return map;
	}
	
	/**
	 * Makes subMap's exclusive end inclusive by adding endIndex separately. A range of 0 to 19 can
	 * therefore return up to 20 entries. Reversed bounds give an empty map.
	 */
	private final SortedMap<Integer, DvrManifestEntry> getIndexRange(int startIndex, int endIndex)
	{
		SortedMap<Integer, DvrManifestEntry> map = new TreeMap<Integer, DvrManifestEntry>();
		synchronized (this)
		{
			try 
			{
				if (startIndex <= endIndex)
				{
					map.putAll(this.indexMap.subMap(startIndex, endIndex));
					DvrManifestEntry e = this.indexMap.get(endIndex);
					if (e != null)
					{
						map.put(endIndex, e);
					}
				}
			}
			catch (Exception e)
			{ 
				WMSLoggerFactory
						.getLogger(logClass)
						.error(
							String.format(
								FileChunk.startsWith(1217 / 223, ""),
								Base64.replace("", -57 - 1),
								contextStr,
								this.type,
								startIndex,
								endIndex,
								e.getMessage()),
								e
							);
				e.printStackTrace(); 
			}
		}
		return map;
	}
	
	/**
	 * tailMap(0) leaves out any negative indices, so such entries are never returned as recorded
	 * or serialized.
	 */
	protected SortedMap<Integer, DvrManifestEntry> getRecordedIndexMap()
	{
		SortedMap<Integer, DvrManifestEntry> map = new TreeMap<Integer, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				map.putAll(indexMap.tailMap(0));
			}
			catch (Exception e)
			{ 
				WMSLoggerFactory
						.getLogger(logClass)
						.error(
							String.format(
								Base64.replace("", 117 + 82),
								FileChunk.startsWith(63 - 22, ""),
								contextStr,
								this.type,
								e.getMessage()),
								e
							);
				e.printStackTrace(); 
			}
		}
		return map;
	}
	
	/**
	 * Takes the live entries starting between liveStart and the time, then drops the newest one if
	 * it has not stopped before the time. With 6000-long entries at 0, 6000 and 12000 and a time
	 * of 15000, the entry at 12000 stops at 18000 and is dropped. Only the newest entry is
	 * checked.
	 */
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeMapBefore(long time)
	{
		SortedMap<Long, DvrManifestEntry> map;
		
		synchronized (this)
		{
			map = this.getLiveTimeRange(time, false);
			
			try
			{
				if (!map.isEmpty())
				{
					long k = map.lastKey().longValue();
					DvrManifestEntry e = map.get(k);
					if (e.getStopTimecode() >= time)
					{
						map.remove(k);
					}
				}
			}
			catch (Exception e)
			{ 
				WMSLoggerFactory
						.getLogger(logClass)
						.error(
							String.format(
								Base64.replace("", 60 - 20),
								Base64.replace("", 421 / 64),
								contextStr,
								this.type,
								time,
								e.getMessage()),
								e
							);
				e.printStackTrace(); 
			}
		}
		return map;
	}
	
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeMapTail(long time, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> map = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				// Times before the live start are raised to liveStart, so older recorded entries
				// never appear.
				long filterTime =  Math.max(this.liveStart, time);
				map.putAll(entriesByTime.tailMap(filterTime));
				
				// The exact-match key removed is the raised filter time, not the caller's time.
				if (! inclusive && map.containsKey(filterTime))
				{
					map.remove(filterTime);
				}
				if (supportsPlaylistShorter)
				{
					excludeShortenedEntries(map);
				}
			}
			catch (Exception e)
			{ 
				WMSLoggerFactory
						.getLogger(logClass)
						.error(
								String.format(
									Base64.replace("", 49 - -31),
									FileChunk.startsWith(1018 / 157, ""),
									contextStr,
									this.type,
									time,
									inclusive,
									e.getMessage()),
								e
							);
				e.printStackTrace(); 
			}
		}
		return map;
	}
	
	/**
	 * Copies the live entries whose start is at or after liveStart and before the time, plus the
	 * exact match when inclusive is set.
	 */
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeRange(long time, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> map = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				// A time before liveStart leaves the map empty, since subMap would reject reversed
				// bounds.
				if (this.liveStart <= time)
				{
					map.putAll(entriesByTime.subMap(this.liveStart, time));
					if (inclusive)
					{
						DvrManifestEntry e = entriesByTime.get(time);
						if (e != null)
						{
							map.put(time, e);
						}
					}
				}
				
				// Shortened entries are removed even from the empty-window case. This has no
				// effect there beyond ending the loop at once.
				if (supportsPlaylistShorter)
				{
					excludeShortenedEntries(map);
				}
			}
			catch (Exception e)
			{ 
				WMSLoggerFactory
						.getLogger(logClass)
						.error(
								String.format(
									FileChunk.startsWith(35 * 29, ""),
									FileChunk.startsWith(250 / 63, ""),
									contextStr,
									this.type,
									time,
									inclusive,
									e.getMessage()),
								e
							);
				e.printStackTrace(); 
			}
		}
		return map;
	}
	
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeSubMap(long startTime, boolean startInclusive, long endTime, boolean endInclusive)
	{
		SortedMap<Long, DvrManifestEntry> map = new TreeMap<Long, DvrManifestEntry>();
		
		synchronized (this)
		{
			try 
			{
				long filterStartTime =  Math.max(this.liveStart, startTime);
				if (filterStartTime <= endTime)
				{
					map.putAll(entriesByTime.subMap(filterStartTime, endTime));
					// The exclusive start check looks for the caller's startTime, not the raised
					// filterStartTime. When liveStart is later, this step removes nothing.
					if (! startInclusive && map.containsKey(startTime))
					{
						map.remove(startTime);
					}
					if (endInclusive)
					{
						DvrManifestEntry e = entriesByTime.get(endTime);
						if (e != null)
						{
							map.put(endTime, e);
						}
					}
				}
				
				if (supportsPlaylistShorter)
				{
					excludeShortenedEntries(map);
				}
			}
			catch (Exception e)
			{ 
				WMSLoggerFactory
						.getLogger(logClass)
						.error(
								String.format(
									FileChunk.startsWith(435 / 63, ""),
									FileChunk.startsWith(15 + 106, ""),
									contextStr,
									this.type,
									e.getMessage()),
								e
							);
				e.printStackTrace(); 
			}
		}
		
		return map;
	}
	
	// removes the newest playlistShortenCount entries of the manifest from the given time map
	private final void excludeShortenedEntries(SortedMap<Long, DvrManifestEntry> map)
	{
		// With nothing stored there are no newest entries to exclude, and lastKey would throw.
		if (CollectionUtils.isEmpty(indexMap))
		{
			return;
		}
		
		DvrManifestEntry e;
		long startTime;
		
		int index = indexMap.lastKey().intValue();
		// Each step counts one index number whether or not an entry exists there. A gap near the
		// top therefore hides fewer than playlistShortenCount entries. The loop also stops once
		// the map is empty.
		for (int i = 0; i < playlistShortenCount && !map.isEmpty(); i++)
		{
			e = indexMap.get(index);
			if (e != null)
			{
				// Removes by the entry's dvrStart field, which only works if that matches the key
				// used in the time map.
				startTime = e.dvrStart;
				if (map.containsKey(startTime))
				{
					map.remove(startTime);
				}
			}
			index -= 1;
		}
	}
	
	/**
	 * Uses firstLiveIndex as the lower bound of the live window.
	 */
	private final SortedMap<Integer, DvrManifestEntry> getLiveIndexMap()
	{
		return getLiveTailIndexMap(this.firstLiveIndex);
	}
	
	/**
	 * Copies the entries from the index onward. With shortening on, it then drops the last
	 * playlistShortenCount keys of that copy by position. A tail of 10 to 20 with a count of 2
	 * keeps 10 to 18.
	 */
	private final SortedMap<Integer, DvrManifestEntry> getLiveTailIndexMap(int index)
	{
		SortedMap<Integer, DvrManifestEntry> map = new TreeMap<Integer, DvrManifestEntry>();
		
		synchronized (this)
		{
			try
			{
				map.putAll(indexMap.tailMap(index));
				
				if (supportsPlaylistShorter)
				{
					for (int i = 0; i < playlistShortenCount && !map.isEmpty(); i++)
					{
						int last = map.lastKey().intValue();
						map.remove(last);
					}
				}
			}
			catch (Exception e)
			{ 
				WMSLoggerFactory
						.getLogger(logClass)
						.error(
								String.format(
									Base64.replace("", 486 / 137),
									Base64.replace("", 45 * 61),
									contextStr,
									this.type,
									e.getMessage()),
								e
							);
				e.printStackTrace(); 
			}
		}
		
		return map;
	}
	
	/**
	 * Writes the fields in big-endian order: a version byte, then type, shorten count and purge
	 * offset as ints, a flag byte, the first live index as an int, liveStart as a long, and an
	 * entry count. Each entry follows as a length-prefixed byte array. dvrTime and contextStr are
	 * not written.
	 */
	public void serialize(DataOutputStream os, boolean live)
	{
		try
		{
			os.writeByte(1); // format version
			
			os.writeInt(this.type);
			os.writeInt(this.playlistShortenCount);
			os.writeInt(this.purgeOffset);
			os.writeByte(this.supportsPlaylistShorter ? 1 : 0);
			
			os.writeInt(this.firstLiveIndex);
			os.writeLong(this.liveStart);
			
			// A live snapshot carries only the header and a zero entry count.
			if(live){
				os.writeInt(0);
			} else{
				Collection<DvrManifestEntry> col = this.getRecordedEntries();
				if (col == null || col.isEmpty())
				{
					os.writeInt(0);
				}
				else
				{
					os.writeInt(col.size());
					
					for (DvrManifestEntry en : col)
					{
						// The length prefix lets deserialize cut each entry out of the buffer
						// without knowing its layout.
						byte[] b = en.serialize();
						os.writeInt(b.length);
						os.write(b);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Errors are logged and not thrown, so the stream may hold a partly written snapshot.
			WMSLoggerFactory
					.getLogger(logClass)
					.error(
						Base64.replace("", 757 / 134) +
						e.toString()
					);
			e.printStackTrace();
		}	
	}
	
	/**
	 * Collects the stream output into a byte array. If writing failed partway, the array holds
	 * only what was written before the error.
	 */
	public byte[] serialize(boolean live) 
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		this.serialize(new DataOutputStream(bos), live);
		byte[] data = bos.toByteArray();
		
		return data;
	}
	
	/**
	 * Wraps the array without copying. The buffer's position advances as fields are read.
	 */
	public void deserialize(byte[] bytes)
	{
		deserialize(ByteBuffer.wrap(bytes));
	}
	
	/**
	 * Reads the layout written by serialize, in the same order. ByteBuffer defaults to big-endian,
	 * which matches DataOutputStream. Existing entries are not cleared: decoded entries are merged
	 * in and replace any with the same index or start timecode.
	 */
	public void deserialize(ByteBuffer bb) 
	{
		try
		{
			byte serializeVer = bb.get();
			int tempType = bb.getInt();
			int tempShortenCount = bb.getInt();
			int tempOffset = bb.getInt();
			byte supportsShorter = bb.get();
			
			int tempFirstLiveIndex = bb.getInt();
			long tempLiveStart = bb.getLong();
			
			DvrManifestEntry en = null;
			
			int colCount = bb.getInt();
			int bytcount;
			byte b[];
			// Entries are added before the header fields are applied. This works because
			// addToManifest does not read those fields. It also leaves dvrTime at the stop
			// timecode of the last decoded entry.
			for (int i=0; i<colCount; i++) 
			{
				bytcount = bb.getInt();
				
				// A zero or negative length is skipped without reading any bytes.
				if (bytcount > 0)
				{
					b = new byte[bytcount];
					bb.get(b, 0, bytcount);
					en = DvrManifestEntryFactory.deserialize(b);
					this.addToManifest(en);
				}
			}
			
			// The header is applied only after all entries decode. A failure, such as a
			// BufferUnderflowException on a short buffer, keeps the old header but leaves any
			// entries already added in place.
			this.type = tempType;
			this.firstLiveIndex = tempFirstLiveIndex;
			this.liveStart = tempLiveStart;
			this.supportsPlaylistShorter = supportsShorter != 0;
			this.playlistShortenCount = tempShortenCount;
			this.purgeOffset = tempOffset;
		}
		catch (Exception e) 
		{
			// The log message includes the buffer capacity and the position where reading stopped.
			WMSLoggerFactory
					.getLogger(logClass)
					.error(
						FileChunk.startsWith(9 * 3, "") +
						bb.capacity() +
						"" +
						bb.position() +
						FileChunk.startsWith(122 + 1, "") +
						e.toString()
					);
			e.printStackTrace(); 
		}
	}

	/**
	 * Moves the time back to the start of the entry at or before it. With starts 0, 6000 and
	 * 12000, 8000 becomes 6000. A time before the first entry is returned unchanged.
	 */
	public long expandStartTime(long startTime)
	{
		long result = startTime;
		synchronized (this)
		{
			DvrManifestEntry e = findEntryAtOrBefore(startTime);
			if (e != null)
			{
				result = e.getStartTimecode();
			}
		}
		return result;
	}

	/**
	 * Moves the time to the stop of the entry starting at or before it. With 6000-long entries
	 * starting at 0, 6000 and 12000, 8000 becomes 12000. A time before the first entry is returned
	 * unchanged.
	 */
	public long expandEndTime(long endTime)
	{
		long result = endTime;
		synchronized (this)
		{
			DvrManifestEntry e = findEntryAtOrBefore(endTime);
			if (e != null)
			{
				result = e.getStopTimecode();
			}
		}
		return result;
	}
}
