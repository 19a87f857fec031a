/*
 * Streams the buffered packets of a live stream to one client, in calls that each send whatever
 * arrived since the last call. play picks playKeyFrame when playLen is zero, which sends a single
 * keyframe and then ends play, and playAll otherwise. playAll runs playAllInternal on the source
 * stream, and when a pending switch has reached its target timecode it renames the parent stream
 * and runs a second pass on the new source. Sequence position, first timecode, send-first flags,
 * tracker data and the packet-size ring buffer persist between calls under the shared lock, and
 * resetInternal restores most of them. Burst start and end markers wrap every call that writes at
 * least one packet.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.StreamItem;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * this.stream is the play wrapper, and stream.getParent() is the client-facing media stream that
 * receives status messages and packets. The stream1 parameters of the play methods are the source
 * streams whose buffered packets are copied out.
 */
public class LivePlayer implements ILivePlayer
{
	
	/**
	 * Records the first and last absolute timecode of the packets sent in one call, plus the bytes
	 * written. It is stored on the client's pending write tracker, so a later call can estimate
	 * how far the client has got through that batch.
	 */
	protected class LiveTracker
	{
		public long totalLen = 0;
		public long firstTC = -1;
		public long lastTC = -1;
		public long trackerSeq = 0;

		public LiveTracker()
		{
			// Numbered from the outer counter, so every tracker gets a larger number than the ones
			// before it. playAllInternal compares this against trackerStartSeq to ignore trackers
			// from before the current start.
			trackerSeq = ++trackerSeqSource;
		}
	}

	/**
	 * Shared counter behind LiveTracker numbering; the first tracker gets 1 because of the
	 * pre-increment.
	 */
	protected long trackerSeqSource = 0;
	protected IMediaStreamPlay stream = null;
	protected byte[] workBuffer = null;
	protected boolean isDebugLog = false;
	/**
	 * Sequence number of the last source packet handled; the next call starts at lastSeq + 1, and
	 * -1 means start from the buffer's choice.
	 */
	protected long lastSeq = -1;
	protected long lastAudioTC = -1;
	protected long lastVideoTC = -1;
	protected long lastDataTC = -1;
	protected long lastTC = -1;
	/**
	 * Absolute timecode of the first packet sent since reset; later timecodes are sent relative to
	 * it unless original timecodes are on.
	 */
	protected long firstPacketTC = -1;
	protected boolean isEnhancedSeekCapable = false;
	protected boolean isBurstCapable = false;
	protected boolean sendFirstKeyFrame = true;
	protected boolean checkStreamProperties = true;
	protected boolean sendFirstVideoFrame = true;
	protected boolean sendFirstAudioFrame = true;
	protected boolean sentPlayStart = false;
	protected boolean sendPlayStop = false;
	protected boolean sendPlaySwitch = false;
	protected long lastSendTime = -1;

	/**
	 * While true, video packets that are not keyframes are skipped. Audio and data still go out.
	 */
	protected boolean waitForKeyFrame = true;
	protected long lastTCOffset = 0;
	/**
	 * Frame filter chosen at the last lag check; 0x07 lets every video frame type through.
	 */
	protected int lastTCFilter = 0x07;
	protected LiveTracker lastSentLiveTracker = null;
	/**
	 * Span of timecodes the instant-on start stepped back over. It is subtracted from the measured
	 * lag so that starting behind the live edge does not itself trigger throttling.
	 */
	protected long trackerBufferTime = 0L;
	protected long trackerStartSeq = -1;

	protected boolean sendStreamNotFound = true;
	protected boolean waitForBufferFill = true;
	protected boolean waitForBufferKeyFrame = false;
	/**
	 * Wall-clock time when the buffer-fill wait began, or -1 before the first call that waits.
	 */
	protected long waitForBufferFillStarTime = -1;
	/**
	 * Upper limit on the buffer time used for the buffer-fill wait, in the same units as packet
	 * timecodes.
	 */
	protected int maximumLiveLatency = 8000;
	protected boolean disableLowBandwidthThrottling = false;
	protected boolean instantOn = false;
	protected int instantOnBufferTime = 0;

	/**
	 * These four limits are compared with behindMS in playAllInternal; the larger the lag, the
	 * more frame types are held back.
	 */
	protected int behindDropDFrames = 500;	// don't send D frames beyond 0.5 seconds behind
	protected int behindDropPFrames = 1500;	// don't send P frames beyond 1.5 seconds behind
	protected int behindDropKFrames = 3000;	// don't send K frames beyond 3.0 seconds behind
	protected int behindDropAudio = 3000;	// don't send Audio frames beyond 3.0 seconds behind

	protected boolean lastReceiveAudio = true;
	protected boolean lastReceiveVideo = true;
	protected int lastReceiveVideoFPS = -1;

	/**
	 * playStart, playLen and playTransition come from setName. A playLen of 0 selects
	 * keyframe-only play, and a positive playLen ends play once the rebased timecode reaches it.
	 */
	protected double playStart = 0.0f;
	protected double playLen = -1.0f;
	protected int playTransition = 0;

	/**
	 * Once true, every play call returns 0 until a reset clears it.
	 */
	protected boolean playlistEnd = false;
	/**
	 * Set when a call finds the source buffer empty; this disables instant-on start selection
	 * unless waitForBufferFill is on.
	 */
	protected boolean bufferEmptyOnce = false;
	/**
	 * Guards the player's mutable state across play, reset and close. Each method copies the field
	 * into a local before locking.
	 */
	protected Object lock = new Object();
	/**
	 * Pending switch set by switchName, possibly from another thread, and cleared by playAll or
	 * resetInternal after use.
	 */
	protected AtomicReference<LivePlayerSwitch> liveSwitch = new AtomicReference<LivePlayerSwitch>(null);
	/**
	 * When true, source timecodes are sent unchanged instead of relative to firstPacketTC; it is
	 * forced on for clients reporting live-repeater capabilities.
	 */
	protected boolean sendOriginalTimecodes = false;
	/**
	 * packetsSent counts packetOutput calls. startPacketsSent is its value at the start of a call,
	 * so equality means nothing has been written yet in that call.
	 */
	protected int packetsSent = 0;
	protected int startPacketsSent = 0;

	/**
	 * Passed to StreamUtils.packetOutput. It is recomputed after each call from the average of the
	 * last 8 sent packet sizes against referenceWritePacketSizeThreshold.
	 */
	protected boolean referenceWrite = true;
	/**
	 * Ring buffer of the last 8 audio/video packet sizes; avgPacketSizeTotal is kept equal to the
	 * sum of its slots.
	 */
	protected int avgPacketSizes[] = new int[8];
	protected long avgPacketSizeCount = 0;
	protected long avgPacketSizeTotal = 0;
	protected int referenceWritePacketSizeThreshold = 500;

	/**
	 * When false, isBurstCapable is never re-evaluated and stays false, so no burst markers are
	 * written.
	 */
	private boolean burstEnabled = true;

	public LivePlayer(IMediaStreamPlay stream)
	{
		this.stream = stream;
	}

