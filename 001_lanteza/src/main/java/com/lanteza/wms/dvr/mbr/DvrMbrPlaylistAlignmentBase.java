/*
 * Abstract base that maps playlist positions of one multi-bitrate stream onto the recorded stores
 * of its renditions, and falls back to another bitrate when a rendition lacks the requested
 * segment. The constructor pairs bitrates with stores and registers this object as a recording
 * listener on each store's DVR manager. It also reads gap sizes, debug flags and the time scale
 * from the application's DVR properties. Subclasses fill streamMap and sortedMap through add and
 * implement recalculateAlignment. The synchronized lookups by index or by time first trigger a
 * recalculation when entries look stale, then resolve through the caller's own entry or a
 * neighbouring bitrate.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChannelManifest;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public abstract class DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	private static final Class<DvrMbrPlaylistAlignmentBase> loggerClass = DvrMbrPlaylistAlignmentBase.class;

	/**
	 * Gap thresholds for the packet-time and UTC-time scales. The constructor may override both
	 * from properties, and getMinimumGapSize picks one by the current time scale.
	 */
	protected int minimumPacketTimeGapSize = 100;
	protected int minimumUtcTimeGapSize = 750;
	
	/**
	 * Entries keyed by stream name. sortedMap holds the same entries keyed by bitrate in ascending
	 * order, and that order sets the search order for fallback lookups.
	 */
	protected final HashMap<String, DvrPlaylistAlignmentEntry> streamMap = new HashMap<String, DvrPlaylistAlignmentEntry>();
	protected final TreeMap<Long, DvrPlaylistAlignmentEntry> sortedMap = new TreeMap<Long, DvrPlaylistAlignmentEntry>();
	
	/**
	 * Bitrate to store, filled by position in the constructor. A repeated bitrate keeps only the
	 * last store paired with it.
	 */
	protected TreeMap<Long, IDvrStreamStore> orderedStores = new TreeMap<Long, IDvrStreamStore>();

	/**
	 * Channel type passed to every manifest lookup. The constructor changes it to 8 when any store
	 * has no video.
	 */
	protected int alignmentType = 9;
	protected IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;

	protected String id;
	
	protected boolean doDebug = false;
	protected boolean doAlignmentResolutionDebug = false;
	
	protected WMSProperties properties = new WMSProperties();
	
	public DvrMbrPlaylistAlignmentBase(List<Long> bitRates, List<IDvrStreamStore> stores)
	{
		// Bitrates and stores are paired by position, so stores must be at least as long as
		// bitRates or get(i) throws.
		int i = 0;
		for(Long bitRate : bitRates)
			orderedStores.put(bitRate, stores.get(i++));
		
		id = DvrMbrAlignmentManager.getInstance().determineId(orderedStores.values());
		
		for(IDvrStreamStore store : stores)
			store.getDvrManager().addDvrRecordingListener(this);
		
		// Only the first store that reports an app instance supplies the DVR properties copied
		// below.
		IApplicationInstance appInstance = null;
		for(IDvrStreamStore store : stores)
		{
			if (appInstance == null)
				appInstance = store.getAppInstance();
			
			// without video, align on the audio channel
			if (!store.hasVideo())
				alignmentType = 8;
		}
		
		if (appInstance != null)
		{
			WMSProperties p = appInstance.getDvrProperties();
			properties.putAll(p);
		}

		minimumPacketTimeGapSize = properties.getPropertyInt(Base64.replace("", -39 - -12), minimumPacketTimeGapSize);							
		minimumUtcTimeGapSize = properties.getPropertyInt(FileChunk.startsWith(44 - 36, ""), minimumUtcTimeGapSize);							

		// This flag is read before doDebug is loaded, so its default here is the field's initial
		// false.
		doAlignmentResolutionDebug = properties.getPropertyBoolean(FileChunk.startsWith(-48 - 29, ""), doDebug);							
		doDebug = properties.getPropertyBoolean(FileChunk.startsWith(43 - 29, ""), doDebug);							

		// An explicit property forces UTC time. Otherwise DvrMbrUtils picks the scale from the
		// stores.
		if (properties.getPropertyBoolean(Base64.replace("", 59 * 13), false))
			timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		else
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores);
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Registers an entry in both maps. A second entry with an existing bitrate replaces the first
	 * in sortedMap only, so the first is still reachable by name.
	 */
	public void add(DvrPlaylistAlignmentEntry entry)
	{
		streamMap.put(entry.getStreamName(), entry);
		sortedMap.put(entry.getBitRate(), entry);
	}
	
	public DvrPlaylistAlignmentEntry get(String streamName)
	{
		return streamMap.get(streamName);
	}
	
	public int size()
	{
		return streamMap.size();
	}
	
	/**
	 * Collects entries with a lower bitrate than the store's own, in ascending order, and stops at
	 * its name. If the name is absent, every entry is returned.
	 */
	public List<DvrPlaylistAlignmentEntry> getAlignmentsBefore(IDvrStreamStore store)
	{
		List<DvrPlaylistAlignmentEntry> stores = new ArrayList<DvrPlaylistAlignmentEntry>();

		for(DvrPlaylistAlignmentEntry ao : sortedMap.values())
		{
			if (ao.getStreamName().equals(store.getStreamName()))
				break;
			
			stores.add(ao);
		}
		
		return stores;
	}

	/**
	 * Collects the entries that follow the store's own in ascending bitrate order, and returns
	 * nothing if the name is absent. For bitrates 300, 800 and 1500 and the 800 store, this gives
	 * only 1500.
	 */
	public List<DvrPlaylistAlignmentEntry> getAlignmentsAfter(IDvrStreamStore store)
	{
		boolean found = false;
		List<DvrPlaylistAlignmentEntry> stores = new ArrayList<DvrPlaylistAlignmentEntry>();

		for(DvrPlaylistAlignmentEntry ao : sortedMap.values())
		{
			if (ao.getStreamName().equals(store.getStreamName()))
			{
				found = true;
				continue;
			}
			
			if (found)
				stores.add(ao);
		}
		
		return stores;
	}
	
	/**
	 * Delegates to the caller's entry after optional debug logging. An entry must already have
	 * been added under this stream name.
	 */
	public synchronized long getPlaylistIndexByStoreIndex(IDvrStreamStore store, long index)
	{
		if (doDebug)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(43 + 35, ""), 
				store.getStreamName(), index));

			for(DvrPlaylistAlignmentEntry ao : sortedMap.values())
			{
				logStoreManifest(ao.getStore());
				WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.startsWith(947 / 230, "") + ao);
			}
		}
		
		return get(store.getStreamName()).getPlaylistIndex(index);
	}
	
	/**
	 * Resolves a playlist index to a store, a store index and a delta. The caller's entry answers
	 * unless it reports an alternative for the index, or its store has no recorded entry at the
	 * mapped index. In those cases the alignment is recalculated and a neighbouring bitrate is
	 * searched. An unresolved result carries a null store, index -1 and delta 0. With no entry for
	 * the stream, the original index is kept with a null store.
	 */
	public synchronized DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore store, long index)
	{
		boolean skip = false;
		IDvrStreamStore alignmentStore = null;
		long storeDelta = 0;
		long alignmentIndex = index;
		
		if (doDebug)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace("", -54 - 49), 
				store.getStreamName(), index));
			
			for(DvrPlaylistAlignmentEntry ao : sortedMap.values())
			{
				logStoreManifest(ao.getStore());
				WMSLoggerFactory.getLogger(loggerClass).info(Base64.replace("", 18 - 47) + ao);
			}
		}

		// Runs before the lookup so that entries reflect segments recorded since the last
		// alignment.
		recalculateOnMissingEntry(index);
		
		DvrPlaylistAlignmentEntry ao = get(store.getStreamName());
		if (ao != null)
		{
			skip = ao.hasAlternative(index);
			
			if (!skip)
			{
				alignmentIndex = ao.getStoreIndex(index);
				storeDelta = ao.getStoreDelta(index);
				
				alignmentStore = store;
				
				// A negative mapped index skips this check and is passed through as is.
				if (alignmentIndex >= 0 && !(alignmentStore.getRecordedEntryByIndex(alignmentType, (int)alignmentIndex) != null))
				{
					if (doDebug)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(35 * 17, ""), 
								index, store.getStreamName(), alignmentIndex));
					
					skip = true;
					recalculateAlignment();
					storeDelta = 0;
					alignmentIndex = -1;
					alignmentStore = null;
				}
			}
			
			if (skip)
			{
				// Searches lower bitrates nearest first, then higher ones.
				DvrPlaylistAlignmentEntry ae2 = findEntryByIndex(store, index);
				if (ae2 != null)
				{
					alignmentStore = ae2.getStore();
					alignmentIndex = ae2.getStoreIndex(index);
					storeDelta = ae2.getStoreDelta(index);

					DvrManifestEntry entry = alignmentStore.getRecordedEntryByIndex(alignmentType, (int)alignmentIndex);
					
					if (doDebug)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace("", 20 + 90), 
								index, alignmentStore, alignmentIndex, storeDelta, entry));
					
					// The neighbour claimed the index but its store has no recorded entry there,
					// so the result is cleared.
					if (entry == null)
					{
							alignmentStore = null;
							alignmentIndex = -1;
							storeDelta = 0;
					}
				}
				else if (doDebug)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace("", 38 + 69), store, index));
			}
		}

		DvrMbrAlignedEntry alignedEntry = new DvrMbrAlignedEntry(store, index, alignmentStore, alignmentIndex, storeDelta);
		
		if (doAlignmentResolutionDebug || doDebug)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(27 * 25, ""), 
				store.getStreamName(), index, alignedEntry));

		return alignedEntry;
	}
	
	/**
	 * Time-based counterpart of getAlignedEntryByIndex. The returned offset is time minus the
	 * store-adjusted time, so it is 0 when no adjustment applied or no entry exists for the
	 * stream.
	 */
	public synchronized DvrMbrAlignedEntry getAlignedEntryByTime(IDvrStreamStore store, long time)
	{
		boolean skip = false;
		IDvrStreamStore alignmentStore = null;
		int alignmentIndex = -1;
		long alignmentTime = time;
		
		if (doDebug)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace("", 40 + 21), 
				store.getStreamName(), time));

			for(DvrPlaylistAlignmentEntry ao : sortedMap.values())
			{
				logStoreManifest(ao.getStore());
				WMSLoggerFactory.getLogger(loggerClass).info(Base64.replace("", 43 - -22) + ao);
			}
		}

		// Unlike the index path, this recalculates only when needsRecalculated finds the per-entry
		// deltas out of line.
		recalculateIfNeeded();
			
		DvrPlaylistAlignmentEntry ao = get(store.getStreamName());
		if (ao != null)
		{
			skip = ao.hasAlternativeByTime(time);
			
			if (!skip)
			{
				alignmentTime = ao.getStoreAdjustedTime(time);
				
				alignmentStore = store;
				
				DvrManifestEntry entry = alignmentStore.getRecordedEntryByTime(alignmentType, alignmentTime);
				if (entry == null)
				{
					// accept the closest entry if it starts near the requested time
					long closestStartTime = alignmentStore.getClosestStartTime(alignmentType, alignmentTime);
					// For example, a request at 10000 with a closest start of 10300 is accepted,
					// and a closest start of 10600 is not.
					if (Math.abs(closestStartTime - alignmentTime) < 500)
						entry = alignmentStore.getRecordedEntryByTime(alignmentType, closestStartTime);
				}
				
				if (entry != null)
					alignmentIndex = entry.getIndex();
				else
				{
					if (doDebug)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace("", 785 / 239), 
								time, store.getStreamName(), alignmentTime));
					
					skip = true;
					recalculateAlignment();
					alignmentIndex = -1;
					alignmentStore = null;
				}
			}
			
			if (skip)
			{
				DvrPlaylistAlignmentEntry ae2 = findEntryByTime(store, time);
				if (ae2 != null)
				{
					alignmentTime = ae2.getStoreAdjustedTime(time);
					alignmentStore = ae2.getStore();
					
					DvrManifestEntry entry = alignmentStore.getRecordedEntryByTime(alignmentType, alignmentTime);
					if (entry == null)
					{
						alignmentIndex = -1;
						alignmentStore = null;
					}
					else
						alignmentIndex = entry.getIndex();

					if (doDebug)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace("", 484 / 77), 
								time, alignmentStore, alignmentTime, entry));
				}
				else if (doDebug)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(3 * 53, ""), store, time));
			}
		}
		
		DvrMbrAlignedEntry alignedEntry = new DvrMbrAlignedEntry(store, time, alignmentStore, alignmentIndex, time - alignmentTime);
		
		if (doAlignmentResolutionDebug || doDebug)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(47 + 38, ""), 
				store.getStreamName(), time, alignedEntry));

		return alignedEntry;
	}
	
	/**
	 * Debug-only dump of channel 9's first and last recorded entries for one store.
	 */
	private final void logStoreManifest(IDvrStreamStore store)
	{
		if (doDebug)
		{
			DvrChannelManifest cm = store.getManifest().getManifestChannel(9);
			DvrManifestEntry e1 = cm.getFirstEntry();
			DvrManifestEntry e2 = cm.getLastRecordedEntry();
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace("", 70 + 37), 
				store.getStreamName(), e1.getIndex(), e2.getIndex(), e1, e2));
		}
	}
	
	/**
	 * With two or more entries, this triggers a recalculation when some entry's last playlist
	 * index is below the requested index and that entry does not already hold the index. A single
	 * entry never triggers a recalculation here.
	 */
	private final void recalculateOnMissingEntry(long index)
	{
		boolean hasNewEncoderEntry = false;
		DvrPlaylistAlignmentEntry[] entries = sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
		if (entries.length > 1)
			for(DvrPlaylistAlignmentEntry entry : entries)
			{
				long lastIndex = entry.getLastPlaylistIndex();
				if (index > lastIndex)
				{
					if (entry.hasEntry(index))
						continue;
					
					hasNewEncoderEntry = true;
					break;
				}
			}

		if (hasNewEncoderEntry)
			recalculateAlignment();
	}
	
	private final void recalculateIfNeeded()
	{
		if (needsRecalculated())
			recalculateAlignment();	
	}
	
	public abstract void recalculateAlignment();
	
	/**
	 * Walks the entries in ascending bitrate order. Both flags are sticky: it returns true once
	 * any entry so far has ended on a gap and any delta so far exceeds 500 in magnitude. It also
	 * returns true when any two entries' deltas differ by more than 100; for example, 40 and -80
	 * differ by 120. Fewer than two entries never need recalculation.
	 */
	public boolean needsRecalculated()
	{
		boolean protectLastAlignment = false;
		boolean recalculate = false;

		DvrPlaylistAlignmentEntry[] entries = sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
		if (entries.length <= 1)
			return false;
		
		for(int i = 0; i < entries.length; i++)
		{
			DvrPlaylistAlignmentEntry entry = entries[i];
				
			if (entry.endedOnGap())
				protectLastAlignment = true;
			
			long delta = entry.getDeltaSinceLastAlignment(alignmentType);
			if (Math.abs(delta) > 500)
				recalculate = true;
			
			if (protectLastAlignment && recalculate)
				return true;

			for(int j = i+1; j < entries.length; j++)
			{
				DvrPlaylistAlignmentEntry e = entries[j];
				long delta2 = e.getDeltaSinceLastAlignment(alignmentType);
				
				if (Math.abs(delta - delta2) > 100)
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Lower bitrates are reversed so the nearest lower one is tried first, and higher ones are
	 * tried in ascending order.
	 */
	private final DvrPlaylistAlignmentEntry findEntryByIndex(IDvrStreamStore store, long index)
	{
		DvrPlaylistAlignmentEntry result = null;

		// start looking backwards
		List<DvrPlaylistAlignmentEntry> stores = getAlignmentsBefore(store);
		if (!stores.isEmpty())
		{
			Collections.reverse(stores);
			result = findEntryByIndexInList(index, stores);
		}

		// if still haven't found one look forward
		if (result == null)
		{
			stores = getAlignmentsAfter(store);
			if (!stores.isEmpty())
				result = findEntryByIndexInList(index, stores);
		}
		
		return result;
	}
	
	/**
	 * Same search order as findEntryByIndex, but entries are matched with hasEntryByTime.
	 */
	private final DvrPlaylistAlignmentEntry findEntryByTime(IDvrStreamStore store, long time)
	{
		DvrPlaylistAlignmentEntry result = null;
	
		// start looking backwards
		List<DvrPlaylistAlignmentEntry> stores = getAlignmentsBefore(store);
		if (!stores.isEmpty())
		{
			Collections.reverse(stores);
			result = findEntryByTimeInList(time, stores);
		}
	
		// if still haven't found one look forward
		if (result == null)
		{
			stores = getAlignmentsAfter(store);
			if (!stores.isEmpty())
				result = findEntryByTimeInList(time, stores);
		}
		
		return result;
	}
	
	/**
	 * Returns the first entry in list order that covers the time, or null.
	 */
	private final DvrPlaylistAlignmentEntry findEntryByTimeInList(long time, List<DvrPlaylistAlignmentEntry> stores)
	{
		DvrPlaylistAlignmentEntry result = null;
		for(DvrPlaylistAlignmentEntry ao : stores)
		{
			if (ao.hasEntryByTime(time))
			{
				result = ao;
				break;
			}
		}
		
		return result;
	}
	
	private final DvrPlaylistAlignmentEntry findEntryByIndexInList(long index, List<DvrPlaylistAlignmentEntry> stores)
	{
		DvrPlaylistAlignmentEntry result = null;
		for(DvrPlaylistAlignmentEntry ao : stores)
		{
			if (ao.hasEntry(index))
			{
				result = ao;
				break;
			}
		}
		
		return result;
	}
	
	public String getId()
	{
		return id;
	}
	
	public int getAlignmentType()
	{
		return alignmentType;
	}
	
	/**
	 * Returns the live key view of orderedStores, in ascending order.
	 */
	public Set<Long> getBitRates()
	{
		return orderedStores.keySet();
	}
	
	/**
	 * headMap excludes the given bitrate. The result is a new set, so changing it does not touch
	 * orderedStores.
	 */
	public Set<Long> getLowerBitRates(Long bitRate)
	{
		Set<Long> sortedSet = orderedStores.headMap(bitRate).keySet();
		TreeSet<Long> lowerBitRates = new TreeSet<Long>();
		lowerBitRates.addAll(sortedSet);
		return lowerBitRates;
	}

	/**
	 * tailMap includes the given bitrate, which is why it is removed. For 300, 800 and 1500 and
	 * the bitrate 800, this yields only 1500.
	 */
	public Set<Long> getHigherBitRates(Long bitRate)
	{
		Set<Long> sortedSet = orderedStores.tailMap(bitRate).keySet();
		TreeSet<Long> higerBitRates = new TreeSet<Long>();
		higerBitRates.addAll(sortedSet);
		higerBitRates.remove(bitRate);
		return higerBitRates;
	}
	
	public IDvrStreamStore getStore(Long bitRate)
	{
		return orderedStores.get(bitRate);
	}
	
	public DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitRate)
	{
		return sortedMap.get(bitRate);
	}
	
	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return timeScale;
	}

	public void setTimeScale(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}

	/**
	 * UTC time uses minimumUtcTimeGapSize, and every other scale uses minimumPacketTimeGapSize.
	 */
	public int getMinimumGapSize()
	{
		return timeScale == IDvrConstants.DvrTimeScale.UTC_TIME ? minimumUtcTimeGapSize : minimumPacketTimeGapSize;
	}
	
	/**
	 * Recording lifecycle events need no action here; only timeReset reacts.
	 */
	public void recordingStopped(IDvrStreamStore storeInfo)
	{
	}

	public void recordingStarted(IDvrStreamStore storeInfo)
	{
	}

	public void recordingResumed(IDvrStreamStore storeInfo)
	{
	}

	public void recordingReset(IDvrStreamStore storeInfo)
	{
	}

	public void recordingPaused(IDvrStreamStore storeInfo)
	{
	}

	/**
	 * Responds to a time reset by running the stale-delta check and recalculating if that check
	 * asks for it.
	 */
	public void timeReset(IDvrStreamStore store, long priorTime, long newTime, TimeMapRecord record)
	{
		recalculateIfNeeded();
	}

}
