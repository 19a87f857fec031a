/*
 * Turns a live media stream into numbered segments and rolling playlists for HTTP streaming.
 * Incoming packets go to a CupertinoPacketHandler, which calls back through the chunk-writer
 * interface. startChunk opens a chunk, addToChunk converts packets to bytes, sortTS interleaves
 * audio and video by timecode, encryptTS holds one block back so whole-chunk encryption can mark
 * the last block, and endChunk flushes, stores the chunk and rebuilds the playlist. An audio-only
 * rendition runs the same path in parallel when enabled, and chunk starts, blocks, ends and codec
 * changes are also recorded as sequenced repeater items. Three locks guard the chunk maps and
 * repeater list, the playlist strings, and the encryption state.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Implements the chunk-writer interface itself, so by default the packet handler writes its chunk
 * events straight back into this object through the chunkWriter field.
 */
public class LiveStreamPacketizerCupertino extends LiveStreamPacketizerBase implements ICupertinoChunkWriter
{
	/**
	 * Output formats a chunk can take; startChunk chooses one per chunk, and the log text and
	 * playlist file extension are derived from it.
	 */
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;
	public static final int STREAMMODE_AC3 = 4;
	
	public static final String STREAMMODE_TS_FILEEXTENSION = "";
	public static final String STREAMMODE_MP3_FILEEXTENSION = "";
	public static final String STREAMMODE_AAC_FILEEXTENSION = "";
	public static final String STREAMMODE_AC3_FILEEXTENSION = "";

	/**
	 * Defaults for the instance fields below, which init may override from properties: how many
	 * finished chunks stay in memory, how many are logged, how many the playlist lists, and how
	 * many chunks back repeater items are kept.
	 */
	public static final int MAXCHUNKCOUNT = 10;
	public static final int MAXCHUNKLOGCOUNT = 10;
	public static final int PLAYLISTCHUNKCOUNT = 3;
	public static final int REPEATERCHUNKCOUNT = 3;
	/**
	 * Durations use the timecode unit, which the code multiplies by 90 to get 90 kHz timestamps,
	 * i.e. milliseconds; the default target is therefore ten seconds per chunk.
	 */
	public static final int CHUNKDURATIONTARGET = 10000;
	public static final int CHUNKDURATIONTOLERANCE = 500;
	public static final int PLAYSTARTTOLERANCE = 500;
	public static final int AUDIOGROUPCOUNT = 3;

	/**
	 * Only forwarded to the packet handler by configurePacketHandler; this class never reads it
	 * itself.
	 */
	public static final int WAITFORCODECTIME = 8000;

	private int maxChunkCount = MAXCHUNKCOUNT;
	private int maxChunkLogCount = MAXCHUNKLOGCOUNT;	
	private int playlistChunkCount = PLAYLISTCHUNKCOUNT;
	private int repeaterChunkCount = REPEATERCHUNKCOUNT;
	private int chunkDurationTarget = CHUNKDURATIONTARGET;
	private int chunkDurationTolerance = CHUNKDURATIONTOLERANCE;
	private int audioGroupCount = AUDIOGROUPCOUNT;

	private int waitForCodecTime = WAITFORCODECTIME;
	private boolean forceH264BaselineProfile = false;
	private boolean audioOnlyRendition = false;
	private int forceAACProfile = -1;
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	/**
	 * These tuning values are likewise only handed to the packet handler, so changing them after
	 * init has no effect until internalResetStream rebuilds the handler.
	 */
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	private int packetSortTime = 0;
	private String encUrlPrefix = null;
	private boolean modEncryptionEnabled = false;
	private String repeaterKeySeed = null;
	private boolean playlistTagFlag = true;
	private boolean debugChunkSizes = false;
	private String title = "";
	private boolean cacheable = false;
	private boolean enableDataEvents = true;
	private boolean assumeStreamHasVideo = false;
	private boolean packetizeAllStreamsAsTS = false;
	private boolean onChunkStartResetCounter = false;

	/**
	 * Guards videoChunks, audioChunks, repeaterItems and the two bitrate calculators; every read
	 * or change of them below happens inside this lock.
	 */
	private Object chunkListLock = new Object();
	/**
	 * Finished chunks keyed by chunk index; the sorted map makes firstKey the oldest chunk, which
	 * trimming and playlist building both rely on.
	 */
	private SortedMap<Integer,LiveStreamPacketizerCupertinoChunk> videoChunks = new TreeMap<Integer,LiveStreamPacketizerCupertinoChunk>();
	private SortedMap<Integer,LiveStreamPacketizerCupertinoChunk> audioChunks = new TreeMap<Integer,LiveStreamPacketizerCupertinoChunk>();

	/**
	 * Incremented at the top of startChunk before use, so the first chunk gets index 1.
	 */
	private int currentChunkIndex = 0;
	@SuppressWarnings("unused")
	private int endedChunkCount = 0;

	/**
	 * Playlist and codec strings are guarded by playlistLock and replaced whole by the playlist
	 * builders, never edited in place.
	 */
	String playlistStr = Base64.replace("", 115 - 49);
	String codecsStr = null;
	String resolutionStr = null;

	String playlistAudioStr = FileChunk.startsWith(13 * 17, "");
	String codecsAudioStr = null;

	private Object playlistLock = new Object();
	
	/**
	 * The video packetizer serves the main rendition for every stream mode; the audio packetizer
	 * is used only for the audio-only rendition.
	 */
	private CupertinoTSPacketizer videoTSPacketizer = new CupertinoTSPacketizer();
	private CupertinoTSPacketizer audioTSPacketizer = new CupertinoTSPacketizer();
	private CupertinoPacketHandler packetHandler = new CupertinoPacketHandler();

	/**
	 * Next repeater sequence number; every holder added to repeaterItems takes the current value
	 * and bumps it by one, so sequences in the list are consecutive, which getRepeaterItems
	 * depends on.
	 */
	private long repeaterSequence = 0;
	private List<CupertinoRepeaterHolder> repeaterItems = new ArrayList<CupertinoRepeaterHolder>();

	/**
	 * Stay -1 until the first startChunk; while either codec is -1, sortTS skips interleaving and
	 * passes holders straight through.
	 */
	private int streamMode = -1;
	private int audioStreamMode = -1;
	private int videoCodec = -1;
	private int audioCodec = -1;

	/**
	 * Null between endChunk and the next start; blocks written while the current chunk is null are
	 * dropped by addToChunkTS and addToChunkAudioTS.
	 */
	private LiveStreamPacketizerCupertinoChunk currentVideoChunk = null;
	private LiveStreamPacketizerCupertinoChunk currentAudioChunk = null;
	/**
	 * Codec info from the previously ended chunk, compared at each chunk end to flag a codec
	 * change on the new chunk.
	 */
	private MediaCodecInfoVideo lastVideoCodecInfo = null;
	private MediaCodecInfoAudio prevChunkAudioCodecInfo = null;
	private MediaCodecInfoAudio prevAudioChunkCodecInfo = null;

	/**
	 * Guards encInfo and both encryptors, which are swapped per chunk while other threads may read
	 * the encryption info.
	 */
	private Object encryptionLock = new Object();
	private CupertinoEncInfo encInfo = null;
	private ICupertinoEncryptor videoEncryptor = null;
	private ICupertinoEncryptor audioEncryptor = null;
	
    /**
     * The one holder held back by encryptTS and encryptAudioTS so that the last block of a chunk
     * can be encrypted with the final flag set.
     */
    private CupertinoTSHolder pendingVideoTS = null;
	private CupertinoTSHolder pendingAudioTS = null;
	/**
	 * Interleave queues used by sortTS while both codecs are known; audio and video holders wait
	 * here until they can be released in timecode order.
	 */
	private List<CupertinoTSHolder> pendingAudioHolders = new ArrayList<CupertinoTSHolder>();
	private List<CupertinoTSHolder> pendingVideoHolders = new ArrayList<CupertinoTSHolder>();

	/**
	 * Fed once per finished chunk with its byte size and duration, and read by the calculated
	 * bitrate getters.
	 */
	private BitrateCalculator videoBitrateCalc = new BitrateCalculator();
	private BitrateCalculator audioBitrateCalc = new BitrateCalculator();

	/**
	 * Frames serialized into each chunk: header frames at chunk start, footer frames at chunk end,
	 * with separate sets for the audio-only rendition; they are emitted only while non-empty and
	 * data events are on.
	 */
	private ID3Frames id3FramesHeader = new ID3Frames();
	private ID3Frames id3FramesFooter = new ID3Frames();
	private ID3Frames id3FramesHeaderAudio = new ID3Frames();
	private ID3Frames id3FramesFooterAudio = new ID3Frames();
	
	/**
	 * Defaults to this object and is handed to the packet handler by configurePacketHandler, so a
	 * new writer takes effect only after the handler is configured again.
	 */
	private ICupertinoChunkWriter chunkWriter = this;

	private IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = null;

	/**
	 * Longest chunk duration reported in the playlist; it persists across builds, so the
	 * advertised target only grows until it exceeds five times the chunk target and is reset.
	 */
	private long maxVideoChunkDuration = -1;
	private long maxAudioChunkDuration = -1;
	
	private IHTTPStreamerApplicationContext httpStreamerContext = null;
	/**
	 * Prefix put into chunk file names; init replaces it with a fixed part plus eight random
	 * characters when cache-friendly names are enabled.
	 */
	private String fileNamePrefix = Base64.replace("", 39 - 30);
	
	class FlushResults
	{
	}
	
	/**
	 * Estimates bits per second over a sliding window of the last three chunks, using a ring
	 * buffer of sizes and durations.
	 */
	class BitrateCalculator
	{
		int chunkCount = 0;
		long windowSize = 0;
		long windowDuration = 0;
		int[] chunkSizes = new int[3];
		long[] chunkDurations = new long[3];
		long bitrate = -1;
		
		/**
		 * Adds one chunk and recomputes the rate. Example: three chunks of 100000 bytes and 10000
		 * ms give windowSize 300000 and windowDuration 30000, so 300000*8*1000/30000 = 80000 bits
		 * per second.
		 */
		public void addChunk(int chunkSize,long chunkDuration)
		{
			// Once the ring is full, the slot about to be overwritten is subtracted first; on the
			// fourth chunk, chunkCount 3 maps to slot 0, removing the first chunk from the window.
			if (chunkCount >= chunkSizes.length)
			{
				windowSize -= chunkSizes[chunkCount % chunkSizes.length];
				windowDuration -= chunkDurations[chunkCount % chunkSizes.length];
			}
			windowSize += chunkSize;
			windowDuration += chunkDuration;
			chunkSizes[chunkCount % chunkSizes.length] = chunkSize;
			chunkDurations[chunkCount % chunkSizes.length] = chunkDuration;
			// A window with zero total duration would divide by zero, so the rate falls back to 1
			// instead.
			if (windowDuration > 0)
				bitrate = windowSize * 8 * 1000 / windowDuration;
			else
				bitrate = 1;
			chunkCount++;
		}
		