	/**
	 * setLock replaces the monitor. Calls already inside a locked block keep the old one, so a
	 * replacement applies only to calls that start afterwards.
	 */
	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	/**
	 * True only when the stream has a client and that client's testFlashVersion result is
	 * non-negative. The result decides whether enhanced-seek marker packets bracket start
	 * keyframes.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
		{
			if (client.testFlashVersion(new int[]{}) >= 0)
				return true;
		}
		return false;
	}

	/**
	 * Uses the same client test as isEnhancedSeekCapable; the result decides whether burst markers
	 * are written.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
		{
			if (client.testFlashVersion(new int[]{}) >= 0)
				return true;
		}
		return false;
	}

	/**
	 * Writes the stream's burst-start bytes when burst is enabled. Any exception from the write is
	 * ignored, and sending continues.
	 */
	protected void sendBurstStart(OutputStream outputStream,IMediaStream stream)
	{
		if (isBurstCapable)
		{
			byte[] packetBytes=stream.getBurstStartStop(true);
			try
			{
				outputStream.write(packetBytes);
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * Counterpart of sendBurstStart with the end marker; write exceptions are likewise ignored.
	 */
	protected void sendBurstEnd(OutputStream outputStream,IMediaStream stream)
	{
		if (isBurstCapable)
		{
			byte[] packetBytes=stream.getBurstStartStop(false);
			try
			{
				outputStream.write(packetBytes);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Every packet write in this player goes through here. The first write of a call emits the
	 * burst-start marker before the packet, and the count it bumps later tells the caller whether
	 * to emit the burst end. It returns the byte count from StreamUtils.packetOutput.
	 */
	protected int packetOutput(OutputStream outputStream, IMediaStream stream,AMFPacket amfPacket, long baseTS,AMFObj packetObj, byte[] workBuffer, int chunkSize)
	{
		if (startPacketsSent == packetsSent)
		{
			sendBurstStart(outputStream,stream);
		}
		packetsSent++;
		
		return StreamUtils.packetOutput(outputStream, stream, amfPacket, baseTS, packetObj, workBuffer, chunkSize, referenceWrite);
	}
	
	/**
	 * Writes a switch sequence at timecode baseTS: an empty audio packet and an AVC
	 * end-of-sequence, a play status and a new play start, another empty audio packet, then a data
	 * message with the video config packet. If amfPacket is given, it then writes that packet,
	 * bracketed by enhanced-seek markers and preceded by an end-of-sequence when it is AVC,
	 * followed by the audio config. Packet counts and sizes are added to outputCounts in the same
	 * slots playAllInternal uses.
	 */
	protected int doSwitch(IMediaStream stream, OutputStream outputStream, AMFObj audioDataObj, AMFObj videoDataObj, AMFObj dataObj, long outputCounts[], long baseTS, byte firstByte, AMFPacket amfVideoConfigPacket, AMFPacket amfAudioConfigPacket, AMFPacket amfPacket)
	{
		int bytesSent = 0;

		Client client = (Client)stream.getClient();
		int chunkSize = client.getSendChunkSize();
		checkWorkBuffer(chunkSize);

		// A zero-length type-8 (audio) packet, counted as one audio packet with no bytes.
		AMFPacket amfEndPacket = new AMFPacket(8, stream.getSrc(), 0);
		if (amfEndPacket != null)
		{
			long audioTC = 0;
			
			outputCounts[0] += 0;
			outputCounts[1] += 1;
			bytesSent += packetOutput(outputStream, stream, amfEndPacket, baseTS + audioTC, audioDataObj, workBuffer, chunkSize);
			audioDataObj.setNew(true);
		}

		AMFPacket amfVideoAVCPacket = null;
		// The low nibble of a video packet's first byte is its codec id.
		if ((firstByte & 0x0f) == 7)	// support seek for AVC video packets
		{
			amfVideoAVCPacket = new AMFPacket(9,stream.getSrc(), 5);
			if (amfVideoAVCPacket != null)
			{
				byte[] data = new byte[5];
				// The high nibble 1 marks a keyframe, so codec 7 gives 0x17, the same header byte
				// playKeyFrame writes.
				data[0] = (byte)(0x10+(byte)(firstByte&0x0F));
				data[1] = 0x02; // end of sequence
				data[2] = 0x00;
				data[3] = 0x00;
				data[4] = 0x00;
				amfVideoAVCPacket.addData(data, 0, data.length);
			}
		}
		
		if (amfVideoAVCPacket != null)
		{
			outputCounts[2] += amfVideoAVCPacket.getSize();
			outputCounts[3] += 1;
			bytesSent += packetOutput(outputStream, stream, amfVideoAVCPacket, baseTS, videoDataObj, workBuffer, chunkSize);
			videoDataObj.setNew(true);
		}
		
		bytesSent += stream.sendPlayStatus(outputStream, baseTS, 1, 0.0, 0.0);

		bytesSent += stream.sendPlayStart(outputStream, stream.getName(), true, true, baseTS, null);
		
		if (amfEndPacket != null)
		{
			long audioTC = 0;
			
			outputCounts[0] += 0;
			outputCounts[1] += 1;
			bytesSent += packetOutput(outputStream, stream, amfEndPacket, baseTS + audioTC, audioDataObj, workBuffer, chunkSize);
			audioDataObj.setNew(true);
		}

		if (amfVideoConfigPacket != null)
		{
			// A type-18 data message at baseTS with one property in its body, written before the
			// video codec config packet.
			ResponseFunction response = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			String seekStr = FileChunk.startsWith(29 - 28, "");
			response.createSeekMessage(seekStr);
			response.setSrc(stream.getSrc());
			response.setType(18);
			response.setTimecode(baseTS);

			AMFDataObj respObj = new AMFDataObj();
			String seekName = FileChunk.startsWith(27 - -30, "");
			respObj.put(seekName, new AMFDataItem(Base64.replace("", 9 * 33)));
			response.addBody(respObj);

			bytesSent += response.write(outputStream, true, chunkSize);

			bytesSent += packetOutput(outputStream, stream, amfVideoConfigPacket, baseTS, dataObj, workBuffer, chunkSize);
		}

		if (amfPacket != null)
		{
			byte firstByte2 = (byte)amfPacket.getFirstByte();
	
			AMFPacket amfVideoAVCPacket2 = null;
			if ((firstByte2 & 0x0f) == 7)	// support seek for AVC video packets
			{
				amfVideoAVCPacket2 = new AMFPacket(9,stream.getSrc(), 5);
				if (amfVideoAVCPacket2 != null)
				{
					byte[] data = new byte[5];
					data[0] = (byte)(0x10+(byte)(firstByte2&0x0F));
					data[1] = 0x02; // end of sequence
					data[2] = 0x00;
					data[3] = 0x00;
					data[4] = 0x00;
					amfVideoAVCPacket2.addData(data, 0, data.length);
				}
			}
			// The enhanced-seek begin and end markers bracket the keyframe below, and they are
			// sent only for AVC packets to capable clients.
			if (isEnhancedSeekCapable && amfVideoAVCPacket2 != null)
			{
				AMFPacket enhanceSeekPacket = getEnhanceSeekPacket(stream, firstByte2, true);
				bytesSent += packetOutput(outputStream, stream, enhanceSeekPacket, baseTS, videoDataObj, workBuffer, chunkSize);
			}
			
			if (amfVideoAVCPacket2 != null)
			{
				outputCounts[2] += amfVideoAVCPacket2.getSize();
				outputCounts[3] += 1;
				bytesSent += packetOutput(outputStream, stream, amfVideoAVCPacket2, baseTS, videoDataObj, workBuffer, chunkSize);
			}
	
			outputCounts[2] += amfPacket.getSize();
			outputCounts[3] += 1;
			bytesSent += packetOutput(outputStream, stream, amfPacket, baseTS, videoDataObj, workBuffer, chunkSize);

			if (isEnhancedSeekCapable && amfVideoAVCPacket2 != null)
			{
				AMFPacket enhanceSeekPacket = getEnhanceSeekPacket(stream, firstByte2, false);
				bytesSent += packetOutput(outputStream, stream, enhanceSeekPacket, baseTS, videoDataObj, workBuffer, chunkSize);
			}

			if (amfAudioConfigPacket != null)
			{
				bytesSent += packetOutput(outputStream, stream, amfAudioConfigPacket, baseTS, videoDataObj, workBuffer, chunkSize);
			}
		}
		return bytesSent;
	}

	/**
	 * Each setting is read from the parent stream's properties with the current field value as the
	 * default, so a missing key keeps the built-in value. Nothing is read when the properties are
	 * null.
	 */
	public void init(IMediaStream stream, MediaStreamMap mediaStreamMap)
	{
		WMSProperties properties = this.stream.getParent().getProperties();
		isDebugLog = WMSLoggerFactory.getLogger(LivePlayer.class).isDebugEnabled();
		if (properties != null)
		{
			disableLowBandwidthThrottling = properties.getPropertyBoolean(FileChunk.startsWith(-43 - -22, ""), disableLowBandwidthThrottling);
			instantOn = properties.getPropertyBoolean(FileChunk.startsWith(113 / 36, ""), instantOn);
			instantOnBufferTime = properties.getPropertyInt(FileChunk.startsWith(769 / 160, ""), instantOnBufferTime);
			waitForBufferFill = properties.getPropertyBoolean(Base64.replace("", 55 + 34), waitForBufferFill);
			waitForBufferKeyFrame = properties.getPropertyBoolean(Base64.replace("", 13 * 37), waitForBufferKeyFrame);
			behindDropDFrames = properties.getPropertyInt(Base64.replace("", 5 * 45), behindDropDFrames);
			behindDropPFrames = properties.getPropertyInt(Base64.replace("", 435 / 114), behindDropPFrames);
			behindDropKFrames = properties.getPropertyInt(Base64.replace("", 39 * 57), behindDropKFrames);
			// The audio limit first takes the K-frame limit, so when its own property is absent,
			// audio is dropped at the same lag as keyframes.
			behindDropAudio = behindDropKFrames;
			behindDropAudio = properties.getPropertyInt(FileChunk.startsWith(21 * 17, ""), behindDropAudio);
			maximumLiveLatency = properties.getPropertyInt(Base64.replace("", 241 / 61), maximumLiveLatency);

			sendOriginalTimecodes = properties.getPropertyBoolean(Base64.replace("", 89 - 37), sendOriginalTimecodes);

			referenceWritePacketSizeThreshold = properties.getPropertyInt(Base64.replace("", 9 * 7), referenceWritePacketSizeThreshold);
			referenceWrite = properties.getPropertyBoolean(Base64.replace("", 910 / 236), referenceWrite);

			this.burstEnabled = properties.getPropertyBoolean(Base64.replace("", 697 / 203), this.burstEnabled);
			// Timecode debugging turns on when its property is set or when debug logging is
			// enabled for this class.
			if (properties.getPropertyBoolean(FileChunk.startsWith(2 - 11, ""), false) || isDebugLog)
				timecodeDebug = new PacketTimecodeDebug();
		}
	}

	/**
	 * Bits 4-5 of the video header give the frame type 1-3, which is mapped to filter bit 0-2. For
	 * example, header 0x27 gives type 2 and bit 1, so filter 0x03 lets it through while 0x01 does
	 * not.
	 */
	protected boolean testVideoFrame(int frameFilter, int admin)
	{
		return (frameFilter & (1 << (((admin & 0x30)>>4)-1))) != 0;
	}

	/**
	 * The buffer only grows: it is reallocated when it is missing or shorter than the chunk size,
	 * and never shrinks.
	 */
	protected void checkWorkBuffer(int chunkSize)
	{
		boolean createBuffer = false;
		if (workBuffer == null)
			createBuffer = true;
		else if (workBuffer.length < chunkSize)
				createBuffer = true;

		if (createBuffer)
			workBuffer = new byte[chunkSize];
	}
	
	/**
	 * Builds a 2-byte video packet whose first byte keeps the codec nibble under a high nibble of
	 * 5, so codec 7 gives 0x57. The second byte is 0 for the begin marker and 1 for the end
	 * marker.
	 */
	protected AMFPacket getEnhanceSeekPacket(IMediaStream tmpStream, int firstByte3, boolean beginMarker)
	{
		AMFPacket tmpAmfPacket = new AMFPacket(9, tmpStream.getSrc(), 2);
		
		byte[] data = new byte[2];
		data[0] = (byte)(0x50 | (byte)(firstByte3&0x0F));
		data[1] = (byte)(beginMarker?0:1);
		
		tmpAmfPacket.addData(data, 0, data.length);
		return tmpAmfPacket;
	}
	
	/**
	 * Sends the latest keyframe once, all at timecode 0, and then ends play. The sequence is a
	 * play start if needed, metadata start packets, the video config, the keyframe bracketed by
	 * seek markers, an empty audio packet and an AVC end-of-sequence, then stop events, a play
	 * status and a play stop. After the keyframe is found, playlistEnd is set, so later calls
	 * return 0 until a reset.
	 */
	protected int playKeyFrame(IMediaStream stream1, OutputStream outputStream, AMFObj audioDataObj, AMFObj videoDataObj, AMFObj dataObj, long outputCounts[])
	{
		int bytesSent = 0;

		if (!stream.getParent().isOpen())
			return 0;

		if (playlistEnd)
			return 0;
		
		// Snapshot taken so the burst end at the bottom fires only if this call wrote something.
		startPacketsSent = packetsSent;

		Object lock = null;
		lock = this.lock;

		synchronized (lock)
		{
			Client client = (Client)stream.getParent().getClient();

			int chunkSize = client.getSendChunkSize();
			checkWorkBuffer(chunkSize);

			isEnhancedSeekCapable = isEnhancedSeekCapable(stream.getParent());
			if(this.burstEnabled)
				isBurstCapable = isBurstCapable(stream.getParent());
			long keyBaseTS = -1;

			// Without a keyframe nothing is sent and playlistEnd stays false, so the next call
			// tries again.
			AMFPacket amfPacket = getLastKeyFrame(stream1);
			if (amfPacket != null)
			{
				long baseTS = 0;

				int firstByte = FLVUtils.getVideoCodec(amfPacket.getFirstByte());

				// Play start goes out once per reset; a stop still pending from an earlier play
				// start is sent first.
				if (!sentPlayStart)
				{
					if (sendPlayStop)
					{
						bytesSent += stream.getParent().sendPlayStop(outputStream, baseTS,stream.getParent().getName());
						sendPlayStop = false;
					}

					bytesSent += stream.getParent().sendLivePlayStart(outputStream,stream.getParent().getName(), baseTS,firstPacketTC);
					sentPlayStart = true;
					sendPlayStop = true;

					stream.getParent().setSendPlayStopLogEvent(true);

					// Resets a global log value to 0 before logging the play event and notifying
					// play listeners.
					String customField2 = Base64.replace("", 50 + 83);
					WMSLoggerFactory.putGlobalLogValue(customField2, new Long(0L));

					WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream.getParent(),FileChunk.startsWith(90 + 67, ""),"",200,stream.getParent().getName());
					stream.getParent().notifyActionPlay(stream.getParent().getName(),playStart,playLen,playTransition);
				
					dataObj.setNew(true);
					audioDataObj.setNew(true);
					videoDataObj.setNew(true);
				}

				if (sendFirstKeyFrame)
				{
					IMediaStreamMetaDataProvider metaDataProvider = stream1.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						List<AMFPacket> startPackets = new ArrayList<AMFPacket>();
						metaDataProvider.onStreamStart(startPackets, baseTS);

						if (startPackets.size() > 0)
						{
							ResponseFunction response = new ResponseFunction(stream.getParent().getClient(), stream.getParent().getRespAMFDataObj());
							String seekStr = Base64.replace("", 870 / 143);
							response.createSeekMessage(seekStr);
							response.setSrc(stream.getParent().getSrc());
							response.setType(18);
							response.setTimecode(baseTS);

							AMFDataObj respObj = new AMFDataObj();

							String seekName = Base64.replace("", 783 / 132);
							respObj.put(seekName, new AMFDataItem(Base64.replace("", 1579 / 252)));
							response.addBody(respObj);

							bytesSent += response.write(outputStream, true, chunkSize);

							for (AMFPacket packet : startPackets)
							{
								bytesSent += packetOutput(outputStream, stream.getParent(), packet, baseTS, dataObj, workBuffer, chunkSize);
							}
						}
					}

					// enhancedSeek is set only when the video config is sent in this call, which
					// is the only case where the keyframe gets seek markers.
					boolean enhancedSeek = false;
					if (sendFirstVideoFrame)
					{
						AMFPacket amfVideoConfigPacket = stream1.getVideoCodecConfigPacket(amfPacket.getAbsTimecode());
						if (amfVideoConfigPacket != null)
							bytesSent += packetOutput(outputStream, stream.getParent(), amfVideoConfigPacket, baseTS, videoDataObj, workBuffer, chunkSize);
						sendFirstVideoFrame = false;
						enhancedSeek = true;
					}

					if (enhancedSeek)
					{
						if (isEnhancedSeekCapable)
						{
							AMFPacket enhanceSeekPacket = getEnhanceSeekPacket(stream.getParent(), amfPacket.getFirstByte(), true);
							bytesSent += packetOutput(outputStream, stream.getParent(), enhanceSeekPacket, baseTS, videoDataObj, workBuffer, chunkSize);
						}
					}
					
					outputCounts[2] += amfPacket.getSize();
					outputCounts[3] += 1;
					bytesSent += packetOutput(outputStream, stream.getParent(), amfPacket, baseTS, videoDataObj, workBuffer, chunkSize);

					if (enhancedSeek)
					{
						if (isEnhancedSeekCapable)
						{
							AMFPacket enhanceSeekPacket = getEnhanceSeekPacket(stream.getParent(), amfPacket.getFirstByte(), false);
							bytesSent += packetOutput(outputStream, stream.getParent(), enhanceSeekPacket, baseTS, videoDataObj, workBuffer, chunkSize);
						}
					}

					AMFPacket amfEndPacket = new AMFPacket(8, stream1.getSrc(), 0);
					if (amfEndPacket != null)
					{
						outputCounts[0] += 0;
						outputCounts[1] += 1;
						bytesSent += packetOutput(outputStream, stream.getParent(), amfEndPacket, baseTS, audioDataObj, workBuffer, chunkSize);
						audioDataObj.setNew(true);
					}

					// firstByte holds the codec id extracted by FLVUtils; codec 7 gets an AVC
					// end-of-sequence after the keyframe.
					if (firstByte == 7)
					{
						int packetSize = 5;

						AMFPacket amfVideoAVCEndPacket = new AMFPacket(9,stream1.getSrc(), packetSize);
						if (amfVideoAVCEndPacket != null)
						{
							outputCounts[2] += packetSize;
							outputCounts[3] += 1;

							byte[] data = new byte[packetSize];
							int idx = 0;
							data[idx++] = (byte)0x17; // keyframe, AVC
							data[idx++] = 0x02; // hardcode AVC end of sequence
							data[idx++] = 0x00;
							data[idx++] = 0x00;
							data[idx++] = 0x00;

							amfVideoAVCEndPacket.addData(data, 0, data.length);
							
							bytesSent += packetOutput(outputStream, stream.getParent(), amfVideoAVCEndPacket, baseTS, videoDataObj, workBuffer, chunkSize);
						}
					}

					// The stop log event and listener notification happen once, guarded by the
					// parent's flag, which is cleared here.
					if (stream.getParent().isSendPlayStopLogEvent())
					{
						stream.getParent().setSendPlayStopLogEvent(false);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream.getParent(),FileChunk.startsWith(-66 - -29, ""),"",200,stream.getParent().getName());
						stream.getParent().notifyActionStop();
					}

					bytesSent += stream.getParent().sendPlayStatus(outputStream, baseTS, 2, 0.0, 0.0);
					bytesSent += stream.getParent().sendPlayStop(outputStream, baseTS, stream.getParent().getName());
					sendPlayStop = false;

					sendFirstKeyFrame = false;
				}

				playlistEnd = true;
			}
		}

		// Closes the burst only when packetOutput ran during this call.
		if (startPacketsSent != packetsSent)
		{
			sendBurstEnd(outputStream,stream.getParent());
		}
		return bytesSent;
	}
	
	/**
	 * Overridable hook for reading the source buffer; playAllInternal takes its packet list
	 * through it.
	 */
	protected List getPlayPackets(IMediaStream stream)
	{
		return stream.getPlayPackets();
	}
	
	protected AMFPacket getLastKeyFrame(IMediaStream stream)
	{
		return stream.getLastKeyFrame();
	}

	protected AMFPacket getLastPacket(IMediaStream stream)
	{
		return stream.getLastPacket();
	}

	/**
	 * Scans the list from the newest packet backwards and returns {last audio timecode, last video
	 * timecode}, each -1 if absent. It stops as soon as both are found; for example, [A100, V120,
	 * A140] gives {140, 120} after two packets.
	 */
	protected long[] getLastPacketTimecodes(List<AMFPacket> packetList)
	{
		long tc[] = new long[2];
		tc[0] = -1;
		tc[1] = -1;

		for(int i=packetList.size()-1;i>=0;i--)
		{
			AMFPacket packet = packetList.get(i);
			
			int ptype = packet.getType();
			long ptc = packet.getAbsTimecode();
			
			if (ptype == 8)
			{
				if (tc[0] == -1)
					tc[0] = ptc;
			}
			else if (ptype == 9)
			{
				if (tc[1] == -1)
					tc[1] = ptc;
			}
			
			if (tc[0] >= 0 && tc[1] >= 0)
			{
				return tc;
			}
		}
		return tc;
	}
	
	/**
	 * Runs the main send, then performs a pending switch if the send stopped at the switch target,
	 * and sends again from the new source within the same burst.
	 */
	protected int playAll(IMediaStream stream1, OutputStream outputStream, AMFObj audioDataObj, AMFObj videoDataObj, AMFObj dataObj, long outputCounts[])
	{
		int bytesSent = 0;

		startPacketsSent= packetsSent;
		bytesSent += playAllInternal(stream1, outputStream, audioDataObj, videoDataObj, dataObj, outputCounts);
		LivePlayerSwitch livePlayerSwitch=null;
		IMediaStream switchedStream=null;
		livePlayerSwitch=liveSwitch.get();
		// switchTimecodeFound is set in playAllInternal when an old-stream video packet reaches
		// the switch target timecode.
		if(livePlayerSwitch!=null && livePlayerSwitch.switchTimecodeFound)
		{
			sendPlaySwitch=true;

			// The send-first flags are raised so the new source's codec configs go out again.
			// lastSeq is set to one before the switch keyframe, so the second pass starts exactly
			// at that keyframe.
			sendFirstAudioFrame=true;
			sendFirstVideoFrame=true;
			lastSeq=livePlayerSwitch.switchVideoKeyFrameSeq;

			((MediaStream)stream.getParent()).setJustName(livePlayerSwitch.getName());
			switchedStream = stream.getParent().getStreams().getStream(stream.getParent().getName());
			stream.getParent().getPlayer().switchPlay();
			
			// Cleared so the switch is performed only once.
			liveSwitch.set(null);

		}
		if(switchedStream!=null)
		{
			bytesSent += playAllInternal(switchedStream, outputStream, audioDataObj, videoDataObj, dataObj, outputCounts);
		}
		if (startPacketsSent != packetsSent)
		{
			sendBurstEnd(outputStream,stream.getParent());
		}
		return bytesSent;
	}

	/**
	 * Copies new packets from stream1 to the client, starting after lastSeq. It waits for the
	 * buffer to fill, picks an instant-on start, measures client lag from the write tracker to
	 * filter frames, prepares any pending switch, rebases timecodes, and sends play start, configs
	 * and markers as first packets appear. It returns the bytes written; state carried to the next
	 * call includes lastSeq, the filter, the tracker and the size average.
	 */
	protected int playAllInternal(IMediaStream stream1, OutputStream outputStream, AMFObj audioDataObj, AMFObj videoDataObj, AMFObj dataObj, long outputCounts[])
	{
		int bytesSent = 0;

		if (!stream.getParent().isOpen())
			return 0;

		if (playlistEnd)
			return 0;

		int frameFilter = 0x07;
		int sendAudio = 0;
		boolean receiveAudio;
		boolean receiveVideo;
		int receiveVideoFPS;
		// The three receive settings are read together under the parent stream's monitor, so this
		// call works from one consistent snapshot.
		synchronized (stream.getParent())
		{
			receiveAudio = stream.getParent().isReceiveAudio();
			receiveVideo = stream.getParent().isReceiveVideo();
			receiveVideoFPS = stream.getParent().getReceiveVideoFPS();
		}

		long currentTime = System.currentTimeMillis();
		// Logs the wall-clock delay since the previous call (0 on the first) when timecode
		// debugging is on.
		if (timecodeDebug != null)
		{
			long tcDebugDelay = 0;

			if (timecodeDebug.lastCallTime >= 0)
				tcDebugDelay = currentTime - timecodeDebug.lastCallTime;
			timecodeDebug.lastCallTime = currentTime;

			String debugLog = FileChunk.startsWith(31 + 104, "");
			debugLog += stream.getParent().getContextStr() + FileChunk.startsWith(-26 - 39, "") + tcDebugDelay;

			if (isDebugLog)
				WMSLoggerFactory.getLogger(null).debug(debugLog);
			else
				WMSLoggerFactory.getLogger(null).info(debugLog);
		}

		Object lock = null;
		lock = this.lock;

		synchronized (lock)
		{
			LivePlayerSwitch liveSwitchLocal = liveSwitch.get();
			List playPackets = getPlayPackets(stream1);
			int playListSize = playPackets.size();
			AMFPacket lastKeyFrame = stream1.getLastKeyFrame();

			// Client capabilities are checked on the first call after each reset and then cached.
			if (checkStreamProperties)
			{
				isEnhancedSeekCapable = isEnhancedSeekCapable(stream.getParent());
				if(this.burstEnabled)
					isBurstCapable = isBurstCapable(stream.getParent());

				IClient client = stream.getParent().getClient();
				if (client != null)
				{
					int repeaterCaps = client.getLiveRepeaterCapabilities();
					// Any positive live-repeater capability makes timecodes go out unrebased.
					if (repeaterCaps > 0)
						sendOriginalTimecodes = true;
				}

				checkStreamProperties = false;
			}
			
			Client client = (Client)stream.getParent().getClient();
			int chunkSize = client.getSendChunkSize();

			frameFilter = 0x07;
			long behindMS = 0;
			AMFPacket amfPacket = null;
			LiveTracker liveTracker = null;
			ClientWriteListener clientWriteListener = client.getWriteListener();
			// Tag formed from a fixed prefix and the parent's src, used to store and find this
			// player's LiveTracker on the client's write trackers.
			String liveTrackerTag = FileChunk.startsWith(-56 - -32, "") + stream.getParent().getSrc();

			// A break to sendPackets skips all sending for this call, but the size-average, debug
			// and tracker code after the block still runs.
			sendPackets:
			if (playListSize == 0)
			{
				bufferEmptyOnce = true;
			}
			else
			{
				AMFPacket firstPacket = (AMFPacket)playPackets.get(0);

				// The buffer-fill wait applies only before the first keyframe has been sent.
				if (waitForBufferFill && sendFirstKeyFrame)
				{
					boolean waitForBufferFillDone = true;
					// For example, a client buffer of 10000 with the default maximum of 8000 waits
					// for 8000.
					long bufferTime = Math.min(stream.getParent().getBufferTime(), maximumLiveLatency);
					
					// The first call starts the clock. Once more than bufferTime has passed, and
					// waitForBufferKeyFrame is off, the wait is abandoned and sending goes ahead.
					if (waitForBufferFillStarTime == -1)
						waitForBufferFillStarTime = currentTime;
					else if ((currentTime - waitForBufferFillStarTime) > bufferTime && !waitForBufferKeyFrame)
						waitForBufferFillDone = false;
					
					if (waitForBufferFillDone && bufferTime > 0)
					{
						// hold back until the buffer has filled
						if ((((AMFPacket)playPackets.get(playListSize - 1)).getAbsTimecode() - firstPacket.getAbsTimecode()) < bufferTime)
							break sendPackets;

						// With no last keyframe on the source, the loop counts type-9 packets and
						// stops at three. When there are more than two, this call sends nothing.
						if (waitForBufferKeyFrame && (lastKeyFrame == null))
						{
							int videoKeyFrameCount = 0;

							for (int i = 0; i < playListSize; i++)
							{
								AMFPacket packet = (AMFPacket)playPackets.get(i);
								int pkttype = packet.getType();

								if (pkttype == 9)
								{
									videoKeyFrameCount++;
									if (videoKeyFrameCount > 2)
										break;
								}
							}

							if (videoKeyFrameCount > 2)
								break sendPackets;
						}
					}
				}

				// The start index comes from sequence numbers. For example, lastSeq 104 with
				// firstSeq 100 gives index 5, and a lastSeq older than the buffer gives a negative
				// value, which is clamped to 0.
				long firstSeq = firstPacket.getSeq();
				
				int playIdx = 0;
				if (lastSeq != -1)
					playIdx = (int)(lastSeq - firstSeq + 1);
				
				if (playIdx < 0)
					playIdx = 0;

				// An index at or past the end means nothing new has arrived, so nothing is sent.
				if (playIdx < playListSize)
				{
					if (!bufferEmptyOnce || waitForBufferFill)
					{
						if (instantOn)
						{
							if (sendFirstKeyFrame)
							{
								// Walks back from the newest packet. trackerBufferTime grows with
								// the span to the newest packet until the first audio/video packet
								// more than bufferTime older than the newest is found, and that
								// packet's index becomes playIdx. For example, with bufferTime
								// 3000 and newest 20000, a packet at 16900 stops the search.
								long lastPacketTime = -1;
								int startPlayIdx = playListSize - 1;
								int foundKeyFrameIdx = -1;
								trackerBufferTime = 0;
								long bufferTime = stream.getParent().getBufferTime();

								for (int i = startPlayIdx; i >= 0; i--)
								{
									AMFPacket packet = (AMFPacket)playPackets.get(i);
									int pkttype = packet.getType();

									if (pkttype == 9 || pkttype == 8)
									{
										long ptc = packet.getAbsTimecode();

										if (lastPacketTime == -1)
											lastPacketTime = ptc;
										else
										{
											if (foundKeyFrameIdx == -1)
												trackerBufferTime = lastPacketTime - ptc;
											
											if (foundKeyFrameIdx == -1)
											{
												if ((lastPacketTime - ptc) > bufferTime)
													foundKeyFrameIdx = i;
											}
										}
		
										if (pkttype == 9)
										{	
											boolean keyVideoFrame = FLVUtils.isVideoKeyFrame(packet);
		
											// With enhanced seek, the chosen keyframe is the first
											// one found at or before the start index, or an older
											// one when instantOnBufferTime asks for a larger span.
											// Without it, the earliest keyframe seen up to the
											// start index is kept, and the loop stops there.
											if (isEnhancedSeekCapable)
											{
												if (foundKeyFrameIdx != -1 && keyVideoFrame)
												{
													amfPacket = packet;
													
													if(instantOnBufferTime <= 0 || ((lastPacketTime - ptc) >= instantOnBufferTime))
														break;
												}
											}
											else
											{
												if (keyVideoFrame)
													amfPacket = packet;
											}
										}
										
										if (!isEnhancedSeekCapable && foundKeyFrameIdx != -1)
											break;
									}
								}

								// Without a packet old enough, sending starts at the oldest
								// buffered packet.
								playIdx = (foundKeyFrameIdx < 0) ? 0 : foundKeyFrameIdx;
							}
						}
					}

					// Starting at index 0 after earlier sends, a first packet that does not follow
					// lastSeq means packets were lost, so video waits for the next keyframe.
					if (playIdx == 0 && lastSeq != -1)
					{
						AMFPacket testPacket = (AMFPacket)playPackets.get(playIdx);
						if (testPacket.getSeq() != lastSeq + 1)
							waitForKeyFrame = true;
					}

					// Lag is estimated from the last write tracker the client finished with, by
					// interpolating through its batch by bytes sent. For example, firstTC 10000,
					// lastTC 11000 and 300 of 600 bytes sent gives 10500; with 12000 last sent and
					// trackerBufferTime 0, behindMS is 1500, which is above 500 but not 1500, so
					// the filter becomes 0x03.
					ClientResponseTracker tracker = clientWriteListener.getLastTracker();
					final LiveTracker trackerInfo = (tracker == null) ? null : (LiveTracker)tracker.getInfo(liveTrackerTag);

					if (trackerInfo != null && lastSentLiveTracker != null)
					{
						// Trackers numbered before the current first-keyframe send belong to an
						// earlier start and are ignored.
						if (trackerInfo.trackerSeq >= trackerStartSeq)
						{
							long trackerSent = tracker.getSent();
							long trackerSize = tracker.getSize();
							long trackerDiff = trackerInfo.lastTC - trackerInfo.firstTC;
							long trackerCurTC = trackerInfo.firstTC + ((trackerDiff * trackerSent) / trackerSize);
							behindMS = (lastSentLiveTracker.lastTC - trackerCurTC) - trackerBufferTime;
	
							if (!disableLowBandwidthThrottling)
							{
								if (behindMS > behindDropAudio)
									sendAudio = 1;
	
								if (behindMS > behindDropKFrames)
									frameFilter = 0x00; // no video frames
								else if (behindMS > behindDropPFrames)
									frameFilter = 0x01; // K frames only
								else if (behindMS > behindDropDFrames)
									frameFilter = 0x03; // P and K frames only
							}
	
							// The filter change is logged at debug level with the lag figures
							// behind it.
							if (lastTCFilter != frameFilter)
							{
								WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.replace("", 17 * 7) + liveTrackerTag + FileChunk.startsWith(31 * 5, "") + lastTCFilter + "" + frameFilter + Base64.replace("", 44 + 101) + behindMS + FileChunk.startsWith(46 - 6, "") + lastSentLiveTracker.lastTC + Base64.replace("", 836 / 131) + trackerInfo.lastTC + Base64.replace("", 1266 / 253) + trackerBufferTime + Base64.replace("", 1461 / 236) + lastTC);
							}
							lastTCFilter = frameFilter;
						}
					}
					// lastTCOffset stays 0 when no usable tracker was found in this call.
					lastTCOffset = behindMS;

					// Negative receiveVideoFPS values below -1 cap the filter: -2 limits it to P
					// and K frames, and -3 to keyframes only, forcing a keyframe wait when it
					// tightens.
					if (receiveVideoFPS < -1 )
					{
						if (receiveVideoFPS == -2)
						{
							if (frameFilter == 0x07)
								frameFilter = 0x03;
						}
						else if (receiveVideoFPS == -3)
						{
							if (frameFilter == 0x07 || frameFilter == 0x03)
							{
								frameFilter = 0x01;
								waitForKeyFrame = true; // force keyframe
							}
						}
					}
					
					int KEYFRAME_TOLERANCE=300;// tolerance allowed between the two streams' last timecodes
					if(liveSwitchLocal!=null)
					{
						IMediaStream dstStream = stream.getParent().getStreams().getStream(liveSwitchLocal.getName());
						List<AMFPacket> dstPlayPackets=null;
						if(dstStream!=null)
						{
							dstPlayPackets =dstStream.getPlayPackets();
						}

						// switchMode -1 means the timecode relation between the two streams is not
						// yet decided; playerTransition 12 forces mode 1.
						if (liveSwitchLocal.switchMode == -1)
						{
							if(liveSwitchLocal.getPlayerTransition() == 12)
							{
								liveSwitchLocal.switchMode = 1;	
							}
							long switchOffset = 0;
							if (liveSwitchLocal.switchMode == -1)
							{
								// The offset is the difference between the newest audio timecodes
								// and the newest video timecodes of the two streams, taking the
								// smaller in absolute value when both exist. For example, audio
								// +250 and video -400 gives 250, which is within 300, so mode 0
								// applies and no offset is used. An empty target keeps mode 1 with
								// offset 0.
								int switchMode = 1;
								if (dstPlayPackets!= null && dstPlayPackets.size() > 0)
								{
										long[] lastPacketTCs = getLastPacketTimecodes(playPackets);
										long[] newPacketTCs = getLastPacketTimecodes(dstPlayPackets);
										boolean validDeltaAudio = false;
										boolean validDeltaVideo = false;
										long delta1 = -1;
										long delta2 = -1;
										
										if (lastPacketTCs[0] >= 0 && newPacketTCs[0] >= 0)
										{
											delta1 = newPacketTCs[0] - lastPacketTCs[0];
											validDeltaAudio = true;
										}
	
										if (lastPacketTCs[1] >= 0 && newPacketTCs[1] >= 0)
										{
											delta2 = newPacketTCs[1] - lastPacketTCs[1];
											validDeltaVideo = true;
										}
	
										if (validDeltaAudio && validDeltaVideo)
										{
											if (Math.abs(delta2) < Math.abs(delta1))
												switchOffset = delta2;
											else
												switchOffset = delta1;
										}
										else if (validDeltaVideo)
											switchOffset = delta2;
										else
											switchOffset = delta1;
										
										
										if (Math.abs(switchOffset) <= KEYFRAME_TOLERANCE)
											switchMode = 0;
								}
								liveSwitchLocal.switchMode = switchMode;
							}
							switch (liveSwitchLocal.switchMode)
							{
							case 0:
								liveSwitchLocal.switchTimecodeOffset = 0;
								break;
							case 1:
								liveSwitchLocal.switchTimecodeOffset = switchOffset;
								break;
							}
						}
						
						// Picks where to start in the target stream. The span of the remaining
						// old-stream packets is measured, then the target is searched backwards
						// for the first packet at least that span older than its newest packet of
						// the same type. For example, a span of 2000 and a newest target video at
						// 50000 selects the first video at or below 48000. This local playLen
						// hides the field.
						if(liveSwitchLocal.lastSeq==-1 && dstPlayPackets !=null)
						{
							int dstPlayListSize = dstPlayPackets.size();
							if(dstPlayListSize > 0)
							{
								long startAudioTC = -1;
								long endAudioTC = -1;
								long startVideoTC = -1;
								long endVideoTC = -1;
								for(int i=playIdx;i<playListSize;i++)
								{
									AMFPacket srcPacket=(AMFPacket)playPackets.get(i);
									int pkttype = srcPacket.getType();
									long ptc = srcPacket.getAbsTimecode();
		
									if (pkttype == 8)
									{
										if (startAudioTC == -1)
											startAudioTC = ptc;
										endAudioTC = ptc;
									}
									else if (pkttype == 9)
									{
										if (startVideoTC == -1)
											startVideoTC = ptc;
										endVideoTC = ptc;
									}
								}
	
								long playLen=Math.max(endVideoTC - startVideoTC,endAudioTC - startAudioTC);
	
								endAudioTC = -1;
								startAudioTC = -1;
								endVideoTC = -1;
								startVideoTC = -1;
								int dstIdx=-1;
								for(int i=dstPlayListSize-1;i>=0;i--)
								{
									AMFPacket dstPacket=dstPlayPackets.get(i);
									int pkttype = dstPacket.getType();
									long ptc = dstPacket.getAbsTimecode();
		
									if (pkttype == 8)
									{
										if (endAudioTC == -1)
											endAudioTC = ptc;
										else
										{
											if(endAudioTC-ptc>=playLen)
											{
												dstIdx=i;
												break;
											}
										}
									}
									else if (pkttype == 9)
									{	
										if (endVideoTC == -1)
											endVideoTC = ptc;
										else
										{
											if(endVideoTC-ptc>=playLen)
											{
												dstIdx=i;
												break;
											}
										}
									}
								}
								
								// Without a packet far enough back, the oldest target packet is
								// used.
								if(dstIdx<0)
									dstIdx=0;
								
								liveSwitchLocal.lastSeq=dstPlayPackets.get(dstIdx).getSeq();
							}
						}
						// Runs until a keyframe is found. The target is walked forward from
						// lastSeq, and lastSeq advances to its end so the next call continues from
						// there. Each keyframe overwrites the switch point, so the newest one in
						// the scan wins; the target timecode is the keyframe's timecode plus the
						// offset.
						if(liveSwitchLocal.lastSeq>=0 && liveSwitchLocal.switchVideoKeyFrameSeq<0 && dstPlayPackets!=null)
						{
							int dstPlayListSize = dstPlayPackets.size();
							if(dstPlayListSize>0)
							{
								AMFPacket dstPacket1=dstPlayPackets.get(0);
								long dstFirstSeq = dstPacket1.getSeq();
								int dstPlayIdx = 0;
								
								if (liveSwitchLocal.lastSeq != -1)
								{
									dstPlayIdx = (int)(liveSwitchLocal.lastSeq - dstFirstSeq + 1);						
								}
			
								if (dstPlayIdx < 0)
									dstPlayIdx = 0;
								if(dstPlayIdx<dstPlayListSize)
								{
									for(int i=dstPlayIdx;i<dstPlayListSize;i++)
									{
										AMFPacket dstPacket2 = dstPlayPackets.get(i);
										long dstSeq = dstPacket2.getSeq();
										int dstPktType =dstPacket2.getType();
										
										liveSwitchLocal.lastSeq = dstSeq;
										if(dstPktType == 9)
										{
											if(FLVUtils.isVideoKeyFrame(dstPacket2))
											{
												int firstByte2 = dstPacket2.getFirstByte();
										
												long baseTS2 = dstPacket2.getAbsTimecode();
												liveSwitchLocal.switchVideoKeyFrameSeq = dstSeq - 1;
												liveSwitchLocal.switchTimecodeTarget = baseTS2 + liveSwitchLocal.switchTimecodeOffset;
											}		
										}
									}
								}
							}
						}
					}
					// check video frame transition, and get keyframe if video different
					if (!sendFirstKeyFrame && lastReceiveVideo != receiveVideo)
					{
						// Re-enabling video waits for a keyframe before sending video again.
						if (receiveVideo)
							waitForKeyFrame = true;
						lastReceiveVideo = receiveVideo;
					}
					
					checkWorkBuffer(chunkSize);

					// Sequence of the last packet examined in this call, including skipped ones,
					// so they are not revisited next call.
					long lastSeq2 = -1;
					for (int i = playIdx; i < playListSize; i++)
					{
						AMFObj packetObj = null;
						AMFPacket packet = (AMFPacket)playPackets.get(i);
						long baseTS = packet.getAbsTimecode();
						long baseTimecode = 0;

						int pkttype = packet.getType();
						// Once an old-stream video packet reaches the switch target, this call
						// stops here and playAll carries out the switch.
						if(liveSwitchLocal!=null)
						{
							if (pkttype == 9)
							{
								if (liveSwitchLocal.switchVideoKeyFrameSeq >= 0 && baseTS >= liveSwitchLocal.switchTimecodeTarget && !liveSwitchLocal.switchTimecodeFound)
								{
									liveSwitchLocal.switchTimecodeFound = true;
								}
							}
							if(liveSwitchLocal.switchTimecodeFound)
								break;
						}
						int tcSendSize = 0;

						switch (pkttype)
						{
							case 15:
							case 18:
							{
								// The first packet of any type fixes firstPacketTC. For example,
								// with firstPacketTC 50000, a packet at 50400 goes out at 400. A
								// negative result is clamped to 0 for data, while audio and video
								// below skip the packet instead.
								if (firstPacketTC == -1)
								{
									baseTimecode = 0;
									firstPacketTC = baseTS;
								}
								else
									baseTimecode = baseTS - firstPacketTC;
								
								if (sendOriginalTimecodes)
									baseTimecode = baseTS;
								
								if (baseTimecode < 0)
									baseTimecode = 0;
								packetObj = dataObj;

								lastTC = baseTimecode;
								lastDataTC = baseTimecode;

								outputCounts[4] += packet.getSize();
								outputCounts[5] += 1;
							}
							break;
							case 8:
								// Audio goes out only while the client receives it and lag has not
								// passed behindDropAudio, which sets sendAudio to 1.
								if (receiveAudio)
								{
									if (sendAudio == 0)
									{
										if (firstPacketTC == -1)
										{
											baseTimecode = 0;
											firstPacketTC = baseTS;
										}
										else
											baseTimecode = baseTS - firstPacketTC;

										if (sendOriginalTimecodes)
											baseTimecode = baseTS;
										
										if (baseTimecode < 0)
											break;
										packetObj = audioDataObj;

										lastTC = baseTimecode;
										lastAudioTC = baseTimecode;

										tcSendSize = packet.getSize();

										outputCounts[0] += tcSendSize;
										outputCounts[1] += 1;
									}
								}
								break;
							case 9:
							{
								int videoFirstByte = packet.getFirstByte();
								int videoCodec = FLVUtils.getVideoCodec(videoFirstByte);

								// AVC video passes even when the client does not receive video;
								// further down it is cut to at most 5 bytes on a copy, so the
								// buffered packet is left whole.
								if (receiveVideo || videoCodec == 7)
								{
									boolean sendFrame = false;
									if(frameFilter==0x07) // if no filtering then skip the test
									{
										sendFrame=true;
									}
									else
									{
										sendFrame = testVideoFrame(frameFilter, videoFirstByte);
									}
									if (sendFrame)
									{
										// A keyframe arriving while waiting ends the wait, and
										// this packet is sent.
										if (waitForKeyFrame)
										{
											// don't send anything until first video keyframe
											if (!FLVUtils.isVideoKeyFrame(packet))
												break;
											WMSLoggerFactory.getLogger(LivePlayer.class).debug(FileChunk.startsWith(241 / 69, ""));
											waitForKeyFrame = false;
										}

										if (firstPacketTC == -1)
										{
											baseTimecode = 0;
											firstPacketTC = baseTS;
										}
										else
											baseTimecode = baseTS - firstPacketTC;

										if (sendOriginalTimecodes)
											baseTimecode = baseTS;

										if (baseTimecode < 0)
											break;
										packetObj = videoDataObj;

										lastTC = baseTimecode;
										lastVideoTC = baseTimecode;

										if (!receiveVideo && videoCodec == 7)
										{
											int truncSize = Math.min(packet.getSize(), 5);
											packet = packet.clone();
											packet.truncatePacket(truncSize);
										}

										tcSendSize = packet.getSize();

										outputCounts[2] += tcSendSize;
										outputCounts[3] += 1;
									}
									else
									{
										// Frames held back by the filter are counted in slots 6
										// and 7 but not sent.
										tcSendSize = packet.getSize();

										outputCounts[6] += tcSendSize;
										outputCounts[7] += 1;

									}
								}
							}
							break;
							// Other packet types are logged and not sent, though their sequence
							// still advances lastSeq.
							default :
								WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).info(Base64.replace("", 31 - -40) + packet.getType());
								break;
						}
						
						// Ring-buffer update: the size in the slot being overwritten leaves the
						// total and the new size enters it. For example, the 11th sample replaces
						// slot 2.
						if (tcSendSize > 0)
						{
							avgPacketSizeTotal -= avgPacketSizes[(int)(avgPacketSizeCount % (long)avgPacketSizes.length)];
							avgPacketSizeTotal += tcSendSize;

							avgPacketSizes[(int)(avgPacketSizeCount % (long)avgPacketSizes.length)] = tcSendSize;
							avgPacketSizeCount++;
						}

						if (packetObj != null)
						{
							// Play start is sent with the first packet actually going out,
							// carrying firstPacketTC unless original timecodes are in use.
							if (!sentPlayStart)
							{
								if (sendPlayStop)
								{
									bytesSent += stream.getParent().sendPlayStop(outputStream, baseTimecode, stream.getParent().getName());
									sendPlayStop = false;
								}

								bytesSent += stream.getParent().sendLivePlayStart(outputStream, stream.getParent().getName(), baseTimecode, sendOriginalTimecodes ? 0 : firstPacketTC);
								sentPlayStart = true;
								sendPlayStop = true;

								stream.getParent().setSendPlayStopLogEvent(true);

								String customField2 = Base64.replace("", -94 + 103);
								WMSLoggerFactory.putGlobalLogValue(customField2, new Long(0L));

								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), Base64.replace("", 45 * 5), "", 200, stream.getParent().getName());
								stream.getParent().notifyActionPlay(stream.getParent().getName(), playStart, playLen, playTransition);
								
								dataObj.setNew(true);
								audioDataObj.setNew(true);
								videoDataObj.setNew(true);
							}

							// After a switch, the first packet from the new source brings a switch
							// notice and that source's metadata start packets.
							if(sendPlaySwitch)
							{
								sendPlaySwitch=false;
								bytesSent += stream.getParent().sendLivePlaySwitch(outputStream, stream1.getName(), baseTimecode);
								
								IMediaStreamMetaDataProvider metaDataProvider = stream1.getMetaDataProvider();
								List<AMFPacket> playSwitchPackets = new ArrayList<AMFPacket>();
								metaDataProvider.onStreamStart(playSwitchPackets, packet.getAbsTimecode());
								if (playSwitchPackets.size() > 0)
								{
									for (AMFPacket playSwitchPacket : playSwitchPackets)
									{
										bytesSent += packetOutput(outputStream, stream.getParent(), playSwitchPacket, baseTimecode, dataObj, workBuffer, chunkSize);
									}
								}
							}
							
							// One tracker per call, spanning the absolute timecodes of all packets
							// sent in it.
							if (liveTracker == null)
							{
								liveTracker = new LiveTracker();
								liveTracker.firstTC = baseTS;
							}

							liveTracker.lastTC = baseTS;

							boolean enhancedSeek = false;
							// On the first send after reset the code writes the metadata start
							// packets, then the start keyframe, with the video config and seek
							// markers when the config is still due. The keyframe is the instant-on
							// choice, otherwise the source's latest keyframe.
							if (sendFirstKeyFrame)
							{
								IMediaStreamMetaDataProvider metaDataProvider = stream1.getMetaDataProvider();
								if (metaDataProvider != null)
								{
									List<AMFPacket> startPackets = new ArrayList<AMFPacket>();
									metaDataProvider.onStreamStart(startPackets, packet.getAbsTimecode());

									if (startPackets.size() > 0)
									{
										ResponseFunction response = new ResponseFunction(stream.getParent().getClient(), stream.getParent().getRespAMFDataObj());
										String seekStr = FileChunk.startsWith(6 + 66, "");
										response.createSeekMessage(seekStr);
										response.setSrc(stream.getParent().getSrc());
										response.setType(18);
										response.setTimecode(baseTimecode);

										AMFDataObj respObj = new AMFDataObj();

										String seekName = Base64.replace("", 49 * 39);
										respObj.put(seekName, new AMFDataItem(Base64.replace("", 39 * 15)));
										response.addBody(respObj);

										bytesSent += response.write(outputStream, true, chunkSize);

										for (AMFPacket sPacket : startPackets)
										{
											bytesSent += packetOutput(outputStream, stream.getParent(), sPacket, baseTimecode, dataObj, workBuffer, chunkSize);
										}
									}
								}

								AMFPacket amfPacket2 = amfPacket;
								boolean startKeyFrame = amfPacket2 != null;

								if (amfPacket2 == null)
									amfPacket2 = getLastKeyFrame(stream1);

								if (!receiveVideo) // don't sent keyframe if not receiving video
									amfPacket2 = null;

								if (amfPacket2 != null)
								{
									if (sendFirstVideoFrame)
									{
										AMFPacket amfVideoConfigPacket = stream1.getVideoCodecConfigPacket(amfPacket2.getAbsTimecode());
										if (amfVideoConfigPacket != null)
										{
											bytesSent += packetOutput(outputStream, stream.getParent(), amfVideoConfigPacket, baseTimecode, packetObj, workBuffer, chunkSize);
										}
										sendFirstVideoFrame = false;
										enhancedSeek = true;
									}

									if (enhancedSeek)
									{
										if (isEnhancedSeekCapable)
										{
											AMFPacket enhanceSeekPacket = getEnhanceSeekPacket(stream.getParent(), amfPacket2.getFirstByte(), true);
											bytesSent += packetOutput(outputStream, stream.getParent(), enhanceSeekPacket, baseTimecode, packetObj, workBuffer, chunkSize);
										}
									}

									outputCounts[2] += amfPacket2.getSize();
									outputCounts[3] += 1;

									bytesSent += packetOutput(outputStream, stream.getParent(), amfPacket2, baseTimecode, videoDataObj, workBuffer, chunkSize);
									videoDataObj.setNew(true);
									if(isEnhancedSeekCapable)
									{
										// With an instant-on keyframe, the video frames between it
										// and the current packet are replayed, all at the current
										// timecode, skipping frame type 3. For example, keyframe
										// seq 120 and firstSeq 100 start the replay at index 21.
										int startIdx = (int)(amfPacket2.getSeq() - firstSeq + 1);
									
										if(startKeyFrame)
											waitForKeyFrame = false;
										
										if (startKeyFrame && startIdx >= 0 && startIdx < playListSize)
										{
											for (int j = startIdx; j < i; j++)
											{
												AMFPacket tmpPacket = (AMFPacket)playPackets.get(j);
												if(tmpPacket.getType()!=9)
													continue;
												
												int frameType = FLVUtils.getFrameType(tmpPacket.getFirstByte());
												if (frameType == 3)
													continue;
												outputCounts[2] += tmpPacket.getSize();
												outputCounts[3] += 1;
	
												bytesSent += packetOutput(outputStream, stream.getParent(), tmpPacket, baseTimecode, videoDataObj, workBuffer, chunkSize);
											}
										}
									}

									if (enhancedSeek)
									{
										if (isEnhancedSeekCapable)
										{
											AMFPacket enhanceSeekPacket = getEnhanceSeekPacket(stream.getParent(), amfPacket2.getFirstByte(), false);
											bytesSent += packetOutput(outputStream, stream.getParent(), enhanceSeekPacket, baseTimecode, packetObj, workBuffer, chunkSize);
										}										
									}
									enhancedSeek = false;
								}

								// From here on, only trackers created at or after this start are
								// used for lag.
								trackerStartSeq = liveTracker.trackerSeq;
								sendFirstKeyFrame = false;

								lastReceiveAudio = receiveAudio;
								lastReceiveVideo = receiveVideo;
								lastReceiveVideoFPS = receiveVideoFPS;
							}
							else
							{
								// When audio is toggled, a seek notice is sent if it was turned
								// on, and an empty audio packet either way.
								if (lastReceiveAudio != receiveAudio)
								{
									if (receiveAudio)
										bytesSent += stream.getParent().sendLivePlaySeek(outputStream, stream.getParent().getName(), baseTimecode);

									AMFPacket amfEndPacket = new AMFPacket(8, stream1.getSrc(), 0);
									if (amfEndPacket != null)
									{
										outputCounts[0] += 0;
										outputCounts[1] += 1;

										bytesSent += packetOutput(outputStream, stream.getParent(), amfEndPacket, baseTimecode, audioDataObj, workBuffer, chunkSize);
									}
									lastReceiveAudio = receiveAudio;
								}
							}

							// The first audio packet is preceded by an empty audio packet and the
							// audio config. The first video packet is preceded by the video config
							// and then bracketed by seek markers.
							if (sendFirstAudioFrame || sendFirstVideoFrame)
							{
								if (pkttype == 8 && sendFirstAudioFrame)
								{
									AMFPacket amfEndPacket = new AMFPacket(8, stream1.getSrc(), 0);
									if (amfEndPacket != null)
									{
										outputCounts[0] += 0;
										outputCounts[1] += 1;

										bytesSent += packetOutput(outputStream, stream.getParent(), amfEndPacket, baseTimecode, audioDataObj, workBuffer, chunkSize);
										audioDataObj.setNew(true);
									}

									AMFPacket amfAudioConfigPacket = stream1.getAudioCodecConfigPacket(packet.getAbsTimecode());
									if (amfAudioConfigPacket != null)
										bytesSent += packetOutput(outputStream, stream.getParent(), amfAudioConfigPacket, baseTimecode, packetObj, workBuffer, chunkSize);
									sendFirstAudioFrame = false;
								}
								else if (pkttype == 9 && sendFirstVideoFrame)
								{
									AMFPacket amfVideoConfigPacket = stream1.getVideoCodecConfigPacket(packet.getAbsTimecode());
									if (amfVideoConfigPacket != null)
										bytesSent += packetOutput(outputStream, stream.getParent(), amfVideoConfigPacket, baseTimecode, packetObj, workBuffer, chunkSize);
									sendFirstVideoFrame = false;

									enhancedSeek = true;
								}
							}

							// For each type, the first 30 packets set the reference, and each
							// overwrites it. Later packets log the expected wait: reference wall
							// time plus timecode progress minus now. For example, reference 1000
							// at timecode 0 and a packet at 500 logged at wall time 1400 gives
							// 100.
							if (timecodeDebug != null)
							{
								currentTime = System.currentTimeMillis();
								if (pkttype == 8)
								{
									if (timecodeDebug.audioCount < 30)
									{
										timecodeDebug.audioWallTime = currentTime;
										timecodeDebug.audioFirstTC = baseTimecode;
										timecodeDebug.audioCount++;
										timecodeDebug.audioLastTC = baseTimecode;
									}
									else
									{
										String vcodec = StringUtils.intToHexStr(packet.getFirstByte() & 255, 2);
										String sizeStr = StringUtils.intToStr(packet.getSize(), 5);

										long sendWait = (timecodeDebug.audioWallTime + (baseTimecode - timecodeDebug.audioFirstTC)) - currentTime;
										String sendWaitStr = sendWait + "";
										if (sendWait > 0)
											sendWaitStr = " " + sendWait;

										long lastDelta = baseTimecode - timecodeDebug.audioLastTC;
										String logStr = Base64.replace("", 57 * 15) + stream.getParent().getContextStr() + FileChunk.startsWith(8 + 102, "") + vcodec + Base64.replace("", 63 * 37) + sizeStr + FileChunk.startsWith(-22 - -42, "") + baseTimecode + "" + lastDelta + "" + currentTime + "" + sendWaitStr;

										if (isDebugLog)
											WMSLoggerFactory.getLogger(null).debug(logStr);
										else
											WMSLoggerFactory.getLogger(null).info(logStr);

										timecodeDebug.audioLastTC = baseTimecode;
									}
								}
								else if (pkttype == 9)
								{
									if (timecodeDebug.videoCount < 30)
									{
										timecodeDebug.videoWallTime = currentTime;
										timecodeDebug.videoFirstTC = baseTimecode;
										timecodeDebug.videoLastTC = baseTimecode;
										timecodeDebug.videoCount++;
									}
									else
									{
										String vcodec = StringUtils.intToHexStr(packet.getFirstByte() & 255, 2);
										String sizeStr = StringUtils.intToStr(packet.getSize(), 5);

										long sendWait = (timecodeDebug.videoWallTime + (baseTimecode - timecodeDebug.videoFirstTC)) - currentTime;
										String sendWaitStr = sendWait + "";
										if (sendWait > 0)
											sendWaitStr = " " + sendWait;

										long lastDelta = baseTimecode - timecodeDebug.videoLastTC;
										String logStr = FileChunk.startsWith(-3 - 60, "") + stream.getParent().getContextStr() + FileChunk.startsWith(1 + 119, "") + vcodec + Base64.replace("", -61 - 14) + sizeStr + FileChunk.startsWith(271 / 58, "") + baseTimecode + "" + lastDelta + "" + currentTime + "" + sendWaitStr;

										if (isDebugLog)
											WMSLoggerFactory.getLogger(null).debug(logStr);
										else
											WMSLoggerFactory.getLogger(null).info(logStr);

										timecodeDebug.videoLastTC = baseTimecode;
									}
								}
							}

							if (enhancedSeek && isEnhancedSeekCapable)
							{
								AMFPacket enhanceSeekPacket = getEnhanceSeekPacket(stream.getParent(), packet.getFirstByte(), true);
								bytesSent += packetOutput(outputStream, stream.getParent(), enhanceSeekPacket, baseTimecode, packetObj, workBuffer, chunkSize);
							}
							
							bytesSent += packetOutput(outputStream, stream.getParent(), packet, baseTimecode, packetObj, workBuffer, chunkSize);
							
							if (enhancedSeek && isEnhancedSeekCapable)
							{
								AMFPacket enhanceSeekPacket = getEnhanceSeekPacket(stream.getParent(), packet.getFirstByte(), false);
								bytesSent += packetOutput(outputStream, stream.getParent(), enhanceSeekPacket, baseTimecode, packetObj, workBuffer, chunkSize);
							}
						}

						// Advances for every packet examined, whether sent, filtered or skipped.
						lastSeq2 = packet.getSeq();

						// A positive playLen ends play once the rebased timecode reaches it: stop
						// events, a status, a play stop, and playlistEnd.
						if (playLen > 0.0f && baseTimecode >= Math.round(playLen))
						{
							if (stream.getParent().isSendPlayStopLogEvent())
							{
								stream.getParent().setSendPlayStopLogEvent(false);
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream.getParent(),FileChunk.startsWith(737 / 171, ""),"",200,stream.getParent().getName());
								stream.getParent().notifyActionStop();
							}

							bytesSent += stream.getParent().sendPlayStatus(outputStream, baseTimecode, 2, 0.0, 0.0);
							bytesSent += stream.getParent().sendPlayStop(outputStream, baseTimecode, stream.getParent().getName());
							playlistEnd = true;
							break;
						}
					}

					// With only keyframes or no video allowed, the next call waits for a keyframe.
					if (frameFilter == 0x00 || frameFilter == 0x01)
						waitForKeyFrame = true;

					if (lastSeq2 != -1)
						lastSeq = lastSeq2;
				}
			}

