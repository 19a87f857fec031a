/*
 * Holds the header fields of the last message on one chunk stream and gathers the chunks of the
 * message being received. Timestamps are kept twice: timecode as it arrived, and absTimecode.
 * absTimecode grows by deltas or takes a full 24-bit value, moving on to the next 24-bit span when
 * that value wraps. Chunks are copied in, while the fill level is counted separately by the caller
 * and compared against size.
 */
package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * State of one RTMP chunk stream: the last message header seen or sent and the message being assembled.
 */
public class AMFObj
{
	/**
	 * Width of the window on each side of the 24-bit wrap within which a small new value counts as
	 * a rollover.
	 */
	public static final long TIMEROLLOVERSLOP = 250;

	private int id = 0;
	private int objectEncoding = 0;
	private int size = 0;
	private int type = 0;
	private int src = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private boolean longTimecode = false;
	private boolean isNew = true;
	private boolean lastSentAbsTimecode = false;
	private long chunkCounter = 0;
	private int byteContainerLevel = 0;
	private List<AMFObjChunk> chunks = new ArrayList<AMFObjChunk>();

	public AMFObj(int id, int objectEncoding)
	{
		this.id = id;
		this.objectEncoding = objectEncoding;
	}

	public int getId()
	{
		return id;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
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

	public void setAbsTimecodeLong(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	/**
	 * Sets the low 24 bits from a full header's timestamp, keeping the bits above them (moved on when the timestamp wrapped).
	 */
	public void setAbsTimecodeShort(long timecode)
	{
		long high = absTimecode & ~0xFFFFFFL;
		// Example: absTimecode 16777000 is at least 16777216 - 250 = 16776966, so a new value of
		// 100 adds 16777216 and gives 16777316.
		if ((absTimecode & 0xFFFFFFL) >= (1 << 24) - TIMEROLLOVERSLOP && timecode <= TIMEROLLOVERSLOP)
			high += 1 << 24;
		// Only the low 24 bits of the new value are used.
		absTimecode = high | (timecode & 0xFFFFFFL);
	}

	public void incAbsTimecode(long delta)
	{
		absTimecode += delta;
	}

	public boolean isLongTimecode()
	{
		return longTimecode;
	}

	public void setLongTimecode(boolean longTimecode)
	{
		this.longTimecode = longTimecode;
	}

	public boolean isNew()
	{
		return isNew;
	}

	public void setNew(boolean isNew)
	{
		this.isNew = isNew;
	}

	public void setLastSentAbsTimecode(boolean lastSentAbsTimecode)
	{
		this.lastSentAbsTimecode = lastSentAbsTimecode;
	}

	public long getChunkCounter()
	{
		return chunkCounter;
	}

	public void setChunkCounter(long chunkCounter)
	{
		this.chunkCounter = chunkCounter;
	}

	/**
	 * Keeps a copy of one chunk's payload of the message being assembled.
	 */
	public void addChunk(byte[] data, int offset, int len)
	{
		byte[] copy = new byte[len];
		// Copied so the caller may reuse its buffer after the call. The stored chunk then starts
		// at offset 0.
		System.arraycopy(data, offset, copy, 0, len);
		chunks.add(new AMFObjChunk(copy, 0, len));
	}

	public List<AMFObjChunk> getChunks()
	{
		return chunks;
	}

	public int getByteContainerLevel()
	{
		return byteContainerLevel;
	}

	public void incByteContainerLevel(int len)
	{
		// addChunk does not move this level, so callers add each chunk's length here themselves.
		byteContainerLevel += len;
	}

	public boolean isByteContainerEmpty()
	{
		return byteContainerLevel == 0;
	}

	public boolean isByteContainerFull()
	{
		// With size 0 the container counts as full at once.
		return byteContainerLevel >= size;
	}

	public void clearByteContainer()
	{
		// Makes a new list rather than calling clear(), so a list already taken from getChunks
		// keeps its chunks.
		chunks = new ArrayList<AMFObjChunk>();
		byteContainerLevel = 0;
	}
}
