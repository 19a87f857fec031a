/*
 * Describes one sample to read ahead, namely its file offset, size and sample description, plus
 * the buffer and offset where its bytes land once read.
 */
package com.lanteza.wms.mediareader.h264;

/**
 * One sample of an H264ReadAheadRequest: where it lies in the file and, once read, in the request's buffer
 */
public class H264ReadAheadPacket implements Cloneable
{
	long foffset = 0;
	long size = 0;
	long sampleDesc = 0;
	int boffset = 0;
	byte[] buffer = null;
	boolean isAfterTrigger = false;

	public H264ReadAheadPacket(long foffset, long size, long sampleDesc)
	{
		this.foffset = foffset;
		this.size = size;
		this.sampleDesc = sampleDesc;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public int getBufferOffet()
	{
		return boffset;
	}

	public long getSize()
	{
		return size;
	}

	public long getSampleDesc()
	{
		return sampleDesc;
	}

	/**
	 * Shallow copy from Object.clone: the copy shares the same buffer array, and its offsets and
	 * flags are copied as values.
	 */
	public H264ReadAheadPacket clone()
	{
		try
		{
			return (H264ReadAheadPacket)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			return null;
		}
	}
}
