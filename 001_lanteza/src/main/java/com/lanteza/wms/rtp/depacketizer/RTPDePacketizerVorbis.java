/*
 * Turns incoming audio RTP packets into whole frames. handleRTPPacket strips padding, stores the
 * 32-bit RTP timestamp and skips the fixed header and extensions. It then drops one header byte
 * and adds the rest of the payload as a fragment to a pending RTPPacket, which is sent once a
 * packet with the marker bit set arrives. lastSeqNumber checks that each packet follows the one
 * before; on a forward jump, or more than 30 packets in a row out of order, the frame is dropped
 * and nothing is built until the next marker. startup arms that wait and registers the RTCP
 * timecode listener; getAdjTimecode converts the last in-order timestamp once RTCP time sync is
 * ready.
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

public class RTPDePacketizerVorbis extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final int FLAGS_ISFIRST = 0x80;
	public static final int FLAGS_ISLAST = 0x40;
	public static final int FLAGS_ISKEY = 0x01;

	private RTPSequence sequence = new RTPSequence();
	private RTPPacket pendingPacket = null;
	private byte[] cacheA = null;
	private byte[] cacheB = null;
	private Object lock = new Object();
	/**
	 * RTP timestamp of the last packet accepted in order, or after a marker while waiting; -1
	 * until then, which makes getAdjTimecode return -1.
	 */
	private long syncTimecode = -1;
	/**
	 * -1 means no packet seen yet, so the first packet counts as in order whatever its sequence
	 * number.
	 */
	private long lastSeqNumber = -1;
	/**
	 * While true, packets are counted and thrown away until one carries the marker bit, so
	 * assembly restarts on a frame boundary.
	 */
	private boolean waitingForStart = false;
	private int packetCount = 0;
	private boolean sequenceValid = false;
	private int counter = 0;
	private byte[] buffer = null;
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean enabled = false;
	private long lastTimecode = -1;
	private long baseTimecode = -1;
	private RTPPacket spareRtpPacket = null;
	/**
	 * Packets in a row that broke sequence; it is reset to zero by the next in-order packet.
	 */
	private int lostCount = 0;
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();

	public RTPDePacketizerVorbis()
	{
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.replace("", 845 / 126));
	}

	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null)
			{
				return sampleType.toLowerCase().startsWith(Base64.replace("", 113 - 91));
			}
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress srcAddr, RTPTrack track, byte buffer[], int offset, int size)
	{
		if (debugLog)
		{
			int len = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(50 - 3, "") + track.getTrackId() + "" + size + Base64.replace("", 57 * 15) + DebugUtils.formatBytesShort(buffer, offset, len) + "");
		}

		if (!checkRTCPSSRC(srcAddr, track, buffer, offset, size))
			return;

		rtcpHandler.handleRTCPPacket(srcAddr, track, buffer, offset, size);
	}

	/**
	 * Creates the pending packet only when none exists, so a frame keeps the timecode of its first
	 * fragment; later fragments do not change it.
	 */
	private final void startPacket(long timecode)
	{
		if (pendingPacket == null)
		{
			pendingPacket = new RTPPacket();
			pendingPacket.setType(8);
			pendingPacket.setCodec(9);
			pendingPacket.setTimecode(timecode);
		}
	}

	/**
	 * Log prefix built from the stream name, or a fixed text when track is null, plus the current
	 * time in the system default time zone and locale.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		String sep = "";
		Date date = new Date();
		FastDateFormat df = FastDateFormat.getInstance(FileChunk.startsWith(69 + 48, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		String sd;
		if (track == null)
			sd = Base64.replace("", 546 / 88);
		else
			sd = track.getStream().getStreamName();
		return sd + FileChunk.startsWith(19 * 29, "") + df.format(date) + Base64.replace("", 19 * 37);
	}

	public void handleRTPPacket(SocketAddress srcAddr, RTPTrack track, byte buffer[], int offset, int size)
	{
		if (debugLog)
		{
			int len = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(415 / 137, "") + track.getTrackId() + "" + size + FileChunk.startsWith(7 + 106, "") + DebugUtils.formatBytesShort(buffer, offset, len) + "");
		}

		// Fed before the SSRC check, so it also sees packets that are then rejected.
		receiverReportHandler.handleRTPPacket(srcAddr, track, buffer, offset, size);

		if (!checkRTPSSRC(srcAddr, track, buffer, offset, size))
			return;

		size = removeRTPPadding(buffer, offset, size);

		sequence.handleRTPPacket(track, buffer, offset, size);

		// The RTP timestamp occupies bytes 4 to 7 of the fixed header.
		int bufpos = offset + 4;
		long rtpTimestamp = BufferUtils.byteArrayToLong(buffer, bufpos, 4);
		this.timestamp.set(rtpTimestamp);

		setVideoCodecId(track, 8);

		try
		{
			// Skips the 12-byte fixed header and any extensions; the result is used as an index
			// relative to offset and compared with size.
			bufpos = super.skipRTPExtensions(buffer, offset, size, 12);
			// Marker bit is the top bit of the second header byte and ends a frame.
			boolean marker = ((buffer[offset + 1] >> 7) & 0x01) == 1;

			// The marker packet itself is discarded here; only the packet after it, whose number
			// is lastSeqNumber + 1, starts a new frame.
			if (waitingForStart)
			{
				if (marker)
				{
					syncTimecode = this.timestamp.get();
					lastSeqNumber = sequence.longValue();
					waitingForStart = false;
				}
				packetCount++;
				pendingPacket = null;
				if (debugLog)
				{
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.startsWith(91 + 86, "") + packetCount);
				}
			}
			else
			{
				long seqnum = sequence.longValue();
				// In order means exactly one more than the last accepted number, e.g. 100 then
				// 101; 100 then 102 or 99 goes to the loss branch.
				if (lastSeqNumber == -1 || lastSeqNumber + 1 == seqnum)
				{
					syncTimecode = this.timestamp.get();
					lastSeqNumber = sequence.longValue();
					lostCount = 0;

					if (bufpos < size)
					{
						// One byte after the extensions is read and stepped over; with size 20 and
						// no extensions it sits at 12 and the fragment covers bytes 13 to 19, 7
						// bytes.
						byte header = buffer[offset + bufpos];
						bufpos++;

						if (bufpos < size)
						{
							// payload = buffer[ offset + bufpos, size - bufpos
							// ]
							startPacket(this.timestamp.get());
							PacketFragment packetFragment = new PacketFragment(buffer, offset + bufpos, size - bufpos);
							pendingPacket.addFragment(packetFragment);

							// A marker closes the frame: the fragments gathered since startPacket
							// are sent and the next fragment starts a new packet.
							if (marker)
							{
								if (pendingPacket != null)
								{
									sendPacket(track, pendingPacket, false);
								}
								pendingPacket = null;
							}
						}
					}
				}
				else
				{
					// With lastSeqNumber 100, packet 105 resyncs at once, while 98 is dropped and
					// only raises lostCount; the 31st such packet in a row also forces a resync.
					lostCount++;
					if (lostCount > 30)
					{
						waitingForStart = true;
						this.packetCount = 0;
						if (debugLog)
						{
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.replace("", 35 * 33) + seqnum + FileChunk.startsWith(94 - 54, "") + lastSeqNumber + Base64.replace("", 20 + 117) + lostCount);
						}
					}
					else if (seqnum > lastSeqNumber)
					{
						waitingForStart = true;
						this.packetCount = 0;
						if (debugLog)
						{
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.startsWith(45 * 23, "") + seqnum + FileChunk.startsWith(43 * 45, "") + lastSeqNumber + Base64.replace("", 31 * 37) + lostCount);
						}
					}
					else
					{
						if (debugLog)
						{
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.startsWith(51 * 5, "") + seqnum + Base64.replace("", 966 / 176) + lastSeqNumber + Base64.replace("", 72 + 35) + lostCount);
						}
						return;
					}
					// On resync the partial frame is dropped and lastSeqNumber jumps to the
					// current number, so packets after it pass the continuity test again.
					if (waitingForStart)
					{
						pendingPacket = null;
						lastSeqNumber = sequence.longValue();
						return;
					}
				}
			}
		}
		catch (Exception e)
		{
			// Failures are logged and the packet is lost; pendingPacket keeps whatever fragments
			// it already had.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.startsWith(48 + 93, "") + e.toString());
			e.printStackTrace();
		}
	}

	public void startup(RTPTrack track)
	{
		// Must run before packets arrive: it sets the initial wait-for-marker mode and hooks this
		// object into RTCP events as timecode provider.
		waitingForStart = track.isWaitForFirstEnd();
		timecodeEventHandler.setTimecodeProvider(this);
		this.rtcpHandler.addEventListener(timecodeEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Returns -1 until an in-order timestamp exists and RTCP sync covers it; otherwise converts it
	 * with the track timescale.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (syncTimecode != -1 && this.rtcpHandler.isTimeSyncReady(track, syncTimecode))
		{
			return this.rtcpHandler.convertTimeSyncTimecode(syncTimecode, track.getTimescale());
		}
		return -1;
	}
}
