/*
 * Checks MPEG-2 video parsing: decodeConfigBytes on a sequence header, and formatPacket splitting
 * one packet that holds two pictures into one RTP packet for each picture.
 */
package com.lanteza.wms.media.mpeg2;

import static org.junit.Assert.assertEquals;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

import java.util.List;

import org.junit.Test;

public class MPEG2UtilsTest
{
	@Test
	public void sequenceHeaderGivesSizeAspectAndFrameRate()
	{
		// 720 x 576, 16:9 display, 25 frames a second, no quantizer matrices
		byte[] data = {0, 0, 1, (byte)0xB3, 0x2D, 0x02, 0x40, 0x33, 0, 0, 0, 0, 0, 0, 0, 0};

		MPEG2CodecConfigInfo info = MPEG2Utils.decodeConfigBytes(data, 0, data.length);

		assertEquals(720, info.frameWidth);
		assertEquals(576, info.frameHeight);
		// 576 rows at a 16:9 display aspect give 576 * 16 / 9 = 1024 display pixels across.
		assertEquals(1024, info.displayWidth);
		assertEquals(25.0, info.frameRate, 0.001);
	}

	@Test
	public void referenceFrameFirstInAPacketIsShownAfterTheDisposableFrame()
	{
		// an I picture, then a B picture; no sequence header, so 25 frames a second
		byte[] data = {0, 0, 1, 0, 0, 0x08, 0, 0, 0, 0, 1, 0, 0, 0x18, 0, 0, 0, 0};
		RTPPacket packet = new RTPPacket();
		packet.addFragment(new PacketFragment(data, 0, data.length));

		List<RTPPacket> packets = MPEG2Utils.formatPacket(packet, 1000);

		assertEquals(2, packets.size());
		assertEquals(1, packets.get(0).getFrameType());
		assertEquals(1000, packets.get(0).getTimecodeMillis());
		assertEquals(80, packets.get(0).getTimeoffset());
		assertEquals(1040, packets.get(1).getTimecodeMillis());
		assertEquals(0, packets.get(1).getTimeoffset());
	}
}
