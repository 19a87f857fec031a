/*
 * Holds one destination's audio encoder state as it is configured: the codec info, whether setup
 * has run, the codec private data, and the output channel count and sample rate.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

/**
 * The audio encode of one destination: its codec, setup state and output format.
 */
public class TranscoderSessionAudioEncode
{
	private String name = null;
	private Object lock = new Object();
	private MediaCodecInfoAudio codecInfo = null;
	private boolean setup = false;
	private byte[] audioPrivateData = null;
	private int channels = 0;
	private int sampleRate = 0;

	public TranscoderSessionAudioEncode(String name)
	{
		this.name = name;
	}

	public Object getLock()
	{
		return lock;
	}

	/**
	 * Replacing the lock lets several encodes share one object for synchronization; each encode
	 * starts with its own.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public MediaCodecInfoAudio getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public void setSetup(boolean setup)
	{
		this.setup = setup;
	}

	public void setAudioPrivateData(byte[] audioPrivateData)
	{
		this.audioPrivateData = audioPrivateData;
	}

	public void setEncoderAudioInfo(int channels, int sampleRate)
	{
		this.channels = channels;
		this.sampleRate = sampleRate;
	}
}
