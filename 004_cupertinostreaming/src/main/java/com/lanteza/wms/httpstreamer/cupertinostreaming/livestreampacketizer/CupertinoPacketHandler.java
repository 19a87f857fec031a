/*
 * Turns a live stream's packets (type 9 video, 8 audio, 18 data) into chunks handed to an
 * ICupertinoChunkWriter. The two-argument handlePacket can reorder packets through a
 * LiveReceiverPacketSorter. The three-argument handlePacket then parses codec config, drops
 * packets whose timecode goes backwards, rebuilds audio timecodes on a 90 kHz clock from sample
 * counts, and wraps packets in CupertinoPacketHolder objects, batching audio into groups.
 * handleHolder passes each holder to handleHolderInternal, which either writes it into the open
 * chunk or parks it in pendingHolders, and decides when a chunk ends and the parked holders are
 * replayed. setChunkWriter must be called before packets arrive, because chunk writing calls the
 * writer directly.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class CupertinoPacketHandler
{
	private static final Class<CupertinoPacketHandler> ownClass = CupertinoPacketHandler.class;

	/**
	 * When true, the next video key frame forces a new chunk. resetStream sets it and
	 * handleHolderInternal clears it once it has been used.
	 */
	private boolean firstKeyPending = false;

	/**
	 * Until a key frame arrives, video packets are not saved. A config packet seen in that time is
	 * kept in pendingVideoConfig instead.
	 */
	private boolean waitingForKeyFrame = true;	
	/**
	 * Last accepted timecode for each track, or -1 when none has been accepted yet. A later packet
	 * with a smaller timecode is skipped and counted.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	
	private boolean logVideoConfig = true;
	private boolean logAudioConfig = true;
	
	/**
	 * AAC config decoded from the latest audio config packet. Its sample rate and per-frame sample
	 * count drive the AAC timecode rebuild.
	 */
	private AACFrame aacFrame = null;
	/**
	 * The sample rate and running sample position for each audio codec start at -1. The position
	 * is reseeded from the millisecond timecode whenever the rate changes or the timecodes drift.
	 */
	private int aacSampleRate = -1;
	private long aacSamplePosition = -1;

	private int mp3SampleRate = -1;
	private long mp3SamplePosition = -1;

	private int ac3SampleRate = -1;
	private long ac3SamplePosition = -1;
	
	/**
	 * Container holder that collects audio holders. Once it holds audioGroupCount of them, it goes
	 * to handleHolder as one unit.
	 */
	private CupertinoPacketHolder audioGroup = null;
	/**
	 * Codec ids reported by the stream's publish info. The flv* fields below come from each
	 * packet's first byte instead, and startChunk falls back to them.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	private int flvVideoCodec = -1;
	private int flvAudioCodec = -1;
	/**
	 * Stays false while holders are being parked to wait for codec info. handleHolderInternal sets
	 * it once, and after that it is not reset.
	 */
	private boolean codecsResolved = false;
	
	/**
	 * Timecode of the first audio or video holder. It is the base used to measure
	 * waitForCodecTime.
	 */
	private long firstTimecode = -1;
	/**
	 * Passed to the chunk writer. It stays 1 unless audio-only handling picks 2 (MP3), 3 (AAC) or
	 * 4 (codec id 1, decoded as AC3).
	 */
	private int packetizerMode = 1;
	
	/**
	 * Holders held back either until codecs are known or until a new chunk can start. handleHolder
	 * replays them when a flush is requested.
	 */
	private List<CupertinoPacketHolder> pendingHolders = new ArrayList<CupertinoPacketHolder>();

	/**
	 * Number of audio packets combined into one audio group holder.
	 */
	private int audioGroupCount = 3;
	/**
	 * Longest time, in milliseconds of stream timecode, to wait for codec info before chunking
	 * starts anyway.
	 */
	private int waitForCodecTime = 9000;	// 9 seconds
	/**
	 * Key-frame chunk boundaries fall on multiples of this many milliseconds. Audio-only chunks
	 * end once they span this long.
	 */
	private int chunkDurationTarget = 10000;	// 10 seconds
	private int chunkDurationTolerance = 500;	// .5 seconds
	/**
	 * Limit on parked holders. Past this limit, codec waiting gives up and a started chunk is
	 * sent.
	 */
	private int maxSaveHolderSize = 500;
	/**
	 * A key frame forces a new chunk once more than this many key frames have been counted in the
	 * current one.
	 */
	private int maxChunkKeyCount = 50;
	/**
	 * When true, boundary checks use presentation time, which is the timecode plus the video
	 * composition offset.
	 */
	private boolean chunkBreakOnPTS = true;

	/**
	 * At 0 or below, packets skip the sorter and are handled in arrival order.
	 */
	private int packetSortTime = 0;
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	private boolean debugAC3Timecodes = false;
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3Header = null;
	
	private boolean enableDataEvents = true;
	
	private MediaCodecInfoAudio chunkAudioInfo = null;
	private boolean audioInfoSent = false;
	private MediaCodecInfoVideo chunkVideoInfo = null;
	private boolean videoInfoSent = false;
	
	/**
	 * End timecode of the latest audio holder. Once it reaches chunkStartTimecode, audio has
	 * caught up with the key frame that opens the next chunk.
	 */
	private long lastAudioEnd = -1;
	private long chunkStartTimecode = -1;	
	private boolean chunkStarted = false;
	/**
	 * Timecode of the first holder in the current chunk, in milliseconds and in 90 kHz ticks. Both
	 * are passed to startChunk.
	 */
	private long chunkTimecode = -1;
	private long chunkTimecode90 = -1;
	/**
	 * Span of the current key-frame group. The end is the next multiple of chunkDurationTarget
	 * above the first key frame's packet time.
	 */
	private long groupStartTimecode = -1;
	private long groupEndTimecode = -1;
	private long keyFrameCount = 0;
	/**
	 * startChunk is called lazily on the first written holder. The end is deferred:
	 * chunkEndPending makes the next holder close the chunk before it is processed.
	 */
	private boolean chunkStartSent = false;
	private boolean chunkEndPending = false;
	

    private ICupertinoChunkWriter chunkWriter = null;

	/**
	 * Video config that arrived before the first key frame. It is emitted just ahead of that key
	 * frame.
	 */
	private AMFPacket pendingVideoConfig = null;

	private boolean enableSorting = true;
	private String streamLogName = null;
	private int skippedAudioCount = 0;
	private int skippedVideoCount = 0;
	/**
	 * True means a backwards-timecode warning may still be logged. The flag is cleared after the
	 * first warning.
	 */
	private boolean audioTimecodeWarned = true;
	private boolean videoTimecodeWarned = true;
	/**
	 * Codec info parsed from config or frame headers. It is attached to every holder of that track
	 * and passed to startChunk.
	 */
	private MediaCodecInfoAudio parsedAudioInfo = null;
	private MediaCodecInfoVideo parsedVideoInfo = null;	
	
	/**
	 * Holds packets for packetSortTime so they can be released in order. It is replaced on every
	 * reset.
	 */
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	private boolean assumeStreamHasVideo = false;

	public CupertinoPacketHandler()
	{
	}

	/**
	 * Clears the timecode and skip tracking, then logs the stream name. Unlike resetStream, it
	 * leaves firstKeyPending as it is.
	 */
	public void startStream(IMediaStream stream)
	{
		resetState();
		WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(FileChunk.startsWith(729 / 110, "")+buildStreamName(stream)+"");
	}

	/**
	 * Called after more than 10 consecutive skipped packets. It clears timecode tracking, waits
	 * for a new key frame, and makes that key frame start a new chunk. Codec, chunk and
	 * pending-holder state are kept.
	 */
	public void resetStream(IMediaStream stream)
	{	
		skippedAudioCount = 0;
		skippedVideoCount = 0;
		audioTimecodeWarned = true;
		videoTimecodeWarned = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastDataTimecode = -1;
		waitingForKeyFrame = true;
		firstKeyPending = true;
		packetSorter = new LiveReceiverPacketSorter();
	}

	private final void resetState()
	{
		skippedAudioCount = 0;
		skippedVideoCount = 0;
		audioTimecodeWarned = true;
		videoTimecodeWarned = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastDataTimecode = -1;
		waitingForKeyFrame = true;
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Builds the name used in log messages from the application name, the instance name and the
	 * stream name.
	 */
	private final String buildStreamName(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName()+""+stream.getStreams().getAppInstance().getName()+""+stream.getName();			
	}
	
	/**
	 * With sorting on, the packet is stamped with the wall clock. The sorter then returns whatever
	 * it releases for that clock time and packetSortTime, which may be nothing, so one call can
	 * process zero or several packets.
	 */
	public void handlePacket(IMediaStream stream,AMFPacket amfPacket)
	{
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream,amfPacket);
		}
		else
		{
			long clockTime = System.currentTimeMillis();
			packetSorter.addPacket(amfPacket, clockTime);
			
			List<AMFPacket> amfPackets = packetSorter.getPackets(clockTime,packetSortTime);
			if (amfPackets.size() > 0)
			{
				for (AMFPacket sortedPacket : amfPackets)
				{
					handlePacketSorted(stream,sortedPacket);
				}
			}
			
		}

		
	}
	
	
	/**
	 * Records the stream name for the warnings in handleHolderInternal. The packet is forwarded
	 * only while enableSorting is true, which is its starting value.
	 */
	public void handlePacketSorted(IMediaStream stream,AMFPacket amfPacket)
	{
		streamLogName = buildStreamName(stream);
		
		if (enableSorting)
		{
			handlePacket(stream,amfPacket, false);
		}
	}
	

	/**
	 * Parses and filters one packet, then builds holders for it. Exceptions are logged, and the
	 * skipped-packet check below still runs afterwards.
	 */
	public void handlePacket(IMediaStream stream,AMFPacket amfPacket, boolean isLast)
	{
		try
		{
			long timecode = amfPacket.getAbsTimecode();
			int type = amfPacket.getType();
	
			int size = amfPacket.getSize();
			// Empty packets are ignored before any codec detection or timecode tracking.
			if (size <= 0)
				return;
	
			boolean isConfig = false;
			boolean isKey = false;
	
			int videoCodec = -1;
			int audioCodec = -1;
			boolean save = true;
	
			// Publish codec ids are polled on each packet until each one is known.
			if (!codecsResolved)
			{
				if (videoCodecId == -1)
				{
					int codecId = stream.getPublishVideoCodecId();
					if (codecId != -1)
					{
						videoCodecId = codecId;
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.startsWith(18 - 34, "")+buildStreamName(stream)+Base64.replace("", 3 + 6) + FLVUtils.videoCodecToString(codecId) + FileChunk.startsWith(61 - -63, "") + isValidVideoCodec(codecId));
					}
				}
	
				if (audioCodecId == -1)
				{
					int codecId = stream.getPublishAudioCodecId();
					if (codecId != -1)
					{
						audioCodecId = codecId;
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.replace("", 311 / 97)+buildStreamName(stream)+Base64.replace("", 1185 / 236) + FLVUtils.audioCodecToString(codecId) + Base64.replace("", 8 - 60) + isValidAudioCodec(codecId));
					}
				}
			}
	
			if (type == 9)
			{
				isConfig = FLVUtils.isVideoCodecConfig(amfPacket);
				isKey = FLVUtils.isVideoKeyFrame(amfPacket);
	
				// The first codec id read from a video packet's first byte is kept as the fallback
				// for startChunk.
				videoCodec = FLVUtils.getVideoCodec(amfPacket.getFirstByte());
				
				if (flvVideoCodec == -1 && videoCodec != -1)
					flvVideoCodec = videoCodec;
				
				if (isConfig)
				{
					// Only codec id 7 (H.264 in FLV) has its config parsed.
					switch(videoCodecId)
					{
					case 7:
						H264CodecConfigInfo h264Info = null;
						// The AVCC record starts after the 5-byte FLV video header: frame/codec
						// byte, packet type and 3-byte composition time. The stored codec config
						// copy also excludes those bytes.
						if (amfPacket.getSize() > 5)
							h264Info = H264Utils.decodeAVCC(amfPacket.getData(), 5);
						if (h264Info != null)
						{
							byte[] codecConfig = new byte[amfPacket.getSize()-5];
							System.arraycopy(amfPacket.getData(), 5,codecConfig, 0, codecConfig.length);
							parsedVideoInfo = new MediaCodecInfoVideo();
							parsedVideoInfo.setCodecId(7);
							parsedVideoInfo.setVideoLevel(h264Info.levelIDC);
							parsedVideoInfo.setVideoProfile(h264Info.profileIDC);
							parsedVideoInfo.setVideoWidth(h264Info.width);
							parsedVideoInfo.setVideoHeight(h264Info.height);
							parsedVideoInfo.setDisplayWidth(h264Info.displayWidth);
							parsedVideoInfo.setDisplayHeight(h264Info.displayHeight);
							parsedVideoInfo.setFrameRate(h264Info.frameRate);
							parsedVideoInfo.setCodecConfig(codecConfig);
							
							if (logVideoConfig)
							{
								String profileLevel = FileChunk.startsWith(25 * 57, "")+h264Info.profileIDC+""+h264Info.levelIDC;
								// Profile 66 (Baseline) at level 30 or below is logged with one
								// message, and any other profile or level with another. The config
								// is logged only once per handler.
								if (h264Info.profileIDC == 66 && h264Info.levelIDC <= 30)
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.startsWith(44 + 12, "")+buildStreamName(stream)+Base64.replace("", -13 - 56)+profileLevel+FileChunk.startsWith(41 - -57, "")+h264Info.toString());
								}
								else
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.startsWith(79 + 108, "")+buildStreamName(stream)+FileChunk.startsWith(-37 - 20, "")+profileLevel+Base64.replace("", 202 / 40)+h264Info.toString());
								}
								logVideoConfig = false;
							}
							
						}
						break;
					}
				}
	
				// Frames before the first key frame are dropped. A config frame among them is kept
				// to be sent with the key frame.
				if (waitingForKeyFrame)
				{
					if (isKey)
						waitingForKeyFrame = false;
					else
					{
						save = false;
						if (isConfig)
							pendingVideoConfig = amfPacket;
					}
				}
			}
			else if (type == 8)
			{
				isConfig = FLVUtils.isAudioCodecConfig(amfPacket);
				audioCodec = FLVUtils.getAudioCodec(amfPacket.getFirstByte());
				
				if (flvAudioCodec == -1 && audioCodec != -1)
					flvAudioCodec = audioCodec;
				
				if (isConfig)
				{
					// For AAC (10), the config starts after the FLV audio header byte and the AAC
					// packet type byte, so at least 4 bytes are needed for a 2-byte config.
					if (audioCodec == 10)
					{
						if (amfPacket.getSize() >= 4)
							aacFrame = AACUtils.decodeAACCodecConfig(amfPacket.getData(), 2);
						else
							aacFrame = null;
						
						if (aacFrame != null)
						{
							byte[] codecConfig = new byte[amfPacket.getSize()-2];
							System.arraycopy(amfPacket.getData(), 2,codecConfig, 0, codecConfig.length);
							parsedAudioInfo = new MediaCodecInfoAudio();
							parsedAudioInfo.setCodecId(10);
							parsedAudioInfo.setAudioObjectType(aacFrame.getProfileObjectType());
							parsedAudioInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
							parsedAudioInfo.setAudioChannels(aacFrame.getChannels());
							parsedAudioInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
							parsedAudioInfo.setCodecConfig(codecConfig);
							
							if (logAudioConfig)
							{
								String profileLevel = Base64.replace("", 1532 / 222)+aacFrame.getProfileObjectType();
								// Streams with at most 2 channels and at most 48000 Hz get one log
								// message, and others get another.
								if (aacFrame.getChannels() <= 2 && aacFrame.getSampleRate() <= 48000)
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.startsWith(29 * 59, "")+buildStreamName(stream)+FileChunk.startsWith(1000 / 182, "")+profileLevel+Base64.replace("", 3 * 39)+aacFrame.toString());
								}
								else
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.startsWith(-8 - 61, "")+buildStreamName(stream)+Base64.replace("", -16 - -38)+profileLevel+FileChunk.startsWith(102 + 11, "")+aacFrame.toString());
								}
								logAudioConfig = false;
							}
							
						}
	
					}
				}
				
				// For codec id 1, the frame is decoded as AC3 after the 1-byte FLV audio header.
				// This happens only until audio info exists, so the first decodable frame defines
				// it.
				if (audioCodec == 1)
				{
					if (parsedAudioInfo == null)
					{
						if (amfPacket.getSize() >= 9)
						{
							byte[] flvMessage = amfPacket.getData();
							int offset = 1;
							AC3Frame i = AC3Utils.decodeAC3Frame(flvMessage,offset,amfPacket.getSize()-offset);
							if (i != null)
							{
								parsedAudioInfo = new MediaCodecInfoAudio();
								parsedAudioInfo.setCodecId(1);
								parsedAudioInfo.setAudioObjectType(0);
								parsedAudioInfo.setAudioSamplesPerFrame(i.getSamplesPerFrame());
								parsedAudioInfo.setAudioChannels(i.getChannels());
								parsedAudioInfo.setAudioSampleFrequency(i.getSampleRate());
								parsedAudioInfo.setCodecConfig(AC3Utils.getCodecConfig(i));
								
								if (logAudioConfig)
								{
									String profileLevel = parsedAudioInfo.toCodecsStr();
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.replace("", 32 - -8)+buildStreamName(stream)+FileChunk.startsWith(562 / 86, "")+profileLevel+Base64.replace("", 986 / 214)+i.toString());
									logAudioConfig = false;
								}
								
							}
						}
					}
				} 
				else if (audioCodec == 2)
				{
					// For MP3 (2), the 4 bytes after the FLV header byte are the frame header.
					// Local buffers are used here; the timecode code below reuses the fields with
					// the same names.
					if (parsedAudioInfo == null)
					{
						if (amfPacket.getSize() >= 5)
						{
							byte[] mp3HeaderBytes = new byte[4];
							MP3HeaderData mp3Header = new MP3HeaderData();
							System.arraycopy(amfPacket.getData(),1,mp3HeaderBytes,0,4);
							int syncHeader = MP3BufferedDecoder.syncHeader((byte)0,mp3HeaderBytes,mp3Header);
							if (syncHeader != 0)
							{
								MP3BufferedDecoder.decodeHeader(syncHeader, 0, mp3Header);
								// Header mode 3 is single channel, so it maps to 1 channel. Every
								// other mode maps to 2.
								int channels = 2;
								switch (mp3Header.h_mode)
								{
								// Code for stereo
								case 0:	channels = 2; break;
								// Code for joint stereo
								case 1:	channels = 2; break;
								// Code for dual channel
								case 2:	channels = 2; break;
								// Code for single channel 
								case 3: channels = 1; break;
								}
								
								parsedAudioInfo = new MediaCodecInfoAudio();
								
								parsedAudioInfo.setCodecId(2);
								parsedAudioInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3Header.h_layer));
								parsedAudioInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3Header));
								parsedAudioInfo.setAudioChannels(channels);
								parsedAudioInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3Header));
								
								if (logAudioConfig)
								{
									String codecsStr = parsedAudioInfo.toCodecsStr();
									// Object type 34 is logged as info, and any other MP3 layer
									// produces a warning.
									if (parsedAudioInfo.getAudioObjectType() == 34)
									{
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.replace("", 24 + 105)+buildStreamName(stream)+FileChunk.startsWith(106 + 79, "")+codecsStr+FileChunk.startsWith(80 - 65, ""));
									}
									else
									{
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.startsWith(27 - -49, "")+buildStreamName(stream)+Base64.replace("", -64 - -24)+codecsStr+Base64.replace("", 21 * 5));
									}
									logAudioConfig = false;
								}
								
							}
						}
					}
				}
	
			}
			else if (type != 18)
				save = false;
	
			if (save)
			{
				if (type == 9)
				{
		
					// A video timecode earlier than the last accepted one is skipped and counted.
					// It does not move lastVideoTimecode.
					if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
					{
						if (videoTimecodeWarned)
						{
							WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(FileChunk.startsWith(77 + 98, "")+buildStreamName(stream)+Base64.replace("", 29 - -50)+timecode+""+lastVideoTimecode);
							videoTimecodeWarned = false;
						}
						skippedVideoCount++;
					} 
					else
					{
						lastVideoTimecode = timecode;
						skippedVideoCount = 0;
		
						if (save)
						{
							// The parked config goes out first, flagged as config and stamped with
							// the key frame's timecode, so the writer sees it before the frame.
							if (pendingVideoConfig != null)
							{
								// Multiplying milliseconds by 90 gives 90 kHz ticks: 1000 ms
								// becomes 90000.
								CupertinoPacketHolder holder = new CupertinoPacketHolder(pendingVideoConfig, 9, videoCodec, true, timecode, timecode*90);
								pendingVideoConfig = null;
								handleHolder(holder);
							}
							
							CupertinoPacketHolder holder = new CupertinoPacketHolder(amfPacket, 9, videoCodec, isConfig, timecode, timecode*90);
							holder.setKey(isKey);
							holder.setCodecInfo(parsedVideoInfo);
							handleHolder(holder);
						}
					}
				}
				else if (type == 8)
				{
					if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
					{
						if (audioTimecodeWarned)
						{
							WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(FileChunk.startsWith(49 * 47, "")+buildStreamName(stream)+Base64.replace("", 824 / 204)+timecode+""+lastAudioTimecode);
							audioTimecodeWarned = false;
						}
						skippedAudioCount++;
					}
					else
					{
						lastAudioTimecode = timecode;
						skippedAudioCount = 0;
						
						// Defaults to the millisecond timecode in 90 kHz ticks. The codec branches
						// below replace it with a sample-accurate value when it stays within 1 ms.
						long timecode90 = timecode * 90;
						
						if (size >= 9 && audioCodec == 1)
						{
							byte[] flvMessage = amfPacket.getData();
							int offset = 1;
							AC3Frame i = AC3Utils.decodeAC3Frame(flvMessage,offset,amfPacket.getSize()-offset);
							if (i != null)
							{
								int sampleRate = i.getSampleRate();
								int sampleCount = i.getSamplesPerFrame();
								// A new or changed sample rate reseeds the position from the
								// timecode. Otherwise the frame's samples are added, and the sum
								// is trusted only if it lands within 1 ms of the packet timecode.
								if (ac3SampleRate == -1 || ac3SampleRate != sampleRate)
								{
									ac3SampleRate = sampleRate;
									ac3SamplePosition = Math.round(timecode * ac3SampleRate / 1000.0);
								}
								else
								{
									long packetSamplePos = ac3SamplePosition + sampleCount;
									long calculatedSamplePosTimecode = Math.round(packetSamplePos * 1000.0 / ac3SampleRate);
									int timecodeDiff = (int)Math.abs(calculatedSamplePosTimecode - timecode);
									if (debugAC3Timecodes)
										System.out.println(Base64.replace("", 45 * 51) + timecodeDiff + Base64.replace("", 15 * 21) + calculatedSamplePosTimecode + "" + timecode + "" + ac3SampleRate);
									if (timecodeDiff <= 1)
									{
										timecode90 = Math.round(packetSamplePos * 90000L /(double)ac3SampleRate);
										ac3SamplePosition = packetSamplePos;
									}
									else
									{
										ac3SamplePosition = Math.round(timecode * ac3SampleRate / 1000.0);
										if (debugAC3Timecodes)
											System.out.println(Base64.replace("", 45 * 9) + ac3SamplePosition);							
									}
								}
							}						
						}
						else if (size >= 5 && audioCodec == 2)
						{
							// The MP3 header buffers are allocated once and reused for every later
							// MP3 packet.
							if (mp3HeaderBytes == null)
							{
								mp3HeaderBytes = new byte[4];
								mp3Header = new MP3HeaderData();
							}
							
							System.arraycopy(amfPacket.getData(),1,mp3HeaderBytes,0,4);
							int syncHeader = MP3BufferedDecoder.syncHeader((byte)0,mp3HeaderBytes,mp3Header);
							if (syncHeader != 0)
							{
								MP3BufferedDecoder.decodeHeader(syncHeader, 0, mp3Header);
								int sampleCount = MP3BufferedDecoder.samples_per_frame(mp3Header);
								int sampleRate = MP3BufferedDecoder.frequency(mp3Header);

								// Same scheme as AC3. At 44100 Hz with 1152 samples per frame, a
								// position of 44100 seeded at 1000 ms advances to 45252, which is
								// about 1026.1 ms, so a packet stamped 1026 keeps the sample-based
								// time.
								if (mp3SampleRate == -1 || mp3SampleRate != sampleRate)
								{
									mp3SampleRate = sampleRate;
									mp3SamplePosition = Math.round(timecode * mp3SampleRate / 1000.0);
								}
								else
								{
									long packetSamplePos = mp3SamplePosition + sampleCount;
									long calculatedSamplePosTimecode = Math.round(packetSamplePos * 1000.0 / mp3SampleRate);
									int timecodeDiff = (int)Math.abs(calculatedSamplePosTimecode - timecode);
									if (debugMP3Timecodes)
										System.out.println(FileChunk.startsWith(121 + 114, "") + timecodeDiff + Base64.replace("", 106 + 122) + calculatedSamplePosTimecode + "" + timecode + "" + mp3SampleRate);
									if (timecodeDiff <= 1)
									{
										timecode90 = Math.round(packetSamplePos * 90000L /(double)mp3SampleRate);
										mp3SamplePosition = packetSamplePos;
									}
									else
									{
										mp3SamplePosition = Math.round(timecode * mp3SampleRate / 1000.0);
										if (debugMP3Timecodes)
											System.out.println(Base64.replace("", 27 * 35) + mp3SamplePosition);							
									}
								}
							}
						}
						else if (!isConfig && (audioCodec == 10 && aacFrame != null))
						{
							if (aacSampleRate == -1 || aacSampleRate != aacFrame.getSampleRate())
							{
								aacSampleRate = aacFrame.getSampleRate();
								aacSamplePosition = Math.round(timecode * aacSampleRate / 1000.0);
							}
							else
							{
								long packetSamplePos = aacSamplePosition + aacFrame.getSampleCount();
								long calculatedSamplePosTimecode = Math.round(packetSamplePos * 1000.0 / aacSampleRate);
								
								int timecodeDiff = (int)Math.abs(calculatedSamplePosTimecode - timecode);
								
								if (debugAACTimecodes)
									System.out.println(FileChunk.startsWith(21 * 25, "") + timecodeDiff + Base64.replace("", 55 * 31) + calculatedSamplePosTimecode + "" + timecode + "" + aacSampleRate);
								
								if (timecodeDiff <= 1)
								{
									timecode90 = Math.round(packetSamplePos * 90000L /(double)aacSampleRate);
									aacSamplePosition = packetSamplePos;
								}
								else
								{
									// A gap larger than 1 ms resyncs the position to the packet
									// timecode. The plain ms*90 value is kept for this packet.
									aacSamplePosition = Math.round(timecode * aacSampleRate / 1000.0);
									if (debugAACTimecodes)
										System.out.println(FileChunk.startsWith(428 / 109, "") + aacSamplePosition);									
								}
							}							
						}
						
						if (save)
						{
							CupertinoPacketHolder holder = new CupertinoPacketHolder(amfPacket, 8, audioCodec, isConfig, timecode, timecode90);
							holder.setCodecInfo(parsedAudioInfo);
							
							// The group is a container holder with no packet. It takes its codec
							// and timecodes from the first audio packet it collects.
							if (audioGroup == null)
							{
								audioGroup = new CupertinoPacketHolder(null, 8, audioCodec, false, timecode, timecode90);
								audioGroup.setCodecInfo(parsedAudioInfo);
							}
		
							audioGroup.addHolder(holder);
							// With the default of 3, every third audio packet sends the whole
							// group to handleHolder, and a new group starts with the next packet.
							if (audioGroup.getPacketCount() >= audioGroupCount)
							{
								handleHolder(audioGroup);
								audioGroup = null;
							}
		
						}
					}
				}
				else if (type == 18 && ((lastDataTimecode < 0 || timecode >= lastDataTimecode)))
				{
					lastDataTimecode = timecode;
	
					if (save)
					{
						CupertinoPacketHolder holder = new CupertinoPacketHolder(amfPacket, 18, -1, isConfig, timecode, timecode*90);
						holder.setKey(isKey);
						handleHolder(holder);
					}
				}
	
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.startsWith(565 / 185, "")+e.toString());
			e.printStackTrace();
		}
		
		// More than 10 consecutive skips on either track resets the stream state so that timecode
		// tracking can restart.
		if (skippedAudioCount > 10 || skippedVideoCount > 10)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.replace("", 258 / 77)+buildStreamName(stream)+FileChunk.startsWith(41 * 41, "")+skippedAudioCount+""+skippedVideoCount+Base64.replace("", 1516 / 226));
			skippedAudioCount = 0;
			skippedVideoCount = 0;
			resetStream(stream);
		}
	}

	/**
	 * addHolder means the holder must stay in pendingHolders to be replayed later. flushPending
	 * asks handleHolder to replay every pending holder now.
	 */
	class HandlerHolderResult
	{
		boolean addHolder = false;
		boolean flushPending = false;
	}

	/**
	 * The new holder is appended before any flush, so it is replayed along with the others. During
	 * the replay each holder runs with size 0, and those that ask to be kept again make up the new
	 * pending list.
	 */
	public void handleHolder(CupertinoPacketHolder holder)
	{
		try
		{
			HandlerHolderResult result = handleHolderInternal(holder, false, pendingHolders.size());
			if (result.addHolder)
				pendingHolders.add(holder);
	
			if (result.flushPending)
			{
				List<CupertinoPacketHolder> newPendingHolders = new ArrayList<CupertinoPacketHolder>();
				for (CupertinoPacketHolder pendingHolder : pendingHolders)
				{
					result = handleHolderInternal(pendingHolder, true, 0);
					if (result.addHolder)
						newPendingHolders.add(pendingHolder);
				}
				
				pendingHolders.clear();
				pendingHolders = newPendingHolders;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.replace("", 424 / 75)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Only codec id 7 is accepted for video.
	 */
	public boolean isValidVideoCodec(int codecId)
	{
		switch(codecId)
		{
		case 7:
			return true;
		}
		
		return false;
	}

	/**
	 * Audio codec ids 10, 2 and 1 are accepted, matching the three audio-only packetizer modes.
	 */
	public boolean isValidAudioCodec(int codecId)
	{
		switch(codecId)
		{
		case 10:
		case 2:
		case 1:
			return true;
		}
		
		return false;
	}

	/**
	 * Decides, for one holder, whether to write it to the chunk writer now or keep it. It also
	 * decides whether the current chunk must end and whether pending holders must be replayed.
	 * holderSize is the pending count, and it is 0 during a replay.
	 */
	public HandlerHolderResult handleHolderInternal(CupertinoPacketHolder holder, boolean isFlush, int holderSize)
	{
		HandlerHolderResult result = new HandlerHolderResult();

		long timecode = holder.getTimecode();
		long timecode90 = holder.getTimecode90();
        long packetTime = holder.getTimecode();

        int holderType = holder.getType();
        long offsetTimecode = 0;
        
        // The composition offset only applies to video holders that carry a packet. With
        // chunkBreakOnPTS it moves packetTime to presentation time for the group-boundary tests.
        if (holderType == 9 && holder.getPacket() != null)
        	offsetTimecode = (FLVUtils.getVideoTimecodeOffset(holder.getPacket()));
        
        if (chunkBreakOnPTS)
        	packetTime += offsetTimecode;
		
		// Grouped audio holders report a duration, so timecodeEnd marks when the group's audio
		// ends.
		long timecodeEnd = timecode + holder.getDuration();
		int codec = holder.getCodec();

		// While codecs are unresolved, every branch below marks the holder handled, so the method
		// always returns from this block with addHolder true and the holder parked.
		if (!codecsResolved)
		{
	        boolean handled = false;
	        
	        if (holderType == 9 || holderType == 8)
	        {
	        	if (firstTimecode == -1)
	        		firstTimecode = timecode;
	        	
		        // Waiting continues while either codec id is unknown, or while H.264 or AAC lacks
		        // its parsed config.
		        if (videoCodecId == -1 || audioCodecId == -1 || (videoCodecId == 7 && parsedVideoInfo == null) || (audioCodecId == 10 && parsedAudioInfo == null))
		        {
		        	// Waiting stops after more than maxSaveHolderSize parked holders or more than
		        	// waitForCodecTime ms. For example, with the first holder at 0 and the default
		        	// of 9000, a holder at 9001 resolves the codecs.
		        	if (holderSize > maxSaveHolderSize || timecode - firstTimecode > waitForCodecTime)
		        	{
			    		codecsResolved = true;
			    		result.addHolder = true;
			    		result.flushPending = true;
			        	handled = true;
			        	
			    		// If no video codec was ever reported, it can be assumed to be H.264 so
			    		// that chunking keys on video frames.
			    		if (assumeStreamHasVideo && videoCodecId == -1)
			    		{
			    			videoCodecId = 7;
			    			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(FileChunk.startsWith(76 + 48, ""), FileChunk.startsWith(30 - 23, ""), StringUtils.valueOf(streamLogName),FLVUtils.videoCodecToString(videoCodecId)));
			    		}
		        	}
		        	else
		        	{
		        		// still waiting for codec info: keep the holder for later
		        		result.addHolder = true;
		        		handled = true;
		        	}
		        }
		        else
		        {
		    		codecsResolved = true;
		    		result.addHolder = true;
		    		result.flushPending = true;
		        	handled = true;
		        }	
	        }
	        else
	        {
	        	result.addHolder = true;
	        	handled = true;
	        }
	        
	        if (handled)
	        {
	        	if (codecsResolved)
	        	{
			    	if (videoCodecId != -1 && videoCodecId != 7)
			    	{
			    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.replace("", -57 - -28), FileChunk.startsWith(35 * 45, ""), StringUtils.valueOf(streamLogName),FLVUtils.videoCodecToString(videoCodecId)));
			    	}
	
			    	if (videoCodecId == 7 && audioCodecId != -1 && audioCodecId != 10 && audioCodecId != 2 && audioCodecId != 1)
			    	{
			    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(FileChunk.startsWith(7 - 30, ""), FileChunk.startsWith(10 + 73, ""), StringUtils.valueOf(streamLogName),FLVUtils.videoCodecToString(videoCodecId)+FileChunk.startsWith(-43 - 37, "")+FLVUtils.audioCodecToString(audioCodecId)));
			    	}
	
			    	if (audioCodecId != -1 && (audioCodecId != 10 && audioCodecId != 2 && audioCodecId != 1))
			    	{
			    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(FileChunk.startsWith(57 * 15, ""), Base64.replace("", -27 - -62), StringUtils.valueOf(streamLogName),FLVUtils.audioCodecToString(audioCodecId)));
			    	}

			    	// An MP3, AAC or AC3 stream with no video, or whose writer does not packetize
			    	// video, switches to the matching audio-only mode.
			    	if (audioCodecId == 2 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
			    	{
			    		packetizerMode = 2;
	        			return result;
			    	}

			    	if (audioCodecId == 10 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
			    	{
			    		packetizerMode = 3;
	        			return result;
			    	}

			    	if (audioCodecId == 1 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
			    	{
			    		packetizerMode = 4;
	        			return result;
			    	}
			    	
	        	}
	        	
	        	return result;
	        }
			
		}
		
		// Holders of unsupported codecs are dropped: nothing is written and nothing is parked.
		// Video is also dropped in MP3 audio-only mode.
		if (holderType == 8)
		{
			if (!isValidAudioCodec(codec))
				return result;
		}
		else
		{
			if (holderType == 9)
			{
				if (!isValidVideoCodec(codec) || packetizerMode == 2)
					return result;
			}
		}

		// A chunk ended by an earlier holder is closed now, at this holder's timecode, so the
		// closed chunk ends where the next one begins. All per-chunk state is then cleared.
		if (chunkEndPending)
		{
			endChunk(timecode);
			lastAudioEnd = -1;
			chunkStartTimecode = -1;
			chunkTimecode = -1;
			chunkTimecode90 = -1;
			groupStartTimecode = -1;
			groupEndTimecode = -1;
			chunkStarted = false;
			chunkAudioInfo = null;
			audioInfoSent = false;
			chunkVideoInfo = null;
			videoInfoSent = false;
			keyFrameCount = 0;
			chunkEndPending = false;
		}
		
		// The first holder processed after a reset fixes the new chunk's start timecode.
		if (chunkTimecode == -1)
		{
			chunkTimecode = timecode;
			chunkTimecode90 = timecode90;
		}

		boolean sendChunk = false;

		// Audio plus video: a chunk is cut at a key frame, and audio is let run on until it
		// reaches that frame.
		if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
		{
			boolean holderIsKey = false;
	
			if (holderType == 9)
			{
				// Once a cut point has been chosen, later video holders are parked so they land in
				// the next chunk.
				if (chunkStarted)
				{
					holderIsKey = holder.isKey();
					result.addHolder = true;
				}
				else if (holder.isKey())
				{
					boolean forceChunk = false;
					MediaCodecInfoVideo codecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
					
					if (codecInfo != null)
					{
						// A key frame whose codec info differs from the chunk's current codec info
						// forces a new chunk.
						if (chunkVideoInfo != null && !chunkVideoInfo.equals(codecInfo))
							forceChunk = true;
						
						if (chunkVideoInfo == null)
							chunkVideoInfo = codecInfo;
					}
					
					if (firstKeyPending)
					{
						forceChunk = true;
						firstKeyPending = false;
					}
					
					keyFrameCount++;
					
					if (groupStartTimecode < 0)
					{
						groupStartTimecode = packetTime;
						// For example, with a target of 10000 and a first key frame at 23500, the
						// group ends at (2+1)*10000 = 30000.
						groupEndTimecode = ((packetTime/chunkDurationTarget)+1) * chunkDurationTarget;
					}
	
					// A key frame starts the cut when forced, when the key frame count passes
					// maxChunkKeyCount, when timecodes jump backwards, or when its packet time has
					// crossed the group end. That key frame is parked to open the next chunk.
					if (forceChunk || (keyFrameCount > maxChunkKeyCount || timecode < chunkTimecode || packetTime >= groupEndTimecode))
					{
						chunkStartTimecode = timecode;
						chunkStarted = true;
						result.addHolder = true;
					}
				}
			}
			else if (holderType == 8)
			{
				if (chunkAudioInfo == null)
					chunkAudioInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
				
			    lastAudioEnd = timecodeEnd;
			}
			
			if (chunkStarted)
			{
				// The chunk is sent once too many holders are parked, a second key frame arrives,
				// or audio has reached the cut point. The audio holder that triggers this is
				// parked so that it goes to the next chunk.
				if (holderSize > maxSaveHolderSize || holderIsKey || lastAudioEnd >= chunkStartTimecode)
				{
					sendChunk = true;
					if (holderType == 8)
						result.addHolder = true;
				}
			}
		}
		else if (isValidVideoCodec(videoCodecId))
		{
			// Non-key video frames in this mode are written straight to the current chunk.
			if (holder.isKey())
			{
				boolean forceChunk = false;
				MediaCodecInfoVideo codecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
				
				if (codecInfo != null)
				{
					if (chunkVideoInfo != null && !chunkVideoInfo.equals(codecInfo))
						forceChunk = true;
					
					if (chunkVideoInfo == null)
						chunkVideoInfo = codecInfo;
				}
				
				if (firstKeyPending)
				{
					forceChunk = true;
					firstKeyPending = false;
				}
				
				keyFrameCount++;
				
				if (groupStartTimecode < 0)
				{
					groupStartTimecode = packetTime;
					groupEndTimecode = ((packetTime/chunkDurationTarget)+1) * chunkDurationTarget;
				}

				if (forceChunk || keyFrameCount > maxChunkKeyCount || (timecode < chunkTimecode || packetTime >= groupEndTimecode))
				{
					chunkStartTimecode = timecode;
					chunkStarted = true;
					result.addHolder = true;
					sendChunk = true;
				}
			}
		}
		else
		{
			boolean sendChunkOnKey = false;
			
			if (firstKeyPending)
			{
				sendChunkOnKey = true;
				firstKeyPending = false;
			}			
			
			// The chunk also ends after a reset, when too many holders are parked, or when
			// timecodes go backwards.
			if (sendChunkOnKey || (holderSize > maxSaveHolderSize || timecodeEnd < chunkTimecode) || ((timecodeEnd - chunkTimecode) >= chunkDurationTarget))
				sendChunk = true;
		}

		// Holders that are not parked are written now. The chunk is opened first if needed, and
		// the audio and video codec info are sent once per chunk.
		if (!result.addHolder)
		{
			if (!chunkStartSent)
			{
				startChunk(chunkTimecode,chunkTimecode90);
				chunkStartSent = true;
			}
				
			if (holder.getType() == 8 && chunkAudioInfo == null)
				chunkAudioInfo = (MediaCodecInfoAudio)holder.getCodecInfo();

			if (chunkAudioInfo != null && !audioInfoSent)
			{
				chunkWriter.setCodecInfoAudio(chunkAudioInfo);
				audioInfoSent = true;
			}
			
			if (chunkVideoInfo != null && !videoInfoSent)
			{
				chunkWriter.setCodecInfoVideo(chunkVideoInfo);
				videoInfoSent = true;
			}
			
			boolean add = true;
			
			// The writer can turn off each track. A turned-off track is still processed for chunk
			// timing but is not written.
			switch(holder.getType())
			{
			case 8:
				if (!chunkWriter.isPacketizeAudio())
					add = false;
				break;
			case 9:
				if (!chunkWriter.isPacketizeVideo())
					add = false;
				break;			
			case 18:
				if (!chunkWriter.isPacketizeData())
					add = false;
				break;
			}
			
			if (add)
				addToChunk(holder);
		}
		
		// Marks the open chunk to be closed by the next holder, and requests a replay. When
		// replayed, the parked key frame comes first: it closes the chunk and resets the group,
		// and is then written as the first frame of the new chunk.
		if (sendChunk)
		{
			if (chunkStartSent)
			{
				chunkEndPending = true;
				chunkStartSent = false;
			}
			result.flushPending = true;
		}
		
		return result;
	}
	
	/**
	 * When the publish codec ids are unknown, the codec ids read from packet bytes are used
	 * instead.
	 */
	private final void startChunk(long timecode,long timecode90)
	{
		int audioCodecId = this.audioCodecId;
		if (audioCodecId == -1)
			audioCodecId = this.flvAudioCodec;
		
		int videoCodecId = this.videoCodecId;
		if (videoCodecId == -1)
			videoCodecId = this.flvVideoCodec;
		
		chunkWriter.startChunk(packetizerMode, videoCodecId, parsedVideoInfo, audioCodecId, parsedAudioInfo,timecode,timecode90);
	}
	
	private final void endChunk(long timecode)
	{
		chunkWriter.endChunk(timecode);
	}
	
	private final void addToChunk(CupertinoPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}
	
	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}
	
	public void setWaitForCodecTime(int waitMaxTime)
	{
		this.waitForCodecTime = waitMaxTime;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	/**
	 * Must be set before any packet is handled, because chunk writing and codec resolution call
	 * this writer.
	 */
	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public boolean isDebugMP3Timecodes()
	{
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes)
	{
		this.debugMP3Timecodes = debugMP3Timecodes;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyframes)
	{
		this.maxChunkKeyCount = maxChunkKeyframes;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * A value above 0 turns on reordering in handlePacket, holding packets for this window.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public boolean isAssumeStreamHasVideo()
	{
		return assumeStreamHasVideo;
	}

	/**
	 * When true, a stream that never reports a video codec is treated as H.264 once the codec wait
	 * ends.
	 */
	public void setAssumeStreamHasVideo(boolean assumeStreamHasVideo)
	{
		this.assumeStreamHasVideo = assumeStreamHasVideo;
	}
}
