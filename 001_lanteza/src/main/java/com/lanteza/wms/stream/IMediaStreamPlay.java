/*
 * Contract for the player a stream delegates playback to. init binds it to its parent stream and
 * the stream map. setName, switchName and stopName pass the new and old names with the extension,
 * query string and play start, length and reset. seek, pause, pauseRaw, reset and close control
 * playback.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;

import java.io.OutputStream;

public interface IMediaStreamPlay
{
	public void init(IMediaStream parent, MediaStreamMap streams);
	public IMediaStream getParent();
	public void setName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playReset);
	public void switchName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playReset);
	public void stopName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playReset);
	/**
	 * Takes an output stream, the audio, video and data headers and an outputCounts array, and
	 * returns an int. The overload below takes no arguments and returns a boolean.
	 */
	public int play(OutputStream out, AMFObj audioHdr, AMFObj videoHdr, AMFObj dataHdr, long[] outputCounts);
	public boolean play();
	public void startPlay();
	public void switchPlay();
	public void interruptPlay();
	public void seek(int timecode);
	public void pause(int pause, long timecode);
	public void pauseRaw(int pause, long timecode);
	public void setBufferTime(int bufferTime);
	public void reset(boolean forceNoLookup);
	public void resetNoLookup();
	public void close();
	public void shutdown();
	public void updateLoggingValues();
	public double length();
	public long size();
	public void initLiveStreamRepeating(String packetizerName, String repeaterName);
}
