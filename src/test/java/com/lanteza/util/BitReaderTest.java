/*
 * Exercises BitReader reading fields of any width, most significant bit first and across byte
 * boundaries, with peeking, skipping and position counts. The bytes come from a hand-built pattern
 * or from BitWriter, and one reader is limited to a range of its array.
 */
package com.lanteza.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BitReaderTest
{
	@Test
	public void readsFieldsAcrossByteBoundaries()
	{
		// 101 1100110 0111000011110000 110000 = 0xB9 0x9C 0x3C 0x30
		BitReader br = new BitReader(new byte[] {(byte)0xB9, (byte)0x9C, (byte)0x3C, (byte)0x30});
		assertEquals(5, br.getInt(3));
		assertEquals(0x66, br.getInt(7));
		// peekInt does not advance the position, so the getInt after it reads the same 16 bits.
		assertEquals(0x70F0, br.peekInt(16));
		assertEquals(0x70F0, br.getInt(16));
		// 3 + 7 + 16 = 26 bits are consumed, which leaves 6 of the 32.
		assertEquals(26, br.count());
		assertEquals(6, br.remaining());
		assertEquals(48, br.getInt(6));
		assertEquals(0, br.remaining());
	}

	@Test
	public void readsBackWhatTheWriterWrote()
	{
		byte[] buf = new byte[4];
		BitWriter bw = new BitWriter(buf);
		bw.putInt(5, 19);
		bw.putInt(4, 9);
		bw.putInt(13, 0x1abc);
		// -3 in six bits is stored as 111101, and getIntSigned sign-extends it back to -3.
		bw.putInt(6, -3);

		BitReader br = new BitReader(buf);
		assertEquals(19, br.getInt(5));
		// 9 in four bits is 1001, so the first bit is 1 and skipping the other three reaches the
		// 13-bit field.
		assertEquals(1, br.getBit());
		br.skip(3);
		assertEquals(0x1abc, br.getInt(13));
		assertEquals(-3, br.getIntSigned(6));
	}

	@Test
	public void readsOnlyItsRange()
	{
		BitReader br = new BitReader(new byte[] {(byte)0xff, (byte)0x81, (byte)0xff}, 1, 1);
		assertEquals(8, br.remaining());
		assertEquals(0x81, br.getInt(8));
		// Once the single-byte range is used up, the reader returns 0 rather than the 0xff that
		// follows.
		assertEquals(0, br.getInt(4));
	}
}
