/*
 * Carries one serialized holder as two separate arrays, a header and an optional data part, with
 * their offsets and lengths and a millisecond timecode. Both offsets stay 0 and both lengths cover
 * the whole arrays; a null data array gives a data length of 0.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

public class SmoothStreamingRepeaterHolderSerialized
{
	private byte[] header = null;
	private int hoffset = 0;
	private int hlen = 0;
	private byte[] data = null;
	private int doffset = 0;
	private int dlen = 0;
	private long timecode = 0;
	/**
	 * Fixed at 9 for every instance; neither the constructor nor any setter changes it.
	 */
	private int type = 9;

	public SmoothStreamingRepeaterHolderSerialized(byte[] header, byte[] data, long timecode)
	{
		this.header = header;
		this.hlen = header.length;
		this.data = data;
		this.dlen = data == null ? 0 : data.length;
		this.timecode = timecode;
	}

	public byte[] getHeader()
	{
		return header;
	}

	public int getHoffset()
	{
		return hoffset;
	}

	public int getHlen()
	{
		return hlen;
	}

	public byte[] getData()
	{
		return data;
	}

	public int getDoffset()
	{
		return doffset;
	}

	public int getDlen()
	{
		return dlen;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public int getType()
	{
		return type;
	}
}
