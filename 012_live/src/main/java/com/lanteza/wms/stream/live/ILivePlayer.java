/*
 * Contract of a live player bound to a stream and a stream map by init. The two play overloads
 * that take an OutputStream, three AMFObj headers and a long[] outputCounts return an int, the
 * other two return a boolean, and one of each also takes an IMediaStream.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

public interface ILivePlayer
{
	public void init(IMediaStream stream, MediaStreamMap streams);
	public int play(IMediaStream stream, OutputStream out, AMFObj audioHdr, AMFObj videoHdr, AMFObj dataHdr, long[] outputCounts);
	public int play(OutputStream out, AMFObj audioHdr, AMFObj videoHdr, AMFObj dataHdr, long[] outputCounts);
	public boolean play(IMediaStream stream);
	public boolean play();
	public void startPlay();
	public void switchPlay();
	public void interruptPlay();
	public void seek(int timecode);
	public void pause(int pause, long timecode);
	public void pauseRaw(int pause, long timecode);
	public void setBufferTime(int bufferTime);
	public void reset(boolean sendStop);
	public void resetNoLookup();
	public void close();
	public void shutdown();
	public void updateLoggingValues();
	public double length();
	public long size();
	/**
	 * setName, switchName and stopName take the same list: new and old name, stream extension,
	 * query string, play start and length as doubles, and a reset value as an int.
	 */
	public void setName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playReset);
	public void switchName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playReset);
	public void stopName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playReset);
}
