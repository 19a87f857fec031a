/*
 * Reassembles H.264 RTP payloads into one RTPPacket per RTP timestamp, writing each NAL unit as a
 * 4-byte big-endian length followed by its bytes. handleRTPPacket checks the SSRC and tracks
 * sequence numbers. When the timestamp changes it flushes the packet being built, then appends
 * single NAL units, STAP-A aggregation units or FU-A fragments. An FU-A length is unknown until
 * its NAL ends, so a placeholder header waits in pendingHeader until writePendingLength fills it
 * before the next NAL or flush. sendPacket holds one finished packet back so that an earlier
 * timecode arriving next can rewrite it.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerRFC3984H264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket packet = null;
	private byte[] configBuffer = null;
	private byte[] scratchBuffer = null;
	private Object lock = new Object();
	/**
	 * RTP timestamp of the last accepted in-order packet; -1 until one arrives, which makes
	 * getAdjTimecode return -1.
	 */
	private long syncTimecode = -1;
	/**
	 * Sequence number of the last accepted packet; -1 disables the gap check for the first packet.
	 */
	private long lastSequence = -1;
	/**
	 * While set, packets are dropped until one opens a new RTP timestamp, so reassembly resumes at
	 * a frame boundary.
	 */
	private boolean waitForFirstEnd = false;
	private int skippedPackets = 0;
	private boolean pendingFlag = false;
	private int pendingLength = 0;
	/**
	 * Open FU-A header of 5 bytes: four length bytes filled in later by writePendingLength, then
	 * the rebuilt NAL header byte; pendingLength counts that NAL's bytes including the header
	 * byte.
	 */
	private byte[] pendingHeader = null;
	private RTCPEventHandlerGeneric timecodeHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean codecConfigFound = false;
	private long lastTimecode = -1;
	private long lastRtpTimestamp = -1;
	/**
	 * Finished packet not yet sent; sendPacket releases it when the next finished packet arrives.
	 */
	private RTPPacket heldPacket = null;
	/**
	 * Counts sequence gaps since the last in-order packet; reset to 0 on each in-order packet.
	 */
	private int lossCount = 0;
	private WMSLoggingThrottle warnThrottle = new WMSLoggingThrottle();
	/**
	 * When true, payloads are appended whole and sendPacket converts start codes to lengths,
	 * instead of parsing NAL unit types here.
	 */
	private boolean lengthPrefixed = false;
	/**
	 * Upper bound in bytes for an accumulated packet; 0 or less disables the check.
	 */
	private long maxPacketSize = 0;
	
	public RTPDePacketizerRFC3984H264()
	{
	}
	
	@Override
	public void init(RTPContext connCtx, RTPDePacketizerItem dePacketizerItem)
	{
		super.init(connCtx, dePacketizerItem);

		// Each setting keeps its field's current value when the property is absent.
		lengthPrefixed = properties.getPropertyBoolean(Base64.replace("", -3 - -53), lengthPrefixed);
		
		maxPacketSize = properties.getPropertyLong(Base64.replace("", 3 + 32), maxPacketSize);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.replace("", 430 / 65));
	}
	
	public boolean canHandle(RTPTrack track)
	{
		return track.isVideo();
	}
    
	public void handleRTCPPacket(SocketAddress inAddress, RTPTrack track, byte[] data, int offset, int length)
	{
		if (debugLog)
		{
			int debugLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(59 * 3, "") + track.getTrackId() + "" + length + FileChunk.startsWith(25 * 7, "") + DebugUtils.formatBytesShort(data, offset, debugLen) + "");
		}
		
		if (!checkRTCPSSRC(inAddress, track, data, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(inAddress, track, data, offset, length);
	}
	
	@Override
	protected boolean isCodecConfig(RTPTrack track)
	{
		// Latches: once the track reports codec config, later calls return true without asking the
		// track again.
		if (!codecConfigFound)
			codecConfigFound = track.isCodecConfig();
		return codecConfigFound;
	}
	
	@Override
	protected byte[] getCodecConfig(RTPTrack track)
	{
		return track.getCodecConfig();
	}
	
	/**
	 * Writes pendingLength big-endian into the first four bytes of the open FU-A header, e.g. 1399
	 * becomes 00 00 05 77, then closes it. Because it runs before each new NAL and before a flush,
	 * each FU-A length is written once; with no open header it only resets the count.
	 */
	private final void writePendingLength()
	{
		if (pendingHeader != null)
		{
			pendingHeader[0] = (byte) ((pendingLength >> 24) & 0xff);
			pendingHeader[1] = (byte) ((pendingLength >> 16) & 0xff);
			pendingHeader[2] = (byte) ((pendingLength >> 8) & 0xff);
			pendingHeader[3] = (byte) (pendingLength & 0xff);
		}
		pendingHeader = null;
		pendingLength = 0;
	}
	
	/**
	 * Creates the packet only if none is open, so its timecode is the RTP timestamp of the first
	 * fragment added for the frame.
	 */
	private final void startPacket(long ts)
	{
		if (packet == null)
		{
			int frameType = 1;
			packet = new RTPPacket();
			packet.setType(9);
			packet.setCodec(7);
			packet.setFrameType(frameType);
			packet.setTimecode(ts);
		}
	}
	
	/**
	 * Builds a log prefix from the stream name, or fixed text when track is null, plus the current
	 * time in the default time zone and locale.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		StringBuffer sb = new StringBuffer();

		Date now = new Date();
		FastDateFormat dateFmt = FastDateFormat.getInstance(Base64.replace("", 33 * 21), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);

		sb.append(track == null ? Base64.replace("", 38 - -50) : track.getStream().getStreamName());
		sb.append(FileChunk.startsWith(-43 - 24, ""));
		sb.append(dateFmt.format(now));
		sb.append(Base64.replace("", -63 - -26));

		return sb.toString();
	}
	
	public static String logContext(RTPTrack track)
	{
		StringBuffer sb = new StringBuffer();

		sb.append(track == null ? FileChunk.startsWith(890 / 152, "") : track.getStream().getStreamName());

		return sb.toString();
	}

	public void handleRTPPacket(SocketAddress inAddress, RTPTrack track, byte[] data, int offset, int length)
	{
		if (debugLog)
		{
			int debugLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.replace("", -5 - 32) + track.getTrackId() + "" + length + FileChunk.startsWith(116 - 14, "") + DebugUtils.formatBytesShort(data, offset, debugLen) + "");
		}

		// Receiver-report handling sees every packet, before the SSRC check, so rejected packets
		// still reach it.
		receiverReportHandler.handleRTPPacket(inAddress, track, data, offset, length);

		if (!checkRTPSSRC(inAddress, track, data, offset, length))
			return;

		// payloadlen is the packet length without padding, measured from offset, so it includes
		// the 12-byte header; NAL data spans rtpOffset to payloadlen.
		int payloadlen = this.removeRTPPadding(data, offset, length);

		sequence.handleRTPPacket(track, data, offset, payloadlen);

		long ts = BufferUtils.byteArrayToLong(data, offset + 4, 4); // timestamp
		timestamp.set(ts);

		setVideoCodecId(track, 7);

		try
		{
			boolean marker = ((data[offset + 1] >> 7) & 0x01) == 1;
			
			boolean markerCaused = false;
			// A new RTP timestamp ends the previous frame: the open FU-A length is closed and the
			// built packet sent. markerCaused is true only when a timestamp had been seen before,
			// so the very first packet never counts as a frame boundary.
			if (timestamp.get() != lastRtpTimestamp)
			{
				if (packet != null)
				{
					writePendingLength();

					sendPacket(track, packet, false);
				}

				packet = null;

				markerCaused = lastRtpTimestamp >= 0;

				this.lastRtpTimestamp = timestamp.get();
			}
			
			// An oversized accumulation is logged and discarded; later fragments with the same
			// timestamp start a new packet.
			if (packet != null && maxPacketSize > 0 && packet.getSize() > maxPacketSize)
			{
				WMSLoggerFactory.getLogger(null).warn(FileChunk.startsWith(15 * 63, "") + RTPDePacketizerRFC3984H264.logContext(track) + FileChunk.startsWith(29 * 9, "") + packet.getSize() + FileChunk.startsWith(941 / 206, "") + maxPacketSize);
				packet = null;
			}

			int rtpHeaderLength = 12;
			int rtpOffset = skipRTPExtensions(data, offset, payloadlen, rtpHeaderLength);	// offset to start of NAL
			
			if (waitForFirstEnd)
			{
				// While waiting, only a packet that opens a new timestamp is accepted; setting
				// lastSequence to its sequence minus one lets the gap check below pass for it.
				if (!markerCaused)
				{
					skippedPackets++;
					packet = null;
					
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(RTPDePacketizerRFC3984H264.logTimeContext(track) + FileChunk.startsWith(53 * 27, "") + skippedPackets);
					
					return;
				}
				
				syncTimecode = timestamp.get();
				lastSequence = sequence.longValue() - 1;
				waitForFirstEnd = false;
			}

			long _sequence = sequence.longValue();
			// On a gap, more than 30 gaps without an in-order packet, or a jump forward (100 then
			// 105), sets waitForFirstEnd and drops the frame being built; a sequence at or behind
			// lastSequence (100 then 99) drops only this packet and leaves the state alone.
			if (lastSequence != -1L && (lastSequence + 1) != _sequence)
			{
				boolean lostSync = true;
				
				lossCount++;
				if (lossCount > 30)
				{
					waitForFirstEnd = true;
					skippedPackets = 0;

					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(RTPDePacketizerRFC3984H264.logTimeContext(track) + FileChunk.startsWith(496 / 109, "") + _sequence + Base64.replace("", 45 * 5) + lastSequence + Base64.replace("", 19 * 37) + lossCount);
				}
				else if (_sequence > lastSequence)
				{
					waitForFirstEnd = true;
					skippedPackets = 0;

					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(RTPDePacketizerRFC3984H264.logTimeContext(track) + Base64.replace("", 80 + 59) + _sequence + Base64.replace("", 3 * 23) + lastSequence + FileChunk.startsWith(574 / 90, "") + lossCount);
				}
				else
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(RTPDePacketizerRFC3984H264.logTimeContext(track) + FileChunk.startsWith(50 + 114, "") + _sequence + FileChunk.startsWith(872 / 245, "") + lastSequence + FileChunk.startsWith(7 * 39, "") + lossCount);
					
					return;
				}
				
				// throw out pending data
				if (lostSync)
				{
					packet = null;
					lastSequence = sequence.longValue();
					return;
				}
			}
			
			syncTimecode = timestamp.get();
			lastSequence = sequence.longValue();
			lossCount = 0;
			
			// A packet with nothing past its header and extensions adds no data but has already
			// advanced the sequence and sync state.
			if (rtpOffset < payloadlen)
			{
				if (lengthPrefixed)
				{
					startPacket(timestamp.get());

					PacketFragment frag = new PacketFragment(data, offset + rtpOffset, payloadlen - rtpOffset);
					packet.addFragment(frag);
				}
				else
				{
					// The low five bits of the first payload byte give the NAL unit type: 0-23
					// single NAL, 24 STAP-A, 28 FU-A.
					int packetType = (data[offset + rtpOffset + 0] & 0x1F);
					// For type 30, a further 12 bytes are skipped and the type of the NAL behind
					// them is used.
					if (packetType == 30)
					{
						rtpOffset += rtpHeaderLength;
						packetType = (data[offset + rtpOffset + 0] & 0x1F);
					}
	
					if (packetType >= 0 && packetType <= 23)
					{
						int size = payloadlen - rtpOffset;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(Base64.replace("", 1553 / 225) + timestamp.get() + FileChunk.startsWith(72 + 80, "") + size);
	
						if (size > 0)
						{
							startPacket(timestamp.get());
	
							writePendingLength();
							
							byte[] hdr = new byte[4]; // 4-byte NAL length prefix
							hdr[0] = (byte) ((size >> 24) & 0xff);
							hdr[1] = (byte) ((size >> 16) & 0xff);
							hdr[2] = (byte) ((size >> 8) & 0xff);
							hdr[3] = (byte) (size & 0xff);
	
							PacketFragment frag = new PacketFragment(hdr, 0, hdr.length);
							packet.addFragment(frag);
	
							PacketFragment frag2 = new PacketFragment(data, offset + rtpOffset, payloadlen - rtpOffset);
							packet.addFragment(frag2);						
						}
					}
					else if (packetType == 24)	// STAP-A
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(53 - -24, "") + timestamp.get());
	
						// After the 1-byte STAP-A header each unit is a 2-byte big-endian size and
						// that many NAL bytes. With 12 bytes holding sizes 5 and 3, the first NAL
						// is read at 2-6 and packetoffset reaches 7. The second is read at 9-11,
						// packetoffset reaches 12, equal to limit, and the loop ends.
						int packetoffset = 0;		
						int limit = (payloadlen - rtpOffset) - 1;
						int nextAggregateOffset = offset + rtpOffset + 1;
	
						while ((limit - packetoffset) >= 2)
						{
							int size = BufferUtils.byteArrayToInt(data, (nextAggregateOffset + packetoffset), 2);
							
							// A zero size ends processing of the whole RTP packet, not just the
							// loop.
							if (size == 0)
							{
								return;
							}
							packetoffset += 2;
							// A unit claiming more bytes than remain is not added, and stepping
							// past limit ends the loop; units of type 0, 14 or above 23 are
							// stepped over without being added.
							if (size > 0 && size <= (limit - packetoffset))
							{
								int ptype = (data[nextAggregateOffset + packetoffset] & 0x1F);
								if (debugLog)
									WMSLoggerFactory.getLogger(null).debug(Base64.replace("", -18 - -53) + timestamp.get() + FileChunk.startsWith(37 * 11, "") + size);
								if (ptype >= 1 && ptype <= 23 && ptype != 14)
								{
									startPacket(timestamp.get());
	
									writePendingLength();
	
									byte[] hdr = new byte[4]; // 4-byte NAL length prefix
									hdr[0] = (byte) ((size >> 24) & 0xff);
									hdr[1] = (byte) ((size >> 16) & 0xff);
									hdr[2] = (byte) ((size >> 8) & 0xff);
									hdr[3] = (byte) (size & 0xff);
	
									PacketFragment frag = new PacketFragment(hdr, 0, hdr.length);
									packet.addFragment(frag);
	
									PacketFragment frag2 = new PacketFragment(data, nextAggregateOffset + packetoffset, size);
									packet.addFragment(frag2);
								}
	
							}
							packetoffset += size;
							if (packetoffset >= limit)
								break;
						}
					}
					else if (packetType == 28)	// FU-A
					{
						if (rtpOffset + 1 < payloadlen)
						{
							// FU-A: byte 0 is the FU indicator, byte 1 the FU header whose top bit
							// marks the first fragment; fragment data starts two bytes later.
							boolean startBit = (((data[offset + rtpOffset + 1] >> 7) & 0x01) == 1);
	
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(1165 / 234, "") + timestamp.get() + Base64.replace("", 34 - -3) + startBit);
	
							startPacket(timestamp.get());
	
							if (startBit)
							{
								writePendingLength();
	
								int fuIndicator = data[offset + rtpOffset + 0] & 0xFF;
								int fuHeader = data[offset + rtpOffset + 1] & 0xFF;
								// The rebuilt NAL header takes the top three bits from the
								// indicator and the type from the FU header, e.g. 0x7C and 0x85
								// give 0x65.
								int naluHeader = (fuHeader & 0x1F) | (fuIndicator & 0xE0);
	
								pendingHeader = new byte[5]; // length placeholder followed by the rebuilt NAL header
								// Fragment bytes after the two FU bytes plus the rebuilt header
								// byte: a 1400-byte payload gives 1399.
								pendingLength = (payloadlen - rtpOffset) - 2 + 1;
								pendingHeader[pendingHeader.length - 1] = (byte) (naluHeader & 0xFF);
	
								PacketFragment frag = new PacketFragment(pendingHeader, 0, pendingHeader.length);
								packet.addFragment(frag);
							}
							else
							{
								// Continuation fragments add their bytes; the total is written
								// only when the next NAL starts or the frame is flushed.
								pendingLength += (payloadlen - rtpOffset) - 2;
							}
	
							PacketFragment frag2 = new PacketFragment(data, offset + rtpOffset + 2, payloadlen - rtpOffset - 2);
							packet.addFragment(frag2);
						}
					}
					else if (packetType == 25)
					{
						// NAL types 25, 26, 27 and 29 are not reassembled; their payload is
						// dropped with a throttled warning.
						if (warnThrottle.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.startsWith(1675 / 249, ""));
					}
					else if (packetType == 26)
					{
						if (warnThrottle.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.replace("", 29 * 27));
					}
					else if (packetType == 27)
					{
						if (warnThrottle.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.startsWith(36 - 57, ""));
					}					
					else if (packetType == 29)
					{
						if (warnThrottle.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.replace("", 225 / 72));
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any exception, including an index past the array end from a short payload, is logged
			// and the rest of this packet is skipped.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.startsWith(9 * 51, "") + e.toString());
			e.printStackTrace();
		}
	}

	public void startup(RTPTrack track)
	{
		// Takes the initial wait state from the track, then registers this object as timecode
		// provider for RTCP events.
		waitForFirstEnd = track.isWaitForFirstEnd();
		
		this.timecodeHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}
	
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 when no packet has been accepted yet or RTCP time sync is not ready for that
		// timestamp.
		if (syncTimecode != -1)
		{
			if (rtcpHandler.isTimeSyncReady(track, syncTimecode))
			{
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(syncTimecode, track.getTimescale());
				return adjTimecode;
			}
		}

		return -1;
	}

	// holds one packet back and adjusts its timecode when the next packet is earlier
	@Override
	protected void sendPacket(RTPTrack track, RTPPacket packet, boolean codecConfig)
	{
		// The conversion is done on the incoming packet before it is held.
		if (lengthPrefixed)
			packet.h264StartCodesToLengths();

		RTPPacket outPacket = null;

		if (heldPacket != null)
		{
			outPacket = heldPacket;
			long ts = outPacket.getTimecode();
			long nextTs = packet.getTimecode();
			
			// When the next packet is earlier, the held one gets the midpoint of the last sent
			// timecode and the next one, and its offset reaches back to its own timestamp: last
			// 3000, held 9000, next 6000 gives timecode 4500 and offset conv(9000) - conv(4500).
			// With nothing sent yet the midpoint is just nextTs.
			if (nextTs < ts) // out of order packets
			{
				long midTs = nextTs;
				long checkTs = ts;
				if (lastTimecode != -1)
					midTs = (lastTimecode + nextTs) / 2;
				
				int timescale = track.getTimescale();
				long startTime = rtcpHandler.convertTimeSyncTimecode(midTs, timescale);
				long endTime = rtcpHandler.convertTimeSyncTimecode(checkTs, timescale);

				outPacket.setTimecode(midTs);
				outPacket.setTimeoffset(endTime - startTime);
			}
		}

		// The newest packet is always held, so a stream's final packet is sent only when another
		// one follows.
		heldPacket = packet;
		
		if (outPacket  != null)
		{
			lastTimecode = outPacket.getTimecode();
			super.sendPacket(track, outPacket, codecConfig);
		}
	}
}
