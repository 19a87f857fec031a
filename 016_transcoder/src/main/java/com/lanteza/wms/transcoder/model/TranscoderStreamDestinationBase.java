/*
 * Carries an output's codec choice, implementation and bitrate, keeping the parsed integer bitrate
 * beside the text it came from. The codec defaults to pass-through, so an output with no codec set
 * reports isPassThrough true and isDisable false.
 */
package com.lanteza.wms.transcoder.model;

/**
 * What the audio, video and data outputs of a destination share: codec (or pass-through / disabled), implementation,
 * bitrate and the once-only stop log.
 */
public abstract class TranscoderStreamDestinationBase
{
	protected TranscoderStreamDestination destination = null;
	protected int codec = TranscoderStream.TRANSCODING_PASSTHROUGH;
	protected int implementation = TranscoderStream.ENCODING_IMPLEMENTATION_DEFAULT;
	protected int bitrate = 0;
	protected String bitrateStr = null;
	/**
	 * Stays -1 unless a subclass assigns it, since this class has no setter.
	 */
	protected int gpuId = -1;
	protected boolean logStop = false;

	public void init(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}

	public TranscoderStreamDestination getDestination()
	{
		return destination;
	}

	public boolean isPassThrough()
	{
		return codec == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}

	public boolean isDisable()
	{
		return codec == TranscoderStream.TRANSCODING_DISABLE;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getImplementation()
	{
		return implementation;
	}

	public void setImplementation(int implementation)
	{
		this.implementation = implementation;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public String getBitrateStr()
	{
		return bitrateStr;
	}

	/**
	 * The bitrate as the template gives it (a number, or a placeholder resolved later).
	 */
	public void setBitrateStr(String bitrateStr)
	{
		this.bitrateStr = bitrateStr;
		try
		{
			// A parse failure, including one on a null string, keeps the previous bitrate. " 1500
			// " gives 1500, while a non-numeric value leaves a fresh output at 0.
			bitrate = Integer.parseInt(bitrateStr.trim());
		}
		catch (Exception e)
		{
		}
	}

	public int getGPUID()
	{
		return gpuId;
	}

	public boolean isLogStop()
	{
		return logStop;
	}

	/**
	 * True when the stop was logged before; marks it logged.
	 */
	public boolean getAndSetLogStop()
	{
		// The first call returns false and later calls return true, so a caller can log a stop
		// only once.
		boolean wasLogged = logStop;
		logStop = true;
		return wasLogged;
	}
}
