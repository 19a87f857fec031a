/*
 * Implemented by whoever asks for a grab. The frame comes as a TranscoderNativeVideoFrame.
 */
package com.lanteza.wms.transcoder.model;

/**
 * Receives a grabbed video frame.
 */
public interface ITranscoderFrameGrabResult
{
	public void onGrabFrame(TranscoderNativeVideoFrame videoFrame);
}
