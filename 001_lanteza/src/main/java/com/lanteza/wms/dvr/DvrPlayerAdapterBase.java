/*
 * Provides shared DVR playback logic for concrete player adapters: it picks a stream store,
 * converts a playlist request into DVR time, snaps start and end times to manifest entries, and
 * fetches live or recorded manifest entries. For multi-bitrate playback it turns a store's entries
 * into shifted entries, using the alignment items from a DvrPlaylistAlignmentEntry so that every
 * rendition shares one playlist index and time line. Debug flags come from instance fields that
 * can be overridden first by the adapter's instance properties and then by the application's DVR
 * properties. Other helpers estimate bitrate from chunk sizes, find the encryption delegate and
 * alignment for a session, and read the UUID DVR header from a chunk's atoms. Debug logging dumps
 * aligner items, shifted entries and manifest index gaps when an aligned entry cannot be found.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import com.lanteza.wms.dvr.impl.DvrPlaylistRequestDelegateFactory;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.DvrMbrAlternateEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry.AlignerItem;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class DvrPlayerAdapterBase implements IDvrPlayerAdapter
{
	/**
	 * Every logger lookup in this class uses this class as its key.
	 */
	private static final Class<DvrPlayerAdapterBase> logClass = DvrPlayerAdapterBase.class;

	/**
	 * Default values for the three debug switches. Each is only the starting point of its property
	 * lookup, so it counts only when neither property level sets the flag.
	 */
	protected boolean debug = false;
	protected boolean debugDvrShifted = false;
	protected boolean debugDvrDetailsOnRecordDNE = false;
	
	/**
	 * Passed as the first format argument of the warning that isPlaylistReady logs when a store
	 * has no DVR stream manager.
	 */
	private final static Object nullManagerMessageLabel = Base64.replace("", (21 - -51));
	
	protected boolean isDebug(IHTTPStreamerApplicationContext appContext)
	{
		// Each lookup passes the current value as its default, so a property left unset keeps the
		// earlier value. The application's DVR properties are read last and win over the adapter
		// instance properties. A null appContext returns the field unchanged.
		boolean _debug = this.debug;
		if (appContext != null)
		{
			// check adapter instance property
			String obj = Base64.replace("", (15 * 33));
			WMSProperties instanceProperties = appContext.getProperties();
			_debug = instanceProperties.getPropertyBoolean(obj, _debug);

			// check application instance property
			IApplicationInstance appInstance = appContext.getAppInstance();
			obj = Base64.replace("", (21 - -16));
			WMSProperties dvrProps = appInstance.getDvrProperties();
			_debug = dvrProps.getPropertyBoolean(obj, _debug);
		}

		return _debug;
	}

	/**
	 * Resolves the multi-bitrate shift debug flag in the same two layers, with the DVR properties
	 * taking precedence. The flag turns on the step-by-step logging in dvrEntriesToShiftedEntries.
	 */
	protected boolean isMbrShiftDebug(IHTTPStreamerApplicationContext appContext)
	{
		boolean _debug = this.debugDvrShifted;
		if (appContext != null)
		{
			String obj = Base64.replace("", (1104/220));
			WMSProperties instanceProperties = appContext.getProperties();
			_debug = instanceProperties.getPropertyBoolean(obj, _debug);

			obj = FileChunk.startsWith((29 - -18), "");
			IApplicationInstance appInstance = appContext.getAppInstance();
			WMSProperties dvrProps = appInstance.getDvrProperties();
			_debug = dvrProps.getPropertyBoolean(obj, _debug);
		}

		return _debug;
	}

	/**
	 * Resolves the flag that adds aligner-item and manifest dumps when an aligned alternate entry
	 * cannot be fetched by index. The lookup order is the same as the other debug flags.
	 */
	protected boolean isDebugDetailsOnRecordDNE(IHTTPStreamerApplicationContext appContext)
	{
		boolean _debug = this.debugDvrDetailsOnRecordDNE;
		if (appContext != null)
		{
			String obj = FileChunk.startsWith((1217/219), "");
			WMSProperties instanceProperties = appContext.getProperties();
			_debug = instanceProperties.getPropertyBoolean(obj, _debug);

			obj = FileChunk.startsWith((-29 - 28), "");
			IApplicationInstance appInstance = appContext.getAppInstance();
			WMSProperties dvrProps = appInstance.getDvrProperties();
			_debug = dvrProps.getPropertyBoolean(obj, _debug);
		}

		return _debug;
	}

	public String determineStreamVersion(IDvrStreamManager streamManager, String streamName)
	{
		// Resolves a store through a fallback chain and returns that store's stream name. The
		// result is null when streamManager is null or no step finds a store.
		String result = null;

		if (streamManager != null)
		{
			IDvrStreamStore store = null;

			// A name is looked up directly only when it parses to a version, meaning a result
			// above -1. Otherwise the default streaming store is tried, then the highest versioned
			// store.
			if (DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName) > -1)
				store = streamManager.getStreamStore(streamName);

			if (store == null)
				store = streamManager.getDefaultStreamingStore();

			if (store == null)
				store = streamManager.getHighestVersionedStore();

			if (store != null)
				result = store.getStreamName();
		}

		return result;
	}

	/**
	 * Determine the "real" start time based on the availability of DVR entries from the manifest
	 * @param requestedStart - the currently requested start time
	 * @param storeInfo - the store information from which the closest time will be determined
	 * @return the adjusted start time
	 */
	protected long determineDvrStartTime(long requestedStart, IDvrStreamStore storeInfo)
	{
		long streamStart = requestedStart;
		if (storeInfo == null)
			return streamStart;
		
		// 9 selects video and 8 selects audio. Video is kept when the store has both, and also
		// when it has neither.
		int type = 9; // video
		if (!storeInfo.hasVideo() && storeInfo.hasAudio())
			type = 8; // audio
		
		return determineDvrStartTime(type, streamStart, storeInfo);
	}

	/**
	 * Determine the "real" end time based on the availability of DVR entries from the manifest
	 * @param requestedEnd - the currently requested end time
	 * @param storeInfo - the store information from which the closest end time will be determined
	 * @return the adjusted end time
	 */
	protected long determineDvrEndTime(long requestedEnd, IDvrStreamStore storeInfo)
	{
		long streamEnd = requestedEnd;
		if (storeInfo == null)
			return streamEnd;
		
		int type = 9; // video
		if (!storeInfo.hasVideo() && storeInfo.hasAudio())
			type = 8; // audio
		
		// The end time is snapped with the same closest-start lookup used for start times, so the
		// adjusted end falls on an entry's start boundary.
		return storeInfo.getClosestStartTime(type, streamEnd);
	}

	/**
	 * Determine the "real" start time based on the availability of DVR entries from the manifest
	 * @param mediaType - video or audio type
	 * @param requestedStart - the currently requested start time
	 * @param storeInfo - the store information from which the closest time will be determined
	 * @return the adjusted start time
	 */
	protected long determineDvrStartTime(int mediaType, long requestedStart, IDvrStreamStore storeInfo)
	{
		// Clamps the requested start so it cannot fall before the retention window, then snaps it
		// to the nearest entry start for mediaType. A null store returns the request unchanged.
		long streamStart = requestedStart;
		if (storeInfo == null)
			return streamStart;
		
		int storageSeconds = storeInfo.getDvrStorageWindowSeconds();
		// A window of zero or less disables the clamp.
		if (storageSeconds > 0)
		{
			long curtime = storeInfo.getPurgeController().getCurrentTime();
			// Example: a current time of 10,000,000 gives 10,000, and a 5-second window subtracts
			// 5,000, so the limit is 5,000. A request at 3,000 is raised to 5,000, while a request
			// at 7,000 is kept. A negative limit is floored at 0.
			long local_limitHSS = (curtime / 1000) - (storageSeconds * 1000);
			if (local_limitHSS < 0) local_limitHSS = 0;
			if (streamStart < local_limitHSS)
				streamStart = local_limitHSS;
		}
		
		return storeInfo.getClosestStartTime(mediaType, streamStart);
	}

	public boolean isPlaylistReady(IDvrStreamStore store, DvrPlaylistRequest playlistRequest)
	{
		// Not ready when the store is missing or unloaded, has no DVR stream manager (a warning is
		// logged), or has no manifest. Otherwise ready means at least one matching manifest entry
		// exists.
		if (store == null || !store.isLoaded())
			return false;
		
		IDvrStreamManager streamManager = store.getDvrManager();
		if (streamManager == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.startsWith((-66 - 2), ""), nullManagerMessageLabel, store));
			return false;
		}

		IDvrManifest manifest = store.getManifest();
		if (manifest == null)
			return false;
		
		if (playlistRequest == null)
			playlistRequest = new DvrPlaylistRequest();

		// Times are mapped onto the manifest's DVR time scale through its time map. A null
		// conversion falls back to a default request, so startTime and endTime are always read
		// from a non-null object.
		DvrPlaylistRequest convertedPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest);
		if (convertedPlaylistRequest == null)
			convertedPlaylistRequest = new DvrPlaylistRequest();

		long startTime = convertedPlaylistRequest.getPlaylistStart();
		long endTime = convertedPlaylistRequest.getPlaylistEnd();
		// Audio is assumed unless the store has video. A store with both is counted by its video
		// entries.
		int mediaType = 8; // audio

		if (store.hasVideo())
			mediaType = 9; // video

		int currentEntries = 0;
		// Liveness is taken from the caller's request, while the times come from the converted
		// copy. Live counting uses only the start time; recorded counting uses the full
		// start-to-end range.
		if (playlistRequest.isLiveRequest())
		{
			currentEntries = manifest.getNumberLiveEntries(mediaType, startTime);
		}
		else 
		{
			currentEntries = manifest.getNumberRecordedEntries(mediaType, startTime, endTime);
		}

		return (currentEntries>0);
	}

	public boolean isPlaylistReady(List<IDvrStreamStore> mappedStreams, DvrPlaylistRequest playlistRequest)
	{
		// A null or empty list is not ready. Otherwise every store must be ready, and the check
		// stops at the first store that is not.
		if (CollectionUtils.isEmpty(mappedStreams))
			return false;
		
		for (IDvrStreamStore mappedStore : mappedStreams)
		{
			if (!isPlaylistReady(mappedStore, playlistRequest))
				return false;
		}
		return true;
	}

	
	protected long calculateDuration(List<DvrMbrShiftedEntry> entries)
	{
		// Spans from the first entry's start to the last entry's stop, so entries must be in time
		// order. Fewer than two entries, or null, give 0. Example: first start 1,000 and last stop
		// 9,000 give 8,000.
		long duration = 0;
		
		if (entries != null)
		{
			int entryCount = entries.size();
			if (entryCount > 1)
			{
				DvrMbrShiftedEntry lastEntry = entries.get(entryCount-1);
				DvrMbrShiftedEntry firstEntry = entries.get(0);
				duration = (lastEntry.stop - firstEntry.start);
			}
		}
		return duration;
	}
	
	/**
	 * This calculates the current average bit rate of the stream.
	 */
	public int calcBitrate(IDvrStreamStore store, int mediaType, long startTimeMs)
	{
		// Averages over at most five recorded entries from startTimeMs. The store and its manifest
		// must be non-null.
		IDvrManifest manifest = store.getManifest();
		List<DvrManifestEntry> entries = manifest.getRecordedEntriesWithLimit(mediaType, startTimeMs, 5);
		return calcBitrate(entries);
	}
	
	public int calcBitrate(List<DvrManifestEntry> entries)
	{
		// Returns 0 for null or empty input, and also when no chunk entry adds any duration.
		int bps = 0;
		
		if (entries == null || entries.isEmpty())
			return bps;
		
		long totalBytes = 0;
		long totalDuration = 0;
		
		for (DvrManifestEntry entry : entries)
		{
			// Only chunk entries carry an artifact size. Other entry kinds add neither bytes nor
			// time.
			if (entry instanceof DvrManifestChunkEntry)
			{			
				DvrManifestChunkEntry ckEntry = (DvrManifestChunkEntry)entry;
				totalBytes += ckEntry.getDvrArtifact().size;
				totalDuration += ckEntry.getDuration();
			}
		}
		if (totalDuration > 0)
		{
			// Bytes become bits, and the factor of 1000 turns millisecond durations into
			// per-second values. Example: 500,000 bytes over 4,000 ms gives 500,000*8*1000/4,000 =
			// 1,000,000 bits per second.
			bps = (int) (((totalBytes * 8) * 1000) / totalDuration);
		}
		return bps;
	}
	
	protected List<DvrManifestEntry> getEntries(IDvrStreamStore streamStore, DvrPlaylistRequest playlistRequest, boolean doPrevExpand)
	{
		// Video entries are preferred when present, and audio entries are used otherwise. A store
		// with neither kind, or a null store, gives null.
		if (streamStore == null)
			return null;
		
		if (streamStore.hasVideo())
		{
			return getEntries(9, streamStore, playlistRequest, doPrevExpand); // video
		}
		else if (streamStore.hasAudio())
		{
			return getEntries(8, streamStore, playlistRequest, doPrevExpand); // audio
		}
		return null;
	}
	
	protected List<DvrManifestEntry> getEntries(int mediaType, IDvrStreamStore streamStore, DvrPlaylistRequest playlistRequest, boolean doPrevExpand)
	{
		// Returns live or recorded entries for one media type, depending on the request. A null
		// store gives null.
		List<DvrManifestEntry> entries = null;
		if (streamStore == null)
			return entries;
		
		IDvrManifest manifest = streamStore.getManifest();

		// return live entries if no playlist request was specified
		if (playlistRequest == null)
			return manifest.getLiveEntries(mediaType, 0);

		boolean requestIsLive = playlistRequest.isLiveRequest();

		// if it is not, then get the read recorded entries
		if (requestIsLive && !streamStore.isLive())
			requestIsLive = false;

		DvrPlaylistRequest convertedPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(streamStore.getManifest().getTimeMap(),
				playlistRequest);
		
		long startTime = convertedPlaylistRequest.getPlaylistStart();
		// When doPrevExpand is set, the manifest widens the start time, and the end time when one
		// is given, so entries at the range edges are included.
		if (doPrevExpand)
			startTime = manifest.expandStartTime(mediaType, startTime);

		if (requestIsLive)
		{
			entries = manifest.getLiveEntries(mediaType, startTime);
		}
		else
		{
			// Without an explicit end, the recorded range is open-ended from the start time.
			if (convertedPlaylistRequest.hasSpecifiedEnd())
			{
				long endTime = convertedPlaylistRequest.getPlaylistEnd();
				if (doPrevExpand)
					endTime = manifest.expandEndTime(mediaType, endTime);

				entries = manifest.getRecordedEntries(mediaType, startTime, endTime);
			}
			else
			{
				entries = manifest.getRecordedEntries(mediaType, startTime);
			}
		}
		return entries;
	}
	
	/**
	 * Returns the application instance's DVR properties, or an empty WMSProperties if they are not available
	 */
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext appContext)
	{
		// An empty set is the fallback at every missing level, so callers can read properties
		// without null checks.
		WMSProperties properties = new WMSProperties();
		if (appContext == null)
			return properties;

		IApplicationInstance appInstance = appContext.getAppInstance();
		if (appInstance == null)
			return properties;

		WMSProperties dvrProperties = appInstance.getDvrProperties();
		if (dvrProperties == null)
			return properties;

		return dvrProperties;
	}
	

	/**
	 * Builds the DvrPlaylistRequest for the provided store, using the delegate class named in the DVR properties
	 * or the base delegate if none is named
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, IDvrStreamStore streamStore, Map<String, String> origRequestQueryParams) 
	{
		DvrBasePlaylistRequestDelegate delegate = new DvrBasePlaylistRequestDelegate();
		DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest();
		String delegateName;

		// The DVR property value, when non-empty, names the delegate class the factory should
		// build. Otherwise the base delegate is used.
		delegateName = getDvrProperties(appContext).getPropertyStr(Base64.replace("", (22 - 13)), "");

		if (!StringUtils.isEmpty(delegateName))
			delegate = DvrPlaylistRequestDelegateFactory.createInstance(delegateName);

		// If the factory returns null, the empty request created above is returned instead of the
		// delegate's result.
		if (delegate != null)
			playlistRequest = delegate.getDvrPlaylistRequest(appContext, streamStore, origRequestQueryParams);

		return playlistRequest;
	}

	/**
	 * Builds the DvrPlaylistRequest for the provided stores, using the delegate class named in the DVR properties
	 * or the base delegate if none is named
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, List<IDvrStreamStore> mappedStreams, Map<String, String> origRequestQueryParams) 
	{
		DvrBasePlaylistRequestDelegate delegate = new DvrBasePlaylistRequestDelegate();
		DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest();
		String delegateName;

		// Same delegate selection as the single-store overload, but the delegate builds one
		// request covering all mapped stores.
		delegateName = getDvrProperties(appContext).getPropertyStr(FileChunk.startsWith((205/43), ""), "");

		if (!StringUtils.isEmpty(delegateName))
			delegate = DvrPlaylistRequestDelegateFactory.createInstance(delegateName);

		if (delegate != null)
			playlistRequest = delegate.getDvrPlaylistRequest(appContext, mappedStreams, origRequestQueryParams);

		return playlistRequest;
	}

	
	protected DvrBaseEncryptionInfoDelegate getChunkEncryptionDelegate(IDvrStreamStore streamStore)
	{
		// Returns the stream manager's encryption delegate. The result is null when the store or
		// its manager is missing.
		DvrBaseEncryptionInfoDelegate encInfoDelegate = null;
		
		if(streamStore != null)
		{
			IDvrStreamManager streamManager = streamStore.getDvrManager();
			if(streamManager != null)
			{
				encInfoDelegate = streamManager.getEncryptionDelegate();
			}
		}
		return encInfoDelegate;
	}

	protected List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(IHTTPStreamerApplicationContext appContext, IDvrStreamStore store, List<DvrManifestEntry> dvrEntries, 
			DvrPlaylistRequest playlistRequest, DvrPlaylistAlignmentEntry playlentry)
	{
		// Converts a store's manifest entries into shifted entries. Without an alignment entry,
		// each entry keeps its own timecodes and index. With one, each aligner item supplies
		// either a single entry from an alternate store, or a run of this store's entries moved by
		// the item's delta and renumbered into playlist indexes. Entries that fall before the
		// request start in its time scale are dropped. An empty list returns an empty result.
		boolean _debugDvrShifted = isMbrShiftDebug(appContext);

		List<DvrMbrShiftedEntry> shiftedEntries = new ArrayList<DvrMbrShiftedEntry>();
		// With no request, packet time and start 0 are used, which lets every non-null entry pass
		// the scale checks.
		DvrTimeScale playlistTimeScale = DvrTimeScale.PACKET_TIME;
		long startTime = 0;
		int type;

		int eLimit = dvrEntries.size();
		if (eLimit <= 0)
			return shiftedEntries;

		// The first and last indexes bound the store range that is walked. The first entry's media
		// type is used for every index lookup.
		DvrManifestEntry precounterEntry = dvrEntries.get(0);
		int firstIndex = precounterEntry.getIndex();
		int lastIndex = dvrEntries.get(eLimit - 1).getIndex();
		type = precounterEntry.type;

		if (playlistRequest != null)
		{
			playlistTimeScale = playlistRequest.getTimeScale();
			startTime = playlistRequest.getPlaylistStart();
		}
	
		if (playlentry != null)
		{		
			List<AlignerItem> storeItems = playlentry.getStoreItems();
			AlignerItem sItem = null;
			
			if (_debugDvrShifted)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
				logger.info(String.format(FileChunk.startsWith((60+126), ""), startTime, playlistTimeScale, playlistRequest));
				logger.info(String.format(FileChunk.startsWith((-12-51), ""), firstIndex, lastIndex));
				logAlignerItems(FileChunk.startsWith((31 * 27), ""), storeItems);
			}
			
			// look for the sItem entry that has the correct location
			int startDex = 0;
			int listCount = storeItems.size();
			if (listCount > 0)
			{				
				// Finds the last item whose storeIndex lies between 0 and firstIndex, scanning
				// down to item 1; otherwise item 0 is used. Example: storeIndex values 0, 40 and
				// 80 with firstIndex 55 skip item 2 (80), stop at item 1 (40), and processing
				// starts there.
				if (firstIndex > storeItems.get(0).storeIndex)
				{
					for (int sdx = listCount-1; sdx > 0; sdx--)
					{
						long stdx = storeItems.get(sdx).storeIndex;
						if (stdx >= 0 && stdx <= firstIndex)
						{
							startDex = sdx;
							break;
						}
					}
				}
				else
				{
					startDex = 0;
				}
				
				for (int sdx = startDex; sdx < listCount; sdx++)
				{
					sItem = storeItems.get(sdx);
					// An alternate item adds exactly one entry, taken from the other store, at the
					// item's own dvrStart and playlist index. It fills the slot until the next
					// item.
					if (sItem.altEntry != null)
					{						
						long dvrStartTime;
						
						// this aligns the stream by making the next alt entries fill the space till then
						DvrMbrAlternateEntry altEntry = sItem.altEntry;
						dvrStartTime = sItem.dvrStart;
						if (isEntryWithinScale(playlistTimeScale, startTime, altEntry.entry) && isTimeWithinScale(playlistTimeScale, startTime, dvrStartTime))
						{							
							// The alternate entry is re-read by index from its own store. When it
							// is missing, a warning is logged, and details are added if the
							// details flag is set.
							DvrManifestEntry precalcEntry = altEntry.store.getRecordedEntryByIndex(type, altEntry.entry.getIndex());
							if (precalcEntry != null)
							{
								long dvrStopTime = dvrStartTime + precalcEntry.getDuration();
								long playlistIndex = sItem.playlistIndex;
								shiftedEntries.add(new DvrMbrShiftedEntry(altEntry.store, precalcEntry, playlistIndex, dvrStartTime, dvrStopTime));								
							}
							else
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
								logger.warn(String.format(Base64.replace("", (973/173)), type, altEntry));
								if (isDebugDetailsOnRecordDNE(appContext))
								{
									logger.info(String.format(FileChunk.startsWith((99 + 50), ""), playlistRequest));
									logAlignmentStoreDetails(storeItems, altEntry.store, altEntry.entry.getIndex());
								}
							}
						}						
					}
					else
					{
						// The last item runs open-ended: this store's entries from the later of
						// its storeIndex and firstIndex through lastIndex. Indexes with no
						// recorded entry are skipped.
						if (sdx == listCount-1)
						{
							// this uses the current store, used as the last entry, till the end of the stream
							long deltaAll = sItem.delta;
							// Shifts both the index and the time. Example: an item with
							// playlistIndex 100, storeIndex 90 and delta 500 maps entry 95 with
							// dvrStart 2,000 to playlist index 105 and start 2,500.
							long pidDiff = sItem.playlistIndex - sItem.storeIndex;
							int shdx = (int)Math.max(sItem.storeIndex, firstIndex);
							for (int idx = shdx; idx <= lastIndex; idx++)
							{
								DvrManifestEntry precalcEntry = store.getRecordedEntryByIndex(type, idx);
								
								if (precalcEntry == null)
									continue;
								
								// shift one delta - by the delta
								long nDvrStart = precalcEntry.dvrStart + deltaAll;
								
								if (isEntryWithinScale(playlistTimeScale, startTime, precalcEntry) && isTimeWithinScale(playlistTimeScale, startTime, nDvrStart))
								{
									long dvrStopTime = nDvrStart + precalcEntry.getDuration();
									long playlistIndex = (long)precalcEntry.getIndex() + pidDiff;
									shiftedEntries.add(new DvrMbrShiftedEntry(store, precalcEntry, playlistIndex, nDvrStart, dvrStopTime));																															
								}
							}
						}
						else
						{
							// A middle item covers exactly as many store indexes as the gap to the
							// next item's playlistIndex. Example: playlist indexes 100 and 110
							// take store indexes storeIndex through storeIndex+9.
							long end = storeItems.get(sdx+1).playlistIndex;
							long start = sItem.playlistIndex;
							long count = end - start;
							
							// this uses the current store modified by the seq / indx deltas
							long deltaAll = sItem.delta;
							long pidDiff = sItem.playlistIndex - sItem.storeIndex;
							for (int idx = 0; idx < count; idx++)
							{
								// A failure on one index is printed and skipped, so the rest of
								// the run is still processed.
								try
								{
									
									DvrManifestEntry precalcEntry = store.getRecordedEntryByIndex(type, (int)(sItem.storeIndex+idx));
									if (precalcEntry == null)
										continue;
									
									// shift one delta - by the delta
									long nDvrStart = precalcEntry.dvrStart + deltaAll;
									
									if (isEntryWithinScale(playlistTimeScale, startTime, precalcEntry) && isTimeWithinScale(playlistTimeScale, startTime, nDvrStart))
									{									
										long playlistIndex = (long)precalcEntry.getIndex() + pidDiff;
										long dvrStopTime = nDvrStart + precalcEntry.getDuration();
										shiftedEntries.add(new DvrMbrShiftedEntry(store, precalcEntry, playlistIndex, nDvrStart, dvrStopTime));																																						
									}									
								}
								catch (Exception xe)
								{
									xe.printStackTrace();
								}
							}		
						}
					}
				}
			}

			if (_debugDvrShifted)
				logShiftedEntries(shiftedEntries);
		}
		else
		{
			for (int idx = 0; idx < eLimit; idx++)
			{
				// Without alignment, entries are copied in order using their own start and stop
				// timecodes and their manifest index as the playlist index.
				DvrManifestEntry precalcEntry = dvrEntries.get(idx);
				
				if (precalcEntry == null)
					continue;
				
				long nDvrStart = precalcEntry.getStartTimecode();
				
				if (isEntryWithinScale(playlistTimeScale, startTime, precalcEntry) && isTimeWithinScale(playlistTimeScale, startTime, nDvrStart))
				{
					long dvrStopTime = precalcEntry.getStopTimecode();
					long playlistIndex = precalcEntry.getIndex();
					shiftedEntries.add(new DvrMbrShiftedEntry(store, precalcEntry, playlistIndex, nDvrStart, dvrStopTime));				
				}															
			}
		}
					
		return shiftedEntries;
	}

	private final void logAlignmentStoreDetails(List<AlignerItem> storeItems, IDvrStreamStore store, int missingIndex)
	{
		// Logs the missing index's audio and video entries, the manifest summary for each media
		// type the store has, and every aligner item. Any exception is printed instead of being
		// thrown, so diagnostics cannot break playlist building.
		try
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			logger.info(Base64.replace("", (27 + 50)));
			DvrManifestEntry audioEntry = store.getRecordedEntryByIndex(8, missingIndex);
			DvrManifestEntry videoEntry = store.getRecordedEntryByIndex(9, missingIndex);
			logger.info(String.format(FileChunk.startsWith((7 + 71), ""), missingIndex, audioEntry));
			logger.info(String.format(Base64.replace("", (450/107)), missingIndex, videoEntry));
			if (store.hasAudio())
				logStreamManifestDetails(store, 8);
			if (store.hasVideo())
				logStreamManifestDetails(store, 9);
			logAlignerItems("", storeItems);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private final void logStreamManifestDetails(IDvrStreamStore store, int mediaType)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		
		try
		{
			// Logs the first and last recorded entries in index, timecode, packet time and UTC
			// terms. It then reports gaps in the index sequence.
			DvrManifestEntry fEntry = store.getManifest().getFirstEntry(mediaType);
			DvrManifestEntry lEntry = store.getManifest().getLastRecordedEntry(mediaType);
			
			String streamName = store.getStreamName();
			logger.info(String.format(FileChunk.startsWith((531/171), ""), streamName, mediaType, fEntry.getIndex(), lEntry.getIndex()));
			logger.info(String.format(Base64.replace("", (51 * 15)), streamName, mediaType, fEntry.getStartTimecode(), lEntry.getStartTimecode()));
			logger.info(String.format(Base64.replace("", (31 * 61)), streamName, mediaType, fEntry.getPacketStartTime(), lEntry.getPacketStartTime()));
			logger.info(String.format(FileChunk.startsWith((-11 - 9), ""), streamName, mediaType, fEntry.getUtcStartTime(), lEntry.getUtcStartTime()));
			
			
			List<DvrManifestEntry> manifestEntries = store.getManifest().getRecordedEntries(mediaType);
			boolean hasBreaks = false;
			int lastIndex = -1;
			for (DvrManifestEntry entry : manifestEntries)
			{
				int entryIndex = entry.getIndex();
				// A gap is any step that is not +1. Example: index 41 followed by 44 is logged as
				// a break between 41 and 44. A single message is logged when no gap is found.
				if (lastIndex != -1)
				{
					if (lastIndex+1 != entryIndex)
					{
						hasBreaks = true;
						logger.info(String.format(Base64.replace("", (1010/247)), streamName, mediaType, lastIndex, entryIndex));
					}
				}
				lastIndex = entryIndex;
			}
			
			if (!hasBreaks)
				logger.info(String.format(Base64.replace("", (-15 + 60)), streamName));
			
			
		}
		catch (Exception xe)
		{
			xe.printStackTrace();
		}
	}

	private final void logShiftedEntries(List<DvrMbrShiftedEntry> shiftedEntries)
	{
		// Logs one line per shifted entry, in list order.
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		for (DvrMbrShiftedEntry shiftedEntry : shiftedEntries)
		{
			logger.info(Base64.replace("", (25 + 125)) + shiftedEntry);		
		}
	}

	private final void logAlignerItems(String prefix, List<AlignerItem> storeItems)
	{
		// Logs each aligner item on its own line, behind the caller's prefix.
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		
		for (AlignerItem alerted : storeItems)
		{
			logger.info(prefix + FileChunk.startsWith((-12 - -32), "") + alerted);
		}
	}

	private final boolean isTimeWithinScale(DvrTimeScale timeScale, long startTime, long dvrTime)
	{
		// Checks only the DVR time scale. A time more than 100 below startTime fails; every other
		// scale passes. Example: with startTime 5,000, 4,950 passes and 4,850 fails.
		boolean result = true;
		if (timeScale == DvrTimeScale.DVR_TIME)
		{
			if (dvrTime+100 < startTime)
				return false;
		}
		return result;
	}
	
	private final boolean isEntryWithinScale(DvrTimeScale timeScale, long startTime, DvrManifestEntry entry)
	{
		// A null entry always fails. Packet time allows 100 of slack and UTC time allows 1000 of
		// slack below startTime; any other scale passes. Example: with UTC start 10,000, an entry
		// at 9,500 passes and one at 8,900 fails.
		boolean result = true;
		if (entry == null)
			return false;

		if (timeScale == DvrTimeScale.PACKET_TIME)
		{
			long entryPktTime = entry.packetTime;
			if (entryPktTime+100 < startTime)
				return false;		
		}
		else if (timeScale == DvrTimeScale.UTC_TIME)
		{
			long entryUtcTime = entry.utcTime;
			if (entryUtcTime+1000 < startTime)
				return false;					
		}
		
		return result;
	}
	
	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession session)
	{
		// Returns null when the session or its DVR info is missing. Otherwise it looks up the
		// session's alignment id in the shared alignment manager.
		if (session == null)
			return null;
		
		IDvrMbrPlaylistAlignment playlistAlignment = null;

		DvrSessionInfo dvrSessionInfo = session.getDvrSessionInfo();
		if (dvrSessionInfo == null)
			return null;
			
		String playlistAlignmentId = dvrSessionInfo.getPlaylistAlignmentId();
		playlistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(playlistAlignmentId);
		
		return playlistAlignment;
	}

	protected UUIDDvrHeaderData getChunkHeader(DvrChunk chunk) 
	{
		// Parses the chunk's bytes into an atom tree, finds the container atom, then the UUID atom
		// that matches the DVR header GUID, and parses that atom. It returns null for empty bytes
		// or when either atom is absent. The chunk must be non-null.
		byte[] chunkBytes = chunk.getBytes();

		if (chunkBytes.length == 0)
			return null;
		
		AtomBytesToTree atomParser = new AtomBytesToTree();

		IAtom containerAtom = atomParser.bytesToAtoms(chunkBytes).getAtom(FileChunk.startsWith((-36 - -10), ""));
		if (containerAtom == null)
			return null;
	
		IAtom headerAtom = containerAtom.getAtom(Base64.replace("", (1286/194)), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		if (headerAtom == null) 
			return null;
		
		return AtomDetailParser.parseUUIDDvrHeader(headerAtom);
	}
}
