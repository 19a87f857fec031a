/*
 * Turns live stream packets (FLV-style types 8 audio, 9 video, 18 data) into a sequence of chunks
 * handed to an ISanJoseChunkWriter. handlePacket can reorder packets by arrival time first.
 * handlePacketSorted then reads codec configuration (H.264 AVC records, AAC configs, MP3 headers),
 * drops out-of-order or pre-key-frame packets and wraps the rest in SanJosePacketHolder objects.
 * handleHolder and handleHolderInternal hold packets back until both codec ids are known or a wait
 * limit passes, then place chunk boundaries. With video, boundaries fall on key frames; audio-only
 * streams split by duration. A chunk is opened lazily, gets metadata and codec info once, and is
 * closed when the next holder arrives, so setChunkWriter must be called before packets flow.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class SanJosePacketHandler
{
	/**
	 * Set by resetStream; the next key frame (or, for audio-only, the next holder) then starts a
	 * new chunk, and the flag is cleared once used.
	 */
	private boolean forceNewChunk = false;
	/**
	 * While true, video packets are dropped until a key frame arrives, so each run starts on a
	 * decodable frame.
	 */
	private boolean waitingForKeyFrame = true;

	/**
	 * Timecode of the last accepted packet per type; -1 means none yet. A packet older than this
	 * is dropped.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	/**
	 * Cleared once a usable config has been seen; for MP3 the audio flag also limits the
	 * object-type warning to one log line.
	 */
	private boolean needVideoConfig = true;
	private boolean needAudioConfig = true;

	/**
	 * Last decoded AAC configuration; its sample rate and per-frame sample count drive the audio
	 * sample clock.
	 */
	private AACFrame aacFrame = null;

	/**
	 * Running AAC sample count since time zero at the current sample rate; both are -1 until the
	 * first non-config AAC packet.
	 */
	private int audioSampleRate = -1;
	private long audioSampleClock = -1;

	private SanJosePacketHolder lastHolder = null;

	/**
	 * Published codec ids, read from the stream only during the initial window; -1 means unknown.
	 * Which ones are known selects the split mode (audio+video, video-only or audio-only).
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	private boolean initialWindowDone = false;
	/**
	 * Timecode of the first holder seen, which starts the waitForCodecTime window.
	 */
	private long firstHolderTimecode = -1;
	private int chunkNumber = 1;
	/**
	 * Holders held back, either during the initial window or while a chunk split waits for audio
	 * to catch up; replayed in arrival order by handleHolder.
	 */
	private List<SanJosePacketHolder> pendingHolders = new ArrayList<SanJosePacketHolder>();

	/**
	 * Milliseconds of holder timecode to keep queueing while codec ids are still unknown.
	 */
	private int waitForCodecTime = 9000;

	/**
	 * Chunk length in milliseconds; with video, boundaries fall on whole multiples of this value.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;

	/**
	 * Queue length beyond which the initial window ends or a pending split is forced.
	 */
	private int maxSaveHolderSize = 500;
	/**
	 * A chunk is split once more than this many key frames have been counted in it.
	 */
	private int maxChunkKeyCount = 50;

	/**
	 * When true, the video composition offset is added to a key frame's timecode before it is
	 * compared with the chunk boundary.
	 */
	private boolean chunkBreakOnPTS = true;

	/**
	 * Milliseconds of arrival-time reordering; zero or less passes packets straight through.
	 */
	private int packetSortTime = 0;

	private boolean debugAACTimecodes = false;
	private long lastAudioEndTime = -1;
	/**
	 * Timecode of the key frame that requested a split; while splitPending is set, video is queued
	 * and audio keeps flowing into the old chunk.
	 */
	private long splitTimecode = -1;
	private boolean splitPending = false;
	/**
	 * Timecode the current chunk is opened with; set by the first holder after a chunk ends.
	 */
	private long chunkStartTimecode = -1;
	/**
	 * Set by the first key frame of a chunk; the boundary is the next multiple of
	 * chunkDurationTarget after it.
	 */
	private long firstKeyTimecode = -1;
	private long nextChunkBoundary = -1;
	private long keyCountInChunk = 0;
	/**
	 * Closing is deferred: a split only sets chunkEndRequested, and the next holder processed
	 * closes the chunk at its own timecode.
	 */
	private boolean chunkOpened = false;
	private boolean chunkEndRequested = false;

	private ISanJoseChunkWriter chunkWriter = null;
	/**
	 * Per-chunk counts of holders added; a zero count makes addHolderToChunk inject a codec config
	 * packet first.
	 */
	private int audioInChunk = 0;
	private int videoInChunk = 0;
	private int dataInChunk = 0;
	private boolean writeEnabled = true;
	private MediaCodecInfoAudio audioCodecInfo = null;
	private MediaCodecInfoVideo videoCodecInfo = null;
	/**
	 * Codec info captured for the current chunk and whether it has been passed to the writer; both
	 * reset when a chunk closes.
	 */
	private MediaCodecInfoAudio chunkAudioInfo = null;
	private boolean audioInfoSent = false;
	private MediaCodecInfoVideo chunkVideoInfo = null;
	private boolean videoInfoSent = false;
	/**
	 * Latest metadata packet, from the stream or from its metadata provider; attached to every
	 * holder and sent once per chunk.
	 */
	private AMFPacket metaDataPacket = null;
	private boolean metaDataSent = false;

	/**
	 * Consecutive out-of-order packets per type; an accepted packet of that type resets its count,
	 * and more than 10 triggers resetStream.
	 */
	private int audioDropCount = 0;
	private int videoDropCount = 0;
	/**
	 * True means a drop warning may still be logged; set false after one warning so a run of drops
	 * logs only once.
	 */
	private boolean audioDropWarned = true;
	private boolean videoDropWarned = true;

	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	/**
	 * Resets the drop, timecode, key-frame and sorter state, but not the chunk or codec state,
	 * then logs the stream name.
	 */
	public void startStream(IMediaStream stream)
	{
		resetState();

		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.startsWith(11 * 59, "") + describeStream(stream) + "");
	}

	/**
	 * Same resets as resetState, plus forceNewChunk so the next chunk starts cleanly; called from
	 * handlePacketSorted after too many drops.
	 */
	public void resetStream(IMediaStream stream)
	{

		audioDropCount = 0;
		videoDropCount = 0;
		audioDropWarned = true;
		videoDropWarned = true;

		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastDataTimecode = -1;
		waitingForKeyFrame = true;
		forceNewChunk = true;

		packetSorter = new LiveReceiverPacketSorter();
	}

	private final void resetState()
	{
		audioDropCount = 0;
		videoDropCount = 0;
		audioDropWarned = true;
		videoDropWarned = true;

		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastDataTimecode = -1;
		waitingForKeyFrame = true;

		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Builds a log label from the application name, instance name and stream name.
	 */
	private final String describeStream(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		handlePacket(stream, packet, false);
	}

	/**
	 * In sorting mode each packet is stored with its wall-clock arrival time, and only the packets
	 * the sorter releases for that time and window are processed, in the order it returns them.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean isCodecInfoPacket)
	{
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, packet, isCodecInfoPacket);
		}
		else
		{
			long timecode = System.currentTimeMillis();
			packetSorter.addPacket(packet, timecode);

			List l = packetSorter.getPackets(timecode, packetSortTime);

			if (l.size() > 0)
			{
				for (Iterator it = l.iterator(); it.hasNext();)
				{
					AMFPacket p = (AMFPacket)it.next();
					handlePacketSorted(stream, p, isCodecInfoPacket);
				}
			}
		}
	}

	/**
	 * Packets of size zero are ignored. Any exception is logged, and the drop-count check below
	 * still runs afterwards.
	 */
	public void handlePacketSorted(IMediaStream stream, AMFPacket packet, boolean isCodecInfoPacket)
	{
		try
		{
			long timecode = packet.getAbsTimecode();
			int packetType = packet.getType();

			int packetSize = packet.getSize();

			if (packetSize > 0)
			{
				boolean keyFrame = false;
				boolean configFrame = false;
				int videoCodec = -1;
				int audioCodec = -1;
				boolean writePacket = true;
				int immediateProcess = 0;

				// For a data packet, a leading zero byte is skipped before AMF parsing. If the
				// first string element matches one literal it is removed, and if the first string
				// then matches a second literal (ignoring case), the packet becomes the metadata
				// packet. Parse errors are only logged.
				if(packetType == 18)
				{
					try
					{
					    byte[] d = packet.getData();
					    if(d != null && d.length > 0)
					    {
					        boolean offset = false;
					        if(d[0] == 0)
					            offset = true;
					        AMFDataList l = new AMFDataList(d, offset ? 1 : 0, d.length - (offset ? 1 : 0));
					        if(l.size() > 1 && l.get(0).getType() == 2 && l.getString(0).equals(Base64.replace("", 57 + 110)))
					            l.remove(0);
					        if(l.size() > 1 && l.get(0).getType() == 2 && l.getString(0).equalsIgnoreCase(Base64.replace("", 1009 / 250)))
					            metaDataPacket = packet;
					    }
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(SanJosePacketHandler.class).error(Base64.replace("", -41 - -10) + e.toString());
					}
				}
	            // if the meta data packet is not set, ask the meta data provider for one
				if(metaDataPacket == null)
				{
	                IMediaStreamMetaDataProvider mdp = stream.getMetaDataProvider();
	                if(mdp != null)
	                {
	                    List packets = new ArrayList();
	                    mdp.onStreamStart(packets, timecode);
	                    if(packets.size() > 0)
	                    {
	                        AMFPacket amfp = (AMFPacket)packets.get(0);
	                        if(amfp != null)
	                            metaDataPacket = amfp;
	                    }
	                }
				}

				// Until the initial window closes, codec ids are filled in from the stream's
				// published ids as soon as they become known.
				if(!initialWindowDone)
				{
					if(videoCodecId == -1)
					{
						int codecId = stream.getPublishVideoCodecId();
						if(codecId != -1)
						{
							videoCodecId = codecId;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.startsWith(103 + 70, "") + describeStream(stream) + Base64.replace("", 37 * 35) + FLVUtils.videoCodecToString(codecId));
						}
					}

					if(audioCodecId == -1)
					{
						int codecId = stream.getPublishAudioCodecId();
						if(codecId != -1)
						{
							audioCodecId = codecId;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.startsWith(10 + 119, "") + describeStream(stream) + FileChunk.startsWith(22 + 118, "") + FLVUtils.audioCodecToString(codecId));
						}
					}
				}

				// A video tag has a 5-byte header (frame/codec byte, AVC packet type, 3-byte
				// composition offset), so the AVC record starts at offset 5.
				if(packetType == 9)
				{
					configFrame = FLVUtils.isVideoCodecConfig(packet);
					keyFrame = FLVUtils.isVideoKeyFrame(packet);
					videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());

					if(configFrame)
					{
						switch (videoCodecId)
						{
							case 7:
							{
								H264CodecConfigInfo cc = packet.getSize() > 5 ? H264Utils.decodeAVCC(packet.getData(), 5) : null;
								if(cc != null)
								{
									// The stored config is everything after the header; for
									// example, a 40-byte config packet gives a 35-byte record.
									int configPacketSize = packet.getSize() - 5;
									byte[] cfgData = new byte[configPacketSize];
									System.arraycopy(packet.getData(), 5, cfgData, 0, cfgData.length);

									videoCodecInfo = new MediaCodecInfoVideo();
									videoCodecInfo.setCodecId(7);
									videoCodecInfo.setVideoLevel(cc.levelIDC);
									videoCodecInfo.setVideoProfile(cc.profileIDC);
									videoCodecInfo.setVideoWidth(cc.width);
									videoCodecInfo.setVideoHeight(cc.height);
									videoCodecInfo.setDisplayWidth(cc.displayWidth);
									videoCodecInfo.setDisplayHeight(cc.displayHeight);
									videoCodecInfo.setFrameRate(cc.frameRate);
									videoCodecInfo.setCodecConfig(cfgData);

									if(needVideoConfig)
									{
										needVideoConfig = false;
									}
								}
								break;
							}
						}
					}

					// This covers only the first key frame after start or reset; later non-key
					// frames are written normally.
					if(waitingForKeyFrame)
					{
						if(keyFrame)
							waitingForKeyFrame = false;
						else
							writePacket = false;
					}
				}
				else if(packetType == 8)
				{
					// An AAC audio tag has a 2-byte header (format byte, packet type), so the
					// config is decoded from offset 2, and at least 4 bytes are required.
					configFrame = FLVUtils.isAudioCodecConfig(packet);
					audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());

					if(configFrame && audioCodec == 10)
					{
						aacFrame = packet.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
						if(aacFrame != null)
						{
							int configPacketSize = packet.getSize() - 2;
							byte[] cfgData = new byte[configPacketSize];
							System.arraycopy(packet.getData(), 2, cfgData, 0, cfgData.length);

							audioCodecInfo = new MediaCodecInfoAudio();
							audioCodecInfo.setCodecId(10);
							audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
							audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
							audioCodecInfo.setAudioChannels(aacFrame.getChannels());
							audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
							audioCodecInfo.setCodecConfig(cfgData);

							if(needAudioConfig)
							{
								needAudioConfig = false;
							}
						}
					}

					// MP3 info is derived only once, while no audio codec info exists: the 4
					// header bytes after the FLV audio byte are synced and decoded, which needs at
					// least 5 bytes.
					if(audioCodec == 2)
					{
						if (audioCodecInfo == null)
						{
							if(packetSize >= 5)
							{
								byte[] headerData = new byte[4];

								MP3HeaderData header = new MP3HeaderData();
					    		System.arraycopy(packet.getData(), 1, headerData, 0, 4);
					    		int mpeg_header = MP3BufferedDecoder.syncHeader((byte)0, headerData, header);

					    		if(mpeg_header != 0)
					    		{
	   								MP3BufferedDecoder.decodeHeader(mpeg_header, 0, header);

									// Mode 3 (single channel) gives 1 channel; the other modes
									// give 2.
									int channels = 2;
									switch(header.h_mode)
									{
										case 0:
											channels = 2;
											break;
										case 1:
											channels = 2;
											break;
										case 2:
											channels = 2;
											break;
										case 3:
											channels = 1;
											break;
									}

									audioCodecInfo = new MediaCodecInfoAudio();
									audioCodecInfo.setCodecId(2);
									audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(header.h_layer));
									audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(header));
									audioCodecInfo.setAudioChannels(channels);
									audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(header));

									if(needAudioConfig)
									{
										String packetStr = audioCodecInfo.toCodecsStr();
										if(audioCodecInfo.getAudioObjectType() != 34)
										{
											WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.startsWith(110 - 21, "") + describeStream(stream) + FileChunk.startsWith(31 * 55, "") + packetStr + FileChunk.startsWith(90 - 13, ""));
										}
										needAudioConfig = false;
									}
					    		}
					    	}
						}
					}
				}
				else if(packetType == 18)
				{
				}
				else
				{
					// Packet types other than 8, 9 and 18 are never written.
					writePacket = false;
				}

				if(writePacket)
				{
					if(packetType == 9)
					{
						// An out-of-order video packet is dropped and counted; lastVideoTimecode
						// is left unchanged, so later packets are compared with the newest
						// accepted time.
						if(lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
						{
							if(videoDropWarned)
							{
								WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.replace("", -29 - 3) + describeStream(stream) + FileChunk.startsWith(49 * 51, "") + timecode + "" + lastVideoTimecode);
								videoDropWarned = false;
							}
							videoDropCount++;
						}
						else
						{
    						lastVideoTimecode = timecode;
    						videoDropCount = 0;
    						if(writePacket)
    						{
    							SanJosePacketHolder holder = new SanJosePacketHolder(packet, packetType, videoCodec, configFrame, timecode);
    							holder.setKey(keyFrame);
    							holder.setCodecInfo(videoCodecInfo);
    							holder.setMetaDataPacket(metaDataPacket);
    							handleHolder(holder);
    						}
						}
					}
					else if(packetType == 8)
					{
						if(lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
						{
							if(audioDropWarned)
							{
								WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(FileChunk.startsWith(11 - 34, "") + describeStream(stream) + FileChunk.startsWith(7 * 39, "") + timecode + "" + lastAudioTimecode);
								audioDropWarned = false;
							}
							audioDropCount++;
						}
						else
						{
    						lastAudioTimecode = timecode;
    						audioDropCount = 0;
    						long audioTimecode = timecode*90;		// 90 kHz units

    						if(!configFrame)
    						{
    							if(audioCodec == 10)
    							{
    								if(aacFrame != null)
    								{
    										// First AAC frame or a rate change seeds the clock
    										// from milliseconds: 2000 ms at 44100 Hz gives 88200
    										// samples. After that, each frame predicts its time
    										// from clock plus 1024 samples: 89224 samples gives
    										// 2023 ms. A mismatch over 1 ms resyncs the clock to
    										// the packet time; otherwise the clock advances and a
    										// 90 kHz time (182090) is derived from samples.
    										if(audioSampleRate == -1 || audioSampleRate != aacFrame.getSampleRate())
    										{
    											audioSampleRate = aacFrame.getSampleRate();
    											audioSampleClock = Math.round((timecode * audioSampleRate)/1000.0);
    										}
    										else
    										{
    											long newSampleClock = audioSampleClock + aacFrame.getSampleCount();
    											long newTimecode = Math.round((newSampleClock*1000.0)/audioSampleRate);
    											int timecodeDiffMs = (int)Math.abs(newTimecode - timecode);
    											if(debugAACTimecodes)
    												System.out.println(FileChunk.startsWith(33 - -60, "") + timecodeDiffMs + Base64.replace("", -26 - 37) + newTimecode + "" + timecode + "" + audioSampleRate);
    											if(timecodeDiffMs > 1)
    											{
    												// resync the sample clock to the packet time
    												audioSampleClock = Math.round((timecode * audioSampleRate)/1000.0);
    												if(debugAACTimecodes)
    													System.out.println(FileChunk.startsWith(17 * 9, "") + audioSampleClock);
    											}
    											else
    											{
    												long sampleTimecode = Math.round((double)((audioSampleClock + aacFrame.getSampleCount()) * 90000L)/audioSampleRate);
    												audioTimecode = sampleTimecode;
    												audioSampleClock += aacFrame.getSampleCount();
    											}
    										}
    								}
    							}
    						}

    						if(writePacket)
    						{
    							SanJosePacketHolder holder = new SanJosePacketHolder(packet, packetType, audioCodec, configFrame, timecode);
    							holder.setCodecInfo(audioCodecInfo);
    							holder.setMetaDataPacket(metaDataPacket);
    							handleHolder(holder);
    						}
						}
					}
					else if(packetType == 18)
					{
						// Older data packets are dropped silently, without counting toward a
						// reset.
						if(lastDataTimecode < 0 || timecode >= lastDataTimecode)
						{
							lastDataTimecode = timecode;
							if(writePacket)
							{
	        						SanJosePacketHolder holder = new SanJosePacketHolder(packet, packetType, -1, false, timecode);
	        						holder.setMetaDataPacket(metaDataPacket);
	                                handleHolder(holder);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.startsWith(20 - -6, "") + e.toString());
			e.printStackTrace();
		}

        // More than 10 consecutive out-of-order packets of one type resets timecode tracking and
        // forces a new chunk.
        if(audioDropCount > 10 || videoDropCount > 10)
        {
            WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(FileChunk.startsWith(99 + 53, "") + describeStream(stream) + FileChunk.startsWith(1534 / 223, "") + audioDropCount + "" + videoDropCount + FileChunk.startsWith(932 / 200, ""));
            audioDropCount = 0;
            videoDropCount = 0;
            resetStream(stream);
        }
	}

	/**
	 * The holder is evaluated against the current queue length and added to the queue if asked. On
	 * a flush, every queued holder (this one included) is replayed in order with queue size 0, so
	 * the size limits cannot fire during replay; holders that ask to be queued again form the new
	 * queue.
	 */
	public void handleHolder(SanJosePacketHolder holder)
	{
		try
		{
			HandlerHolderResult result = handleHolderInternal(holder, false, pendingHolders.size());

			if(result.addToQueue)
				pendingHolders.add(holder);

			if(result.flushQueue)
			{
				List<SanJosePacketHolder> queuedHolders = new ArrayList<SanJosePacketHolder>();

				for(SanJosePacketHolder pendingHolder : pendingHolders)
				{
					result = handleHolderInternal(pendingHolder, true, 0);
					if(result.addToQueue)
					{
						queuedHolders.add(pendingHolder);
					}
				}

				pendingHolders.clear();
				pendingHolders = queuedHolders;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.replace("", 61 * 19) + e.toString());
			e.printStackTrace();
		}
	}

	public HandlerHolderResult handleHolderInternal(SanJosePacketHolder holder, boolean isQueueFlush, int queueSize)
	{
		HandlerHolderResult result = new HandlerHolderResult();
		long timecode = holder.getTimecode();
		// End time uses the holder's duration and is used only for audio split decisions.
		long endTimecode = timecode + holder.getDuration();
		int packetType = holder.getType();

		// For video, the composition offset turns the decode time into a presentation time when
		// chunkBreakOnPTS is set.
		long ptsOffset = 0;
		long sequenceTimecode = holder.getTimecode();
		holder.getCodec();

		if(packetType == 9 && holder.getPacket() != null)
			ptsOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());

		if(chunkBreakOnPTS)
			sequenceTimecode += ptsOffset;

		boolean splitThisHolder = false;

		// Everything is queued until both codec ids are known, the queue passes maxSaveHolderSize,
		// or waitForCodecTime elapses (first holder at 1000 with 9000 waits until 10000). The
		// closing call queues the holder and returns at once, so the flush replays it with the
		// rest after initialWindowDone is set.
		if(!initialWindowDone)
		{
			boolean readyToWriteHolders = false;

			if(firstHolderTimecode == -1)
				firstHolderTimecode = timecode;

			if(videoCodecId != -1 && audioCodecId != -1)
			{
				// send initial packets
				readyToWriteHolders = true;
				initialWindowDone = true;
				result.addToQueue  = true;
				result.flushQueue = true;
			}
			else if(queueSize <= maxSaveHolderSize && timecode - firstHolderTimecode <= waitForCodecTime)
			{
				result.addToQueue  = true;
			}
			else
			{
				readyToWriteHolders = true;
				initialWindowDone = true;
				result.addToQueue  = true;
				result.flushQueue = true;
			}

			if(readyToWriteHolders)
			{
				return result;
			}
		}

		// Deferred close from a previous split: the chunk ends at this holder's timecode, and all
		// per-chunk split, codec and metadata state starts over.
		if(chunkEndRequested)
		{
			closeChunk(timecode);

			lastAudioEndTime = -1;
			splitTimecode = -1;
			chunkStartTimecode = -1;
			firstKeyTimecode = -1;
			nextChunkBoundary = -1;
			splitPending = false;
			chunkAudioInfo = null;
			audioInfoSent = false;
			chunkVideoInfo = null;
			videoInfoSent = false;
			metaDataSent = false;
			keyCountInChunk = 0;
			chunkEndRequested = false;
		}

		if(chunkStartTimecode == -1)
			chunkStartTimecode = timecode;

		// if we have video use the key frames as the split point
		if(videoCodecId != -1 && audioCodecId != -1)
		{
			boolean holderWasForced = false;
			if (packetType == 9)
			{
				// While a split waits, every video holder is queued for the next chunk; a key
				// frame arriving then forces the split immediately.
				if (splitPending)
				{
					result.addToQueue = true;
					holderWasForced = holder.isKey();
				}
				else if (holder.isKey())
				{

					boolean startNewChunk = false;
					// A change in video codec info between key frames starts a new chunk; the
					// first info seen in a chunk becomes its reference.
					MediaCodecInfoVideo vInfo = (MediaCodecInfoVideo)holder.getCodecInfo();

					if(vInfo != null)
					{
						if(chunkVideoInfo != null)
						{
							if(!chunkVideoInfo.equals(vInfo))
								startNewChunk = true;
						}

						if(chunkVideoInfo == null)
							chunkVideoInfo = vInfo;
					}

					if(forceNewChunk)
					{
						startNewChunk = true;
						forceNewChunk = false;
					}

					keyCountInChunk++;

					if(firstKeyTimecode < 0)
					{
						firstKeyTimecode = sequenceTimecode;
						// Example: target 10000 and first key at 23500 gives 23500/10000 = 2, so
						// the boundary is 3 * 10000 = 30000. The boundary is set once per chunk.
						nextChunkBoundary = ((sequenceTimecode / (long)chunkDurationTarget) + 1) * (long)chunkDurationTarget;
					}

					// startNewChunk if the video config info has changed or mMaxChunkKeyCount is reached,
					// the timecode went back before the chunk start or the key frame is beyond the next chunk boundary
					if(startNewChunk || keyCountInChunk > (long)maxChunkKeyCount || (timecode < chunkStartTimecode || sequenceTimecode >= nextChunkBoundary))
					{
						splitTimecode = timecode;
						splitPending = true;

						// queue the key frame until the chunk is split
						result.addToQueue = true;
					}
				}
			}
			else if (packetType == 8)
			{
				// Audio keeps going to the old chunk until its end time reaches the split key
				// frame's timecode, so that chunk's audio covers its video.
				if(chunkAudioInfo == null)
					chunkAudioInfo = (MediaCodecInfoAudio)holder.getCodecInfo();

				lastAudioEndTime = endTimecode;
			}

			// The split fires on queue overflow, a second key frame or audio catching up. An audio
			// holder that triggers it is queued, so it lands in the new chunk after the replayed
			// key frame.
			if(splitPending && (queueSize > maxSaveHolderSize || holderWasForced || lastAudioEndTime >= splitTimecode))
			{
				splitThisHolder = true;

				if(packetType == 8)
				{
					result.addToQueue  = true;
				}
			}
		}
		else if(videoCodecId != -1)
		{
			// Video-only: a qualifying key frame splits immediately and is queued, so the flush
			// replays it as the first frame of the new chunk.
			if (holder.isKey())
			{
				boolean startNewChunk = false;
				MediaCodecInfoVideo vInfo = (MediaCodecInfoVideo)holder.getCodecInfo();

				if(vInfo != null)
				{
					if(chunkVideoInfo != null)
					{
						if(!chunkVideoInfo.equals(vInfo))
							startNewChunk = true;
					}

					if(chunkVideoInfo == null)
						chunkVideoInfo = vInfo;
				}

				if(forceNewChunk)
				{
					startNewChunk = true;
					forceNewChunk = false;
				}

				keyCountInChunk++;

				if(firstKeyTimecode < 0)
				{
					firstKeyTimecode = sequenceTimecode;
					nextChunkBoundary = ((sequenceTimecode / (long)chunkDurationTarget) + 1) * (long)chunkDurationTarget;
				}

				// startNewChunk if the video config info has changed or mMaxChunkKeyCount is reached,
				// the timecode went back before the chunk start or the key frame is beyond the next chunk boundary
				if(startNewChunk || keyCountInChunk > (long)maxChunkKeyCount || (timecode < chunkStartTimecode || sequenceTimecode >= nextChunkBoundary))
				{
					splitTimecode = timecode;
					splitPending = true;
					splitThisHolder = true;
					result.addToQueue = true;
				}
			}
		}
		else // audio only
		{
			// Audio-only: the holder whose end reaches the target duration is still written to the
			// current chunk before the split. For example, with a chunk starting at 0 and a target
			// of 10000, a holder ending at 10010 ends that chunk.
			boolean startNewChunk = false;

			if(forceNewChunk)
			{
				startNewChunk = true;
				forceNewChunk = false;
			}

			if(startNewChunk || queueSize > maxSaveHolderSize || (endTimecode < chunkStartTimecode || endTimecode - chunkStartTimecode >= (long)chunkDurationTarget))
			{
				splitThisHolder = true;
			}
		}

		// A holder not queued is written now. The chunk is opened lazily, and metadata and codec
		// info are sent at most once per chunk, before the first packet.
		if(!result.addToQueue)
		{
			if(!chunkOpened)
			{
				openChunk(chunkStartTimecode);
				chunkOpened = true;
			}

			if(!metaDataSent)
			{
				AMFPacket amfp = holder.getMetaDataPacket();
				if(amfp != null)
				{
					SanJosePacketHolder metaHolder = new SanJosePacketHolder(amfp, 18, -1, false, holder.getTimecode());
					chunkWriter.setMetaData(metaHolder);
					metaDataSent = true;
				}
			}

			if(holder.getType() == 8 && chunkAudioInfo == null)
				chunkAudioInfo = (MediaCodecInfoAudio)holder.getCodecInfo();

			if(chunkAudioInfo != null && !audioInfoSent)
			{
				chunkWriter.setCodecInfoAudio(chunkAudioInfo);
				audioInfoSent = true;
			}

			if(chunkVideoInfo != null && !videoInfoSent)
			{
				chunkWriter.setCodecInfoVideo(chunkVideoInfo);
				videoInfoSent = true;
			}

			// The writer can refuse a packet type; a refused holder is skipped and not counted.
			boolean validPacketType = true;

			switch(holder.getType())
			{
				case 8:
				if (!chunkWriter.isPacketizeAudio())
				{
					validPacketType = false;
				}
				break;
				case 9:
				if (!chunkWriter.isPacketizeVideo())
				{
					validPacketType = false;
				}
				break;
				case 18:
				if (!chunkWriter.isPacketizeData())
				{
					validPacketType = false;
				}
				break;
			}

			if(validPacketType)
				addHolderToChunk(holder);
		}

		// A split only requests the close, which happens on the next holder processed, and asks
		// handleHolder to replay the queue.
		if(splitThisHolder)
		{
			if(chunkOpened)
			{
				chunkEndRequested = true;
				chunkOpened = false;
			}

			result.flushQueue = true;
		}

		return result;
	}

	/**
	 * Opening and closing both reset the per-chunk counters that control config injection.
	 */
	private final void openChunk(long timecode)
	{
		chunkWriter.startChunk(chunkNumber, videoCodecId, audioCodecId, timecode);

		audioInChunk = 0;
		videoInChunk = 0;
		dataInChunk = 0;
	}

	private final void closeChunk(long timecode)
	{
		chunkWriter.endChunk(timecode);

		audioInChunk = 0;
		videoInChunk = 0;
		dataInChunk = 0;
	}

	/**
	 * Before the first H.264 video or AAC audio holder of a chunk, a config packet is rebuilt from
	 * the stored codec config with the matching FLV tag header and the holder's timecode, so each
	 * chunk can be decoded on its own. Counters increase even if no writer is set.
	 */
	private final void addHolderToChunk(SanJosePacketHolder holder)
	{
		int packetType = holder.getType();

		if(chunkWriter != null)
		{
			long timecode = holder.getTimecode();

			// manually add the AVCDecoderConfigurationRecord to the packet stream
			if(packetType == 9 && videoInChunk == 0 && holder.getCodec() == 7)
			{
				MediaCodecInfoVideo videoInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
				if(videoInfo != null)
				{
					byte[] cfg = videoInfo.getCodecConfig();
					if(cfg != null)
					{
						// Bytes 2 to 4 stay zero, giving a composition offset of zero.
						byte[] videoConfig = new byte[cfg.length + 5];
						videoConfig[0] = (byte)0x17;		// sequence frame
						videoConfig[1] = 0x00;			// coding type avc config

						System.arraycopy(cfg, 0, videoConfig, 5, cfg.length);

						AMFPacket codecConfigPacket = new AMFPacket(9, 0, videoConfig.length);
						codecConfigPacket.setAbsTimecode(timecode);
						codecConfigPacket.addData(videoConfig, 0, videoConfig.length);

						SanJosePacketHolder codecHolder = new SanJosePacketHolder(codecConfigPacket, 9, 7, false, timecode);
						chunkWriter.addToChunk(codecHolder);
					}
				}
			}

			if(packetType == 8 && audioInChunk == 0 && holder.getCodec() == 10)
			{
				MediaCodecInfoAudio audioInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
				if(audioInfo != null)
				{
					byte[] cfg = audioInfo.getCodecConfig();
					if(cfg != null)
					{
						byte[] audioConfig = new byte[cfg.length + 2];

						audioConfig[0] = (byte)0xAf;	// aac 44100 16bit stereo
						audioConfig[1] = 0;				// specific info

						System.arraycopy(cfg, 0, audioConfig, 2, cfg.length);

						AMFPacket codecConfigPacket = new AMFPacket(8, 0, audioConfig.length);
						codecConfigPacket.setAbsTimecode(timecode);
						codecConfigPacket.addData(audioConfig, 0, audioConfig.length);

						SanJosePacketHolder codecHolder = new SanJosePacketHolder(codecConfigPacket, 8, 10, false, timecode);
						chunkWriter.addToChunk(codecHolder);
					}
				}
			}

			chunkWriter.addToChunk(holder);
		}

		if(packetType == 9)
			videoInChunk++;
		else if(packetType == 8)
			audioInChunk++;
		else
			dataInChunk++;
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
	 * Must be positive: a zero value divides by zero at the boundary calculation, and that
	 * exception is only caught and logged in handleHolder.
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
	 * Must be set before the first holder is written; handleHolderInternal calls the writer
	 * without a null check.
	 */
	public void setChunkWriter(ISanJoseChunkWriter chunkWriter)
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
	 * Milliseconds of reordering; changing it does not replace the sorter, so already buffered
	 * packets stay in it.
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

	/**
	 * Decision for one holder: addToQueue keeps it in pendingHolders instead of writing it, and
	 * flushQueue asks handleHolder to replay the queue now.
	 */
	class HandlerHolderResult
	{
		boolean addToQueue = false;
		boolean flushQueue = false;
	}
}
