/*
 * Backs WebMWriterUtils: sequential writes go at position, and putValue can also write at an
 * earlier offset to patch a size reserved before.
 */
package com.lanteza.wms.mediawriter.webm;

import java.util.Arrays;

/**
 * A growing byte buffer that WebMWriterUtils writes EBML elements into
 */
public class WebMWriterOutputStream
{
	private byte[] buffer;
	private int position = 0;

	public WebMWriterOutputStream(int size)
	{
		// At least 16 bytes, so the doubling in ensure starts from a non-zero length.
		buffer = new byte[Math.max(16, size)];
	}

	public int getPosition()
	{
		return position;
	}

	// moves the write position; bytes skipped stay zero, room for a header written later
	public void setPosition(int position)
	{
		ensure(position);
		this.position = position;
	}

	private void ensure(int size)
	{
		// Grows to the larger of the size needed and twice the length: 16 bytes needing 40 become
		// 40, needing 20 become 32.
		if (size > buffer.length)
			buffer = Arrays.copyOf(buffer, Math.max(size, buffer.length * 2));
	}

	public void write(byte[] data, int offset, int len)
	{
		ensure(position + len);
		System.arraycopy(data, offset, buffer, position, len);
		position += len;
	}

	// writes len bytes of value, most significant first, at pos
	public void putValue(int pos, long value, int len)
	{
		ensure(pos + len);
		for (int i = len - 1; i >= 0; i--)
		{
			buffer[pos + i] = (byte)(value & 0xff);
			value >>>= 8;
		}
		// A write behind position leaves position where it was.
		position = Math.max(position, pos + len);
	}

	// the bytes written; trimmed to their length, else the whole backing array
	public byte[] getBuffer(boolean trim)
	{
		return trim ? Arrays.copyOf(buffer, position) : buffer;
	}
}
