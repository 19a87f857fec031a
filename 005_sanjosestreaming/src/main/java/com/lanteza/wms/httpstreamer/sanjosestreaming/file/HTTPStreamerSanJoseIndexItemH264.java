/*
 * Index entry for an H.264 rendition, adding first and last video sample numbers to the base
 * entry's timecodes; toString formats the index, both timecodes and both sample numbers into one
 * line.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;

public class HTTPStreamerSanJoseIndexItemH264 extends HTTPStreamerSanJoseIndexItemBase
{
	private long startVideoSample = 0;
	private long lastVideoSample = 0;

	
	public HTTPStreamerSanJoseIndexItemH264()
	{
	}

	public long getStartVideoSample()
	{
		return startVideoSample;
	}

	public void setStartVideoSample(long startVideoSample)
	{
		this.startVideoSample = startVideoSample;
	}
	
	public long getLastVideoSample()
	{
		return lastVideoSample;
	}
	
	public void setLastVideoSample(long lastVideoSample)
	{
		this.lastVideoSample = lastVideoSample;
	}
	
	@Override
	public String toString()
	{
		return String.format(FileChunk.startsWith(825/166, ""), getIndex(), getStartTimecode(), getStopTimecode(), startVideoSample, lastVideoSample);
	}
}
