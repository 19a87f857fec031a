/*
 * Contract of a receiver fed data in pieces: each add call passes a slice given by data, offset
 * and len together with a whole size and a timecode, and audio, video and data each have their own
 * start, add and missing calls.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.stream.IMediaStream;

public interface ILiveReceiver
{
	public void init(IMediaStream stream);
	public int getAudioMissing(int size);
	public int getVideoMissing(int size);
	public int getDataMissing(int size);
	public void addAudioData(byte[] data, int offset, int len, int size, long timecode);
	public void addVideoData(byte[] data, int offset, int len, int size, long timecode);
	public void addDataData(byte[] data, int offset, int len, int size, long timecode);
	public void startAudioPacket();
	public void startVideoPacket();
	public void startDataPacket();
	public void resetTimecodes();
	public void flush();
	public void close();
	public void shutdown();
}
