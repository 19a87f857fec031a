/*
 * Counts the bytes of each audio, video and data packet as they arrive and discards them, so the
 * stream can ask how many bytes of the current packet are still to come. Each level goes back to
 * zero when a packet starts, when it is complete, and on close.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.stream.IMediaStream;

/**
 * A live receiver that takes each packet's bytes in and drops them: the levels count what has come
 * of the packet being read, so that the reader knows how much is still missing.
 */
public class NullLiveReceiver implements ILiveReceiver
{
	protected int audioLevel = 0;
	protected int videoLevel = 0;
	protected int dataLevel = 0;

	public void init(IMediaStream stream)
	{
	}

	public int getAudioMissing(int size)
	{
		// With a 100-byte packet of which 60 bytes have come, this returns 40.
		return size - audioLevel;
	}

	public int getVideoMissing(int size)
	{
		return size - videoLevel;
	}

	public int getDataMissing(int size)
	{
		return size - dataLevel;
	}

	public void addAudioData(byte[] data, int offset, int len, int size, long timecode)
	{
		audioLevel += len;
		// Reaching the size completes the packet. For example, 60 + 40 against 100 sets the level
		// back to 0, so the next packet counts from nothing.
		if (audioLevel >= size)
			audioLevel = 0;
	}

	public void addVideoData(byte[] data, int offset, int len, int size, long timecode)
	{
		videoLevel += len;
		if (videoLevel >= size)
			videoLevel = 0;
	}

	public void addDataData(byte[] data, int offset, int len, int size, long timecode)
	{
		dataLevel += len;
		if (dataLevel >= size)
			dataLevel = 0;
	}

	public void startAudioPacket()
	{
		audioLevel = 0;
	}

	public void startVideoPacket()
	{
		videoLevel = 0;
	}

	public void startDataPacket()
	{
		dataLevel = 0;
	}

	public void resetTimecodes()
	{
	}

	public void flush()
	{
	}

	public void close()
	{
		// Clears all three levels, so a reused receiver starts with no partial packet.
		audioLevel = 0;
		videoLevel = 0;
		dataLevel = 0;
	}

	public void shutdown()
	{
	}
}
