/*
 * Links an input to its transcoder stream through init and keeps a flag that callers set once a
 * stop has been logged.
 */
package com.lanteza.wms.transcoder.model;

/**
 * What the audio, video and data inputs of a transcoder stream share.
 */
public abstract class TranscoderStreamSourceBase
{
	protected TranscoderStream transcoderStream = null;
	protected boolean logStop = false;

	public void init(TranscoderStream transcoderStream)
	{
		this.transcoderStream = transcoderStream;
	}

	public boolean isLogStop()
	{
		return logStop;
	}

	public void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}
}
