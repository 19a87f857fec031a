package com.lanteza.wms.media.aac;

/**
 * One AAC frame header (ADTS) or AudioSpecificConfig, as decoded by AACUtils
 */
public class AACFrame
{
	public static final int SAMPLES_PER_BLOCK = 1024;

	private int profileObjectType = 0;
	private int rateIndex = 0;
	private int sampleRate = 0;
	private int channelIndex = 0;
	private int channels = 0;
	private int size = 0;
	private int rdb = 0;
	private boolean errorBitsAbsent = true;

	public int getProfileObjectType()
	{
		return profileObjectType;
	}

	public void setProfileObjectType(int profileObjectType)
	{
		this.profileObjectType = profileObjectType;
	}

	public int getRateIndex()
	{
		return rateIndex;
	}

	public void setRateIndex(int rateIndex)
	{
		this.rateIndex = rateIndex;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public int getChannelIndex()
	{
		return channelIndex;
	}

	public void setChannelIndex(int channelIndex)
	{
		this.channelIndex = channelIndex;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getRdb()
	{
		return rdb;
	}

	public void setRdb(int rdb)
	{
		this.rdb = rdb;
	}

	public boolean isErrorBitsAbsent()
	{
		return errorBitsAbsent;
	}

	public void setErrorBitsAbsent(boolean errorBitsAbsent)
	{
		this.errorBitsAbsent = errorBitsAbsent;
	}

	// each raw data block holds 1024 samples
	public int getSampleCount()
	{
		return (rdb + 1) * SAMPLES_PER_BLOCK;
	}
}