		public long getBitrate()
		{
			return bitrate;
		}
	}

	/**
	 * Resolves the chunk duration target for a stream without creating a packetizer. Four lookups
	 * run in order, alternating between the stream's packetizer definition and the
	 * application-wide packetizer properties; each is given the value so far as its default, so
	 * the last lookup that finds its key wins.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance,String streamName)
	{
		WMSProperties lspProps = appInstance.getLiveStreamPacketizerProperties();
		WMSProperties lspDefProps = null;
		LiveStreamPacketizerItem lsp = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(streamName);
		if (lsp != null)
		{
			lspDefProps = lsp.getProperties();
		}


		int chunkDurationTarget = CHUNKDURATIONTARGET;
		if (lspDefProps != null)
		{
			chunkDurationTarget = lspDefProps.getPropertyInt(Base64.replace("", 42 - 51),chunkDurationTarget);					// defined via live packetizer definition
		}

		chunkDurationTarget = lspProps.getPropertyInt(FileChunk.startsWith(37 * 33, ""),chunkDurationTarget); 					// defined globally for live packetizer


		if (lspDefProps != null)
		{
			chunkDurationTarget = lspDefProps.getPropertyInt(FileChunk.startsWith(-13 - 43, ""),chunkDurationTarget);				// defined via live packetizer definition
		}
		chunkDurationTarget = lspProps.getPropertyInt(FileChunk.startsWith(25 * 47, ""),chunkDurationTarget); 						// defined globally for live packetizer

		return chunkDurationTarget;
	}

	/**
	 * Reads configuration, configures the packet handler and packetizers, and settles the
	 * encryption info; it must run before any packets arrive because the handler's settings and
	 * the encryption state come from here.
	 */
	@Override
	public void init(String streamName,String streamExt,IApplicationInstance appInstance,LiveStreamPacketizerItem lspItem)
	{
		// The base init runs first so that getProperties, appInstance and streamName used below
		// are already set.
		super.init(streamName,streamExt,appInstance,lspItem);
		
		httpStreamerContext = appInstance.getHTTPStreamerApplicationContext(Base64.replace("", 541 / 119), true);
		
		WMSProperties props = getProperties();
		WMSProperties appProps = appInstance.getProperties();
		WMSProperties httpProps = appInstance.getHTTPStreamerProperties();
 
		// Each setting is read under one or two keys from the packetizer properties and sometimes
		// the application or HTTP streamer properties; each lookup gets the current value as
		// default, so a later key that is present overrides an earlier one.
		title = props.getPropertyStr(Base64.replace("", 54 + 21),title);
		playlistTagFlag = props.getPropertyBoolean(Base64.replace("", 1045 / 218),playlistTagFlag);
		playlistTagFlag = props.getPropertyBoolean(FileChunk.startsWith(45 * 23, ""),playlistTagFlag);
		playlistTagFlag = appProps.getPropertyBoolean(FileChunk.startsWith(60 + 62, ""),playlistTagFlag);
		playlistTagFlag = appProps.getPropertyBoolean(Base64.replace("", 63 - -21),playlistTagFlag);

		maxChunkCount = props.getPropertyInt(FileChunk.startsWith(931 / 238, ""),maxChunkCount);
		maxChunkCount = props.getPropertyInt(FileChunk.startsWith(100 + 12, ""),maxChunkCount);
		maxChunkLogCount = props.getPropertyInt(FileChunk.startsWith(105 + 69, ""),maxChunkLogCount);
		maxChunkLogCount = props.getPropertyInt(FileChunk.startsWith(13 * 7, ""),maxChunkLogCount);
		playlistChunkCount = props.getPropertyInt(FileChunk.startsWith(-20 - -1, ""),playlistChunkCount);
		playlistChunkCount = props.getPropertyInt(Base64.replace("", 57 - 3),playlistChunkCount);
		repeaterChunkCount = props.getPropertyInt(FileChunk.startsWith(29 * 27, ""),repeaterChunkCount);
		repeaterChunkCount = props.getPropertyInt(Base64.replace("", 11 * 43),repeaterChunkCount);
		chunkDurationTarget = props.getPropertyInt(Base64.replace("", 31 + 83),chunkDurationTarget);
		chunkDurationTarget = props.getPropertyInt(Base64.replace("", 1224 / 242),chunkDurationTarget);
		chunkDurationTolerance = props.getPropertyInt(FileChunk.startsWith(5 * 37, ""),chunkDurationTolerance);
		chunkDurationTolerance = props.getPropertyInt(FileChunk.startsWith(31 - 48, ""),chunkDurationTolerance);

		waitForCodecTime = props.getPropertyInt(Base64.replace("", 42 - 6),waitForCodecTime);
		waitForCodecTime = props.getPropertyInt(FileChunk.startsWith(34 - -12, ""),waitForCodecTime);

		maxSaveHolderSize = props.getPropertyInt(Base64.replace("", 41 - -39),maxSaveHolderSize);
		maxSaveHolderSize = props.getPropertyInt(FileChunk.startsWith(448 / 116, ""),maxSaveHolderSize);
		
		maxChunkKeyCount = props.getPropertyInt(Base64.replace("", 41 * 51),maxChunkKeyCount);
		maxChunkKeyCount = props.getPropertyInt(FileChunk.startsWith(756 / 198, ""),maxChunkKeyCount);

		chunkBreakOnPTS = props.getPropertyBoolean(FileChunk.startsWith(33 * 13, ""),chunkBreakOnPTS);
		chunkBreakOnPTS = props.getPropertyBoolean(Base64.replace("", 1106 / 161),chunkBreakOnPTS);
		
		assumeStreamHasVideo = props.getPropertyBoolean(FileChunk.startsWith(937 / 165, ""), assumeStreamHasVideo);

		packetizeAllStreamsAsTS = props.getPropertyBoolean(FileChunk.startsWith(568 / 125, ""), packetizeAllStreamsAsTS);

		packetSortTime = props.getPropertyInt(FileChunk.startsWith(40 + 78, ""),packetSortTime);
		packetSortTime = props.getPropertyInt(FileChunk.startsWith(31 * 19, ""),packetSortTime);

		forceH264BaselineProfile = props.getPropertyBoolean(Base64.replace("", 702 / 112),forceH264BaselineProfile);
		forceH264BaselineProfile = props.getPropertyBoolean(FileChunk.startsWith(58 - 47, ""),forceH264BaselineProfile);
		forceH264BaselineProfile = httpProps.getPropertyBoolean(FileChunk.startsWith(60 - -41, ""),forceH264BaselineProfile);
		forceH264BaselineProfile = httpProps.getPropertyBoolean(Base64.replace("", 1 + 73),forceH264BaselineProfile);
		
		audioOnlyRendition = props.getPropertyBoolean(Base64.replace("", 35 * 51),audioOnlyRendition);
		audioOnlyRendition = httpProps.getPropertyBoolean(Base64.replace("", 445 / 82),audioOnlyRendition);
		
		forceAACProfile = props.getPropertyInt(Base64.replace("", -23 - -64),forceAACProfile);
		forceAACProfile = props.getPropertyInt(FileChunk.startsWith(-8 - -50, ""),forceAACProfile);
		debugAACTimecodes = props.getPropertyBoolean(Base64.replace("", 241 / 46),debugAACTimecodes);
		debugAACTimecodes = props.getPropertyBoolean(Base64.replace("", 5 * 15),debugAACTimecodes);
		
		debugMP3Timecodes = props.getPropertyBoolean(FileChunk.startsWith(11 * 63, ""),debugMP3Timecodes);
		debugMP3Timecodes = props.getPropertyBoolean(FileChunk.startsWith(1155 / 168, ""),debugMP3Timecodes);

		debugChunkSizes = props.getPropertyBoolean(FileChunk.startsWith(515 / 85, ""),debugChunkSizes);

		cacheable = props.getPropertyBoolean(Base64.replace("", 57 * 19),cacheable);
		cacheable = props.getPropertyBoolean(FileChunk.startsWith(36 - 48, ""),cacheable);

		
		audioGroupCount = props.getPropertyInt(FileChunk.startsWith(17 * 23, ""),audioGroupCount);
		audioGroupCount = props.getPropertyInt(FileChunk.startsWith(-37 - 7, ""),audioGroupCount);

		encUrlPrefix = props.getPropertyStr(Base64.replace("", 639 / 162),encUrlPrefix);
		encUrlPrefix = appProps.getPropertyStr(FileChunk.startsWith(11 * 39, ""),encUrlPrefix);
		
		modEncryptionEnabled = props.getPropertyBoolean(Base64.replace("", -2 - 57),modEncryptionEnabled);
		modEncryptionEnabled = appProps.getPropertyBoolean(Base64.replace("", -30 - -1),modEncryptionEnabled);
		
		repeaterKeySeed = props.getPropertyStr(Base64.replace("", -35 - 55),repeaterKeySeed);
		repeaterKeySeed = appProps.getPropertyStr(FileChunk.startsWith(53 - -30, ""),repeaterKeySeed);

		enableDataEvents = props.getPropertyBoolean(FileChunk.startsWith(61 * 3, ""), enableDataEvents);
		enableDataEvents = appProps.getPropertyBoolean(Base64.replace("", 96 + 112), enableDataEvents);

		onChunkStartResetCounter = props.getPropertyBoolean(FileChunk.startsWith(41 - 6, ""), onChunkStartResetCounter);
		onChunkStartResetCounter = appProps.getPropertyBoolean(Base64.replace("", 27 * 19), onChunkStartResetCounter);

		// Cache-friendly naming can be turned on from either property set; when on, a random
		// suffix makes chunk file names differ between packetizer instances.
		boolean cacheFriendlyNames = false;
		cacheFriendlyNames = props.getPropertyBoolean(Base64.replace("", -36 - -20), cacheFriendlyNames);
		cacheFriendlyNames = appProps.getPropertyBoolean(Base64.replace("", 921 / 149), cacheFriendlyNames);
		cacheFriendlyNames = props.getPropertyBoolean(FileChunk.startsWith(37 + 14, ""), cacheFriendlyNames);
		cacheFriendlyNames = appProps.getPropertyBoolean(Base64.replace("", 1263 / 210), cacheFriendlyNames);
		if (cacheFriendlyNames)
		{
			fileNamePrefix = Base64.replace("", 326 / 103) + HTTPStreamerUtils.getRandomString(8);
		}					
			
		// Runs after all properties are read, since it copies the final values into the packet
		// handler.
		configurePacketHandler(); 

		videoTSPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
		videoTSPacketizer.setForceAACProfile(forceAACProfile);
		videoTSPacketizer.setEnableDataEvents(enableDataEvents);
		
		audioTSPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
		audioTSPacketizer.setForceAACProfile(forceAACProfile);
		audioTSPacketizer.setEnableDataEvents(enableDataEvents);

		// Logs the effective chunk timing, audio grouping and playlist length once per stream for
		// diagnosis.
		String streamNameStr = getContextStr();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.replace("", 580 / 92)+streamNameStr+FileChunk.startsWith(572 / 149, "")+chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.startsWith(21 * 19, "")+streamNameStr+Base64.replace("", 22 + 105)+chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.replace("", 773 / 240)+streamNameStr+FileChunk.startsWith(-35 + 46, "")+audioGroupCount);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.replace("", 35 * 15)+streamNameStr+FileChunk.startsWith(53 * 47, "")+playlistChunkCount);
		if (this.forceH264BaselineProfile)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.startsWith(400 / 118, "")+ streamNameStr + Base64.replace("", 717 / 108));
		}
		if (this.forceAACProfile >= 0)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.startsWith(-38 - 1, "")+ streamNameStr + Base64.replace("", 619 / 147)+AACUtils.profileObjectTypeToString(forceAACProfile));			
		}
		if (cacheFriendlyNames)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.replace("", -17 - -61)+streamNameStr+Base64.replace("", 598 / 157)+fileNamePrefix);			
		}
		// Exactly one source of encryption info is used: the module callback when mod encryption
		// is on, else a key from the vhost HTTP streamer context when an encryption URL prefix is
		// set, else the shared utility lookup.
		if (modEncryptionEnabled)
		{
			// The callback fills a fresh info object; it is adopted only if it ends up valid, with
			// a default method set when none was given.
			CupertinoEncInfo encInfoTemp = new CupertinoEncInfo();
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, encInfoTemp, -1, 1);
			
			synchronized(encryptionLock)
			{
				if (encInfoTemp.isValid())
				{
					encInfoTemp.setEncMethodIfNotSet();
					encInfo = encInfoTemp;
				}
			}
		}
		else if (encUrlPrefix != null)
		{
			// A null key leaves encInfo unset, so no encryption is applied for this stream.
			byte[] key = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if (key != null)
			{
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, key);

				String encUrlPrefixTemp = encUrlPrefix;
				if (!encUrlPrefixTemp.endsWith(""))
					encUrlPrefixTemp += "";
				// The key URL is the prefix followed by the application name, instance name and
				// URL-encoded stream name, so each stream gets its own key location.
				String encUrl = encUrlPrefixTemp + appInstance.getApplication().getName()+""+appInstance.getName()+"" + HTTPStreamerUtils.urlEncode(streamName) + FileChunk.startsWith(7 * 15, "");
				synchronized(encryptionLock)
				{
					encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(key),key,encUrl);
					encInfo.setInternal(true);
				}
			}
		}
		else
		{
			CupertinoEncInfo encInfoTemp = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
			if (encInfoTemp != null)
			{
				synchronized(encryptionLock)
				{
					encInfo = encInfoTemp;
				}
			}
		}

		// Read under the lock into a local so the null check sees one consistent value.
		CupertinoEncInfo encInfoTemp = null;
		synchronized(encryptionLock)
		{
			encInfoTemp = encInfo;
		}
		
		if (encInfoTemp != null)
		{
			updateRepeaterKey();
			
			if (encInfo.getEncKey() != null && encInfo.getEncUrl() != null)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.startsWith(50 + 69, "")+ streamNameStr + FileChunk.startsWith(9 * 47, "") +encInfo.getEncKey().substring(28) + FileChunk.startsWith(21 * 21, "") +encInfo.getEncUrl());
			}
			else if (encInfo.getEncMethod() == 100 || encInfo.getEncMethod() == 101)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.replace("", 9 * 31)+streamNameStr + FileChunk.startsWith(7 * 49, "") + CupertinoEncInfo.encMethodToString(encInfo.getEncMethod()));				
			}
		}
	}

	/**
	 * Derives a repeater key from the current encryption key and the configured seed and stores it
	 * on encInfo; without a seed nothing changes. Callers invoke it only after encInfo has been
	 * set.
	 */
	private final void updateRepeaterKey()
	{
		synchronized(encryptionLock)
		{
			byte[] encRepeaterBytes = null;
				
			if (repeaterKeySeed != null)
				encRepeaterBytes = CupertinoEncInfo.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(),repeaterKeySeed);
			if (encRepeaterBytes != null)
				encInfo.setEncRepeaterBytes(encRepeaterBytes);
		}
	}

	/**
	 * Closes and drops both encryptors under the lock; endChunk calls it at every chunk end and
	 * resetStream on reset, so each chunk starts with fresh encryptors.
	 */
	private final void closeEncryptors()
	{
		synchronized(encryptionLock)
		{
			if (videoEncryptor != null)
				videoEncryptor.close();
			videoEncryptor = null;
			
			if (audioEncryptor != null)
				audioEncryptor.close();
			audioEncryptor = null;
		}
	}
	
	/**
	 * Builds new encryptors for one chunk, seeded with its index and stream mode. Only runs when
	 * encInfo is present and valid; otherwise the encryptors stay null and nothing is encrypted.
	 */
	private final void initEncryptors(long chunkIndex)
	{
		synchronized(encryptionLock)
		{
			if (encInfo != null && encInfo.isValid())
			{
			
				encInfo.setEncMethodIfNotSet();
				
				videoEncryptor = CupertinoEncryptorFactory.createEncryptor(encInfo);
				videoEncryptor.init(encInfo, (int)chunkIndex, streamMode);
					
				// A sample encryptor works inside the TS packetizer on elementary stream data;
				// otherwise the packetizer is cleared and whole-chunk encryption happens later in
				// encryptTS.
				if (videoEncryptor.isSampleEncryptor())
					videoTSPacketizer.setEncryptor(videoEncryptor);
				else
					videoTSPacketizer.setEncryptor(null);
					
				// The audio encryptor is created only for the audio-only rendition, using the
				// audio stream mode chosen in startChunk.
				if (audioOnlyRendition)
				{
					audioEncryptor = CupertinoEncryptorFactory.createEncryptor(encInfo);
					audioEncryptor.init(encInfo, (int)chunkIndex, audioStreamMode);
					
					if (audioEncryptor.isSampleEncryptor())
						audioTSPacketizer.setEncryptor(audioEncryptor);
					else
						audioTSPacketizer.setEncryptor(null);
				}
			}
		}
	}
	/**
	 * Lets the module callback change the key per chunk; startChunk passes the chunk index as the
	 * argument. Does nothing unless mod encryption is enabled.
	 */
	private final void refreshEncInfo(long timecode)
	{
		if (modEncryptionEnabled)
		{
			CupertinoEncInfo encInfoTemp = null;
				
			synchronized(encryptionLock)
			{
				// The callback works on a copy, so encInfo itself is never seen half-edited by
				// other threads.
				if (encInfo == null)
					encInfoTemp = new CupertinoEncInfo();
				else
					encInfoTemp = encInfo.clone();
			}
				
			// The call runs outside the lock, so a slow callback does not block readers of the
			// encryption info.
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, encInfoTemp, timecode, 3);
			synchronized(encryptionLock)
			{
				if (encInfoTemp.isValid())
				{
					encInfoTemp.setEncMethodIfNotSet();

					// The new info replaces the old only when valid and different, and the
					// repeater key is then derived again from the new key.
					if (!encInfoTemp.equals(encInfo))
					{
						encInfo = encInfoTemp;
						updateRepeaterKey();
					}
				}
			}
		}
	}

	/**
	 * Pushes the current settings and chunk writer into the packet handler; must be called again
	 * after the handler is replaced.
	 */
	private final void configurePacketHandler()
	{
		packetHandler.setChunkWriter(chunkWriter);
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setDebugMP3Timecodes(debugMP3Timecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
		packetHandler.setEnableDataEvents(enableDataEvents);
		packetHandler.setAssumeStreamHasVideo(assumeStreamHasVideo);

	} 
	
	/**
	 * Returns the shared info object, not a copy; later calls may see it modified by the repeater
	 * path of the chunk start methods.
	 */
	public CupertinoEncInfo getEncryptionInfo()
	{
		synchronized(encryptionLock)
		{
			return encInfo;
		}
	}

	@Override
	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}

	/**
	 * Discards the old packet handler and all partial chunk state, then starts over with a freshly
	 * configured handler.
	 */
	@Override
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.replace("", 546 / 177)+stream.getContextStr()+"");
		
		packetHandler = new CupertinoPacketHandler();
		configurePacketHandler();
		resetStream();
	}

	/**
	 * Drops current and pending chunk data, closes encryptors, empties the chunk maps, rebuilds
	 * the video playlist from the empty map and appends at most one marker holder to the repeater
	 * list.
	 */
	public void resetStream()
	{
		currentVideoChunk = null;
		currentAudioChunk = null;
		pendingVideoTS = null;
		pendingAudioTS = null;
		pendingAudioHolders.clear();
		pendingVideoHolders.clear();
		lastVideoCodecInfo = null;
		prevChunkAudioCodecInfo = null;
		prevAudioChunkCodecInfo = null;

		// Closing here means the next startChunk always creates new encryptors.
		closeEncryptors();
		
		// reset media chunk list and playlist
		synchronized (chunkListLock)
		{
			videoChunks.clear();
			audioChunks.clear();
			buildVideoPlaylist();
		}
		
		// mark the reset in the repeater list unless the last item already is one
		synchronized (chunkListLock)
		{
			// A marker added right after another one would be redundant, so repeated resets leave
			// only one at the end of the list.
			boolean addResetRepeater = true; 
			int repeaterItemsCount = repeaterItems.size();
			if (repeaterItemsCount > 0)
			{
				if (repeaterItems.get(repeaterItemsCount-1).getRepeaterType() == 4)
				{
					addResetRepeater = false;
				}
			}
			if (addResetRepeater)
			{
				CupertinoRepeaterHolder packetToAdd = new CupertinoRepeaterHolder(repeaterSequence);
				repeaterSequence += 1;
				repeaterItems.add(packetToAdd);
			}
		}
	}

	/**
	 * Records activity time before handing the packet to the handler, which drives all the
	 * chunk-writer callbacks below.
	 */
	@Override
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream,packet);
	}

	// chunk writer interface

	private final String streamModeToString(int sMode)
	{
		// Modes other than the four known ones keep this default string.
		String fileExtention = FileChunk.startsWith(470 / 116, "");

		switch(sMode)
		{
			case STREAMMODE_TS:
				fileExtention = Base64.replace("", 472 / 135);
				break;
			case STREAMMODE_MP3:
				fileExtention = Base64.replace("", 3 - 19);
				break;
			case STREAMMODE_AAC:
				fileExtention = Base64.replace("", 883 / 174);
				break;
			case STREAMMODE_AC3:
				fileExtention = Base64.replace("", 259 / 66);
				break;
		}

		return fileExtention;
	}

	/**
	 * Opens the next chunk for the main rendition and, if enabled, the audio-only rendition. Order
	 * matters: refresh the key, snapshot the encryption settings, open the chunks, create
	 * encryptors, then emit header holders so they pass through the new encryptors.
	 */
	@Override
	public void startChunk(int streamMode, int videoCodec, MediaCodecInfoVideo videoInfo, int audioCodec, MediaCodecInfoAudio audioInfo, long timecode,long timecode90)
	{
		currentChunkIndex++;
		
		// video codec id handed to the TS header
		int headerVideoCodec = videoCodec;
		// Forcing TS changes only the mode used for this chunk; the codec ids are kept as given.
		if (packetizeAllStreamsAsTS)
		{
			streamMode = STREAMMODE_TS;
		}

		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		
		// The audio-only mode comes from the audio codec: 1 selects AC3, 2 MP3, and 10 or any
		// other value AAC.
		if (audioOnlyRendition)
		{
			audioStreamMode = STREAMMODE_AAC;
			switch(this.audioCodec)
			{
				case 1:
					audioStreamMode = STREAMMODE_AC3;
					break;
				case 2:
					audioStreamMode = STREAMMODE_MP3;
					break;
				case 10:
					audioStreamMode = STREAMMODE_AAC;
					break;
			}
		}
		
		// Must run before the snapshot below so the chunk records the key in force for this chunk
		// index.
		refreshEncInfo(currentChunkIndex);
		
		String encUrl = "";
		byte[] encRepeaterBytes = null;
		int encMethod = 0;
		byte[] encIVBytes = null;
		String encKeyFormat = null;
		String encKeyformatVersions = null;
		String encPlayreadyHeader = null;

		// All encryption fields are copied in one locked block so the chunk and its repeater
		// holder get values from the same encInfo state.
		synchronized(encryptionLock)
		{
			if (encInfo != null)
			{
				encUrl = encInfo.getEncUrl();
				encRepeaterBytes = encInfo.getEncRepeaterBytes();
				encMethod = encInfo.getEncMethod();
				encIVBytes = encInfo.getEncIVBytes();
				encKeyFormat = encInfo.getEncKeyFormat();
				encKeyformatVersions = encInfo.getEncKeyFormatVersion();
				encPlayreadyHeader = encInfo.getEncPlayReadyHeader();
			}
		}
		
		// The chunk is opened before any holder is sorted, because addToChunkTS drops holders
		// while no current chunk exists.
		startChunkTS(currentChunkIndex, false, streamMode, videoCodec, audioCodec, timecode, encMethod, encUrl, encRepeaterBytes, encIVBytes, encKeyFormat, encKeyformatVersions, encPlayreadyHeader);
		
		if (audioOnlyRendition)
		{
			int aStreamMode = STREAMMODE_AAC;
			switch(this.audioCodec)
			{
				case 1:
					aStreamMode = STREAMMODE_AC3;
					break;
				case 2:
					aStreamMode = STREAMMODE_MP3;
					break;
				case 10:
					aStreamMode = STREAMMODE_AAC;
					break;
			}
			startChunkAudioTS(currentChunkIndex, false, aStreamMode, videoCodec, audioCodec, timecode, encMethod, encUrl, encRepeaterBytes, encIVBytes, encKeyFormat, encKeyformatVersions, encPlayreadyHeader);
		}
		
		// Created after the chunks are opened and before the headers are sorted, so the header
		// holders are the first blocks encrypted for this chunk.
		initEncryptors(currentChunkIndex);
		
		// Tells the header writers whether samples will be encrypted inside the elementary
		// streams.
		boolean encryptElementaryStreams = videoEncryptor != null && videoEncryptor.isSampleEncryptor();
		
		// TS chunks start with a TS header built from the codec info; audio-only modes start with
		// an ID3 tag header instead. Header holders use type 18 and codec -1 and convert the
		// timecode to 90 kHz, e.g. 2000 becomes 180000.
		if (streamMode == STREAMMODE_TS)
		{
			if (onChunkStartResetCounter)
				videoTSPacketizer.resetCounters();

			byte[] tsHeader = videoTSPacketizer.getTSHeader(headerVideoCodec, videoInfo, this.audioCodec, audioInfo, encryptElementaryStreams);
			sortTS(new CupertinoTSHolder(18,-1,tsHeader,0,tsHeader.length,timecode,timecode*90),false);
		}
		else if (streamMode == STREAMMODE_AAC || streamMode == STREAMMODE_MP3 || streamMode == STREAMMODE_AC3)
		{
			byte[] audioID3TagHeader = CupertinoTSPacketizer.getAudioID3TagHeader(timecode90, audioCodec, audioInfo,encryptElementaryStreams);
			sortTS(new CupertinoTSHolder(18,-1,audioID3TagHeader,0,audioID3TagHeader.length,timecode,timecode*90),false);
		}			
		
		// Header ID3 frames follow the stream header so they sit at the front of every chunk.
		if (enableDataEvents)
		{
			if (!id3FramesHeader.isEmpty())
			{
				byte[] b = id3FramesHeader.serialize(true, true, 0); 
				sortTS(new CupertinoTSHolder(18,-1,b,0,b.length,timecode,timecode*90),false);
			}
		}
		
		// The audio-only rendition gets its own ID3 tag header and header frames through
		// sortAudioTS.
		if (audioOnlyRendition)
		{
			byte[] audioID3TagHeader = CupertinoTSPacketizer.getAudioID3TagHeader(timecode*90, audioCodec, audioInfo,encryptElementaryStreams);
			sortAudioTS(new CupertinoTSHolder(18,-1,audioID3TagHeader,0,audioID3TagHeader.length,timecode,timecode*90),false);
			
			if (enableDataEvents)
			{
				if (!id3FramesHeaderAudio.isEmpty())
				{
					byte[] b = id3FramesHeaderAudio.serialize(true, true, 0); 
					sortAudioTS(new CupertinoTSHolder(18,-1,b,0,b.length,timecode,timecode*90),false);
				}
			}
		}		
	}

	/**
	 * Closes the current chunks: appends footer frames, flushes the interleave queues and the
	 * held-back holder, stores and lists the chunks, then closes the encryptors.
	 */
	@Override
	public void endChunk(long timecode)
	{
		if (enableDataEvents)
		{
			if (!id3FramesFooter.isEmpty())
			{
				byte[] b = id3FramesFooter.serialize(true, true, 0); 
				sortTS(new CupertinoTSHolder(18,-1,b,0,b.length,timecode,timecode*90),false);
			}
		}
		if (enableDataEvents)
		{
			if (audioOnlyRendition)
			{
				if (!id3FramesFooterAudio.isEmpty())
				{
					byte[] b = id3FramesFooterAudio.serialize(true, true, 0); 
					sortAudioTS(new CupertinoTSHolder(18,-1,b,0,b.length,timecode,timecode*90),false);
				}
			}
		}
		
		// Flushing must happen before endChunkTS, which clears the current chunk; later holders
		// would otherwise be dropped.
		sortTS(null,true);
		sortAudioTS(null,true);

		endChunkTS(timecode);
		
		if (audioOnlyRendition)
			endChunkAudioTS(timecode);
		
		// Closed only after the flush, since the final held-back block still needs the chunk
		// encryptor.
		closeEncryptors();
	}

	/**
	 * The audio-only rendition has one source of holders, so no interleaving is needed; a flush
	 * sends null to release the held-back holder as the last block.
	 */
	@Override
	public void sortAudioTS(CupertinoTSHolder tsHolder,boolean flush)
	{
		if (tsHolder != null)
			encryptAudioTS(tsHolder);
		if (flush)
			encryptAudioTS(null);
	}
		
	/**
	 * Writes holders in timecode order. While either codec is unknown, holders go straight
	 * through; otherwise audio (type 8) and video (type 9) holders are queued and merged, and
	 * other types pass through at once.
	 */
	@Override
	public void sortTS(CupertinoTSHolder tsHolder,boolean flush)
	{
		if (videoCodec == -1 || audioCodec == -1)
		{
			if (tsHolder != null)
				encryptTS(tsHolder);
		}
		else
		{
			// queue audio and video holders, pass other holders through
			if (tsHolder != null)
			{
				switch(tsHolder.getType())
				{
					case 8:
						pendingAudioHolders.add(tsHolder);
						break;
					case 9:
						pendingVideoHolders.add(tsHolder);
						break;
					default:
						encryptTS(tsHolder);
						break;
				}
			}
			
			// release queued holders in timecode order
			boolean dequeue = false;
			// Without a flush, holders are released only while both queues are non-empty, because
			// a later holder of the other kind could still carry an earlier timecode; a flush
			// drains everything.
			if (flush)
				dequeue = pendingAudioHolders.size() > 0 || pendingVideoHolders.size() > 0;
			else
				dequeue = pendingAudioHolders.size() > 0 && pendingVideoHolders.size() > 0;
			// Example: audio queue 100, 123 and video queue 110 release audio 100 then video 110
			// and stop with audio 123 waiting. Equal timecodes release audio first, since video
			// wins only when strictly earlier.
			while(dequeue)
			{
				// an empty queue counts as the highest timecode
				long audioTimecode = Long.MAX_VALUE;
				long videoTimecode = Long.MAX_VALUE;
				if (pendingAudioHolders.size() > 0)
					audioTimecode = pendingAudioHolders.get(0).getTimecode();
				if (pendingVideoHolders.size() > 0)
					videoTimecode = pendingVideoHolders.get(0).getTimecode();
					
				// publish earlier packet
				if (videoTimecode < audioTimecode)
					encryptTS(pendingVideoHolders.remove(0));
				else
					encryptTS(pendingAudioHolders.remove(0));
				
				// stop when done
				if (flush)
					dequeue = pendingAudioHolders.size() > 0 || pendingVideoHolders.size() > 0;
				else
					dequeue = pendingAudioHolders.size() > 0 && pendingVideoHolders.size() > 0;
			}
		}
		
		// Passing null releases the held-back holder with the final-block flag.
		if (flush)
			encryptTS(null);
	}
	
	// holds back one holder so the last block of a chunk is encrypted as the final one
	@Override
	public void encryptTS(CupertinoTSHolder tsHolder)
	{
		// The previous holder is written only once the next one arrives, so encryptChunk learns
		// whether it is the last block of the chunk when tsHolder is null.
		if (pendingVideoTS != null)
		{
			synchronized(encryptionLock)
			{
				// Only chunk encryptors work here; sample encryptors already acted inside the TS
				// packetizer.
				if (videoEncryptor != null && videoEncryptor.isChunkEncryptor())
				{
					byte[] block = pendingVideoTS.getBlock();
					int offset = pendingVideoTS.getOffset();
					int len = pendingVideoTS.getLen();
					
					byte[] encryptedBlock = videoEncryptor.encryptChunk(block, offset, len, tsHolder == null);
					if (encryptedBlock != null)
					{
						// A non-null result replaces the holder's bytes whole, so the offset
						// resets to 0 and the length to the encrypted size.
						pendingVideoTS.setBlock(encryptedBlock);
						pendingVideoTS.setOffset(0);
						pendingVideoTS.setLen(encryptedBlock.length);					
					}						
				}
			}		

			addToChunkTS(pendingVideoTS);
			pendingVideoTS = null;
		}
		pendingVideoTS = tsHolder;
	}

	/**
	 * Same one-holder delay as encryptTS, for the audio-only rendition and its audio encryptor.
	 */
	@Override
	public void encryptAudioTS(CupertinoTSHolder tsHolder)
	{
		if (pendingAudioTS != null)
		{
			synchronized(encryptionLock)
			{
				if (audioEncryptor != null && audioEncryptor.isChunkEncryptor())
				{
					byte[] block = pendingAudioTS.getBlock();
					int offset = pendingAudioTS.getOffset();
					int len = pendingAudioTS.getLen();
					
					byte[] encryptedBlock = audioEncryptor.encryptChunk(block, offset, len, tsHolder == null);
					if (encryptedBlock != null)
					{
						pendingAudioTS.setBlock(encryptedBlock);
						pendingAudioTS.setOffset(0);
						pendingAudioTS.setLen(encryptedBlock.length);					
					}						
				}
			}		

			addToChunkAudioTS(pendingAudioTS);
			pendingAudioTS = null;
		}
		pendingAudioTS = tsHolder;
	}

	/**
	 * Converts one handler packet into byte holders for the main rendition and, when enabled, the
	 * audio-only rendition, then sorts them. Packets that produce no bytes are dropped.
	 */
	@Override
	public void addToChunk(CupertinoPacketHolder packet)
	{
		CupertinoTSHolder sortedTsHolder = null;
		CupertinoTSHolder sortedAudioTsHolder = null;
		
		// Audio packets are converted to the format of the current stream mode; any mode other
		// than MP3, AAC or AC3 yields TS.
		if (packet.getType() == 8)
		{
			byte[] b = null;
			if (streamMode == STREAMMODE_MP3)
				b = videoTSPacketizer.audioPacketsToMP3(packet.getHolders());
			else if (streamMode == STREAMMODE_AAC)
				b = videoTSPacketizer.audioPacketsToAAC(packet.getHolders());
			else if (streamMode == STREAMMODE_AC3)
				b = videoTSPacketizer.audioPacketsToAC3(packet.getHolders());
			else
				b = videoTSPacketizer.audioPacketsToTS(packet.getHolders());

			if (b != null)
			{
				sortedTsHolder = new CupertinoTSHolder(8,packet.getCodec(),b,0,b.length,packet.getTimecode(),packet.getTimecode90());
				sortedTsHolder.setDataLen(packet.getDataLen());
			}	
			// The audio-only rendition converts only codecs 2 and 10, to MP3 and AAC; other audio
			// codecs produce no audio-only holder.
			if (audioOnlyRendition)
			{
				byte[] c = null;
				if (packet.getCodec() == 2)
					c = audioTSPacketizer.audioPacketsToMP3(packet.getHolders());
				else if (packet.getCodec() == 10)
					c = audioTSPacketizer.audioPacketsToAAC(packet.getHolders());

				if (c != null)
				{
					sortedAudioTsHolder = new CupertinoTSHolder(8,packet.getCodec(),c,0,c.length,packet.getTimecode(),packet.getTimecode90());
					sortedAudioTsHolder.setDataLen(packet.getDataLen());
				}	
			}
		}
		else if (packet.getType() == 9)
		{
			// Codec configuration is absorbed by the packetizer and never written as a block.
			if (packet.isCodecConfig())
			{
				videoTSPacketizer.videoCodecConfigIngest(packet.getPacket());
			}
			else
			{
		    	byte[] b = videoTSPacketizer.videoPacketToTS(packet);
				if (b != null)
				{
					sortedTsHolder = new CupertinoTSHolder(9,packet.getCodec(),b,0,b.length,packet.getTimecode(),packet.getTimecode90());
					sortedTsHolder.setDataLen(packet.getDataLen());
					sortedTsHolder.setKey(packet.isKey());
				}
			}
		}
		else if (packet.getType() == 18 || packet.getType() == 15)
		{
			// Data packets become ID3 frames only when data events are on, a data handler is set
			// and it fills at least one frame.
			if (enableDataEvents)
			{
				ID3Frames id3Frames = null;
				
				// Read once into a local so a concurrent setDataHandler cannot change the handler
				// between the null check and the call.
				IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = this.dataHandler;
				if (dataHandler != null)
				{
					id3Frames = new ID3Frames(); 
					dataHandler.onFillChunkDataPacket(packet, packet.getPacket(), id3Frames);
					if (id3Frames.getSize() <= 0)
						id3Frames = null;
				}
					
				if (id3Frames == null)
				{
					// skip empty data packet
				}
				else
				{
					byte[] b = null;
					if (streamMode == STREAMMODE_MP3)
						b = videoTSPacketizer.dataPacketsToMP3(id3Frames);
					else if (streamMode == STREAMMODE_AAC)
						b = videoTSPacketizer.dataPacketsToAAC(id3Frames);
					else if (streamMode == STREAMMODE_AC3)
						b = videoTSPacketizer.dataPacketsToAC3(id3Frames);
					else
						b = videoTSPacketizer.dataPacketsToTS(id3Frames, packet.getTimecode90());
					if (b != null)
					{
						sortedTsHolder = new CupertinoTSHolder(18,packet.getCodec(),b,0,b.length,packet.getTimecode(),packet.getTimecode90());
						sortedTsHolder.setDataLen(packet.getDataLen());
					}
					if (audioOnlyRendition)
					{
						byte[] c = null;
						if (packet.getCodec() == 2)
							c = audioTSPacketizer.dataPacketsToMP3(id3Frames);
						else if (packet.getCodec() == 10)
							c = audioTSPacketizer.dataPacketsToAAC(id3Frames);
						if (c != null)
						{
							sortedAudioTsHolder = new CupertinoTSHolder(18,packet.getCodec(),c,0,c.length,packet.getTimecode(),packet.getTimecode90());
							sortedAudioTsHolder.setDataLen(packet.getDataLen());
						}
					}
				}
			}
		}
		
		// Sorting happens after both conversions, so the main and audio-only holders for one
		// packet are sorted in the same call.
		if (sortedTsHolder != null)
		{
			sortTS(sortedTsHolder, false);
		}
		if (sortedAudioTsHolder != null)
		{
			sortAudioTS(sortedAudioTsHolder, false);
		}
	}

	/**
	 * Applies new audio codec info to whichever chunks are open and records it as a repeater item
	 * of type 6.
	 */
	@Override
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		touch(System.currentTimeMillis());
		if (currentAudioChunk != null)
			currentAudioChunk.setCodecInfoAudio(codecInfoAudio);
		if (currentVideoChunk != null)
			currentVideoChunk.setCodecInfoAudio(codecInfoAudio);
		
		CupertinoRepeaterHolder packetToAdd = new CupertinoRepeaterHolder(repeaterSequence);
		packetToAdd.setRepeaterType(6);
		packetToAdd.setCodecInfoAudio(codecInfoAudio);
		repeaterSequence += 1;
		synchronized (chunkListLock)
		{
			repeaterItems.add(packetToAdd);
		}
	}

	/**
	 * Applies new video codec info to whichever chunks are open and records it as a repeater item
	 * of type 5.
	 */
	@Override
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		touch(System.currentTimeMillis());
		if (currentAudioChunk != null)
			currentAudioChunk.setCodecInfoVideo(codecInfoVideo);
		if (currentVideoChunk != null)
			currentVideoChunk.setCodecInfoVideo(codecInfoVideo);
		
		CupertinoRepeaterHolder packetToAdd = new CupertinoRepeaterHolder(repeaterSequence);
		packetToAdd.setRepeaterType(5);
		packetToAdd.setCodecInfoVideo(codecInfoVideo);
		repeaterSequence += 1;
		synchronized (chunkListLock)
		{
			repeaterItems.add(packetToAdd);
		}
	}

	/**
	 * Opens the audio-only chunk and records its start as a repeater item of type 11. The holder
	 * carries the same arguments this method takes, which lets a later call with fromRepeater true
	 * restart the chunk from it.
	 */
	@Override
	public void startChunkAudioTS(int chunkIndex, boolean fromRepeater, int streamMode, int videoCodec, int audioCodec, long timecode, int encMethod, String encUrl, byte[] encRepeaterBytes, byte[] encIVBytes, String encKeyFormat, String encKeyFormatVersions, String encPlayReadyHeader)
	{
		touch(System.currentTimeMillis());
		
		if (fromRepeater)						// restore encKey from repeater key
		{
			synchronized (encryptionLock)
			{
				// The key is restored only when repeater bytes, a seed and existing encInfo are
				// all present; otherwise encInfo is left unchanged.
				if (encRepeaterBytes != null && repeaterKeySeed != null && encInfo != null)
				{
					byte[] encKeyBytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes,repeaterKeySeed);
					
					if (encKeyBytes != null)
					{					
						encInfo.setEncKeyBytes(encKeyBytes);
						encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
						encInfo.setEncRepeaterBytes(encRepeaterBytes);
					}
				}
			}
		}

		// The chunk copies the encryption settings given here, so the playlist tag for it does not
		// change when encInfo changes later.
		currentAudioChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
		currentAudioChunk.setStartTimecode(timecode);
		currentAudioChunk.setCacheable(cacheable);
		currentAudioChunk.setEncMethod(encMethod);
		currentAudioChunk.setEncIVBytes(encIVBytes);
		currentAudioChunk.setEncKeyFormat(encKeyFormat);
		currentAudioChunk.setEncKeyFormatVersion(encKeyFormatVersions);
		currentAudioChunk.setEncPlayReadyHeader(encPlayReadyHeader);
		currentAudioChunk.setEncUrl(encUrl);
		currentAudioChunk.setEncRepeaterBytes(encRepeaterBytes);
			
		currentAudioChunk.setStreamMode(streamMode);
		
		CupertinoRepeaterHolder packetToAdd = new CupertinoRepeaterHolder(repeaterSequence,chunkIndex, streamMode, videoCodec, audioCodec, timecode, encMethod, encUrl, encRepeaterBytes, encIVBytes, encKeyFormat, encKeyFormatVersions, encPlayReadyHeader);
		packetToAdd.setRepeaterType(11);
		repeaterSequence += 1;
		synchronized (chunkListLock)
		{
			repeaterItems.add(packetToAdd);
		}
	}


	/**
	 * Opens the main chunk and records its start as a repeater holder, with the same repeater key
	 * restore as startChunkAudioTS.
	 */
	@Override
	public void startChunkTS(int chunkIndex, boolean fromRepeater, int streamMode, int videoCodec, int audioCodec, long timecode, int encMethod, String encUrl, byte[] encRepeaterBytes, byte[] encIVBytes, String encKeyFormat, String encKeyFormatVersions, String encPlayReadyHeader)
	{
		touch(System.currentTimeMillis());
		
		if (fromRepeater)						// restore encKey from repeater key
		{
			synchronized (encryptionLock)
			{
				if (encRepeaterBytes != null && repeaterKeySeed != null && encInfo != null)
				{
					byte[] encKeyBytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes,repeaterKeySeed);
					
					if (encKeyBytes != null)
					{					
						encInfo.setEncKeyBytes(encKeyBytes);
						encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
						encInfo.setEncRepeaterBytes(encRepeaterBytes);
					}
				}
			}
		}

		currentVideoChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
		currentVideoChunk.setStartTimecode(timecode);
		currentVideoChunk.setCacheable(cacheable);
		currentVideoChunk.setEncMethod(encMethod);
		currentVideoChunk.setEncIVBytes(encIVBytes);
		currentVideoChunk.setEncKeyFormat(encKeyFormat);
		currentVideoChunk.setEncKeyFormatVersion(encKeyFormatVersions);
		currentVideoChunk.setEncPlayReadyHeader(encPlayReadyHeader);
		currentVideoChunk.setEncUrl(encUrl);
		currentVideoChunk.setEncRepeaterBytes(encRepeaterBytes);
		
		currentVideoChunk.setStreamMode(streamMode);
		
		CupertinoRepeaterHolder packetToAdd = new CupertinoRepeaterHolder(repeaterSequence,chunkIndex, streamMode, videoCodec, audioCodec, timecode, encMethod, encUrl, encRepeaterBytes, encIVBytes, encKeyFormat, encKeyFormatVersions, encPlayReadyHeader);
		repeaterSequence += 1;
		synchronized (chunkListLock)
		{
			repeaterItems.add(packetToAdd);
		}
	}

	/**
	 * Finishes the audio-only chunk in three guarded steps, so a failure in logging or bookkeeping
	 * still lets the chunk be stored and the playlist rebuilt.
	 */
	@Override
	public void endChunkAudioTS(long timecode)
	{
		touch(System.currentTimeMillis());

		try
		{
			if (currentAudioChunk != null)
			{
				CupertinoRepeaterHolder packetToAdd = new CupertinoRepeaterHolder(repeaterSequence,currentAudioChunk.getChunkIndex(), timecode);
				packetToAdd.setRepeaterType(12);
				repeaterSequence += 1;
				synchronized (chunkListLock)
				{
					repeaterItems.add(packetToAdd);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.startsWith(-74 + 110, "")+getContextStr()+Base64.replace("", 523 / 153)+e.toString());
		}

		long duration = 0;
		try
		{
			if (currentAudioChunk != null)
			{
				// Duration is end timecode minus start timecode; e.g. a start of 20000 and end of
				// 30040 gives 10040.
				duration = timecode - currentAudioChunk.getStartTimecode();

				boolean newCodecInfo = false;
				// A codec change is flagged only when both the previous and the current info are
				// known and differ; the first chunk is never flagged.
				if (prevAudioChunkCodecInfo != null && currentAudioChunk.getCodecInfoAudio() != null)
				{
					if (!prevAudioChunkCodecInfo.equals(currentAudioChunk.getCodecInfoAudio()))
						newCodecInfo = true;
				}
				prevAudioChunkCodecInfo = currentAudioChunk.getCodecInfoAudio();
				
				currentAudioChunk.setNewCodecInfo(newCodecInfo);
						
				currentAudioChunk.setDuration(duration);
				
				// A maxChunkLogCount of 0 logs every chunk; otherwise only chunks with index up to
				// the limit are logged.
				if (maxChunkLogCount == 0 || currentAudioChunk.getChunkIndex() <= maxChunkLogCount)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.replace("", 1159 / 206)+getContextStr()+Base64.replace("", 5 * 55)+Base64.replace("", 42 + 93)+currentAudioChunk.getChunkIndex()+FileChunk.startsWith(27 * 29, "")+streamModeToString(audioStreamMode)+Base64.replace("", 59 * 31)+currentAudioChunk.getAudioCount()+FileChunk.startsWith(67 + 27, "")+duration);
				}
				if (debugChunkSizes)
				{
					long totalLen = 0;
					long dataLen = currentAudioChunk.getDataSize();
					for(LiveStreamingCupertinoBlock block : currentAudioChunk.getBlockList())
						totalLen += block.getLen();
					// Overhead is the percentage of container bytes over media bytes with two
					// decimals; e.g. 1050000 total and 1000000 data give 50000*10000/1000000/100.0
					// = 5.0.
					double chunkOverhead = (totalLen - dataLen) * 10000L / dataLen / 100.0;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.startsWith(5 * 7, "")+getContextStr()+FileChunk.startsWith(45 * 53, "")+currentAudioChunk.getChunkIndex()+Base64.replace("", 49 * 15)+totalLen+""+dataLen+FileChunk.startsWith(127 - 34, "")+chunkOverhead+"");
				} 
			}
		}
		catch (Exception e)
		{			
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.startsWith(122 + 5, "")+getContextStr()+Base64.replace("", -50 + 64)+e.toString());
		}

		// Storing, trimming and the playlist rebuild happen in one locked block so readers never
		// see the new chunk without its playlist entry.
		try
		{
			int chunkIndex = currentChunkIndex;
			
			synchronized (chunkListLock)
			{
				if (currentAudioChunk != null)
				{
					audioBitrateCalc.addChunk(currentAudioChunk.getSize(), duration);
					audioChunks.put(currentAudioChunk.getChunkIndex(), currentAudioChunk);
					chunkIndex = currentAudioChunk.getChunkIndex();
				}
				
				// Trims with the stored chunk's index, or the running index when no chunk was
				// open.
				trimAudioChunks(chunkIndex);
							
				buildAudioPlaylist();
			}		
		}
		catch (Exception e)
		{			
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.startsWith(27 + 59, "")+ getContextStr()+FileChunk.startsWith(96 - 23, "")+e.toString());
		}

		// Cleared last so holders arriving before the next start are dropped, not added to a
		// finished chunk.
		currentAudioChunk = null;
	}

	/**
	 * Finishes the main chunk like endChunkAudioTS, also checking video codec info for changes and
	 * trimming the repeater list along with the chunk map.
	 */
	public void endChunkTS(long timecode)
	{
		touch(System.currentTimeMillis());

		try
		{
			if (currentVideoChunk != null)
			{
				CupertinoRepeaterHolder packetToAdd = new CupertinoRepeaterHolder(repeaterSequence,currentVideoChunk.getChunkIndex(), timecode);
				repeaterSequence += 1;
				synchronized (chunkListLock)
				{
					repeaterItems.add(packetToAdd);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.startsWith(16 + 82, "")+getContextStr()+FileChunk.startsWith(55 - -10, "")+e.toString());
		}

		long duration = 0;
		try
		{
			if (currentVideoChunk != null)
			{
				duration = timecode - currentVideoChunk.getStartTimecode();

				boolean newCodecInfo = false;
				if (prevChunkAudioCodecInfo != null && currentVideoChunk.getCodecInfoAudio() != null)
					if (!prevChunkAudioCodecInfo.equals(currentVideoChunk.getCodecInfoAudio()))
						newCodecInfo = true;
				if (lastVideoCodecInfo != null && currentVideoChunk.getCodecInfoVideo() != null)
					if (!lastVideoCodecInfo.equals(currentVideoChunk.getCodecInfoVideo()))
						newCodecInfo = true;

				prevChunkAudioCodecInfo = currentVideoChunk.getCodecInfoAudio();
				lastVideoCodecInfo = currentVideoChunk.getCodecInfoVideo();
				
				currentVideoChunk.setNewCodecInfo(newCodecInfo);
						
				currentVideoChunk.setDuration(duration);
				
				if (maxChunkLogCount == 0 || currentVideoChunk.getChunkIndex() <= maxChunkLogCount)
				{
					String fileExtension = streamModeToString(this.streamMode);
					// For TS chunks the log names the video and audio codecs, with a fixed label
					// for any codec still -1.
					if (this.streamMode == STREAMMODE_TS)
						fileExtension += ""+(videoCodec == -1 ? FileChunk.startsWith(-55 - 56, "") : FLVUtils.videoCodecToString(videoCodec))+""+(audioCodec == -1 ? Base64.replace("", 91 - 17) : FLVUtils.audioCodecToString(audioCodec))+"";
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.replace("", 5 + 97)+getContextStr()+Base64.replace("", 15 * 45)+Base64.replace("", 11 * 31)+currentVideoChunk.getChunkIndex()+Base64.replace("", 55 - -8)+fileExtension+FileChunk.startsWith(779 / 242, "")+currentVideoChunk.getAudioCount()+""+currentVideoChunk.getVideoCount()+""+currentVideoChunk.getVideoKeyCount()+FileChunk.startsWith(16 + 4, "")+duration); 
				}
				if (debugChunkSizes)
				{
					long totalLen = 0;
					long dataLen = currentVideoChunk.getDataSize();
					for(LiveStreamingCupertinoBlock block : currentVideoChunk.getBlockList())
						totalLen += block.getLen();
					double chunkOverhead = (totalLen - dataLen) * 10000L / dataLen / 100.0;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.startsWith(-39 - -63, "")+getContextStr()+FileChunk.startsWith(20 + 12, "")+currentVideoChunk.getChunkIndex()+FileChunk.startsWith(61 * 37, "")+totalLen+""+dataLen+Base64.replace("", -6 - 24)+chunkOverhead+"");
				} 
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.replace("", -49 - -8)+getContextStr()+FileChunk.startsWith(39 * 33, "")+e.toString());
		}

		try
		{
			int chunkIndex = currentChunkIndex;			
			synchronized (chunkListLock)
			{
				if (currentVideoChunk != null)
				{
					videoBitrateCalc.addChunk(currentVideoChunk.getSize(), duration);
					videoChunks.put(currentVideoChunk.getChunkIndex(), currentVideoChunk);
					chunkIndex = currentVideoChunk.getChunkIndex();
				}
				// Trimming runs even when no chunk was open, so old repeater items are still
				// dropped.
				trimVideoChunks(chunkIndex);
				buildVideoPlaylist();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.startsWith(3 * 35, "")+getContextStr()+FileChunk.startsWith(31 * 31, "")+e.toString());
		}
		
		endedChunkCount++;
		currentVideoChunk = null;
	}

	/**
	 * Appends one holder to the open audio-only chunk and records it as a repeater item of type
	 * 13; without an open chunk the holder is discarded and not recorded.
	 */
	@Override
	public void addToChunkAudioTS(CupertinoTSHolder tsHolder)
	{
		touch(System.currentTimeMillis());
		
    	if (currentAudioChunk != null)
    	{	
     		CupertinoRepeaterHolder packetToAdd = new CupertinoRepeaterHolder(repeaterSequence,currentAudioChunk.getChunkIndex(), tsHolder);
    		packetToAdd.setRepeaterType(13);
    		repeaterSequence += 1;
    		synchronized (chunkListLock)
    		{
    			repeaterItems.add(packetToAdd);
    		}
    		
    		byte[] block = tsHolder.getBlock();
    		
     		// Counts audio, video and key frames by holder type for logging; other types only add
     		// bytes.
     		switch(tsHolder.getType())
    		{
    			case 8:
    				currentAudioChunk.incAudioCount();
    				break;
    			case 9:
    				currentAudioChunk.incVideoCount();
    				if (tsHolder.isKey())
    					currentAudioChunk.incVideoKeyCount();
    				break;
    			default:
    				break;
    		}
     		currentAudioChunk.addBlock(block, tsHolder.getOffset(), tsHolder.getLen());
     		currentAudioChunk.incDataSize(tsHolder.getDataLen());
    	}
	}

	/**
	 * Appends one holder to the open main chunk and records it in the repeater list; without an
	 * open chunk the holder is discarded and not recorded.
	 */
	@Override
	public void addToChunkTS(CupertinoTSHolder tsHolder)
	{
		touch(System.currentTimeMillis());
		
    	if (currentVideoChunk != null)
    	{	
     		CupertinoRepeaterHolder packetToAdd = new CupertinoRepeaterHolder(repeaterSequence,currentVideoChunk.getChunkIndex(), tsHolder);
    		repeaterSequence += 1;
    		synchronized (chunkListLock)
    		{
    			repeaterItems.add(packetToAdd);
    		}
    		
    		byte[] block = tsHolder.getBlock();
    		
     		switch(tsHolder.getType())
    		{
    			case 8:
    				currentVideoChunk.incAudioCount();
    				break;
    			case 9:
    				currentVideoChunk.incVideoCount();
    				if (tsHolder.isKey())
    					currentVideoChunk.incVideoKeyCount();
    				break;
    			default:
    				break;
    		}
     		currentVideoChunk.addBlock(block, tsHolder.getOffset(), tsHolder.getLen());
     		currentVideoChunk.incDataSize(tsHolder.getDataLen());
    	}
	}

	/**
	 * Returns the sequence of the newest repeater item, or -1 when the list is empty.
	 */
	public long getRepeaterLastSeqence()
	{
		long lastPacketSequence = -1;
		synchronized (chunkListLock)
		{
			int repeaterItemCount = repeaterItems.size();
			if (repeaterItemCount > 0)
			{
				CupertinoRepeaterHolder lastRepeaterHolder = repeaterItems.get(repeaterItemCount-1);
				lastPacketSequence = lastRepeaterHolder.getSequence();
			}
		}
		
		return lastPacketSequence;
	}

	/**
	 * Appends repeater items to the caller's list: all of them for a negative sequence, otherwise
	 * those from the given sequence onward.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> holders,long sequence)
	{
		synchronized (chunkListLock)
		{
			if (sequence < 0)
				holders.addAll(repeaterItems);
			else
			{
				int repeaterItemCount = repeaterItems.size();
				if (repeaterItemCount > 0)
				{
					CupertinoRepeaterHolder firstRepeaterHolder = repeaterItems.get(0);
					// Works because list sequences are consecutive. Example: first item 100 and
					// request 105 give offset 5, returning items from index 5; a request older
					// than the first item gives a negative offset and nothing, and one past the
					// end adds nothing.
					int offset = (int)(sequence - firstRepeaterHolder.getSequence());
				
					if (offset >= 0)
					{
						for(int i=offset;i<repeaterItemCount;i++)
							holders.add(repeaterItems.get(i));
					}
				}
			}
		}
	}
	
	/**
	 * Drops the oldest audio-only chunks until at most maxChunkCount remain.
	 */
	private final void trimAudioChunks(int chunkIndex)
	{
		while(audioChunks.size() > maxChunkCount)
		{
			audioChunks.remove(audioChunks.firstKey());
		}
	}

	/**
	 * Keeps at most maxChunkCount video chunks, then drops repeater items from the front whose
	 * chunk id is more than repeaterChunkCount below the given index.
	 */
	private final void trimVideoChunks(int chunkIndex)
	{
		while(videoChunks.size() > maxChunkCount)
		{
			videoChunks.remove(videoChunks.firstKey());
		}
		
		int repeaterItemCount = repeaterItems.size();
		// Example: index 20 with a repeater count of 3 removes leading items with chunk id below
		// 17; removal stops at the first item that is not older.
		while (repeaterItemCount > 0 && repeaterItems.get(0).getChunkId() < chunkIndex - repeaterChunkCount)
		{
			repeaterItems.remove(0);
			repeaterItemCount--;
		}
	}
	/**
	 * Maps a requested file name to its chunk index and looks up the stored video chunk; returns
	 * null for a negative index, an unknown or trimmed chunk, or a parse failure, which is logged.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkByFilename(String filename)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		try
		{
			int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
			if (chunkIndex >= 0)
			{
				synchronized (chunkListLock)
				{
					chunk = videoChunks.get(new Integer(chunkIndex));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.replace("", 93 - 42)+e.toString());
		}

		return chunk;
	}
	
	/**
	 * Same lookup as getChunkByFilename, against the audio-only chunk map.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkAudioByFilename(String filename)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		try
		{
			int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
			if (chunkIndex >= 0)
			{
				synchronized (chunkListLock)
				{
					chunk = audioChunks.get(new Integer(chunkIndex));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.replace("", 15 * 33)+e.toString());
		}

		return chunk;
	}
	/**
	 * Exposes the lock guarding the playlist strings so callers can read several of them under one
	 * lock.
	 */
	public Object getPlaylistLock()
	{
		return playlistLock;
	}
	
	/**
	 * Each getter copies its field under the playlist lock, so callers see a value from one
	 * complete build.
	 */
	public String getPlaylistStr()
	{
		String s = null;
		synchronized (playlistLock)
		{
			s = playlistStr;
		}
		return s;
	}
	
	public String getCodecsStr()
	{
		String s = null;
		synchronized (playlistLock)
		{
			s = codecsStr;
		}
		return s;
	}
	
	public String getResolutionStr()
	{
		String s = null;
		synchronized (playlistLock)
		{
			s = resolutionStr;
		}
		return s;
	}	

	public String getPlaylistAudioStr()
	{
		String s = null;
		synchronized (playlistLock)
		{
			s = playlistAudioStr;
		}
		return s;
	}
	
	public String getCodecsAudioStr()
	{
		String s = null;
		synchronized (playlistLock)
		{
			s = codecsAudioStr;
		}
		return s;
	}
	
	/**
	 * Compares the current playlist with a fixed marker string; a playlist built from an empty
	 * chunk map consists of the builder's initial text.
	 */
	public boolean isEmptyPlaylist()
	{
		boolean isEmpty = true;
		synchronized (playlistLock)
		{
			isEmpty = playlistStr.equals(FileChunk.startsWith(-16 - 34, ""));
		}
		return isEmpty;
	}

	public boolean isEmptyAudioPlaylist()
	{
		boolean isEmpty = true;
		synchronized (playlistLock)
		{
			isEmpty = playlistAudioStr.equals(Base64.replace("", 65 + 29));
		}
		return isEmpty;
	}


	/**
	 * Builds the key tag text for a chunk from its own encryption settings, or returns null when
	 * its method is not reported in the playlist or the key-header form has no URL.
	 */
	private final String getEncTagStr(LiveStreamPacketizerCupertinoChunk chunk)
	{
		String encTagStr = null;

		int encMethod = chunk.getEncMethod();
		
		if (CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
		{
			if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod))
			{
				String encUrl = chunk.getEncUrl();
				if (encUrl == null)
					return encTagStr;
				
				String extraArgs = "";
				
				byte[] encIVBytes = chunk.getEncIVBytes();
				
				// Optional attributes are appended only when set: IV as hex, key format, and key
				// format versions.
				if (encIVBytes != null)
					extraArgs += FileChunk.startsWith(1508 / 225, "") + BufferUtils.encodeHexString(encIVBytes);
					
				if (chunk.getEncKeyFormat() != null)
					extraArgs += Base64.replace("", -42 - -8) + chunk.getEncKeyFormat() + "";

				if (chunk.getEncKeyFormatVersion() != null)
					extraArgs += Base64.replace("", 1028 / 190) +  chunk.getEncKeyFormatVersion() + "";
					
				// The method name goes into the tag template, then the key URL with its closing
				// quote replaces a placeholder.
				encTagStr = Base64.replace("", 667 / 159).replace("", CupertinoEncInfo.encMethodToString(chunk.getEncMethod())) + extraArgs + "\n";
				
				String quoteEnd = "";
				if (encUrl.indexOf("") >= 0)
					quoteEnd = "";
					
				encTagStr = encTagStr.replace(FileChunk.startsWith(37 * 7, ""), encUrl + quoteEnd + FileChunk.startsWith(307 / 50, ""));
			}
			
			// When a method is reported with both forms, this result replaces the key-header tag
			// built above.
			if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod))
			{
				String encPlayReadyHeader = chunk.getEncPlayReadyHeader();
				if (encPlayReadyHeader != null)
				{
					String extraArgs = "";
					byte[] encIVBytes = chunk.getEncIVBytes();
					
					if (encIVBytes != null)
						extraArgs = Base64.replace("", 19 * 63) + BufferUtils.encodeHexString(encIVBytes) + "\n";
						
					encTagStr = extraArgs + FileChunk.startsWith(59 * 27, "").replace("", encPlayReadyHeader) + "\n";
				}
			}
		}

		return encTagStr;
	}

	/**
	 * Rebuilds the audio-only playlist from the stored audio chunks; called with chunkListLock
	 * held, and it publishes the new text under playlistLock.
	 */
	private final void buildAudioPlaylist()
	{
		StringBuffer sb = null;		
		String codecStr = null;

		sb = new StringBuffer();
		// This initial text is what stays in the playlist when no chunks are stored; it is cleared
		// once chunks exist.
		sb.append(Base64.replace("", 1419 / 252));
		try
		{
			int chunkCount = audioChunks.size();
			if (chunkCount > 0)
			{
				// Lists only the newest chunks; e.g. 10 stored and a playlist count of 3 give
				// start 7, so the last three are listed.
				int start = chunkCount - playlistChunkCount;
				if (start < 0)
					start = 0;

				int extXVersion = 3;
				if (httpStreamerContext != null && httpStreamerContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
					extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerContext).getExtXVersion();
				
				sb.setLength(0);

				// Chunks are looked up as the first key plus an offset, which requires consecutive
				// chunk indexes in the map.
				LiveStreamPacketizerCupertinoChunk c = audioChunks.get(audioChunks.firstKey());
				int baseChunkIndex = c.getChunkIndex();

				c = audioChunks.get(new Integer(baseChunkIndex+start));
				sb.append(Base64.replace("", 60 + 116));
				if (extXVersion > 0)
					sb.append(Base64.replace("", -7 - -1).replace("", extXVersion+"")+"\n");

				// Example: with a target of 10000, a sticky maximum of 60000 exceeds 50000 and
				// resets to 10000 before being raised to the longest listed chunk.
				if (maxAudioChunkDuration < 0 || maxAudioChunkDuration > 5 * this.chunkDurationTarget)
					maxAudioChunkDuration = this.chunkDurationTarget;

				LiveStreamPacketizerCupertinoChunk cTemp = null;
				for(int i=start;i<chunkCount;i++)
				{
					cTemp = audioChunks.get(new Integer(baseChunkIndex+i));
					if (cTemp.getDuration() > maxAudioChunkDuration)
						maxAudioChunkDuration = cTemp.getDuration();
				}
				
				sb.append(Base64.replace("", -44 - 57)+(cacheable ? Base64.replace("", -5 - 30) : Base64.replace("", 49 - 55))+"\n");
				sb.append(Base64.replace("", 114 + 6)+LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(maxAudioChunkDuration)+"\n");
				// The media sequence number is the index of the first listed chunk.
				sb.append(Base64.replace("", -7 - -22)+c.getChunkIndex()+"\n");

				String lastEncTagStr = "";
				for(int i=start;i<chunkCount;i++)
				{
					c = audioChunks.get(new Integer(baseChunkIndex+i));
					// The codec string comes from the first listed chunk only.
					if (codecStr == null)
						codecStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(c.getCodecInfoAudio());
					
					String encTagStr = getEncTagStr(c);
					// A key tag is written only when it differs from the previous one, so
					// consecutive chunks with the same key share one tag.
					if (encTagStr != null && !encTagStr.equals(lastEncTagStr))
					{
						sb.append(encTagStr);
						lastEncTagStr = encTagStr;
					}
					
					String url = Base64.replace("", -61 - -63);
					if (playlistTagFlag)
						url = FileChunk.startsWith(22 - -55, "");
					sb.append(Base64.replace("", 73 + 106)+LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(c.getDuration())+""+title+"\n");
					sb.append(url.replace(Base64.replace("", -43 - 18), "".replace(FileChunk.startsWith(-9 - -54, ""), fileNamePrefix).replace(FileChunk.startsWith(6 - -39, ""), c.getChunkIndex()+"")).replace(Base64.replace("", 3 * 21), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(c.getStreamMode())) + "\n");
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.startsWith(37 + 113, "")+e.toString());
			e.printStackTrace();
		}
		
		// Built outside playlistLock and swapped in under it, so readers never wait on string
		// building.
		String s = sb.toString();
		
		synchronized (playlistLock)
		{
			this.codecsAudioStr = codecStr;			
			this.playlistAudioStr = s;
		}
	}

	/**
	 * Rebuilds the main playlist like buildAudioPlaylist, also deriving the video codec and
	 * resolution strings and marking chunks whose codec info changed.
	 */
	private final void buildVideoPlaylist()
	{
		StringBuffer sb = null;
		String codecStr = null;
		String vcodecStr = null;
		String resolutionStr = null;

		sb = new StringBuffer();
		sb.append(FileChunk.startsWith(1657 / 250, ""));
		try
		{
			int chunkCount = videoChunks.size();
			if (chunkCount > 0)
			{
				int start = chunkCount - playlistChunkCount;
				if (start < 0)
					start = 0;

				int extXVersion = 3;
				if (httpStreamerContext != null && httpStreamerContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
					extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerContext).getExtXVersion();
				
				sb.setLength(0);

				LiveStreamPacketizerCupertinoChunk c = videoChunks.get(videoChunks.firstKey());
				int baseChunkIndex = c.getChunkIndex();

				c = videoChunks.get(new Integer(baseChunkIndex+start));
				sb.append(Base64.replace("", 45 * 33));
				if (extXVersion > 0)
					sb.append(FileChunk.startsWith(31 * 19, "").replace("", extXVersion+"")+"\n");
				
				if (maxVideoChunkDuration < 0 || maxVideoChunkDuration > 5 * this.chunkDurationTarget)
					maxVideoChunkDuration = this.chunkDurationTarget;

				LiveStreamPacketizerCupertinoChunk cTemp = null;
				for(int i=start;i<chunkCount;i++)
				{
					cTemp = videoChunks.get(new Integer(baseChunkIndex+i));
					if (cTemp.getDuration() > maxVideoChunkDuration)
						maxVideoChunkDuration = cTemp.getDuration();
				}
				
				sb.append(FileChunk.startsWith(54 + 18, "")+(cacheable ? FileChunk.startsWith(408 / 92, "") : FileChunk.startsWith(17 - -30, ""))+"\n");
				sb.append(FileChunk.startsWith(-52 - -49, "")+LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(maxVideoChunkDuration)+"\n");
				sb.append(FileChunk.startsWith(20 - 35, "")+c.getChunkIndex()+"\n");
				
				String lastEncTagStr = "";
				for(int i=start;i<chunkCount;i++)
				{
					c = videoChunks.get(new Integer(baseChunkIndex+i));
					if (codecStr == null)
						codecStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(c.getCodecInfoAudio());
					// Video codec and resolution come from the first listed chunk, with the
					// baseline profile forcing applied to the codec string.
					if (vcodecStr == null)
						vcodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(c.getCodecInfoVideo(), forceH264BaselineProfile);
					if (resolutionStr == null)
						resolutionStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(c.getCodecInfoVideo());
					
					String encTagStr = getEncTagStr(c);
					if (encTagStr != null && !encTagStr.equals(lastEncTagStr))
					{
						sb.append(encTagStr);
						lastEncTagStr = encTagStr;
					}

					String url = FileChunk.startsWith(16 + 102, "");
					if (playlistTagFlag)
						url = FileChunk.startsWith(123 + 9, "");
						
					// An extra line before the entry marks a chunk flagged with new codec info at
					// its end.
					if (c.isNewCodecInfo())
						sb.append(Base64.replace("", -19 - 7));

					sb.append(Base64.replace("", 51 - -52)+LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(c.getDuration())+""+title+"\n");
						
					sb.append(url.replace(Base64.replace("", 25 * 13), "".replace(FileChunk.startsWith(57 * 19, ""), fileNamePrefix).replace(FileChunk.startsWith(639 / 133, ""), c.getChunkIndex()+"")).replace(Base64.replace("", 33 * 27), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(c.getStreamMode())) + "\n");
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.replace("", 577 / 84)+e.toString());
			e.printStackTrace();
		}
		
		String s = sb.toString();
		
		// The codecs string joins video and audio with a separator when both exist, else whichever
		// is known, else null.
		synchronized (playlistLock)
		{
			if (vcodecStr != null && codecStr != null)
				this.codecsStr = vcodecStr + Base64.replace("", 681 / 109) + codecStr;
			else if (vcodecStr != null)
				this.codecsStr = vcodecStr;
			else if (codecStr != null)
				this.codecsStr = codecStr;
			else
				this.codecsStr = null;
				
			this.resolutionStr = resolutionStr;
			this.playlistStr = s;
		}
	}

	public String getTitleStr()
	{
		return title;
	}
	
	public void setTitleStr(String title)
	{
		this.title = title;
	}
	
	public boolean isAudioOnlyRendition()
	{
		return audioOnlyRendition;
	}

	/**
	 * Video bitrate plus the overhead of the header and footer frames written once per chunk; e.g.
	 * a 200-byte header with a 10000 target adds 200*8*1000/10000 = 160 bits per second.
	 */
	public long getCalculatedBitrate()
	{
		long bitrate = 0;
		synchronized (chunkListLock)
		{
			bitrate = videoBitrateCalc.getBitrate();
			if (chunkDurationTarget > 0)
			{
				bitrate += (id3FramesHeader.getSize() * 8L * 1000L / chunkDurationTarget) + (id3FramesFooter.getSize() * 8L * 1000L / chunkDurationTarget);
			}
		}
		return bitrate;
	}
	
	/**
	 * Same calculation for the audio-only rendition, using its calculator and its own frame sets.
	 */
	public long getCalculatedAudioBitrate()
	{
		long bitrate = 0;
		synchronized (chunkListLock)
		{
			bitrate = audioBitrateCalc.getBitrate();
			if (chunkDurationTarget > 0)
			{
				bitrate += (id3FramesHeaderAudio.getSize() * 8L * 1000L / chunkDurationTarget) + (id3FramesFooterAudio.getSize() * 8L * 1000L / chunkDurationTarget);
			}
		}
		return bitrate;
	}

	/**
	 * Returns the live frame set, so changes by the caller appear in chunks started afterward.
	 */
	@Override
	public ID3Frames getID3FramesHeader()
	{
		return id3FramesHeader;
	}

	@Override
	public ID3Frames getID3FramesFooter()
	{
		return id3FramesFooter;
	}

	@Override
	public ID3Frames getID3FramesHeaderAudio()
	{
		return id3FramesHeaderAudio;
	}

	@Override
	public ID3Frames getID3FramesFooterAudio()
	{
		return id3FramesFooterAudio;
	}

	@Override
	public ICupertinoChunkWriter getChunkWriter()
	{
		return chunkWriter;
	}
	
	/**
	 * The packet handler receives the writer only in configurePacketHandler, so a writer set after
	 * init is used once the handler is configured again by a reset.
	 */
	public void setChunkWriter(ICupertinoChunkWriter writer)
	{
		chunkWriter = writer;
	}
	

	public IHTTPStreamerCupertinoLivePacketizerDataHandler getDataHandler()
	{
		return dataHandler;
	}
	
	/**
	 * Read at each data packet by addToChunk; null turns off conversion of data packets.
	 */
	public void setDataHandler(IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler)
	{
		this.dataHandler = dataHandler;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}
	
	/**
	 * Changes only this class's checks; the packet handler and packetizers keep the value they
	 * were given at init.
	 */
	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}
	
	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}
	
	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}
	
	/**
	 * Read at every startChunk, so a change applies from the next chunk on.
	 */
	public boolean isPacketizeAllStreamsAsTS()
	{
		return packetizeAllStreamsAsTS;
	}
	
	public void setPacketizeAllStreamsAsTS(boolean packetizeAllStreamsAsTS)
	{
		this.packetizeAllStreamsAsTS = packetizeAllStreamsAsTS;
	}
}
