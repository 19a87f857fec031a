/*
 * Serves Smooth Streaming manifests and media fragments from DVR stream stores, optionally
 * encrypting fragments with PlayReady. Manifests come from getAbsolutePlaylist for one store or
 * getMultibitratePlaylist for a set of bitrate stores sharing one audio track; both join a header,
 * stream indexes made of quality levels plus a chunk timeline, an optional protection block and a
 * closing element. Fragments are fetched by playlist index through an MBR alignment or by
 * timecode; each path strips old codec config packets, encrypts when the manifest entry carries
 * PlayReady key info, then rewrites the MP4 atom tree for renumbering, time shift and read-ahead
 * data. Store times are milliseconds and are multiplied by 10000 to reach the
 * 10,000,000-per-second Smooth time scale. The static encryptionErrorCount is shared by all
 * instances and caps encryption error logging.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers called here without a receiver, such as getEntries, calcBitrate, calculateDuration,
 * dvrEntriesToShiftedEntries, getChunkHeader and getDvrProperties, are inherited from the base
 * class, so their rules for empty input and time conversion live there.
 */
public class DvrPlayerAdapterSmoothStreaming extends DvrPlayerAdapterBase {
	// serves Smooth Streaming manifests and fragments from DVR stream stores,
	// unencrypted and PlayReady encrypted
	
	private static final Class<DvrPlayerAdapterSmoothStreaming> selfClass = DvrPlayerAdapterSmoothStreaming.class;
	/**
	 * Passed as the first format argument of every log message in this class, so all messages
	 * share the same leading text.
	 */
	private static final Object logPrefix = Base64.replace("", 107 + 29);
	
	/**
	 * Only video packets (track type 9) use this value, handed to PlayReadyUtils.encryptVideo;
	 * audio packets go through encryptAudio without it. Being protected, a subclass may change it
	 * before fragments are served.
	 */
	protected int dvrSmoothPlayReadyH264ClearSize = 5;		// number of bytes to leave in clear

	/**
	 * Used for both lookups in getDvrSmoothStreamingFragmentsByTime, including the fallback lookup
	 * at timecode 0.
	 */
	private long nearTimeTolerance = 50L;					// allow this number of milliseconds difference between the given timecode and the chunk time
	
	/**
	 * Monitor held around encryptor setup and around the per-packet encryption loop in both
	 * fragment methods.
	 */
	private Object encryptorLock = new Object();
	/**
	 * Static, so the count is shared by every adapter instance; it is only incremented, and once
	 * it reaches 8 further encryption and protection header errors are no longer logged.
	 */
	private static int encryptionErrorCount = 0;			// prevents log file from filling up
	
