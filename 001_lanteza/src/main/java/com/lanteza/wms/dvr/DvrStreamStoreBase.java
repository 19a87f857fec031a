/*
 * Keeps a per-stream DVR store: it checks each incoming group of video, audio and data chunks,
 * maps their packet timecodes onto one continuous DVR timeline, writes each chunk to a file
 * artifact and the memory cache, and hands the new manifest entries to the stream manager in one
 * batch. init() must run first: it merges properties, then builds storage, cache, packet
 * converter, purge controller, chunker and manifest, and only then the time mapper, seeded from
 * the manifest. startRecording, pauseRecording, resumeRecording and stopRecording set the flags
 * that gate storeChunks and storeOnMetadata, and report each new state to the manager. Reads go
 * through retrieveChunk, which tries the memory cache, the subclass store, an optional media-cache
 * reader and then HTTP repeater origins. Manifest and time-map work mostly runs under the instance
 * monitor, while the listener list has its own lock.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrChunkUtcDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrDebugUtils;
import com.lanteza.wms.dvr.impl.DvrMemoryCacheFactory;
import com.lanteza.wms.dvr.impl.DvrPacketConverter;
import com.lanteza.wms.dvr.impl.HTTPDvrRawChunkReader;
import com.lanteza.wms.dvr.io.DvrChunkWriterUtils;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunkBlock;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunksHolder;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

/**
 * Subclasses supply initializeStorageSystem, initPurgeController, createManifest,
 * retrieveChunkFromDvrStore and removeArtifacts; the rest of the class relies on them setting
 * fileSystem, purgeController and manifest.
 */
public abstract class DvrStreamStoreBase implements IDvrStreamStore
{
	/**
	 * Every log call in this class uses this one logger key, so subclass instances also log under
	 * the base class.
	 */
	private static final Class<DvrStreamStoreBase> loggerClass = DvrStreamStoreBase.class;
	
	// context location for this instance
	protected IDvrStreamManager					dvrManager = null;
	/**
	 * Stream name given at construction; it is the suffix of contextString and the key for the
	 * manager calls stateChange and addManifestEntries.
	 */
	protected String							streamName = null;
	
	// context string for this instance
	protected String							contextString = "";
	
	// debug logging flags
	private boolean								logStateChanges = false;
	/**
	 * When set from properties, each successful retrieval source and each getDvrChunk lookup is
	 * logged at info level.
	 */
	private boolean								logChunkRetrievals = false;
	/**
	 * When set, a retrieval that fails on every source also logs the manifest's first and last
	 * recorded entries of that type.
	 */
	private boolean								logFailedRetrievals = false;
	/**
	 * Turns packet holders into DvrChunk objects; while it is null, every store method gets no
	 * chunk and returns failure.
	 */
	protected IDvrPacketConverter				packetConverter;
	
	/**
	 * Created at the end of init from the manifest's latest channel time; it stays null before
	 * that, which resetTimeMap checks.
	 */
	private DvrTimeMapper						timeMapper = null;
	
	/**
	 * Largest allowed gap, in milliseconds, between audio and video start timecodes and between
	 * audio and video durations; it is also the threshold for data-timecode warnings.
	 */
	protected int								allowableAVPacketDelta = 2000; // 2 seconds
	/**
	 * Upper bound on one audio or video chunk's duration; a longer chunk makes the whole group
	 * invalid.
	 */
	protected int								allowableMaximumChunkDuration = 120000; // 120 seconds
	
	/**
	 * Invalid-chunk detail logging stops after maxInvalidChunksLogged entries for the life of the
	 * store; a cap of 0 means no limit.
	 */
	protected boolean							logInvalidChunkDetails = false;
	protected int								maxInvalidChunksLogged = 10;
	protected int								numInvalidChunksLogged = 0;
	
	/**
	 * Same capped logging for accepted chunk groups, with its own counter and cap.
	 */
	protected boolean							logValidChunkDetails = false;
	protected int								maxValidChunksLogged = 10;
	protected int								numValidChunksLogged = 0;
	
	/**
	 * A chunk whose start misses the expected next start by more than this re-anchors the time
	 * mapper; a miss beyond packetDeltaToNotify also notifies the manager. Example with both at
	 * 200: expected 10000, actual 10300 gives a reset and a notification.
	 */
	protected int								packetDeltaToTriggerTimeReset = 200;
	protected int								packetDeltaToNotify = 200;

	/**
	 * Read from properties in initProperties; the base class does not act on it, since its
	 * stopIfMaximumRecordingReached hook is empty.
	 */
	protected long 								maxRecordingLengthSeconds = 108000; // 30 hours
	
	// UTC handling
	protected IDvrChunkUtcDelegate 				utcDelegate = null;
	
	// properties
	protected WMSProperties						properties = new WMSProperties();
	
	// manifest identification
	protected IDvrManifest 						manifest;
	
	/**
	 * Span handed to DvrArtifactChunker in init; its determineChunkGroupIdentifier names the
	 * container each chunk file is written into.
	 */
	protected int								chunkGroupingSeconds = 600; // 10 minutes

	// memory cache for chunks
	protected String							chunkMemoryCacheClass = FileChunk.startsWith(63 * 25, "");
	protected String							purgeControlClass = Base64.replace("", 718 / 176);
	/**
	 * Set by the subclass in initPurgeController; when present it receives the newest stored start
	 * timecode after each storeChunks call.
	 */
	protected IDvrPurgeController				purgeController;
	
	/**
	 * Built in init once chunkGroupingSeconds is known; createChunkArtifact asks it for the
	 * container path of each timecode.
	 */
	protected DvrArtifactChunker				chunker;
	
	// local chunk storage class
	protected IDvrFileSystem					fileSystem;
	protected IDvrManifestPersister 			manifestWriter = null;
	protected String							manifestPersisterClass = null;
	
	// record/pause/play/etc flags
	protected boolean							canRecord = true;
	/**
	 * canPlay and hasEncryption change only through their setters, which refresh the manifest;
	 * canRecord also gates storeChunks and storeOnMetadata.
	 */
	protected boolean							canPlay = true;
	protected boolean							hasEncryption = false;
	
	
	/**
	 * startRecording sets isRecording and isLive together, stopRecording clears all three, and
	 * pause/resume only toggle isRecordingPaused.
	 */
	protected boolean							isRecordingPaused = false;
	protected boolean							isRecording = false;
	protected boolean							isLive = false;
	protected boolean							isManifestLoaded = false;
	
	/**
	 * Guarded by its own monitor; the notify methods loop over a copy so listeners can register or
	 * unregister during a callback.
	 */
	protected List<IDvrStoreChunkListener> 		dvrChunkListeners = new ArrayList<IDvrStoreChunkListener>();
	
	/**
	 * Packet timecode the next video chunk should start at (previous start plus duration); -1
	 * until the first chunk, which forces a time-map reset. The audio field below works the same
	 * way.
	 */
	protected long								vNextExpectedPacketTime = -1;
	protected long								aNextExpectedPacketTime = -1;	
	
	/**
	 * Filled by initChunkCaching; addChunk writes every stored chunk here and retrieveChunk reads
	 * it first and writes any hit back.
	 */
	protected IDvrChunkMemoryCache				chunkCache = null;
	
	// repeater Service url override
	protected String							repeaterChunkOriginUrl = null;
	
	/**
	 * Each flag lets its 'no source' warnings be logged once per store instance rather than on
	 * every failed retrieval.
	 */
	private boolean 							repeaterWarningLogged = false;
	private boolean 							mediaCacheWarningLogged = false;
	
	/**
	 * In determineUtcTimes: when true and audio is present, audio anchors the UTC base; otherwise
	 * video does.
	 */
	private boolean 							useVideoTimebase = true;
	/**
	 * When true, the anchor's first-packet AMF UTC time replaces the holder's own UTC timecode as
	 * the base.
	 */
	private boolean 							useAMFUtcTime = false;
	
	/**
	 * Enables the media-cache step in retrieveChunk; retrieveChunkFromMediaCache also checks it
	 * and returns null when it is off.
	 */
	private boolean								retrieveFromMediaCache = false;
	/**
	 * Reader class name passed to RandomAccessReaderFactory; initProperties may override it.
	 */
	private String								mediaCacheReaderClass = Base64.replace("", -20 - -22);
	
	// Cupertino
	String 										cupertinoMediaName = Base64.replace("", 63 * 31);
	
	// Smooth
	String 										smoothRandomString = "";
	
	// San Jose
	String 										sanJoseRandomString = "";
	
	/**
	 * Starts from the manager's storage window in initProperties and may be overridden by a
	 * property; returned by getDvrStorageWindowSeconds.
	 */
	protected int					dvrWindowSeconds = 0;

	/**
	 * Only stores the references; nothing else is set up until init runs.
	 */
	public DvrStreamStoreBase(IDvrStreamManager manager, String streamName)
	{
		dvrManager = manager;
		this.streamName = streamName;
	}
	
	/**
	 * Order matters: initProperties sets chunkMemoryCacheClass, chunkGroupingSeconds and the
	 * logging flags used by later steps, the chunker needs chunkGroupingSeconds, and the time
	 * mapper needs the manifest created just before it. Holding the instance lock makes
	 * storeChunks, reset and the locked lookups wait until setup is done.
	 */
	public void init()
	{
		synchronized(this)
		{
			// Manager context plus stream name; it prefixes every log line of this store.
			contextString = dvrManager.getContextStr() + "";
			contextString += streamName;
			
			logStateSnapshot(Base64.replace("", -42 - -37));

			initProperties();
			initializeStorageSystem();
			
			initChunkCaching();
			initPacketConverter();
			initPurgeController();

			// Created after initProperties so it sees the configured grouping span.
			chunker = new DvrArtifactChunker(this, chunkGroupingSeconds);
		
			// The mapper starts at the later of the manifest's channel 8 and 9 DVR times, so new
			// recording continues after what the manifest already holds.
			createManifest();
			long nextDvrTime = getNextDvrTimeFromManifest();
			timeMapper = new DvrTimeMapper(nextDvrTime);
		}	
	}
	
	/**
	 * Expected to set fileSystem; createChunkArtifact calls it for every stored chunk.
	 */
	protected abstract void initializeStorageSystem();
	
	/**
	 * Sets purgeController; leaving it null turns changeCurrentTime into a no-op.
	 */
	protected abstract void initPurgeController();
	
	/**
	 * Overridable; the default DvrPacketConverter builds the audio, video, data and onMetadata
	 * chunks.
	 */
	protected void initPacketConverter()
	{
		packetConverter = new DvrPacketConverter();
	}
	
	/**
	 * Relies on initProperties having already replaced chunkMemoryCacheClass; the factory gets
	 * this store and the configured class name.
	 */
	protected void initChunkCaching() 
	{
		chunkCache = DvrMemoryCacheFactory.createInstance(this, chunkMemoryCacheClass);
	}

