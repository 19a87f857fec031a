/*
 * Appends bytes to an array that grows as needed and tracks the write position. A box's size can
 * be written back into its header once the box's contents are in, and toArray returns a copy cut
 * to the position.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.BufferUtils;

// Growable in-memory buffer for building boxes; close() keeps the content, as with a byte array stream.
public class SanJoseRandomAccessBuffer
{
	private byte[] buffer = null;
	private int pos = 0;

	public SanJoseRandomAccessBuffer(int initialSize)
	{
		// At least 16 bytes, so the doubling in ensure never starts from zero.
		buffer = new byte[Math.max(initialSize, 16)];
	}

	private final void ensure(int len)
	{
		if (pos + len > buffer.length)
		{
			// Doubles the array, or grows to exactly what is needed if that is more: a 16-byte
			// array at pos 10 writing 40 bytes becomes max(32, 50) = 50 bytes.
			byte[] newBuffer = new byte[Math.max(buffer.length * 2, pos + len)];
			System.arraycopy(buffer, 0, newBuffer, 0, pos);
			buffer = newBuffer;
		}
	}

	public void write(int b)
	{
		ensure(1);
		buffer[pos++] = (byte)b;
	}

	public void write(byte[] b)
	{
		write(b, 0, b.length);
	}

	public void write(byte[] b, int offset, int len)
	{
		ensure(len);
		System.arraycopy(b, offset, buffer, pos, len);
		pos += len;
	}

	public long getFilePointer()
	{
		return pos;
	}

	// writes the size of the box that starts at offset (up to the current position) into its first 4 bytes
	public void writeAtomSize(long offset)
	{
		BufferUtils.intToByteArray((int)(pos - offset), buffer, (int)offset, 4);
	}

	public byte[] toArray()
	{
		byte[] ret = new byte[pos];
		System.arraycopy(buffer, 0, ret, 0, pos);
		return ret;
	}

	public void close()
	{
	}
}
