/*
 * Each sendRTCP call checks the track's RTCP flag and the time since the last report. At most one
 * report is sent every 5000 ms. It is built from the wall clock as NTP time, the media timecode
 * scaled to the track's timescale, and the packetizer's packet and octet counts, and it is written
 * through the track.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.RTCPUtils;

import java.io.OutputStream;

// sends an RTCP sender report (RFC 3550) for the track at a fixed interval
public class RTPPacketizerRTCPSender implements IRTPPacketizerRTCPSender
{
	private int intervalMs = 5000;
	/**
	 * -1 means no report has been sent yet, so the first call with RTCP enabled always sends one.
	 */
	private long lastSendTime = -1;

	/**
	 * There is nothing to prepare here, because the interval state starts in the fields.
	 */
	public void init(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer rtpPacketizer)
	{
	}

	public int sendRTCP(OutputStream out, IRTPPacketizer rtpPacketizer, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode)
	{
		long now = System.currentTimeMillis();
		// Returns 0 without writing when RTCP is off for the track or fewer than 5000 ms have
		// passed since the last send.
		if (!rtpTrack.isRTCP() || (lastSendTime >= 0 && now - lastSendTime < intervalMs))
			return 0;
		lastSendTime = now;

		// The multiplication happens before the division to keep precision. For example, a
		// timecode of 2000 at timescale 90000 gives an RTP timestamp of 180000.
		byte[] buf = RTCPUtils.createSenderReport(rtpTrack, SystemUtils.toNTPTime(now), timecode * rtpTrack.getTimescale() / 1000, rtpPacketizer.getPacketCount(), rtpPacketizer.getRTCPOctetCount());
		return rtpTrack.sendRCTPMessage(out, buf, 0, buf.length);
	}
}
