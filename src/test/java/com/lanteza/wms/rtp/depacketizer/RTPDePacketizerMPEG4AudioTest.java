/*
 * Checks two MPEG-4 audio depacketizers through the media stream they publish to. The stream is a
 * proxy that stores each audio tag as a hex string, and setUp puts it into RTPStream's private
 * field with reflection. For AAC, an access unit must be taken from the bytes that follow the
 * AU-header section. For LATM without a StreamMuxConfig, a default codec config tag must come
 * before the frame.
 */
package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertEquals;

import com.lanteza.util.IOPerformanceCounter;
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

public class RTPDePacketizerMPEG4AudioTest
{
	private RTPTrack track = null;
	/**
	 * One entry per startAudioPacket call, in call order; compared whole by the tests.
	 */
	private List<String> audioTags = new ArrayList<String>();
	/**
	 * Bytes of the tag being built; replaced on each startAudioPacket.
	 */
	private ByteArrayOutputStream tag = null;

	@Before
	public void setUp() throws Exception
	{
		RTPStream rtpStream = new RTPStream(null, "stream");
		rtpStream.setSession(new RTPSession("1"));
		rtpStream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
		track = new RTPTrack("trackID=1");
		rtpStream.addTrack(track);
		track.setTrackType(8);
		// A 48000 Hz RTP clock; the track setup is done before the depacketizers' startup reads
		// it.
		track.setTimescale(48000);

		// the media stream the depacketizer publishes to: collects each audio tag as hex
		IMediaStream stream = (IMediaStream) Proxy.newProxyInstance(IMediaStream.class.getClassLoader(), new Class<?>[]{IMediaStream.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("startAudioPacket"))
				{
					tag = new ByteArrayOutputStream();
					// An empty entry is added at once, so a tag that gets no data still shows up
					// as "".
					audioTags.add("");
				}
				else if (method.getName().equals("addAudioData"))
				{
					tag.write((byte[]) args[0], (Integer) args[1], (Integer) args[2]);
					StringBuilder hex = new StringBuilder();
					for (byte b : tag.toByteArray())
						hex.append(String.format("%02x", b));
					// The last entry is rewritten after each addAudioData, so a tag built from
					// several writes still ends up as a single hex string.
					audioTags.set(audioTags.size() - 1, hex.toString());
				}
				Class<?> r = method.getReturnType();
				// A real counter is returned here; other primitive returns get false or 0, so none
				// of them is null.
				if (r == IOPerformanceCounter.class)
					return new IOPerformanceCounter();
				return r == boolean.class ? Boolean.FALSE : (r.isPrimitive() && r != void.class ? (Object) 0 : null);
			}
		});
		// The media stream is set by reflection, since the test sets the private field directly.
		Field field = RTPStream.class.getDeclaredField("stream");
		field.setAccessible(true);
		field.set(rtpStream, stream);
	}

	// an RTP packet with the marker bit set, then the payload
	private static byte[] rtp(int... payload)
	{
		// A 12-byte header: version 2, the marker bit set with payload type 96, sequence number 1,
		// and zero timestamp and SSRC.
		byte[] ret = new byte[12 + payload.length];
		ret[0] = (byte) 0x80;
		ret[1] = (byte) (0x80 | 96);
		ret[3] = 1;
		for (int i = 0; i < payload.length; i++)
			ret[12 + i] = (byte) payload[i];
		return ret;
	}

	/**
	 * Hex of count consecutive byte values starting at from, for example hex(0x21, 2) gives
	 * "2122".
	 */
	private static String hex(int from, int count)
	{
		StringBuilder ret = new StringBuilder();
		for (int i = 0; i < count; i++)
			ret.append(String.format("%02x", from + i));
		return ret.toString();
	}

	@Test
	public void testAACAccessUnitTakenFromBytesAfterHeaderSection()
	{
		// every AU-header field takes the one value the track gives: 13 bits each
		track.addTrackInfo("", "13");
		RTPDePacketizerMPEG4AAC depacketizer = new RTPDePacketizerMPEG4AAC();
		depacketizer.init(null, null);
		depacketizer.startup(track);

		// AU-headers-length 42 bits: size 20, index 0, no CTS or DTS delta, random access, state 0; then the 20 byte AU
		int[] payload = new int[8 + 20];
		int[] header = {0x00, 0x2a, 0x00, 0xa0, 0x00, 0x08, 0x00, 0x00};
		System.arraycopy(header, 0, payload, 0, header.length);
		for (int i = 0; i < 20; i++)
			payload[8 + i] = 0x21 + i;
		byte[] packet = rtp(payload);
		depacketizer.handleRTPPacket(null, track, packet, 0, packet.length);

		List<String> expected = new ArrayList<String>();
		// The tag is af01 followed by the 20 access-unit bytes in order, none of the 8 header
		// bytes.
		expected.add("af01" + hex(0x21, 20));
		assertEquals(expected, audioTags);
	}

	@Test
	public void testLATMWithoutStreamMuxConfigWritesDefaultCodecConfig()
	{
		RTPDePacketizerMPEG4LATM depacketizer = new RTPDePacketizerMPEG4LATM();
		depacketizer.init(null, null);
		depacketizer.startup(track);

		// The leading 10 is the payload length for the ten bytes after it, 0x21 to 0x2a, which
		// become the frame.
		byte[] packet = rtp(10, 0x21, 0x22, 0x23, 0x24, 0x25, 0x26, 0x27, 0x28, 0x29, 0x2a);
		depacketizer.handleRTPPacket(null, track, packet, 0, packet.length);

		// AAC LC config for the default sampling index 5 and two channels, then the frame
		List<String> expected = new ArrayList<String>();
		expected.add("af001290");
		expected.add("af01" + hex(0x21, 10));
		assertEquals(expected, audioTags);
	}
}
