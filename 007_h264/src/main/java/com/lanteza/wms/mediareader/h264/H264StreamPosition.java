/*
 * A stream position built from three sample numbers. The no-argument constructor leaves all three
 * at -1, which isValid reports as invalid.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.stream.IMediaReaderStreamPosition;

/**
 * The sample numbers an H264Cursor stands at; -1 where a track has no position
 */
public class H264StreamPosition implements IMediaReaderStreamPosition
{
	private long audioSample = -1;
	private long videoSample = -1;
	private long dataSample = -1;

	public H264StreamPosition()
	{
	}

	public H264StreamPosition(long audioSample, long videoSample, long dataSample)
	{
		this.audioSample = audioSample;
		this.videoSample = videoSample;
		this.dataSample = dataSample;
	}

	public boolean isValid()
	{
		// Valid as soon as any one track has a sample number of 0 or more; for example (-1, 12,
		// -1) is valid.
		return audioSample >= 0 || videoSample >= 0 || dataSample >= 0;
	}

	public long getAudioSample()
	{
		return audioSample;
	}

	public long getVideoSample()
	{
		return videoSample;
	}

	public long getDataSample()
	{
		return dataSample;
	}
}
