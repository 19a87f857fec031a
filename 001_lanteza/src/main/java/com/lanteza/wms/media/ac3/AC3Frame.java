/*
 * Holds the values of one AC-3 frame header. Sample rate, frame size, channel count and samples
 * per frame are read and written through plain accessors, and toString joins those four into one
 * line of labelled values.
 */
package com.lanteza.wms.media.ac3;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class AC3Frame
{
	protected int sampleRate = 0;
	protected int frameSize = 0;
	/**
	 * Starts at two channels until setChannels replaces it.
	 */
	protected int channels = 2;
	/**
	 * Defaults to 256 * 6 = 1536 samples, six blocks of 256 each.
	 */
	protected int samplesPerFrame = 256 * 6;

	protected int bsid = 0;
	protected int bsmod = 0;
	protected int acmod = 0;
	protected int cmixlev = 0;
	protected int surmixlev = 0;
	protected int dsurmod = 0;
	protected int lfeon = 0;

	public AC3Frame()
	{
	}

	@Override
	public String toString()
	{
		// Prints channels, sample rate, samples per frame and frame size in that order, each after
		// a label built by a helper call.
		return Base64.replace("", 21 - 7) + channels
				+ Base64.replace("", -61 - -3) + sampleRate
				+ FileChunk.startsWith(47 * 49, "") + samplesPerFrame
				+ Base64.replace("", 109 + 21) + frameSize + "";
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public int getFrameSize()
	{
		return frameSize;
	}

	public void setFrameSize(int frameSize)
	{
		this.frameSize = frameSize;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}

	public int getSamplesPerFrame()
	{
		return samplesPerFrame;
	}

	public void setSamplesPerFrame(int samplesPerFrame)
	{
		this.samplesPerFrame = samplesPerFrame;
	}

}
