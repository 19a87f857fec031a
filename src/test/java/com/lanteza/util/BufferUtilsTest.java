/*
 * Checks that hex encodes in lower case and decodes either case, and that int and long conversions
 * to and from byte arrays are big-endian unless the extra flag asks for little-endian.
 */
package com.lanteza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BufferUtilsTest
{
	@Test
	public void hexRoundTrip()
	{
		byte[] data = {0, 1, (byte)0x7f, (byte)0x80, (byte)0xab, (byte)0xff};
		String hex = BufferUtils.encodeHexString(data);
		assertEquals("00017f80abff", hex);
		assertArrayEquals(data, BufferUtils.decodeHexString(hex));
		assertArrayEquals(data, BufferUtils.decodeHexString("00017F80ABFF"));
	}

	@Test
	public void numbersAreBigEndianUnlessLittleIsAsked()
	{
		byte[] buf = new byte[3];
		BufferUtils.intToByteArray(0x010203, buf, 0, 3);
		assertArrayEquals(new byte[] {1, 2, 3}, buf);
		assertEquals(0x010203, BufferUtils.byteArrayToInt(buf, 0, 3));
		// Read little-endian, the first byte is the lowest, so 01 02 03 becomes 0x030201.
		assertEquals(0x030201, BufferUtils.byteArrayToInt(buf, 0, 3, true));

		BufferUtils.intToByteArray(0x0a0b, buf, 1, 2, true);
		// Only bytes 1 and 2 are written, with the low byte 0x0b first, and byte 0 is left as it
		// was.
		assertArrayEquals(new byte[] {1, 0x0b, 0x0a}, buf);
		// 0xfffffffff needs 36 bits, so this round trip shows that the long path keeps the bits
		// above 32.
		assertEquals(0xfffffffffL, BufferUtils.byteArrayToLong(BufferUtils.longToByteArray(0xfffffffffL), 0, 8));
	}
}
