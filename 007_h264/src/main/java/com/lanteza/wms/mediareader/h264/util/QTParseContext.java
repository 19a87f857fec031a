/*
 * Options and counters carried through one parse: the client, which track kinds to parse, the
 * index buffer size, and the index reader shared by the paged tables with a count of how many took
 * it. Parsing of both audio and video is on by default.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * Settings and state of one parse of a QuickTime/MP4 file by QTUtils
 */
public class QTParseContext
{
	/**
	 * Stays -1 until a client is set.
	 */
	private int clientId = -1;
	private int indexBufferSize = 0;
	private IRandomAccessReader indexFilePtr = null;
	/**
	 * Only counts up; nothing in this class lowers it.
	 */
	private int indexRefCount = 0;
	private boolean parseAudioTrack = true;
	private boolean parseVideoTrack = true;
	private int trackIndex = 0;

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public int getIndexBufferSize()
	{
		return indexBufferSize;
	}

	public void setIndexBufferSize(int indexBufferSize)
	{
		this.indexBufferSize = indexBufferSize;
	}

	// the reader that paged index tables read from; it stays open while any table refers to it
	public IRandomAccessReader getIndexFilePtr()
	{
		return indexFilePtr;
	}

	public void setIndexFilePtr(IRandomAccessReader indexFilePtr)
	{
		this.indexFilePtr = indexFilePtr;
	}

	public int getIndexRefCount()
	{
		return indexRefCount;
	}

	public void incIndexRefCount()
	{
		indexRefCount++;
	}

	public boolean isParseAudioTrack()
	{
		return parseAudioTrack;
	}

	public void setParseAudioTrack(boolean parseAudioTrack)
	{
		this.parseAudioTrack = parseAudioTrack;
	}

	public boolean isParseVideoTrack()
	{
		return parseVideoTrack;
	}

	public void setParseVideoTrack(boolean parseVideoTrack)
	{
		this.parseVideoTrack = parseVideoTrack;
	}

	/**
	 * Returns the value before the increment, so successive tracks get 0, 1, 2.
	 */
	public int getAndIncTrackIndex()
	{
		return trackIndex++;
	}
}