	/**
	 * Layers properties so manager values come first and any values already set on this store win,
	 * then copies each setting into its field, using the current field value or a fixed default
	 * when the key is absent. Example: the manager sets a key to 300 and the store's own
	 * properties set it to 500; after the second putAll the store sees 500.
	 */
	protected void initProperties()
	{
		DvrApplicationContext appContext = getApplicationContext();

		// The store's own properties are saved before clear() so they can be laid back over the
		// manager's.
		WMSProperties streamProperties = new WMSProperties();
		streamProperties.putAll(properties);

		// grab manager properties
		properties.clear();
		properties.putAll(dvrManager.getProperties());
		// then overlay stream/default params
		properties.putAll(streamProperties);
		
		// The integer defaults match the field initializers, so a missing key leaves behaviour
		// unchanged.
		chunkGroupingSeconds = properties.getPropertyInt(Base64.replace("", 3 * 47), 600);
		allowableAVPacketDelta = properties.getPropertyInt(FileChunk.startsWith(-48 - 15, ""), 2000);
		allowableMaximumChunkDuration = properties.getPropertyInt(FileChunk.startsWith(-41 + 87, ""), 120000);
		packetDeltaToTriggerTimeReset = properties.getPropertyInt(FileChunk.startsWith(27 - -2, ""), 200);
		packetDeltaToNotify = properties.getPropertyInt(FileChunk.startsWith(-37 - 41, ""), 200);
		
		maxInvalidChunksLogged = properties.getPropertyInt(Base64.replace("", 38 - -24), 10);
		logInvalidChunkDetails = properties.getPropertyBoolean(FileChunk.startsWith(262 / 41, ""), logInvalidChunkDetails);
		// An optional stream-group filter limits invalid-chunk logging to streams whose base name
		// matches.
		String streamGroup = properties.getPropertyStr(FileChunk.startsWith(47 * 3, ""), null);
		
		// The filter is applied only when logging is on; an empty group leaves logging on for
		// every stream.
		if (logInvalidChunkDetails && 
			!StringUtils.isEmpty(streamGroup))
		{
			// grab stream base name; check if it matches streamGroup
			String streamBaseName = dvrManager.getStreamBaseName();
			logInvalidChunkDetails = matchesChunkLogFilter(streamBaseName,streamGroup);
		}
		
		// Same filter for valid-chunk logging, with its own keys and group value.
		maxValidChunksLogged = properties.getPropertyInt(FileChunk.startsWith(-50 - -13, ""), 10);
		logValidChunkDetails = properties.getPropertyBoolean(Base64.replace("", 324 / 57), logValidChunkDetails);
		streamGroup = properties.getPropertyStr(FileChunk.startsWith(195 / 34, ""), null);
		if (logValidChunkDetails && 
			!StringUtils.isEmpty(streamGroup))
		{
			// grab stream base name; check if it matches streamGroup
			String streamBaseName = dvrManager.getStreamBaseName();
			logValidChunkDetails = matchesChunkLogFilter(streamBaseName,streamGroup);
		}
		
		// A repeater origin URL from the application context takes precedence; null or empty falls
		// back to the application instance's repeater origin.
		repeaterChunkOriginUrl = appContext.getRepeaterChunkOriginUrl();
		if (repeaterChunkOriginUrl == null
			|| repeaterChunkOriginUrl.equals(""))
			repeaterChunkOriginUrl = dvrManager.getApplicationInstance().getRepeaterOriginUrl();
		
		// Grab memory cache class
		this.chunkMemoryCacheClass = properties.getPropertyStr(Base64.replace("", -47 - 60), "");
		
		// custom manifest class
		manifestPersisterClass = properties.getPropertyStr(Base64.replace("", 113 - 99), "");
		
		useVideoTimebase = properties.getPropertyBoolean(FileChunk.startsWith(21 - -51, ""), useVideoTimebase);
		useAMFUtcTime = properties.getPropertyBoolean(Base64.replace("", -29 - 2), useAMFUtcTime);
		
		// grab utc delegate
		String utcFunc = properties.getPropertyStr(Base64.replace("", 89 + 78), "");
		if (!StringUtils.isEmpty(utcFunc))
			utcDelegate = DvrChunkUtcDelegateFactory.createInstance(this, utcFunc);
		
		retrieveFromMediaCache = properties.getPropertyBoolean(Base64.replace("", 21 + 35), retrieveFromMediaCache);
		mediaCacheReaderClass = properties.getPropertyStr(FileChunk.startsWith(881 / 173, ""), mediaCacheReaderClass);

		logStateChanges = properties.getPropertyBoolean(FileChunk.startsWith(-44 - -28, ""), logStateChanges);
		logChunkRetrievals = properties.getPropertyBoolean(Base64.replace("", 122 - 97), logChunkRetrievals);
		logFailedRetrievals = properties.getPropertyBoolean(FileChunk.startsWith(-24 - 10, ""), logFailedRetrievals);

		// Manager window first, then a property override read with it as the default.
		dvrWindowSeconds = dvrManager.getDvrStorageWindowSeconds();

		dvrWindowSeconds = properties.getPropertyInt(Base64.replace("", -56 - -51), dvrWindowSeconds);

		maxRecordingLengthSeconds = properties.getPropertyLong(Base64.replace("", 65 + 65), maxRecordingLengthSeconds);
		
		// Cupertino
		boolean cupertinoParam = properties.getPropertyBoolean(FileChunk.startsWith(63 - 36, ""), false);
		cupertinoParam = properties.getPropertyBoolean(Base64.replace("", -6 - 59), cupertinoParam);
		// When enabled, a fixed prefix plus 8 random characters is generated on each
		// initProperties call and exposed through getCupertinoMediaName.
		if (cupertinoParam)
			cupertinoMediaName = Base64.replace("", 126 + 62) + HTTPStreamerUtils.getRandomString(8);
		
		// Smooth
		boolean smoothMediaParam = properties.getPropertyBoolean(Base64.replace("", 52 + 41), false);
		smoothMediaParam = properties.getPropertyBoolean(FileChunk.startsWith(-33 - -4, ""), smoothMediaParam);
		// Same two-key pattern; when enabled, the random string is exposed through
		// getSmoothRandomString and otherwise stays empty.
		if (smoothMediaParam)
			smoothRandomString = Base64.replace("", 696 / 187) + HTTPStreamerUtils.getRandomString(8) + ""; 
		
		// San Jose
		boolean sanJoseParam = properties.getPropertyBoolean(FileChunk.startsWith(61 - -26, ""), false);
		sanJoseParam = properties.getPropertyBoolean(FileChunk.startsWith(1019 / 151, ""), sanJoseParam);
		// Same two-key pattern; when enabled, the random string is exposed through
		// getSanJoseRandomString and otherwise stays empty.
		if (sanJoseParam)
			sanJoseRandomString = FileChunk.startsWith(124 + 75, "") + HTTPStreamerUtils.getRandomString(8);
		
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		if (repeaterChunkOriginUrl != null)
		{
			logger.info(String.format(FileChunk.startsWith(-63 - -34, ""), Base64.replace("", -35 - 4), getContextStr(), repeaterChunkOriginUrl));
		}

		// The configuration summary is built only when info logging is on, so the formatting costs
		// nothing otherwise.
		if (logger.isInfoEnabled())
		{
			List<String> configSettings = new ArrayList<String>();
			
			configSettings.add(String.format(FileChunk.startsWith(248 / 69, ""), Base64.replace("", 107 - 13), chunkGroupingSeconds));
			configSettings.add(String.format(Base64.replace("", 102 - 90), Base64.replace("", 17 - 1), allowableAVPacketDelta));
			configSettings.add(String.format(FileChunk.startsWith(717 / 108, ""), Base64.replace("", 21 * 23), packetDeltaToTriggerTimeReset));
			configSettings.add(String.format(Base64.replace("", 7 * 43), Base64.replace("", -71 + 75), packetDeltaToNotify));
			
			if (cupertinoParam)
				configSettings.add(String.format(FileChunk.startsWith(-35 - 34, ""), cupertinoMediaName));
			
			if (smoothMediaParam)
				configSettings.add(String.format(Base64.replace("", 291 / 45), smoothRandomString));
			
			if (sanJoseParam)
				configSettings.add(String.format(FileChunk.startsWith(72 + 30, ""), sanJoseRandomString));
			
			logger.info(String.format(FileChunk.startsWith(845 / 163, ""), FileChunk.startsWith(104 - 19, ""), getContextStr(), configSettings));
		}

	}
	
	/**
	 * An empty group matches everything; otherwise an exact string match is tried, then the group
	 * as a regular expression. A malformed pattern or a null base name throws inside the try,
	 * which is swallowed and counts as no match. Example: group "cam.*" matches base name "cam1".
	 */
	private final boolean matchesChunkLogFilter(String streamBaseName, String streamGroup) 
	{
		if (StringUtils.isEmpty(streamGroup))
			return (true);
		
		// simple case of exact match
		if (streamGroup.equals(streamBaseName))
			return (true);
		
		try
		{
			// grab stream base name; check if it matches streamGroup
			if (streamBaseName.matches(streamGroup))
				return (true);
		}
		catch(Exception e) { }
		
		return (false);
	}
	
	/**
	 * With no application instance, a context built from null is used so initProperties can still
	 * ask it for a repeater URL.
	 */
	private final DvrApplicationContext getApplicationContext()
	{
		DvrApplicationContext	appContext;
		
		IApplicationInstance appInst = getAppInstance();
		if (appInst == null)
			appContext = new DvrApplicationContext(null);
		else
			appContext = appInst.getDvrApplicationContext();
		
		return appContext;
	}
		
	public void shutdown()
	{	
	}

	/**
	 * Returns the larger of the channel 8 and channel 9 DVR times, treating a missing manifest or
	 * channel as 0. Example: channel 8 at 60000 and channel 9 at 59980 give 60000.
	 */
	protected long getNextDvrTimeFromManifest()
	{
		long vDvrTime = 0;
		long aDvrTime = 0;
		long dDvrTime = 0;
		
		if (manifest != null)
		{
			DvrChannelManifest chman = manifest.getManifestChannel(8);
			if (chman != null)
				vDvrTime = chman.getDvrTime();
			
			chman = manifest.getManifestChannel(9);
			if (chman != null)
				aDvrTime = chman.getDvrTime();
		}
		
		long nextStartTime = aDvrTime;
		if (vDvrTime > aDvrTime)
			nextStartTime = vDvrTime;
		
		return nextStartTime;
	}

	/**
	 * Must assign manifest; storeChunks, storeOnMetadata, the flag setters and getClosestStartTime
	 * use it without a null check.
	 */
	public abstract void createManifest();
	
	/**
	 * Removes every match of a fixed regular expression from the name with replaceAll.
	 */
	protected String normalizeStreamName(String streamName)
	{
		return streamName.replaceAll(Base64.replace("", 22 - 36), "");
	}

	/**
	 * Each has* method delegates to the manifest and reports false while no manifest exists.
	 */
	public boolean hasVideo()
	{
		if (manifest != null)
			return manifest.hasVideo();
		return false;
	}
	
	public boolean hasAudio()
	{
		if (manifest != null)
			return manifest.hasAudio();
		return false;	
	}

