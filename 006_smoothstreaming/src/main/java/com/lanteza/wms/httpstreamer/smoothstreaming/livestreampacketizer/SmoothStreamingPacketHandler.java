/*
 * Turns a live stream of FLV-style audio, video and data packets into Smooth Streaming fragments
 * and hands them to the owning LiveStreamPacketizerSmoothStreaming. handlePacket optionally
 * reorders packets through a time-window sorter, then handlePacketSorted converts each timecode
 * from milliseconds to 100-nanosecond units, collects media packets into an open pending fragment
 * per track, and closes that fragment at a key frame (video) or when a duration limit is hit
 * (audio). Closed fragments wait in a list until readAheadSize later fragments exist, because each
 * fragment's moof header is written with the start times and durations of those later fragments.
 * Data-track fragments follow the same look-ahead path on a fixed timer. init must run before
 * startStream, since every reset clears state on the packetizer.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4TextTrackFragmentWriter;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class SmoothStreamingPacketHandler
{	
	/**
	 * Split-apart AVC decoder configuration. Video frames are dropped until this is known, and the
	 * version 1 NAL unit splitter needs it.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	protected H264CodecConfigInfo h264CodecConfigInfo = null;
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	/**
	 * Samples per AAC frame, used only to guess a duration when two audio timecodes do not
	 * advance.
	 */
	protected int audioSamplesPerFrame = 1024;

	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();

	/**
	 * Fragments still collecting frames, one per track; null until the first accepted packet of
	 * that track and again right after a flush.
	 */
	protected SmoothStreamingPendingFragment pendingVideoFragment = null;
	protected SmoothStreamingPendingFragment pendingAudioFragment = null;

	/**
	 * Closed fragments whose moof headers have not yet been built, oldest first; the header
	 * builders drain them down to readAheadSize.
	 */
	protected List<SmoothStreamingPendingFragment> pendingVideoFragments = new ArrayList<SmoothStreamingPendingFragment>();
	protected List<SmoothStreamingPendingFragment> pendingAudioFragments = new ArrayList<SmoothStreamingPendingFragment>();

	/**
	 * True until the first video key frame after a full reset, so a video track always begins with
	 * a key frame.
	 */
	protected boolean waitingForKeyFrame = true;

	/**
	 * Timecode, in 100-nanosecond units, of the last packet accepted on each track; -1 means none
	 * yet. An older packet than this is dropped.
	 */
	protected long lastAdjAudioTimecode = -1;
	protected long lastAdjVideoTimecode = -1;
	/**
	 * Each of these warning flags lets its warning be logged once, until the next reset.
	 */
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;

	protected boolean lastAudioCodecWarning = true;

	/**
	 * Consecutive backwards-timecode packets per track; more than 10 on either track triggers
	 * resetStream.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;

	/**
	 * Set once any AVC media frame arrives; from then on audio fragments are cut in step with
	 * video when alignment is enabled.
	 */
	protected boolean videoExists = false;
	/**
	 * Set by every video key frame and cleared by each audio flush, so an aligned audio fragment
	 * closes at the first audio packet after a key frame.
	 */
	protected boolean videoHitKeyFrame = false;
	/**
	 * Consecutive key frames at which a video fragment break was skipped for being shorter than
	 * the minimum duration.
	 */
	protected int videoMinDurationSkipBreakCount = 0;
	protected LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer = null;
	
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	
    /**
     * Durations of the first three closed video fragments, logged once when the third one closes.
     */
    protected long[] fragmentDurations = new long[3];
    protected int fragmentDurationIndex = 0;
    
    /**
     * Holds packets back to reorder them when packetSortTime is positive; replaced with a fresh
     * sorter on each reset.
     */
    protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

    protected List<SmoothStreamingPendingDataFragment> pendingDataFragments = new ArrayList<SmoothStreamingPendingDataFragment>();
	/**
	 * Millisecond timecode at which data-track callbacks last ran; -1 forces a run on the next
	 * packet.
	 */
	protected long lastLiveDataRequestTimecode = -1;

	/**
	 * Must be called before startStream, because resetAll calls into this packetizer.
	 */
	public void init(LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer)
	{
		this.smoothStreamingPacketizer = smoothStreamingPacketizer;
	}
	
	/**
	 * Performs a full reset of all per-stream state before logging the stream start with the
	 * packetizer context.
	 */
	public void startStream(IMediaStream stream)
	{
		resetAll();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.startsWith(61 * 23, "") + smoothStreamingPacketizer.getContextStr() + "");
	}

	/**
	 * Partial reset after too many backwards timecodes. It forgets timecode history and buffered
	 * sorter packets but keeps open and pending fragments, the codec config and the key frame
	 * gate.
	 */
	public void resetStream(IMediaStream stream)
	{
		lastAdjAudioTimecode = -1;
		lastAdjVideoTimecode = -1;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		videoMinDurationSkipBreakCount = 0;

		lastLiveDataRequestTimecode = -1;

		packetSorter = new LiveReceiverPacketSorter();		
	}
	
	/**
	 * Full reset: clears every counter, flag, open and pending fragment, and both fragments the
	 * packetizer is currently building.
	 */
	private final void resetAll()
	{
		this.waitingForKeyFrame = true;
		this.lastAdjAudioTimecode = -1;
		this.lastAdjVideoTimecode = -1;

		this.lastAdjAudioTimecodeWarning = true;
		this.lastAdjVideoTimecodeWarning = true;
		this.lastAudioCodecWarning = true;

		this.lastAdjAudioTimecodeBackwardsCount = 0;
		this.lastAdjVideoTimecodeBackwardsCount = 0;
		this.videoMinDurationSkipBreakCount = 0;
		this.videoExists = false;
		this.videoHitKeyFrame = false;
		this.fragmentDurations = new long[3];
		this.fragmentDurationIndex = 0;

		this.lastLiveDataRequestTimecode = -1;

		packetSorter = new LiveReceiverPacketSorter();

		this.pendingAudioFragment = null;
		this.pendingVideoFragment = null;
		this.pendingAudioFragments.clear();
		this.pendingVideoFragments.clear();
		this.pendingDataFragments.clear();

		// The packetizer's own in-progress audio and video fragments are cleared as well, so both
		// sides start from an empty state.
		smoothStreamingPacketizer.clearFragmentAudio();
		smoothStreamingPacketizer.clearFragmentVideo();
	}
	
	/**
	 * Rebuilds a fragment duration from its frame timecodes when end minus start came out
	 * negative. It sums the gaps between consecutive frames, replaces a negative gap with the last
	 * non-negative one, then adds the gap to the end timecode. Example: frames at 0, 400000 and
	 * 300000 with end 800000 give 400000, then 400000 in place of -100000, then 500000, total
	 * 1300000. With no frames it returns 0.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment pendingFragment, long timecode)
	{
		long lastTimecode = -1;
		long adjDuration = 0;
		long lastDuration = 0;
		for(IMP4MediaPacket mediaPacket : pendingFragment.frames)
		{
			long nextTimecode = mediaPacket.getTimecode();
			if (lastTimecode < 0)
			{
				lastTimecode = nextTimecode;
				continue;
			}
			
			long duration = nextTimecode - lastTimecode;
			// lastDuration is updated only by real forward gaps, so a run of backward steps keeps
			// reusing the same earlier gap.
			if (duration < 0) duration = lastDuration;
			else lastDuration = duration;
			adjDuration += duration;
			lastTimecode = nextTimecode;
		}		
		
		// Skipped when the fragment has no frames, leaving the result at 0.
		if (lastTimecode >= 0)
		{
			long duration = timecode - lastTimecode;
			if (duration < 0) duration = lastDuration;
			adjDuration += duration;
		}
		
		return adjDuration;
	}


   	/**
   	 * Entry point for every packet. With sorting disabled the packet is handled at once; otherwise
   	 * it joins the sorter, and every packet the sorter releases for the current time window is
   	 * then handled in order.
   	 */
   	public void handlePacket(long currentTime, IMediaStream stream, AMFPacket amfPacket)
	{
		if (smoothStreamingPacketizer.packetSortTime <= 0)
        {
        	handlePacketSorted(currentTime, stream, amfPacket);
        }
        else
        {
        	List<AMFPacket> sortedPackets = null;
			packetSorter.addPacket(amfPacket, currentTime);
			// May release none, one or several packets per call, depending on how long packets
			// have waited relative to packetSortTime.
			sortedPackets = packetSorter.getPackets(currentTime, smoothStreamingPacketizer.packetSortTime);
			if (sortedPackets.size() > 0)
			{
				for(int p=0; p<sortedPackets.size(); p++)
				{
					handlePacketSorted(currentTime, stream, sortedPackets.get(p));
				}
			}
        }
	}
	
	/**
	 * Handles one packet in timecode order: type 8 is audio, 9 is video, 18 and 15 are data
	 * messages; any other type is ignored. Exceptions thrown while handling are logged, and the
	 * backwards-timecode check at the end still runs.
	 */
	public void handlePacketSorted(long currentTime, IMediaStream stream, AMFPacket amfPacket)
	{
		int packetType = amfPacket.getType();
		int packetSize = amfPacket.getSize();
			
		long timecode = amfPacket.getAbsTimecode();
		// Converts the millisecond timecode to the 100-nanosecond timescale used for fragments;
		// 2500 ms becomes 25000000.
		long timecode10k = timecode * 10000;
		
		try
		{
			// Data-track callbacks run on the first packet and then whenever a packet's timecode
			// is at least dataEventFrequency milliseconds past the last run, whichever track it
			// belongs to.
			if (smoothStreamingPacketizer.enableDataEvents && (lastLiveDataRequestTimecode == -1 || timecode >= lastLiveDataRequestTimecode+smoothStreamingPacketizer.dataEventFrequency))
			{
				performDataTrackCallbacks(timecode);
				lastLiveDataRequestTimecode = timecode;
			}
			
			if (packetType == 8) // audio
			{
				// The audio tag header byte and one more byte are read below, so shorter packets
				// are dropped.
				if (packetSize < 2)
					return;
				
				byte[] data = amfPacket.getData();

				int firstByte = data[0] & 0xff;
				int audioType = data[1] & 0xff;

				// Only FLV audio codec ids 10 (AAC) and 2 (MP3) are packetized; every other codec
				// is dropped silently.
				int codecId = FLVUtils.getAudioCodec(firstByte);
				if (codecId != 10 && codecId != 2)
				{
					return;
				}
								
				// An AAC packet with type byte 1 carries raw frame data and goes on to the
				// fragment logic below.
				if (codecId == 10 && audioType == 1)
				{
					// raw AAC frame -- handled below
				}
				else if (codecId == 2) // mp3
				{
					// MP3 format info is derived from the first frame header only; later MP3
					// packets go straight to fragmenting.
					if (mediaInfoAudio.getAudioWaveFormatEx() == null)
					{
						if (packetSize < 5)
							return;
						
						// The 4-byte MP3 frame header starts right after the 1-byte FLV audio tag
						// header, hence the five-byte minimum.
						byte[] mp3Header = new byte[4];
						System.arraycopy(data,1, mp3Header,0, mp3Header.length);
						byte[] waveFormatEx = MP3Utils.mp3FrameToWaveFormatEX(mp3Header);
						if (waveFormatEx != null) mediaInfoAudio.setAudioWaveFormatEx(waveFormatEx);
						
						// When the header can be synced, the sampling rate and channel mode are
						// read from it; otherwise only the wave format, FourCC and tag set here
						// are stored.
						MP3HeaderData mp3HeaderData = new MP3HeaderData();
						int header = MP3BufferedDecoder.syncHeader((byte)0, mp3Header, mp3HeaderData);
						if (header != 0)
						{
							MP3BufferedDecoder.decodeHeader(header, 0, mp3HeaderData);
							int mp3Frequency = MP3BufferedDecoder.frequency(mp3HeaderData);
							int mp3Channels = 2;
							switch (mp3HeaderData.h_mode) {
							    case 0:
							      mp3Channels = 2;
							      break;
							    case 1:
							      mp3Channels = 2;
							      break;
							    case 2:
							      mp3Channels = 2;
							      break;
							    // Channel mode 3 is single-channel MPEG audio; the other modes are
							    // stored as stereo.
							    case 3:
							      mp3Channels = 1;
							      break;
							}

							mediaInfoAudio.setAudioSamplingRate(mp3Frequency);
							mediaInfoAudio.setAudioChannels(mp3Channels);
							mediaInfoAudio.setAudioBitsPerSample(16);
							// Packet size is the bytes per sample frame at 16 bits: 2 bytes per
							// channel, so stereo gives 4.
							mediaInfoAudio.setAudioPacketSize(mp3Channels << 1);
						}
						mediaInfoAudio.setAudioFourCC(Base64.replace("", 44 + 28));
						mediaInfoAudio.setAudioTag(mp3HeaderData.h_layer < 3 ? FileChunk.startsWith(122 + 107, "") : FileChunk.startsWith(-9 - -4, ""));

						// Layers below 3 log a codec warning once per reset, naming the object
						// type taken from the layer.
						if (mp3HeaderData.h_layer < 3)
						{
							String streamName = FileChunk.startsWith(39 * 61, "");
							streamName += MP3Utils.layerToObjectType(mp3HeaderData.h_layer);
							if (lastAudioCodecWarning)
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.replace("", 33 * 33) + stream.getContextStr() + Base64.replace("", 18 - -7) + streamName + FileChunk.startsWith(23 * 25, ""));
								lastAudioCodecWarning = false;
							}
						}
					}
				}
				else
				{
					// AAC packet that is not a raw frame; only the codec config is used
					if (audioType == 0)
					{
						// AAC type 0 is the codec configuration record that follows the two header
						// bytes; it supplies the rate, channels and wave format.
						AACFrame frame = AACUtils.decodeAACCodecConfig(data, 2);
						if (frame != null)
						{
							mediaInfoAudio.setAudioSamplingRate(frame.getSampleRate());
							mediaInfoAudio.setAudioChannels(frame.getChannels());
							mediaInfoAudio.setAudioBitsPerSample(16);
							mediaInfoAudio.setAudioPacketSize(frame.getChannels() << 1);
						}
						mediaInfoAudio.setAudioFourCC(FileChunk.startsWith(35 + 21, ""));
						mediaInfoAudio.setAudioTag(Base64.replace("", -28 - -25));
						byte[] waveFormatEx = AACUtils.codecConfigToWaveFormatEX(data, 2, packetSize - 2);
						mediaInfoAudio.setAudioWaveFormatEx(waveFormatEx);
					}
					// Configuration packets and any other AAC packet types never become media
					// samples.
					return;
				}
				
				// Audio samples are held back until a wave format is known, so a fragment never
				// starts before the codec is described.
				if (mediaInfoAudio.getAudioWaveFormatEx() != null)
				{
					if (pendingAudioFragment != null)
					{
						// test series of frames for completion
						boolean flushPending = false;
						// Aligned mode cuts audio where video cuts; otherwise audio is cut on its
						// own target duration.
						if (videoExists && smoothStreamingPacketizer.alignAudioWithVideo)
						{
							if (pendingAudioFragment.startTime >= 0 && pendingAudioFragment.frames.size() > 0)
							{
						        // The maximum audio duration is in milliseconds and durationAccum
						        // in 100-nanosecond units, hence the factor of 10000.
						        if (videoHitKeyFrame || pendingAudioFragment.durationAccum > smoothStreamingPacketizer.smoothFragmentMaximumAudioDuration * 10000)
						        {
									flushPending = true;
						        }
							}
						}
						else
						{
							// A timecode earlier than the fragment start also forces a flush, so a
							// jump back in time begins a new fragment instead of growing the old
							// one.
							if (pendingAudioFragment.startTime >= 0 && (timecode10k < pendingAudioFragment.startTime || timecode10k - pendingAudioFragment.startTime > smoothStreamingPacketizer.smoothFragmentTargetAudioDuration * 10000))
							{
								flushPending = true;
							}
						}
						
						if (flushPending)
						{
							// Clearing the shared key frame flag makes the next aligned flush wait
							// for a new video key frame.
							videoHitKeyFrame = false;
							// The current packet's timecode becomes this fragment's end; the
							// packet itself opens the next fragment.
							pendingAudioFragment.duration = timecode10k - pendingAudioFragment.startTime;
							if (pendingAudioFragment.duration < 0)
								pendingAudioFragment.duration = recalculateDuration(pendingAudioFragment, timecode10k);

							pendingAudioFragments.add(pendingAudioFragment);
							smoothStreamingPacketizer.endFragmentAudio(pendingAudioFragment.startTime, timecode10k);

							// Builds headers only for fragments that already have readAheadSize
							// successors, then passes each to the packetizer keyed by its start
							// time.
							Map<Long, SmoothStreamingFragmentHeader> headerMap = buildAudioHeaders(pendingAudioFragments);
							Iterator<Long> iterator = headerMap.keySet().iterator();
							while (iterator.hasNext())
							{
								Long startTime = iterator.next();
								SmoothStreamingFragmentHeader header = headerMap.get(startTime);
								smoothStreamingPacketizer.setFragmentAudioHeader(startTime, header, mediaInfoAudio);
							}
							headerMap.clear();

							pendingAudioFragment = null;
						}						
					}

					// Opens a new audio fragment starting at this packet and announces it to the
					// packetizer before any sample is added.
					if (pendingAudioFragment == null)
					{
						pendingAudioFragment = new SmoothStreamingPendingFragment();
						// Because lastAdjAudioTimecode survives a flush, the first packet of the
						// new fragment adds the gap since the previous fragment's last packet to
						// durationAccum.
						if (pendingAudioFragment.startTime == -1)
						{
							pendingAudioFragment.startTime = timecode10k;
						}
						smoothStreamingPacketizer.startFragmentAudio(pendingAudioFragment.startTime);
						
						if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
						{
							pendingAudioFragment.playReadySampleData = new PlayReadySampleData();
						}
					}

					// Packets older than the last accepted audio timecode are dropped; only their
					// count grows.
					if (lastAdjAudioTimecode >= 0 && timecode10k < lastAdjAudioTimecode)
					{
						if (lastAdjAudioTimecodeWarning)
						{
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.startsWith(894 / 177, "") + smoothStreamingPacketizer.getContextStr() + FileChunk.startsWith(13 * 17, "") + timecode10k + "" + lastAdjAudioTimecode);
							lastAdjAudioTimecodeWarning = false;
						}
						// This count is reset by the next accepted packet, so it tracks
						// consecutive backward packets only.
						lastAdjAudioTimecodeBackwardsCount++;
					}
					else
					{
						if (lastAdjAudioTimecode >= 0)
						{
							// The gap since the previous accepted audio packet is added to
							// durationAccum, which drives the aligned-mode maximum duration check.
							long duration = timecode10k - lastAdjAudioTimecode;
							if (duration <= 0)
							{
								int audioSampleRate = 48000;
								if (mediaInfoAudio != null)
									audioSampleRate = mediaInfoAudio.getAudioSamplingRate();
								// Fallback used when timecodes repeat, so durationAccum still
								// grows; the rate comes from the stored media info.
								duration = audioSampleRate / audioSamplesPerFrame;	// guess the time based on the sample rate
							}
							pendingAudioFragment.durationAccum += duration;							
						}
						lastAdjAudioTimecode = timecode10k;
						lastAdjAudioTimecodeBackwardsCount = 0;

						// Skips the FLV audio tag header: 1 byte for MP3, 2 for AAC (header plus
						// the AAC packet type).
						int skipLen = 1;
						if (codecId == 10)
						{
							// AAC data
							skipLen = 2;
						}

						SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
						mediaPacket.setType(8);
						mediaPacket.setTimecode(timecode10k);
						
						// With PlayReady enabled the sample's data is the encryptor's output
						// fragments, and the encryption result is recorded for the fragment's
						// sample data.
						if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
						{
							// Encrypts the payload after the tag header bytes, leaving the header
							// bytes out of the sample.
							PlayReadyEncryptionResult playReadyEncryptionResult = PlayReadyUtils.encryptAudio(smoothStreamingPacketizer.playReadyEncryptorAudio, data, skipLen, packetSize-skipLen);
							if (playReadyEncryptionResult != null)
							{
								mediaPacket.setFragmentList(playReadyEncryptionResult.getFragments());
								pendingAudioFragment.playReadySampleData.add(playReadyEncryptionResult); 
							}							
						}
						else
						{
							mediaPacket.getFragmentList().addPacketFragment(new PacketFragment(data, skipLen, packetSize-skipLen));							
						}
						
						// Each sample goes to the packetizer's in-progress fragment and to the
						// local pending fragment; the local copy supplies timecodes and size for
						// headers and bitrate.
						smoothStreamingPacketizer.addFragmentAudioMediaPacket(pendingAudioFragment.startTime, mediaPacket);
						pendingAudioFragment.frames.add(mediaPacket);
						pendingAudioFragment.size += mediaPacket.getSize();
					}
				}				
			}
			else if (packetType == 9) // video
			{
				// Video needs the 5-byte FLV AVC header: tag byte, AVC packet type and 3-byte
				// composition time offset.
				if (packetSize < 5)
					return;
				
				byte[] data = amfPacket.getData();
				int skipLen = 5;
				int packetLen = packetSize - skipLen;

				int firstByte = data[0] & 0xff;
				// The second byte is the AVC packet type: 0 is configuration, 1 is a NAL unit
				// frame.
				int videoFrameType = data[1] & 0xff;
				
				int codecId = FLVUtils.getVideoCodec(firstByte);
				// Only FLV video codec id 7 (AVC) is handled; other codecs are dropped.
				if (codecId != 7)
				{
					return;
				}
								
				// Packet types other than 1 are never fragmented; only type 0 updates the codec
				// information.
				if (codecId == 7 && videoFrameType != 1)
				{
					if (videoFrameType == 0) // avc config 
					{
						// The configuration is both split into parts, for private data and NAL
						// splitting, and decoded, for the frame and display dimensions.
						h264CodecConfigPart = H264Utils.breakApartAVCC(data, skipLen, packetLen);
						h264CodecConfigInfo = H264Utils.decodeAVCC(data, skipLen);
						if (h264CodecConfigPart != null)
						{
							byte[] privateData = H264Utils.configPartsToSmoothPrivateData(h264CodecConfigPart);
							mediaInfoVideo.setVideoCodecPrivateData(privateData);
						}

						// Dimensions and FourCC are stored even when the parts could not be split,
						// in which case the private data stays as it was.
						mediaInfoVideo.setVideoWidth(h264CodecConfigInfo.width);
						mediaInfoVideo.setVideoHeight(h264CodecConfigInfo.height);
						mediaInfoVideo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
						mediaInfoVideo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
						mediaInfoVideo.setVideoFourCC(Base64.replace("", 1062 / 187));
					}
				}
				else
				{
					// process video packet
					int videoFrameTypeFlag = FLVUtils.getFrameType(firstByte);
					int ctts = 0;
							
					// Marks video as present before the key frame gate, so even a dropped non-key
					// frame switches audio to aligned mode.
					videoExists = true;
	
					if (codecId == 7 && packetSize >= 5)
					{
						// The composition time offset is in milliseconds and is scaled to
						// 100-nanosecond units like the timecode.
						ctts = FLVUtils.getVideoTimecodeOffset(data) * 10000;
					}
					
					// Frame type flag 1 is a key frame; until one arrives, other frames are
					// discarded.
					if (waitingForKeyFrame)
					{
						// have to wait for the key frame
						if (videoFrameTypeFlag != 1)
							return;
					}
					
					// Set on every key frame, even one that does not close a video fragment, so
					// aligned audio may flush at key frames that skip a video break.
					if (videoFrameTypeFlag == 1)
					{
						videoHitKeyFrame = true;
					}
					
					waitingForKeyFrame = false;
					
					// When no configuration packet has been seen on this stream, the stream's
					// stored config packet for this timecode is used instead.
					if (h264CodecConfigPart == null)
					{
						AMFPacket h264CodecConfigPackt = stream.getVideoCodecConfigPacket(timecode);
						if (h264CodecConfigPackt != null)
						{
							h264CodecConfigPart = H264Utils.breakApartAVCC(h264CodecConfigPackt.getData(), 5, h264CodecConfigPackt.getSize() - 5); 	
						}
					}

					// Without configuration parts the frame cannot be written and is dropped; the
					// key frame gate stays open.
					if (h264CodecConfigPart == null)
						return;
					
					if (pendingVideoFragment != null)
					{
						// test series of frames for completion
						boolean flushPending = false;
						// Video fragments close only at a key frame, and only when the open
						// fragment already holds frames.
						if (videoFrameTypeFlag == 1 && pendingVideoFragment.frames.size() > 0)
						{
							flushPending = true;
							
							// test durations to make sure the length we are about to report is longer than a minimum duration
							if (flushPending && smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration > 0)
							{
								// calculate the current fragment duration based on the proposed end time
								long newDuration = timecode10k - pendingVideoFragment.startTime;
								
								// if the new fragment is well formed then check the duration
								if (newDuration > 0)
								{
									// skip the break until a minimum duration has been met or until we have waited too long
									if (newDuration < smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration*10000 && ++videoMinDurationSkipBreakCount < 4)
									{
										// Reached when the proposed fragment is shorter than the
										// minimum duration (milliseconds times 10000) and fewer
										// than four breaks have been skipped in a row. Example:
										// minimum 5 s with key frames every second skips the
										// breaks at 1, 2 and 3 s and closes a 4 s fragment at the
										// fourth key frame.
										flushPending = false;
									}
								}
							}
						}

						if (flushPending)
						{
							// The key frame's timecode is the end of the closing fragment; the key
							// frame itself starts the next one.
							pendingVideoFragment.duration = timecode10k - pendingVideoFragment.startTime;
							if (pendingVideoFragment.duration < 0)
								pendingVideoFragment.duration = recalculateDuration(pendingVideoFragment, timecode10k);

							pendingVideoFragments.add(pendingVideoFragment);
							smoothStreamingPacketizer.endFragmentVideo(pendingVideoFragment.startTime, timecode10k);

							// Clearing the skip count restarts the minimum-duration allowance for
							// the next fragment.
							videoMinDurationSkipBreakCount = 0;

							// The index keeps growing after three, so the slot write stays in
							// range through the modulo while the report below runs only once per
							// full reset.
							this.fragmentDurations[this.fragmentDurationIndex%this.fragmentDurations.length] = pendingVideoFragment.duration;
							this.fragmentDurationIndex++;
							// Only when exactly three fragments have closed: the durations are
							// logged as info, or as a warning if any is 4.1 seconds or longer.
							if (this.fragmentDurationIndex == this.fragmentDurations.length)
							{
								String durationsStr = "";
								boolean reportAsInfo = true;
								for(int i=0; i<this.fragmentDurations.length; i++)
								{
									if(i > 0)
									{
										durationsStr += "";
									}
									// Integer division by 1000000 truncates to tenths of a second
									// before dividing by 10.0; 41234567 becomes 41, then 4.1,
									// which picks the warning path.
									double durationSec = this.fragmentDurations[i] / 1000000 / 10.0;
									if (durationSec >= 4.1) reportAsInfo = false;
									durationsStr += durationSec+"";
								}
								
								if (reportAsInfo)
									WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.replace("", 11 * 31) + smoothStreamingPacketizer.getContextStr() + Base64.replace("", 45 * 51) + durationsStr + "");
								else
									WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.replace("", 15 * 49) + smoothStreamingPacketizer.getContextStr() + FileChunk.startsWith(44 - 11, "") + durationsStr + "");
							}
														
							// As with audio, only fragments with enough successors get headers
							// here; the rest wait for later flushes.
							Map<Long, SmoothStreamingFragmentHeader> headerMap = buildVideoHeaders(pendingVideoFragments);
							Iterator<Long> iterator = headerMap.keySet().iterator();
							while (iterator.hasNext())
							{
								Long startTime = iterator.next();
								SmoothStreamingFragmentHeader header = headerMap.get(startTime);
								smoothStreamingPacketizer.setFragmentVideoHeader(startTime, header, mediaInfoVideo);
							}
							headerMap.clear();
							
							pendingVideoFragment = null;
						}						
					}

					// Opens a new video fragment at this key frame's timecode and tells the
					// packetizer before adding the first sample.
					if (pendingVideoFragment == null)
					{
						pendingVideoFragment = new SmoothStreamingPendingFragment();
						if (pendingVideoFragment.startTime == -1)
						{
							pendingVideoFragment.startTime = timecode10k;
						}
						// A new video fragment starts at timecode10k, the same value stored as its
						// startTime just above.
						smoothStreamingPacketizer.startFragmentVideo(timecode10k);
						if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
						{
							pendingVideoFragment.playReadySampleData = new PlayReadySampleData();
						}
					}
					
					// Backward video frames are dropped and counted, with one warning per reset.
					if (lastAdjVideoTimecode >= 0 && timecode10k < lastAdjVideoTimecode)
					{
						if (lastAdjVideoTimecodeWarning)
						{
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.startsWith(62 - -5, "") + smoothStreamingPacketizer.getContextStr() + FileChunk.startsWith(3 * 47, "") + timecode10k + "" + lastAdjVideoTimecode);
							lastAdjVideoTimecodeWarning = false;
						}
						lastAdjVideoTimecodeBackwardsCount++;
					}
					else
					{
						// Only frames that do not go back in time update the last video timecode
						// and clear the backwards count.
						lastAdjVideoTimecode = timecode10k;
						lastAdjVideoTimecodeBackwardsCount = 0;
							
						// The NAL unit length-field size comes from the decoded configuration; 4
						// bytes is assumed when none was decoded.
						int nalUnitLen = 4;
						if (h264CodecConfigInfo != null) nalUnitLen = h264CodecConfigInfo.nalUnitLen;
							
						// Rewrites the length prefixes to 4 bytes; on success the rewritten array
						// has no FLV header, so the offset becomes 0 and the length is the whole
						// array.
						if (nalUnitLen != 4)
						{
							byte[] newData = H264Utils.fixNALUnitSizeLen(data, skipLen, packetLen, nalUnitLen, 4);
							if (newData != null)
							{
								data = newData;
								skipLen = 0;
								packetLen = data.length;
							}
						}
							
						PacketFragmentList fragmentList = null;
							
						// Major version 2 and later store the length-prefixed NAL units as they
						// are, optionally PlayReady encrypted with a clear-size setting; older
						// versions split the frame into delimited NAL units.
						if (smoothStreamingPacketizer.smoothStreamingMediaMajorVersion >= 2)
						{
							if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
							{
								PlayReadyEncryptionResult playReadyEncryptionResult = PlayReadyUtils.encryptVideo(smoothStreamingPacketizer.playReadyEncryptorVideo, data, skipLen, packetLen, smoothStreamingPacketizer.smoothPlayReadyH264ClearSize);
								if (playReadyEncryptionResult != null)
								{
									fragmentList = playReadyEncryptionResult.getFragments();
									pendingVideoFragment.playReadySampleData.add(playReadyEncryptionResult); 
								}
							}
							else
							{
								fragmentList = new PacketFragmentList();
								fragmentList.addPacketFragment(new PacketFragment(data, skipLen, packetLen));																
							}
						}
						else
						{
							// The splitter gets the frame type and configuration parts along with
							// the payload.
							fragmentList = H264Utils.breakH264PacketIntoDelimitedNALUnits(data, skipLen, packetLen, videoFrameTypeFlag, h264CodecConfigPart);
						}

						// A null fragment list drops the frame, although its timecode was already
						// recorded as the last accepted one.
						if (fragmentList != null)
						{
							SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
							mediaPacket.setType(9);
							mediaPacket.getFragmentList().addPacketFragments(fragmentList);
							mediaPacket.setTimecode(timecode10k);
							mediaPacket.setCTTS(ctts);
							mediaPacket.setFrameType(videoFrameTypeFlag);
							smoothStreamingPacketizer.addFragmentVideoMediaPacket(pendingVideoFragment.startTime, mediaPacket);
							pendingVideoFragment.frames.add(mediaPacket);
							// The fragment's size grows by the fragment list's size;
							// computeBitrate divides these sums by the fragment durations.
							pendingVideoFragment.size += fragmentList.size();
						}
					}
				}								
			}
			else if (packetType == 18 || packetType == 15) // data
			{
				// Data messages are passed to the data handler only when data events are enabled
				// and a handler is set.
				if (smoothStreamingPacketizer.enableDataEvents)
				{
					IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = smoothStreamingPacketizer.getDataHandler();
					if (dataHandler != null)
						dataHandler.onFillChunkDataPacket(amfPacket);
				}
			}		
		}
		catch (Exception e)
		{
			// An exception drops the current packet; per-track state keeps whatever changes were
			// made before it was thrown.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.replace("", 37 * 35) + e.toString());
			e.printStackTrace();
		}

		// More than 10 consecutive backward packets on either track are taken as a timeline
		// restart: the counts are cleared and resetStream wipes the timecode history.
		if (lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.startsWith(39 * 45, "") + smoothStreamingPacketizer.getContextStr() + FileChunk.startsWith(153 / 47, "") + lastAdjAudioTimecodeBackwardsCount + "" + lastAdjVideoTimecodeBackwardsCount + Base64.replace("", 71 - 7));
			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;
			resetStream(stream);
		}
	}
	
	/**
	 * Bits per second over every pending fragment: total size times 8 times 10000000 units per
	 * second, divided by the summed 100-nanosecond durations. Example: 500000 over 20000000 units
	 * (2 s) gives 2000000. A zero or negative total duration returns 0.
	 */
	private final int computeBitrate(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		int videoBitrate = 0;
		long totalSize = 0;
		long totalDuration = 0;
		Iterator<SmoothStreamingPendingFragment> pendingFragmentIter = pendingFragments.iterator();
		while(pendingFragmentIter.hasNext())
		{
			SmoothStreamingPendingFragment pendingFragment = pendingFragmentIter.next();
			totalDuration += pendingFragment.duration;
			totalSize += pendingFragment.size;
		}

		// The multiplication is done in long arithmetic before the cast to int.
		if (totalDuration > 0)
			videoBitrate = (int)(totalSize * 8 * 10000000 / totalDuration);
		return videoBitrate;
	}
		
	/**
	 * Builds the moof header of each pending video fragment that has readAheadSize successors,
	 * removing it from the list, and returns the headers keyed by start time. The sample data
	 * itself stays with the packets already given to the packetizer.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildVideoHeaders(List<SmoothStreamingPendingFragment> pendingFragments)
	{
        Map<Long, SmoothStreamingFragmentHeader> headerMap = new HashMap<Long, SmoothStreamingFragmentHeader>();

        // The bitrate is set once, from the pending fragments, the first time any header is built;
        // a zero result is tried again on the next fragment.
        while (pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			if (mediaInfoVideo.getVideoBitrate() <= 0)
			{
				int videoBitrate = computeBitrate(pendingFragments);	
		    	if (videoBitrate > 0)
		    	{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.replace("", -20 - 21) + smoothStreamingPacketizer.getContextStr() + FileChunk.startsWith(39 * 3, "") + videoBitrate);
					mediaInfoVideo.setVideoBitrate(videoBitrate);
		    	}
			}
			
			try
			{
				// After the oldest fragment is removed, its successor's start time becomes the end
				// of the last sample in the run.
				SmoothStreamingPendingFragment currentPendingFragment = pendingFragments.remove(0);
				SmoothStreamingPendingFragment nextPendingFragment = pendingFragments.get(0);
				long nextTSTime = nextPendingFragment.startTime;

				long duration = currentPendingFragment.duration;
				long timecode = currentPendingFragment.startTime;
				
	            MP4FragmentWriterContext oc = new MP4FragmentWriterContext();
	            MP4FragmentWriterMedia om = new MP4FragmentWriterMedia();
	            om.packets = currentPendingFragment.frames;
	            // Telling the writer where the next fragment begins gives the final sample a
	            // duration.
	            om.lastTimecode = nextTSTime;
	            om.timescaleAdjust = 1;	// do not adjust timecode
	            om.playReadySampleData = currentPendingFragment.playReadySampleData;
	            if (om.playReadySampleData != null)
	            	om.playReadySampleData.flush();
	            
				om.startTimecode = timecode;
	            om.duration = duration;
				// The next readAheadSize fragments' start times and durations are passed to the
				// writer; the loop condition guarantees they exist after the removal.
				om.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				om.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
	            for(int r=0; r<smoothStreamingPacketizer.readAheadSize; r++)
				{
	            	om.readAheadStartTimes[r] = pendingFragments.get(r).startTime;
	            	om.readAheadDurations[r] = pendingFragments.get(r).duration;
				}
	
	    		// The size is computed first so one exactly sized buffer can be filled by the
	    		// chain of writers.
	    		int moofSize = MP4FragmentWriter.getFragmentSize(om, false);
				int mdatSize = MP4FragmentWriter.getMediaSize(om);
				byte[] moof = new byte[moofSize];
				
				int pos = 0;
				// Each writer returns the next write position. The order gives moof, mfhd, traf
				// with tfhd, trun, sdtp, an optional PlayReady box and a uuid box, then the mdat
				// start.
				pos = MP4FragmentWriter.writeStartMOOF(moof, pos, oc);
				pos = MP4FragmentWriter.writeAtomMFHD(moof, pos, oc, om);
				pos = MP4FragmentWriter.writeStartTRAF(moof, pos, oc);
				pos = MP4FragmentWriter.writeAtomTFHD(moof, pos, oc, om);
				pos = MP4FragmentWriter.writeAtomTRUN(moof, pos, oc, om);
				pos = MP4FragmentWriter.writeAtomSDTP(moof, pos, oc, om);
				
				if (om.playReadySampleData != null)
				{
					pos = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(moof, pos, oc, om);
				}
				
				pos = MP4FragmentWriter.writeAtomUUID(moof, pos, oc, om);
				pos = MP4FragmentWriter.writeStopTRAF(moof, pos, oc);
				pos = MP4FragmentWriter.writeStopMOOF(moof, pos, oc);
				pos = MP4FragmentWriter.writeStartMDAT(moof, pos, oc);
				// Only the mdat header is written here, using the computed media size; the media
				// bytes are not copied into this buffer.
				MP4FragmentWriter.writeStopMDAT(moof, pos, oc, mdatSize);
		       	
				SmoothStreamingFragmentHeader header = new SmoothStreamingFragmentHeader();
				header.setHeaderData(new PacketFragment(moof, 0, moofSize));
				// An exception skips only this fragment's header; the fragment is already off the
				// list, so the loop goes on with the next one.
				headerMap.put(new Long(currentPendingFragment.startTime), header);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(FileChunk.startsWith(484 / 97, "") + e.toString());
				e.printStackTrace();
			}
		}

		return headerMap;
	}
	
	/**
	 * Audio counterpart of buildVideoHeaders, with the same look-ahead rule and box order, that
	 * sets the audio bitrate the first time.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildAudioHeaders(List<SmoothStreamingPendingFragment> pendingFragments)
	{
        Map<Long, SmoothStreamingFragmentHeader> headerMap = new HashMap<Long, SmoothStreamingFragmentHeader>();

        // Headers wait until readAheadSize later audio fragments exist, so audio headers lag the
        // live edge by that many fragments.
        while (pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			if (mediaInfoAudio.getAudioBitrate() <= 0)
			{
				int audioBitrate = computeBitrate(pendingFragments);	
		    	if (audioBitrate > 0)
		    	{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.startsWith(61 + 82, "") + smoothStreamingPacketizer.getContextStr() + Base64.replace("", 41 - -46) + audioBitrate);
					mediaInfoAudio.setAudioBitrate(audioBitrate);
		    	}
			}

			try
			{
				// The removed fragment's successor supplies the end timecode of the run, as in the
				// video builder.
				SmoothStreamingPendingFragment currentPendingFragment = pendingFragments.remove(0);
				SmoothStreamingPendingFragment nextPendingFragment = pendingFragments.get(0);
				long nextTSTime = nextPendingFragment.startTime;
				long duration = currentPendingFragment.duration;
				long timecode = currentPendingFragment.startTime;

	            MP4FragmentWriterContext oc = new MP4FragmentWriterContext();
	            MP4FragmentWriterMedia om = new MP4FragmentWriterMedia();
	            om.packets = currentPendingFragment.frames;
				om.lastTimecode = nextTSTime;
	            om.timescaleAdjust = 1;	// do not adjust timecode
	            om.playReadySampleData = currentPendingFragment.playReadySampleData;
	            if (om.playReadySampleData != null)
	            	om.playReadySampleData.flush();
	            
	            om.startTimecode = timecode;
	            om.duration = duration;
				om.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				om.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
	            for(int r=0; r<smoothStreamingPacketizer.readAheadSize; r++)
				{
	            	om.readAheadStartTimes[r] = pendingFragments.get(r).startTime;
	            	om.readAheadDurations[r] = pendingFragments.get(r).duration;
				}
	
	    		int moofSize = MP4FragmentWriter.getFragmentSize(om, false);
				int mdatSize = MP4FragmentWriter.getMediaSize(om);
				byte[] moof = new byte[moofSize];
				
				int pos = 0;
				pos = MP4FragmentWriter.writeStartMOOF(moof, pos, oc);
				pos = MP4FragmentWriter.writeAtomMFHD(moof, pos, oc, om);
				pos = MP4FragmentWriter.writeStartTRAF(moof, pos, oc);
				pos = MP4FragmentWriter.writeAtomTFHD(moof, pos, oc, om);
				pos = MP4FragmentWriter.writeAtomTRUN(moof, pos, oc, om);
				pos = MP4FragmentWriter.writeAtomSDTP(moof, pos, oc, om);
				
				if (om.playReadySampleData != null)
				{
					pos = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(moof, pos, oc, om);
				}
				
				pos = MP4FragmentWriter.writeAtomUUID(moof, pos, oc, om);
				pos = MP4FragmentWriter.writeStopTRAF(moof, pos, oc);
				pos = MP4FragmentWriter.writeStopMOOF(moof, pos, oc);
				pos = MP4FragmentWriter.writeStartMDAT(moof, pos, oc);
				MP4FragmentWriter.writeStopMDAT(moof, pos, oc, mdatSize);

				SmoothStreamingFragmentHeader header = new SmoothStreamingFragmentHeader();
				header.setHeaderData(new PacketFragment(moof, 0, moofSize));
				headerMap.put(new Long(currentPendingFragment.startTime), header);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(FileChunk.startsWith(13 * 45, "") + e.toString());
				e.printStackTrace();
			}
		}

		return headerMap;
	}
	
	/**
	 * Builds text-track fragments from pending data fragments. Unlike the media builders, the
	 * payload goes inside the returned buffer, so each header is a complete moof and mdat.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildDataHeaders(List<SmoothStreamingPendingDataFragment> pendingFragments)
	{
        Map<Long, SmoothStreamingFragmentHeader> headerMap = null;
        headerMap = new HashMap<Long, SmoothStreamingFragmentHeader>();

        // The same look-ahead rule applies: a data fragment is written only once readAheadSize
        // later data fragments exist.
        while (pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			try
			{
				SmoothStreamingPendingDataFragment currentPendingFragment = pendingFragments.remove(0);
				String payload = currentPendingFragment.dataPayload;
				// A null payload from the track handler is written as an empty mdat.
				if (payload == null) payload = "";
				long startTime = currentPendingFragment.startTime;
				long duration = currentPendingFragment.duration;

				MP4FragmentWriterContext oc = new MP4FragmentWriterContext();
				MP4FragmentWriterMedia om = new MP4FragmentWriterMedia();
				om.timescaleAdjust = 1;
				om.startTimecode = startTime;
				om.duration = duration;

				om.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				om.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				for(int r=0; r<smoothStreamingPacketizer.readAheadSize; r++)
				{
					om.readAheadStartTimes[r] = pendingFragments.get(r).startTime;
					om.readAheadDurations[r] = pendingFragments.get(r).duration;
				}
		    	
				// The mdat size is the payload string's character count.
				int payloadSize = payload.length();
				int pos = 0;
	    		int moofSize = MP4TextTrackFragmentWriter.getFragmentSize(om);
				int mdatSize = payloadSize;
				// One buffer holds the moof and the payload after it.
				byte[] moofBuf = new byte[moofSize + mdatSize];
				
				pos = MP4TextTrackFragmentWriter.writeStartMOOF(moofBuf, pos, oc);
				pos = MP4TextTrackFragmentWriter.writeAtomMFHD(moofBuf, pos, oc, om);
				pos = MP4TextTrackFragmentWriter.writeStartTRAF(moofBuf, pos, oc);
				pos = MP4TextTrackFragmentWriter.writeAtomTFHD(moofBuf, pos, oc, om);
				pos = MP4TextTrackFragmentWriter.writeAtomTRUN(moofBuf, pos, oc, om);
				pos = MP4TextTrackFragmentWriter.writeAtomSDTP(moofBuf, pos, oc, om);
				pos = MP4TextTrackFragmentWriter.writeAtomUUID(moofBuf, pos, oc, om);
				
				pos = MP4TextTrackFragmentWriter.writeStopTRAF(moofBuf, pos, oc);
				pos = MP4TextTrackFragmentWriter.writeStopMOOF(moofBuf, pos, oc);

				pos = MP4TextTrackFragmentWriter.writeStartMDAT(moofBuf, pos, oc);
				// The payload is copied at the position returned after the mdat start, right
				// behind the mdat header.
				MP4TextTrackFragmentWriter.writeStopMDAT(moofBuf, pos, oc, mdatSize);
				// the payload goes right after the mdat start
				System.arraycopy(payload.getBytes(), 0, moofBuf, pos, payload.length());

				// The header covers the whole buffer, moof and payload together.
				SmoothStreamingFragmentHeader header = new SmoothStreamingFragmentHeader();
				header.setHeaderData(new PacketFragment(moofBuf, 0, moofBuf.length));
				headerMap.put(new Long(currentPendingFragment.startTime), header);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(Base64.replace("", 1248 / 187) + e.toString());
				e.printStackTrace();
			}
		}

		return headerMap;
	}

	/**
	 * Asks the data-track handler for the payload at this millisecond timecode, queues a data
	 * fragment of one event interval, and hands the packetizer every data fragment that now has
	 * enough successors. Nothing happens when no handler is set.
	 */
	public void performDataTrackCallbacks(long timecode)
	{
		IHTTPStreamerSmoothLivePacketizerDataTrackHandler smoothLivePacketizerEventHandler = smoothStreamingPacketizer.getDataTrackHandler();

		if (smoothLivePacketizerEventHandler == null)
			return;
		
		String dataPayload = smoothLivePacketizerEventHandler.getTrackData(timecode);
				
		// Every data fragment lasts one event interval, converted from milliseconds to
		// 100-nanosecond units.
		long duration = smoothStreamingPacketizer.dataEventFrequency * 10000;

		SmoothStreamingPendingDataFragment pendingDataFragment = new SmoothStreamingPendingDataFragment();
		pendingDataFragment.startTime = timecode * 10000;
		pendingDataFragment.duration = duration;
		pendingDataFragment.dataPayload = dataPayload;

		pendingDataFragments.add(pendingDataFragment);
		
		// The new fragment is usually still held back here; fragments created readAheadSize calls
		// earlier are the ones emitted.
		Map<Long, SmoothStreamingFragmentHeader> headerMap = buildDataHeaders(pendingDataFragments);
		
		Iterator<Long> iterator = headerMap.keySet().iterator();
		while (iterator.hasNext())
		{
			Long startTime = iterator.next();
			SmoothStreamingFragmentHeader header = headerMap.get(startTime);
			// The duration passed is the fixed interval, which matches every data fragment since
			// all share it.
			smoothStreamingPacketizer.addDataFragment(startTime, duration, header);			
		}
		
		headerMap.clear();
	}
}
