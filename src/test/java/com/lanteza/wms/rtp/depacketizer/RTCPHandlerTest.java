package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import org.junit.Test;

public class RTCPHandlerTest
{
	// an RTCP sender report: NTP time in seconds with a 1/2^32 fraction, and the RTP time it matches
	private static byte[] senderReport(long ntpSeconds, long ntpFraction, long rtpTime)
	{
		byte[] sr = new byte[28];
		sr[0] = (byte) 0x80;
		sr[1] = (byte) RTCPHandler.RTCPPACKETTYPE_SR;
		BufferUtils.intToByteArray(6, sr, 2, 2);
		BufferUtils.longToByteArray(0x12345678L, sr, 4, 4);
		BufferUtils.longToByteArray(ntpSeconds, sr, 8, 4);
		BufferUtils.longToByteArray(ntpFraction, sr, 12, 4);
		BufferUtils.longToByteArray(rtpTime, sr, 16, 4);
		return sr;
	}

	@Test
	public void testSenderReportMapsRTPTimeToTimecode()
	{
		RTPStream rtpStream = new RTPStream(null, "stream");
		rtpStream.setSession(new RTPSession("1"));
		rtpStream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_SENDERREPORT);
		RTPTrack track = new RTPTrack("trackID=1");
		rtpStream.addTrack(track);

		RTCPHandler handler = new RTCPHandler(null);
		assertFalse(handler.isTimeSyncReady(track, 90000));

		// NTP 1000.25 s matches RTP time 90000 at 90 kHz
		byte[] sr = senderReport(1000, 0x40000000L, 90000);
		handler.handleRTCPPacket(null, track, sr, 0, sr.length);

		assertTrue(handler.isTimeSyncReady(track, 90000));
		assertEquals(1000250, handler.convertTimeSyncTimecode(90000, 90000));
		assertEquals(1000350, handler.convertTimeSyncTimecode(99000, 90000));
	}
}
