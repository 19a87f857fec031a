/*
 * Adds to the track info the entries' flags, whether their key id is local, and their file
 * position and byte size. Each is a plain getter and setter pair with no checks.
 */
package com.lanteza.wms.drm.playready;

/**
 * Where the sample encryption entries of a track fragment lie in the file, and the key (algorithm, IV size, key id) they use
 */
public class PlayReadySampleIndex extends PlayReadyTrackInfo
{
	private int flags = 0;
	private boolean localKeyId = false;
	private long filePos = 0;
	private int size = 0;

	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	public boolean isLocalKeyId()
	{
		return localKeyId;
	}

	public void setLocalKeyId(boolean localKeyId)
	{
		this.localKeyId = localKeyId;
	}

	public long getFilePos()
	{
		return filePos;
	}

	public void setFilePos(long filePos)
	{
		this.filePos = filePos;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}
}
