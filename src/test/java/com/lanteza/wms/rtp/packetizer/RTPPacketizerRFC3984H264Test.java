/*
 * Round trips H.264 through RTP. RTPPacketizerRFC3984H264 turns FLV AVC tags into interleaved RTP
 * output, and a helper splits that output into RTP packets. RTPDePacketizerRFC3984H264 then
 * rebuilds tags, which a proxy media stream collects. setUp builds one 90 kHz interleaved track on
 * a stream using RTP timecode sync. It also points that stream at the proxy the depacketizer
 * publishes to.
 */
package com.lanteza.wms.rtp.packetizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class RTPPacketizerRFC3984H264Test
{
	private RTPStream rtpStream = null;
	private RTPTrack track = null;
	/**
	 * One entry per published video tag, each holding that tag's bytes so far.
	 */
	private List<byte[]> videoTags = new ArrayList<byte[]>();
	private ByteArrayOutputStream tag = null;

	@Before
	public void setUp() throws Exception
	{
		rtpStream = new RTPStream(null, "stream");
		rtpStream.setSession(new RTPSession("1"));
		rtpStream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
		track = new RTPTrack("trackID=1");
		rtpStream.addTrack(track);
		track.setTrackType(9);
		track.setTimescale(90000);
		track.setInterleaved(true);
		track.setWaitForFirstEnd(false);

		// the media stream the depacketizer publishes to: collects each video tag
		IMediaStream stream = (IMediaStream) Proxy.newProxyInstance(IMediaStream.class.getClassLoader(), new Class<?>[]{IMediaStream.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				// A new tag starts out empty, and later data calls replace its entry with the
				// growing buffer.
				if (method.getName().equals("startVideoPacket"))
					videoTags.add((tag = new ByteArrayOutputStream()).toByteArray());
				else if (method.getName().equals("addVideoData"))
				{
					tag.write((byte[]) args[0], (Integer) args[1], (Integer) args[2]);
					// Replacing the last entry keeps videoTags current after every data call,
					// since toByteArray returns a copy.
					videoTags.set(videoTags.size() - 1, tag.toByteArray());
				}
				Class<?> r = method.getReturnType();
				if (r == IOPerformanceCounter.class)
					return new IOPerformanceCounter();
				return r == boolean.class ? Boolean.FALSE : (r.isPrimitive() && r != void.class ? (Object) 0 : null);
			}
		});
		Field field = RTPStream.class.getDeclaredField("stream");
		field.setAccessible(true);
		field.set(rtpStream, stream);
	}

	private static byte[] nal(int header, int len)
	{
		byte[] ret = new byte[len];
		ret[0] = (byte) header;
		// A fill that depends on position means a misplaced or dropped fragment changes the bytes.
		for (int i = 1; i < len; i++)
			ret[i] = (byte) (i * 7 + header);
		return ret;
	}

	// an FLV AVC video tag body: frame type and codec, AVC NALU, composition time 0, then length prefixed NAL units
	private static AMFPacket frame(boolean key, byte[]... nals)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// 0x17 is a key frame and 0x27 an inter frame, both codec 7; then come AVC packet type 1
		// and a 3 byte composition time of 0.
		out.write(key ? 0x17 : 0x27);
		out.write(1);
		out.write(0);
		out.write(0);
		out.write(0);
		for (byte[] nal : nals)
		{
			// Each NAL unit follows its 4 byte length.
			out.write(BufferUtils.intToByteArray(nal.length, 4), 0, 4);
			out.write(nal, 0, nal.length);
		}
		byte[] data = out.toByteArray();
		AMFPacket packet = new AMFPacket(AMFPacket.TYPE_VIDEO, 0, data.length);
		packet.addData(data, 0, data.length);
		return packet;
	}

	// splits the interleaved output ($, channel, 2 byte length, packet) into RTP packets, leaving out RTCP sender reports
	private static List<byte[]> rtpPackets(byte[] out)
	{
		List<byte[]> ret = new ArrayList<byte[]>();
		int pos = 0;
		// Each record is '$' (0x24), a channel byte, a 2 byte length and the packet; trailing
		// bytes too short for a header are ignored.
		while (pos + 4 <= out.length)
		{
			assertEquals(0x24, out[pos]);
			int len = BufferUtils.byteArrayToInt(out, pos + 2, 2);
			byte[] packet = new byte[len];
			System.arraycopy(out, pos + 4, packet, 0, len);
			// A second byte of 200 marks an RTCP sender report, so only RTP packets are kept.
			if ((packet[1] & 0xff) != 200)
				ret.add(packet);
			pos += 4 + len;
		}
		return ret;
	}

	private RTPPacketizerRFC3984H264 packetizer()
	{
		return new RTPPacketizerRFC3984H264()
		{
			{
				// An instance initializer in the anonymous subclass sets the rtcpSender field, so
				// the packetizer has an RTCP sender; rtpPackets filters out its reports.
				rtcpSender = new RTPPacketizerRTCPSender();
			}
		};
	}

	@Test
	public void testRTPHeaderWrittenAndRead()
	{
		RTPPacketizerRFC3984H264 packetizer = packetizer();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A 3000 byte IDR slice at timecode 40 comes out as three packets.
		packetizer.handleAMFPacket(out, null, track, frame(true, nal(0x65, 3000)), 40);
		List<byte[]> packets = rtpPackets(out.toByteArray());

		assertEquals(3, packets.size());
		for (int i = 0; i < packets.size(); i++)
		{
			byte[] p = packets.get(i);
			assertEquals(2, (p[0] >> 6) & 0x03);
			// Only the last packet of the frame carries the marker bit.
			assertEquals(i == packets.size() - 1, ((p[1] >> 7) & 0x01) == 1);
			assertEquals(97, p[1] & 0x7f);
			assertEquals(i + 1, BufferUtils.byteArrayToInt(p, 2, 2));
			// Timecode 40 ms at 90 kHz: 40 * 90 = 3600.
			assertEquals(40 * 90, BufferUtils.byteArrayToLong(p, 4, 4));
			assertEquals(track.getSSRC(), BufferUtils.byteArrayToLong(p, 8, 4));
		}
		assertEquals(3, packetizer.getPacketCount());
		// Sequence numbers start at 1 here, so after three packets the next one is 4.
		assertEquals(4, packetizer.getNextSequence());
	}

	@Test
	public void testAccessUnitRebuiltFromSingleAndFragmentedUnits()
	{
		byte[] sps = new byte[]{0x67, 0x42, (byte) 0xc0, 0x1e, (byte) 0xda, 0x02, (byte) 0x80, (byte) 0xbf, (byte) 0xe5, (byte) 0xc0, 0x44};
		byte[] pps = new byte[]{0x68, (byte) 0xce, 0x3c, (byte) 0x80};
		byte[] idr = nal(0x65, 3000);
		AMFPacket keyFrame = frame(true, sps, pps, idr);

		RTPPacketizerRFC3984H264 packetizer = packetizer();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		packetizer.handleAMFPacket(out, null, track, keyFrame, 0);
		// Two inter frames follow the key frame, yet only the key frame and its codec config are
		// expected as tags below.
		packetizer.handleAMFPacket(out, null, track, frame(false, nal(0x41, 500)), 40);
		packetizer.handleAMFPacket(out, null, track, frame(false, nal(0x41, 600)), 80);

		RTPDePacketizerRFC3984H264 dePacketizer = new RTPDePacketizerRFC3984H264();
		dePacketizer.init(null, null);
		dePacketizer.startup(track);
		List<byte[]> packets = rtpPackets(out.toByteArray());
		// More than five packets, since the 3000 byte IDR alone needs three.
		assertTrue(packets.size() > 5);
		for (byte[] p : packets)
			dePacketizer.handleRTPPacket(null, track, p, 0, p.length);

		// codec config first, then the key frame: the same NAL units behind an AVC tag header
		assertEquals(2, videoTags.size());
		assertEquals(0x17, videoTags.get(0)[0]);
		// AVC packet type 0 marks the codec config tag, published ahead of the frame.
		assertEquals(0, videoTags.get(0)[1]);
		byte[] rebuilt = videoTags.get(1);
		assertEquals(0x17, rebuilt[0]);
		assertEquals(1, rebuilt[1]);
		// The first 5 bytes (frame type, packet type and composition time) are skipped on both
		// sides, and the length-prefixed SPS, PPS and IDR must match exactly.
		byte[] expected = new byte[keyFrame.getSize() - 5];
		System.arraycopy(keyFrame.getData(), 5, expected, 0, expected.length);
		byte[] actual = new byte[rebuilt.length - 5];
		System.arraycopy(rebuilt, 5, actual, 0, actual.length);
		assertArrayEquals(expected, actual);
	}
}
