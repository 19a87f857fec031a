package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

// sends an RTCP sender report (RFC 3550) for the track at a fixed interval
public class RTPPacketizerRTCPSender implements IRTPPacketizerRTCPSender
{
	public static final long NTPEPOCHOFFSET = 2208988800L;

	private int intervalMs = 5000;
	private long lastSendTime = -1;

	public void init(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer rtpPacketizer)
	{
	}

	public int sendRTCP(OutputStream out, IRTPPacketizer rtpPacketizer, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode)
	{
		long now = System.currentTimeMillis();
		if (!rtpTrack.isRTCP() || (lastSendTime >= 0 && now - lastSendTime < intervalMs))
			return 0;
		lastSendTime = now;

		byte[] buf = new byte[28];
		buf[0] = (byte) 0x80;
		buf[1] = (byte) 200;
		BufferUtils.intToByteArray(6, buf, 2, 2);
		BufferUtils.longToByteArray(rtpTrack.getSSRC(), buf, 4, 4);
		BufferUtils.longToByteArray(now / 1000 + NTPEPOCHOFFSET, buf, 8, 4);
		BufferUtils.longToByteArray(((now % 1000) << 32) / 1000, buf, 12, 4);
		BufferUtils.longToByteArray(timecode * rtpTrack.getTimescale() / 1000, buf, 16, 4);
		BufferUtils.longToByteArray(rtpPacketizer.getPacketCount(), buf, 20, 4);
		BufferUtils.longToByteArray(rtpPacketizer.getRTCPOctetCount(), buf, 24, 4);
		return rtpTrack.sendRCTPMessage(out, buf, 0, buf.length);
	}
}