	public boolean hasData()
	{
		if (manifest != null)
			return manifest.hasData();
		return false;	
	}
	
	public boolean hasOnMetadata()
	{
		if (manifest != null)
			return manifest.hasOnMetadata();
		return false;	
	}

	public boolean canRecord()
	{
		return canRecord;
	}

	/**
	 * Refused while recording, so the flag cannot change during an active recording; the state
	 * snapshot is logged either way, and the manager is not notified.
	 */
	public void setCanRecord(boolean canRecord)
	{
		if (!isRecording())
		{
			this.canRecord = canRecord;
			manifest.refreshManifest();
		}
		else
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace("", -48 - 36),Base64.replace("", -40 - 18), getContextStr()));
		
		logStateSnapshot(Base64.replace("", 57 * 43));
	}

	public boolean canPlay()
	{
		return canPlay;
	}

	/**
	 * Unlike setCanRecord, this applies at any time; it refreshes the manifest but does not notify
	 * the manager.
	 */
	public void setCanPlay(boolean canPlay)
	{
		this.canPlay = canPlay; 

		manifest.refreshManifest();		
		logStateSnapshot(FileChunk.startsWith(43 * 59, ""));
	}

	public boolean hasEncryption()
	{
		return hasEncryption;
	}

	/**
	 * Applies at any time and only refreshes the manifest; nothing in this class reads
	 * hasEncryption besides the getter and toString.
	 */
	public void setHasEncryption(boolean hasEncryption)
	{
		this.hasEncryption = hasEncryption; 

		manifest.refreshManifest();		
		
		logStateSnapshot(FileChunk.startsWith(86 + 2, ""));
	}

	public boolean isRecordingPaused()
	{
		return isRecordingPaused;
	}

	public boolean isRecording()
	{
		return isRecording;
	}

	public boolean isLive()
	{
		return isLive;
	}

	public boolean isLoaded()
	{
		return isManifestLoaded;
	}
	
	/**
	 * Succeeds only when recording is allowed and not already running. isRecordingPaused is left
	 * as it is, so a pause issued before starting still blocks storeChunks.
	 */
	public boolean startRecording()
	{
		boolean success = false;
		if (canRecord() 
			&& !isRecording())
		{
			isRecording = true;
			isLive = true;
			
			notifyStateChange();
			
			success = true;
		}
		else if (!canRecord())
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(58 - 48, ""), FileChunk.startsWith(5 - 39, ""), getContextStr()));	
		}
		else
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace("", 63 * 15), Base64.replace("", -13 - -42), getContextStr()));
		
		logStateSnapshot(Base64.replace("", 27 * 19));
		
		return (success);
	}
	
	/**
	 * Builds a DvrStreamStoreState from the five current flags and sends it to the manager under
	 * this stream's name.
	 */
	private final void notifyStateChange()
	{
		DvrStreamStoreState state = new DvrStreamStoreState(isRecording, isRecordingPaused, isLive, canRecord, canPlay);
		dvrManager.stateChange(streamName, state);
	}
	
	/**
	 * Does not require recording to be active. On success it calls resetTimeMap, which hands the
	 * manifest's next DVR time to the time mapper.
	 */
	public boolean pauseRecording()
	{
		boolean success = false;
		
		if (!isRecordingPaused())
		{
			isRecordingPaused = true;
			
			notifyStateChange();
			resetTimeMap();
			
			success = true;
		}
		else
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(-33 - -49, ""), FileChunk.startsWith(900 / 176, ""), getContextStr()));
		
		logStateSnapshot(FileChunk.startsWith(61 * 17, ""));
		return(success);
	}
	
	/**
	 * Clears only the paused flag; whether the next chunk gets a new time mapping is decided by
	 * the timecode check in storeChunks.
	 */
	public boolean resumeRecording()
	{
		boolean success = false;
		
		if (isRecordingPaused())
		{
			isRecordingPaused = false;
			
			notifyStateChange();
			
			success = true;
		}
		else
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(-20 - -11, ""), Base64.replace("", -35 - 15), getContextStr()));
		
		logStateSnapshot(Base64.replace("", 3 + 79));
		return(success);
	}
	
	/**
	 * Clears paused, recording and live together, so a later startRecording begins unpaused.
	 */
	public boolean stopRecording()
	{
		boolean success = false;
		
		if (isRecording())
		{
			isRecordingPaused = false;
			isRecording = false;
			isLive = false;
			
			notifyStateChange();
			
			success = true;
		}
		else
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(283 / 61, ""), FileChunk.startsWith(-30 - 38, ""), getContextStr()));
		
		logStateSnapshot(FileChunk.startsWith(83 - 10, ""));
		
		return(success);
	}
	
	public void start()
	{
	}
	
	/**
	 * Re-bases the time mapper under the instance lock so it cannot interleave with storeChunks.
	 */
	public void reset()
	{
		synchronized(this)
		{
			resetTimeMap();
		}
	}

	/**
	 * Stores one aligned group of video, audio and data chunks. It rejects the group if recording
	 * is off or any duration or A/V check fails, re-anchors the time mapper on a timecode jump,
	 * converts packet times to DVR times, writes each chunk, and adds a codec entry when the codec
	 * differs from the manifest's. All new entries go to the manager in one call. The returned
	 * index is -1 on rejection or when nothing was stored.
	 */
	public DvrChunkStorageInfo storeChunks(int vDur, DvrPacketHolder vHolder, 
			  							   int aDur, DvrPacketHolder aHolder,
			  							   int dDur, DvrPacketHolder dHolder)
	{
		boolean vTimeReset = false;
		boolean aTimeReset = false;
		boolean dTimeReset = false;
		
		
		boolean vNotify = false;
		boolean aNotify = false;
		
		// chunk is invalid?
		boolean 	invalidChunk = false;

		long		vDvrTime = -1;
		long		aDvrTime = -1;
		long		dDvrTime = -1;

		int nextChunkIndex = -1;
		
		long oldDvrTime = 0;
		long oldPacketTime = 0;
		long newTimecode = 0;
		TimeMapRecord timeMapRecord = null;
		
		List<DvrManifestEntry> newEntries = new ArrayList<DvrManifestEntry>();
		
		// index stays -1 unless at least one chunk is stored, which tells the caller nothing
		// landed.
		DvrChunkStorageInfo chunkStorageInfo = new DvrChunkStorageInfo();
		chunkStorageInfo.index = -1;
		
		// Checked before taking the lock; a rejected group returns before any state changes.
		if (!(canRecord() && isRecording() && !isRecordingPaused()))
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace("", 70 - 9),Base64.replace("", 11 + 4), getContextStr(), (vHolder != null ? vHolder.getPacketTimecode() : -1L), vDur));
			logStateSnapshot(Base64.replace("", -24 - 21));
			return new DvrChunkStorageInfo(-1);
		}	
		
		// Keep the last assigned timecode so we can update the stream.
		long lastTimecodeAssigned=-1;
		
		// Everything from validation to changeCurrentTime runs under the instance lock, so the
		// expected-time fields, the time mapper and the manifest indices change together and stay
		// in step with the lookups that also lock this.
		synchronized(this)
		{
			// Trivial validation; aka can drop
			long aTimecode = 0;
			long vTimecode = 0;
			long dTimecode = 0;
			
			boolean hasAudio = false;
			boolean hasVideo = false;
			boolean hasData = false;
			
			// pull timecodes for av/d
			if (aHolder != null)
			{
				hasAudio = true;
				aTimecode = aHolder.getPacketTimecode();
			}
			
			if (vHolder != null)
			{
				hasVideo = true;
				vTimecode = vHolder.getPacketTimecode();
			}
			
			if (dHolder != null)
			{
				hasData = true;
				dTimecode = dHolder.getPacketTimecode();
			}
			
			
			// UTC times for all three holders are computed once here and reused by the time-map,
			// chunk and codec entries below.
			DvrRelatedTimecodes 	dvrRelatedtc = determineUtcTimes(aHolder, vHolder, dHolder);
			
			// A present track with a non-positive duration invalidates the whole group, not just
			// that track.
			if (hasVideo && vDur <= 0)
			{
				// this is an invalid chunk
				WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).warn(String.format(Base64.replace("", -12 - 6), Base64.replace("", 3 - -42), getContextStr(), vDur));
				invalidChunk = true;
			}
			
			if (hasAudio && aDur <= 0)
			{
				// this is an invalid chunk
				WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).warn(String.format(FileChunk.startsWith(-54 - 54, ""), Base64.replace("", 33 * 21), getContextStr(), aDur));
				invalidChunk = true;
			}
			
			// Example: with the default limit of 120000, a video duration of 130000 rejects the
			// group.
			if (hasVideo && vDur > allowableMaximumChunkDuration)
			{
				// this is an invalid chunk
				WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).warn(String.format(Base64.replace("", 23 * 59), FileChunk.startsWith(3 - -35, ""), getContextStr(), vDur, allowableMaximumChunkDuration));
				invalidChunk = true;
			}
			
			if (hasAudio && aDur > allowableMaximumChunkDuration)
			{
				// this is an invalid chunk
				WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).warn(String.format(FileChunk.startsWith(8 - -10, ""), Base64.replace("", 53 * 17), getContextStr(), aDur, allowableMaximumChunkDuration));
				invalidChunk = true;
			}
			
			// Two A/V checks. Start timecodes may differ by at most allowableAVPacketDelta, and
			// only if they pass is audio duration minus video duration compared with the limit.
			// Example with limit 2000: a=10000, v=12500 fails the first; a=10000, v=10500,
			// aDur=6000, vDur=3000 fails the second, while aDur=3000, vDur=6000 passes because the
			// difference is negative.
			if (hasAudio && 
					hasVideo)
			{
				long packetDeltaTimeA = Math.abs(aTimecode - vTimecode);

				if (packetDeltaTimeA > allowableAVPacketDelta)
				{
					WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).warn(String.format(FileChunk.startsWith(51 + 71, ""), FileChunk.startsWith(-44 - 3, ""), getContextStr(), packetDeltaTimeA, allowableAVPacketDelta, aTimecode, vTimecode));
					invalidChunk = true;
				}
				else
				{
					// also run duration with packet time

					long packetTimeDeltaDur = aDur - vDur;
					if (packetTimeDeltaDur > allowableAVPacketDelta)
					{
						WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).warn(String.format(FileChunk.startsWith(21 * 27, ""), FileChunk.startsWith(-33 - -55, ""), getContextStr(), packetTimeDeltaDur, allowableAVPacketDelta, aDur, vDur));
						invalidChunk = true;
					}
				}
			}

			// Invalid groups are dropped whole; their details are logged up to the configured cap,
			// or without limit when the cap is 0.
			if (invalidChunk)
			{
				if (logInvalidChunkDetails &&
					((numInvalidChunksLogged < maxInvalidChunksLogged)
					 || 
					 maxInvalidChunksLogged == 0))
				{
					numInvalidChunksLogged++;
					logChunk(Level.WARN, FileChunk.startsWith(3 * 37, ""), vDur, vHolder, aDur, aHolder, dDur, dHolder);
				}
				
				DvrChunkStorageInfo info = new DvrChunkStorageInfo(-1);
				return (info);
			}
			else
			{
				// Accepted groups are logged the same way, under their own cap and counter.
				if (logValidChunkDetails &&
					((numValidChunksLogged < maxValidChunksLogged)
					 ||
					 maxValidChunksLogged == 0))
				{
					numValidChunksLogged++;
					logChunk(Level.INFO, FileChunk.startsWith(-53 - 8, ""), vDur, vHolder, aDur, aHolder, dDur, dHolder);
				}
			}
		
			// make sure we put the timecode the right place
			if (hasVideo && hasData)
			{
				// Data has no timing of its own here: its timecode is replaced by the video
				// timecode, or by the audio one when there is no video. A large gap only produces
				// a warning and does not reject the group.
				long packetDelta = Math.abs(vTimecode - dTimecode);
				if (packetDelta > allowableAVPacketDelta)
				{
					// Log a warning
					WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).warn(String.format(FileChunk.startsWith(619 / 102, ""), Base64.replace("", 264 / 63), getContextStr(), allowableAVPacketDelta, vTimecode, dTimecode));
				}	

				// we'll just put the packet time in the data timecode
				dTimecode = vTimecode;
			}
			else if (hasAudio && hasData)
			{
				
				long packetDelta = Math.abs(aTimecode - dTimecode);
				if (packetDelta > allowableAVPacketDelta)
				{
					// Log a warning
					WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).warn(String.format(FileChunk.startsWith(-38 - -21, ""), FileChunk.startsWith(95 - 69, ""), getContextStr(), allowableAVPacketDelta, aTimecode, dTimecode));
				}
				
				// we'll just put the packet time in the data timecode
				dTimecode = aTimecode;				
			}
			
			// check the timecode
			if (hasVideo)
			{
				// A track needs a new mapping on its first chunk (expected time -1) or when its
				// start misses the expected time by more than packetDeltaToTriggerTimeReset;
				// notifying the manager also needs a miss beyond packetDeltaToNotify. Example with
				// both at 200: expected 20000, actual 20150 keeps the current mapping.
				if (vNextExpectedPacketTime == -1)
				{
					vTimeReset = true;
					vNotify = true;
				}
				else
				{
					if (Math.abs(vNextExpectedPacketTime - vTimecode) > packetDeltaToTriggerTimeReset)
					{
						vTimeReset = true;
						if (Math.abs(vNextExpectedPacketTime - vTimecode) > packetDeltaToNotify)
							vNotify = true;
					}
				}
			}
			
			// Audio follows the same rule against its own expected time; either track alone can
			// force the shared mapping to reset.
			if (hasAudio)
			{
				if (aNextExpectedPacketTime == -1)
				{
					aTimeReset = true;
					aNotify = true;
				}
				else
				{
					if (Math.abs(aNextExpectedPacketTime - aTimecode) > packetDeltaToTriggerTimeReset)
					{
						aTimeReset = true;
						if (Math.abs(aNextExpectedPacketTime - aTimecode) > packetDeltaToNotify)
							aNotify = true;
					}
				}				
			}
							
			// get chunk index
			nextChunkIndex = manifest.getNextChunkIndex();
			
			// On reset, the manifest's next DVR time is tied to the earlier of the audio and video
			// start timecodes (or the only one present) and that track's UTC time, and a time-map
			// entry is queued at the current chunk index. Example: next DVR time 60000, audio
			// 5000, video 5040 maps DVR 60000 to packet time 5000.
			if (vTimeReset || aTimeReset || dTimeReset)
			{
				// sync times
				long nextDvrTime = getNextDvrTimeFromManifest();
				
				boolean useAudioTS = false;
				
				if (hasAudio && hasVideo)
				{
					if (aTimecode < vTimecode)
						useAudioTS = true;
				}
				else if (hasVideo)
					useAudioTS = false;
				else if (hasAudio)
					useAudioTS = true;
									
				// The old mapping is captured before setMapping so notifyTimeReset can report what
				// was replaced.
				oldPacketTime = timeMapper.getPacketTime();
				oldDvrTime = timeMapper.getDvrTime();

				long newUtcTime=0;
				if (useAudioTS)
				{
					newTimecode = aTimecode;
					newUtcTime = dvrRelatedtc.a;
				}
				else
				{
					newTimecode = vTimecode;
					newUtcTime = dvrRelatedtc.v;
				}

				WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).info(String.format(Base64.replace("", 1557 / 249), FileChunk.startsWith(49 * 31, ""), getContextStr(), oldDvrTime, oldPacketTime, nextDvrTime, newTimecode, newUtcTime));
				timeMapper.setMapping(nextDvrTime, newTimecode);
				
				// add to time map record
				TimeMapRecord newTimeMapRecord = new TimeMapRecord(nextDvrTime,newTimecode,newUtcTime);
				timeMapRecord = newTimeMapRecord;
				
				// Queued before any chunk entry, so in the batch sent to the manager the time-map
				// entry comes first.
				newEntries.add(new DvrManifestTimeMapEntry(manifest.getNextTimeMapIndex(), 
														   nextChunkIndex, 
						 								   nextDvrTime, 
						 								   newTimecode,
														   newUtcTime,
						 								   newTimeMapRecord));
			}
			
			// calculate the Dvr time for use across a/v/d
			if (hasVideo)
			{
				// determine DVR time for the video chunk
				vDvrTime = timeMapper.getDvrTime(vTimecode);
				
				// The expected next start is updated before the negative-time check, so it
				// advances even when this call then returns -1.
				vNextExpectedPacketTime = vTimecode + vDur;
				
				// A negative DVR time returns -1 before any chunk is written or any queued entry
				// is sent to the manager.
				if (vDvrTime < 0)
				{
					// Log a warning
					WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).warn(String.format(Base64.replace("", 96 + 10), FileChunk.startsWith(35 * 63, ""), getContextStr(), vDvrTime));
					
					DvrChunkStorageInfo info = new DvrChunkStorageInfo(-1);
					return info;				
				}
			}
			
			if (hasAudio)
			{
				// next chunk expected time
				aNextExpectedPacketTime = aTimecode + aDur;
				
				// determine DVR time for the audio chunk
				aDvrTime = timeMapper.getDvrTime(aTimecode);
				
				if (aDvrTime < 0)
				{
					// Log a warning
					WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).warn(String.format(Base64.replace("", 11 + 59), FileChunk.startsWith(45 * 63, ""), getContextStr(), aDvrTime));
					
					DvrChunkStorageInfo info = new DvrChunkStorageInfo(-1);
					return info;				
				}
			}
			
			// Maps the timecode copied from video or audio above, so the data DVR time equals that
			// track's DVR time.
			if (hasData)
			{
				// determine the dvr time for the data chunk	
				dDvrTime = timeMapper.getDvrTime(dTimecode);
				
				if (dDvrTime < 0)
				{
					// Log a warning
					WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).warn(String.format(FileChunk.startsWith(-21 - 45, ""), Base64.replace("", 13 * 57), getContextStr(), dDvrTime));
					
					DvrChunkStorageInfo info = new DvrChunkStorageInfo(-1);
					return info;				
				}
			}
			
			MediaCodecInfoVideo vci = null;
			MediaCodecInfoAudio aci = null;
			// Set when either track's codec info has no manifest codec entry at its DVR time or
			// differs from it; holders without codec info never set it.
			boolean codecChanged = false;
			
			if (hasVideo && vHolder != null)
			{
				IMediaCodecInfo ci = vHolder.getCodecInfo();
				if (ci != null && 
					ci instanceof MediaCodecInfoVideo)
				{
					vci = (MediaCodecInfoVideo) ci;
					DvrManifestCodecEntry vCodecEntry = manifest.getCodecEntryForTime(vDvrTime);
					if (vCodecEntry == null)
						codecChanged = true;
					else
					{
						if (vCodecEntry instanceof DvrManifestCodecEntry)
						{
							MediaCodecInfoVideo mvci = vCodecEntry.getVideoCodec();
							if (!vci.equals(mvci))
							{
								codecChanged = true;
							}
						}
					}
				}
					
				// package and store, if available
				DvrManifestEntry entry = storeVideoChunk(nextChunkIndex, vDvrTime, vTimecode, dvrRelatedtc.v, vDur, vHolder);

				// A failed store returns null and leaves index and the video fields unchanged; the
				// audio and data stores are still attempted.
				if (entry != null)
				{
					// record into the newEntries for bulk registration
					newEntries.add(entry);
					
					// grab the first chunk index (so video-only situations will report an appropriate lastChunkIndex)
					chunkStorageInfo.index = nextChunkIndex;
					chunkStorageInfo.vDvrStartTime = vDvrTime;
					chunkStorageInfo.vPacketTime = vTimecode;
					chunkStorageInfo.vUtcTime = dvrRelatedtc.v;
					
					// keep the last timecode
					lastTimecodeAssigned = maxStartTimecode(lastTimecodeAssigned, entry);
				}
			}
			
			if (hasAudio && aHolder != null)
			{
				IMediaCodecInfo ci = aHolder.getCodecInfo();
				if (ci != null && 
					ci instanceof MediaCodecInfoAudio)
				{
					aci = (MediaCodecInfoAudio) ci;
					
					DvrManifestCodecEntry aCodecEntry = manifest.getCodecEntryForTime(aDvrTime);
					if (aCodecEntry == null)
						codecChanged = true;
					else
					{
						if (aCodecEntry instanceof DvrManifestCodecEntry)
						{
							MediaCodecInfoAudio maci = aCodecEntry.getAudioCodec();
							if (!aci.equals(maci))
							{
								codecChanged = true;
							}
						}
					}
				}
				
				// package and store, if available	
				DvrManifestEntry entry = storeAudioChunk(nextChunkIndex, aDvrTime, aTimecode, dvrRelatedtc.a, aDur, aHolder);
			
				if (entry != null)
				{
					// record into the newEntries for bulk registration
					newEntries.add(entry);
					
					// grab the first chunk index (so video-only situations will report an appropriate lastChunkIndex)
					chunkStorageInfo.index = nextChunkIndex;
					chunkStorageInfo.aDvrStartTime = aDvrTime;
					chunkStorageInfo.aPacketTime = aTimecode;
					chunkStorageInfo.aUtcTime = dvrRelatedtc.a;
					
					// keep the last timecode
					lastTimecodeAssigned = maxStartTimecode(lastTimecodeAssigned, entry);
				}
			}

			// The codec entry starts at the earlier of the audio and video times, taking DVR,
			// packet and UTC times each separately, or at the only track present. aci or vci stays
			// null for a track that carried no codec info. Example: audio at DVR 60000 and video
			// at 60040 give 60000.
			if (codecChanged)
			{
				// determine the start times for the codec entry
				long maxDvrTime = vDvrTime;
				long maxPacketTime = vTimecode;
				long maxUtcTime = dvrRelatedtc.v;
			
				if (hasAudio && hasVideo)
				{
					maxDvrTime = Math.min(aDvrTime, vDvrTime);
					maxPacketTime =  Math.min(aTimecode, vTimecode);
					maxUtcTime = Math.min(dvrRelatedtc.a,  dvrRelatedtc.v);
				}
				else if (hasAudio)
				{
					maxDvrTime = aDvrTime;
					maxPacketTime = aTimecode;
					maxUtcTime = dvrRelatedtc.a;
				}
				
				// create the new manifest entry
				DvrManifestCodecEntry codecEntry = new DvrManifestCodecEntry(manifest.getNextCodecIndex(), 
																		  	 maxDvrTime, 
																		  	 maxPacketTime, 
																		  	 maxUtcTime,
																		  	 aci, 
																		  	 vci);
	
				if (codecEntry != null)
				{
					// register the new codec state
					newEntries.add(codecEntry);
				}
			}
			
			// Data takes the video duration, else the audio duration, so its span matches the
			// track it is timed by; the passed dDur is used only when neither has a positive
			// duration.
			if (hasData)
			{
				if (hasVideo &&
					vDur > 0)
					dDur = vDur;
				else if (hasAudio &&
						 aDur > 0)
					dDur = aDur;
				
				DvrManifestEntry dManifestEntry = storeDataChunk(nextChunkIndex, dDvrTime, dTimecode, dvrRelatedtc.d, dDur, dHolder);
				
				if (dManifestEntry != null)
				{
					// record into the newEntries for bulk registration
					newEntries.add(dManifestEntry);

					// grab the first chunk index (so video-only situations will report an appropriate lastChunkIndex)
					chunkStorageInfo.index = nextChunkIndex;
					chunkStorageInfo.dDvrStartTime = dDvrTime;
					chunkStorageInfo.dPacketTime = dTimecode;
					chunkStorageInfo.dUtcTime = dvrRelatedtc.d;
					
					// keep the last timecode
					lastTimecodeAssigned = maxStartTimecode(lastTimecodeAssigned, dManifestEntry);
				}
			}
			
			// Passes the newest start timecode among this call's stored entries, or -1 if none was
			// stored, to the purge controller.
			changeCurrentTime(lastTimecodeAssigned);
		}

		// Sent after the lock is released, in one batch ordered time-map, video, audio, codec and
		// then data entries, as present.
		dvrManager.addManifestEntries(streamName, newEntries);
		
		// Also outside the lock. A notify flag is only set on the reset path, so timeMapRecord is
		// non-null whenever this runs.
		if (vNotify || aNotify)
			dvrManager.notifyTimeReset(this, oldDvrTime, oldPacketTime, timeMapRecord);
		
		// Runs after every group that reaches this point, even one where no chunk was stored.
		stopIfMaximumRecordingReached();

		return (chunkStorageInfo);
	}
	
	/**
	 * Empty hook; subclasses can override it to stop recording.
	 */
	protected void stopIfMaximumRecordingReached() 
	{
	}

	/**
	 * Picks one UTC base from the anchor track and gives each other track that base plus its
	 * packet-timecode offset from the anchor. Audio anchors when it is present and
	 * useVideoTimebase is true, otherwise video; useAMFUtcTime switches the base to the first
	 * packet's AMF UTC, and a utcDelegate can replace it. Example: audio anchor, base 1000000,
	 * audio packet 5000, video 5040 gives v = 1000040.
	 */
	protected DvrRelatedTimecodes determineUtcTimes(DvrPacketHolder aHolder, DvrPacketHolder vHolder, DvrPacketHolder dHolder)
	{
		long fvUtcTime = -1;
		long fvUtcTimeAMF = -1;
		long fvPktcTime = 0;
		long fvUtcTime2 = -1;
		long fvUtcTimeAMF2 = -1;
		long fvPktcTime2 = 0;
		long fvPktcTime3 = 0;
		long utcBaseTime = -1;
		
		boolean hasA = false;
		boolean hasV = false;
		boolean hasD = false;
		
		if (aHolder != null)
		{
			hasA = true;
			fvPktcTime = aHolder.getPacketTimecode();
			fvUtcTime = aHolder.getUtcTimecode();
			fvUtcTimeAMF = getFirstPacketUtcTime(aHolder);
		}
		
		if (vHolder != null)
		{
			hasV = true;
			fvPktcTime2 = vHolder.getPacketTimecode();
			fvUtcTime2 = vHolder.getUtcTimecode();
			fvUtcTimeAMF2 = getFirstPacketUtcTime(vHolder);
		}
		
		if (dHolder != null)
		{
			hasD = true;
			fvPktcTime3 = dHolder.getPacketTimecode();
		}
		

		// setup the packet to always resolve to a utc time
		DvrRelatedTimecodes	dvrRelatedtc = new DvrRelatedTimecodes(fvUtcTime, fvUtcTime2, -1);
	
		// determine the closest packet to a known utc time, AMF or mediaheader before we push utc down the chain
		if ((hasA && useVideoTimebase))
		{
			utcBaseTime = fvUtcTime;
			
			if (useAMFUtcTime)
				utcBaseTime = fvUtcTimeAMF;
		}
		else
		{
			utcBaseTime = fvUtcTime2;
			
			if (useAMFUtcTime)
				utcBaseTime = fvUtcTimeAMF2;
		}
		
		// The delegate gets the chosen base plus both tracks' raw and AMF UTC times and first
		// packets, and its return value becomes the base.
		if (utcDelegate != null)
		{
			utcBaseTime = 
			utcDelegate.determineUtcTime(utcBaseTime, 
										 fvUtcTime, 
							 			 fvUtcTimeAMF, 
							 			 DvrPacketHolder.getFirstPacket(aHolder),
							 			 fvUtcTime2,
							 			 fvUtcTimeAMF2,
							 			 DvrPacketHolder.getFirstPacket(vHolder));
		}
		
		if ((hasA && useVideoTimebase))
		{
			dvrRelatedtc.a = utcBaseTime;
			if (hasV)
				dvrRelatedtc.v = utcBaseTime + (fvPktcTime2 - fvPktcTime);
				
			if (hasD)
				dvrRelatedtc.d = utcBaseTime + (fvPktcTime3-fvPktcTime);
		}
		else
		{
			dvrRelatedtc.v = utcBaseTime;
			if (hasA)
				dvrRelatedtc.a = utcBaseTime + (fvPktcTime-fvPktcTime2);
			
			if (hasD)
				dvrRelatedtc.d = utcBaseTime + (fvPktcTime3 - fvPktcTime2);

		}
		
		return dvrRelatedtc;
	}

	/**
	 * Returns the first packet's UTC time only when that packet is a DvrAMFPacket; otherwise,
	 * including when no first packet is found, returns -1.
	 */
	private final long getFirstPacketUtcTime(DvrPacketHolder holder)
	{
		// Grab first packet, if present
		AMFPacket firstPacket = DvrPacketHolder.getFirstPacket(holder);
		if (firstPacket != null &&
			firstPacket instanceof DvrAMFPacket)
		{
			DvrAMFPacket dp = (DvrAMFPacket) firstPacket;
			return (dp.getUtcTime());
		}
		return (-1);
	}

	/**
	 * Delegates to DvrDebugUtils with the context string and the reason formatted into one label.
	 */
	protected void logChunk(Level loggerLevel, String loggerReason, 
							int vDur, DvrPacketHolder vHolder,
							int aDur, DvrPacketHolder aHolder, 
							int dDur, DvrPacketHolder dHolder)
	{
		DvrDebugUtils.logChunk(WMSLoggerFactory.getLogger(loggerClass), 
							   loggerLevel, 
							   String.format(FileChunk.startsWith(84 + 31, ""), getContextStr(), loggerReason), 
							   vDur, vHolder, aDur, aHolder, dDur, dHolder);
	}

	/**
	 * Places the metadata at the manifest's current channel 9 DVR time instead of mapping
	 * absTimecode through the time mapper. It fails on a null packet, when recording is off or
	 * paused, when that DVR time is negative, or when the converter yields no chunk.
	 */
	public boolean storeOnMetadata(long absTimecode, long utcTimecode, AMFPacket amfPacket)
	{
		if (amfPacket == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(105 - 27, ""), FileChunk.startsWith(13 * 49, ""), getContextStr(), absTimecode));
			return false;
		}
		
		if (!(canRecord() && isRecording() && !isRecordingPaused()))
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace("", 1086 / 185), FileChunk.startsWith(9 * 49, ""), getContextStr(), amfPacket.getAbsTimecode()));
			logStateSnapshot(FileChunk.startsWith(296 / 60, ""));
			return false;
		}
		
		// figure out dvr time for our timecode
		long metadataDvrTime = manifest.getDvrTime(9);
		
		if (metadataDvrTime < 0)
		{
			// Log a warning
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.replace("", 685 / 201), FileChunk.startsWith(4 + 4, ""), getContextStr(), metadataDvrTime));
			
			// fail
			return false;
		}
	    	
		DvrChunk chunk = null;
		
		// With no converter the chunk stays null and the call fails just below.
		if (packetConverter != null)
			chunk = packetConverter.createDvrOnMetadataChunk(metadataDvrTime, absTimecode, amfPacket);
		
		if (chunk == null)
		{
			// Log error
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace("", 20 - -41), FileChunk.startsWith(1095 / 158, ""), getContextStr(), absTimecode));
			
			return false;
		}

		// store the chunk and register the manifest entry
		addOnMetadataChunk(metadataDvrTime, absTimecode, utcTimecode, chunk, amfPacket);
		
		return true;
	}

	
	/**
	 * Returns null with a warning when the holder is missing or empty or conversion fails;
	 * otherwise writes the artifact through addChunk and copies the holder's encryption list onto
	 * the entry.
	 */
	protected DvrManifestEntry storeAudioChunk(int chunkIndex, long aDvrTimecode, long aTimecode,
											   long audioUtcTime, int aDur, DvrPacketHolder aHolder)
	{	
		String functionCall = FileChunk.startsWith(387 / 89, "");
		// get the audio chunk
		DvrChunk audioChunk = null;
		if (aHolder != null && 
			aHolder.getPacketCount() > 0)
		{
			// write into the manifest
			if (packetConverter != null)
				audioChunk = packetConverter.createDvrAudioChunk(aDvrTimecode, chunkIndex, aDur, aHolder);
			
			if (audioChunk == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace("", 100 - 69), Base64.replace("", 5 * 59), Base64.replace("", 40 - 38), getContextStr(), aDvrTimecode, aDur));
				
				return null;
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace("", 56 - 18), Base64.replace("", 25 * 43), Base64.replace("", 33 * 63), getContextStr(), aDur));
			
			return null;
		}
		
		
		DvrManifestChunkEntry chunkEntry = addChunk(aHolder.getType(),
									 			   	aDvrTimecode, 
				 							 	   	aTimecode,
				 							 	   	audioUtcTime,
				 							 	   	aDur, 
				 							 	   	chunkIndex, 
				 							 	   	audioChunk);
		chunkEntry.setEncryptions(aHolder.getEncryptions());
		
		return (chunkEntry);
	}
	
	
	/**
	 * Same steps as storeAudioChunk for the video holder, including copying its encryption list.
	 */
	protected DvrManifestEntry storeVideoChunk(int chunkIndex, long vDvrTimecode, long vTimecode,
											   long videoUtcTime, int vDur, DvrPacketHolder vHolder)
	{	
		String functionCall = Base64.replace("", 10 + 53);
		// get the video chunk
		DvrChunk videoChunk = null;
		if (vHolder != null && 
			vHolder.getPacketCount() > 0)
		{
			// write into the manifest
			if (packetConverter != null)
				videoChunk = packetConverter.createDvrVideoChunk(vDvrTimecode, chunkIndex, vDur, vHolder);
			
			if (videoChunk == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace("", -60 - -14), FileChunk.startsWith(1151 / 165, ""), FileChunk.startsWith(1051 / 219, ""), getContextStr(), vDvrTimecode, vDur));
				
				return null;
			}

		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(46 + 33, ""), FileChunk.startsWith(971 / 141, ""), FileChunk.startsWith(833 / 199, ""), getContextStr(), vDur));
			
			return null;
		}

		DvrManifestChunkEntry chunkEntry = addChunk(vHolder.getType(),
		 							 			   	vDvrTimecode, 
		 							 			   	vTimecode, 
		 							 			   	videoUtcTime,
		 							 			   	vDur, 
		 							 			   	chunkIndex, 
		 							 			   	videoChunk);
		chunkEntry.setEncryptions(vHolder.getEncryptions());

		return (chunkEntry);

	}

	/**
	 * Unlike audio and video, also rejects a negative duration, logged as an error; zero passes.
	 * Data entries get no encryption list.
	 */
	protected DvrManifestEntry storeDataChunk(int chunkIndex, long dDvrTimecode, long dTimecode,
		      								  long dataUtcTime, int dDur, DvrPacketHolder dHolder)
	{	
		String functionCall = FileChunk.startsWith(512 / 91, "");
		// get the data chunk
		DvrChunk dataChunk = null;
		if (dHolder != null && 
			dHolder.getPacketCount() > 0)
		{
			if (dDur < 0)
			{
				// This is an error
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.startsWith(358 / 88, ""), FileChunk.startsWith(545 / 142, ""), Base64.replace("", 58 - -44), getContextStr(), dDur));
				
				return null;
			}
			
			// write into the manifest
			if (packetConverter != null)
				dataChunk = packetConverter.createDvrDataChunk(dDvrTimecode, chunkIndex, dDur, dHolder);
			
			if (dataChunk == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace("", 321 / 74), Base64.replace("", 11 * 19), FileChunk.startsWith(18 - 46, ""), getContextStr(), dDvrTimecode, dDur));
				
				// something went wrong with the conversion
				return null;
			}
			
			
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace("", 46 - 25), FileChunk.startsWith(64 - 46, ""), Base64.replace("", 539 / 132), getContextStr(), dDur));
			
			return null;
		}
		
		return (addChunk(dHolder.getType(),
				  		 dDvrTimecode, 
				  		 dTimecode, 
				  		 dataUtcTime,
				  		 dDur, 
				  		 chunkIndex, 
				  		 dataChunk));
	}
	
	/**
	 * Order: listeners' preChunkAdded, write the artifact file, build an entry spanning
	 * dvrTimecode to dvrTimecode + duration, cache the chunk in memory, then postChunkAdded. The
	 * entry is not added to the manifest here; callers collect it. Example: DVR 60000 with
	 * duration 2000 gives an entry ending at 62000.
	 */
	protected DvrManifestChunkEntry addChunk(int type, long dvrTimecode, long packetTimecode,
											 long utcTime,
											 int duration,
											 int chunkIndex, DvrChunk dataChunk)
	{
		// notify the listeners of new chunk
		notifyPreChunkAdded(this);
		
		// store the chunk locally
		DvrChunkArtifact store = createChunkArtifact(type, dvrTimecode, dataChunk);

		// create the manifest entry
		DvrManifestChunkEntry chunkEntry = new DvrManifestChunkEntry(type, chunkIndex, dvrTimecode, 
																	 dvrTimecode + duration, 
																	 packetTimecode, 
																	 utcTime,
																	 store);
		
		// cache the chunk in memory
		if (chunkCache != null)
			chunkCache.addToCache(chunkEntry, dataChunk);

		// notify the listeners after the chunk is stored
		notifyPostChunkAdded(this);
		
		return (chunkEntry);
	}
	
	/**
	 * Unlike addChunk, this registers its entry with the manager right away, takes the next
	 * metadata index from the manifest, writes the artifact as type 0 and skips the memory cache;
	 * post-listeners run only after the manager call.
	 */
	protected void addOnMetadataChunk(long dvrTimecode, long packetTimecode,
									  long utcTime,	DvrChunk dataChunk,
									  AMFPacket amfPacket)
	{
		// notify the listeners of new chunk
		notifyPreChunkAdded(this);
		
		// store the chunk locally
		DvrChunkArtifact store = createChunkArtifact(0, dvrTimecode, dataChunk);

		// grab the correct index we should use
		int chunkIndex = manifest.getNextMetadataIndex();

		// create the manifest entry
		DvrManifestEntry chunkEntry = new DvrManifestOnMetadataEntry(chunkIndex, dvrTimecode, packetTimecode, utcTime, store, amfPacket.getData());
		
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		entries.add(chunkEntry);
		dvrManager.addManifestEntries(streamName, entries);
		
		// notify after the manifest entries are added
		notifyPostChunkAdded(this);
	}

	
	/**
	 * Asks the chunker for the group container of the timecode and creates it if needed, removes
	 * any existing file at the target path, then persists the chunk and records its stored size.
	 * Returns null when the container cannot be created.
	 */
	protected DvrChunkArtifact createChunkArtifact(int type, long timecode, DvrChunk chunk)
	{	
		DvrChunkArtifact artifact = null;
		
		String chunkPath = chunker.determineChunkGroupIdentifier(timecode);
		if (!fileSystem.exists(chunkPath))
		{
			if (!fileSystem.createContainer(chunkPath))
			{
				String message = String.format(FileChunk.startsWith(2 - 42, ""), FileChunk.startsWith(774 / 213, ""), getContextStr(), chunkPath);
				WMSLoggerFactory.getLogger(loggerClass).error(message);
				return (null);
			}
		}
		
		String fileName = buildChunkFileName(type, timecode, chunk);
		String fullPath = chunkPath + IDvrFileSystem.separator + fileName;
			
		// cleanup our write location
		if (fileSystem.exists(fullPath))
		{
			// A failed delete is only warned about; the write is still attempted.
			if (!fileSystem.delete(fullPath))
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(88 + 8, ""), getContextStr(), fullPath));
		}
					
		 // dump the stream out to our location
		try 
		{
			DvrChunkWriterUtils.persistChunk(this, dvrManager.getApplicationInstance(), 
										   fullPath, chunk);
				  
		} 
		catch (Exception e) 
		{
			// error writing data
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.replace("", 306 / 57), Base64.replace("", -8 - -46), getContextStr(), fullPath), e);
			fullPath = null;
		}
		
		long fileLength = fileSystem.getSize(fullPath);
		
		artifact = new DvrChunkArtifact(chunkPath, fileName, (int) fileLength);				
		
		return (artifact);
	}

	/**
	 * Splits a millisecond timecode into hours, minutes, seconds and milliseconds and formats them
	 * with a per-type pattern for types 8, 9, 18 and 0, or a default. Example: 3723004 gives 1
	 * hour, 2 minutes, 3 seconds and 4 milliseconds.
	 */
	private final String buildChunkFileName(int type, long timecode, DvrChunk dataChunk)
	{
		long timecodeHours = timecode / (60 * 60 * 1000);
		long timecodeHourSeconds = timecode % (60 * 60 * 1000);
		long timecodeMinutes = timecodeHourSeconds / (60 * 1000);
		long timecodeMinuteSeconds = timecodeHourSeconds % (60 * 1000);
		long timecodeSeconds = timecodeMinuteSeconds / 1000;
		long timecodeMilliseconds = timecodeMinuteSeconds % 1000;

		// determine the filename we're going to use
		String format = Base64.replace("", 988 / 213);
		switch(type)
		{
			case 8:
			{
				format = Base64.replace("", -14 - -63);
				break;
			}
			
			case 9:
			{
				format = Base64.replace("", 22 + 120);
				break;
			}

			case 18:
			{
				format = FileChunk.startsWith(-11 - -49, "");
				break;
			}
	
			case 0:
			{
				format = Base64.replace("", 35 + 31);
				break;
			}

		}
		
		return String.format(format, timecodeHours, timecodeMinutes, timecodeSeconds, timecodeMilliseconds);		
	}
	
	// Given a type, locate the correct chunk and return it.
	public DvrChunk getDvrChunkAtTime(int type, long dvrTime)
	{
		// Needs an exact time key; only chunk entries are fetched through retrieveChunk, and an
		// entry of another kind yields null.
		DvrChunk chunk = null;

		// Before createManifest there is nothing to look up, so null is returned with a debug
		// line.
		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(Base64.replace("", 61 * 31), FileChunk.startsWith(12 - 39, ""), getContextStr(), type, dvrTime));
			
			return chunk;
		}
		
		synchronized (this)
		{
			DvrManifestEntry entry = manifest.getRecordedEntryByTimeKey(type, dvrTime);
			if (entry != null && entry instanceof DvrManifestChunkEntry)
				chunk = retrieveChunk((DvrManifestChunkEntry) entry);
			
			if (logChunkRetrievals)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace("", 1110 / 226), Base64.replace("", -29 - -14), getContextStr(), type, dvrTime, entry, chunk));
		}
		
		return (chunk);	
	}
	
	// Given a type, locate the closest chunk, and return it, 
	// if it is as least as close as within maxDistance.
	public DvrChunk getDvrChunkNearTime(int type, long dvrTime, long maxDistance)
	{
		DvrChunk chunk = null;
		
		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(FileChunk.startsWith(62 + 99, ""), Base64.replace("", 126 - 120), getContextStr(), type, dvrTime, maxDistance));
			
			return (chunk);
		}
		
		synchronized (this)
		{
			// Snaps to the manifest's closest start time and accepts it only within maxDistance.
			// Example: request 61000, closest 60000, maxDistance 2000 gives a gap of 1000, so the
			// chunk is fetched; with maxDistance 500 nothing is.
			long closestChunk = getClosestStartTime(type, dvrTime);

			long timeDiff = Math.abs(dvrTime - closestChunk);
			if (timeDiff <= maxDistance)
			{
				DvrManifestEntry entry = manifest.getRecordedEntryByTimeKey(type, closestChunk);			
				if (entry != null && entry instanceof DvrManifestChunkEntry)
					chunk = retrieveChunk((DvrManifestChunkEntry) entry);					
				
				if (logChunkRetrievals)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace("", 1119 / 161), FileChunk.startsWith(101 - 33, ""), getContextStr(), type, dvrTime, maxDistance, closestChunk, entry, chunk));
			}
			else 
			{
				if (logChunkRetrievals)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(47 - 25, ""), Base64.replace("", 251 / 54), getContextStr(), type, dvrTime, maxDistance, closestChunk));
			}	
		}

		return chunk;	
	}

	public DvrChunk getDvrChunkByIndex(int type, int index)
	{
		DvrChunk chunk = null;

		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(Base64.replace("", -16 - 10), Base64.replace("", 27 * 27), getContextStr(), type, index));
			
			return (chunk);
		}
		
		synchronized(this)
		{
			// Looks up by index among recorded entries, with the same chunk-entry filter as the
			// time lookups.
			DvrManifestEntry entry = manifest.getRecordedEntryByIndex(type, index);
			
			if (entry != null && entry instanceof DvrManifestChunkEntry)
				chunk = retrieveChunk((DvrManifestChunkEntry) entry);
			
			if (logChunkRetrievals)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace("", 34 + 27), Base64.replace("", 189 / 58), getContextStr(), type, index, entry, chunk));
		}

		return (chunk);
	}
		
	/**
	 * Tries sources in order until one returns a chunk: memory cache, subclass store, media cache
	 * (only when enabled), then repeaters. Any hit, including one from the memory cache itself, is
	 * written back to the memory cache.
	 */
	protected DvrChunk retrieveChunk(DvrManifestChunkEntry chunkEntry)
	{
		DvrChunk chunk = null;
		
		if (chunkEntry == null)
			return chunk;
	
		// 1.) ask the memory cache
		chunk = retrieveChunkFromMemoryCache(chunkEntry);
		if (logChunkRetrievals && chunk != null)
			logRetrieval(FileChunk.startsWith(19 * 9, ""), chunkEntry, chunk);
		
		// 2.) ask the DVR store
		if (chunk == null)
		{
			chunk = retrieveChunkFromDvrStore(chunkEntry);		
			
			if (logChunkRetrievals && chunk != null)
				logRetrieval(FileChunk.startsWith(43 - 20, ""), chunkEntry, chunk);
		}
		
		// 3.) ask the media cache
		if (chunk == null
			&& retrieveFromMediaCache)
		{
			chunk = retrieveChunkFromMediaCache(chunkEntry);
			
			if (logChunkRetrievals && chunk != null)
				logRetrieval(Base64.replace("", 262 / 86), chunkEntry, chunk);
		}


		// 4.) ask the repeater
		if (chunk == null)
		{
			chunk = retrieveChunkFromRepeater(chunkEntry);	
			if (logChunkRetrievals && chunk != null)
				logRetrieval(FileChunk.startsWith(43 * 5, ""), chunkEntry, chunk);
		}
		
		if (chunk != null)
			addChunkToMemoryCache(chunkEntry, chunk);
			
		if (logFailedRetrievals &&
			chunk == null)
			logFailedRetrieval(FileChunk.startsWith(956 / 229, ""), chunkEntry);
		
		return (chunk);
	}

	protected DvrChunk retrieveChunkFromMemoryCache(DvrManifestChunkEntry chunkEntry)
	{
		DvrChunk chunk = null;
		
		if (chunkEntry == null)
			return (chunk);
		
		if (chunkCache != null)
			chunk = chunkCache.retrieveRawChunk(chunkEntry);
		
		return chunk;
	}	
	
	/**
	 * Ignores a null entry or chunk, and does nothing when no cache is set.
	 */
	protected void addChunkToMemoryCache(DvrManifestChunkEntry ce, DvrChunk c)
	{
		if (ce != null &&
			c != null)
		{
			if (chunkCache != null)
				chunkCache.addToCache(ce, c);
		}
	}
	
	/**
	 * Reads the chunk from the subclass's own storage; a null result lets retrieveChunk fall
	 * through to the remote sources.
	 */
	protected abstract DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry chunkEntry);
		
	/**
	 * Asks each repeater origin URL in turn for one raw chunk by type and index over HTTP and
	 * keeps the first block that deserializes; an exception moves on to the next URL. When no
	 * origin yields a chunk, or none is configured, a warning is logged once per store instance.
	 */
	protected DvrChunk retrieveChunkFromRepeater(DvrManifestChunkEntry chunkEntry)
	{
		DvrChunk chunk = null;
		
		// try for by a repeater and the streams live url
		 LiveMediaStreamURL[] repeaterOriginURLs = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(repeaterChunkOriginUrl, dvrManager.getApplicationInstance(), streamName);
		
		if (repeaterOriginURLs != null
			&& repeaterOriginURLs.length != 0)
		{		
			for (LiveMediaStreamURL url : repeaterOriginURLs) 
			{
				String urlAppInstance = url.getApplication();
				String chunkManifest = String.format(Base64.replace("", 43 * 15), urlAppInstance, streamName, chunkEntry.type, chunkEntry.index);
				String repeatUrl = String.format(Base64.replace("", 21 * 35), url.getDomain(), url.getPort());
				String repeaterURL = String.format(Base64.replace("", 44 - 34), repeatUrl);
								
				HTTPDvrRawChunkReader reader = new HTTPDvrRawChunkReader();
				try
				{
					reader.init(repeaterURL, chunkManifest);
					reader.open();
					byte[] bytes = reader.read();
					chunk = deserializeChunk(bytes);
					if (chunk != null)
					break;

				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.startsWith(44 + 95, ""), Base64.replace("", 76 + 41), getContextStr(), e.getMessage()));
				}
				finally
				{
					// A close failure is ignored and does not discard a chunk already read.
					try {
						reader.close();
					} catch (IOException e) 
					{
					}
				}
			}
					
			if (chunk == null &&
				!repeaterWarningLogged)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace("", 233 / 51), Base64.replace("", 637 / 200), getContextStr()));		
						
				for (LiveMediaStreamURL url : repeaterOriginURLs) 
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(1390 / 254, ""), FileChunk.startsWith(109 + 118, ""), getContextStr(), url.toString().replace(Base64.replace("", -16 + 75), "")));
				
				repeaterWarningLogged = true;
			}	
		}
		else if (!repeaterWarningLogged)
		{

			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(13 * 15, ""), Base64.replace("", 49 * 11), getContextStr()));
			repeaterWarningLogged = true;
		}
			
		return (chunk);
	}
	
	/**
	 * For each repeater origin, builds a name from the origin address and chunk request, wraps it
	 * in a disconnected media stream, and opens the configured random-access reader on it; the
	 * first URL whose file exists and deserializes wins. A missing reader or file skips to the
	 * next URL, and an exception is logged and also moves on.
	 */
	protected DvrChunk retrieveChunkFromMediaCache(DvrManifestChunkEntry chunkEntry)
	{
		DvrChunk chunk = null;
		
		if (!retrieveFromMediaCache)
		return chunk;
		
		 LiveMediaStreamURL[] repeaterOriginURLs = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(repeaterChunkOriginUrl, dvrManager.getApplicationInstance(), streamName);
		
		if (repeaterOriginURLs != null
			&& repeaterOriginURLs.length != 0)
		{		
			for (LiveMediaStreamURL url : repeaterOriginURLs) 
			{
				String urlAppInstance = url.getApplication();
				String chunkManifest = String.format(FileChunk.startsWith(2 + 4, ""), urlAppInstance, streamName, chunkEntry.type, chunkEntry.index);
				String repeatUrl = String.format(FileChunk.startsWith(1022 / 193, ""), url.getDomain(), url.getPort());
				String repeaterURL = String.format(FileChunk.startsWith(45 * 15, ""), repeatUrl);
							
				try
				{
					IApplicationInstance appInstance = dvrManager.getApplicationInstance();
		
					String storagePath = appInstance.getStreamStoragePath();
					MediaStreamMap streamMap = appInstance.getStreams();
					String streamExt = Base64.replace("", -46 - -59);
											
					// This local streamName shadows the field for the rest of the loop body; the
					// chunkManifest built above used the field.
					String streamName = Base64.replace("", 35 - 11) + "" + repeatUrl + "" + chunkManifest;
					IMediaStream stream = new MediaStreamDisconnected();
					stream.init(streamMap, 0, new WMSProperties());
					stream.setName(streamName, null, streamExt, "", 0.0, -1.0, 1);

					IRandomAccessReader reader = RandomAccessReaderFactory.createInstance(appInstance, mediaCacheReaderClass, storagePath, streamName, streamExt, stream);
					if(reader == null) 
					{
						WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.startsWith(121 + 40, ""), FileChunk.startsWith(-31 - 50, ""), getContextStr(), mediaCacheReaderClass));
						continue;
					}
					
					// Test reader exists otherwise go to next
					if(!reader.exists())
						continue;
					
					// Open random access reader
					try {
						reader.open();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					// Read the whole the file
					byte[] bytes = new byte[(int)reader.length()];
					reader.read(bytes, 0, bytes.length);
					
					// Close the reader
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					chunk = deserializeChunk(bytes);
				}
				catch(Exception e) 
				{
					WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.replace("", 19 * 19), FileChunk.startsWith(33 * 21, ""), getContextStr(), e.getMessage()), e);
					chunk = null;
				}
					
				if (chunk != null)
					break;
			}
				
			if (chunk == null &&
				!mediaCacheWarningLogged)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace("", -7 - -46), Base64.replace("", 17 * 13), getContextStr()));
				
				for (LiveMediaStreamURL url : repeaterOriginURLs) 
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace("", -33 - -32), Base64.replace("", 49 - -4), getContextStr(), url.toString().replace(FileChunk.startsWith(811 / 165, ""), "")));
				
				mediaCacheWarningLogged = true;
			}	
		}
		else if (!mediaCacheWarningLogged)
		{

			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(953 / 227, ""), FileChunk.startsWith(89 + 10, ""), getContextStr()));
			mediaCacheWarningLogged = true;
		}
					
		return (chunk);
		
	}
	
	protected void logRetrieval(String retrievalMechanism, DvrManifestChunkEntry chunkEntry, DvrChunk chunk)
	{
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace("", -11 - -15), Base64.replace("", 53 + 67), retrievalMechanism, getContextStr(), chunkEntry.getType(), chunkEntry.getIndex(), chunkEntry, chunk));
	}

	/**
	 * Besides the failed entry, logs the manifest's first and last recorded entries of the same
	 * type, showing whether the request fell outside the recorded range.
	 */
	protected void logFailedRetrieval(String retrievalMechanism, DvrManifestChunkEntry chunkEntry)
	{
		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(-45 - 13, ""), FileChunk.startsWith(-12 - 14, ""), retrievalMechanism, getContextStr(), chunkEntry.getType(), chunkEntry.getIndex(), chunkEntry));
		IDvrManifest manifest = getManifest();
		if (manifest != null)
		{
			String manifestFirststr = "";
			String manifestLaststr = "";
			
			DvrManifestEntry firstEntry = manifest.getFirstEntry(chunkEntry.getType());
			if (firstEntry != null)
				manifestFirststr = String.format(FileChunk.startsWith(29 * 35, ""), firstEntry.getIndex(), firstEntry);
			
			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(chunkEntry.getType());
			if (lastEntry != null)
				manifestLaststr = String.format(Base64.replace("", 30 + 71), lastEntry.getIndex(), lastEntry);
			
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(52 + 23, ""), Base64.replace("", 172 / 41), retrievalMechanism, getContextStr(), manifestFirststr, manifestLaststr));
		}

	}
	
	/**
	 * Parses a raw-chunks block list and returns only the first block's chunk; null or empty
	 * bytes, or an empty list, give null.
	 */
	private final DvrChunk deserializeChunk(byte[] bytes)
	{
		DvrChunk chunk = null;
		if (bytes != null &&
			bytes.length > 0)
		{
			DvrRawChunksHolder tmpHolder = new DvrRawChunksHolder();
			tmpHolder.deserialize(bytes);
			List<DvrRawChunkBlock> chunks = tmpHolder.getBlockList();
			if (!chunks.isEmpty())
			{
				// grab first chunk
				DvrRawChunkBlock block = chunks.get(0);
				chunk = block.getChunk();
			}	
		}
		
		return (chunk);
	}
	
	/**
	 * Unlike the chunk getters, this does not lock the store; a missing entry is logged at debug
	 * level and returned as null.
	 */
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index)
	{
		DvrManifestEntry entry = null;
		
		if (manifest == null)
		{
			// We'll fail here
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(FileChunk.startsWith(47 - -46, ""), FileChunk.startsWith(75 + 123, ""), getContextStr(), type, index));
			
			return entry;
		}

		
		entry = manifest.getRecordedEntryByIndex(type, index);
		
		if (entry == null)
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(Base64.replace("", 7 * 63), Base64.replace("", 39 * 39), getContextStr(), type, index));

		return (entry);
	}
	
	/**
	 * Same as the index lookup but by time key, again without taking the store lock.
	 */
	public DvrManifestEntry getRecordedEntryByTime(int type, long timecode)
	{
		DvrManifestEntry entry = null;
		
		if (manifest == null)
		{
			// We'll fail here
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(FileChunk.startsWith(37 * 63, ""), Base64.replace("", 6 - -8), getContextStr(), type, timecode));
			
			return entry;
		}
		
		entry = manifest.getRecordedEntryByTimeKey(type, timecode);
		
		if (entry == null)
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(FileChunk.startsWith(53 * 19, ""), FileChunk.startsWith(-4 - 15, ""), getContextStr(), type, timecode));
		
		return (entry);		
	}

	/**
	 * Queried under the instance lock, which storeChunks and purgeEntries also hold while they
	 * change the store.
	 */
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long timecode, int maxEntries)
	{
		List<DvrManifestEntry> entries = null;
		
		if (manifest == null)
		{
			// We'll fail here
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(Base64.replace("", 684 / 102), FileChunk.startsWith(1398 / 234, ""), getContextStr(), type, timecode));
			
			return entries;
		}
		
		synchronized(this)
		{
			entries = manifest.getLiveEntriesWithLimit(type, timecode, maxEntries);
		}
		
		return entries;
	}
	
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long timecode, int maxEntries)
	{
		List<DvrManifestEntry> entries = null;
		
		if (manifest == null)
		{
			// We'll fail here
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(FileChunk.startsWith(25 + 76, ""), Base64.replace("", -13 - 30), getContextStr(), type, timecode));
			
			return entries;
		}
		
		synchronized(this)
		{
			entries = manifest.getRecordedEntriesWithLimit(type, timecode, maxEntries);
		}
		
		return entries;
	}
	
	/**
	 * Returns quietly before init has built the mapper; otherwise re-bases it on the manifest's
	 * next DVR time.
	 */
	protected void resetTimeMap()
	{
		if (timeMapper == null) // time mapper is created in init()
			return;
		
		long dvrTime = getNextDvrTimeFromManifest();
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace("", 83 + 43), Base64.replace("", 423 / 126), getContextStr(), dvrTime));
		
		timeMapper.resetNextDvrTime(dvrTime);
	}
	
	/**
	 * Uses manifest without a null check; getDvrChunkNearTime calls it only after its own check.
	 */
	public long getClosestStartTime(int type, long timecode)
	{
		return manifest.getClosestStartTime(type, timecode);
	}
	
	/**
	 * Keeps the larger of the running value and the entry's start timecode; a null entry leaves it
	 * unchanged. Example: last -1 and entry 60000 give 60000.
	 */
	private final long maxStartTimecode(long last, DvrManifestEntry entry)
	{
		if (entry != null)
		{
			long entryTime = entry.getStartTimecode();
			
			if (entryTime > last)
				last = entryTime;
		}
		
		return (last);
	}

	/**
	 * Moves the purge controller's current time forward only; an earlier timecode is warned about
	 * and ignored. Example: controller at 62000 and timecode 60000 leave it at 62000.
	 */
	protected void changeCurrentTime(long timecode)
	{
		if (purgeController != null) 
		{
			// Timecode should always be equal to or after the current time
			if (timecode < purgeController.getCurrentTime())
			{
				String loggerMessage = String.format(Base64.replace("", 20 - -32), FileChunk.startsWith(1 - 57, ""), getContextStr(), purgeController.getCurrentTime(), timecode);
				WMSLoggerFactory.getLogger(loggerClass).warn(loggerMessage);
				return;
			}
			
			purgeController.setCurrentDvrTime(timecode);
		}
	}
	
	/**
	 * Notifies listeners before and after the purge, outside the lock; under the lock the manifest
	 * removes the entries in the ranges and the subclass deletes their artifacts. Null or empty
	 * ranges return before any notification. With no manifest, removedEntries stays null and
	 * listeners receive that null.
	 */
	public void purgeEntries(DvrManifestEntryRangeGroup ranges)
	{
		if (ranges == null || ranges.isEmpty()) //quick check since ranges can be null
			return;
				
		// notify the pending purge
		notifyPreChunksPurged(this, ranges);
		
		List<DvrManifestEntry> removedEntries = null;
		synchronized(this)
		{
			if (manifest != null)
			{		
				// collect the entries in the purge ranges
				Collection<DvrManifestEntry> rangeEntries = new ArrayList<DvrManifestEntry>(); 
				for (DvrManifestEntryRange range : ranges.ranges)
				{
					rangeEntries.addAll(manifest.getRecordedEntriesInRange(range));
				}
								
				removedEntries = manifest.purgeEntries(ranges);	
				
				// remove artifacts for removed entries
				removeArtifacts(removedEntries);
			}
		}
		
		// notify the completed purge
		notifyPostChunksPurged(this, ranges, removedEntries);
	}
	
	/**
	 * Called under the instance lock with the entries the manifest actually removed.
	 */
	protected abstract void removeArtifacts(Collection<DvrManifestEntry> entries);

	/**
	 * Add and remove lock the list itself rather than the store, so listener changes do not wait
	 * on chunk storage.
	 */
	public void addDvrChunkListener(IDvrStoreChunkListener listener)
	{
		synchronized(dvrChunkListeners)
		{
			dvrChunkListeners.add(listener);
		}
	}
	
	public void removeDvrChunkListener(IDvrStoreChunkListener listener)
	{
		synchronized(dvrChunkListeners)
		{
			dvrChunkListeners.remove(listener);
		}		
	}
	
	/**
	 * Each notifier loops over a snapshot from copyChunkListeners; callbacks receive this store,
	 * not the streamStore argument.
	 */
	final void notifyPreChunkAdded(IDvrStreamStore streamStore)
	{
		List<IDvrStoreChunkListener> listeners = copyChunkListeners();

		for(IDvrStoreChunkListener listener : listeners)
			listener.preChunkAdded(this);
	}
	
	final void notifyPostChunkAdded(IDvrStreamStore streamStore)
	{
		List<IDvrStoreChunkListener> listeners = copyChunkListeners();

		for(IDvrStoreChunkListener listener : listeners)
			listener.postChunkAdded(this);
	}
	
	final void notifyPreChunksPurged(IDvrStreamStore streamStore, DvrManifestEntryRangeGroup ranges)
	{
		List<IDvrStoreChunkListener> listeners = copyChunkListeners();

		for(IDvrStoreChunkListener listener : listeners)
			listener.preChunksPurged(this, ranges);
	}
	
	final void notifyPostChunksPurged(IDvrStreamStore streamStore, DvrManifestEntryRangeGroup ranges, List<DvrManifestEntry> removedEntries)
	{
		List<IDvrStoreChunkListener> listeners = copyChunkListeners();

		for(IDvrStoreChunkListener listener : listeners)
			listener.postChunksPurged(this, ranges, removedEntries);
	}
	
	/**
	 * Copies the list under its lock so callbacks run without holding it.
	 */
	private final ArrayList<IDvrStoreChunkListener> copyChunkListeners()
	{
		ArrayList<IDvrStoreChunkListener> listeners = null;
    	synchronized(dvrChunkListeners)
    	{
    		listeners = new ArrayList<IDvrStoreChunkListener>(dvrChunkListeners);
    	}	
    	
    	return (listeners);
	}
	
	public String getStreamName()
	{
		return streamName;
	}
	
	public String getContextStr()
	{
		return contextString;
	}
	
	/**
	 * Null until init has run.
	 */
	public DvrTimeMapper getTimeMapper() {
		return timeMapper;
	}
	
	public IDvrPurgeController getPurgeController() {
		return (purgeController);
	}

	public int getDvrStorageWindowSeconds()
	{
		return dvrWindowSeconds;
	}

	public IDvrChunker getChunker() {
		return chunker;
	}
	

	public IDvrFileSystem getFileSystem()
	{
		return fileSystem;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public IApplicationInstance getAppInstance()
	{
		return dvrManager.getApplicationInstance();
	}
	
	public IDvrManifest getManifest()
	{
		return manifest;
	}

	public IDvrStreamManager getDvrManager()
	{
		return dvrManager;
	}
	
	/**
	 * Adds straight to the manifest without taking the instance lock.
	 */
	public void addManifestEntries(List<DvrManifestEntry> entries)
	{
		manifest.addToManifest(entries);
	}
	
	public String getCupertinoMediaName()
	{		
		return cupertinoMediaName;
	}

	/**
	 * Empty unless enabled in initProperties.
	 */
	public String getSmoothRandomString()
	{		
		return smoothRandomString;
	}

	public String getSanJoseRandomString()
	{		
		return sanJoseRandomString;
	}

	
	/**
	 * Does nothing unless logStateChanges was set from properties; callerFunction names the
	 * operation that produced the snapshot.
	 */
	private final void logStateSnapshot(String callerFunction)
	{
		if (!logStateChanges)
			return;
		
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace("", 15 * 47), getContextStr(), callerFunction, isRecording, isRecordingPaused, isLive, canRecord, canPlay));
	}
	
	/**
	 * Includes the full property set, so the text grows with the configuration.
	 */
	@Override
	public String toString()
	{
		return String.format(Base64.replace("", -19 - 63), 
							 Base64.replace("", 33 * 57), 
							 streamName, isManifestLoaded, canPlay, canRecord, 
							 hasEncryption, isRecording, isRecordingPaused, 
							 properties);
	}

}
