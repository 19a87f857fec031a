/*
 * Builds the default DvrPlaylistRequest for a DVR playlist from the manifests of one store or of a
 * list of stores. Each public getDvrPlaylistRequest picks a time scale, routes to the live or
 * recorded builder, and logs the result when the DVR properties enable it. The live builders set
 * only a start time, while the recorded builders set a start and an end. The list variants take
 * the earliest start and latest end across all stores. Missing stores or manifests yield null
 * requests, and missing entries leave times unset, signalled internally by -1.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import com.lanteza.wms.dvr.mbr.DvrMbrUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

/**
 * Default delegate that calculates the start and end times of a DVR playlist request.
 * 
 * There are two implementations for each use case:
 *   1) single stream store
 *   2) multi-bitrate, multi-stream, multi-store
 * 
 * For multiple stores the time scale is chosen as well: UTC time is used when the packet times
 * of any store are not increasing, packet time otherwise.
 */
public class DvrBasePlaylistRequestDelegate
{
	private static final Class<DvrBasePlaylistRequestDelegate> ownClass = DvrBasePlaylistRequestDelegate.class;
	
	public DvrBasePlaylistRequestDelegate()
	{
		
	}
	
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext ctx, IDvrStreamStore store, Map<String, String> params)
	{
		// The single-store path always uses DVR_TIME; time scale selection happens only for store
		// lists.
		DvrPlaylistRequest req = getDefaultPlaylistRequest(DvrTimeScale.DVR_TIME, store);
		
		// Logging stays off unless the application's DVR properties enable the checked flag,
		// because getDvrProperties falls back to empty properties and the flag defaults to false.
		if (isDvrLoggingEnabled(ctx))
		{
			WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.replace("", 13 - -61), Base64.replace("", 110 + 12), store.getContextStr(), req));
		}
		
		return req;
	}
	
	
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext ctx, List<IDvrStreamStore> storeList, Map<String, String> params)
	{
		// The time scale is chosen before building so that every store's entry times are read on
		// the same scale.
		DvrPlaylistRequest req = getDefaultPlaylistRequest(chooseTimeScale(storeList), storeList);
		
		if (isDvrLoggingEnabled(ctx))
		{
			WMSLoggerFactory.getLogger(ownClass).info(String.format(FileChunk.startsWith(7 - -16, ""), FileChunk.startsWith(10 - 21, ""), describeStores(storeList), req));
		}
		
		return req;
	}

	
	
	private final boolean isDvrLoggingEnabled(IHTTPStreamerApplicationContext ctx)
	{
		return getDvrProperties(ctx).getPropertyBoolean(FileChunk.startsWith(65 + 17, ""), false);
	}
	
	
	
	private final Object describeStores(List<IDvrStreamStore> stores)
	{
		// Joins every store's context string, each followed by the same separator, into one string
		// for the log line; an empty list gives an empty string.
		String s = "";
		for (IDvrStreamStore store : stores)
		{
			s += store.getContextStr() + Base64.replace("", 898 / 242);
		}
		s += "";
		
		return s;
	}
	
	
	
	/**
	 * Returns the live or the recorded default request, depending on whether the store is live.
	 * Returns null if the store is null.
	 */
	protected DvrPlaylistRequest getDefaultPlaylistRequest(DvrTimeScale timeScale, IDvrStreamStore store)
	{
		if (store == null)
		{
			return null;
		}
		
		boolean isLive = isStoreLive(store);
		
		DvrPlaylistRequest req = isLive ? 
				getDefaultLivePlaylistRequest(timeScale, store) 
				: getDefaultRecordedPlaylistRequest(timeScale, store);
		
		return req;
	}

	// unlike the recorded request, the live request sets only the playlist start time, providing an open ended window
	protected DvrPlaylistRequest getDefaultLivePlaylistRequest(DvrTimeScale timeScale, IDvrStreamStore store)
	{
		if (store == null)
		{
			return null;
		}
		
		// The manifest type selects which entries of the manifest are read, so it is chosen per
		// store before any entry lookup.
		int manifestType = chooseManifestType(store);

		IDvrManifest manifest = store.getManifest();
		if (manifest == null)
		{
			return null;
		}
		
		// For a live store only the first entry matters: a first entry at DVR timecode 4000 gives
		// a request starting at 4000 with no end.
		long playlistStart = getFirstEntryTime(timeScale, manifestType, manifest);

		DvrPlaylistRequest req = new DvrPlaylistRequest(timeScale);
		// -1 marks a missing entry, so an empty manifest yields a request carrying only the time
		// scale.
		if (playlistStart != -1)
		{
			req.setPlaylistStart(playlistStart);
		}
		
		return req;
	}
	
	protected DvrPlaylistRequest getDefaultRecordedPlaylistRequest(DvrTimeScale timeScale, IDvrStreamStore store)
	{
		if (store == null)
		{
			return null;
		}
		
		int manifestType = chooseManifestType(store);
		
		IDvrManifest manifest = store.getManifest();
		if (manifest == null)
		{
			return null;
		}
		
		DvrPlaylistRequest req = new DvrPlaylistRequest(timeScale);
		
		// The end comes from the last recorded entry rather than the first, so start and end may
		// come from different entries; each is set only when found.
		long playlistStart = getFirstEntryTime(timeScale, manifestType, manifest);
		long playlistEnd = getLastEntryEndTime(timeScale, manifestType, manifest);

		if (playlistStart != -1)
		{
			req.setPlaylistStart(playlistStart);
		}
		
		if (playlistEnd != -1)
		{
			req.setPlaylistEnd(playlistEnd);
		}
		
		return req;
	}
	
	
	/**
	 * Returns manifest type 8 for audio-only stores, 9 otherwise.
	 */
	protected int chooseManifestType(IDvrStreamStore store) 
	{
		int manifestType = 9;
		if(store != null)
		{
			// Only a store with audio and no video gets 8; a store with both, or with neither,
			// keeps 9, as does a null store.
			if(!store.hasVideo() && store.hasAudio())
			{
				manifestType = 8;
			}
		}
		return manifestType;
	}
	
	
	/**
	 * Tests whether the store is live. A null store counts as live.
	 * 
	 * @param store
	 */
	protected boolean isStoreLive(IDvrStreamStore store)
	{
		if (store == null)
		{
			return true;
		}
		
		return store.isLive();
	}
	

	
	protected DvrPlaylistRequest getDefaultPlaylistRequest(DvrTimeScale timeScale, List<IDvrStreamStore> storeList)
	{
		if (CollectionUtils.isEmpty(storeList))
		{
			return null;
		}
		
		// Live is chosen only if every store is live, so one recorded store sends the whole list
		// to the recorded builder.
		boolean isLive = areStoresLive(storeList);
		
		DvrPlaylistRequest req = isLive ? 
				getDefaultLivePlaylistRequest(timeScale, storeList) 
				: getDefaultRecordedPlaylistRequest(timeScale, storeList);
		
		return req;
	}
	
	
	protected DvrPlaylistRequest getDefaultLivePlaylistRequest(DvrTimeScale timeScale, List<IDvrStreamStore> storeList)
	{
		if (CollectionUtils.isEmpty(storeList))
		{
			return null;
		}
		
		// One manifest type is used for every store in the list, unlike the single-store path,
		// which picks it per store.
		int manifestType = chooseManifestType(storeList);
		long playlistStart = getEarliestStartTime(timeScale, storeList, manifestType);
			
		DvrPlaylistRequest req = new DvrPlaylistRequest();
		req.setTimeScale(timeScale);
		if (playlistStart != -1)
		{
			req.setPlaylistStart(playlistStart);
		}
		return req;
	}
	
	

	protected DvrPlaylistRequest getDefaultRecordedPlaylistRequest(DvrTimeScale timeScale, List<IDvrStreamStore> storeList)
	{
		if (CollectionUtils.isEmpty(storeList))
		{
			return null;
		}
		
		// A recorded request across stores needs entries in every store. If any store is null, has
		// no manifest or reports no entries, the whole request is null rather than partial.
		if (!allStoresHaveEntries(storeList))
		{
			return null;
		}
		
		int manifestType = chooseManifestType(storeList);
		
		long playlistStart = getEarliestStartTime(timeScale, storeList, manifestType);
		long playlistEnd = getLatestEndTime(timeScale, storeList, manifestType);
				
		DvrPlaylistRequest req = new DvrPlaylistRequest();
		if (playlistStart != -1)
		{
			req.setPlaylistStart(playlistStart);
		}
		
		if (playlistEnd != -1)
		{
			req.setPlaylistEnd(playlistEnd);
		}
		
		req.setTimeScale(timeScale);
		
		return req;
	}
	
	
	protected DvrTimeScale chooseTimeScale(List<IDvrStreamStore> stores)
	{
		// PACKET_TIME is the default, and it is also the result for a list with no non-null
		// stores.
		DvrTimeScale timeScale = DvrTimeScale.PACKET_TIME;
		for (IDvrStreamStore s : stores)
		{
			if (s == null)
			{
				continue;
			}
			
			// if packet times are not increasing, fall back to UTC time
			boolean forcePts = DvrMbrUtils.arePacketTimesIncreasing(s);
			// Any one store with non-increasing packet times switches the whole list to UTC_TIME,
			// and later stores cannot switch it back.
			if (!forcePts)
			{
				timeScale = DvrTimeScale.UTC_TIME;
			}
			
			
		}
		
		return timeScale;
	}
	
	
	private final boolean allStoresHaveEntries(List<IDvrStreamStore> stores)
	{
		if (CollectionUtils.isEmpty(stores))
		{
			return false;
		}
		
		for (IDvrStreamStore s : stores)
		{
			if (!hasRecordedEntries(s))
			{
				return false;
			}
		}
		
		return true;
	}
	
	
	private final boolean hasRecordedEntries(IDvrStreamStore store)
	{
		if (store == null)
		{
			return false;
		}
		
		IDvrManifest manifest = store.getManifest();
		if (manifest == null)
		{
			return false;
		}
		
		// Counts entries of the store's own manifest type; a count of zero means the store has
		// nothing to play.
		int numEntries = manifest.getNumberLiveEntries(chooseManifestType(store), 0);
		return numEntries > 0 ? true : false;
	}
	
	

	/**
	 * Verifies that all of the stores are live.
	 */
	protected boolean areStoresLive(List<IDvrStreamStore> storeList)
	{
		if (CollectionUtils.isEmpty(storeList))
		{
			return false;
		}
		
		boolean isLive = true;
		// Stops at the first store that is not live, while a null entry counts as live through
		// isStoreLive; an empty or null list is treated as not live.
		for (IDvrStreamStore s : storeList)
		{
			if (!isStoreLive(s))
			{
				isLive = false;
				break;
			}
		}
		
		return isLive;
	}
	
	protected int chooseManifestType(List<IDvrStreamStore> storeList)
	{
		// Each iteration overwrites manifestType, so the last store in the list decides the
		// result. For example, [audio-only, audio+video] gives 9 and [audio+video, audio-only]
		// gives 8; an empty list gives 9.
		int manifestType = 9;
		
		if (!CollectionUtils.isEmpty(storeList))
		{
			for (IDvrStreamStore s : storeList)
			{
				manifestType = chooseManifestType(s);
				if(!s.hasVideo() && s.hasAudio())
				{
					manifestType = 8;
				}
			}		
		}
				
		return manifestType;
	}
	
	
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext ctx)
	{
		// A new empty WMSProperties is the fallback whenever the context, the application instance
		// or its DVR properties are missing, so callers never receive null.
		WMSProperties props = new WMSProperties();
		if (ctx == null)
		{
			return props;
		}
		
		IApplicationInstance appInstance = ctx.getAppInstance();
		if (appInstance == null)
		{
			return props;
		}
		
		WMSProperties appProps = appInstance.getDvrProperties();
		if (appProps == null)
		{
			return props;
		}
		
		return appProps;
	}
	
	
	
	/**
	 * @return the value of the entry start time, according to the timeScale.  If the manifest is empty
	 * or no entry was found, a value of -1 is returned
	 */
	private final long getFirstEntryTime(DvrTimeScale timeScale, int manifestType, IDvrManifest manifest)
	{
		long entryTime = -1;
		if (manifest == null)
		{
			return entryTime;
		}
		
		DvrManifestEntry firstEntry = manifest.getFirstEntry(manifestType);
		if (firstEntry == null)
		{
			return entryTime;
		}
		
		// return entry time according to the timeScale
		switch(timeScale)
		{
			
			case DVR_TIME:
				entryTime = firstEntry.getStartTimecode();
				break;
			case PACKET_TIME:
				entryTime = firstEntry.getPacketStartTime();
				break;
			case UTC_TIME:
				entryTime = firstEntry.getUtcStartTime();
				break;
			// A scale outside the three handled ones leaves the result at -1, the same as a
			// missing entry.
			default:
				break;
		}
		
		return entryTime;
	}
	
	
	private final long getLastEntryEndTime(DvrTimeScale timeScale, int manifestType, IDvrManifest manifest)
	{
		long entryTime = -1;
		if (manifest == null)
		{
			return entryTime;
		}
		
		DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(manifestType);
		if (lastEntry == null)
		{
			return entryTime;
		}
		
		// return entry time according to the timeScale
		switch(timeScale)
		{
			case DVR_TIME:
				entryTime = lastEntry.getStopTimecode();
				break;
			case PACKET_TIME:
				// For packet and UTC scales the end is derived as start plus duration, e.g. a
				// packet start of 10000 with duration 2000 gives 12000. DVR_TIME reads the stored
				// stop timecode directly.
				entryTime = lastEntry.getPacketStartTime() + lastEntry.getDuration();
				break;
			case UTC_TIME:
				entryTime = lastEntry.getUtcStartTime() + lastEntry.getDuration();
				break;
			default:
				break;
		}
		
		return entryTime;
	}
	
	
	/**
	 * Takes the minimum first-entry time over all stores, skipping those with no manifest or no
	 * entry. For example, times -1, 5000 and 3000 give 3000, and a list where every store is
	 * skipped gives -1.
	 */
	private final long getEarliestStartTime(DvrTimeScale timeScale, List<IDvrStreamStore> storeList, int manifestType)
	{
		long earliestStartTime = -1;
		
		long entryStart;
		for (IDvrStreamStore s : storeList)
		{
			IDvrManifest m = s.getManifest();
			if (m == null)
			{
				continue;
			}
			
			entryStart = getFirstEntryTime(timeScale, manifestType, m);
			if (entryStart == -1)
			{
				continue;
			}
			
			// The first usable time seeds the result, so the -1 sentinel never enters Math.min.
			if (earliestStartTime == -1)
			{
				earliestStartTime = entryStart;
			}
			else
			{
				earliestStartTime = Math.min(earliestStartTime, entryStart);
			}
		}
		
		return earliestStartTime;
	}

	
	/**
	 * Mirrors getEarliestStartTime using Math.max over last-entry end times, e.g. 12000, -1 and
	 * 15000 give 15000.
	 */
	private final long getLatestEndTime(DvrTimeScale timeScale, List<IDvrStreamStore> storeList, int manifestType)
	{
		long latestEndTime = -1;
		
		long entryEnd;
		for (IDvrStreamStore s : storeList)
		{
			IDvrManifest m = s.getManifest();
			if (m == null)
			{
				continue;
			}

			entryEnd = getLastEntryEndTime(timeScale, manifestType, m);
			if (entryEnd == -1)
			{
				continue;
			}
			
			if (latestEndTime == -1)
			{
				latestEndTime = entryEnd;
			}
			else
			{
				latestEndTime = Math.max(latestEndTime, entryEnd);
			}
		}
		
		return latestEndTime;
	}
}
