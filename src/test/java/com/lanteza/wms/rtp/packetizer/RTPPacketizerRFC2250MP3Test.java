/*
 * Feeds the RFC 2250 MP3 packetizer one FLV MP3 audio tag on an interleaved track; its 3000-byte
 * frame is too big for one RTP packet. The test then walks the interleaved output, using each
 * chunk's two-byte length to find the next and skipping RTCP sender reports. Each remaining packet
 * must carry the next sequence number, a zero MBZ field, and the fragment offset of the frame
 * bytes it holds.
 */
package com.lanteza.wms.rtp.packetizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class RTPPacketizerRFC2250MP3Test
{
	@Test
	public void testFragmentsCarryTheirOffsetInThePayloadHeader()
	{
		RTPStream rtpStream = new RTPStream(null, "stream");
		rtpStream.setSession(new RTPSession("1"));
		RTPTrack track = new RTPTrack("trackID=1");
		rtpStream.addTrack(track);
		track.setTrackType(8);
		track.setTimescale(90000);
		track.setInterleaved(true);

		// an FLV MP3 audio tag whose frame is larger than one packet
		byte[] data = new byte[3001];
		// The first byte is the tag header and not part of the frame, so the frame is
		// data[1..3000], 3000 bytes.
		data[0] = 0x2f;
		for (int i = 1; i < data.length; i++)
			data[i] = (byte) (i * 7);
		AMFPacket packet = new AMFPacket(AMFPacket.TYPE_AUDIO, 0, data.length);
		packet.addData(data, 0, data.length);

		RTPPacketizerRFC2250MP3 packetizer = new RTPPacketizerRFC2250MP3()
		{
			{
				// An anonymous subclass sets the protected rtcpSender field in its instance
				// initializer, before handleAMFPacket runs.
				rtcpSender = new RTPPacketizerRTCPSender();
			}
		};
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		packetizer.handleAMFPacket(out, null, track, packet, 0);

		// each RTP packet: sequence in the RTP header, then MBZ and the fragment offset, then the frame bytes from that offset
		int frameOffset = 0;
		int sequence = 1;
		byte[] buf = out.toByteArray();
		// Each interleaved chunk has a 4-byte header whose bytes 2 and 3 hold the packet length,
		// so the loop steps 4 plus that length.
		for (int pos = 0; pos < buf.length; pos += 4 + BufferUtils.byteArrayToInt(buf, pos + 2, 2))
		{
			byte[] p = new byte[BufferUtils.byteArrayToInt(buf, pos + 2, 2)];
			System.arraycopy(buf, pos + 4, p, 0, p.length);
			// Packet type 200 in the second byte is an RTCP sender report, which carries no frame
			// data.
			if ((p[1] & 0xff) == 200)
				continue;
			assertEquals(sequence++, BufferUtils.byteArrayToInt(p, 2, 2));
			assertEquals(0, BufferUtils.byteArrayToInt(p, 12, 2));
			assertEquals(frameOffset, BufferUtils.byteArrayToInt(p, 14, 2));
			// A 12-byte RTP header and the 4-byte MBZ/offset header come first, so frame data
			// starts at byte 16.
			byte[] expected = new byte[p.length - 16];
			System.arraycopy(data, 1 + frameOffset, expected, 0, expected.length);
			byte[] actual = new byte[p.length - 16];
			System.arraycopy(p, 16, actual, 0, actual.length);
			assertArrayEquals(expected, actual);
			frameOffset += actual.length;
		}
		// Three RTP packets, sequences 1 to 3 (so the counter ends at 4), must together cover all
		// 3000 frame bytes.
		assertEquals(4, sequence);
		assertEquals(3000, frameOffset);
	}
}
