/*
 * One set of counters filled during a write and read after it; PlaylistCursor.getWriteResults
 * calls reset before handing it out, so values never carry from one write to the next.
 */
package com.lanteza.wms.stream.file;

/**
 * What one write of a media reader did: the packets written, the first and last timecodes, the
 * bytes, and whether it came to the end of the item.
 */
public class PlaylistReaderWriteResults
{
	private int audioPackets = 0;
	private int videoPackets = 0;
	private int dataPackets = 0;
	/**
	 * -1 means no timecode has been set yet in this write.
	 */
	private long firstTC = -1;
	private long lastTC = -1;
	private int totalSize = 0;
	private boolean hitEnd = false;

	public void reset()
	{
		audioPackets = 0;
		videoPackets = 0;
		dataPackets = 0;
		firstTC = -1;
		lastTC = -1;
		totalSize = 0;
		hitEnd = false;
	}

	public void incAudioPackets()
	{
		audioPackets++;
	}

	public void incVideoPackets()
	{
		videoPackets++;
	}

	public void incDataPackets()
	{
		dataPackets++;
	}

	public int getAudioPackets()
	{
		return audioPackets;
	}

	public int getVideoPackets()
	{
		return videoPackets;
	}

	public long getFirstTC()
	{
		return firstTC;
	}

	public long getLastTC()
	{
		return lastTC;
	}

	public void setLastTC(long lastTC)
	{
		// The first timecode of a write becomes firstTC, and later calls move only lastTC: 100,
		// 140, 180 give 100 and 180.
		if (firstTC < 0)
			firstTC = lastTC;
		this.lastTC = lastTC;
	}

	public void setTotalSize(int totalSize)
	{
		this.totalSize = totalSize;
	}

	public boolean isHitEnd()
	{
		return hitEnd;
	}

	public void setHitEnd(boolean hitEnd)
	{
		this.hitEnd = hitEnd;
	}
}
