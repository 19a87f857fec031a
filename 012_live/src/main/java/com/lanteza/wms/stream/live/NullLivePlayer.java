/*
 * Answers every live player call without doing anything. Both counting play calls return 0, both
 * boolean play calls return false, length and size return zero, and every other method returns at
 * once. Because it holds no state, one instance can stand wherever an ILivePlayer is required but
 * no stream should be sent.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/**
 * A live player that sends nothing: it stands in until a repeater's own player is known, and its
 * subclasses override only the calls they serve.
 */
public class NullLivePlayer implements ILivePlayer
{
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
	}

	public int play(IMediaStream stream, OutputStream out, AMFObj audioHdr, AMFObj videoHdr, AMFObj dataHdr, long[] outputCounts)
	{
		// Always 0, so a caller totalling the results adds nothing.
		return 0;
	}

	public int play(OutputStream out, AMFObj audioHdr, AMFObj videoHdr, AMFObj dataHdr, long[] outputCounts)
	{
		return 0;
	}

	public boolean play(IMediaStream stream)
	{
		// Always false, and the stream argument is never looked at.
		return false;
	}

	public boolean play()
	{
		return false;
	}

	public void startPlay()
	{
	}

	public void switchPlay()
	{
	}

	public void interruptPlay()
	{
	}

	public void seek(int timecode)
	{
	}

	public void pause(int pause, long timecode)
	{
	}

	public void pauseRaw(int pause, long timecode)
	{
	}

	public void setBufferTime(int bufferTime)
	{
	}

	public void reset(boolean sendStop)
	{
	}

	public void resetNoLookup()
	{
	}

	public void close()
	{
	}

	public void shutdown()
	{
	}

	public void updateLoggingValues()
	{
	}

	public double length()
	{
		// Zero length and, below, zero size, whatever has been named or played.
		return 0.0;
	}

	public long size()
	{
		return 0;
	}

	public void setName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
	}

	public void switchName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
	}

	public void stopName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
	}
}
