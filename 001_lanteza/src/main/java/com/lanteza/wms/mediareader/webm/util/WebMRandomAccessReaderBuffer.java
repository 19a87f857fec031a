/*
 * Reads forward from a position within data up to end, which the constructor caps at the array
 * length; callers may move the position freely with setPosition.
 */
package com.lanteza.wms.mediareader.webm.util;

/**
 * Reads EBML element ids, sizes and values from a byte range
 */
public class WebMRandomAccessReaderBuffer
{
	private byte[] data;
	private int position;
	private int end;

	public WebMRandomAccessReaderBuffer(byte[] data, int start, int end)
	{
		this.data = data;
		this.position = start;
		this.end = Math.min(end, data.length);
	}

	public int getPosition()
	{
		return position;
	}

	public void setPosition(int position)
	{
		this.position = position;
	}

	public int getEnd()
	{
		return end;
	}

	// a variable length integer; keepMarker leaves the length marker bit in (element ids), -1 at the end of the data
	public long readVInt(boolean keepMarker)
	{
		if (position >= end)
			return -1;
		int first = data[position] & 0xff;
		int len = 1;
		// The length is one more than the leading zero bits of the first byte: 0x42 has one, so
		// len is 2; a zero first byte gives 9 and the read fails.
		while (len <= 8 && (first & (0x80 >> (len - 1))) == 0)
			len++;
		if (len > 8 || position + len > end)
			return -1;
		// Without the marker, 0x42 0x86 gives 0x286; with it, 0x4286.
		long value = keepMarker ? first : first & ((0x80 >> (len - 1)) - 1);
		for (int i = 1; i < len; i++)
			value = (value << 8) | (data[position + i] & 0xff);
		position += len;
		return value;
	}

	public long readUnsigned(int len)
	{
		long value = 0;
		// Big-endian and not bounded by end: the caller keeps len within the element.
		for (int i = 0; i < len; i++)
			value = (value << 8) | (data[position++] & 0xff);
		return value;
	}

	public double readFloat(int len)
	{
		long bits = readUnsigned(len);
		// A 4 byte value is read as a float; any other length is taken as double bits.
		return len == 4 ? Float.intBitsToFloat((int)bits) : Double.longBitsToDouble(bits);
	}

	public byte[] readBytes(int len)
	{
		byte[] ret = new byte[len];
		System.arraycopy(data, position, ret, 0, len);
		position += len;
		return ret;
	}
}
