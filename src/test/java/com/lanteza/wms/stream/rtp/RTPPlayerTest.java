/*
 * Tests that live video packets reach the RTP track's H.264 packetizer once each, starting from a
 * target sequence number. Two IMediaStream proxies stand in for the player's parent stream, which
 * supplies the RTPStream, and for the source, which supplies the shared packet list. Three play
 * calls write interleaved output, and timestamps() pulls the RTP timestamps out of it while
 * skipping RTCP packets.
 */
package com.lanteza.wms.stream.rtp;

import static org.junit.Assert.assertEquals;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerRFC3984H264;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerRTCPSender;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RTPPlayerTest
{
	/**
	 * Methods are answered by name for the RTP stream and the packet list, with a new
	 * IOPerformanceCounter for counters. Other methods get true for boolean, 0 for other
	 * primitives and null for everything else.
	 */
	private static IMediaStream stream(final RTPStream rtpStream, final List<AMFPacket> playPackets)
	{
		return (IMediaStream) Proxy.newProxyInstance(IMediaStream.class.getClassLoader(), new Class<?>[]{IMediaStream.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("getRTPStream"))
					return rtpStream;
				if (method.getName().equals("getPlayPackets"))
					return playPackets;
				Class<?> r = method.getReturnType();
				if (r == IOPerformanceCounter.class)
					return new IOPerformanceCounter();
				return r == boolean.class ? Boolean.TRUE : (r.isPrimitive() && r != void.class ? (Object) 0 : null);
			}
		});
	}

	private static AMFPacket videoFrame(long seq, long absTimecode)
	{
		// One H.264 frame in FLV video-tag form: a five-byte tag header followed by a single
		// three-byte NAL unit after its four-byte length. It is small enough to make one RTP
		// packet.
		byte[] data = new byte[]{0x27, 1, 0, 0, 0, 0, 0, 0, 3, 0x41, 1, 2};
		AMFPacket packet = new AMFPacket(AMFPacket.TYPE_VIDEO, 0, data.length);
		packet.addData(data, 0, data.length);
		packet.setSeq(seq);
		packet.setAbsTimecode(absTimecode);
		return packet;
	}

	// RTP timestamps of the RTP packets in the interleaved output
	private static List<Long> timestamps(byte[] out)
	{
		List<Long> ret = new ArrayList<Long>();
		// Each interleaved block is a 4-byte prefix whose bytes 2 and 3 give the payload length,
		// so the next block starts at pos + 4 + length. A second packet byte of 200 marks an RTCP
		// sender report, which is skipped. Otherwise the 4-byte RTP timestamp at payload offset 4
		// is read.
		for (int pos = 0; pos + 4 <= out.length; pos += 4 + BufferUtils.byteArrayToInt(out, pos + 2, 2))
		{
			if ((out[pos + 5] & 0xff) != 200)
				ret.add(BufferUtils.byteArrayToLong(out, pos + 8, 4));
		}
		return ret;
	}

	@Test
	public void testLivePacketsReachTrackPacketizerOnceFromTarget()
	{
		RTPStream rtpStream = new RTPStream(null, "stream");
		rtpStream.setSession(new RTPSession("1"));
		RTPTrack track = new RTPTrack("trackID=1");
		rtpStream.addTrack(track);
		track.setTrackType(9);
		track.setTimescale(90000);
		track.setInterleaved(true);
		// The anonymous subclass sets an RTCP sender in its initializer, so sender reports also
		// appear in the output.
		track.setRTPPacketizer(new RTPPacketizerRFC3984H264()
		{
			{
				rtcpSender = new RTPPacketizerRTCPSender();
			}
		});

		List<AMFPacket> playPackets = new ArrayList<AMFPacket>();
		for (int i = 1; i <= 3; i++)
			playPackets.add(videoFrame(i, i * 100));

		MediaStreamRTPPlay play = new MediaStreamRTPPlay();
		play.init(stream(rtpStream, null), null);
		// With target sequence 2, frame 1 is skipped. The first frame sent is seq 2 at 200 ms,
		// which at the 90000 timescale is 200 × 90 = 18000.
		play.setRTPTargetVideoPacketSeq(2);
		IMediaStream source = stream(null, playPackets);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		play.play(source, out, null, null, null, new long[8]);
		// A second play with no new packets adds nothing, so no frame is packetized twice.
		play.play(source, out, null, null, null, new long[8]);
		playPackets.add(videoFrame(4, 400));
		// Frame 4, added between calls, is picked up by the third play, at 400 × 90 = 36000. That
		// gives three timestamps in all, for frames 2, 3 and 4.
		play.play(source, out, null, null, null, new long[8]);

		List<Long> ts = timestamps(out.toByteArray());
		assertEquals(3, ts.size());
		assertEquals(200 * 90L, ts.get(0).longValue());
		assertEquals(400 * 90L, ts.get(2).longValue());
		assertEquals(4, play.getInternalPlayer().getNextVideoSequence());
	}
}