	/**
	 * Starts from the base class setting and lets an application property override it; with a null
	 * context the base value is kept unchanged.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext appContext) {
		boolean debugLog = super.isDebug(appContext);
		if(appContext != null)
			debugLog = appContext.getProperties().getPropertyBoolean(Base64.replace("", 48 + 70),debugLog);
		return debugLog;
	}
	
	// -- Manifest and MBR
	
	// builds the manifest for a single DVR stream store
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appContext, IDvrStreamStore ds, DvrPlaylistRequest playlistRequest) {
		
		// A null store, a store without video, an empty chunk list, an empty shifted list or any
		// exception all give null, so callers must treat null as no manifest available.
		if(ds == null)
			return null;
		
		boolean debugLog = isDebug(appContext);
		
		if(debugLog)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(FileChunk.startsWith(5 * 45, ""),logPrefix,playlistRequest,ds.getContextStr()));
		
		DvrPlayerAdapterContextSmooth pctx = createSmoothContext(appContext);
		
		try {
			// Without a request the start time stays 0 and the request counts as live.
			long bufferedStartTime = 0;
			boolean isLiveRequest = true;

			if(playlistRequest != null) {
				// Converts the request into the store's own time scale; only its start is used
				// here, to pick the codec entry in effect at the start of the window.
				DvrPlaylistRequest convertedPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(ds, playlistRequest);
				if(convertedPlaylistRequest != null) {
					bufferedStartTime = convertedPlaylistRequest.getPlaylistStart();
				}
				isLiveRequest = playlistRequest.isLiveRequest();
			}
			
			// The live header layout is used only when both the request and the store are live;
			// otherwise the on-demand layout with a total duration is written.
			boolean isLiveParameters = isLiveRequest && ds.isLive();
			
			int minimumAvailableChunks = ds.getDvrManager().getMinimumAvailableChunks();
			
			StringBuffer manifestOut = new StringBuffer();
			manifestOut.append(FileChunk.startsWith(-23 - 59, "")).append("\n");
			
			// The opening line is already in the buffer, but returning here discards it, so
			// audio-only stores never get a manifest from this method.
			if(!ds.hasVideo()) {
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.startsWith(19 * 59, ""),logPrefix,ds));
				return null;
			}
			
			// Track type 9 is video and 8 is audio, matching the encryptVideo and encryptAudio
			// choice in the fragment methods.
			List videoChunkList = getEntries(9, ds, playlistRequest, true);
			if(videoChunkList == null || videoChunkList.isEmpty()) {
				return null;
			}

			// The instanceof test only filters out null; the entry describes the codec at the
			// buffered start time, so a codec change later in the window is not reflected.
			DvrManifestCodecEntry codecEntry = ds.getManifest().getCodecEntryForTime(bufferedStartTime);
			DvrManifestCodecEntry videoCodecEntry = null;
			if(codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
				videoCodecEntry = codecEntry;

			List<DvrMbrShiftedEntry> videoChunkMbrList = this.dvrEntriesToShiftedEntries(appContext, ds, videoChunkList, playlistRequest, null);
			if(CollectionUtils.isEmpty(videoChunkMbrList))
				return null;
			
			// Duration is computed from the shifted entries, so any time shifting applied by the
			// base class is included.
			long durationMs = this.calculateDuration(videoChunkMbrList);
			
			long dvrWindowDurationMs = determineDvrWindowDuration(ds.getDvrStorageWindowSeconds());
			
			// Milliseconds times 10000 gives 100-nanosecond ticks, matching smoothFileTimeScale of
			// 10,000,000 per second; for example a 30,000 ms window becomes 300,000,000 ticks.
			durationMs *= 10000;
			dvrWindowDurationMs *= 10000;
			long smoothFileTimeScale = 1000*10000;
			String dvrEnabledStr = null;
			String dvrSeekStr = null;
			// The live header takes the chunk limit, minimum count, time scale and the two flag
			// strings, then the lookahead count (minimum available chunks minus 1, the same value
			// getReadAheadChunkCount uses) and the DVR window length in ticks.
			if(isLiveParameters) {
				dvrEnabledStr = pctx.dvrEnabled?FileChunk.startsWith(912 / 157, ""):Base64.replace("", 24 - 37);
				dvrSeekStr = pctx.dvrSeekEnabled?FileChunk.startsWith(626 / 191, ""):Base64.replace("", 946 / 182);
				manifestOut.append(String.format(Base64.replace("", 33 * 31),pctx.chunkCountLimit,pctx.chunkCountMin,smoothFileTimeScale,dvrEnabledStr,dvrSeekStr));
				manifestOut.append(String.format(Base64.replace("", 222 / 43),minimumAvailableChunks-1,dvrWindowDurationMs));				
			}
			else  {
				// On-demand manifests carry the total duration only when rewind is enabled;
				// otherwise 0 is written.
				dvrEnabledStr = pctx.dvrLiveEnabled?Base64.replace("", -46 - 54):Base64.replace("", 43 * 27);
				dvrSeekStr = pctx.dvrPauseEnabled?Base64.replace("", 651 / 140):FileChunk.startsWith(1279 / 236, "");
				manifestOut.append(String.format(FileChunk.startsWith(-9 - 12, ""),pctx.chunkCountLimit,pctx.chunkCountMin,smoothFileTimeScale,dvrEnabledStr,dvrSeekStr));
				manifestOut.append(String.format(FileChunk.startsWith(1009 / 172, ""),pctx.dvrRewindEnabled?durationMs:0l));
			}
			manifestOut.append("\n");
															
			// calcBitrate returning zero or less means the bitrate could not be measured, so a
			// fixed 400000 bps is advertised instead.
			int videoBitrate = calcBitrate(videoChunkList);
			if(videoBitrate <= 0)		// unknown
				videoBitrate = 400000;
				
			manifestOut.append(this.buildVideoStreamIndex(ds, pctx, videoChunkMbrList, videoCodecEntry, videoBitrate, null));
			
			if(ds.hasAudio()) {
				List audioChunkList = getEntries(8, ds, playlistRequest, true);
				videoChunkMbrList = this.dvrEntriesToShiftedEntries(appContext, ds, audioChunkList, playlistRequest, null);
				int audioBitrate = calcBitrate(audioChunkList);
				// Same fallback rule for audio, with 12500 bps when the measured value is not
				// positive.
				if(audioBitrate <= 0)
					audioBitrate = 12500;
					
				manifestOut.append(this.buildAudioStreamIndex(ds, pctx, videoChunkMbrList, videoCodecEntry, audioBitrate, null));
			}

			// An empty string comes back when the store has no encryption delegate or no PlayReady
			// key info, in which case nothing is appended.
			String protectionSetupStr = getProtectionHeaderTag(appContext, ds, videoChunkMbrList);
			if(!StringUtils.isEmpty(protectionSetupStr)) {
				manifestOut.append(protectionSetupStr);
			}
			
			// The closing element must come last, after the stream indexes and the protection
			// block.
			manifestOut.append(Base64.replace("", 41 * 31));

			if(debugLog)
				WMSLoggerFactory.getLogger(selfClass).info(String.format(FileChunk.startsWith(57 * 45, ""),logPrefix,ds.getContextStr(),manifestOut.toString()));

			// String.getBytes without a charset uses the platform default encoding.
			return manifestOut.toString().getBytes();
			
		} catch (Exception e) {
			// Any exception is logged with the store context and turns into a null result below.
			WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.replace("", 45 * 25),logPrefix,ds.getContextStr()),e);
			e.printStackTrace(); 
		}
		
		return null;
	}
	
	
	/**
	 * Builds the PlayReady protection block from the encryption info of the first shifted entry
	 * only. The result is an empty string when there is no delegate, the list is empty, the info
	 * is null or not PlayReady, or reading the header bytes throws before anything is appended.
	 * When the key info has no header bytes, the block is still written with an empty value.
	 */
	private final String getProtectionHeaderTag(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStore, List<DvrMbrShiftedEntry> mbrEntryList) {
		StringBuffer protectionHeaderOut = new StringBuffer();
		
		DvrBaseEncryptionInfoDelegate encryptionDelegate = getChunkEncryptionDelegate(dvrStore);
		if(encryptionDelegate != null && !mbrEntryList.isEmpty()) {
			// the protection header is taken from the first entry only
			DvrManifestEntry entry = mbrEntryList.get(0).entry;
			long index = entry.getIndex();
			// Encryption type 2 is the same type the fragment methods request from each entry's
			// encryption holder, so the manifest header and fragment encryption use the same key
			// info; the long index is narrowed to int.
			IDvrEncryptionInfo encInfo = encryptionDelegate.getEncryptionInfo(2, (int)index, entry, appContext, dvrStore);
			if(encInfo != null) {
				if(encInfo instanceof PlayReadyKeyInfo) {
					PlayReadyKeyInfo prKeyInfo = (PlayReadyKeyInfo)encInfo;
					String protectionHeaderStr = "";
					try {
						byte[] protectionBytes = prKeyInfo.getProtectionHeaderBytes();
						if(protectionBytes != null)
							protectionHeaderStr = Base64.encodeBytes(protectionBytes, 8);
						protectionHeaderOut.append(FileChunk.startsWith(5 - 44, ""));
						protectionHeaderOut.append(FileChunk.startsWith(39 - -13, "")+protectionHeaderStr+Base64.replace("", 39 - -37)+"\n");
						protectionHeaderOut.append(Base64.replace("", -38 - -53));
					} catch(Exception e) {
						// The shared counter stops logging after 8 errors so a misconfigured key
						// cannot flood the log.
						if(encryptionErrorCount < 8) {
							WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.replace("", -37 - 53),logPrefix,dvrStore.getContextStr(),index,encInfo,e.getMessage(),entry),e);
							encryptionErrorCount++;
							e.printStackTrace();
						}
					}
				}
				else
					WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.startsWith(126 + 126, ""),logPrefix,encInfo));
			}
		}
		
		return protectionHeaderOut.toString();
	}
	
	/**
	 * Converts seconds to milliseconds, giving 0 for zero or negative input; for example 3600
	 * seconds yields 3,600,000 ms. Protected so a subclass can supply another window length.
	 */
	protected long determineDvrWindowDuration(int dvrStorageWindowSeconds) {
		long dvrWindowMs = 0;
		if(dvrStorageWindowSeconds > 0)
			dvrWindowMs = dvrStorageWindowSeconds*1000;
		return dvrWindowMs;
	}
	
	// builds the manifest for all bitrates of a multi-bitrate playlist
	public String getMultibitratePlaylist(IHTTPStreamerApplicationContext appContext, Map<String,String> queryMap, IApplicationInstance appInstance, DvrSessionInfo sessionInfo, String streamName, boolean enableQualityOutput, SmoothStreamingLivePlaylist sslPlaylist, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment playlistAlignment) {
		
		// Any exception, including a non-numeric bitrate string in Integer.parseInt, is logged and
		// turns into an empty string result.
		try {
			
			StringBuffer manifestOut = new StringBuffer();
			
			boolean debugLog = isDebug(appContext);
			if(debugLog)
				WMSLoggerFactory.getLogger(selfClass).info(String.format(FileChunk.startsWith(850 / 168, ""),logPrefix,playlistRequest,appInstance.getName(),sessionInfo,streamName));
					
			String dvrManagerId = sessionInfo.getDvrManagerId();
			
			// -1 means not read yet; the first store consulted, the audio store or else the first
			// video store, supplies the minimum available chunk count.
			int availableChunkCount = -1;
			
			DvrPlayerAdapterContextSmooth pctx = createSmoothContext(appContext);
										
			String audioSourceStreamName = null;
			// Defaults to 12500 bps but is replaced by the first named stream's video bitrate in
			// the loop below.
			int audioBitrate = 12500;
			String audioTrackName = sslPlaylist.getAudioStreamName();
			String firstSourceStreamName = null;
				
			// First pass over the bitrates: entries without a stream name are skipped, the first
			// named stream is remembered, and the stream whose name matches the playlist's audio
			// stream name becomes the audio source.
			for(String videoBitrateStr : sslPlaylist.getBitrates()) {
				int videoBitrate = Integer.parseInt(videoBitrateStr);
				String sourceStreamName = sslPlaylist.get(videoBitrateStr).getStreamName();
				if(sourceStreamName == null)
					continue;
				
				if(firstSourceStreamName == null) {
					firstSourceStreamName = sourceStreamName;
					audioBitrate = videoBitrate;
				}
				
				if(sourceStreamName.equals(audioTrackName)) {
					audioSourceStreamName = sourceStreamName;
				}
			}
			
			// without a matching audio stream the first stream supplies the audio
			if(audioSourceStreamName == null) {
				audioSourceStreamName = firstSourceStreamName;
			}

			IDvrStreamStore audioDataStore = null;
			// A missing audio manager or store only logs a warning; the second pass below can
			// still adopt the first video store that has audio.
			IDvrStreamManager audioStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, audioSourceStreamName, true);
			if(audioStreamManager == null)
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.replace("", 552 / 180),logPrefix,appInstance==null?"":appInstance.getContextStr(),audioSourceStreamName));
			else {
				String recordId = determineStreamVersion(audioStreamManager, audioSourceStreamName);
				audioDataStore = audioStreamManager.getStreamStore(recordId);
				if(audioDataStore == null)
					WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.startsWith(21 * 47, ""),logPrefix,appInstance==null?"":appInstance.getContextStr(),audioSourceStreamName,recordId));
			}

			Map<String, IDvrStreamStore> dataStoreMap = new HashMap<String, IDvrStreamStore>();
			List<String> videoBitrateList = sslPlaylist.getBitrates();
			
			boolean isGlobalLiveRequest = true;
			// Second pass maps each bitrate string to its store, skipping bitrates whose manager
			// or store cannot be found; a single non-live store makes the whole manifest use the
			// on-demand layout.
			for(String videoBitrateStr : videoBitrateList) {
				SmoothStreamingLivePlaylistEntry sslEntry = sslPlaylist.get(videoBitrateStr);
			
				String sourceStreamName = sslEntry.getStreamName();

				IDvrStreamManager sm = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, sourceStreamName, true);
				if(sm == null) {
					WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.replace("", 750 / 130),logPrefix,appInstance==null?"":appInstance.getContextStr(),sourceStreamName));
					continue;
				}
				
				String recordId = determineStreamVersion(sm, sourceStreamName);
				
				IDvrStreamStore ds = sm.getStreamStore(recordId);
				if(ds == null) {
					WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.replace("", 31 * 3),logPrefix,appInstance==null?"":appInstance.getContextStr(),sourceStreamName,recordId));
					continue;
				}
				
				dataStoreMap.put(videoBitrateStr, ds);
				
				if(!ds.isLive())
					isGlobalLiveRequest = false;

				if(audioDataStore == null && ds.hasAudio())
					audioDataStore = ds;
			}
			
			// A non-live request also forces the on-demand layout even if all stores are live.
			if(playlistRequest != null)
				isGlobalLiveRequest = isGlobalLiveRequest && playlistRequest.isLiveRequest();
			
			long smoothFileTimeScale = 10000000L;
			long dvrWindowDurationMs = 0;
			long durationMs = 0;
			String audioTrackParts = "";
			
			if(audioDataStore != null && audioDataStore.hasAudio()) {
				IDvrManifest ds = audioDataStore.getManifest();
				DvrPlaylistRequest convertedPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(ds.getTimeMap(), playlistRequest);

				// The codec entry is chosen at the converted start time, as in the single-store
				// manifest.
				DvrManifestCodecEntry acodecEntry = ds.getCodecEntryForTime(convertedPlaylistRequest.getPlaylistStart());
				DvrManifestCodecEntry audioCodecEntry = null;
				if(acodecEntry != null && acodecEntry instanceof DvrManifestCodecEntry)
					audioCodecEntry = acodecEntry;

				if(availableChunkCount == -1)
					availableChunkCount = audioDataStore.getDvrManager().getMinimumAvailableChunks();

				List audioEntries = getEntries(8, audioDataStore, convertedPlaylistRequest, false);
				if(audioEntries == null || audioEntries.isEmpty()) {
					WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.replace("", 359 / 82),logPrefix,audioDataStore.getContextStr()));
				} else {
					// Bitrate choice: without quality output, a positive per-entry audio bitrate
					// wins, then the playlist's audio bitrate string, for example an entry value
					// of 0 and a string of 64000 gives 64000; with quality output the measured
					// bitrate from the entries replaces it when positive.
					if(!enableQualityOutput) {
						if(sslPlaylist.getEntryBitrateAudio() > 0)
							audioBitrate = sslPlaylist.getEntryBitrateAudio();
						else if(sslPlaylist.getAudioBitrate() != null) {
							audioBitrate = Integer.parseInt(sslPlaylist.getAudioBitrate());
						}
					}
					
					DvrPlaylistAlignmentEntry catalogAlignment = null;
					// The alignment entry for the stream shifts its entries onto the common
					// multi-bitrate timeline.
					if(playlistAlignment != null)
						catalogAlignment = playlistAlignment.get(audioDataStore.getStreamName());
					
					List<DvrMbrShiftedEntry> shiftedAudioEntries = this.dvrEntriesToShiftedEntries(appContext, audioDataStore, audioEntries, playlistRequest, catalogAlignment);
					if(enableQualityOutput) {
						int calculatedBitrate = calcBitrate(audioEntries);
						if(calculatedBitrate > 0)		// keep the previous value when unknown
							audioBitrate = calculatedBitrate;
					}

					audioTrackParts = this.buildAudioStreamIndex(audioDataStore, pctx, shiftedAudioEntries, audioCodecEntry, audioBitrate, catalogAlignment);
				}
			}

			String protectionStr = "";
			String videoTrackParts = "";
			String chunkTimeline = "";
			boolean metaDataOk = false; 
			long firstChunkIndex = -1;
			int vindex = 0;
			
			// Third pass: only bitrates with a store and at least one chunk add a quality level,
			// numbered by vindex, so quality levels stay consecutive even when some bitrates are
			// skipped.
			for(String videoBitrateStr : videoBitrateList) {
				
				int vbps = Integer.parseInt(videoBitrateStr);
				
				IDvrStreamStore ds = dataStoreMap.get(videoBitrateStr);
				if(ds == null) {
					WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.replace("", 65 - 40),logPrefix,appInstance==null?"":appInstance.getContextStr(),videoBitrateStr));
					continue;
				}
				
				if(availableChunkCount == -1)
					availableChunkCount = ds.getDvrManager().getMinimumAvailableChunks();
				
				IDvrManifest ims = ds.getManifest();
				DvrPlaylistRequest convertedPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(ims.getTimeMap(), playlistRequest);
				
				List videoChunks = getEntries(9, ds, convertedPlaylistRequest, false);

				DvrManifestCodecEntry codecEntry = ims.getCodecEntryForTime(convertedPlaylistRequest.getPlaylistStart());
				DvrManifestCodecEntry videoCodecEntry = null;
				if(codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
					videoCodecEntry = codecEntry;

				List<DvrMbrShiftedEntry> videoChunkMbrList = null;
				if(videoChunks.size() > 0) {
					DvrPlaylistAlignmentEntry catalogAlignment = null;
					if(playlistAlignment != null)
						catalogAlignment = playlistAlignment.get(ds.getStreamName());
					
					videoChunkMbrList = this.dvrEntriesToShiftedEntries(appContext, ds, videoChunks, playlistRequest, catalogAlignment);

					// The first chunk index is stored in the session once per call, from the first
					// store that produced shifted entries.
					if(firstChunkIndex == -1 && !CollectionUtils.isEmpty(videoChunkMbrList)) {
						firstChunkIndex = this.getFirstChunkIndex(videoChunkMbrList);
						sessionInfo.setFirstChunkIndex(firstChunkIndex);
					}
					
					// The first store with chunks alone supplies the stream header, protection
					// block, duration, DVR window and chunk timeline; later bitrates add only
					// their quality level, so all levels share that one timeline.
					if(!metaDataOk) {
						protectionStr = this.getProtectionHeaderTag(appContext, ds, videoChunkMbrList);
						videoTrackParts += this.buildVideoStreamHeader(ds, dataStoreMap.size(), videoChunkMbrList, videoCodecEntry);
						videoTrackParts += "\n";
						durationMs = this.calculateDuration(videoChunkMbrList);
						dvrWindowDurationMs = determineDvrWindowDuration(ds.getDvrStorageWindowSeconds()); 
						chunkTimeline = this.buildChunkTimeline(pctx, videoChunkMbrList);
						metaDataOk = true;
					}
					videoTrackParts += this.buildVideoQualityLevel(pctx, vindex, videoChunkMbrList, videoCodecEntry, vbps);
					videoTrackParts += "\n";
					
					vindex++;
				}
			}
				
			// the timeline follows all quality levels
			if(!StringUtils.isEmpty(chunkTimeline)) {
				videoTrackParts += chunkTimeline;
				// Closes the video stream index after its timeline.
				videoTrackParts += Base64.replace("", 947 / 197);
				videoTrackParts += "\n";
			}

			// Same millisecond-to-tick conversion as the single-store manifest, for example 60,000
			// ms becomes 600,000,000 ticks.
			durationMs *= 10000;
			dvrWindowDurationMs *= 10000;
				
			String dvrEnabledStr = null;
			String dvrSeekStr = null;
			if(isGlobalLiveRequest) {
				dvrEnabledStr = pctx.dvrEnabled?FileChunk.startsWith(-16 - 48, ""):Base64.replace("", 18 + 52);
				dvrSeekStr = pctx.dvrSeekEnabled?Base64.replace("", 240 / 58):FileChunk.startsWith(40 - 22, "");
				manifestOut.append(String.format(FileChunk.startsWith(828 / 172, ""),pctx.chunkCountLimit,pctx.chunkCountMin,smoothFileTimeScale,dvrEnabledStr,dvrSeekStr));
				// The lookahead count written here is the minimum available chunk count minus 1,
				// matching the read-ahead count used when serving live fragments.
				manifestOut.append(String.format(Base64.replace("", 35 * 63),availableChunkCount-1,dvrWindowDurationMs));				
			}
			else {
				dvrEnabledStr = pctx.dvrLiveEnabled?FileChunk.startsWith(116 + 93, ""):Base64.replace("", 55 - -40);
				dvrSeekStr = pctx.dvrPauseEnabled?FileChunk.startsWith(41 * 27, ""):Base64.replace("", 98 + 29);
				manifestOut.append(String.format(Base64.replace("", 37 * 55),pctx.chunkCountLimit,pctx.chunkCountMin,smoothFileTimeScale,dvrEnabledStr,dvrSeekStr));
				manifestOut.append(String.format(Base64.replace("", 61 * 17),pctx.dvrRewindEnabled?durationMs:0l));
			}
			
			manifestOut.append("\n");
			
			// Audio precedes video, followed by the protection block and the closing element;
			// empty parts add nothing.
			manifestOut.append(audioTrackParts);
			manifestOut.append(videoTrackParts);
			
			if(!StringUtils.isEmpty(protectionStr))
				manifestOut.append(protectionStr);
			
			manifestOut.append(FileChunk.startsWith(15 * 35, ""));

			if(debugLog)
				WMSLoggerFactory.getLogger(selfClass).info(String.format(FileChunk.startsWith(26 - 35, ""),logPrefix,manifestOut.toString()));
	
			return manifestOut.toString();
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(selfClass).error(String.format(FileChunk.startsWith(59 * 31, ""),logPrefix,streamName),e);
			e.printStackTrace();
		}				
		
		return "";
	}
	
	/**
	 * Callers check that the list is not empty first; an empty list would throw here.
	 */
	private final long getFirstChunkIndex(List<DvrMbrShiftedEntry> videoChunks) {
		return videoChunks.get(0).index;
	}
	
	/**
	 * Writes the audio stream index: a header holding the chunk count, one quality level and the
	 * chunk timeline, embedding the store's random string between two fixed pieces. Returns an
	 * empty string when there are no chunks.
	 */
	private final String buildAudioStreamIndex(IDvrStreamStore ds, DvrPlayerAdapterContextSmooth pctx, List<DvrMbrShiftedEntry> shiftedChunks, DvrManifestCodecEntry codecEntry, int bitrate, DvrPlaylistAlignmentEntry catalogAlignment) {	
		
		StringBuffer chunkOut = new StringBuffer(); 
		int chunkCount = shiftedChunks.size();
		
		String recordId = getStoreRandomString(ds);
		if(chunkCount > 0) {
			int indexCount = chunkCount;
			String timeTypeStr = Base64.replace("", 7 - 39)+recordId+Base64.replace("", 52 + 115);
			String header = String.format(Base64.replace("", 61 - 26),indexCount,1,timeTypeStr);
			chunkOut.append(header).append("\n");
			chunkOut.append(this.buildAudioQualityLevel(pctx, 0, shiftedChunks, codecEntry, bitrate));
			chunkOut.append("\n");
			chunkOut.append(this.buildChunkTimeline(pctx, shiftedChunks));
			chunkOut.append(FileChunk.startsWith(64 - 11, "")).append("\n");
		}
		return chunkOut.toString();
	}
	
	private final String buildAudioQualityLevel(DvrPlayerAdapterContextSmooth pctx, int mbrIndex, List<DvrMbrShiftedEntry> shiftedChunks, DvrManifestCodecEntry codecEntry, int bitrate) {
		
		String qual = "";
		// The codec entry must be non-null and carry an audio codec; a null here throws and the
		// manifest method catches it.
		MediaCodecInfoAudio audioCodec = codecEntry.getAudioCodec();
		
		int codecId = audioCodec.getCodecId();
		int sampleRate = audioCodec.getAudioSampleFrequency();
		String codecConfigHex = BufferUtils.encodeHexString(audioCodec.getCodecConfig());
		
		String tagValue = FileChunk.startsWith(7 + 44, "");
		String random = Base64.replace("", -1 - -23);
		
		// Codec ids 10 and 2 each select their own pair of tag and extra values; any other id
		// keeps the defaults set above.
		if(codecId == 10) {
			tagValue = FileChunk.startsWith(828 / 133, "");
			random = FileChunk.startsWith(31 - 8, "");
		}
		else if(codecId == 2) {
			tagValue = Base64.replace("", 82 + 98);
			random = FileChunk.startsWith(57 - -60, "");
		}

		// The codec config bytes are written as hex, so the client receives the decoder setup
		// inline in the manifest.
		qual = String.format(Base64.replace("", 3 * 11),mbrIndex,bitrate,tagValue,sampleRate,audioCodec.getAudioChannels(),random,codecConfigHex);
		qual += FileChunk.startsWith(387 / 96, "");
		return qual;
	}
	
	
	/**
	 * Writes a single-bitrate video stream index; width and height are each passed twice because
	 * the format string uses them twice. Returns an empty string when there are no chunks.
	 */
	private final String buildVideoStreamIndex(IDvrStreamStore ds, DvrPlayerAdapterContextSmooth pctx, List<DvrMbrShiftedEntry> shiftedChunks, DvrManifestCodecEntry videoCodecEntry, int bitrate, DvrPlaylistAlignmentEntry catalogAlignment) {	
		
		StringBuffer chunkOut = new StringBuffer(); 
		int chunkCount = shiftedChunks.size();

		String recordId = getStoreRandomString(ds);
		if(chunkCount > 0) {
			MediaCodecInfoVideo videoCodec = videoCodecEntry.getVideoCodec();
			int videoHeight = videoCodec.getDisplayHeight();
			int videoWidth = videoCodec.getDisplayWidth();

			String timeTypeStr = FileChunk.startsWith(2 + 110, "")+recordId+Base64.replace("", 72 + 103);
			String header = String.format(FileChunk.startsWith(51 * 39, ""),shiftedChunks.size(),1,videoWidth,videoHeight,videoWidth,videoHeight,timeTypeStr);
			chunkOut.append(header).append("\n");
			chunkOut.append(this.buildVideoQualityLevel(pctx, 0, shiftedChunks, videoCodecEntry, bitrate));
			chunkOut.append("\n");
			chunkOut.append(this.buildChunkTimeline(pctx, shiftedChunks));
			chunkOut.append(Base64.replace("", 269 / 42)).append("\n");
		}
		return chunkOut.toString();
	}
	
	
	/**
	 * Writes only the video stream header for the multi-bitrate manifest, with mbrBitrateCount as
	 * the number of quality levels; the caller appends the levels, the timeline and the closing
	 * element.
	 */
	private final String buildVideoStreamHeader(IDvrStreamStore ds, int mbrBitrateCount, List<DvrMbrShiftedEntry> shiftedChunks, DvrManifestCodecEntry videoCodecEntry) {	
		
		String header = "";
		
		int chunkCount = shiftedChunks.size();
		String recordId = getStoreRandomString(ds);
		
		if(chunkCount > 0) {
			MediaCodecInfoVideo videoCodec = videoCodecEntry.getVideoCodec();
			int videoHeight = videoCodec.getDisplayHeight();
			int videoWidth = videoCodec.getDisplayWidth();

			int indexCount = chunkCount;
			String timeTypeStr = Base64.replace("", -48 - 26)+recordId+Base64.replace("", 78 - 40);

			header = String.format(FileChunk.startsWith(32 - 18, ""),indexCount,mbrBitrateCount,videoWidth,videoHeight,videoWidth,videoHeight,timeTypeStr);
		}
		
		return header;
	}

	private final String buildVideoQualityLevel(DvrPlayerAdapterContextSmooth pctx, int mbrIndex, List<DvrMbrShiftedEntry> shiftedChunks, DvrManifestCodecEntry videoCodecEntry, int bitrate) {	
		
		String frag = "";
		
		// An empty or null list yields an empty quality level rather than failing on the codec
		// lookup.
		if(CollectionUtils.isEmpty(shiftedChunks))
			return frag;
		
		int chunkCount = shiftedChunks.size();
		if(chunkCount > 0) {
			MediaCodecInfoVideo videoCodec = videoCodecEntry.getVideoCodec();
			int videoHeight = videoCodec.getDisplayHeight();
			int videoWidth = videoCodec.getDisplayWidth();
			
			byte[] codecConfig = videoCodec.getCodecConfig();
			String hex = "";
			// The AVCC record is split into its parameter sets and converted to Smooth private
			// data; if it cannot be parsed, the private data attribute stays empty.
			H264CodecConfigParts configParts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
			if(configParts != null) {
				byte[] privateData = H264Utils.configPartsToSmoothPrivateData(configParts);
				hex += Base64.replace("", 89 + 96)+BufferUtils.encodeHexString(privateData);
			}
							
			// The codec id string comes from the context, so it can be changed through DVR
			// properties.
			String avcCodecIdStr = pctx.h264CodecId;
			frag = String.format(FileChunk.startsWith(1460 / 227, ""),mbrIndex,bitrate,avcCodecIdStr,videoWidth,videoHeight,hex);
			frag += Base64.replace("", 315 / 105);
		}
		return frag;
	}
	
	// one timeline line per chunk; the duration is written for every chunk
	// or only for the last one, depending on the context setting
	private final String buildChunkTimeline(DvrPlayerAdapterContextSmooth pctx, List<DvrMbrShiftedEntry> shiftedEntries) {
		
		StringBuffer timeline = new StringBuffer();
				
		for(int i=0; i<shiftedEntries.size(); i++) {
			String dstring = "";
			DvrMbrShiftedEntry shiftedEntry = shiftedEntries.get(i);
			
			// Example with entries 0 to 2000 ms and 2000 to 4000 ms: starts are written as 0 and
			// 20,000,000 ticks, and without start-from-beginning only the last line carries a
			// duration, 20,000,000.
			if(pctx.dvrStartFromBeginning || i+1 == shiftedEntries.size()) {
				long duration = shiftedEntry.stop - shiftedEntry.start;
				dstring = String.format(Base64.replace("", 17 * 23),duration*10000L);
			}
			long chunkStartTime = shiftedEntry.start;
			timeline.append(String.format(FileChunk.startsWith(325 / 91, ""),chunkStartTime*10000L,dstring)).append("\n");
		}
				
		return timeline.toString();
	}
	
	/**
	 * A new context is built per request, so changes to DVR properties take effect on the next
	 * manifest or fragment.
	 */
	private final DvrPlayerAdapterContextSmooth createSmoothContext(IHTTPStreamerApplicationContext appContext) {
		WMSProperties props = getDvrProperties(appContext);
		DvrPlayerAdapterContextSmooth sctx = new DvrPlayerAdapterContextSmooth(props, appContext);
		return sctx;
	}
	
	/**
	 * Serves the chunk at a playlist index for one track. The alignment must be non-null; it maps
	 * the playlist index to the store actually holding the chunk, its index there and a time delta
	 * in ms. Returns null when the mapping, chunk or manifest entry is missing, or when encryption
	 * fails.
	 */
	public PacketFragmentList getDvrSmoothStreamingFragmentsByIndex(IHTTPStreamerApplicationContext appContext, IDvrStreamStore ds, int trackType, long index, IDvrMbrPlaylistAlignment playlistAlignment) {
		if(ds == null)
			return null;
		
		boolean debugLog = isDebug(appContext);

		if(debugLog)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(FileChunk.startsWith(43 - 10, ""),logPrefix,ds.getContextStr(),trackType,index));

		PacketFragmentList fragments = null;
		
		byte[] payloadBytes = null;
		
		long alignmentOffset = 0;
		
		DvrMbrAlignedEntry chunkCatalogEntry = playlistAlignment.getAlignedEntryByIndex(ds, index);
		if(chunkCatalogEntry == null) {
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.replace("", 200 / 35),logPrefix,index,ds.getStreamName()));
			return fragments;
		}
		// An aligned entry can exist without a store, for example when that bitrate has no chunk
		// at this position; the request then gets null.
		if(chunkCatalogEntry.actualStore == null) {
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.startsWith(-51 - -50, ""),logPrefix,index,ds.getStreamName(),chunkCatalogEntry.actualStore));
			return fragments;
		}
		
		int readAheadChunkCount = this.getReadAheadChunkCount(ds);

		long actualIndex = chunkCatalogEntry.actualStoreIndex;
		// Both the stored chunk and its manifest entry come from the aligned store, not from the
		// requested one, so bitrates can borrow chunks across the alignment.
		DvrChunk dvrChunk = chunkCatalogEntry.actualStore.getDvrChunkByIndex(trackType, (int)actualIndex);
		DvrManifestEntry chunkEntry = chunkCatalogEntry.actualStore.getManifest().getRecordedEntryByIndex(trackType, (int)actualIndex);
		alignmentOffset = chunkCatalogEntry.delta;
		
		if(debugLog)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.replace("", 39 * 7),logPrefix,ds.getContextStr(),chunkEntry,dvrChunk));
		
		if(dvrChunk != null && chunkEntry != null) {
			// Chunks with a header version below 3 still contain codec config packets inside the
			// chunk, which are removed before serving.
			if(getChunkHeader(dvrChunk).version < 3)
				DvrChunkToAMFPacketParser.stripCodecConfigPackets(dvrChunk);
			
				DvrEncryptionInfoHolder encryptionInfoHolder = null;
				if(chunkEntry instanceof DvrManifestChunkEntry) {
					DvrManifestChunkEntry chunkSegmentInfo = (DvrManifestChunkEntry)chunkEntry;
					encryptionInfoHolder = chunkSegmentInfo.getEncryptions();
				}
				PlayReadyKeyInfo prKeyInfo = null;
				PlayReadyEncryptor prEncryptor = null;
				encryptorLock = new Object();
				PlayReadySampleData prSampleData = null;
				
				// Only encryption type 2 with PlayReady key info enables encryption; any other
				// info is warned about and the chunk is served in the clear.
				if(encryptionInfoHolder != null && !encryptionInfoHolder.isEmpty()) {
					IDvrEncryptionInfo encInfo = encryptionInfoHolder.getEncryption(2);
					if(encInfo != null && !(encInfo instanceof PlayReadyKeyInfo)) {
						WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.startsWith(51 - 43, ""),logPrefix,encInfo));
						encInfo = null;
					}
					if(encInfo != null && encInfo instanceof PlayReadyKeyInfo) {
						prKeyInfo = (PlayReadyKeyInfo)encInfo;
						synchronized(encryptorLock) {
							try {
								prEncryptor = new PlayReadyEncryptor();
								prEncryptor.init(prKeyInfo);
							} catch(Exception e) {
								if(encryptionErrorCount < 8) {
									WMSLoggerFactory.getLogger(selfClass).error(String.format(FileChunk.startsWith(25 * 57, ""),logPrefix,ds.getContextStr(),index,prKeyInfo,e.getMessage(),chunkEntry),e);
									encryptionErrorCount++;
									e.printStackTrace();
								}
							}
						}
					}
				}
				
				if(prEncryptor != null) {
					// encrypt the MP4 AMF packets
					List<byte[]> packetBufferList = null;
					prSampleData = new PlayReadySampleData();
					synchronized(encryptorLock) {
						try {
							fragments = new PacketFragmentList();
							// The chunk is split back into raw packets and each is encrypted by
							// track type; packets of other track types give no result and are left
							// out of the fragment list and sample data.
							packetBufferList = (List<byte[]>)(List<?>)DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(dvrChunk);
							for(byte[] rawPacketBytes : packetBufferList) {
								int rawPacketLen = rawPacketBytes.length;
								
								PlayReadyEncryptionResult encResult = null;
								if(trackType == 8)
									encResult = PlayReadyUtils.encryptAudio(prEncryptor, rawPacketBytes, 0, rawPacketLen);
								else if(trackType == 9)
									encResult = PlayReadyUtils.encryptVideo(prEncryptor, rawPacketBytes, 0, rawPacketLen, this.dvrSmoothPlayReadyH264ClearSize);
								if(encResult != null) {
									fragments.addPacketFragments(encResult.getFragments());
									prSampleData.add(encResult);
								}
							}
							prSampleData.flush();
						} catch(Exception e) {
							// On failure the chunk is dropped so the clear content is not served
							// in place of an encrypted fragment.
							prSampleData = null;
							dvrChunk = null;
							fragments = null;
							if(encryptionErrorCount < 8) {
								WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.replace("", 762 / 127),logPrefix,ds.getContextStr(),index,prEncryptor,e.getMessage(),chunkEntry),e);
								encryptionErrorCount++;
								e.printStackTrace();
							}
						}
					}
					
					if(prSampleData != null) {
						// rebuild the chunk with the encrypted packet data and the PlayReady atom
						try {
							// The encrypted packet bytes replace the chunk's data atom and the
							// sample data is added as a PlayReady track atom.
							dvrChunk = buildEncryptedChunk(dvrChunk, prEncryptor.getKeyInfo(), prSampleData, fragments);
						} catch(Exception e) {
							dvrChunk = null;
							fragments = null;
							if(encryptionErrorCount < 8) {
								WMSLoggerFactory.getLogger(selfClass).error(String.format(FileChunk.startsWith(13 * 5, ""),logPrefix,ds.getContextStr(),index,prEncryptor,e.getMessage(),chunkEntry),e);
								encryptionErrorCount++;
								e.printStackTrace();
							}
						}
					}
				}

				// For each of the next readAheadChunkCount playlist indices, the aligned entry's
				// start (plus its delta) and length are collected; for example index 10 with count
				// 2 looks at 11 and 12, and an entry from 20000 to 22000 ms with delta 500 gives
				// start 20500 and duration 2000. Missing positions are skipped, so the list can be
				// shorter. Renumbering and the time shift happen only inside this block.
				if(dvrChunk != null && readAheadChunkCount > 0) {
					List<DvrStartDuration> durationList = new ArrayList<DvrStartDuration>();
					
					for(int i=1; i<=readAheadChunkCount; i++) {
						DvrMbrAlignedEntry aligned = playlistAlignment.getAlignedEntryByIndex(ds, index+i);
						if(aligned == null) {
							WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.replace("", 35 * 61),logPrefix,ds.getContextStr(),(index+i)));
							continue;
						}
						if(aligned.actualStore == null)
							continue;
						long actualStoreIndex = aligned.actualStoreIndex;
						DvrManifestEntry readAheadEntry = (DvrManifestChunkEntry)aligned.actualStore.getRecordedEntryByIndex(trackType, (int)actualStoreIndex);
						
						if(readAheadEntry != null) {
							long tstart_ms_mbr = readAheadEntry.getStartTimecode();
							long tstop_ms_mbr = readAheadEntry.getStopTimecode();

							durationList.add(new DvrStartDuration(tstart_ms_mbr+aligned.delta, tstop_ms_mbr-tstart_ms_mbr));
						}
					}
					dvrChunk = buildAlignedChunk(trackType,ds.isLive(),(int)index, dvrChunk, alignmentOffset, durationList);
				}			

				// The final chunk bytes are wrapped as a single fragment, replacing the per-packet
				// fragment list built during encryption.
				if(dvrChunk != null) {
					payloadBytes = dvrChunk.getBytes();
					
					fragments = new PacketFragmentList();
					fragments.addPacketFragment(new PacketFragment(payloadBytes));
				}
		}
		
		if(debugLog)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.replace("", 493 / 127),logPrefix,ds.getContextStr(),(fragments==null?-1:fragments.size()),dvrChunk));
			
		return fragments;		
	}

	
	// returns the chunk nearest to the given timecode, encrypted and with read-ahead entries when needed
	public PacketFragmentList getDvrSmoothStreamingFragmentsByTime(IHTTPStreamerApplicationContext appContext, IDvrStreamStore ds, int trackType, long timecode) {

		// Unlike the index path, no alignment is used: chunks come straight from this store at
		// their own times and keep their own numbering.
		if(ds == null)
			return null;

		boolean debugLog = isDebug(appContext);
		
		if(debugLog)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(FileChunk.startsWith(50 + 56, ""),logPrefix,ds.getContextStr(),trackType,timecode));

		PacketFragmentList fragments = null;
		
		byte[] payloadBytes = null;

		DvrChunk dvrChunk = null;
		
		DvrManifestEntry chunkEntry = null;

		if(ds != null) {
			
			int readAheadChunkCount = this.getReadAheadChunkCount(ds);
			
			// The chunk is found within nearTimeTolerance ms of the timecode while the manifest
			// entry is keyed by the exact timecode; both must be found for the chunk to be served.
			dvrChunk = ds.getDvrChunkNearTime(trackType, timecode, nearTimeTolerance);
			chunkEntry = ds.getManifest().getRecordedEntryByTimeKey(trackType, timecode);
			
			// A request for timecode 1 that finds nothing is retried at timecode 0.
			if(dvrChunk == null && timecode == 1) {
				// fall back to timecode 0
				dvrChunk = ds.getDvrChunkNearTime(trackType, 0, nearTimeTolerance);
				chunkEntry = ds.getManifest().getRecordedEntryByTimeKey(trackType, 0);
			}
	
			if(dvrChunk != null && chunkEntry != null) {
					if(getChunkHeader(dvrChunk).version < 3)
						DvrChunkToAMFPacketParser.stripCodecConfigPackets(dvrChunk);
			
					DvrEncryptionInfoHolder encryptionInfoHolder = null;
					if(chunkEntry instanceof DvrManifestChunkEntry) {
						DvrManifestChunkEntry chunkSegmentInfo = (DvrManifestChunkEntry)chunkEntry;
						encryptionInfoHolder = chunkSegmentInfo.getEncryptions();
					}
					PlayReadyKeyInfo prKeyInfo = null;
					PlayReadyEncryptor prEncryptor = null;
					encryptorLock = new Object();
					PlayReadySampleData prSampleData = null;
					
					if(encryptionInfoHolder != null && !encryptionInfoHolder.isEmpty()) {
						IDvrEncryptionInfo encInfo = encryptionInfoHolder.getEncryption(2);
						if(encInfo != null && !(encInfo instanceof PlayReadyKeyInfo)) {
							WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.replace("", -17 - 27),logPrefix,encInfo));
							encInfo = null;
						}
						if(encInfo != null && encInfo instanceof PlayReadyKeyInfo) {
							prKeyInfo = (PlayReadyKeyInfo)encInfo;
							synchronized(encryptorLock) {
								try {
									prEncryptor = new PlayReadyEncryptor();
									prEncryptor.init(prKeyInfo);
								} catch(Exception e) {
									if(encryptionErrorCount < 8) {
										WMSLoggerFactory.getLogger(selfClass).error(String.format(FileChunk.startsWith(82 - 45, ""),logPrefix,ds.getContextStr(),timecode,prKeyInfo,e.getMessage(),chunkEntry),e);
										encryptionErrorCount++;
										e.printStackTrace();
									}
								}
							}
						}
					}
					
					if(prEncryptor != null) {
						// encrypt the MP4 AMF packets
						List<byte[]> packetBufferList = null;
						prSampleData = new PlayReadySampleData();
						synchronized(encryptorLock) {
							try {
								fragments = new PacketFragmentList();
								packetBufferList = (List<byte[]>)(List<?>)DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(dvrChunk);
								for(byte[] rawPacketBytes : packetBufferList) {
									int rawPacketLen = rawPacketBytes.length;
									
									PlayReadyEncryptionResult encResult = null;
									if(trackType == 8)
										encResult = PlayReadyUtils.encryptAudio(prEncryptor, rawPacketBytes, 0, rawPacketLen);
									else if(trackType == 9)
										encResult = PlayReadyUtils.encryptVideo(prEncryptor, rawPacketBytes, 0, rawPacketLen, this.dvrSmoothPlayReadyH264ClearSize);
									if(encResult != null) {
										fragments.addPacketFragments(encResult.getFragments());
										prSampleData.add(encResult);
									}
								}
								prSampleData.flush();
							} catch(Exception e) {
								prSampleData = null;
								dvrChunk = null;
								fragments = null;
								if(encryptionErrorCount < 8) {
									WMSLoggerFactory.getLogger(selfClass).error(String.format(FileChunk.startsWith(-24 - -22, ""),logPrefix,ds.getContextStr(),timecode,prEncryptor,e.getMessage(),chunkEntry),e);
									encryptionErrorCount++;
									e.printStackTrace();
								}
							}
						}
						
						if(prSampleData != null) {
							// rebuild the chunk with the encrypted packet data and the PlayReady atom
							try {
								dvrChunk = buildEncryptedChunk(dvrChunk, prEncryptor.getKeyInfo(), prSampleData, fragments);
							} catch(Exception e) {
								dvrChunk = null;
								fragments = null;
								if(encryptionErrorCount < 8) {
									WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.replace("", 82 + 3),logPrefix,ds.getContextStr(),timecode,prEncryptor,e.getMessage(),chunkEntry),e);
									encryptionErrorCount++;
									e.printStackTrace();
								}
							}
						}
					}
			}
					
			if(dvrChunk != null && readAheadChunkCount > 0) {
				// Asks for one more entry than the read-ahead count because the first returned
				// entry is the current chunk, which is dropped; with a count of 2 up to three
				// entries are read and up to two become hints.
				List<DvrManifestEntry> readAheadEntryList = ds.getRecordedEntriesWithLimit(trackType, timecode, readAheadChunkCount+1);
				
				if(readAheadEntryList.size() > 1) {
					readAheadEntryList = readAheadEntryList.subList(1, readAheadEntryList.size());
					
					List<DvrStartDuration> durationList = new ArrayList<DvrStartDuration>();
					for(DvrManifestEntry entry : readAheadEntryList) {
						long tstart_ms_mbr = entry.getStartTimecode();
						long tstop_ms_mbr = entry.getStopTimecode();

						durationList.add(new DvrStartDuration(tstart_ms_mbr, tstop_ms_mbr-tstart_ms_mbr));
					}
					// Only the read-ahead data is rewritten here; no chunk renumbering or
					// alignment shift applies on the time path.
					dvrChunk = buildChunkWithReadAhead(trackType,ds.isLive(), dvrChunk, durationList);
				}
			}

			if(dvrChunk != null) {
				payloadBytes = dvrChunk.getBytes();
				
				fragments = new PacketFragmentList();
				fragments.addPacketFragment(new PacketFragment(payloadBytes));
			}
		}
		
		if(debugLog)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.replace("", 58 + 115),logPrefix,ds.getContextStr(),(fragments==null?-1:fragments.size()),dvrChunk));
		
		return fragments;
	}

	/**
	 * Rewrites a copy of the chunk for the aligned playlist: the stored chunk is deep-copied so it
	 * stays unchanged, the atoms identified by the DVR header and codec info GUIDs are removed,
	 * and the index atom, time and read-ahead data are updated before the tree is serialized back.
	 */
	private final DvrChunk buildAlignedChunk(int trackType, boolean isLive, int playlistIndex, DvrChunk dvrChunk, long alignmentOffset, List<DvrStartDuration> hintValues) {
		
		DvrChunk newDvrChunk = new DvrChunk();
		newDvrChunk.deepCopy(dvrChunk);
		byte[] payloadBytes = newDvrChunk.getBytes();
		
		IAtom rootAtom = new AtomBytesToTree().bytesToAtoms(payloadBytes);
		IAtom parentAtom = rootAtom.getAtom(FileChunk.startsWith(122 + 125, ""));
		parentAtom.removeAtom(Base64.replace("", 754 / 169), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		parentAtom.removeAtom(FileChunk.startsWith(920 / 138, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
		
		// chunk renumbering
		IAtom indexAtom = parentAtom.getAtom(Base64.replace("", 98 + 12));
		if(indexAtom != null) {
			byte[] indexData = indexAtom.getData();
			// Bytes 4 to 7 of the index atom are overwritten with the playlist index, so the
			// client sees consecutive numbers even when the chunk came from another store.
			BufferUtils.intToByteArray(playlistIndex, indexData, 4, 4);
			indexAtom.setData(indexData);
		}

		// alignment time offset fixup
		IAtom childAtom = parentAtom.getAtom(Base64.replace("", -53 - -5));
		if(alignmentOffset != 0) {
			IAtom durationAtom = childAtom.getAtom(Base64.replace("", 63 - -50), MP4FragmentWriter.DURATION_GUID_BYTES);
			if(durationAtom != null) {
				byte[] durationData = durationAtom.getData();
				// The 8-byte time value at offset 20 is in ticks, so the delta in ms is scaled by
				// 10000; a 500 ms offset adds 5,000,000.
				long time = BufferUtils.byteArrayToLong(durationData, 20, 8);
				time += alignmentOffset*10000;						
				BufferUtils.longToByteArray(time, durationData, 20, 8);
				durationAtom.setData(durationData);
			}
		}

		// Live chunks get their read-ahead payload rebuilt from the hints; for non-live content
		// the read-ahead atom is removed entirely.
		if(isLive) {
			// read-ahead fix
			IAtom readAheadAtom = childAtom.getAtom(Base64.replace("", 98 + 32), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
			if(readAheadAtom != null) {
				byte[] readAheadBytes = buildReadAheadAtom(hintValues);
				readAheadAtom.setData(readAheadBytes);
			}
		} else
			childAtom.removeAtom(FileChunk.startsWith(7 - -59, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);

		byte[] alignedPayloadBytes = new AtomTreeToBytes().toBytes(rootAtom);
		newDvrChunk.setBytes(alignedPayloadBytes);
				
		return newDvrChunk;
	}
	
	/**
	 * Same atom clean-up and read-ahead handling as buildAlignedChunk, without renumbering or time
	 * shift; an empty payload is returned as an unparsed copy.
	 */
	private final DvrChunk buildChunkWithReadAhead(int trackType, boolean isLive, DvrChunk dvrChunk, List<DvrStartDuration> hintValues) {

		DvrChunk newDvrChunk = new DvrChunk();
		newDvrChunk.deepCopy(dvrChunk);

		byte[] payloadBytes = newDvrChunk.getBytes();
		if(payloadBytes.length == 0)
			return newDvrChunk;

		IAtom rootAtom = new AtomBytesToTree().bytesToAtoms(payloadBytes);
		IAtom parentAtom = rootAtom.getAtom(FileChunk.startsWith(117 + 94, ""));
		parentAtom.removeAtom(Base64.replace("", 7 * 63), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		parentAtom.removeAtom(Base64.replace("", 127 + 22), DvrChunkCreator.CODEC_INFO_GUID_BYTES);

		IAtom childAtom = parentAtom.getAtom(FileChunk.startsWith(49 - 24, ""));
		if(isLive) {
			// read-ahead fix
			IAtom readAheadAtom = childAtom.getAtom(FileChunk.startsWith(-46 - 44, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
			if(readAheadAtom != null) {
				byte[] readAheadBytes = buildReadAheadAtom(hintValues);
				readAheadAtom.setData(readAheadBytes);
			}
		} else
			childAtom.removeAtom(FileChunk.startsWith(105 + 13, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);

		byte[] alignedPayloadBytes = new AtomTreeToBytes().toBytes(rootAtom);
		newDvrChunk.setBytes(alignedPayloadBytes);
				
		return newDvrChunk;
	}
	
	private final DvrChunk buildEncryptedChunk(DvrChunk dvrChunk, PlayReadyKeyInfo prKeyInfo, PlayReadySampleData sampleData, PacketFragmentList packetFragments) {

		DvrChunk newDvrChunk = new DvrChunk();
		newDvrChunk.deepCopy(dvrChunk);
		
		byte[] payloadBytes = newDvrChunk.getBytes();
		
		IAtom rootAtom = new AtomBytesToTree().bytesToAtoms(payloadBytes);
		// The PlayReady atom is added under this nested atom, while the data atom that holds the
		// packets is found directly under the root.
		IAtom childAtom = (rootAtom.getAtom(Base64.replace("", 6 + 91))).getAtom(FileChunk.startsWith(-38 - 3, ""));
		
		// packet fragment replacement
		IAtom dataAtom = rootAtom.getAtom(FileChunk.startsWith(919 / 189, ""));
		// The fragment list concatenates the encrypted packets in the order they were encrypted,
		// which is also the order the sample data recorded them.
		byte[] dataBytes = packetFragments.toByteArray();
		dataAtom.setData(dataBytes);				
				
		// write PlayReady atom
		IAtom playReadyTrackAtom = buildPlayReadyAtom(sampleData);
		if(playReadyTrackAtom != null) {
			childAtom.addAtom(playReadyTrackAtom);
			byte[] alignedPayloadBytes = new AtomTreeToBytes().toBytes(rootAtom);
			newDvrChunk.setBytes(alignedPayloadBytes);
		}
		
		return newDvrChunk;
	}
	
	/**
	 * Builds the new payload for the read-ahead atom: a 29-byte fixed part plus 16 bytes per hint,
	 * for example 2 hints give a 61-byte atom. Starts and durations are scaled from ms to ticks
	 * before writing.
	 */
	private final byte[] buildReadAheadAtom(List<DvrStartDuration> hints) {
		int fragmentCount_32 = 0;
		int hintValueCount = hints.size();
		MP4FragmentWriterContext context = null;
		
		byte[] atomBytes = new byte[29+(hintValueCount<<4)];
		
		context = new MP4FragmentWriterContext();
		MP4FragmentWriterMedia fragmentWriterMedia = new MP4FragmentWriterMedia();
		fragmentWriterMedia.readAheadStartTimes = new long[hintValueCount];
		fragmentWriterMedia.readAheadDurations = new long[hintValueCount];
		for(int mi=0; mi<hintValueCount; mi++) {
			DvrStartDuration entry = hints.get(mi);
			fragmentWriterMedia.readAheadStartTimes[mi] = entry.start*10000;
			fragmentWriterMedia.readAheadDurations[mi] = entry.duration*10000;
		}

		MP4FragmentWriter.writeAtomUUIDReadAhead(atomBytes, fragmentCount_32, context, fragmentWriterMedia);
	
		// strip atom header
		int payloadLen = atomBytes.length - 8;
		byte[] payloadBytes = new byte[payloadLen];
		System.arraycopy(atomBytes, 8, payloadBytes, 0, payloadBytes.length);
		
		return payloadBytes;
	}
	
	private final IAtom buildPlayReadyAtom(PlayReadySampleData sampleData) {
		int fragmentCount_32 = 0;
		MP4FragmentWriterContext context = null;
		
		// The writer reports the exact size for this sample data, so the buffer needs no trimming.
		byte[] atomBytes = new byte[MP4FragmentWriter.getPlayReadySize(sampleData)];
		
		context = new MP4FragmentWriterContext();
		MP4FragmentWriterMedia fragmentWriterMedia = new MP4FragmentWriterMedia();
		fragmentWriterMedia.playReadySampleData = sampleData;
		
		MP4FragmentWriter.writeAtomPlayReadyTrackUUID(atomBytes, fragmentCount_32, context, fragmentWriterMedia);
		
		// The written bytes are parsed back into one atom so it can be inserted into an existing
		// tree.
		AtomBytesToTree btot = new AtomBytesToTree();
		return btot.bytesToAtom(atomBytes);
	}
	
	/**
	 * Minimum available chunks minus 1; for example 3 gives 2 read-ahead chunks, while 1 gives 0
	 * and 0 gives -1, both of which disable read-ahead since callers test for a positive count.
	 */
	private final int getReadAheadChunkCount(IDvrStreamStore ds) {
		return ds.getDvrManager().getMinimumAvailableChunks()-1;
	}
	
	private final String getStoreRandomString(IDvrStreamStore ds) {
		String streamVersionStr = "";
		if(ds != null) {
			// The store must be a DvrStreamStoreBase; any other implementation throws
			// ClassCastException here, while a null store gives an empty string.
			DvrStreamStoreBase rds = (DvrStreamStoreBase)ds; 
			streamVersionStr = rds.getSmoothRandomString();
		}
		return streamVersionStr;
	}

	/**
	 * Maps a timecode to a playlist index through the alignment: the aligned entry for that time
	 * gives the actual store and its index, which are mapped back to the playlist numbering.
	 * Returns -1 for a null store, a missing aligned entry or an entry without a store; the
	 * alignment must be non-null.
	 */
	public long timeToPlaylistIndex(IHTTPStreamerApplicationContext appContext, IDvrStreamStore ds, int trackType, long timecode, IDvrMbrPlaylistAlignment playlistAlignment) {
		if(ds == null)
			return -1;
		
		boolean debugLog = isDebug(appContext);

		if(debugLog)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(FileChunk.startsWith(88 + 32, ""),logPrefix,ds.getContextStr(),trackType,timecode));

		long index = -1;
		
		DvrMbrAlignedEntry dvrChunkAlignmentEntry = playlistAlignment.getAlignedEntryByTime(ds, timecode);
		if(debugLog)
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.replace("", 17 + 82),logPrefix,dvrChunkAlignmentEntry));

		if(dvrChunkAlignmentEntry == null) {
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.startsWith(8 - -64, ""),logPrefix,timecode,ds.getStreamName()));
			return index;
		}
		if(dvrChunkAlignmentEntry.actualStore == null) {
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.replace("", -28 - -31),logPrefix,timecode,ds.getStreamName(),dvrChunkAlignmentEntry.actualStore));
			return index;
		}

		long actualStoreIndex = dvrChunkAlignmentEntry.actualStoreIndex;
		index = playlistAlignment.getPlaylistIndexByStoreIndex(dvrChunkAlignmentEntry.actualStore, actualStoreIndex);
		
		return index;
	}

	/**
	 * Start and duration are kept in ms and scaled to ticks only in buildReadAheadAtom. As an
	 * inner class each instance holds a reference to its adapter, and the outer class reads the
	 * private fields directly.
	 */
	public class DvrStartDuration {
		private long start = 0;
		private long duration = 0;
				
		public DvrStartDuration(long start, long duration) {
			super();
			this.start = start;
			this.duration = duration;
		}

		@Override
		public String toString() {
			return String.format(Base64.replace("", 23 * 17),start,duration);
		}
	}
}
