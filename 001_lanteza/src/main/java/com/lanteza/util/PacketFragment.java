/*
 * A view rather than a copy: the fragment keeps the caller's array, so later changes to those
 * bytes show through. The setters move the view without touching the bytes.
 */
package com.lanteza.util;

/**
 * A slice of a byte array: len bytes from offset.
 */
public class PacketFragment implements IPacketFragment
{
	private byte[] buffer = null;
	private int offset = 0;
	private int len = 0;

	public PacketFragment(byte[] buffer)
	{
		// Covers the whole array. A null buffer throws NullPointerException here.
		this(buffer, 0, buffer.length);
	}

	public PacketFragment(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public void setBuffer(byte[] buffer)
	{
		this.buffer = buffer;
	}

	public int getOffset()
	{
		return offset;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	public int getLen()
	{
		return len;
	}

	public void setLen(int len)
	{
		this.len = len;
	}
}
