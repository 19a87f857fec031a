/*
 * Checks AACUtils against hand-built AAC headers: a two-byte AudioSpecificConfig, seven-byte ADTS
 * headers read by decodeFrame, and a header written by frameToDTSBuffer and then read back.
 */
package com.lanteza.wms.media.aac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class AACUtilsTest
{
	@Test
	public void audioSpecificConfigGivesSampleRateAndChannels()
	{
		// AAC LC (2), 44100 Hz (index 4), stereo (2)
		AACFrame frame = AACUtils.decodeAACCodecConfig(new byte[]{0x12, 0x10}, 0);

		assertEquals(2, frame.getProfileObjectType());
		assertEquals(44100, frame.getSampleRate());
		assertEquals(2, frame.getChannels());
	}

	@Test
	public void adtsHeaderGivesSampleRateChannelsAndSize()
	{
		// syncword, no CRC, AAC LC, 48000 Hz (index 3), 6 channels (config 6), frame length 300
		byte[] header = {(byte)0xFF, (byte)0xF1, (byte)0x4D, (byte)0x80, (byte)0x25, (byte)0x9F, (byte)0xFC};

		// Byte 2 (0x4D) holds profile 01, index 0011 and the high channel bit 1, and the top bits
		// 10 of byte 3 complete channel configuration 110. The length is the last 2 bits of 0x80,
		// all of 0x25 and the top 3 bits of 0x9F: 0000100101100 = 300.
		AACFrame frame = AACUtils.decodeFrame(header, 0);

		assertEquals(48000, frame.getSampleRate());
		assertEquals(6, frame.getChannels());
		assertEquals(300, frame.getSize());
		assertEquals(2, frame.getProfileObjectType());
		// 1024 is the number of samples in one AAC LC frame.
		assertEquals(1024, frame.getSampleCount());
	}

	@Test
	public void adtsHeaderWrittenFromAFrameReadsBack()
	{
		// 0x11 0x90 gives object type 2, sampling index 3 (48000 Hz) and channel configuration 2.
		// The size set next is written into the 13-bit length field.
		AACFrame frame = AACUtils.decodeAACCodecConfig(new byte[]{0x11, (byte)0x90}, 0);
		frame.setSize(517);
		byte[] header = new byte[7];

		AACUtils.frameToDTSBuffer(frame, header, 0);
		AACFrame read = AACUtils.decodeFrame(header, 0);

		assertEquals(48000, read.getSampleRate());
		assertEquals(2, read.getChannels());
		assertEquals(517, read.getSize());
	}

	@Test
	public void adtsHeaderWithReservedSampleRateIsRefused()
	{
		// Byte 2 is 0x7C, which splits as 01 1111 0 0, so the sampling index is 15; no sample rate
		// belongs to that index, and decodeFrame returns null.
		byte[] header = {(byte)0xFF, (byte)0xF1, (byte)0x7C, (byte)0x80, (byte)0x25, (byte)0x9F, (byte)0xFC};

		assertNull(AACUtils.decodeFrame(header, 0));
	}
}
