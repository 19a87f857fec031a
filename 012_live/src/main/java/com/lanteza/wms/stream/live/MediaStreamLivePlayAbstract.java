/*
 * Forwards each play, seek, pause, reset, naming and lifecycle call of a live play stream to the
 * ILivePlayer in player, so all play behaviour lives in the player. Subclasses set player before
 * init. init runs the base init first and then the player's. Only setBufferTime also updates the
 * base stream; close and shutdown go to the player alone.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.OutputStream;

/**
 * Plays a live stream through the live player set in player: every play call is handed to it.
 */
public abstract class MediaStreamLivePlayAbstract extends MediaStreamPlay
{
	/**
	 * Must be set by the subclass before init, since no method here checks it for null.
	 */
	protected ILivePlayer player = null;

	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		super.init(parent, streams);
		// The player is given the parent stream, not this one, together with the stream map.
		player.init(parent, streams);
	}

	public int play(IMediaStream stream, OutputStream out, AMFObj audioHdr, AMFObj videoHdr, AMFObj dataHdr, long[] outputCounts)
	{
		// The player's return value is passed back unchanged.
		return player.play(stream, out, audioHdr, videoHdr, dataHdr, outputCounts);
	}

	public int play(OutputStream out, AMFObj audioHdr, AMFObj videoHdr, AMFObj dataHdr, long[] outputCounts)
	{
		return player.play(out, audioHdr, videoHdr, dataHdr, outputCounts);
	}

	public boolean play(IMediaStream stream)
	{
		return player.play(stream);
	}

	public boolean play()
	{
		return player.play();
	}

	public void startPlay()
	{
		player.startPlay();
	}

	public void switchPlay()
	{
		player.switchPlay();
	}

	public void interruptPlay()
	{
		player.interruptPlay();
	}

	public void seek(int timecode)
	{
		player.seek(timecode);
	}

	public void pause(int pause, long timecode)
	{
		player.pause(pause, timecode);
	}

	public void pauseRaw(int pause, long timecode)
	{
		player.pauseRaw(pause, timecode);
	}

	public void setBufferTime(int bufferTime)
	{
		// Both the base stream and the player get the new buffer time, base first.
		super.setBufferTime(bufferTime);
		player.setBufferTime(bufferTime);
	}

	public void reset(boolean sendStop)
	{
		player.reset(sendStop);
	}

	public void resetNoLookup()
	{
		player.resetNoLookup();
	}

	public void close()
	{
		// Only the player is closed here; the base close is not called.
		player.close();
	}

	public void shutdown()
	{
		// As with close, shutdown reaches only the player.
		player.shutdown();
	}

	public void updateLoggingValues()
	{
		player.updateLoggingValues();
	}

	public double length()
	{
		return player.length();
	}

	public long size()
	{
		return player.size();
	}

	public void setName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		player.setName(name, oldName, streamExt, queryStr, playStart, playLen, playReset);
	}

	public void switchName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		player.switchName(name, oldName, streamExt, queryStr, playStart, playLen, playReset);
	}

	public void stopName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		player.stopName(name, oldName, streamExt, queryStr, playStart, playLen, playReset);
	}
}
