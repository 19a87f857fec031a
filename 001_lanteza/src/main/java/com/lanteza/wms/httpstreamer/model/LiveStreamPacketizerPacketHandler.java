/*
 * Turns a live stream's packets (type 9 video, 8 audio, 18 data) into chunks written through an
 * ILiveStreamPacketizerChunkWriter. The two-argument handlePacket can reorder packets by arrival
 * time through LiveReceiverPacketSorter. The three-argument handlePacket then reads codec
 * settings, drops packets whose timecodes move backwards, derives 90 kHz audio timestamps from
 * sample counts, and wraps each packet in a LiveStreamPacketizerPacketHolder. handleHolder hands
 * each holder to handleHolderInternal, which keeps holders in savedHolders until the codecs are
 * known or a chunk break is pending, decides chunk boundaries, and has the saved holders replayed
 * after each lock or break. setChunkWriter must be called before packets arrive, because codec
 * checks and every chunk call go through the writer.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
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
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class LiveStreamPacketizerPacketHandler
{
	/**
	 * Mode passed to chunkWriter.startChunk; STREAMMODE_AUDIO is chosen at codec lock when no
	 * video codec is known or the writer does not packetize video.
	 */
	public static final int STREAMMODE_AUDIOVIDEO = 1;
	public static final int STREAMMODE_AUDIO = 2;

	protected static final Class<LiveStreamPacketizerPacketHandler> CLASS = LiveStreamPacketizerPacketHandler.class;
	protected static final String CLASSNAME = "";

	/**
	 * When true, the next key frame (or the next audio-only holder) forces a new chunk; each
	 * branch clears it after one use.
	 */
	protected boolean didStreamReset = false;
	/**
	 * Video packets are dropped until the first key frame; a codec config seen meanwhile is kept
	 * in saveVideoCodecConfig.
	 */
	protected boolean waitForKeyFrame = true;
	/**
	 * Last accepted timecode per packet type, or -1 when none yet; used to drop packets that go
	 * backwards.
	 */
	protected long lastAudioTimecode = -1;
	protected long lastVideoTimecode = -1;
	protected long lastDataTimecode = -1;
	/**
	 * The last decoded AAC config; the AAC timestamp smoothing only runs while this is set.
	 */
	protected AACFrame aacFrame = null;
	protected int lastAACSampleRate = -1;
	/**
	 * A running sample count at lastAACSampleRate, not milliseconds.
	 */
	protected long lastAACTimecode = -1;

	protected int lastMP3SampleRate = -1;
	/**
	 * A running sample count at lastMP3SampleRate, not milliseconds.
	 */
	protected long lastMP3Timecode = -1;

	/**
	 * Collects audio holders while audioGroupCount > 1, until the group is full.
	 */
	protected LiveStreamPacketizerPacketHolder audioGroupPacket = null;

	/**
	 * Publish codec ids taken from the stream before the lock, -1 until known.
	 */
	protected int videoCodec = -1;
	protected int audioCodec = -1;

	protected boolean codecIsLocked = false;
	/**
	 * Timecode of the first holder seen before the lock; waitForCodecTime is measured from it.
	 */
	protected long codecLockStartTimecode = -1;
	protected int streamMode = STREAMMODE_AUDIOVIDEO;
	/**
	 * Holders withheld from the writer, kept in arrival order and replayed by handleHolder.
	 */
	protected List<LiveStreamPacketizerPacketHolder> savedHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();
	protected int audioGroupCount = 0;
	/**
	 * Milliseconds to wait for both codecs before locking with what is known.
	 */
	protected int waitForCodecTime = 9000;
	/**
	 * Chunk length in milliseconds; breaks fall on multiples of it.
	 */
	protected int chunkDurationTarget = 10000;
	protected int chunkDurationTolerance = 500;
	/**
	 * Saved-list size beyond which the codec lock or a pending break is forced.
	 */
	protected int maxSaveHolderSize = 500;
	/**
	 * Key frames per chunk beyond which a break is forced.
	 */
	protected int maxChunkKeyCount = 50;
	/**
	 * When true, chunk breaks compare presentation time (timecode plus composition offset) instead
	 * of decode time.
	 */
	protected boolean chunkBreakOnPTS = true;
	/**
	 * Sort window passed to the packet sorter; 0 or less disables sorting.
	 */
	protected int packetSortTime = 0;

	protected boolean debugAACTimecodes = false;
	protected boolean debugMP3Timecodes = false;
	protected byte[] mp3HeaderBuf = null;
	protected MP3HeaderData mp3HeaderData = null;
	protected boolean enableDataEvents = true;

	/**
	 * Per-chunk state, cleared when the pending end of a chunk is sent.
	 */
	protected MediaCodecInfoAudio chunkCodecInfoAudio = null;
	protected boolean chunkCodecInfoAudioSent = false;
	protected MediaCodecInfoVideo chunkCodecInfoVideo = null;
	protected boolean chunkCodecInfoVideoSent = false;
	protected long chunkLastAudioTimecode = -1;
	/**
	 * Decode timecode of the key frame that will open the next chunk.
	 */
	protected long chunkHitEndKeyTimecode = -1;
	protected boolean chunkHitEndKey = false;
	protected long chunkStartTimecode = -1;
	/**
	 * First key frame's presentation time in this chunk; chunkStopKeyTimecode is the chunk-length
	 * boundary after it.
	 */
	protected long chunkStartKeyTimecode = -1;
	protected long chunkStopKeyTimecode = -1;
	protected long chunkKeyCount = 0;
	protected boolean isChunkOpen = false;
	/**
	 * Ending a chunk is deferred to the next holder, which supplies the end timecode.
	 */
	protected boolean sendEndChunk = false;

	protected ILiveStreamPacketizerChunkWriter chunkWriter = null;

	/**
	 * Video codec config seen while waiting for a key frame; it is emitted just before that key
	 * frame.
	 */
	protected AMFPacket saveVideoCodecConfig = null;
	/**
	 * Consecutive backwards-timecode drops per type; more than 10 resets the stream.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;

	/**
	 * Most recently parsed codec settings, attached to each new holder.
	 */
	protected MediaCodecInfoAudio codecInfoAudio = null;
	protected MediaCodecInfoVideo codecInfoVideo = null;

	/**
	 * Replaced on every reset, which discards packets it still holds.
	 */
	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	public LiveStreamPacketizerPacketHandler()
	{
	}

	/**
	 * Resets the timecode state and logs the stream's context.
	 */
	public void startStream(IMediaStream stream)
	{
		doStreamReset();
		WMSLoggerFactory.getLogger(CLASS).info(Base64.replace("", 51 * 57) + getContextStr(stream) + "");
	}

	public void resetStream(IMediaStream stream)
	{
		doStreamReset();
	}

	/**
	 * Resets only timecode tracking and the sorter; codec lock, chunk state and savedHolders stay
	 * as they are.
	 */
	protected void doStreamReset()
	{
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastDataTimecode = -1;
		waitForKeyFrame = true;
		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Joins the application, application instance and stream names for log messages.
	 */
	protected String getContextStr(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
	}

	/**
	 * With sorting on, each packet is stamped with wall-clock time and only the packets the sorter
	 * returns are processed, in returned order; the rest wait for later calls.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, packet);
		}
		else
		{
			long currentTimestamp = System.currentTimeMillis();
			packetSorter.addPacket(packet, currentTimestamp);
			List<AMFPacket> packets = packetSorter.getPackets(currentTimestamp, packetSortTime);
			if (packets.size() > 0)
			{
				for (AMFPacket sortedPacket : packets)
					handlePacketSorted(stream, sortedPacket);
			}
		}
	}

	public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
	{
		handlePacket(stream, packet, false);
	}

	/**
	 * Returns nothing; results reach the writer through handleHolder. A holder is created only for
	 * a non-empty packet of a supported codec whose timecode does not go backwards.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean isSortedPacket)
	{
		// an unsupported codec leaves this block but still runs the backwards timecode check below
		processPacket:
		try
		{
			// Treated as milliseconds: multiplying by 90 gives a 90 kHz clock.
			long timecode = packet.getAbsTimecode();
			int packetType = packet.getType();
			int packetSize = packet.getSize();

			// Empty packets make no holder, but the backwards-count check below still runs.
			if (packetSize > 0)
			{

				boolean savePacket = false;
				boolean isCodecConfig = false;
				boolean isKey = false;
				int videoCodecId = -1;
				int audioCodecId = -1;
				// Before the lock, each codec id is adopted from the stream once it is published,
				// and logged once.
				if (!codecIsLocked)
				{
					if (videoCodec == -1)
					{
						int publishVideoCodecId = stream.getPublishVideoCodecId();
						if (publishVideoCodecId != -1)
						{
							videoCodec = publishVideoCodecId;
							WMSLoggerFactory.getLogger(CLASS).info(FileChunk.startsWith(16 + 14, "") + getContextStr(stream) + Base64.replace("", 56 + 32) + FLVUtils.videoCodecToString(videoCodec) + Base64.replace("", 494 / 127) + isValidVideoCodec(videoCodec));
						}
					}
					if (audioCodec == -1)
					{
						int publishAudioCodecId = stream.getPublishAudioCodecId();
						if (publishAudioCodecId != -1)
						{
							audioCodec = publishAudioCodecId;
							WMSLoggerFactory.getLogger(CLASS).info(FileChunk.startsWith(21 * 5, "") + getContextStr(stream) + FileChunk.startsWith(7 * 19, "") + FLVUtils.audioCodecToString(audioCodec) + Base64.replace("", 18 - 3) + isValidAudioCodec(audioCodec));
						}
					}
				}

				if (packetType == 9)
				{
					savePacket = true;
					isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
					isKey = FLVUtils.isVideoKeyFrame(packet);
					videoCodecId = FLVUtils.getVideoCodec(packet.getFirstByte());

					if (!isValidVideoCodec(videoCodecId))
						break processPacket;

					if (isCodecConfig)
					{
						switch (videoCodecId)
						{
							// H.264: the AVCC record starts after the 5-byte FLV video tag header,
							// so at least 6 bytes are needed; the body after the header becomes
							// the codec config.
							case 7:
								H264CodecConfigInfo h264CodecConfigInfo = packet.getSize() > 5 ? H264Utils.decodeAVCC(packet.getData(), 5) : null;
								if (h264CodecConfigInfo != null)
								{
									byte[] body = new byte[packet.getSize() - 5];
									System.arraycopy(packet.getData(), 5, body, 0, body.length);
									codecInfoVideo = new MediaCodecInfoVideo();
									codecInfoVideo.setCodecId(7);
									codecInfoVideo.setVideoLevel(h264CodecConfigInfo.levelIDC);
									codecInfoVideo.setVideoProfile(h264CodecConfigInfo.profileIDC);
									codecInfoVideo.setVideoWidth(h264CodecConfigInfo.width);
									codecInfoVideo.setVideoHeight(h264CodecConfigInfo.height);
									codecInfoVideo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
									codecInfoVideo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
									codecInfoVideo.setFrameRate(h264CodecConfigInfo.frameRate);
									codecInfoVideo.setCodecConfig(body);
								}
								break;
							// WebM track data also starts after the 5-byte header.
							case 8:
								byte[] body = packet.getData();
								codecInfoVideo = WebMUtils.webmTrackToVideoCodecConfig(body, 5, body.length - 5);
								break;
						}
					}

					// Until a key frame arrives, non-key video is not saved; a config packet is
					// kept aside so it is not lost.
					if (waitForKeyFrame)
					{
						if (isKey)
							waitForKeyFrame = false;
						else
						{
							savePacket = false;
							if (isCodecConfig)
								saveVideoCodecConfig = packet;
						}
					}
				}
				else if (packetType == 8)
				{
					savePacket = true;
					isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
					audioCodecId = FLVUtils.getAudioCodec(packet.getFirstByte());

					if (!isValidAudioCodec(audioCodecId))
						break processPacket;

					if (isCodecConfig)
					{
						switch (audioCodecId)
						{
							// AAC: the config follows the 2-byte audio tag header; at least 4
							// bytes are required, so at least 2 config bytes.
							case 10:

								aacFrame = packet.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
								if (aacFrame != null)
								{
									byte[] body = new byte[packet.getSize() - 2];
									System.arraycopy(packet.getData(), 2, body, 0, body.length);
									codecInfoAudio = new MediaCodecInfoAudio();
									codecInfoAudio.setCodecId(10);
									codecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
									codecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
									codecInfoAudio.setAudioChannels(aacFrame.getChannels());
									codecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
									codecInfoAudio.setCodecConfig(body);
								}
								break;
							case 9:
								byte[] body = packet.getData();
								codecInfoAudio = WebMUtils.webmTrackToAudioCodecConfig(body, 2, body.length - 2);
								break;
						}
					}

					// MP3 sends no config packet, so codec settings come from the first frame
					// header at byte 1, only while none are known.
					if (audioCodecId == 2)
					{
						if (codecInfoAudio == null && packet.getSize() >= 5)
						{
							final int MP3_HEADER_SIZE = 4;
							byte[] mp3pktBuf = new byte[MP3_HEADER_SIZE];
							MP3HeaderData mp3HeaderData = new MP3HeaderData();
							System.arraycopy(packet.getData(), 1, mp3pktBuf, 0, MP3_HEADER_SIZE);
							int mp3HeaderVal = MP3BufferedDecoder.syncHeader((byte) 0, mp3pktBuf, mp3HeaderData);
							if (mp3HeaderVal != 0)
							{
								MP3BufferedDecoder.decodeHeader(mp3HeaderVal, 0, mp3HeaderData);
								int channels = 0;
								// Mode 3 is single-channel; every other mode counts as two
								// channels.
								switch (mp3HeaderData.h_mode)
								{
									case 3:
										channels = 1;
										break;
									case 0: // stereo
									case 1: // jstereo
									case 2: // dual channel
									default:
										channels = 2;
										break;
								}
								codecInfoAudio = new MediaCodecInfoAudio();
								codecInfoAudio.setCodecId(2);
								codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
								codecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
								codecInfoAudio.setAudioChannels(channels);
								codecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
							}
						}
					}
					else if (audioCodecId == 1)
					{
						if (codecInfoAudio == null && packet.getSize() >= 9)
						{
							AC3Frame ac3FrameConfig = AC3Utils.decodeAC3Frame(packet.getData(), 1, packet.getSize() - 1);
							if (ac3FrameConfig != null)
							{
								codecInfoAudio = new MediaCodecInfoAudio();
								codecInfoAudio.setCodecId(1);
								codecInfoAudio.setAudioObjectType(0);
								codecInfoAudio.setAudioSamplesPerFrame(ac3FrameConfig.getSamplesPerFrame());
								codecInfoAudio.setAudioChannels(ac3FrameConfig.getChannels());
								codecInfoAudio.setAudioSampleFrequency(ac3FrameConfig.getSampleRate());
								codecInfoAudio.setCodecConfig(AC3Utils.getCodecConfig(ac3FrameConfig));
							}
						}
					}
				}
				else if (packetType == 18)
				{
					savePacket = true;
				}

				if (savePacket)
				{
					// drop packets whose timecodes move backwards
					if (packetType == 9)
					{
						// Equal timecodes are accepted; a successful packet clears that type's
						// backwards count.
						if (lastVideoTimecode < 0 || timecode >= lastVideoTimecode)
						{
							lastAdjVideoTimecodeBackwardsCount = 0;

							lastVideoTimecode = timecode;

							if (savePacket)
							{
								// The held config is stamped with the key frame's timecode so it
								// reaches the writer just ahead of that frame.
								if (saveVideoCodecConfig != null)
								{
									LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(saveVideoCodecConfig, packetType, videoCodecId, true, timecode, timecode * 90);
									saveVideoCodecConfig = null;
									this.handleHolder(holder);
								}

								LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(packet, packetType, videoCodecId, isCodecConfig, timecode, timecode * 90);
								holder.setKey(isKey);
								holder.setCodecInfo(codecInfoVideo);
								this.handleHolder(holder);
							}
						}
						else
						{
							// timecode moved backwards: drop the packet and count it
							if (lastAdjVideoTimecodeWarning)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.replace("", 623 / 152) + getContextStr(stream) + Base64.replace("", 19 - -21) + timecode + "" + lastVideoTimecode);
								lastAdjVideoTimecodeWarning = false;
							}
							lastAdjVideoTimecodeBackwardsCount++;
						}
					}
					else if (packetType == 8)
					{
						if (lastAudioTimecode < 0 || timecode >= lastAudioTimecode)
						{
							lastAdjAudioTimecodeBackwardsCount = 0;

							lastAudioTimecode = timecode;

							// Default audio timestamp; MP3 and AAC may replace it with one derived
							// from the sample count.
							long audioTimecode90k = timecode * 90;

							if (packetSize >= 5 && audioCodecId == 2)
							{
								if (mp3HeaderBuf == null)
								{
									mp3HeaderBuf = new byte[4];
									mp3HeaderData = new MP3HeaderData();
								}
								System.arraycopy(packet.getData(), 1, mp3HeaderBuf, 0, 4);
								int mp3HeaderVal = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBuf, mp3HeaderData);
								if (mp3HeaderVal != 0)
								{
									MP3BufferedDecoder.decodeHeader(mp3HeaderVal, 0, mp3HeaderData);
									int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
									int sampleFrequency = MP3BufferedDecoder.frequency(mp3HeaderData);
									// With the same rate, the expected time is the previous count
									// plus one frame. Example at 44100 Hz, 1152 samples: a count
									// of 44100 at 1000 ms becomes 45252 (1026.12 ms); a packet at
									// 1026 ms is within 1 ms, so the stamp is
									// round(45252*90000/44100) = 92351 rather than 92340.
									if (lastMP3SampleRate != -1 && lastMP3SampleRate == sampleFrequency)
									{
										long mp3CountTimecode = lastMP3Timecode + samplesPerFrame;
										long mp3Timecode = Math.round((mp3CountTimecode * 1000.0) / lastMP3SampleRate);
										int mp3SyncTolerance = 1;
										int aacSyncDuration = (int) Math.abs(mp3Timecode - timecode);
										if (debugMP3Timecodes)
											System.out.println(FileChunk.startsWith(13 + 38, "") + aacSyncDuration + Base64.replace("", 921 / 174) + mp3Timecode + "" + timecode + "" + lastMP3SampleRate);
										// Off by more than 1 ms, the count is re-seeded from the
										// timecode and the plain timecode*90 stamp is kept.
										if (aacSyncDuration > mp3SyncTolerance)
										{
											// audio timecode did not align to existing sample rate so reset to timestamp
											lastMP3Timecode = Math.round((timecode * lastMP3SampleRate) / 1000.0);
											if (debugMP3Timecodes)
												System.out.println(FileChunk.startsWith(-44 - 47, "") + lastMP3Timecode);
										}
										else
										{
											audioTimecode90k = Math.round((double) (mp3CountTimecode * 90000L) / lastMP3SampleRate);
											lastMP3Timecode = mp3CountTimecode;
										}
									}
									else
									{
										// First frame or a new sample rate: seed the count from
										// the timecode, e.g. 1000 ms at 44100 Hz gives 44100.
										lastMP3SampleRate = sampleFrequency;
										lastMP3Timecode = Math.round((timecode * lastMP3SampleRate) / 1000.0);
									}
								}
							}
							else if (!isCodecConfig && audioCodecId == 10 && aacFrame != null)
							{
								// Example at 44100 Hz, 1024 samples: count 44100 becomes 45124
								// (1023.22 ms); a packet at 1023 ms matches, so the stamp is 92090
								// instead of 92070.
								if (lastAACSampleRate != -1 && lastAACSampleRate == aacFrame.getSampleRate())
								{
									long aacCountTimecode = lastAACTimecode + aacFrame.getSampleCount();
									long aacTimecode = Math.round((aacCountTimecode * 1000.0) / lastAACSampleRate);
									int aacSyncTolerance = 1;
									int aacSyncDuration = (int) Math.abs(aacTimecode - timecode);
									if (debugAACTimecodes)
										System.out.println(FileChunk.startsWith(58 - 20, "") + aacSyncDuration + Base64.replace("", 35 - -17) + aacTimecode + "" + timecode + "" + lastAACSampleRate);
									if (aacSyncDuration > aacSyncTolerance)
									{
										// audio timecode did not align to existing sample rate so reset to timestamp
										lastAACTimecode = Math.round((timecode * lastAACSampleRate) / 1000.0);
										if (debugAACTimecodes)
											System.out.println(Base64.replace("", -34 - 39) + lastAACTimecode);
									}
									else
									{
										audioTimecode90k = Math.round((double) (aacCountTimecode * 90000L) / lastAACSampleRate);
										lastAACTimecode = aacCountTimecode;
									}
								}
								else
								{
									// no previous sample rate or it changed: use the timestamp
									lastAACSampleRate = aacFrame.getSampleRate();
									lastAACTimecode = Math.round((timecode * lastAACSampleRate) / 1000.0);
								}
							}

							if (savePacket)
							{
								LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(packet, packetType, audioCodecId, isCodecConfig, timecode, audioTimecode90k);
								holder.setCodecInfo(codecInfoAudio);
								// With audioGroupCount 3, three frames go out as one group holder
								// carrying the first frame's timecodes; a partly filled group
								// waits for more frames.
								if (audioGroupCount > 1)
								{
									if (audioGroupPacket == null)
									{
										audioGroupPacket = new LiveStreamPacketizerPacketHolder(null, packetType, audioCodecId, false, timecode, audioTimecode90k);
										audioGroupPacket.setCodecInfo(codecInfoAudio);
									}
									audioGroupPacket.addHolder(holder);
									if (audioGroupPacket.getPacketCount() >= audioGroupCount)
									{
										this.handleHolder(audioGroupPacket);
										audioGroupPacket = null;
									}
								}
								else
									this.handleHolder(holder);
							}
						}
						else
						{
							// timecode moved backwards: drop the packet and count it
							if (lastAdjAudioTimecodeWarning)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.startsWith(21 * 5, "") + getContextStr(stream) + Base64.replace("", -43 - -61) + timecode + "" + lastAudioTimecode);
								lastAdjAudioTimecodeWarning = false;
							}
							lastAdjAudioTimecodeBackwardsCount++;
						}
					}
					else if (savePacket && packetType == 18)
					{
						// Backwards data packets are dropped without being counted or logged.
						if (lastDataTimecode < 0 || timecode >= lastDataTimecode)
						{
							lastDataTimecode = timecode;
							if (savePacket)
							{
								LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(packet, packetType, -1, isCodecConfig, timecode, timecode * 90);
								holder.setKey(isKey);
								this.handleHolder(holder);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.startsWith(19 - -56, "") + e.toString());
			e.printStackTrace();
		}

		// More than 10 consecutive backwards drops of one type resets timecode tracking, so the
		// next packets are accepted and video waits for a key frame again.
		if (lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.startsWith(51 + 25, "") + getContextStr(stream) + Base64.replace("\f\t", 49 - -64) + lastAdjAudioTimecodeBackwardsCount + "" + lastAdjVideoTimecodeBackwardsCount + FileChunk.startsWith(90 + 78, ""));
			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;
			this.resetStream(stream);
		}
	}

	/**
	 * saveHolder keeps the holder in savedHolders instead of writing it; rebuildSaved asks for the
	 * saved list to be replayed.
	 */
	class HandlerHolderResult
	{
		boolean saveHolder = false;
		boolean rebuildSaved = false;
	}

	/**
	 * Saving happens before the replay, so a holder saved in this call is replayed in the same
	 * call. Replay runs with savedSize 0 so the size limits do not fire, ignores rebuildSaved from
	 * replayed holders, and keeps still-saved holders in their order.
	 */
	public void handleHolder(LiveStreamPacketizerPacketHolder holder)
	{
		try
		{
			HandlerHolderResult handlerHolderResult = handleHolderInternal(holder, false, savedHolders.size());
			if (handlerHolderResult.saveHolder)
				savedHolders.add(holder);

			if (handlerHolderResult.rebuildSaved)
			{
				List<LiveStreamPacketizerPacketHolder> tmpSavedHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();
				for (LiveStreamPacketizerPacketHolder tmpHolder : savedHolders)
				{
					HandlerHolderResult handlerHolderResult2 = handleHolderInternal(tmpHolder, true, 0);
					if (handlerHolderResult2.saveHolder)
						tmpSavedHolders.add(tmpHolder);
				}
				savedHolders.clear();
				savedHolders = tmpSavedHolders;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.startsWith(23 * 35, "") + e.toString());
			e.printStackTrace();
		}
	}

	public HandlerHolderResult handleHolderInternal(LiveStreamPacketizerPacketHolder holder, boolean wasSaved, int savedSize)
	{
		HandlerHolderResult handlerHolderResult = new HandlerHolderResult();

		long ts = holder.getTimecode();
		long ptsTs = holder.getTimecode();
		int packetType = holder.getType();
		// Composition offset turns the decode time into presentation time for video.
		long compositionTimeOffset = 0;
		if (packetType == 9 && holder.getPacket() != null)
			compositionTimeOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());

		if (chunkBreakOnPTS)
			ptsTs += compositionTimeOffset;

		// Holder end time, used for audio boundaries.
		long endTs = ts + holder.getDuration();
		int codec = holder.getCodec();

		// Before the lock every holder is saved. The lock comes when both codecs are known, or
		// when the saved list exceeds maxSaveHolderSize or waitForCodecTime passes. Example: first
		// holder at 0 ms, audio only, limit 9000: the holder at 9001 ms locks and all saved
		// holders are replayed.
		if (!codecIsLocked)
		{
			if (codecLockStartTimecode == -1)
				codecLockStartTimecode = ts;

			boolean saveInitialHolders = true;
			if (videoCodec == -1 || audioCodec == -1)
			{
				if (savedSize > maxSaveHolderSize || (ts - codecLockStartTimecode) > waitForCodecTime)
				{
					codecIsLocked = true;
					handlerHolderResult.saveHolder = true;
					handlerHolderResult.rebuildSaved = true;
				}
				else
					handlerHolderResult.saveHolder = true;
			}
			else
			{
				codecIsLocked = true;
				handlerHolderResult.saveHolder = true;
				handlerHolderResult.rebuildSaved = true;
			}

			if (saveInitialHolders)
			{
				if (codecIsLocked && (videoCodec == -1 || !chunkWriter.isPacketizeVideo()))
					streamMode = STREAMMODE_AUDIO;
				return handlerHolderResult;
			}
		}

		// Holders with an unsupported codec, and video while in audio mode, are neither written
		// nor saved; data holders always pass.
		if (packetType == 8 ? !isValidAudioCodec(codec) : (packetType == 9 && (!isValidVideoCodec(codec) || streamMode == STREAMMODE_AUDIO)))
		{

		}
		else
		{

			boolean forceChunkBreak = false;

			// Closes the previous chunk at this holder's timecode and clears the per-chunk state
			// so this holder opens the next chunk.
			if (sendEndChunk)
			{
				endChunk(ts);
				chunkLastAudioTimecode = -1;
				chunkHitEndKeyTimecode = -1;
				chunkStartTimecode = -1;
				chunkStartKeyTimecode = -1;
				chunkStopKeyTimecode = -1;
				chunkHitEndKey = false;
				chunkCodecInfoAudio = null;
				chunkCodecInfoAudioSent = false;
				chunkCodecInfoVideo = null;
				chunkCodecInfoVideoSent = false;
				chunkKeyCount = 0;
				sendEndChunk = false;
			}

			if (chunkStartTimecode == -1)
				chunkStartTimecode = ts;

			if (isValidVideoCodec(videoCodec) && isValidAudioCodec(audioCodec))
			{
				// mode: audio & video

				boolean endOnKey = false;

				if (packetType == 9)
				{
					// After the end key is found, video is saved for the next chunk; the next key
					// frame ends the wait.
					if (chunkHitEndKey)
					{
						// wait for the next key frame before breaking the chunk.
						handlerHolderResult.saveHolder = true;
						endOnKey = holder.isKey();
					}
					else if (holder.isKey())
					{
						// check for signs that the video properties have changed.
						boolean mustStartNewChunk = false;

						MediaCodecInfoVideo holderCodecInfoVideo = (MediaCodecInfoVideo) holder.getCodecInfo();
						if (holderCodecInfoVideo != null)
						{
							if (chunkCodecInfoVideo != null && !chunkCodecInfoVideo.equals(holderCodecInfoVideo))
								mustStartNewChunk = true;

							if (chunkCodecInfoVideo == null)
								chunkCodecInfoVideo = holderCodecInfoVideo;
						}

						if (didStreamReset)
						{
							mustStartNewChunk = true;
							this.didStreamReset = false;
						}

						chunkKeyCount++;
						if (chunkStartKeyTimecode < 0)
						{
							chunkStartKeyTimecode = ptsTs;
							// Next multiple of chunkDurationTarget strictly above the first key:
							// with 10000, a first key at PTS 3500 gives 10000 and one at 10000
							// gives 20000.
							chunkStopKeyTimecode = ((ptsTs / (long) chunkDurationTarget) + 1) * (long) chunkDurationTarget;
						}

						// A break is also forced when the timeline goes back before the chunk
						// start or there are too many keys.
						if (mustStartNewChunk || chunkKeyCount > maxChunkKeyCount || ts < chunkStartTimecode || ptsTs >= chunkStopKeyTimecode)
						{
							chunkHitEndKeyTimecode = ts;
							chunkHitEndKey = true;
							handlerHolderResult.saveHolder = true;
						}

					}

				}
				else if (packetType == 8)
				{

					if (chunkCodecInfoAudio == null)
						chunkCodecInfoAudio = (MediaCodecInfoAudio) holder.getCodecInfo();

					chunkLastAudioTimecode = endTs;
				}

				// The chunk ends once audio reaches the end key's timecode, a further key arrives,
				// or too much is saved; the audio holder that crosses the key's timecode is saved
				// to start the next chunk.
				if (chunkHitEndKey && (savedSize > maxSaveHolderSize || endOnKey || chunkLastAudioTimecode >= chunkHitEndKeyTimecode))
				{
					forceChunkBreak = true;
					if (packetType == 8)
					{
						// start new chunk on audio boundary
						handlerHolderResult.saveHolder = true;
					}
				}

			}
			else if (isValidVideoCodec(videoCodec))
			{
				// mode: video
				if (holder.isKey())
				{

					// check for signs that the video properties have changed.
					boolean mustStartNewChunk = false;

					MediaCodecInfoVideo holderCodecInfoVideo = (MediaCodecInfoVideo) holder.getCodecInfo();
					if (holderCodecInfoVideo != null)
					{
						if (chunkCodecInfoVideo != null && !chunkCodecInfoVideo.equals(holderCodecInfoVideo))
							mustStartNewChunk = true;

						if (chunkCodecInfoVideo == null)
							chunkCodecInfoVideo = holderCodecInfoVideo;
					}

					if (didStreamReset)
					{
						mustStartNewChunk = true;
						this.didStreamReset = false;
					}

					chunkKeyCount++;
					if (chunkStartKeyTimecode < 0)
					{
						chunkStartKeyTimecode = ptsTs;
						chunkStopKeyTimecode = ((ptsTs / (long) chunkDurationTarget) + 1) * (long) chunkDurationTarget;
					}

					if (mustStartNewChunk || chunkKeyCount > maxChunkKeyCount || ts < chunkStartTimecode || ptsTs >= chunkStopKeyTimecode)
					{
						chunkHitEndKeyTimecode = ts;
						chunkHitEndKey = true;
						forceChunkBreak = true;
						handlerHolderResult.saveHolder = true;
					}

				}

			}
			else
			{
				// mode: audio (or no video)

				boolean mustStartNewChunk = false;
				if (didStreamReset)
				{
					mustStartNewChunk = true;
					this.didStreamReset = false;
				}

				// Audio only: the holder that reaches the target length is still written here.
				// Example: target 10000, start 0, endTs 10023 ends the chunk after that holder.
				if (mustStartNewChunk || savedSize > maxSaveHolderSize || endTs < chunkStartTimecode || (endTs - chunkStartTimecode) >= this.chunkDurationTarget)
					forceChunkBreak = true;
			}

			// Opens the chunk on first write and sends each codec's settings once per chunk.
			if (!handlerHolderResult.saveHolder)
			{
				if (!isChunkOpen)
				{
					startChunk(chunkStartTimecode);
					isChunkOpen = true;
				}

				if (holder.getType() == 8 && chunkCodecInfoAudio == null)
					chunkCodecInfoAudio = (MediaCodecInfoAudio) holder.getCodecInfo();

				if (chunkCodecInfoAudio != null && !chunkCodecInfoAudioSent)
				{
					chunkWriter.setCodecInfoAudio(chunkCodecInfoAudio);
					chunkCodecInfoAudioSent = true;
				}

				if (chunkCodecInfoVideo != null && !chunkCodecInfoVideoSent)
				{
					chunkWriter.setCodecInfoVideo(chunkCodecInfoVideo);
					chunkCodecInfoVideoSent = true;
				}

				// The writer can refuse a type; refused holders are dropped, not saved.
				boolean addOkay = true;
				switch (holder.getType())
				{
				case 8:
					if (!chunkWriter.isPacketizeAudio())
						addOkay = false;
					break;
				case 9:
					if (!chunkWriter.isPacketizeVideo())
						addOkay = false;
					break;
				case 18:
					if (!chunkWriter.isPacketizeData())
						addOkay = false;
					break;
				}
				if (addOkay)
					addToChunk(holder);
			}

			// Marks the end as pending and replays the saved holders, which start the new chunk.
			if (forceChunkBreak)
			{
				if (isChunkOpen)
				{
					sendEndChunk = true;
					isChunkOpen = false;
				}
				handlerHolderResult.rebuildSaved = true;
			}

		}
		return handlerHolderResult;
	}


	protected void startChunk(long ts)
	{
		chunkWriter.startChunk(streamMode, videoCodec, audioCodec, ts);
	}

	protected void endChunk(long ts)
	{
		chunkWriter.endChunk(ts);
	}

	protected void addToChunk(LiveStreamPacketizerPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * Values above 1 turn on audio grouping in handlePacket.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	/**
	 * Changing this moves the boundaries computed for later chunks only.
	 */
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
	 * Must be set before any packet; codec checks, locking and all chunk calls use it.
	 */
	public void setChunkWriter(ILiveStreamPacketizerChunkWriter chunkWriter)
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

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * Takes effect on the next handlePacket call; 0 or less sends packets straight through.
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

	/**
	 * Validity of a codec id is decided by the chunk writer.
	 */
	protected boolean isValidAudioCodec(int audioCodecId)
	{
		return chunkWriter.isValidAudioCodec(audioCodecId);
	}

	protected boolean isValidVideoCodec(int videoCodecId)
	{
		return chunkWriter.isValidVideoCodec(videoCodecId);
	}

}
