/*
 * Builds an MPEG-2 transport stream by hand and passes its TS packets one by one to the MPEGTS
 * depacketizer as if they were RTP payloads. The stream holds a PAT, a PMT naming one H.264 and
 * one AAC stream, and PES packets of each. A proxy media stream records the first two bytes of
 * each FLV tag the depacketizer publishes. The test then checks the order and kind of the
 * resulting audio and video tags.
 */
package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertEquals;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RTPDePacketizerMPEGTSTest
{
	private static final int PMT_PID = 0x1000;
	private static final int VIDEO_PID = 0x100;
	private static final int AUDIO_PID = 0x101;

	private List<String> tags = new ArrayList<String>();
	/**
	 * One continuity counter per PID, indexed by the 13 bit PID value, so each PID counts from 0
	 * on its own.
	 */
	private int[] continuity = new int[0x2000];

	// one TS packet; an adaptation field of stuffing fills what the payload leaves
	private byte[] ts(int pid, boolean start, byte[] payload)
	{
		byte[] packet = new byte[188];
		Arrays.fill(packet, (byte) 0xff);
		// Stuffing takes whatever the payload leaves of the 184 bytes, so payloads longer than 184
		// bytes do not fit.
		int stuffing = 184 - payload.length;
		packet[0] = 0x47;
		packet[1] = (byte) ((start ? 0x40 : 0) | (pid >> 8));
		packet[2] = (byte) pid;
		// 0x30 marks an adaptation field followed by payload, and 0x10 payload only; the low
		// nibble is the PID's counter modulo 16.
		packet[3] = (byte) ((stuffing > 0 ? 0x30 : 0x10) | (continuity[pid]++ & 0xf));
		if (stuffing > 0)
		{
			// The adaptation field length excludes its own byte. When that length is above zero,
			// the next byte is a flags byte of 0 and the rest stay 0xff stuffing.
			packet[4] = (byte) (stuffing - 1);
			if (stuffing > 1)
				packet[5] = 0;
		}
		// The payload is placed at the end, so it always ends at byte 188.
		System.arraycopy(payload, 0, packet, 4 + stuffing, payload.length);
		return packet;
	}

	private static byte[] bytes(int... values)
	{
		byte[] ret = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			ret[i] = (byte) values[i];
		return ret;
	}

	private static byte[] concat(byte[]... parts)
	{
		int len = 0;
		for (byte[] part : parts)
			len += part.length;
		byte[] ret = new byte[len];
		len = 0;
		for (byte[] part : parts)
		{
			System.arraycopy(part, 0, ret, len, part.length);
			len += part.length;
		}
		return ret;
	}

	// a PES packet with a PTS; video leaves its length open
	private static byte[] pes(int streamId, long pts, byte[] data)
	{
		// A video length of 0 means unbounded. Audio counts the 3 header bytes and the 5 PTS bytes
		// after the length field: data + 8.
		int len = streamId == 0xe0 ? 0 : data.length + 8;
		// 0x80 then 0x80 mean PTS only, with 5 header bytes. The 33 bit PTS is split into 3, 15
		// and 15 bits with marker bits, and the prefix 0x21 carries the top 3 bits.
		return concat(bytes(0, 0, 1, streamId, len >> 8, len & 0xff, 0x80, 0x80, 5, 0x21 | (int) (pts >> 29 & 0x0e), (int) (pts >> 22), (int) (pts >> 14 & 0xfe) | 1, (int) (pts >> 7), (int) (pts << 1 & 0xfe) | 1), data);
	}

	// an AAC LC ADTS frame, 48 kHz stereo
	private static byte[] adts(int payloadLen)
	{
		// The ADTS frame length includes the 7 byte header and spans 13 bits across bytes 3 to 5.
		// 0x4c and then 0x80 set the LC profile, 48 kHz and 2 channels.
		int len = payloadLen + 7;
		return concat(bytes(0xff, 0xf1, 0x4c, 0x80 | (len >> 11), len >> 3 & 0xff, (len & 7) << 5 | 0x1f, 0xfc), new byte[payloadLen]);
	}

	@Test
	public void testTransportStreamReachesStreamAsH264AndAAC() throws Exception
	{
		RTPStream rtpStream = new RTPStream(null, "stream");
		rtpStream.setSession(new RTPSession("1"));
		RTPTrack track = new RTPTrack("trackID=1");
		rtpStream.addTrack(track);
		track.setTimescale(90000);

		// the media stream the depacketizer publishes to: notes each packet's kind and first two bytes
		IMediaStream stream = (IMediaStream) Proxy.newProxyInstance(IMediaStream.class.getClassLoader(), new Class<?>[]{IMediaStream.class}, new InvocationHandler()
		{
			private String kind = null;

			public Object invoke(Object proxy, Method method, Object[] args)
			{
				String name = method.getName();
				// substring(5, 10) turns startAudioPacket or startVideoPacket into audio or video.
				if (name.equals("startAudioPacket") || name.equals("startVideoPacket"))
					kind = name.substring(5, 10).toLowerCase();
				else if (kind != null && (name.equals("addAudioData") || name.equals("addVideoData")))
				{
					byte[] data = (byte[]) args[0];
					int offset = (Integer) args[1];
					tags.add(kind + String.format(" %02x%02x", data[offset], data[offset + 1]));
					// Cleared so that only the first data call after each start is recorded.
					kind = null;
				}
				Class<?> r = method.getReturnType();
				if (r == IOPerformanceCounter.class)
					return new IOPerformanceCounter();
				// Booleans answer false, other primitives answer 0, and objects and void answer
				// null.
				return r == boolean.class ? Boolean.FALSE : (r.isPrimitive() && r != void.class ? (Object) 0 : null);
			}
		});
		Field field = RTPStream.class.getDeclaredField("stream");
		field.setAccessible(true);
		field.set(rtpStream, stream);

		IRTPDePacketizer depacketizer = RTPDePacketizerFactory.createInstance(null, new RTPDePacketizerItem("mpegts", RTPDePacketizerMPEGTS.class.getName()));
		depacketizer.startup(track);

		// Section length 13: 5 header bytes, one 4 byte program entry mapping program 1 to
		// PMT_PID, and 4 CRC bytes.
		byte[] pat = bytes(0, 0x00, 0xb0, 13, 0, 1, 0xc1, 0, 0, 0, 1, 0xe0 | PMT_PID >> 8, PMT_PID & 0xff, 0, 0, 0, 0);
		// Section length 23: 5 header bytes, the PCR PID and program info length, two 5 byte
		// entries (0x1b H.264 on VIDEO_PID, 0x0f AAC on AUDIO_PID) and 4 CRC bytes.
		byte[] pmt = bytes(0, 0x02, 0xb0, 23, 0, 1, 0xc1, 0, 0, 0xe0 | VIDEO_PID >> 8, VIDEO_PID & 0xff, 0xf0, 0, 0x1b, 0xe0 | VIDEO_PID >> 8, VIDEO_PID & 0xff, 0xf0, 0, 0x0f, 0xe0 | AUDIO_PID >> 8, AUDIO_PID & 0xff, 0xf0, 0, 0, 0, 0, 0);
		byte[] sps = bytes(0, 0, 0, 1, 0x67, 0x42, 0xc0, 0x1e, 0xd9, 0x00, 0xa0, 0x47, 0xfe, 0xc8);
		byte[] pps = bytes(0, 0, 0, 1, 0x68, 0xce, 0x3c, 0x80);
		List<byte[]> packets = new ArrayList<byte[]>();
		packets.add(ts(0, true, pat));
		packets.add(ts(PMT_PID, true, pmt));
		// The first video access unit is an SPS, a PPS and an IDR slice with Annex B start codes,
		// at PTS 0.
		packets.add(ts(VIDEO_PID, true, pes(0xe0, 0, concat(sps, pps, bytes(0, 0, 0, 1, 0x65, 0x88, 0x84, 0x21, 0xa0)))));
		packets.add(ts(AUDIO_PID, true, pes(0xc0, 0, adts(20))));
		packets.add(ts(VIDEO_PID, true, pes(0xe0, 3000, bytes(0, 0, 0, 1, 0x41, 0x9a, 0x02, 0x04))));
		// 1920 ticks at 90 kHz is one 1024 sample AAC frame at 48 kHz.
		packets.add(ts(AUDIO_PID, true, pes(0xc0, 1920, adts(24))));
		packets.add(ts(VIDEO_PID, true, pes(0xe0, 6000, bytes(0, 0, 0, 1, 0x41, 0x9a, 0x04, 0x08))));
		// The expected list has the first audio tags ahead of any video, and no tag for the PTS
		// 6000 frame. This shows that each length-open video PES surfaces only once the next one
		// starts on its PID, while audio PES with a length surface on arrival.
		for (byte[] packet : packets)
			depacketizer.handleRTPPacket(null, track, packet, 0, packet.length);

		// FLV tags: AAC (10) config then raw frames, H.264 (7) config, key frame, inter frame
		assertEquals(Arrays.asList("audio af00", "audio af01", "video 1700", "video 1701", "audio af01", "video 2701"), tags);
	}
}
