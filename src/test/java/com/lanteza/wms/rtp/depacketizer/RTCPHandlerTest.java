/*
 * Feeds hand-built RTCP sender reports to the handlers of an RTP track. The first test checks that
 * RTCPHandler maps RTP time to an NTP based timecode once a report arrives. The second replaces
 * the track's RTCP port to capture the receiver report the H.264 depacketizer sends back. It then
 * checks that report's last sender report field.
 */
package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.junit.Test;

public class RTCPHandlerTest
{
	// an RTCP sender report: NTP time in seconds with a 1/2^32 fraction, and the RTP time it matches
	private static byte[] senderReport(long ntpSeconds, long ntpFraction, long rtpTime)
	{
		byte[] sr = new byte[28];
		// Version 2, no padding and no report blocks.
		sr[0] = (byte) 0x80;
		sr[1] = (byte) RTCPHandler.RTCPPACKETTYPE_SR;
		// The length is in 32 bit words minus one: 28 / 4 - 1 = 6. The packet and octet counts in
		// bytes 20 to 27 stay 0.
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
		// Before any sender report there is no mapping yet.
		assertFalse(handler.isTimeSyncReady(track, 90000));

		// NTP 1000.25 s matches RTP time 90000 at 90 kHz
		byte[] sr = senderReport(1000, 0x40000000L, 90000);
		handler.handleRTCPPacket(null, track, sr, 0, sr.length);

		assertTrue(handler.isTimeSyncReady(track, 90000));
		// 0x40000000 / 2^32 = 0.25 s, so RTP 90000 maps to 1000.25 s, which is 1000250 ms. 99000
		// is 9000 ticks, or 100 ms, later at 90 kHz, giving 1000350.
		assertEquals(1000250, handler.convertTimeSyncTimecode(90000, 90000));
		assertEquals(1000350, handler.convertTimeSyncTimecode(99000, 90000));
	}

	@Test
	public void testReceiverReportAfterSenderReportCarriesMiddleNTPBits() throws Exception
	{
		RTPStream rtpStream = new RTPStream(null, "stream");
		rtpStream.setSession(new RTPSession("1"));
		RTPTrack track = new RTPTrack("trackID=1");
		rtpStream.addTrack(track);

		// the RTCP port of the track: keeps the report it is asked to send
		final byte[][] sent = new byte[1][];
		// The port is put in the private field by reflection; its sendResponse override keeps a
		// copy of the outgoing bytes instead of sending them.
		Field field = RTPTrack.class.getDeclaredField("rtcpPort");
		field.setAccessible(true);
		field.set(track, new RTPPort(null, 0, null, 0, false)
		{
			@Override
			public void sendResponse(byte[] data, int offset, int length, SocketAddress addr)
			{
				sent[0] = new byte[length];
				System.arraycopy(data, offset, sent[0], 0, length);
			}
		});

		RTPDePacketizerRFC3984H264 depacketizer = new RTPDePacketizerRFC3984H264();
		byte[] rtp = new byte[12];
		rtp[0] = (byte) 0x80;
		BufferUtils.intToByteArray(100, rtp, 2, 2);
		// A 12 byte RTP packet, header only, with sequence number 100, goes through the receiver
		// report handler before the sender report arrives.
		depacketizer.getReceiverReportHandler().handleRTPPacket(null, track, rtp, 0, rtp.length);

		byte[] sr = senderReport(0x83aa94cdL, 0x15a7d800L, 90000);
		depacketizer.handleRTCPPacket(new InetSocketAddress("127.0.0.1", 5005), track, sr, 0, sr.length);

		// the report block's LSR holds the middle 32 bits of the sender report's NTP time
		assertEquals(32, sent[0].length);
		// The report is 32 bytes: an 8 byte header and one 24 byte block, whose LSR sits at offset
		// 24. The low 16 bits of the seconds, 0x94cd, and the high 16 bits of the fraction,
		// 0x15a7, give 0x94cd15a7.
		assertEquals(0x94cd15a7L, BufferUtils.byteArrayToLong(sent[0], 24, 4));
	}
}
