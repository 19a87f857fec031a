/*
 * Checks that Base64 encoding and decoding round-trip a wrapping byte pattern, both on one line
 * and as a slice broken into lines, and that short inputs encode to the standard alphabet with
 * padding.
 */
package com.lanteza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Base64Test
{
	/**
	 * Each byte is i * 7 cut to eight bits, so the values wrap and include bytes with the high bit
	 * set.
	 */
	private static byte[] allBytes(int len)
	{
		byte[] data = new byte[len];
		for (int i = 0; i < len; i++)
			data[i] = (byte)(i * 7);
		return data;
	}

	@Test
	public void roundTripOnOneLine()
	{
		byte[] data = allBytes(300);
		String encoded = Base64.encodeBytes(data, Base64.DONT_BREAK_LINES);
		assertEquals(-1, encoded.indexOf('\n'));
		assertArrayEquals(data, Base64.decode(encoded));
	}

	@Test
	public void roundTripOfASliceBrokenIntoLines()
	{
		byte[] data = allBytes(300);
		String encoded = Base64.encodeBytes(data, 10, 200, 0);
		// A flag of 0 leaves line breaking on, and the first newline at index 76 shows that each
		// full line holds 76 characters.
		assertEquals(76, encoded.indexOf('\n'));
		byte[] slice = new byte[200];
		System.arraycopy(data, 10, slice, 0, 200);
		assertArrayEquals(slice, Base64.decode(encoded));
	}

	@Test
	public void encodesTheStandardAlphabetWithPadding()
	{
		assertEquals("TWFu", Base64.encodeBytes("Man".getBytes()));
		// Two input bytes fill only three of the four output characters, so one '=' pads the
		// group.
		assertEquals("TWE=", Base64.encodeBytes("Ma".getBytes()));
	}
}
