/*
 * Every field starts at -1, so a time still at -1 was never filled in. The one-argument
 * constructor sets only the index.
 */
package com.lanteza.wms.dvr;

/**
 * Where the chunks of one storeChunks call landed: the chunk index (negative when nothing was stored)
 * and, per audio, video and data, the DVR, packet and UTC start times.
 */
public class DvrChunkStorageInfo
{
	public long index = -1;

	public long vDvrStartTime = -1;
	public long vPacketTime = -1;
	public long vUtcTime = -1;

	public long aDvrStartTime = -1;
	public long aPacketTime = -1;
	public long aUtcTime = -1;

	public long dDvrStartTime = -1;
	public long dPacketTime = -1;
	public long dUtcTime = -1;

	public DvrChunkStorageInfo()
	{
	}

	public DvrChunkStorageInfo(long index)
	{
		this.index = index;
	}
}
