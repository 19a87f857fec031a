/*
 * Audio format of a fragment or track, as plain fields: bitrate, bits per sample, channel count,
 * FourCC, packet size, sampling rate, tag, track duration and wave-format bytes.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

public class SmoothStreamingMediaInfoAudio
{
	private int audioBitrate = 0;
	/**
	 * 16 bits per sample and 2 channels are the defaults; every other field starts at zero or
	 * null.
	 */
	private int audioBitsPerSample = 16;
	private int audioChannels = 2;
	private String audioFourCC = null;
	private int audioPacketSize = 0;
	private int audioSamplingRate = 0;
	private String audioTag = null;
	private long audioTrackDuration = 0;
	/**
	 * The array is stored and returned by reference, so a caller changing it afterwards changes
	 * what this object reports.
	 */
	private byte[] audioWaveFormatEx = null;

	public int getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public int getAudioBitsPerSample()
	{
		return audioBitsPerSample;
	}

	public void setAudioBitsPerSample(int audioBitsPerSample)
	{
		this.audioBitsPerSample = audioBitsPerSample;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public String getAudioFourCC()
	{
		return audioFourCC;
	}

	public void setAudioFourCC(String audioFourCC)
	{
		this.audioFourCC = audioFourCC;
	}

	public int getAudioPacketSize()
	{
		return audioPacketSize;
	}

	public void setAudioPacketSize(int audioPacketSize)
	{
		this.audioPacketSize = audioPacketSize;
	}

	public int getAudioSamplingRate()
	{
		return audioSamplingRate;
	}

	public void setAudioSamplingRate(int audioSamplingRate)
	{
		this.audioSamplingRate = audioSamplingRate;
	}

	public String getAudioTag()
	{
		return audioTag;
	}

	public void setAudioTag(String audioTag)
	{
		this.audioTag = audioTag;
	}

	public long getAudioTrackDuration()
	{
		return audioTrackDuration;
	}

	public byte[] getAudioWaveFormatEx()
	{
		return audioWaveFormatEx;
	}

	public void setAudioWaveFormatEx(byte[] audioWaveFormatEx)
	{
		this.audioWaveFormatEx = audioWaveFormatEx;
	}
}
