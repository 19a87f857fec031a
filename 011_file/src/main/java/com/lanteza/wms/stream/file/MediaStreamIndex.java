/*
 * Keeps a growable table of long values indexed by time, where slot n covers times from n*1000 up
 * to (n+1)*1000, plus a flag saying whether the end was reached. indexFileSet fills slots and
 * grows the array in steps of 3600. indexFileGet and indexFileLast read the values back, and
 * indexFileShrink trims spare capacity. length counts the slots in use and can be smaller than the
 * array.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaStreamIndex
{
	private long[] index = null;
	private int length = 0;
	private boolean hitEnd = false;

	public void reset()
	{
		index = null;
		length = 0;
		hitEnd = false;
	}

	/**
	 * Copies the array into a new one, so the copy can change without touching this object; when
	 * there is no array the copy keeps length 0.
	 */
	@Override
	public MediaStreamIndex clone()
	{
		MediaStreamIndex mediaStreamIndex = new MediaStreamIndex();
		// The copy's length is set to this object's length.
		mediaStreamIndex.length = 0;
		mediaStreamIndex.hitEnd = hitEnd;

		if (index != null)
		{
			mediaStreamIndex.index = new long[index.length];
			System.arraycopy(index, 0, mediaStreamIndex.index, 0, mediaStreamIndex.index.length);
			mediaStreamIndex.length = length;
		}

		return mediaStreamIndex;
	}

	public void indexFileDump()
	{
		WMSLoggerFactory.getLogger(MediaStreamIndex.class).info(Base64.replace("~ce~ iy}wZzqsoT|t!<", 95+43) + length);
		for (int i = 0; i < length; i++)
		{
			WMSLoggerFactory.getLogger(MediaStreamIndex.class).info(FileChunk.startsWith(345/57, "&'S") + i + FileChunk.startsWith(12- -46, "G;") + index[i]);
		}
	}

	/**
	 * Only grows, keeping the existing entries; a request no larger than the current array leaves
	 * it as it is.
	 */
	public void indexFileIncSize(int activeInOut)
	{
		if (activeInOut > (index == null ? 0 : index.length))
		{
			long[] newInOut = new long[activeInOut];
			if (index != null)
				System.arraycopy(index, 0, newInOut, 0, index.length);
			index = newInOut;
		}
	}

	/**
	 * Trims the array down to length, or frees it when length is 0.
	 */
	public void indexFileShrink()
	{
		if (index == null)
			return;

		if (length == 0)
		{
			index = null;
			return;
		}

		if (length != index.length)
		{
			long[] newInOut = new long[length];
			System.arraycopy(index, 0, newInOut, 0, length);
			index = newInOut;
		}
	}

	/**
	 * Writing slot offset sets length to offset+1, so writing an earlier slot drops all later ones
	 * from use. The array grows by at most 3600 per call: starting empty, offset 5000 grows it to
	 * 3600 and the value is not stored.
	 */
	public void indexFileSet(int offset, long dataIndex)
	{
		int indexSize = index == null ? 0 : index.length;

		if (offset >= indexSize)
			indexFileIncSize(indexSize + 3600);

		if (offset < index.length)
		{
			index[offset] = dataIndex;
			length = offset + 1;
		}
	}

	/**
	 * Maps a time to its slot and clamps to the last filled slot: with length 5, time 7500 gives
	 * slot 7 and returns index[4]. Negative times read slot 0, and an empty table gives -1.
	 */
	public long indexFileGet(long time)
	{
		if (time < 0)
			time = 0;

		int offset = (int) (time / 1000);
		if (index != null && length > 0)
		{
			int indexOffset = offset < length ? offset : length - 1;
			return index[indexOffset];
		}
		return -1;
	}

	public long indexFileLast()
	{
		if (index != null && length > 0)
			return index[length - 1];
		return -1;
	}

	/**
	 * No check against length, so any slot inside the array can be read, filled or not.
	 */
	public long get(int i)
	{
		return index[i];
	}

	public boolean isHitEnd()
	{
		return hitEnd;
	}

	public void setHitEnd(boolean hitEnd)
	{
		this.hitEnd = hitEnd;
	}

	public long[] getIndex()
	{
		return index;
	}

	public void setIndex(long[] index)
	{
		this.index = index;
	}

	public int getLength()
	{
		return length;
	}

	public void setLength(int length)
	{
		this.length = length;
	}

}
