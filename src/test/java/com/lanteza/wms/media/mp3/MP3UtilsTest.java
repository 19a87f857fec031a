/*
 * Checks that MP3Utils turns a frame header into a WAVEFORMATEX block, and that
 * decodeFirstChunkMP3 finds the offset where a real chain of frames begins.
 */
package com.lanteza.wms.media.mp3;

import static org.junit.Assert.assertEquals;

import com.lanteza.util.BufferUtils;

import org.junit.Test;

public class MP3UtilsTest
{
	// MPEG-1 layer III, no CRC, 128 kbit/s, 44100 Hz, no padding, mono: 417 bytes a frame
	private static final byte[] HEADER_128K = {(byte)0xFF, (byte)0xFB, (byte)0x90, (byte)0xC0};
	// the same at 64 kbit/s: 208 bytes a frame
	private static final byte[] HEADER_64K = {(byte)0xFF, (byte)0xFB, (byte)0x50, (byte)0xC0};

	@Test
	public void headerGivesSampleRateAndChannels()
	{
		// 0x55 is the MPEG layer 3 format tag. The channel count and sample rate are little-endian
		// fields at offsets 2 and 4.
		byte[] waveFormatEx = MP3Utils.mp3FrameToWaveFormatEX(HEADER_128K);
		assertEquals(0x55, waveFormatEx[0]);
		assertEquals(1, BufferUtils.byteArrayToInt(waveFormatEx, 2, 2, true));
		assertEquals(44100, BufferUtils.byteArrayToInt(waveFormatEx, 4, 4, true));
	}

	@Test
	public void framesChainByTheirSize()
	{
		// a lone header at 0 whose frame would end at 208, then three frames from 7 on
		byte[] stream = new byte[7 + 3 * 417];
		System.arraycopy(HEADER_64K, 0, stream, 0, 4);
		for (int i = 0; i < 3; i++)
			System.arraycopy(HEADER_128K, 0, stream, 7 + i * 417, 4);
		// The 64 kbit/s header at 0 points to a next frame at 208, where there is no header, so it
		// is passed over. At 7, each 417-byte frame leads to another header, so 7 is returned.
		assertEquals(7, MP3Utils.decodeFirstChunkMP3(stream, 0, stream.length, 0));
	}
}
