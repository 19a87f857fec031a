/*
 * Writes a visual object sequence start and a video object layer header bit by bit, then checks
 * the profile, size, display width, frame rate and progressive flag decoded from them.
 */
package com.lanteza.wms.media.mpeg4;

import static org.junit.Assert.assertEquals;

import com.lanteza.util.BitWriter;

import org.junit.Test;

public class MPEG4UtilsTest
{
	@Test
	public void volHeaderGivesProfileSizeAndFrameRate()
	{
		byte[] data = new byte[24];
		BitWriter bw = new BitWriter(data);
		// visual_object_sequence_start_code.
		bw.putInt(32, 0x1B0);
		bw.putInt(8, 0xF3); // advanced simple profile, level 3
		// The video object layer start code follows directly; no visual object header is written.
		bw.putInt(32, 0x120);
		bw.putInt(1, 0);
		bw.putInt(8, 1); // simple object
		bw.putInt(1, 0);
		bw.putInt(4, 2); // 12:11 pixels
		bw.putInt(1, 0);
		bw.putInt(2, 0); // rectangular
		bw.putInt(1, 1);
		bw.putInt(16, 25); // vop_time_increment_resolution
		bw.putInt(1, 1);
		bw.putInt(1, 1);
		// The field is 5 bits wide because that is how many bits it takes to count up to 24, which
		// is vop_time_increment_resolution - 1.
		bw.putInt(5, 1); // fixed_vop_time_increment
		bw.putInt(1, 1);
		bw.putInt(13, 352);
		bw.putInt(1, 1);
		bw.putInt(13, 288);
		bw.putInt(1, 1);
		bw.putInt(1, 0); // progressive

		MPEG4CodecConfigInfo info = MPEG4Utils.decodeConfigBytes(data, 0, data.length);

		// 0xF3 splits into profile 15 in the high nibble and level 3 in the low nibble.
		assertEquals(15, info.profile);
		assertEquals(3, info.level);
		assertEquals(352, info.frameWidth);
		assertEquals(288, info.frameHeight);
		// 352 at 12:11 pixels gives 352 * 12 / 11 = 384.
		assertEquals(384, info.displayWidth);
		// 25 ticks a second with each frame lasting 1 tick makes 25 frames a second.
		assertEquals(25.0, info.frameRate, 0.001);
		assertEquals(1, info.progressive_frame);
	}
}
