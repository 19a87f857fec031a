/*
 * Holds one destination's video encoder state: codec info, setup flag, output width, height and
 * frame rate, and two counters for dropping frames. Callers set skipFrameCount and keep
 * framesSkipped; this class only stores both.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * The video encode of one destination: codec, output size and rate, and the frame skipping the behind filter asks for.
 */
public class TranscoderSessionVideoEncode
{
	private String name = null;
	private Object lock = new Object();
	private MediaCodecInfoVideo codecInfo = null;
	private boolean setup = false;
	private int encoderWidth = 0;
	private int encoderHeight = 0;
	private double encoderFrameRate = 0;
	/**
	 * Both counters start at zero, so nothing is skipped until a caller sets skipFrameCount.
	 */
	private int skipFrameCount = 0;
	private int framesSkipped = 0;
	/**
	 * No method here sets it, so isKeyFramesOnly returns false.
	 */
	private boolean keyFramesOnly = false;

	public TranscoderSessionVideoEncode(String name)
	{
		this.name = name;
	}

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		// Replacing the lock lets this encode share synchronization with other objects.
		this.lock = lock;
	}

	public MediaCodecInfoVideo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public void setSetup(boolean setup)
	{
		this.setup = setup;
	}

	public void setEncoderWidth(int encoderWidth)
	{
		this.encoderWidth = encoderWidth;
	}

	public void setEncoderHeight(int encoderHeight)
	{
		this.encoderHeight = encoderHeight;
	}

	public void setEncoderFrameRate(double encoderFrameRate)
	{
		this.encoderFrameRate = encoderFrameRate;
	}

	public int getSkipFrameCount()
	{
		return skipFrameCount;
	}

	/**
	 * Frames to skip between encoded frames.
	 */
	public void setSkipFrameCount(int skipFrameCount)
	{
		this.skipFrameCount = skipFrameCount;
	}

	public int getFramesSkipped()
	{
		return framesSkipped;
	}

	public void setFramesSkipped(int framesSkipped)
	{
		this.framesSkipped = framesSkipped;
	}

	public boolean isKeyFramesOnly()
	{
		return keyFramesOnly;
	}

	/**
	 * Per-frame notices; the program registers no frame listener, so there is no one to tell.
	 */
	public void notifyOnBeforeEncodeFrame(TranscoderStreamDestinationVideo destinationVideo, long frameNumber)
	{
	}

	public void notifyOnAfterEncodeFrame(TranscoderStreamDestinationVideo destinationVideo, long frameNumber)
	{
	}
}
