/*
 * Decodes an MPEG-2 sequence header and checks the frame size, the display width derived from the
 * aspect code, and the frame rate.
 */
package com.lanteza.wms.media.mpeg2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MPEG2UtilsTest
{
	@Test
	public void sequenceHeaderGivesSizeAspectAndFrameRate()
	{
		// 720 x 576, 16:9 display, 25 frames a second, no quantizer matrices
		byte[] data = {0, 0, 1, (byte)0xB3, 0x2D, 0x02, 0x40, 0x33, 0, 0, 0, 0, 0, 0, 0, 0};

		// Bytes 4 to 6 hold the 12-bit width 0x2D0 = 720 and height 0x240 = 576. 0x33 gives aspect
		// code 3 and frame rate code 3, and 576 * 16 / 9 = 1024.
		MPEG2CodecConfigInfo info = MPEG2Utils.decodeConfigBytes(data, 0, data.length);

		assertEquals(720, info.frameWidth);
		assertEquals(576, info.frameHeight);
		assertEquals(1024, info.displayWidth);
		assertEquals(25.0, info.frameRate, 0.001);
	}
}
