/*
 * Repackages FLV-style audio and video packets (AAC, audio codec 2 and H.264) as 188-byte MPEG
 * transport-stream packets. It groups them into blocks, optionally prefixed with a 12-byte RTP
 * header, and sends them on one transport track. handleAMFPacket drives everything: on its first
 * call it reads settings from the stream properties, and it emits PAT/PMT packets on a wall-clock
 * interval. Audio frames are buffered in waitingAAC until a group count is reached, while each
 * video access unit is split at once into one or more PES packets. prepareBlock, sendBlock and
 * flushBlock share block, pcount and pptr, and continuity counters and last timecodes carry over
 * from one call to the next.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEGTS extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Milliseconds of wall-clock time between PAT/PMT repeats, compared against
	 * System.currentTimeMillis differences.
	 */
	public static final int PATINTERVAL = 1000;
	public static final int PCRINTERVAL = 36;

	public static final int TS_PACKETLEN = 188;
	public static final int TS_RTPHEADER = 12;
	public static final int TS_SYNCBYTE = 0x47;
	/**
	 * Default number of TS packets gathered into one block before it is sent.
	 */
	public static final int TS_PACKETPERBLOCK = 7;
	// 188 * 7 = 1316
	public static final int TS_AUDIOGROUPCOUNT = 3;

	/**
	 * Track looked up by name from the RTP stream on first use; every TS block is sent on it
	 * rather than on the track passed in.
	 */
	protected RTPTrack transportTrack = null;
	/**
	 * Wall-clock milliseconds of the last PAT/PMT; -1 forces one on the first packet.
	 */
	protected long lastPAT = -1;
	protected int patInterval = PATINTERVAL;
	/**
	 * block holds the pending output; pcount is the number of TS packets reserved in it and pptr
	 * the byte offset of the packet currently being written.
	 */
	protected byte[] block = null;
	protected int pcount = 0;
	protected int pptr = 0;

	/**
	 * PIDs written both into the PMT and into every TS header of the matching elementary stream;
	 * both can be overridden by properties.
	 */
	protected int videoPID = 256;
	protected byte videoStreamID = (byte)0xe0;

	protected int videoCodec = -1;

	protected int audioPID = 257;
	protected int dataPID = 258;
	protected byte audioStreamID = (byte)0xc0;

	protected int audioCodec = -1;
	protected int audioObjectType = -1;

	/**
	 * Continuity counters: -1 makes the first packet carry 1, and only the low 4 bits reach the
	 * header, so they wrap every 16 packets.
	 */
	protected long videoCCounter = -1;
	protected long audioCCounter = -1;
	/**
	 * Shared by the PAT and the PMT packet of one round, then incremented once per round.
	 */
	protected long patCCounter = 0;

	/**
	 * Decoded from the AAC sequence header; AAC raw frames are dropped until it is set.
	 */
	protected AACFrame aacFrame = null;

	protected H264CodecConfigParts h264CodecConfigPart = null;
	protected H264CodecConfigInfo h264CodecConfigInfo = null;

	/**
	 * Millisecond timecodes of the last audio group and last video packet, combined by
	 * computePcrTimecode.
	 */
	protected long lastAudioTimecode = -1;
	protected long lastVideoTimecode = -1;
	protected long lastPCRTimecode = -1;

	/**
	 * Cleared after the first TS packet of each kind, so only that packet carries the
	 * discontinuity flag.
	 */
	protected boolean isFirstAudioPacket = true;
	protected boolean isFirstVideoPacket = true;

	/**
	 * Collects audio frames as fragments until enough are buffered for one PES; the first frame's
	 * timecodes become the PES timing.
	 */
	class WaitingAAC
	{
		long firstTimecode = -1;
		long firstPcrTimecode = -1;
		long lastTimecode = -1;
		long lastPcrTimecode = -1;
		int frameCount = 0;
		int byteCount = 0;
		List<PacketFragment> fragments = null;

		WaitingAAC()
		{
			fragments = new ArrayList<PacketFragment>();
		}

		/**
		 * The PCR timecodes are not reset here, but firstTimecode going back to -1 makes the next
		 * frame overwrite them.
		 */
		public void clear()
		{
			firstTimecode = -1;
			lastTimecode = -1;
			frameCount = 0;
			byteCount = 0;
			fragments.clear();
		}
	}

	protected WaitingAAC waitingAAC = new WaitingAAC();
	protected boolean inited = false;
	/**
	 * Milliseconds subtracted from the PCR so it runs behind the PTS values.
	 */
	protected int pcrBufferTime = 750;

	/**
	 * When true, the partly filled block is sent at the end of every handleAMFPacket call instead
	 * of waiting until it is full.
	 */
	protected boolean mpegtsFlushEveryPacket = false;
	protected int mpegtsPacketsPerBlock = TS_PACKETPERBLOCK;
	protected int mpegtsAudioGroupCount = TS_AUDIOGROUPCOUNT;
	/**
	 * When true, PES length fields are written as 0 (unbounded) and video PES splitting by size is
	 * lifted.
	 */
	protected boolean mpegtsAlwaysSendZeroPacketLen = false;
	/**
	 * Sample rate and sample-unit timecode behind the sample-accurate AAC timing in
	 * handleAMFPacket.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	protected boolean debugAACTimecodes = false;
	protected boolean moreAccurateTimecodes = true;

	/**
	 * Values of 0 or more override the stream types derived from the codec ids in writePatPmt.
	 */
	protected int audioStreamType = -1;
	protected int videoStreamType = -1;

    protected int nalUnitLen = 4;

	public RTPPacketizerMPEGTS()
	{
		super();
		// Payload type 33 is the static RTP type for MPEG-2 transport streams.
		sdpTypeId = 33;
	}

	/**
	 * Reserves the next 188-byte slot. With 7 packets per block and RTP wrapping, a new block is
	 * 12+1316=1328 bytes, and the first call sets pptr=12. The 7th call sets pptr=1140, and the
	 * 8th sends the full block and starts a new one. Fresh blocks are zero-filled, and each slot
	 * is written once.
	 */
	private final void prepareBlock(OutputStream outputStream, RTPTrack track, long timecode)
	{
		if (block == null || pcount >= mpegtsPacketsPerBlock)
		{
			if (block != null)
				sendBlock(outputStream, track, false, timecode, false);
			block = new byte[(isRTPWrapped ? 12 : 0) + (mpegtsPacketsPerBlock * TS_PACKETLEN)];
			pcount = 1;
			pptr = isRTPWrapped ? 12 : 0;
		}
		else
		{
			pcount++;
			pptr += TS_PACKETLEN;
		}
	}

	/**
	 * Sends whatever packets are pending, then drops the block so the next prepareBlock allocates
	 * a fresh one.
	 */
	private final void flushBlock(OutputStream outputStream, RTPTrack track, boolean isRestart, long timecode, boolean setMarkerBit)
	{
		if (block != null)
			sendBlock(outputStream, track, isRestart, timecode, setMarkerBit);
		block = null;
	}

	/**
	 * The RTP header goes into the first 12 bytes and the sequence number advances once per block.
	 * The length counts only the pcount packets reserved, so a partial block sends fewer bytes.
	 */
	private final void sendBlock(OutputStream outputStream, RTPTrack track, boolean isRestart, long timecode, boolean setMarkerBit)
	{
		if (block != null)
		{
			if (isRTPWrapped)
			{
				long id = track.getSSRC();
				fillHeader(block, setMarkerBit, sequence, timecode, id, sdpTypeId);
				sequence++;
			}

			int len = (isRTPWrapped ? 12 : 0) + (pcount * TS_PACKETLEN);
			track.sendRTPMessage(outputStream, block, 0, len);
		}
	}

	/**
	 * Writes one PAT packet and one PMT packet into consecutive slots, both stamped with
	 * patCCounter.
	 */
	private final int writePatPmt(OutputStream outputStream, IMediaStream stream, RTPTrack track, long timecode)
	{
		int rawBytesSent = 0;

		prepareBlock(outputStream, transportTrack, timecode);
		rawBytesSent += TS_PACKETLEN;
		TransportStreamUtils.fillPAT(block, pptr, patCCounter);
		rawBytesSent += TS_PACKETLEN;

		// Codec ids come from extractStreamInfo, and configured stream types take precedence.
		int videoStreamType = TransportStreamUtils.videoCodecToStreamType(videoCodec);
		int audioStreamType = TransportStreamUtils.audioCodecToStreamType(audioCodec, audioObjectType);
		if (this.audioStreamType >= 0)
			audioStreamType = this.audioStreamType;
		if (this.videoStreamType >= 0)
			videoStreamType = this.videoStreamType;

		prepareBlock(outputStream, transportTrack, timecode);
		rawBytesSent += TS_PACKETLEN;
		TransportStreamUtils.fillPMT(block, pptr, patCCounter, videoPID, audioPID, videoStreamType, audioStreamType);
		rawBytesSent += TS_PACKETLEN;

		patCCounter++;

		return rawBytesSent;
	}

	/**
	 * Picks the earlier of the last audio and video timecodes (ms), never goes below the last PCR,
	 * and then subtracts pcrBufferTime. Example: audio 2000, video 1800, no earlier PCR gives
	 * 1800-750=1050, which is stored and returned. Values under 750 are returned unchanged.
	 * Callers multiply by 90 for 90 kHz.
	 */
	private final long computePcrTimecode()
	{
		long pcrTimecode = -1;

		if (lastAudioTimecode >= 0 && lastVideoTimecode >= 0)
			pcrTimecode = Math.min(lastAudioTimecode, lastVideoTimecode);
		else if (lastAudioTimecode >= 0)
			pcrTimecode = lastAudioTimecode;
		else if (lastVideoTimecode >= 0)
			pcrTimecode = lastVideoTimecode;

		if (lastPCRTimecode != -1 && pcrTimecode < lastPCRTimecode)
			pcrTimecode = lastPCRTimecode;

		pcrTimecode = pcrTimecode < 0 ? 0 : pcrTimecode;

		if (pcrTimecode >= pcrBufferTime)
			pcrTimecode -= pcrBufferTime;

		lastPCRTimecode = pcrTimecode;

		return pcrTimecode;
	}

	/**
	 * Returns the running byte tally for this call, or 0 when the packet is skipped and no PAT/PMT
	 * is due. The incoming timecode is in milliseconds.
	 */
	@Override
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long timecode)
	{

		int rawBytesSent = 0;
		// The millisecond value is kept for the PCR, the AAC drift check and the video composition
		// offset.
		long originalTimecodeForPcr = timecode;

		// convert ms to 90kHz
		timecode = timecode * 90;

		// timecode used for the RTP header of the block when it is flushed
		long blockTimecode = timecode;

		// Settings are read once. If no stream can be found, the defaults stay, and inited is
		// still set so the lookup is not retried.
		if (!inited)
		{
			if (stream == null)
				stream = track.getRTPStream().getStream();
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
				{
					// Each lookup defaults to the current field value, so a key that is absent
					// keeps the earlier value and a later key for the same field wins when
					// present.
					pcrBufferTime = props.getPropertyInt(Base64.replace("", 23 * 15), pcrBufferTime);
					pcrBufferTime = props.getPropertyInt(FileChunk.startsWith(90 - 7, ""), pcrBufferTime);
					mpegtsPacketsPerBlock = props.getPropertyInt(Base64.replace("", 226 / 55), mpegtsPacketsPerBlock);
					mpegtsAudioGroupCount = props.getPropertyInt(Base64.replace("", 59 - -63), mpegtsAudioGroupCount);
					mpegtsFlushEveryPacket = props.getPropertyBoolean(FileChunk.startsWith(448 / 143, ""), mpegtsFlushEveryPacket);
					debugAACTimecodes = props.getPropertyBoolean(FileChunk.startsWith(-63 - -12, ""), debugAACTimecodes);
					mpegtsAlwaysSendZeroPacketLen = props.getPropertyBoolean(FileChunk.startsWith(39 + 81, ""), mpegtsAlwaysSendZeroPacketLen);
					moreAccurateTimecodes = props.getPropertyBoolean(Base64.replace("", 62 - -34), moreAccurateTimecodes);
					videoPID = props.getPropertyInt(FileChunk.startsWith(27 + 69, ""), videoPID);
					// The configured stream id is masked to one byte before it is stored.
					videoStreamID = (byte)(props.getPropertyInt(FileChunk.startsWith(6 - -54, ""), videoStreamID) & 0xFF);
					videoStreamType = props.getPropertyInt(FileChunk.startsWith(34 - 43, ""), videoStreamType);
					audioPID = props.getPropertyInt(FileChunk.startsWith(780 / 139, ""), audioPID);
					audioStreamID = (byte)(props.getPropertyInt(FileChunk.startsWith(101 - 70, ""), audioStreamID) & 0xFF);
					audioStreamType = props.getPropertyInt(Base64.replace("", -15 - 53), audioStreamType);
					patInterval = props.getPropertyInt(Base64.replace("", -4 - 37), patInterval);
					if (mpegtsFlushEveryPacket)
						WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).info(Base64.replace("", 816 / 159) + mpegtsFlushEveryPacket);
				}
			}
			inited = true;
		}

		long now = System.currentTimeMillis();
		// Emitted on the first packet and again whenever more than patInterval ms of wall-clock
		// time have passed, e.g. every 1000 ms, independent of media timecodes.
		if (lastPAT == -1 || (now - lastPAT) > patInterval)
		{
			lastPAT = now;
			rawBytesSent += writePatPmt(outputStream, stream, track, timecode);
		}

		int amfPacketType = amfPacket.getType();

		// Resolved lazily by name; while it stays null, no audio or video is packetized.
		if (transportTrack == null)
		{
			transportTrack = track.getRTPStream().getTrack(Base64.replace("", 35 - -9));
		}

		// The labeled block lets config packets and unsupported codecs jump straight to the
		// optional flush at the end.
		processPacket:
		if (transportTrack != null)
		{
			track.getRTPStream();
			// The first two bytes are the FLV codec and packet-type bytes, so shorter packets
			// carry nothing to send.
			if (amfPacket.getSize() >= 2)
			{
				int firstByte = amfPacket.getFirstByte();
				int secondByte = amfPacket.getSecondByte();

				// Type 8 is audio and type 9 is video, following FLV tag types.
				if (amfPacketType == 8)
				{
					byte[] body = amfPacket.getData();
					int bodySize = amfPacket.getSize();

					int audioCodec = FLVUtils.getAudioCodec(firstByte);

					// Codec 10 is AAC. Second byte 0 is the sequence header, which is decoded and
					// kept; other values besides 1 (raw frame) are ignored.
					if (audioCodec == 10 && secondByte != 1)
					{
						if (secondByte == 0)
							aacFrame = AACUtils.decodeAACCodecConfig(body, 2);
						break processPacket;
					}
					else if (audioCodec == 10 && aacFrame == null)
						break processPacket;
					else if (audioCodec == 10)
					{
						// Rebuilds the timecode from the running sample count so AAC PTS values
						// don't accumulate millisecond rounding.
						if (moreAccurateTimecodes)
						{
							if (lastAACSampleRate != -1 && lastAACSampleRate == aacFrame.getSampleRate())
							{
								// Example: at 44100 Hz with 1024-sample frames and lastAACTimecode
								// 44100 (1000 ms), pts becomes 45124, which is 1023 ms.
								long pts = lastAACTimecode + aacFrame.getSampleCount();
								long ptsFromTS = Math.round((pts * 1000.0) / (double)lastAACSampleRate);

								int timeDrift = (int)Math.abs(ptsFromTS - originalTimecodeForPcr);
								if (debugAACTimecodes)
									System.out.println(Base64.replace("", 49 - -40) + timeDrift + Base64.replace("", 39 * 57) + ptsFromTS + "" + originalTimecodeForPcr + "" + lastAACSampleRate);

								// If the incoming ms is within 1 of the prediction, the 90 kHz
								// timecode becomes round(45124*90000/44100)=92090 instead of
								// 1023*90=92070. Otherwise the sample clock is resynced from the
								// ms value and ms*90 is kept.
								if (timeDrift <= 1)
								{
									timecode = Math.round((double)(pts * 90000) / (double)lastAACSampleRate);
									lastAACTimecode = pts;
								}
								else
								{
									// reset the timecode
									lastAACTimecode = Math.round((originalTimecodeForPcr * lastAACSampleRate) / 1000.0);
									if (debugAACTimecodes)
										System.out.println(FileChunk.startsWith(676 / 114, "") + timeDrift + FileChunk.startsWith(1291 / 235, "") + lastAACTimecode);
								}
							}
							else
							{
								// On the first frame or a sample-rate change, the sample clock is
								// seeded from the ms value, e.g. 1000 ms at 44100 Hz gives 44100.
								lastAACSampleRate = aacFrame.getSampleRate();
								lastAACTimecode = Math.round((originalTimecodeForPcr * lastAACSampleRate) / 1000.0);
							}
						}

						// The frame size covers the payload without the 2 FLV bytes plus the
						// 7-byte header written by frameToDTSBuffer, e.g. a 302-byte body gives
						// 307.
						aacFrame.setSize(bodySize - 2 + 7);
						byte[] tag = new byte[7];
						AACUtils.frameToDTSBuffer(aacFrame, tag, 0);
						waitingAAC.fragments.add(new PacketFragment(tag, 0, tag.length));
						waitingAAC.byteCount += tag.length;

						waitingAAC.fragments.add(new PacketFragment(body, 2, bodySize - 2));
						waitingAAC.byteCount += bodySize - 2;
						waitingAAC.frameCount++;

						// The first frame of a group sets the PES timing; later frames only update
						// the last-seen fields.
						if (waitingAAC.firstTimecode == -1)
						{
							waitingAAC.firstTimecode = originalTimecodeForPcr;
							waitingAAC.firstPcrTimecode = timecode;
						}
						waitingAAC.lastTimecode = originalTimecodeForPcr;
						waitingAAC.lastPcrTimecode = timecode;
					}
					else if (audioCodec == 2)
					{
						// Codec 2 frames are queued as-is after the single FLV header byte, with
						// no extra header.
						waitingAAC.fragments.add(new PacketFragment(body, 1, bodySize - 1));
						waitingAAC.byteCount += bodySize - 1;
						waitingAAC.frameCount++;

						if (waitingAAC.firstTimecode == -1)
						{
							waitingAAC.firstTimecode = originalTimecodeForPcr;
							waitingAAC.firstPcrTimecode = timecode;
						}
						waitingAAC.lastTimecode = originalTimecodeForPcr;
						waitingAAC.lastPcrTimecode = timecode;
					}
					else
					{
						break processPacket;
					}

					// Once mpegtsAudioGroupCount frames are queued (default 3), they go out
					// together as one PES stamped with the first frame's PTS.
					if (waitingAAC.frameCount >= mpegtsAudioGroupCount)
					{
						lastAudioTimecode = waitingAAC.firstTimecode;
						PacketFragment oFrag = null;

						// create pes
						long pts = waitingAAC.firstPcrTimecode;
						long dts = pts;
						boolean hasDts = false;
						boolean isPcrRequired = false;

						// Total bytes across all queued fragments, headers included; this is the
						// PES payload length.
						int packetSize = waitingAAC.byteCount;
						long pcrTimecode = waitingAAC.firstPcrTimecode;

						oFrag = waitingAAC.fragments.remove(0);
						int srcOffset = oFrag.getOffset();
						int srcLen = oFrag.getLen();
						byte[] srcBuffer = oFrag.getBuffer();
						int srcPtr = 0;

						boolean firstPacket = true;
						int copyCount = 0;

						// With no video codec known, the PCR rides on the audio PID, in the first
						// TS packet of this PES only.
						if (videoCodec == -1)
						{
							isPcrRequired = true;
							pcrTimecode = computePcrTimecode();
						}

						while (true)
						{
							boolean isPesStart = firstPacket;
							int tsPtr = 0;

							blockTimecode = dts;
							prepareBlock(outputStream, transportTrack, blockTimecode);
							rawBytesSent += TS_PACKETLEN;

							// ts header
							block[pptr + tsPtr++] = TS_SYNCBYTE;
							// 0x40 is the payload-unit-start bit, set only on the packet that
							// opens the PES; the 13-bit PID is split across two bytes.
							block[pptr + tsPtr++] = (byte)(((isPesStart ? 0x40 : 0x00) + ((audioPID >> 8) & 0x1F)));
							block[pptr + tsPtr++] = (byte)(audioPID & 0xFF);

							if (audioCCounter == -1)
								audioCCounter = 1;
							else
								audioCCounter += 1;

							// 0x10 marks payload present; the adaptation-field bit is ORed in
							// later when needed.
							block[pptr + tsPtr++] = (byte)(((audioCCounter & 0xF) + (1 << 4)));

							// The PES header is 9 bytes plus 5 for PTS, or 10 for PTS and DTS.
							// Audio always has PTS only, so it takes 14.
							int pesHeaderLen = 0;
							if (isPesStart)
								pesHeaderLen = 9 + (hasDts ? 10 : 5);

							// Example: the first packet of a 600-byte group leaves 188-4-14=170
							// payload bytes, and a short last piece is capped at what remains.
							int remainingBytes = TS_PACKETLEN - tsPtr - pesHeaderLen;
							if (remainingBytes > (packetSize - copyCount))
								remainingBytes = packetSize - copyCount;

							if (isPcrRequired)
							{

								// 0x20 flags an adaptation field. Its 8 bytes are the length byte,
								// the flags byte and the 6-byte PCR.
								block[pptr + 3] |= (1 << 5);
								int fillSize = 8; // adaption field length + flags + PCR

								int payloadLen = TS_PACKETLEN - tsPtr - pesHeaderLen - fillSize;
								if (payloadLen > (packetSize - copyCount))
									payloadLen = packetSize - copyCount;

								// Stuffing fills the gap when the payload is short. Example: a
								// 100-byte group gives 188-(4+100+14+8)=62 fill bytes and a length
								// byte of 7+62=69.
								int pcrRemain = TS_PACKETLEN - (tsPtr + payloadLen + pesHeaderLen + fillSize);
								if (pcrRemain < 0)
									pcrRemain = 0;
								block[pptr + tsPtr++] = (byte)((fillSize - 1 + pcrRemain) & 0xFF);

								// 0x10 is the PCR flag and 0x80 the discontinuity indicator.
								int pcrFlag = isFirstAudioPacket ? 0x90 : 0x10;
								block[pptr + tsPtr++] = (byte)pcrFlag;

								// The 90 kHz base shifted left 7 puts its 33 bits at the top of
								// bytes 3..7. Byte 4 keeps the base's lowest bit plus the six
								// reserved bits (0x7e), and the sixth PCR byte stays zero from the
								// fresh block.
								byte[] pcrByteArray = BufferUtils.longToByteArray(pcrTimecode * 90 << 7);
								block[pptr + tsPtr + 4] = (byte)((pcrByteArray[7] & 0x80) + 0x7e);
								block[pptr + tsPtr + 3] = (byte)(pcrByteArray[6] & 0xff);
								block[pptr + tsPtr + 2] = (byte)(pcrByteArray[5] & 0xff);
								block[pptr + tsPtr + 1] = (byte)(pcrByteArray[4] & 0xff);
								block[pptr + tsPtr + 0] = (byte)(pcrByteArray[3] & 0xff);

								tsPtr += 6;
								if (pcrRemain > 0)
								{
									System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + tsPtr, pcrRemain);
									tsPtr += pcrRemain;
								}

								// Payload space is recomputed after the adaptation field has taken
								// its bytes.
								remainingBytes = TS_PACKETLEN - tsPtr - pesHeaderLen;
								if (remainingBytes > (packetSize - copyCount))
									remainingBytes = packetSize - copyCount;
							}
							else if (tsPtr + remainingBytes + pesHeaderLen < TS_PACKETLEN)
							{
								// Without a PCR, a short payload is padded with an adaptation
								// field. Example: a 50-byte tail in a non-start packet gives
								// nexp=134, so a length byte of 133, a zero flags byte and 132
								// fill bytes. With nexp=1, a single zero length byte is enough.
								int nexp = TS_PACKETLEN - (tsPtr + remainingBytes + pesHeaderLen);
								block[pptr + 3] |= (1 << 5);
								if (nexp > 1)
								{
									int i = nexp - 1;
									block[pptr + tsPtr++] = (byte)(i & 0xFF);
									block[pptr + tsPtr++] = 0;
									i--;
									if (i > 0)
									{
										System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + tsPtr, i);
									}
									tsPtr += i;
								}
								else
								{
									block[pptr + tsPtr++] = 0;
								}
							}

							isPcrRequired = false;

							if (isPesStart)
							{
								// PES start code 00 00 01 followed by the stream id.
								block[pptr + tsPtr++] = 0;

								block[pptr + tsPtr++] = 0;

								block[pptr + tsPtr++] = 1;

								block[pptr + tsPtr++] = audioStreamID;

								int ptsDtsLen = hasDts ? 10 : 5;

								// pes packet length
								int pesLen = packetSize + ptsDtsLen + 3;
								// The length counts the bytes after the field: 3 header bytes, the
								// PTS and the payload, e.g. 600+5+3=608. Zero means unbounded.
								if (mpegtsAlwaysSendZeroPacketLen)
									pesLen = 0;
								BufferUtils.intToByteArray(pesLen, block, pptr + tsPtr, 2);
								tsPtr += 2;

								// 0x80 carries the required '10' marker bits; audio never sets the
								// data-alignment bit that video uses.
								int pesHeader5 = 0x80;
								block[pptr + tsPtr++] = (byte)pesHeader5;

								// PTS_DTS flags: 0x80 for PTS only, 0xC0 for both.
								int pesHeader6 = hasDts ? 0xC0 : 0x80;
								block[pptr + tsPtr++] = (byte)pesHeader6;

								// more headers to follow
								block[pptr + tsPtr++] = (byte)ptsDtsLen;

								// write pts
								block[pptr + tsPtr + 4] = (byte)((((pts & 0x7f) << 1) + 1));
								// The 33-bit PTS is packed into 5 bytes from the last byte
								// backwards (7, 8, 7, 8 and 3 bits), with marker bits and the
								// 0x20/0x30 prefix. Example: 90000 gives 21 00 05 BF 21.
								long v = pts >> 7;
								block[pptr + tsPtr + 3] = (byte)((v & 0xff) + 0);
								v = v >> 8;
								block[pptr + tsPtr + 2] = (byte)((((v & 0x7f) << 1) + 1));
								v = v >> 7;
								block[pptr + tsPtr + 1] = (byte)((v & 0xff) + 0);
								v = v >> 8;
								block[pptr + tsPtr + 0] = (byte)((((v & 0x07) << 1) + 1 + (hasDts ? 0x30 : 0x20)));
								tsPtr += 5;

								if (hasDts)
								{
									// write dts
									block[pptr + tsPtr + 4] = (byte)((((dts & 0x7f) << 1) + 1));
									// The DTS uses the same packing with prefix 0x10.
									long ndts = dts >> 7;
									block[pptr + tsPtr + 3] = (byte)((ndts & 0xff) + 0);
									ndts = ndts >> 8;
									block[pptr + tsPtr + 2] = (byte)((((ndts & 0x7f) << 1) + 1));
									ndts = ndts >> 7;
									block[pptr + tsPtr + 1] = (byte)((ndts & 0xff) + 0);
									ndts = ndts >> 8;
									block[pptr + tsPtr + 0] = (byte)((((ndts & 0x07) << 1) + 1 + (hasDts ? 0x10 : 0x20)));
									tsPtr += 5;
								}
							}

							// Fragments are consumed in order and may span TS packet boundaries,
							// so srcPtr tracks the position inside the current one.
							while (true)
							{
								int copyLen = remainingBytes;
								if (copyLen > (srcLen - srcPtr))
								{
									copyLen = srcLen - srcPtr;
								}
								System.arraycopy(srcBuffer, srcOffset + srcPtr, block, pptr + tsPtr, copyLen);
								srcPtr += copyLen;
								tsPtr += copyLen;
								copyCount += copyLen;
								remainingBytes -= copyLen;

								if (srcPtr >= srcLen)
								{
									srcPtr = 0;
									if (waitingAAC.fragments.size() > 0)
									{
										oFrag = waitingAAC.fragments.remove(0);
										srcOffset = oFrag.getOffset();
										srcLen = oFrag.getLen();
										srcBuffer = oFrag.getBuffer();
									}
								}

								// Stops when the TS packet is full or the whole group has been
								// copied.
								if (tsPtr < TS_PACKETLEN && copyCount < packetSize)
									continue;
								break;
							}

							firstPacket = false;
							isFirstAudioPacket = false;

							if (copyCount < packetSize)
								continue;
							break;
						}

						// Resets the queue so the next audio frame starts a new group.
						waitingAAC.clear();
					}
				}
				else if (amfPacketType == 9)
				{
					// Updated for every video packet, config packets included, so the PCR can
					// follow video.
					lastVideoTimecode = originalTimecodeForPcr;

					int videoCodec = FLVUtils.getVideoCodec(firstByte);

					byte[] body = amfPacket.getData();
					int bodySize = amfPacket.getSize();

					// Codec 7 is AVC. Second byte 0 holds the AVCC record at offset 5, after the
					// flags, type and 3-byte composition time; it is stored for SPS/PPS
					// reinsertion and the NAL length size.
					if (videoCodec == 7 && secondByte != 1)
					{
						if (secondByte == 0)
						{
							h264CodecConfigPart = H264Utils.breakApartAVCC(body, 5, bodySize - 5);
							h264CodecConfigInfo = H264Utils.decodeAVCC(body, 5);
						}
						break processPacket;
					}

					int compositionOffset = FLVUtils.getVideoTimecodeOffset(body);

					long tDTS = timecode;
					long tPTS;
					// PTS = (ms + composition offset) * 90. Example: 1000 ms with offset 80 gives
					// PTS 97200 against DTS 90000.
					if (compositionOffset == 0)
						tPTS = tDTS;
					else
					{
						// convert to 90khz
						tPTS = (originalTimecodeForPcr + compositionOffset) * 90;
					}

					boolean hasDts = compositionOffset != 0;

					// write nals
					List<PacketFragment> fragments = new ArrayList<PacketFragment>();
					// Every length-prefixed NAL is re-emitted behind this 4-byte start code 00 00
					// 00 01.
					byte[] bnal = new byte[4];
					bnal[3] = 0x01;
					int frameLen = 0;
					int frameCount = 0;
					int idx = 5;
					// The NAL length prefix size comes from the decoded config and falls back to
					// 4.
					int bBodySizeOffset = 4;
					if (h264CodecConfigInfo != null)
						bBodySizeOffset = h264CodecConfigInfo.nalUnitLen;
					boolean hasSPS = false;
					boolean hasPPS = false;
					boolean hasAUD = false;
					// Example with 4-byte prefixes: a length 20 at body[5..8] puts the data at
					// 9..28 and moves idx to 29.
					while (idx + bBodySizeOffset <= bodySize)
					{
						int nalLen = BufferUtils.byteArrayToInt(body, idx, bBodySizeOffset);
						int nalDataOffset = idx + bBodySizeOffset;
						idx = nalDataOffset + nalLen;
						// A zero or negative length, or one running past the body, ends parsing;
						// that NAL and anything after it are dropped.
						if (nalLen <= 0 || idx > bodySize)
							break;
						// The NAL type is the low 5 bits of the first data byte.
						int nt = body[nalDataOffset] & 0x1f;
						// 7: SPS, 8: PPS, 9: access unit delimiter
						if (nt == 7)
							hasSPS = true;
						else if (nt == 8)
							hasPPS = true;
						else if (nt == 9)
							hasAUD = true;

						fragments.add(new PacketFragment(bnal, 0, bnal.length));
						fragments.add(new PacketFragment(body, nalDataOffset, nalLen));
						frameLen += nalLen + bnal.length;
						frameCount++;
						if (idx >= bodySize)
							break;
					}

					// FLV frame type 1 is a keyframe and 3 a disposable frame.
					int frameType = FLVUtils.getFrameType(firstByte);

					int frameIdx = 0;

					// Access Unit Delimiter
					if (!hasAUD)
					{
						if (!hasAUD)
						{
							// Prepends an access unit delimiter (00 00 00 01 09 plus one byte).
							// That byte holds primary_pic_type in the top 3 bits plus a stop bit:
							// 0x10 is type 0 for keyframes, 0x50 is type 2 for disposable frames,
							// and 0x30 is type 1 otherwise.
							byte[] frame = new byte[6];
							frame[3] = 0x01;
							frame[4] = 0x09;
							if (frameType == 1)
								frame[5] = 0x10;
							else if (frameType == 3)
								frame[5] = 0x50;
							else
								frame[5] = 0x30;
							fragments.add(frameIdx, new PacketFragment(frame, 0, frame.length));
							frameIdx++;
							frameLen += frame.length;
							frameCount += 1;
							hasAUD = true;
						}
					}
					else
						frameIdx += 2;

					// Keyframes missing SPS or PPS get them from the stored config right after the
					// delimiter, so a decoder can start at any keyframe.
					if (frameType == 1 && !(hasSPS && hasPPS))
					{
						if (frameType == 1 && !hasSPS)
						{
							if (h264CodecConfigPart != null && h264CodecConfigPart.sps != null)
							{
								bnal = new byte[4];
								bnal[3] = 0x01;
								fragments.add(frameIdx, new PacketFragment(bnal, 0, bnal.length));
								frameIdx++;
								fragments.add(frameIdx, new PacketFragment(h264CodecConfigPart.sps, 0, h264CodecConfigPart.sps.length));
								frameIdx++;
								frameLen += h264CodecConfigPart.sps.length + bnal.length;
								frameCount += 1;
								hasSPS = true;
							}
						}
						else
							frameIdx += 2;
						if (frameType == 1 && !hasPPS)
						{

							// All PPSs
							if (h264CodecConfigPart != null && h264CodecConfigPart.ppss != null)
							{
								// Each stored PPS is inserted with its own start code.
								for (byte[] pps : h264CodecConfigPart.ppss)
								{
									bnal = new byte[4];
									bnal[3] = 0x01;
									fragments.add(frameIdx, new PacketFragment(bnal, 0, bnal.length));
									frameIdx++;
									fragments.add(frameIdx, new PacketFragment(pps, 0, pps.length));
									frameIdx++;
									frameLen += pps.length + bnal.length;
									frameCount += 1;
									hasPPS = true;
								}
							}
						}
						else
							frameIdx += 2;
					}

					// Without any NAL or inserted unit, no video TS packets are written.
					if (frameCount > 0)
					{
						PacketFragment oFrag = fragments.remove(0);
						int srcOffset = oFrag.getOffset();
						int srcLen = oFrag.getLen();
						byte[] srcBuffer = oFrag.getBuffer();
						int srcPtr = 0;

						// write as few or as much as we can into each PES
						int pesCount = 0;
						int copyCount = 0;

						// Set the PCR
						long pcrTimecode = computePcrTimecode();

						// 65522+10+3=65535 keeps the 16-bit PES length field from overflowing;
						// zero-length mode lifts the cap.
						int srcMaxSize = 65522;
						if (mpegtsAlwaysSendZeroPacketLen)
							srcMaxSize = Integer.MAX_VALUE;

						while (true)
						{
							boolean firstPacket = true;
							boolean isPcrRequired = true;
							int pesCopyCount = 0;
							// Example: a 100000-byte frame becomes a 65522-byte PES followed by a
							// 34478-byte PES.
							int pesPayloadLen = frameLen - copyCount;
							if (pesPayloadLen > srcMaxSize)
								pesPayloadLen = srcMaxSize;
							pesCount++;

							while (true)
							{
								boolean isPesStart = firstPacket;
								int tsPtr = 0;

								blockTimecode = timecode;
								prepareBlock(outputStream, transportTrack, blockTimecode);
								rawBytesSent += TS_PACKETLEN;

								// ts header
								block[pptr + tsPtr++] = TS_SYNCBYTE;
								block[pptr + tsPtr++] = (byte)(((isPesStart ? 0x40 : 0x00) + ((videoPID >> 8) & 0x1F)));
								block[pptr + tsPtr++] = (byte)(videoPID & 0xFF);

								if (videoCCounter == -1)
									videoCCounter = 1;
								else
									videoCCounter += 1;

								block[pptr + tsPtr++] = (byte)(((videoCCounter & 0xF) + (1 << 4)));

								int pesHeaderLen = 0;
								if (isPesStart)
									pesHeaderLen = 9 + (hasDts ? 10 : 5);

								int remainingBytes = TS_PACKETLEN - tsPtr - pesHeaderLen;
								if (remainingBytes > (pesPayloadLen - pesCopyCount))
									remainingBytes = pesPayloadLen - pesCopyCount;

								if (isPcrRequired)
								{
									block[pptr + 3] |= (1 << 5);
									int pcrFieldSize = 8; // adaption field length + flags + PCR

									int payloadLen = TS_PACKETLEN - tsPtr - pesHeaderLen - pcrFieldSize;
									if (payloadLen > (pesPayloadLen - pesCopyCount))
										payloadLen = pesPayloadLen - pesCopyCount;

									int pcrRemain = 0;
									// Stuffing is added only when the payload leaves part of the
									// packet empty.
									if (tsPtr + payloadLen + pesHeaderLen + pcrFieldSize < TS_PACKETLEN)
										pcrRemain = TS_PACKETLEN - (tsPtr + payloadLen + pesHeaderLen + pcrFieldSize);
									block[pptr + tsPtr++] = (byte)((pcrFieldSize - 1 + pcrRemain) & 0xFF);

									// Adds 0x40, the random-access indicator, on keyframes.
									int pcrFlag = (isFirstVideoPacket ? 0x90 : 0x10) + (frameType == 1 ? 0x40 : 0x00);
									block[pptr + tsPtr++] = (byte)(pcrFlag);

									byte[] pcrByteArray = BufferUtils.longToByteArray(pcrTimecode * 90 << 7);
									block[pptr + tsPtr + 4] = (byte)((pcrByteArray[7] & 0x80) + 0x7e);
									block[pptr + tsPtr + 3] = (byte)(pcrByteArray[6] & 0xff);
									block[pptr + tsPtr + 2] = (byte)(pcrByteArray[5] & 0xff);
									block[pptr + tsPtr + 1] = (byte)(pcrByteArray[4] & 0xff);
									block[pptr + tsPtr + 0] = (byte)(pcrByteArray[3] & 0xff);

									tsPtr += 6;
									if (pcrRemain > 0)
									{
										System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + tsPtr, pcrRemain);
										tsPtr += pcrRemain;
									}

									remainingBytes = TS_PACKETLEN - tsPtr - pesHeaderLen;
									if (remainingBytes > (pesPayloadLen - pesCopyCount))
										remainingBytes = pesPayloadLen - pesCopyCount;
								}
								else if (tsPtr + remainingBytes + pesHeaderLen < TS_PACKETLEN)
								{
									int nexp = TS_PACKETLEN - (tsPtr + remainingBytes + pesHeaderLen);
									block[pptr + 3] |= (1 << 5);
									if (nexp > 1)
									{
										int i = nexp - 1;
										block[pptr + tsPtr++] = (byte)(i & 0xFF);
										block[pptr + tsPtr++] = 0;
										i--;
										if (i > 0)
										{
											System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + tsPtr, i);
										}
										tsPtr += i;
									}
									else
									{
										block[pptr + tsPtr++] = 0;
									}
								}

								isPcrRequired = false;

								if (isPesStart)
								{
									block[pptr + tsPtr++] = 0;

									block[pptr + tsPtr++] = 0;

									block[pptr + tsPtr++] = 1;

									block[pptr + tsPtr++] = videoStreamID;

									int ptsDtsLen = hasDts ? 10 : 5;

									// pes packet length
									int pesLen = pesPayloadLen + ptsDtsLen + 3;
									if (mpegtsAlwaysSendZeroPacketLen)
										pesLen = 0;
									if (pesLen >= 65536)
										System.out.println(FileChunk.startsWith(13 - -23, "") + pesLen);
									BufferUtils.intToByteArray(pesLen, block, pptr + tsPtr, 2);
									tsPtr += 2;

									// 0x84 sets the data-alignment bit on the first PES of the
									// frame only; continuation PES packets use 0x80.
									int pesHeader5 = 0x84;
									if (pesCount > 1)
										pesHeader5 = 0x80;
									block[pptr + tsPtr++] = (byte)pesHeader5;

									int pesHeader6 = hasDts ? 0xC0 : 0x80;
									block[pptr + tsPtr++] = (byte)pesHeader6;

									// more headers to follow
									block[pptr + tsPtr++] = (byte)ptsDtsLen;

									// write pts

									block[pptr + tsPtr + 4] = (byte)((((tPTS & 0x7f) << 1) + 1));
									long v = tPTS >> 7;
									block[pptr + tsPtr + 3] = (byte)((v & 0xff) + 0);
									v = v >> 8;
									block[pptr + tsPtr + 2] = (byte)((((v & 0x7f) << 1) + 1));
									v = v >> 7;
									block[pptr + tsPtr + 1] = (byte)((v & 0xff) + 0);
									v = v >> 8;
									block[pptr + tsPtr + 0] = (byte)((((v & 0x07) << 1) + 1 + (hasDts ? 0x30 : 0x20)));
									tsPtr += 5;

									if (hasDts)
									{
										// write dts

										block[pptr + tsPtr + 4] = (byte)((((tDTS & 0x7f) << 1) + 1));
										long ndts = tDTS >> 7;
										block[pptr + tsPtr + 3] = (byte)((ndts & 0xff) + 0);
										ndts = ndts >> 8;
										block[pptr + tsPtr + 2] = (byte)((((ndts & 0x7f) << 1) + 1));
										ndts = ndts >> 7;
										block[pptr + tsPtr + 1] = (byte)((ndts & 0xff) + 0);
										ndts = ndts >> 8;
										block[pptr + tsPtr + 0] = (byte)((((ndts & 0x07) << 1) + 1 + (hasDts ? 0x10 : 0x20)));
										tsPtr += 5;
									}
								}

								while (true)
								{
									int copyLen = remainingBytes;
									if (copyLen > (srcLen - srcPtr))
									{
										copyLen = srcLen - srcPtr;
									}
									System.arraycopy(srcBuffer, srcOffset + srcPtr, block, pptr + tsPtr, copyLen);
									srcPtr += copyLen;
									tsPtr += copyLen;
									copyCount += copyLen;
									remainingBytes -= copyLen;
									pesCopyCount += copyLen;

									if (srcPtr >= srcLen)
									{
										srcPtr = 0;
										if (fragments.size() > 0)
										{
											oFrag = fragments.remove(0);
											srcOffset = oFrag.getOffset();
											srcLen = oFrag.getLen();
											srcBuffer = oFrag.getBuffer();
										}
									}

									// The inner copy stops when the TS packet is full, the current
									// PES is full, or the whole frame has been copied.
									if (tsPtr < TS_PACKETLEN && pesCopyCount < pesPayloadLen && copyCount < frameLen)
										continue;
									break;
								}

								firstPacket = false;
								isFirstVideoPacket = false;

								if (pesCopyCount < pesPayloadLen && copyCount < frameLen)
									continue;
								break;
							}

							// Starts another PES, with a new PCR and header, until the whole frame
							// is copied.
							if (copyCount < frameLen)
								continue;
							break;
						}
					}
				}
			}
		}

		// When flushing per packet, the block goes out now, with the RTP marker bit set for video.
		// Otherwise blocks are sent only when full.
		if (transportTrack != null && rawBytesSent > 0 && mpegtsFlushEveryPacket)
			flushBlock(outputStream, transportTrack, false, blockTimecode, amfPacketType == 9);
		return rawBytesSent;
	}

	/**
	 * Sends nothing and returns 0; a partly filled block waits until later packets fill it.
	 */
	@Override
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack track)
	{
		return 0;
	}

	/**
	 * Records the codec ids used for the PMT stream types, keyed on the type of the first packet.
	 * For AAC, the object type is also taken from the audio config.
	 */
	@Override
	public void extractStreamInfo(RTPTrack track, AMFPacket videoConfig, AMFPacket audioConfig)
	{
		if (videoConfig != null)
		{
			if (videoConfig.getType() == 8)
			{
				audioCodec = FLVUtils.getAudioCodec(videoConfig);
				if (audioCodec == 10 && audioConfig != null && audioConfig.getSize() > 2)
				{
					byte[] body = audioConfig.getData();
					if (body != null)
					{
						AACFrame frame = AACUtils.decodeAACCodecConfig(body, 2);
						if (frame != null)
							this.audioObjectType = frame.getProfileObjectType();
					}
				}
			}
			else if (videoConfig.getType() == 9)
				videoCodec = FLVUtils.getVideoCodec(videoConfig);
		}
	}

	/**
	 * Builds the SDP text from sdpTypeId and the 90 kHz clock. If appending throws, the error is
	 * logged and the string built so far is used.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket videoConfig, AMFPacket audioConfig, int packetQueueLen, int bufferTime)
	{
		StringBuffer sdpStr = new StringBuffer();
		// Matches the timecode*90 conversion applied to all TS timestamps.
		int timescale = 90000;
		try
		{
			sdpStr.append(Base64.replace("", 539 / 113) + sdpTypeId + FileChunk.startsWith(-36 - -39, "") + timescale + Base64.replace("", 43 * 61));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.startsWith(-61 - -41, "") + e.toString());
		}
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpStr.toString());
		describeInfo.setTimescale(timescale);
		describeInfo.setSDPTypeId(sdpTypeId);
		return describeInfo;
	}
}
