/*
 * Decodes one AC-3 sync frame header that starts one byte into the buffer. It checks both the
 * decoded fields and the three-byte dac3 payload built from them.
 */
package com.lanteza.wms.media.ac3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AC3UtilsTest
{
	@Test
	public void syncFrameHeaderGivesRateSizeChannelsAndDac3()
	{
		// junk byte, sync word, crc1, 48 kHz at 384 kbit/s, bsid 8, bsmod 0, 3/2 channels (cmixlev, surmixlev), LFE on
		byte[] data = {0x55, 0x0B, 0x77, 0x12, 0x34, 0x1C, 0x40, (byte)0xE1, (byte)0x40};

		// The sync word sits at offset 1, not 0. Byte 0x1C splits into fscod 0 (48 kHz) and
		// frmsizecod 28, which at 48 kHz means 768 sixteen-bit words, or 1536 bytes.
		AC3Frame frame = AC3Utils.decodeAC3Frame(data, 0, data.length);

		assertEquals(48000, frame.getSampleRate());
		assertEquals(1536, frame.getFrameSize());
		assertEquals(6, frame.getChannels());
		assertEquals(1536, frame.getSamplesPerFrame());
		// fscod 0, bsid 8, bsmod 0, acmod 7, lfeon 1, bit_rate_code 14
		assertArrayEquals(new byte[]{0x10, 0x3D, (byte)0xC0}, AC3Utils.getCodecConfig(frame));
	}
}
