/*
 * Holds one message body with its type, source, timecodes and sequence number, filled in pieces at
 * any offset. The array grows when a write goes past its end, and size follows the array. level
 * records the highest byte written so far, and getMissing compares the two.
 */
package com.lanteza.wms.amf;

import java.nio.ByteBuffer;

/**
 * One whole media or data message (audio 8, video 9, data 18, ...) with its timecodes.
 */
public class AMFPacket
{
	public static final int TYPE_AUDIO = 8;
	public static final int TYPE_VIDEO = 9;

	private int size = 0;
	private int type = 0;
	private int src = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private long seq = 0;
	private byte[] data = null;
	private int level = 0;

	public AMFPacket()
	{
	}

	/**
	 * The body starts zeroed at full size with level 0, so getMissing returns size.
	 */
	public AMFPacket(int type, int src, int size)
	{
		this.type = type;
		this.src = src;
		this.size = size;
		this.data = new byte[size];
	}

	public AMFPacket clone()
	{
		// The constructor allocates a fresh array. When data exists it is replaced by a copy, so
		// the two packets never share bytes.
		AMFPacket packet = new AMFPacket(type, src, size);
		if (data != null)
			packet.data = data.clone();
		packet.level = level;
		packet.timecode = timecode;
		packet.absTimecode = absTimecode;
		packet.seq = seq;
		return packet;
	}

	/**
	 * Appends bytes to the body; returns the number of bytes still missing.
	 */
	public int addData(byte[] buf, int offset, int len)
	{
		return addDataEx(buf, offset, level, len);
	}

	/**
	 * Copies len bytes to the body at packetOffset; returns the number of bytes still missing.
	 */
	public int addDataEx(byte[] buf, int offset, int packetOffset, int len)
	{
		if (data == null || data.length < packetOffset + len)
		{
			// Grows to the larger of size and the write's end. Writing 20 bytes at offset 100 into
			// a 100-byte packet gives a 120-byte array and raises size to 120.
			byte[] grown = new byte[Math.max(size, packetOffset + len)];
			if (data != null)
				System.arraycopy(data, 0, grown, 0, Math.min(data.length, grown.length));
			data = grown;
			size = grown.length;
		}
		System.arraycopy(buf, offset, data, packetOffset, len);
		// level only rises. Writing 10 bytes at offset 50 into an empty 100-byte packet sets it to
		// 60 and leaves 40 missing; the gap before 50 is not counted.
		level = Math.max(level, packetOffset + len);
		return getMissing();
	}

	public int getMissing()
	{
		// Goes below zero only after setSize lowers size under level.
		return size - level;
	}

	public void truncatePacket(int len)
	{
		byte[] truncated = new byte[len];
		// A larger len pads with zeros; a smaller one drops the tail.
		System.arraycopy(data, 0, truncated, 0, Math.min(len, data.length));
		data = truncated;
		size = len;
		level = Math.min(level, len);
	}

	public byte[] getData()
	{
		return data;
	}

	public ByteBuffer getDataBuffer()
	{
		// Wraps the live array without copying, limited to size.
		return data == null ? null : ByteBuffer.wrap(data, 0, size);
	}

	public void setDataBuffer(ByteBuffer src)
	{
		byte[] buf = new byte[src.remaining()];
		// Reads through a duplicate so the caller's buffer keeps its position.
		src.duplicate().get(buf);
		setDataBuffer(buf);
	}

	public void setDataBuffer(byte[] src)
	{
		// Keeps the array itself and marks the packet complete, so getMissing returns 0.
		data = src;
		size = src.length;
		level = size;
	}

	public int getFirstByte()
	{
		// Returns 0 to 255, and also 0 when there is no first byte.
		return data != null && data.length > 0 ? data[0] & 0xFF : 0;
	}

	public int getSecondByte()
	{
		return data != null && data.length > 1 ? data[1] & 0xFF : 0;
	}

	public boolean isAudio()
	{
		return type == TYPE_AUDIO;
	}

	public boolean isVideo()
	{
		return type == TYPE_VIDEO;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		// Changes only the count, not the array or level.
		this.size = size;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecode(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	public void setTimecodes(long timecode, long absTimecode)
	{
		this.timecode = timecode;
		this.absTimecode = absTimecode;
	}

	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}
}
