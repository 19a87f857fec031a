/*
 * The position is an absolute bit index into data, so offsets are counted in bits from the start
 * of the array. getInt is peekInt followed by an advance.
 */
package com.lanteza.util;

/**
 * Reads big-endian bit fields, most significant bit first, from a byte range. Counts are in bits.
 */
public class BitReader implements IBitReader
{
	protected byte[] data = null;
	protected long bitPos = 0;
	protected long bitStart = 0;
	protected long bitEnd = 0;

	public BitReader(byte[] data)
	{
		this(data, 0, data.length);
	}

	public BitReader(byte[] data, int length)
	{
		this(data, 0, length);
	}

	public BitReader(byte[] data, int offset, int length)
	{
		this.data = data;
		// Byte offsets become bit indexes, so offset 2 becomes bit 16. The value is cast to long
		// first so that large offsets do not overflow.
		this.bitStart = ((long)offset) << 3;
		this.bitPos = bitStart;
		this.bitEnd = ((long)(offset + length)) << 3;
	}

	public int getBit()
	{
		return getInt(1);
	}

	public int getInt(int bits)
	{
		int value = peekInt(bits);
		bitPos += bits;
		return value;
	}

	public int getIntSigned(int bits)
	{
		int value = getInt(bits);
		// Sign-extends from the top bit read. Four bits 1110 give 14; shifting left by 28 and back
		// arithmetically gives -2.
		return bits < 32 ? (value << (32 - bits)) >> (32 - bits) : value;
	}

	public int peekInt(int bits)
	{
		int value = 0;
		long pos = bitPos;
		// When more than 32 bits are requested, only the last 32 read are kept.
		for (int i = 0; i < bits; i++, pos++)
		{
			// Bits at or past bitEnd read as 0 instead of throwing, so a read that runs off the
			// end is padded with zeros.
			int bit = pos < bitEnd ? (data[(int)(pos >> 3)] >> (7 - (int)(pos & 7))) & 1 : 0;
			value = (value << 1) | bit;
		}
		return value;
	}

	public void skip(int bits)
	{
		// There is no bound check here. After skipping past the end, remaining reports 0 and
		// further reads return zeros.
		bitPos += bits;
	}

	public int remaining()
	{
		// Clamped at 0 because skip and getInt can move bitPos beyond bitEnd.
		return (int)Math.max(0, bitEnd - bitPos);
	}

	public int count()
	{
		return (int)(bitPos - bitStart);
	}
}
