/*
 * Pairs the result callback with a target size. The one-argument constructor leaves width and
 * height at 0.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A pending frame grab and the size asked for (0 keeps the frame's size).
 */
public class TranscoderFrameGrabHolder
{
	public ITranscoderFrameGrabResult grabResult = null;
	public int width = 0;
	public int height = 0;

	public TranscoderFrameGrabHolder(ITranscoderFrameGrabResult grabResult)
	{
		this.grabResult = grabResult;
	}

	public TranscoderFrameGrabHolder(ITranscoderFrameGrabResult grabResult, int width, int height)
	{
		this.grabResult = grabResult;
		this.width = width;
		this.height = height;
	}
}
