/*
 * Turns a live media stream into numbered chunks for HTTP delivery and keeps the playlist text and
 * bootstrap data that describe those chunks. A packet handler receives each incoming packet and
 * calls back into this class to start a chunk, add packets and end the chunk. Audio and video are
 * interleaved by timecode, optionally encrypted one block behind, and appended to the current
 * chunk. Each step is also recorded as a sequenced repeater item so another server can replay it.
 * Ending a chunk stores it in a bounded map, trims old data and rebuilds the playlist and
 * bootstrap buffers, which reader threads fetch under one shared lock.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.LiveStreamPacketizerSanJoseUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class LiveStreamPacketizerSanJose extends LiveStreamPacketizerBase implements ISanJoseChunkWriter
{
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;

	class FlushResults
	{
	}

	/**
	 * Upper bound on chunks kept in the map; trimChunks drops the lowest indexes beyond it.
	 */
	private int maxChunkCount = 10;
	/**
	 * isPlaylistReady reports true once the map holds at least this many chunks.
	 */
	private int playlistMinChunks = 1;
	/**
	 * endChunkTS logs per-chunk counts only for indexes up to this value; zero logs every chunk.
	 */
	private int logChunkLimit = 10;
	/**
	 * Number of newest chunks listed in the start bootstrap; the full bootstrap lists one more.
	 */
	private int abstWindowSize = 4;
	/**
	 * Repeater items whose chunk id is more than this many below the newest stored chunk are
	 * discarded by trimChunks.
	 */
	private int repeaterChunkWindow = 4;
	/**
	 * Together with minReserveChunkCount, moves the bootstrap's current time back from the newest
	 * chunk; a value of 1 or less keeps it at the newest chunk.
	 */
	private int livePointChunkCount = 1;
	private int minReserveChunkCount = 2;
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	/**
	 * Apart from debugEnabled, this value and the handler settings down to packetSortTime are read
	 * here only by applySettings, which passes them on to the packet handler.
	 */
	private int waitForCodecTime = 8000;
	private boolean debugEnabled = false;
	private boolean debugAACTimecodes = false;
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	private int packetSortTime = 0;
	/**
	 * When set, init takes the encryption key from the HTTP streamer context and builds the key
	 * URL from this prefix; when null, encryption info is looked up by stream name instead.
	 */
	private String encKeyString = null;
	/**
	 * Secret used to convert between the encryption key and the key bytes sent to repeaters, in
	 * both directions.
	 */
	private String repeaterKeyString = null;
	private boolean metaDataEnabled = true;
	/**
	 * Enables per-chunk logging in endChunkTS of block bytes compared with packet data bytes.
	 */
	private boolean logOverheadStats = false;
	/**
	 * Defaults to the stream name and is written into each bootstrap as the movie id.
	 */
	private String titleStr = null;

	/**
	 * Copied onto each new chunk in startChunkTS.
	 */
	private boolean chunkCacheable = false;

	/**
	 * Guards chunks, repeaterItems, the playlist strings and the bootstrap data. getLock exposes
	 * it, so code reading another packetizer's chunks can hold it while doing so.
	 */
	private Object lock = new Object();

	/**
	 * Finished chunks keyed by chunk index. The sorted order lets trimming drop the oldest through
	 * firstKey, while playlist and bootstrap building read the newest through lastKey.
	 */
	private SortedMap<Integer, LiveStreamPacketizerSanJoseChunk> chunks = new TreeMap<Integer, LiveStreamPacketizerSanJoseChunk>();
	/**
	 * Incremented at each startChunk, so the first chunk gets index 1. resetStream does not rewind
	 * it, so indexes keep rising across resets.
	 */
	private int chunkCounter = 0;

	// playlist stuff
	private String playlistStr = "";
	/**
	 * Per-stream entry for the multi-bitrate manifest. getMultibitratePlaylistF4M substitutes the
	 * bitrate strings into it.
	 */
	private String playlistFragmentTemplate = "";
	
	// abst
	private ABSTData fullABST = new ABSTData();
	/**
	 * Shorter bootstrap listing only the last abstWindowSize chunks.
	 */
	private ABSTData startABST = new ABSTData();
	/**
	 * When true, getABSTStartData hands out the full bootstrap instead of the start one.
	 */
	private boolean useFullABST = true;
	/**
	 * Stays -1 until the first bootstrap is built; after that it equals abstSequence.
	 */
	private int abstBootstrapVersion = -1;
	/**
	 * Bootstrap bytes plus the first and last chunk id written to their fragment table. Both ids
	 * stay -1 when no fragment entry was written.
	 */
	class ABSTData
	{
		byte[] bytes = null;
		long firstChunkIndex = -1;
		long lastChunkIndex = -1;
	}

	// encryption
	private SanJoseEncInfo encInfo = null;
	/**
	 * Set on the first pre-patch startChunkTS, so the repeater key is turned into an encryption
	 * key at most once.
	 */
	private boolean repeaterKeyApplied = false;

	// repeater stuff
	private SanJosePacketHandler packetHandler = new SanJosePacketHandler();

	/**
	 * Sequence given to the next repeater item. Each append bumps it by one, so stored items carry
	 * consecutive sequences that getRepeaterItemsSanJose turns into list positions.
	 */
	private long repeaterSequence = 0;
	/**
	 * Ordered log of repeater events, oldest first; trimChunks removes entries from the front.
	 */
	private List<SanJoseRepeaterHolder> repeaterItems = new ArrayList<SanJoseRepeaterHolder>();

	// current chunk
	private int chunkStreamMode = -1;
	/**
	 * Codecs of the chunk being written. A value of -1 in either one makes sortTS skip audio/video
	 * interleaving.
	 */
	private int chunkVideoCodec = -1;
	private int chunkAudioCodec = -1;

	/**
	 * Chunk being filled between startChunkTS and endChunkTS; null at other times.
	 */
	private LiveStreamPacketizerSanJoseChunk currentChunk = null;

	// holder waiting to be encrypted and added to the current chunk
	private SanJoseTSHolder pendingTSHolder = null;
	/**
	 * Created for each chunk in startChunk when encryption info exists, and closed in endChunk or
	 * resetStream.
	 */
	private SanJoseEncryptor encryptor = null;

	// audio and video holders waiting to be sorted by timecode
	private List<SanJoseTSHolder> audioHolders = new ArrayList<SanJoseTSHolder>();
	private List<SanJoseTSHolder> videoHolders = new ArrayList<SanJoseTSHolder>();

	// common stuff
	private String streamName = null;

	/**
	 * Incremented on each bootstrap rebuild and written into both buffers as the bootstrap
	 * version.
	 */
	private int abstSequence = 0;

	/**
	 * High-water mark of the repeater list size, reported by getDebugRepeaterItemsSize.
	 */
	private int maxRepeaterItems = 0;
	
	/**
	 * Bits per second estimated from the oldest stored chunk. It stays 0 until an estimate
	 * succeeds and is not recomputed once positive.
	 */
	private int bitrate = 0;
	
	// random prefix used in the playlist when enabled
	private String randomPrefix = "";
	
	public LiveStreamPacketizerSanJose()
	{
	}

	/**
	 * Reads the settings, configures the packet handler and then resolves encryption. It must run
	 * before packets arrive, because applySettings is what registers this object as the handler's
	 * chunk writer.
	 */
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem)
	{
		super.init(streamName, packetizerName, appInstance, packetizerItem);

		// props holds this packetizer's settings and iprops the application instance's. Each read
		// uses the value so far as its default, so when two keys are read in a row the later one
		// wins if it is present.
		WMSProperties props = getProperties();
		WMSProperties iprops = appInstance.getProperties();

		this.streamName = streamName;

		titleStr = props.getPropertyStr(FileChunk.startsWith(4 - 18, ""), titleStr);
		if (titleStr == null)
			titleStr = streamName;

		metaDataEnabled = props.getPropertyBoolean(Base64.replace("", -4 + 8), metaDataEnabled);
		metaDataEnabled = props.getPropertyBoolean(Base64.replace("", 62 - -28), metaDataEnabled);
		metaDataEnabled = iprops.getPropertyBoolean(FileChunk.startsWith(-41 - -57, ""), metaDataEnabled);
		metaDataEnabled = iprops.getPropertyBoolean(FileChunk.startsWith(803 / 176, ""), metaDataEnabled);
		
		// abst
		useFullABST = iprops.getPropertyBoolean(FileChunk.startsWith(118 - 98, ""), useFullABST);

		maxChunkCount = props.getPropertyInt(FileChunk.startsWith(189 / 49, ""), maxChunkCount);
		maxChunkCount = props.getPropertyInt(Base64.replace("", 49 * 27), maxChunkCount);

		playlistMinChunks = props.getPropertyInt(FileChunk.startsWith(1519 / 226, ""), playlistMinChunks);
		playlistMinChunks = props.getPropertyInt(FileChunk.startsWith(61 - -63, ""), playlistMinChunks);

		logChunkLimit = props.getPropertyInt(FileChunk.startsWith(41 - 50, ""), logChunkLimit);
		logChunkLimit = props.getPropertyInt(FileChunk.startsWith(25 + 27, ""), logChunkLimit);

		abstWindowSize = props.getPropertyInt(Base64.replace("", 3 + 38), abstWindowSize);
		abstWindowSize = props.getPropertyInt(FileChunk.startsWith(819 / 230, ""), abstWindowSize);

		repeaterChunkWindow = props.getPropertyInt(FileChunk.startsWith(208 / 62, ""), repeaterChunkWindow);
		repeaterChunkWindow = props.getPropertyInt(FileChunk.startsWith(92 - 45, ""), repeaterChunkWindow);

		livePointChunkCount = props.getPropertyInt(FileChunk.startsWith(61 * 13, ""), livePointChunkCount);
		minReserveChunkCount = props.getPropertyInt(FileChunk.startsWith(-45 - -62, ""), minReserveChunkCount);
		
		// chunking
		chunkDurationTarget = props.getPropertyInt(FileChunk.startsWith(43 - 31, ""), chunkDurationTarget);
		chunkDurationTarget = props.getPropertyInt(Base64.replace("", 207 / 62), chunkDurationTarget);

		chunkDurationTolerance = props.getPropertyInt(Base64.replace("", 1028 / 177), chunkDurationTolerance);
		chunkDurationTolerance = props.getPropertyInt(FileChunk.startsWith(105 - 48, ""), chunkDurationTolerance);

		waitForCodecTime = props.getPropertyInt(Base64.replace("", 19 * 63), waitForCodecTime);
		waitForCodecTime = props.getPropertyInt(Base64.replace("", -55 - 57), waitForCodecTime);

		maxSaveHolderSize = props.getPropertyInt(FileChunk.startsWith(125 + 116, ""), maxSaveHolderSize);
		maxSaveHolderSize = props.getPropertyInt(FileChunk.startsWith(2 - -10, ""), maxSaveHolderSize);

		maxChunkKeyCount = props.getPropertyInt(Base64.replace("", 49 * 39), maxChunkKeyCount);
		maxChunkKeyCount = props.getPropertyInt(Base64.replace("", -20 - -23), maxChunkKeyCount);

		chunkBreakOnPTS = props.getPropertyBoolean(Base64.replace("", 31 * 45), chunkBreakOnPTS);
		chunkBreakOnPTS = props.getPropertyBoolean(Base64.replace("", 80 - 16), chunkBreakOnPTS);

		packetSortTime = props.getPropertyInt(FileChunk.startsWith(57 + 52, ""), packetSortTime);
		packetSortTime = props.getPropertyInt(Base64.replace("", 7 * 55), packetSortTime);

		// debugging
		debugEnabled = props.getPropertyBoolean(FileChunk.startsWith(13 * 35, ""), debugEnabled);
		debugEnabled = props.getPropertyBoolean(FileChunk.startsWith(-22 - 26, ""), debugEnabled);

		debugAACTimecodes = props.getPropertyBoolean(FileChunk.startsWith(779 / 206, ""), debugAACTimecodes);
		debugAACTimecodes = props.getPropertyBoolean(Base64.replace("", 1110 / 232), debugAACTimecodes);

		// stats
		logOverheadStats = props.getPropertyBoolean(Base64.replace("", 112 - 66), logOverheadStats);

		chunkCacheable = props.getPropertyBoolean(FileChunk.startsWith(21 * 27, ""), chunkCacheable);
		chunkCacheable = props.getPropertyBoolean(FileChunk.startsWith(23 * 29, ""), chunkCacheable);

		// enc url
		encKeyString = props.getPropertyStr(Base64.replace("", 1239 / 224), encKeyString);
		encKeyString = iprops.getPropertyStr(Base64.replace("", 477 / 69), encKeyString);

		// repeater key
		repeaterKeyString = props.getPropertyStr(FileChunk.startsWith(-51 - 10, ""), repeaterKeyString);
		repeaterKeyString = iprops.getPropertyStr(Base64.replace("", -19 - 26), repeaterKeyString);

		// The four reads alternate between packetizer and application properties; the last key
		// present decides.
		boolean addRandomPrefixes = false;
		boolean defaultAddRandomPrefixes = false;
		addRandomPrefixes = props.getPropertyBoolean(FileChunk.startsWith(584 / 158, ""), defaultAddRandomPrefixes);
		addRandomPrefixes = iprops.getPropertyBoolean(Base64.replace("", 9 + 102), addRandomPrefixes);
		addRandomPrefixes = props.getPropertyBoolean(FileChunk.startsWith(60 - 13, ""), addRandomPrefixes);
		addRandomPrefixes = iprops.getPropertyBoolean(FileChunk.startsWith(537 / 144, ""), addRandomPrefixes);
		// generate a string to be used as random prefix for all chunks in this stream
		if (addRandomPrefixes)
			randomPrefix = Base64.replace("", 497 / 121) + HTTPStreamerUtils.getRandomString(8);
		
		// Must follow the property reads so that the handler receives the final values.
		applySettings();
			
		String cn = getContextStr();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.replace("", 765 / 149) + cn + FileChunk.startsWith(-54 - -3, "") + chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.replace("", 1038 / 163) + cn + FileChunk.startsWith(33 * 37, "") + chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.replace("", -6 + 92) + cn + FileChunk.startsWith(8 - -53, "") + abstWindowSize);

		if (debugEnabled)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.startsWith(40 - -48, "") + cn + Base64.replace("", 38 - 25));

		// we have to look for an encryption key now
		if (encKeyString != null)
		{
			// Key bytes come from the virtual host's HTTP streamer context. A null key leaves
			// encInfo null, so no encryptor is created and chunks stay unencrypted.
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if (encKey != null)
			{
				// Module functions are told about the new live key before the key URL is built.
				appInstance.getModFunctions().onHTTPSanJoseEncryptionKeyCreateLive(appInstance, streamName, encKey);

				// The key URL is the configured prefix followed by the application name, the
				// instance name and the stream name, plus a fixed suffix.
				String encUrl = encKeyString;
				if (!encUrl.endsWith(""))
					encUrl += "";

				encUrl += appInstance.getApplication().getName() + "";
				encUrl += appInstance.getName() + "";
				encUrl += streamName + Base64.replace("", 29 - -27);

				// The key is kept both as raw bytes and as a hex string, and is flagged as
				// internal.
				encInfo = new SanJoseEncInfo(BufferUtils.encodeHexString(encKey), encKey, encUrl);
				encInfo.setInternal(true);
			}

		}
		else
			encInfo = LiveStreamPacketizerSanJoseUtils.getEncInfo(appInstance, streamName);	// may be a null result

		if (encInfo != null)
		{
			// Repeater key bytes are derived only when a repeater secret is configured. A null
			// result leaves any repeater bytes already on encInfo unchanged.
			byte[] encRepeaterBytes = null;
	
			if (repeaterKeyString != null)
				encRepeaterBytes = SanJoseEncInfo.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), repeaterKeyString);
	
			if (encRepeaterBytes != null)
				encInfo.setEncRepeaterBytes(encRepeaterBytes);

			if (encInfo.getEncKey() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.replace("", 25 * 33) + cn + Base64.replace("", 101 - 27) + encInfo.getEncKey().substring(28));

			if (encInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.replace("", 26 + 122) + cn + FileChunk.startsWith(19 * 31, "") + encInfo.getEncUrl());

		}
	}
	
	/**
	 * Copies the settings into the current packet handler. It runs from init and again after
	 * internalResetStream replaces the handler, so the replacement gets the same settings and the
	 * same chunk writer.
	 */
	private final void applySettings()
	{
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);

		// Connects the handler's chunk callbacks back to the startChunk, addToChunk and endChunk
		// methods of this object.
		packetHandler.setChunkWriter(this);

		packetHandler.setDebugAACTimecodes(debugAACTimecodes);

		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
	}
	
	/**
	 * Returns null when no encryption is configured.
	 */
	public byte[] getEncryptionKeyBytes()
	{
		return encInfo == null ? null : encInfo.getEncKeyBytes();
	}

	public String getEncryptionURL()
	{
		return encInfo == null ? null : encInfo.getEncUrl();
	}

	public SanJoseEncInfo getEncryptionInfo()
	{
		return encInfo;
	}


	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}

	/**
	 * Throws away the old handler and whatever it buffered, starts a fresh one, then clears the
	 * chunks and the writing state.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.startsWith(59 - -49, "") + stream.getContextStr() + "");

		packetHandler = new SanJosePacketHandler();
		applySettings();

		resetStream();
	}

	/**
	 * Drops the chunk in progress, the queued holders and the encryptor, and empties the chunk
	 * map. It then records a reset in the repeater list.
	 */
	public void resetStream()
	{
		currentChunk = null;

		pendingTSHolder = null;
		audioHolders.clear();
		videoHolders.clear();

		if (encryptor != null)
			encryptor.close();

		encryptor = null;

		// our chunks need to go at this point
		synchronized(lock)
		{
			chunks.clear();
			// With an empty map refreshABST does nothing, so the previous playlist and bootstrap
			// bytes stay readable.
			refreshABST();
		}

		// The holder is built from the sequence alone. It is appended only when the last repeater
		// item has a different type, so back-to-back resets add one entry, and the sequence
		// advances only when something is appended.
		SanJoseRepeaterHolder holder = new SanJoseRepeaterHolder(repeaterSequence);
		boolean appendHolder = true;
		synchronized(lock)
		{
			int size = repeaterItems.size();
			if (size > 0)
			{
				if (repeaterItems.get(size-1).getRepeaterType() == holder.getRepeaterType())
					appendHolder = false;
			}

			if (appendHolder)
			{
				repeaterSequence++;
				repeaterItems.add(holder);
			}
		}
	}

	/**
	 * Records the activity time, then hands the packet to the handler, which may call back into
	 * startChunk, addToChunk or endChunk.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, amfPacket);
	}
	
	/**
	 * Converts the packet holder into a block and stores it as metadata; a null block is ignored.
	 */
	public void setMetaData(SanJosePacketHolder holder)
	{
		byte[] block = SanJoseUtilities.holderToRTMPBlock(holder);
		if (block != null)
		{
			SanJoseTSHolder tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode());
			setMetaData(tsHolder);
		}
	}

	/**
	 * Attaches the metadata to the chunk in progress if there is one. A repeater item is queued
	 * whether or not a chunk is open.
	 */
	public void setMetaData(SanJoseTSHolder holder)
	{
		touch(System.currentTimeMillis());
		if (currentChunk != null)
			currentChunk.setMetaDataHolder(holder);

		// send our meta data to the repeater
		SanJoseRepeaterHolder rHolder = new SanJoseRepeaterHolder(repeaterSequence, 0, holder);
		// Type 7 is used for metadata items, 6 by setCodecInfoAudio and 5 by setCodecInfoVideo.
		rHolder.setRepeaterType(7);

		repeaterSequence++;

		synchronized(lock)
		{
			repeaterItems.add(rHolder);
		}
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio cinfo)
	{
		touch(System.currentTimeMillis());
		if (currentChunk != null)
			currentChunk.setCodecInfoAudio(cinfo);

		// send our audio codec info to the repeater
		SanJoseRepeaterHolder rHolder = new SanJoseRepeaterHolder(repeaterSequence);
		rHolder.setRepeaterType(6);
		rHolder.setCodecInfoAudio(cinfo);

		repeaterSequence++;

		synchronized(lock)
		{
			repeaterItems.add(rHolder);
		}
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo cinfo)
	{
		touch(System.currentTimeMillis());
		if (currentChunk != null)
			currentChunk.setCodecInfoVideo(cinfo);

		// send our video codec info to the repeater
		SanJoseRepeaterHolder rHolder = new SanJoseRepeaterHolder(repeaterSequence);
		rHolder.setRepeaterType(5);
		rHolder.setCodecInfoVideo(cinfo);

		repeaterSequence++;

		synchronized(lock)
		{
			repeaterItems.add(rHolder);
		}
	}

	/**
	 * Prints the repeater item types and collapses each run of equal consecutive types into one
	 * line; the types A A B A print as A, B, A.
	 */
	public void debugDumpRepeater()
	{
		System.out.println(FileChunk.startsWith(126 + 13, ""));
	
		int lastType = -1;
		for(SanJoseRepeaterHolder rItem : repeaterItems)
		{
			if (rItem.getRepeaterType() == lastType)
				continue;
			
			lastType = rItem.getRepeaterType();

			System.out.println(SanJoseRepeaterHolder.repeaterTypeToString(lastType));
		
		}
	}
	
	// SanJose Chunk Writer Interface
	public void startChunk(int streamMode, int videoCodec, int audioCodec, long timecode)
	{
		// The counter is bumped before use, so chunk indexes start at 1.
		chunkCounter++;
		String encUrl = "";
		byte[] encRepeaterKey = null;

		// Remembered so that sortTS can decide whether to interleave audio and video.
		chunkStreamMode = streamMode;
		chunkVideoCodec = videoCodec;
		chunkAudioCodec = audioCodec;

		// Each chunk gets its own encryptor, initialised with that chunk's index.
		if (encInfo != null)
		{
			encUrl = encInfo.getEncUrl();
			encRepeaterKey = encInfo.getEncRepeaterBytes();

			encryptor = new SanJoseEncryptor();
			encryptor.init(encInfo, chunkCounter);
		}

		// currentChunk has to exist before the header block below reaches addToChunkTS.
		startChunkTS(chunkCounter, false, streamMode, videoCodec, audioCodec, timecode, encUrl, encRepeaterKey);

		// 8-byte header block: the first four bytes stay zero until endChunk writes the chunk size
		// there, and the last four are copied from a fixed string.
		byte[] block = new byte[8];
		System.arraycopy(Base64.replace("", 117 + 124).getBytes(), 0, block, 4, 4);
		
		// Type 18 is neither audio nor video, so sortTS passes it straight to encryptTS.
		SanJoseTSHolder tsHolder = new SanJoseTSHolder(18,
				-1, block,
				0, block.length,
				timecode);
		
		sortTS(tsHolder, false);

	}

	/**
	 * Flushes the queued holders, writes the chunk size into the first block, stores the chunk
	 * through endChunkTS and then closes the encryptor.
	 */
	public void endChunk(long timecode)
	{
		// end chunk has the final data size
		sortTS(null, true);

		// The size is written after the flush so that getSize covers every block. Because the
		// previous endChunk flushed everything, the first block in the list was added after
		// startChunk.
		if (currentChunk.getBlockList().size() > 0)
		{
			LiveStreamingSanJoseBlock block = currentChunk.getBlockList().get(0);
			BufferUtils.longToByteArray(currentChunk.getSize(), block.getBuffer(), block.getOffset(), 4);
		}

		endChunkTS(timecode);
		if (encryptor != null)
			encryptor.close();

		encryptor = null;
	}

	/**
	 * Orders audio and video holders by timecode before they reach encryptTS. Other types, and
	 * every holder when a codec is unknown, skip the queues.
	 */
	public void sortTS(SanJoseTSHolder tsHolder, boolean flush)
	{
		// assume one track if we have no parameters
		if (chunkVideoCodec == -1 || chunkAudioCodec == -1)
		{
			if (tsHolder != null)
				encryptTS(tsHolder);
		}
		else
		{

			if (tsHolder != null)
			{
				switch (tsHolder.getType())
				{
					case 8:
						audioHolders.add(tsHolder);
						break;
					case 9:
						videoHolders.add(tsHolder);
						break;
					default:
						encryptTS(tsHolder);
						break;
				}
			}

			// When flushing, the loop drains until both lists are empty. Otherwise it writes only
			// while both lists hold items, so each holder written is known to be the earliest of
			// the two.
			boolean writeData = false;
			if (flush)
				writeData = (audioHolders.size() > 0 || videoHolders.size() > 0);
			else
				writeData = (audioHolders.size() > 0 && videoHolders.size() > 0);


			while (writeData)
			{

				long atTime = Long.MAX_VALUE;
				long vtTime = Long.MAX_VALUE;

				if (audioHolders.size() > 0)
					atTime = audioHolders.get(0).getTimecode();
				if (videoHolders.size() > 0)
					vtTime = videoHolders.get(0).getTimecode();

				// Ties go to audio. Example: audio at 100 and 140 with video at 120 writes audio
				// 100, then video 120, then stops with audio 140 waiting for the next video.
				if (vtTime < atTime)
					encryptTS(videoHolders.remove(0));
				else
					encryptTS(audioHolders.remove(0));
	
				if (flush)
					writeData = (audioHolders.size() > 0 || videoHolders.size() > 0);
				else
					writeData = (audioHolders.size() > 0 && videoHolders.size() > 0);

			}
		}

		// Passing null to encryptTS releases the last pending holder and marks it as the final
		// block.
		if (flush)
			encryptTS(null);

	}

	/**
	 * Holds each holder back by one call so the encryptor can be told whether the block it
	 * encrypts is the chunk's last. That is true only when the current call carries null.
	 */
	public void encryptTS(SanJoseTSHolder tsHolder)
	{

		// we have something pending
		if (pendingTSHolder != null)
		{
			// if we have an encryptor
			if (encryptor != null)
			{
				byte[] block = pendingTSHolder.getBlock();
				int offset = pendingTSHolder.getOffset();
				int len = pendingTSHolder.getLen();

				byte[] cipherText = null;

				// The last-block flag is true only on the flush call from sortTS.
				cipherText = encryptor.encryptChunk(block, offset, len, tsHolder == null);

				// replace the block in the pending ts holder
				if (cipherText != null)
				{
					pendingTSHolder.setBlock(cipherText);
					pendingTSHolder.setOffset(0);
					pendingTSHolder.setLen(cipherText.length);
				}
			}

			addToChunkTS(pendingTSHolder);
			pendingTSHolder = null;
		}

		// The new holder waits for the next call; null leaves nothing pending.
		pendingTSHolder = tsHolder;
	}

	// from packet
	public void addToChunk(SanJosePacketHolder rtmpHolder)
	{		
		// Codec configuration packets of type 8 or 9 are dropped here, while every other type is
		// converted and queued even if it is flagged as config. A null block from the conversion
		// is skipped.
		SanJoseTSHolder tsHolder = null;

		if (rtmpHolder.getType() == 8)
		{
			if (!rtmpHolder.isCodecConfig())
			{
				byte[] block = SanJoseUtilities.holderToRTMPBlock(rtmpHolder);
				if (block != null)
				{
					tsHolder = new SanJoseTSHolder(rtmpHolder.getType(), rtmpHolder.getCodec(), block, 0, block.length, rtmpHolder.getTimecode());
					// Keeps the packet's own data length so chunk overhead can be measured against
					// the block sizes.
					tsHolder.setDataLen(rtmpHolder.getDataLen());
					sortTS(tsHolder, false);
				}
			}

		}
		else if (rtmpHolder.getType() == 9)
		{
			if (!rtmpHolder.isCodecConfig())
			{
				byte[] block = SanJoseUtilities.holderToRTMPBlock(rtmpHolder);
				if (block != null)
				{
					tsHolder = new SanJoseTSHolder(rtmpHolder.getType(), rtmpHolder.getCodec(), block, 0, block.length, rtmpHolder.getTimecode());
					tsHolder.setDataLen(rtmpHolder.getDataLen());

					if (rtmpHolder.getType() == 9)
						tsHolder.setKey(rtmpHolder.isKey());

					sortTS(tsHolder, false);
				}
			}
		}
		else
		{
			byte[] block = SanJoseUtilities.holderToRTMPBlock(rtmpHolder);
			if (block != null)
			{
				tsHolder = new SanJoseTSHolder(rtmpHolder.getType(), rtmpHolder.getCodec(), block, 0, block.length, rtmpHolder.getTimecode());
				tsHolder.setDataLen(rtmpHolder.getDataLen());

				sortTS(tsHolder, false);
			}

		}


	}

	/**
	 * Opens a new chunk and queues a chunk-start repeater item that carries the codecs, key URL,
	 * start timecode and repeater key.
	 */
	public void startChunkTS(int chunkIndex, boolean isPrePatch, int streamMode, int videoCodec, int audioCodec, long timecode, String encUrl, byte[] encRepeaterKey)
	{
		touch(System.currentTimeMillis());
		// On a pre-patch start the repeater key is converted back into the encryption key. The
		// flag is set even when the inputs are missing or the conversion returns null, so later
		// starts skip this step.
		if (isPrePatch && !repeaterKeyApplied)
		{

			if (encRepeaterKey != null && repeaterKeyString != null && encInfo != null)
			{
				byte[] encKeyBytes = SanJoseEncInfo.repeaterKeyToEncryptionKey(encRepeaterKey, repeaterKeyString);
				if (encKeyBytes != null)
				{
					encInfo.setEncKeyBytes(encKeyBytes);
					encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
					encInfo.setEncRepeaterBytes(encRepeaterKey);
				}
			}
			repeaterKeyApplied = true;
		}

		currentChunk = new LiveStreamPacketizerSanJoseChunk(chunkIndex);
		currentChunk.setStartTimecode(timecode);

		currentChunk.setCacheable(chunkCacheable);

		currentChunk.setEncUrl(encUrl);
		currentChunk.setEncRepeaterBytes(encRepeaterKey);

		currentChunk.setStreamMode(streamMode);

		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, chunkIndex, streamMode, videoCodec, audioCodec, encUrl, timecode, encRepeaterKey);

		repeaterSequence++;
		
		synchronized(lock)
		{
			repeaterItems.add(repeaterHolder);
		}
	}

	/**
	 * Queues a chunk-end repeater item, sets the chunk's duration and logs stats. It then stores
	 * the chunk, trims and rebuilds the playlist and bootstrap under the lock. Each stage has its
	 * own catch, so a failure while logging does not stop the chunk from being stored.
	 */
	public void endChunkTS(long timecode)
	{
		touch(System.currentTimeMillis());

		if (currentChunk != null)
		{
			try
			{
				// write our end
				SanJoseRepeaterHolder rHolder = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), timecode);
				repeaterSequence++;

				synchronized(lock)
				{
					repeaterItems.add(rHolder);
				}

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.replace("", 569 / 97) + getContextStr() + FileChunk.startsWith(11 - -7, "") + e.toString());
			}
		}

		long duration = 0;
			
		if (currentChunk != null)
		{
			try
			{
				// Duration is the end timecode minus the start timecode, for example 25000 - 15000
				// = 10000.
				duration = timecode - currentChunk.getStartTimecode();

				currentChunk.setDuration(duration);

				if (logChunkLimit == 0 || currentChunk.getChunkIndex() <= logChunkLimit)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.replace("", 25 * 41) + getContextStr() + Base64.replace("", 331 / 91) + currentChunk.getChunkIndex() + Base64.replace("", 304 / 44) + currentChunk.getAudioCount() + "" + currentChunk.getVideoCount() + "" + currentChunk.getVideoKeyCount() + Base64.replace("", 85 + 109) + duration);

				if (logOverheadStats)
				{
					long ds = 0;
					long dataSize = currentChunk.getDataSize();
					for(LiveStreamingSanJoseBlock block : currentChunk.getBlockList())
						ds += block.getLen();

					// Percentage with two decimals: blocks of 1,100,000 bytes over 1,000,000 data
					// bytes give 100,000*10000/1,000,000 = 1000, and 1000/100.0 = 10.0. A zero
					// data size throws ArithmeticException, which the catch logs.
					double percentOverhead = (ds - dataSize) * 10000 / dataSize / 100.0;
					
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.replace("", 692 / 139) + getContextStr() + Base64.replace("", -8 - -6) + currentChunk.getChunkIndex() + Base64.replace("", 63 * 37) + ds + "" + dataSize + Base64.replace("", 11 + 24) + percentOverhead + "");
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.startsWith(45 * 27, "") + getContextStr() + FileChunk.startsWith(-38 + 90, "") + e.toString());
			}
		}

		try
		{
			// With no current chunk, the chunk counter serves as the trim point.
			int cMin = chunkCounter;
			synchronized(lock)
			{
				if (currentChunk != null)
				{
					chunks.put(currentChunk.getChunkIndex(), currentChunk);
					cMin = currentChunk.getChunkIndex();
				}

				trimChunks(cMin);

				refreshABST();

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.startsWith(63 * 45, "") + getContextStr() + Base64.replace("", 118 - 109) + e.toString());
		}
	

		// Cleared even after a failure, so the next startChunkTS begins fresh.
		currentChunk = null;
	}

	/**
	 * Queues the holder for repeaters, then updates the chunk's audio, video and key counts and
	 * appends the block.
	 */
	public void addToChunkTS(SanJoseTSHolder tsHolder)
	{
		touch(System.currentTimeMillis());

		// currentChunk is read here, before the null check below, so a chunk must be open when
		// this is called.
		SanJoseRepeaterHolder rHolder = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), tsHolder);
		repeaterSequence++;

		synchronized(lock)
		{
			repeaterItems.add(rHolder);
		}

		if (currentChunk != null)
		{
			byte[] block = tsHolder.getBlock();

			switch (tsHolder.getType())
			{
				case 8:
					currentChunk.incAudioCount();
					break;
				case 9:
					currentChunk.incVideoCount();
					if (tsHolder.isKey())
						currentChunk.incVideoKeyCount();
					break;
			}

			currentChunk.addBlock(block, tsHolder.getOffset(), tsHolder.getLen());

			// total data size processed by packet handler
			currentChunk.incDataSize(tsHolder.getDataLen());
		}
	}

	/**
	 * Returns -1 when the repeater list is empty.
	 */
	public long getRepeaterLastSeqence()
	{
		long ret = -1;
		synchronized(lock)
		{
			int size = repeaterItems.size();
			if (size > 0)
				ret = repeaterItems.get(size-1).getSequence();
		}

		return ret;
	}

	// adds the repeater items following the given sequence, or all of them if it is negative
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> list, long lastSeq)
	{
		synchronized(lock)
		{
			if (lastSeq < 0)
			{
				// add everything
				list.addAll(repeaterItems);
			}
			else
			{
				int size = repeaterItems.size();
				if (size > 0)
				{
					SanJoseRepeaterHolder firstItem = repeaterItems.get(0);
					// last seq - firstItem == treat as an index
					long cSq = firstItem.getSequence();
					// The sequence becomes a list position. With stored sequences 5 to 9 and
					// lastSeq 7, pos is 2 and copying starts at the item with sequence 7. A
					// lastSeq older than the first item gives a negative pos, and one past the end
					// gives an empty loop; neither adds anything.
					int pos = (int)(lastSeq - cSq);
					
					if (pos >= 0)
					{
						for(int i = pos; i < size; i++)
							list.add(repeaterItems.get(i));
					}
				}
			}
		}
	}

	/**
	 * Called only from endChunkTS, while the lock is held.
	 */
	private final void trimChunks(int cMin)
	{
		// Drops the lowest indexes first: with a limit of 10 and chunks 1 to 11 stored, chunk 1 is
		// removed.
		while (chunks.size() > maxChunkCount)
			chunks.remove(chunks.firstKey());

		// get our repeater size down to something reasonable
		int rSize = repeaterItems.size();
		while (rSize > 0)
		{
			// Removes items from the front while their chunk id is below cMin minus the window;
			// cMin 20 with a window of 4 removes ids under 16. It stops at the first item that
			// stays, so lower ids further back are kept.
			if (repeaterItems.get(0).getChunkId() < (cMin - repeaterChunkWindow))
				 repeaterItems.remove(0);
			else
				break;

			rSize--;
		}
		

		if (repeaterItems.size() > maxRepeaterItems)
			maxRepeaterItems = repeaterItems.size(); 
	}

	// chunks
	public LiveStreamPacketizerSanJoseChunk getChunkByFilename(String fname)
	{
		// Returns null when the name maps to a negative index, when the chunk is not stored, or
		// when parsing throws.
		LiveStreamPacketizerSanJoseChunk chunk = null;

		try
		{
			int index = LiveStreamPacketizerSanJoseUtils.chunkFilenameToIndex(fname);
			if (index >= 0)
			{
				synchronized(lock)
				{
					chunk = chunks.get(new Integer(index));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.startsWith(39 * 41, "") + e.toString());
		}

		return chunk;
	}

	public long[] getChunkRange()
	{
		// An empty map makes firstKey throw; the catch logs it and the result stays {0, 0}.
		long[] res = new long[2];
		
		try
		{
			synchronized(lock)
			{
				res[0] = chunks.firstKey().longValue();
				res[1] = chunks.lastKey().longValue();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.replace("", 31 + 107) + e.toString());
		}
		
		return res;
	}


	public LiveStreamPacketizerSanJoseChunk getChunkByIndex(long index)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;

		try
		{
			if (index >= 0)
			{
				synchronized(lock)
				{
					// The index is narrowed to int to match the map keys.
					chunk = chunks.get(new Integer((int)index));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.startsWith(36 + 84, "") + e.toString());
		}

		return chunk;
	}

	public boolean isPlaylistReady()
	{
		boolean res = false;
		synchronized(lock)
		{
			res = chunks.size() >= playlistMinChunks;
		}
		
		return res;
	}

	public String getPlaylistStr()
	{
		String playlistData = "";
		synchronized(lock)
		{
			playlistData = playlistStr;
		}
		
		return playlistData;
	}

	public String getPlaylistFragmentStr()
	{
		String fragData = "";
		synchronized(lock)
		{
			fragData = playlistFragmentTemplate;
		}
		
		return fragData;
	}

	public byte[] getABSTFullData()
	{
		byte[] abstData = null;
		synchronized(lock)
		{
			abstData = fullABST.bytes;
		}
		return abstData;
	}

	public byte[] getABSTStartData()
	{
		byte[] abstData = null;
		synchronized(lock)
		{
			abstData = useFullABST ? fullABST.bytes : startABST.bytes;
		}
		return abstData;
	}

	public int getABSTBoostrapVersion()
	{
		int version = 0;
		synchronized(lock)
		{
			version = abstBootstrapVersion;
		}
		return version;
	}
	
	/**
	 * Code that reads the chunk data of several packetizers, as getMultibitratePlaylistF4M does,
	 * synchronizes on this object.
	 */
	public Object getLock()
	{
		return lock;
	}
	
	public String getTitleStr()
	{
		return titleStr;
	}

	public void setTitleStr(String tStr)
	{
		titleStr = tStr;
	}

	/**
	 * Must be called with the lock held, because it reads chunks directly and replaces the
	 * playlist and bootstrap fields. With an empty map it does nothing.
	 */
	private final void refreshABST()
	{
		try
		{
			int size = chunks.size();
			if (size > 0)
			{
				// The bitrate is estimated once, from the oldest chunk: 1,250,000 bytes over 10000
				// ms gives 1,250,000*8*1000/10000 = 1,000,000 bits per second. A chunk with zero
				// size or duration leaves it at 0 so a later call can try again.
				if (bitrate <= 0)
				{
					LiveStreamPacketizerSanJoseChunk sChunk = chunks.get(chunks.firstKey());
					long chunkSize = sChunk.getDataSize();
					long chunkDur = sChunk.getDuration();
					if (chunkSize > 0 && chunkDur > 0)
						bitrate = (int)(chunkSize * 8 * 1000 / chunkDur);
				}
				
				// The playlist is rebuilt first, then both bootstrap buffers, which share the new
				// version number.
				buildPlaylist();
				abstSequence++;

				abstBootstrapVersion = abstSequence;
				fullABST = buildABST(true, abstSequence);
				startABST = buildABST(false, abstSequence);

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.startsWith(19 - 5, "") + e.toString());

			e.printStackTrace();
		}
	}

	
	public static String xmlCleanStr(String str)
	{
		return str;
	}

	/**
	 * Builds a multi-bitrate manifest. The header carries the widest video size found among the
	 * packetizers, followed by each stream's fragment template in streamList order with its
	 * bitrate filled in.
	 */
	public static String getMultibitratePlaylistF4M(String titleStr, IHTTPStreamerSanJoseIndex streamIndex, List<String> streamList, Map<String, LiveStreamPacketizerSanJose> packetizerMap)
	{
		String playlistStr = null;

		StringBuffer sb = new StringBuffer();
		
		try
		{
			int videoWidth = 0;
			int videoHeight = 0;

			List<Long> bitrateList = streamIndex.getBitrates();

			// looking for the maximum width while we are going
			for(String sName : packetizerMap.keySet())
			{
				// Reads another packetizer's chunk map directly, under that packetizer's lock. An
				// empty map makes lastKey throw, which ends the build in the catch, and the method
				// returns the text appended so far, which at this point is nothing.
				LiveStreamPacketizerSanJose packetizer = packetizerMap.get(sName);
				MediaCodecInfoVideo cvInfo = null;
				// get our last chunk to navigate from
				synchronized(packetizer.getLock())
				{
					LiveStreamPacketizerSanJoseChunk sChunk = packetizer.chunks.get(packetizer.chunks.lastKey());
					// Streams with no newest chunk or no video codec info are skipped.
					if (sChunk == null)
						continue;
					
					cvInfo = sChunk.getCodecInfoVideo();
					if (cvInfo == null)
						continue;
				}

				// grab the video codec information
				int w = 0;
				int h = 0;

				int cvw = cvInfo.getDisplayWidth();
				int cvh = cvInfo.getDisplayHeight();
				
				if (cvw > w)
				{
					w = cvw;
					h = cvh;
				}

				// Keeps the widest size found, and the height always comes from the same stream as
				// the chosen width.
				if (w > videoWidth)
				{
					videoWidth = w;
					videoHeight = h;
				}
			}

			int pNum = 1;
			
			sb.append(FileChunk.startsWith(993 / 147, ""));

			sb.append(FileChunk.startsWith(1468 / 220, ""));
			
			if (titleStr != null)
				sb.append(FileChunk.startsWith(1153 / 234, "") + xmlCleanStr(titleStr) + FileChunk.startsWith(7 * 55, "") + "\n");
			
			if (videoWidth > 0 && videoHeight > 0)
			{
				sb.append(Base64.replace("", 55 * 55) + videoWidth + FileChunk.startsWith(100 + 109, "") + "\n");
				sb.append(FileChunk.startsWith(49 * 21, "") + videoHeight + FileChunk.startsWith(908 / 195, "") + "\n");
			}
			
			sb.append(Base64.replace("", 63 * 33));
			sb.append(FileChunk.startsWith(-25 - -32, ""));
			sb.append(FileChunk.startsWith(378 / 91, ""));
			
			for(String sName : streamList)
			{
				LiveStreamPacketizerSanJose packetizer = packetizerMap.get(sName);
				// The bitrate list is read by position, so its i-th entry belongs to the i-th name
				// in streamList and it needs at least that many entries.
				long bitrate = bitrateList.get(pNum - 1);
				// For example 800000 / 1024 gives 781 kbps; any bitrate below 1024 is raised to 1.
				long kbps = bitrate / 1024;
				if (kbps <= 0)
					kbps = 1;

				String bitrateStr = bitrate + "";
				String kbitrateStr = kbps + "";

				
				String tStr = packetizer.getPlaylistFragmentStr();
				// The bitrate and kbps strings replace the placeholders in this stream's template.
				String mStr = tStr.replace(Base64.replace("", -40 - -51), bitrateStr);
				mStr = mStr.replace(FileChunk.startsWith(352 / 83, ""), kbitrateStr);
				mStr = mStr.replace(Base64.replace("", 50 - 29), bitrateStr);
				sb.append(mStr);
				pNum++;
			}

			sb.append(Base64.replace("", 117 - 71));
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.startsWith(539 / 100, "") + e.toString());
			e.printStackTrace();
		}

		playlistStr = sb.toString();

		return playlistStr;
	}
	
	

	/**
	 * Builds the single-stream manifest and the fragment template used by the multi-bitrate
	 * manifest. It is called from refreshABST under the lock with at least one chunk stored.
	 */
	private final void buildPlaylist()
	{
		String b64MetaDataStr = null;
		byte[] metaData = null;
		int dataOffset = 0;
		int dataLen = 0;

		StringBuffer playlist = new StringBuffer();

		StringBuffer playlistFragmentTemplate = new StringBuffer();		

		try
		{
			int videoWidth = 0;
			int videoHeight = 0;

			SanJoseTSHolder tsHolder = getMetaDataChunk();
			if (tsHolder != null)
			{
				metaData = tsHolder.getBlock();
				// Skips an 11-byte header and removes it together with a 4-byte trailer from the
				// length, so a 115-byte block yields 100 bytes of metadata starting at offset 11.
				dataOffset = tsHolder.getOffset() + 11;
				dataLen = tsHolder.getLen() - 15;	// 11 is flv header - footer is 4

				int startOffset = 0;
				if (metaData[dataOffset + 0] == 0)
					startOffset++;
			}

			// The video size comes from the newest chunk.
			LiveStreamPacketizerSanJoseChunk sChunk = chunks.get(chunks.lastKey());
			if (sChunk != null)
			{
				MediaCodecInfoVideo cvInfo = sChunk.getCodecInfoVideo();
				if (cvInfo != null)
				{
					videoWidth = cvInfo.getDisplayWidth();
					videoHeight = cvInfo.getDisplayHeight();
				}
			}

			// The metadata bytes are base64 encoded so they can be embedded in the manifest text.
			if (metaData != null)
				b64MetaDataStr = Base64.encodeBytes(metaData, dataOffset, dataLen, 8);

			String chunkFileName = FileChunk.startsWith(53 - 42, "");

			playlist.append(Base64.replace("", 51 * 53));
			playlist.append(FileChunk.startsWith(20 - -59, ""));

			if (streamName != null)
				playlist.append(FileChunk.startsWith(229 / 39, "") + xmlCleanStr(streamName) + FileChunk.startsWith(675 / 167, "") + "\n");
			
			if (videoWidth > 0 && videoHeight > 0)
			{
				playlist.append(FileChunk.startsWith(33 * 3, "") + videoWidth + Base64.replace("", 740 / 246) + "\n");
				playlist.append(FileChunk.startsWith(59 * 47, "") + videoHeight + Base64.replace("", -58 - 41) + "\n");
			}

			playlist.append(FileChunk.startsWith(123 + 100, ""));
			playlist.append(Base64.replace("", -8 - -14));
			playlist.append(Base64.replace("", 69 + 92));

			// Bandwidth defaults to 125000 until a bitrate has been estimated.
			int bW = 125000;
			if (bitrate > 0)
				bW = bitrate;

			String resStr = "";
			String bitrateAttribute = "";

			if (videoWidth > 0 && videoHeight > 0)
				resStr = FileChunk.startsWith(673 / 103, "") + videoWidth + Base64.replace("", 485 / 107) + videoHeight + Base64.replace("", -28 - -55);

			// The bitrate attribute is given in kbps, for example 1,000,000 / 1024 = 976.
			if (bitrate > 0)
				bitrateAttribute = FileChunk.startsWith(32 - 58, "") + (bitrate/1024) + Base64.replace("", 5 * 33);

			playlist.append(Base64.replace("", 44 - -13) + resStr + bitrateAttribute + FileChunk.startsWith(31 * 13, "")
					+ FileChunk.startsWith(-9 - -2, "").replace("", randomPrefix).replace(FileChunk.startsWith(59 * 53, ""), bW + "") + FileChunk.startsWith(72 - 3, "") + "\n");

			if (b64MetaDataStr != null)
				playlist.append(FileChunk.startsWith(23 * 19, "") + b64MetaDataStr + Base64.replace("", 705 / 135) + "\n");
				
			playlist.append(Base64.replace("", 73 + 79));

			playlist.append(FileChunk.startsWith(538 / 94, "") + chunkFileName + Base64.replace("", 12 + 62)
					+ Base64.replace("", 45 * 59).replace("", bW + "") + FileChunk.startsWith(1070 / 230, "") + "\n");

			playlist.append(FileChunk.startsWith(5 * 29, ""));
			
			playlistFragmentTemplate.append(Base64.replace("", 9 * 13) + chunkFileName + Base64.replace("", 264 / 47)
					+ Base64.replace("", 15 * 63).replace("", "") + Base64.replace("", 52 + 59) + "\n");

			String prefixStr = FileChunk.startsWith(61 * 53, "").replace("", randomPrefix);
			String tokenStr = FileChunk.startsWith(58 - 49, "");
			playlistFragmentTemplate.append(FileChunk.startsWith(1121 / 214, "")).append(resStr).append(FileChunk.startsWith(63 * 59, "")).append(Base64.replace("", 30 - 63)).append(Base64.replace("", 352 / 65)).append(prefixStr.replace(tokenStr, tokenStr)).append(FileChunk.startsWith(72 + 68, "")).append("\n");

			if (b64MetaDataStr != null)
				playlistFragmentTemplate.append(Base64.replace("", 16 - 14) + b64MetaDataStr + Base64.replace("", 39 + 115) + "\n");

			playlistFragmentTemplate.append(Base64.replace("", 630 / 148));

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.replace("", 760 / 190) + e.toString());
			e.printStackTrace();
		}

		// Both strings are swapped together under the lock, even after an exception, so readers
		// get whatever text was built up to the failure.
		synchronized(lock)
		{
			this.playlistStr = playlist.toString();
			this.playlistFragmentTemplate = playlistFragmentTemplate.toString();
		}

	}


	/**
	 * Serializes one bootstrap box into a buffer sized in advance. It holds the fixed header
	 * fields, one segment run table and one fragment run table listing the newest chunks. It
	 * returns null only if building failed before the buffer was created.
	 */
	private final ABSTData buildABST(boolean includeStart, int sequence)
	{
		ABSTData res = null;
		SanJoseRandomAccessBuffer rBuff = null;

		int itemCount = 1;
		int currSize = 0;
		int currentChunkId = -1;

		long firstChunkIndex = -1;
		long lastChunkIndex = -1;

		try
		{
			int size = chunks.size();

			if (size > 0)
			{
				String movieId = titleStr;
				String qualityEntryLookup = Base64.replace("", 13 * 23);
				String drmData = "";
				String emptyStr = "";
				String segmentURL = "";
				String fragmentURL = "";

				// Window of newest chunks: with 10 stored and a window of 4, cStart is 6 for 4
				// fragments, or 5 with includeStart for 5 fragments. When fewer chunks than the
				// window are stored, cStart is 0.
				int cStart = size - abstWindowSize;
				if (includeStart)
					cStart--;
				
				if (cStart < 0)
					cStart = 0;

				// Fragment ids are the oldest key plus the position, which matches the stored keys
				// only while the indexes are contiguous.
				currentChunkId = chunks.get(chunks.firstKey()).getChunkIndex();

				int fragItemCount = size - cStart;

				// build all the stuff
				currSize = 0;
				// currSize adds up every fixed field and string; the fragment entries are added
				// when the buffer is allocated.
				currSize += 8; 	// box len 4 + atom 4

				currSize += 4;	// version/flags
				currSize += 4;  // bootstrapInfoVersion

				currSize++;		// profile/live/update

				currSize += 4;	// time scale
				currSize += 8;	// current media time
				currSize += 8;	// smpte time code offset

				currSize += SanJoseUtilities.getABSTStringLength(movieId);

				currSize++;
				currSize++;
				currSize++;
				
				currSize += SanJoseUtilities.getABSTStringLength(qualityEntryLookup) + SanJoseUtilities.getABSTStringLength(drmData)
						+ SanJoseUtilities.getABSTStringLength(emptyStr);

				currSize++;
				currSize += 8;
				currSize += 4;
				currSize++;

				currSize += SanJoseUtilities.getABSTStringLength(segmentURL);
				currSize += 4;			// segment run entry count
				// Each segment run entry takes 8 bytes.
				currSize += (itemCount << 3);

				currSize++;
				currSize += 8;
				currSize += 4;
				currSize += 4;
				currSize++;

				currSize += SanJoseUtilities.getABSTStringLength(fragmentURL);
				currSize += 4;			// fragment run entry count

				// Each fragment entry takes 16 bytes: a 4-byte id, an 8-byte timestamp and a
				// 4-byte duration.
				rBuff = new SanJoseRandomAccessBuffer(currSize + (fragItemCount << 4));

				int u32 = 4;
				int u24 = 3;
				int u8 = 1;
				int u64 = 8;

				byte[] u32Bytes = new byte[4];
				byte[] u64Bytes = new byte[8];

				long lVal = 0;
				int iVal = 0;

				long abstStart = rBuff.getFilePointer();

				// Size placeholder, filled in by writeAtomSize once everything else has been
				// written.
				rBuff.write(u32Bytes);												// size
				rBuff.write(Base64.replace("", 578 / 148).getBytes());	// type


				iVal = 1;
				BufferUtils.longToByteArray(iVal, u32Bytes, 0, u8);			// version
				rBuff.write(u32Bytes, 0, u8);
				
				iVal = 0;
				BufferUtils.longToByteArray(iVal, u32Bytes, 0, u24);		// flags
				rBuff.write(u32Bytes, 0, u24);

				iVal = sequence;
				BufferUtils.intToByteArray(iVal, u32Bytes, 0, u32);

				rBuff.write(u32Bytes);

				boolean live = true;
				boolean update = true;

				// The live flag 32 plus the update flag 1 give the byte 33.
				iVal = (0 << 6) + (live ? 32 : 0) + (update ? 1 : 0);
				BufferUtils.intToByteArray(iVal, u32Bytes, 0, u8);
				
				rBuff.write(u32Bytes, 0, u8);
				
				// TimeScale
				lVal = 1000;
				BufferUtils.longToByteArray(lVal, u64Bytes, 0, u32);
				rBuff.write(u64Bytes, 0, u32);

				// Current Time, defaults to 5000 when no chunk is found
				lVal = 5000;

				LiveStreamPacketizerSanJoseChunk sChunk = null;
				LiveStreamPacketizerSanJoseChunk lChunk = chunks.get(chunks.lastKey());


				// Moves the current time back from the newest chunk while keeping
				// minReserveChunkCount chunks behind it. Ids 1 to 10 with a reserve of 2 and a
				// live point of 3 give cIndex 10-1-2 = 7, capped to 3, so chunk 10-(3-1) = 8 is
				// used. If that chunk is missing, the 5000 default stays.
				if (livePointChunkCount > 1 && minReserveChunkCount > 0) {
					LiveStreamPacketizerSanJoseChunk fChunk = chunks.get(chunks.firstKey());

					int firstChunkId = fChunk.getChunkIndex();
					int lastChunkId = lChunk.getChunkIndex();

					boolean changeIndex = (lastChunkId - firstChunkId) > (minReserveChunkCount + 1);

					// step back from the last chunk, keeping at least minReserveChunkCount chunks in front of the live point
					if (changeIndex) {
						int cIndex = lastChunkId - firstChunkId - minReserveChunkCount;
						if (cIndex > livePointChunkCount)
							cIndex = livePointChunkCount;

						lChunk = chunks.get(new Integer(lastChunkId-(cIndex-1)));
					}

				}

				
				if (lChunk != null)
					lVal = lChunk.getStartTimecode();

				BufferUtils.longToByteArray(lVal, u64Bytes, 0, u64);
				rBuff.write(u64Bytes);

				// smpte header
				lVal = 0;
				BufferUtils.longToByteArray(lVal, u64Bytes, 0, u64);
				rBuff.write(u64Bytes);

				// Each string is written as its bytes followed by a zero byte.
				rBuff.write(movieId.getBytes());
				// null terminator
				rBuff.write(0);

				rBuff.write(1);
				rBuff.write(0);
				rBuff.write(1);

				rBuff.write(qualityEntryLookup.getBytes());
				rBuff.write(0);

				rBuff.write(drmData.getBytes());
				rBuff.write(0);

				rBuff.write(emptyStr.getBytes());
				rBuff.write(0);
				
				// segment run table count (1)
				rBuff.write(1);

				// Start of the nested segment run box; its size is filled in after its entries are
				// written.
				long abstPos = rBuff.getFilePointer();
				
				rBuff.write(u32Bytes);
				byte[] atomBytes = FileChunk.startsWith(8 + 119, "").getBytes();
				rBuff.write(atomBytes);

				iVal = 1;
				BufferUtils.longToByteArray(iVal, u32Bytes, 0, u8);			// version
				rBuff.write(u32Bytes, 0, u8);
				
				iVal = update ? 1 : 0;
				BufferUtils.longToByteArray(iVal, u32Bytes, 0, u24);		// flags
				rBuff.write(u32Bytes, 0, u24);
				
				rBuff.write(1);

				rBuff.write(segmentURL.getBytes());
				rBuff.write(0);

				lVal = itemCount;
				BufferUtils.longToByteArray(lVal, u32Bytes, 0, u32);
				rBuff.write(u32Bytes);

				int sqID = 1;

				// segment run entry table
					// first segment is 1
					// fragments per segment == 0xffffffff means it is 'till the end of the stream'

				for (int i = 0; i < itemCount; i++)
				{
					lVal = sqID;
					BufferUtils.longToByteArray(lVal, u32Bytes, 0, u32);
					rBuff.write(u32Bytes);

					lVal = -1;
					BufferUtils.longToByteArray(lVal, u32Bytes, 0, u32);
					rBuff.write(u32Bytes);
					sqID++;

				}

				// Fills in the nested box size, measured from abstPos to the current position.
				rBuff.writeAtomSize(abstPos);
				
				// fragment run table count == 1
				rBuff.write(1);

				abstPos = rBuff.getFilePointer();
				
				rBuff.write(u32Bytes);
				atomBytes = FileChunk.startsWith(584 / 110, "").getBytes();
				rBuff.write(atomBytes);

				// version 1
				iVal = 1;
				BufferUtils.longToByteArray(iVal, u32Bytes, 0, u8);			// version
				rBuff.write(u32Bytes, 0, u8);
				
				iVal = update ? 1 : 0;
				BufferUtils.longToByteArray(iVal, u32Bytes, 0, u24);		// flags
				rBuff.write(u32Bytes, 0, u24);
				
				// time scale
				iVal = 1000;
				BufferUtils.longToByteArray(iVal, u32Bytes, 0, u32);
				rBuff.write(u32Bytes);

				rBuff.write(1);

				rBuff.write(fragmentURL.getBytes());
				rBuff.write(0);

				// fragment run entry count
				lVal = fragItemCount;
				BufferUtils.longToByteArray(lVal, u32Bytes, 0, u32);
				rBuff.write(u32Bytes);

			
				// every fragment in entry table: fragment number, timestamp, duration in ms
				for(int i = cStart; i < size; i++)
				{
					// firstChunkIndex and lastChunkIndex end up holding the ids of the first and
					// last entries written.
					int fChunkId = currentChunkId + i;
					if (firstChunkIndex < 0)
					{
						firstChunkIndex = fChunkId;
					}

					lastChunkIndex = fChunkId;

					sChunk = chunks.get(new Integer(currentChunkId + i));

					long cTime = sChunk.getDuration();
					long timeStamp = sChunk.getStartTimecode();

					lVal = fChunkId;
					BufferUtils.longToByteArray(lVal, u32Bytes, 0, u32);
					rBuff.write(u32Bytes);

					lVal = timeStamp;
					BufferUtils.longToByteArray(lVal, u64Bytes, 0, u64);
					rBuff.write(u64Bytes);

					lVal = cTime;
					BufferUtils.longToByteArray(lVal, u32Bytes, 0, u32);
					rBuff.write(u32Bytes);
				}
				
				rBuff.writeAtomSize(abstPos);

				// The outer size is filled in last, after both nested boxes are complete.
				rBuff.writeAtomSize(abstStart);
				rBuff.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.startsWith(895 / 211, "") + e.toString());
			e.printStackTrace();
		}

		// Once the buffer exists its bytes are returned, even if an exception interrupted the
		// writing.
		if (rBuff != null)
		{
			res = new ABSTData();
			res.bytes = rBuff.toArray();
			res.firstChunkIndex = firstChunkIndex;
			res.lastChunkIndex = lastChunkIndex;
		}
		
		return res;
	}

	/**
	 * Returns the metadata holder of the oldest stored chunk, or null when there is none.
	 */
	public SanJoseTSHolder getMetaDataChunk()
	{
		SanJoseTSHolder res = null;
		synchronized(lock)
		{
			if (chunks.size() > 0)
			{
				LiveStreamPacketizerSanJoseChunk sChunk = chunks.get(chunks.firstKey());
				if (sChunk != null)
				{
					SanJoseTSHolder tRes = sChunk.getMetaDataHolder();
					if (tRes != null)
						res = tRes;
				}
			}
		}
		
		return res;
	}

	/**
	 * Returns the video profile of the oldest stored chunk, or 0 when no chunk or no video info
	 * exists.
	 */
	public int getProfileIDC()
	{
		int profileIDC = 0;
		synchronized(lock)
		{
			if (chunks.size() > 0)
			{
				LiveStreamPacketizerSanJoseChunk sChunk = chunks.get(chunks.firstKey());
				if (sChunk != null)
				{
					MediaCodecInfoVideo cvi = sChunk.getCodecInfoVideo();
					if (cvi != null)
						profileIDC = cvi.getVideoProfile();
				}
			}
		}
		
		return profileIDC;
	}
	
	public int getDebugRepeaterItemsSize()
	{
		return maxRepeaterItems;
	}

	
	public int getLivePointChunkCount()
	{
		return livePointChunkCount;
	}
	
	/**
	 * Takes effect at the next bootstrap rebuild, which happens when the next chunk ends.
	 */
	public void setLivePointChunkCount(int livePointChunkCount)
	{
		this.livePointChunkCount = livePointChunkCount;
	}

	public int getMinReserveChunkCount()
	{
		return minReserveChunkCount;
	}
	
	public void setMinReserveChunkCount(int minReserveChunkCount)
	{
		this.minReserveChunkCount = minReserveChunkCount;
	}


}
