/*
 * The write position starts at bit 0 and only moves forward, one step per bit written. Writing
 * past the array end throws ArrayIndexOutOfBoundsException.
 */
package com.lanteza.util;

/**
 * Writes big-endian bit fields, most significant bit first, into a byte array.
 */
public class BitWriter
{
	private byte[] data = null;
	private long bitPos = 0;

	public BitWriter(byte[] data)
	{
		this.data = data;
	}

	public void putInt(int bits, int value)
	{
		for (int i = bits - 1; i >= 0; i--, bitPos++)
		{
			int index = (int)(bitPos >> 3);
			int mask = 0x80 >> (int)(bitPos & 7);
			// Each bit is either set or cleared, so earlier contents are overwritten. putInt(3, 5)
			// writes 101 and leaves neighbouring bits unchanged.
			if (((value >> i) & 1) != 0)
				data[index] |= mask;
			else
				data[index] &= ~mask;
		}
	}
}
