/*
 * Keeps pixel bytes with their width, height and timecode. isValid checks that both sides are
 * positive and the array is large enough.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A raw video picture (32-bit pixels, 4 bytes each) exchanged with the transcoder engine.
 */
public class TranscoderNativeVideoFrame
{
	public byte[] bytes = null;
	private int width = 0;
	private int height = 0;
	private long timecode = 0;

	public boolean isValid()
	{
		// For example, a 2 by 3 frame needs at least 24 bytes; a larger array still passes.
		return bytes != null && width > 0 && height > 0 && bytes.length >= width * height * 4;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public long getTimecode()
	{
		return timecode;
	}
}