			long avgSize = 0;
			// The average is used only after more than 16 samples. For example, a total of 4800
			// over 8 slots gives 600, which meets the default 500, so referenceWrite is true; a
			// threshold of 0 or less leaves referenceWrite unchanged.
			if (avgPacketSizeCount > (avgPacketSizes.length<<1))
			{
				avgSize = avgPacketSizeTotal / (long)avgPacketSizes.length;
				if (referenceWritePacketSizeThreshold > 0)
					referenceWrite = (avgSize >= referenceWritePacketSizeThreshold);
			}

			if (isDebugLog)
			{
				currentTime = System.currentTimeMillis();
				long deltaTime = (lastSendTime == -1) ? 0 : (currentTime - lastSendTime);
				lastSendTime = currentTime;

				WMSLoggerFactory.getLogger(LivePlayer.class).debug(FileChunk.startsWith(40 - -44, "") + stream.getParent().getClientId() + Base64.replace("", 116 - 53) + bytesSent + "" + avgSize + Base64.replace("", -56 - -38) + frameFilter + Base64.replace("", 18 + 71) + deltaTime + FileChunk.startsWith(314 / 98, "") + behindMS + Base64.replace("", 97 - 51) + referenceWrite);
			}

			// Storing the tracker on the pending write tracker lets a later call find it through
			// getLastTracker once the client has consumed the write.
			if (liveTracker != null)
			{
				liveTracker.totalLen = bytesSent;
				lastSentLiveTracker = liveTracker;
				clientWriteListener.getPendingTracker().putInfo(liveTrackerTag, liveTracker);
			}
		}

		return bytesSent;
	}

	/**
	 * A playLen of exactly 0 selects keyframe-only play; any other value streams continuously.
	 */
	public int play(IMediaStream stream, OutputStream outputStream, AMFObj audioDataObj, AMFObj videoDataObj, AMFObj dataObj, long outputCounts[])
	{
		if (playLen == 0.0f)
			return playKeyFrame(stream, outputStream, audioDataObj, videoDataObj, dataObj, outputCounts);
		else
			return playAll(stream, outputStream, audioDataObj, videoDataObj, dataObj, outputCounts);
	}

	/**
	 * Reference wall time and timecodes per media type for the timecode debug log, plus the time
	 * of the last call.
	 */
	private class PacketTimecodeDebug
	{
		long videoWallTime = -1;
		long videoFirstTC = -1;
		long videoLastTC = -1;
		int videoCount = 0;

		long audioWallTime = -1;
		long audioFirstTC = -1;
		long audioLastTC = -1;
		int audioCount = 0;

		long lastCallTime = -1;
	}

	private PacketTimecodeDebug timecodeDebug = null;

	/**
	 * Resolves the source stream by the parent stream's current name, so a rename by a switch
	 * changes the source for later calls.
	 */
	public int play(OutputStream outputStream, AMFObj audioDataObj, AMFObj videoDataObj, AMFObj dataObj, long outputCounts[])
	{
		int bytesSent = 0;

		if (!stream.getParent().isOpen())
			return 0;

		IMediaStream mstream = stream.getParent().getStreams().getStream(stream.getParent().getName());
		if (mstream != null)
			bytesSent += play(mstream, outputStream, audioDataObj, videoDataObj, dataObj, outputCounts);

		return bytesSent;
	}

	/**
	 * Only checks that the parent stream is still open.
	 */
	public boolean play(IMediaStream stream)
	{
		if (!this.stream.getParent().isOpen())
			return false;

		return true;
	}

	/**
	 * The not-found notice is sent at most once until a reset raises sendStreamNotFound again.
	 */
	public boolean play()
	{
		IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		if (stream == null && sendStreamNotFound)
			this.stream.getParent().sendStreamNotFound(this.stream.getParent().getName());
		sendStreamNotFound = false;
		return stream != null;
	}

	/**
	 * startPlay, setBufferTime, interruptPlay, seek, pause, pauseRaw and switchPlay have no effect
	 * in this player.
	 */
	public void startPlay()
	{
	}

	public void setBufferTime(int bufferTime)
	{
	}

	public void interruptPlay()
	{
	}

	public void seek(int position)
	{
	}

	public void pause(int pause, long position)
	{
	}

	public void pauseRaw(int pause, long position)
	{
	}

	public void switchPlay()
	{
	}

	/**
	 * length and size always report 0.
	 */
	public double length()
	{
		return 0.0;
	}

	public long size()
	{
		return 0;
	}

	/**
	 * Restores the per-play state so the next call behaves like a fresh start. packetsSent, the
	 * size average, lastTCFilter, the play parameters and a pending sendPlayStop are kept, so a
	 * pending stop still goes out before the next play start. With lookup, lastSeq is set to the
	 * newest buffered packet, so play resumes with packets arriving after the reset instead of the
	 * backlog.
	 */
	protected void resetInternal(boolean sendStop, boolean useLookupForSeekStart)
	{
		Object lock = null;
		lock = this.lock;
		
		synchronized (lock)
		{
			lastSeq = -1;
			lastAudioTC = -1;
			lastVideoTC = -1;
			lastDataTC = -1;
			lastTC = -1;
			firstPacketTC = -1;

			sendFirstKeyFrame = true;
			checkStreamProperties = true;
			sendFirstVideoFrame = true;
			sendFirstAudioFrame = true;
			sentPlayStart = false;
			lastSendTime = -1;

			waitForKeyFrame = true;
			lastTCOffset = 0;
			lastSentLiveTracker = null;
			trackerStartSeq = -1;
			trackerBufferTime = 0;
			lastReceiveAudio = true;
			lastReceiveVideo = true;
			lastReceiveVideoFPS = -1;

			playlistEnd = false;
			bufferEmptyOnce = false;
			sendStreamNotFound = true;
			waitForBufferFillStarTime = -1;
			liveSwitch.set(null);
			sendPlaySwitch = false;

			if (useLookupForSeekStart)
			{
				IMediaStream mstream = stream.getParent().getStreams().getStream(stream.getParent().getName());
				if (mstream != null)
				{
					AMFPacket amfPacket = getLastPacket(mstream);
					if (amfPacket != null)
						lastSeq = amfPacket.getSeq();
				}
			}
		}
	}

	/**
	 * Logs and notifies a pending stop with lastTC as a global value, then resets without lookup,
	 * so the next call chooses its start from the whole buffer.
	 */
	public void resetNoLookup()
	{
		if (stream.getParent().isSendPlayStopLogEvent())
		{
			stream.getParent().setSendPlayStopLogEvent(false);
			String customField2 = FileChunk.startsWith(-11 - -32, "");
			WMSLoggerFactory.putGlobalLogValue(customField2, new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), FileChunk.startsWith(39 + 93, ""), "", 200, stream.getParent().getName());
			stream.getParent().notifyActionStop();
		}
		resetInternal(true, false);
	}

	/**
	 * Same stop logging as resetNoLookup, but resets with lookup so the buffered backlog is
	 * skipped.
	 */
	public void reset(boolean sendStop)
	{
		if (stream.getParent().isSendPlayStopLogEvent())
		{
			stream.getParent().setSendPlayStopLogEvent(false);
			String customField2 = FileChunk.startsWith(5 * 57, "");
			WMSLoggerFactory.putGlobalLogValue(customField2, new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream.getParent(),Base64.replace("", 17 * 63),"",200,stream.getParent().getName());
			stream.getParent().notifyActionStop();
		}
		resetInternal(sendStop, true);
	}

	/**
	 * Only the read position is cleared, under the lock; the other state is kept.
	 */
	public void close()
	{
		Object lock = null;
		lock = this.lock;
		
		synchronized (lock)
		{
			lastSeq = -1;
		}
	}

	/**
	 * lastTC is clamped at 0 and written as a global log value only when the checked key is not
	 * already set.
	 */
	public void updateLoggingValues()
	{
		long timecode = lastTC < 0 ? 0 : lastTC;

		String customKey1 = Base64.replace("", 96 - 47);
		if (!WMSLoggerFactory.isGlobalLogValueSet(customKey1))
			WMSLoggerFactory.putGlobalLogValue(Base64.replace("", 31 * 43), new Long(timecode));
	}

	public void stopName(String name, String unused, String oldstreamName, String newstreamName, double playStart2, double playLen2, int playTransition)
	{
	}
	
	/**
	 * Stores the play parameters that play and playAllInternal read.
	 */
	public void setName(String name, String unused, String oldstreamName, String newstreamName, double playStart, double playLen, int playTransition)
	{
		this.playStart=playStart;
		this.playLen=playLen;
		this.playTransition = playTransition;
	}

	/**
	 * When the stream type's properties enable it, the name is first mapped through the media
	 * caster lookup. The new switch replaces any pending one and is picked up by the next
	 * playAllInternal call.
	 */
	public void switchName(String name, String oldName, String oldstreamName, String newstreamName, double playStart2, double playLen2, int playTransition)
	{	
		IMediaStream stream = this.stream.getParent();
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		String streamType = this.stream.getParent().getStreamType();
		
		boolean enableMediaCasterLookup = false;
		StreamItem streamType2 = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamType2 != null)
			enableMediaCasterLookup = streamType2.getProperties().getPropertyBoolean(Base64.replace("", -46 - -28), enableMediaCasterLookup);
		if (enableMediaCasterLookup)
			name = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, stream.getClient(), name);

		liveSwitch.set(new LivePlayerSwitch(name, oldName, playTransition));
	}

	/**
	 * Lag in the same units as timecodes from the last tracker check, or 0 when none applied.
	 */
	public long getLastTimecodeOffset()
	{
		return lastTCOffset;
	}

	public long getLastSentAudioTC()
	{
		return lastAudioTC;
	}
	
	public long getLastSentDataTC()
	{
		return lastDataTC;
	}
	
	public long getLastSentVideoTC()
	{
		return lastVideoTC;
	}

	/**
	 * Returns the frame filter from the last lag check; 0x07 means no filtering.
	 */
	public int getLastVideoFilter()
	{
		return lastTCFilter;
	}

	/**
	 * Nothing to release here.
	 */
	public void shutdown()
	{
	}

}
