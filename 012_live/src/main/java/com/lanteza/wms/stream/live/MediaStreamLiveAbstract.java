/*
 * Bridges a published live stream to a live receiver. The stream's own size and timecode fields
 * are read under the stream lock and passed along with each call, and the receiver does the work.
 * Subclasses must set liveReceiver before init, since init hands this stream to the receiver at
 * once. publish and trim do nothing here, and close and shutdown let the receiver finish before
 * the base stream does.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

/**
 * A published live stream whose packets go to the live receiver set in liveReceiver.
 */
public abstract class MediaStreamLiveAbstract extends MediaStream implements IMediaStreamTimecodeControl
{
	/**
	 * Set by a subclass. Every method below calls through it, so it cannot be null once init runs.
	 */
	protected ILiveReceiver liveReceiver = null;

	public void init(MediaStreamMap streams, int src, WMSProperties properties)
	{
		super.init(streams, src, properties);
		liveReceiver.init(this);
	}

	public void publish()
	{
	}

	public void trim()
	{
	}

	public int getAudioMissing()
	{
		int size = 0;
		// Only the read of the size is locked. The receiver is called after the lock is released,
		// so it never runs while this stream's lock is held.
		synchronized (lock)
		{
			size = audioSize;
		}
		return liveReceiver.getAudioMissing(size);
	}

	public int getVideoMissing()
	{
		int size = 0;
		synchronized (lock)
		{
			size = videoSize;
		}
		return liveReceiver.getVideoMissing(size);
	}

	public int getDataMissing()
	{
		int size = 0;
		synchronized (lock)
		{
			size = dataSize;
		}
		return liveReceiver.getDataMissing(size);
	}

	public void addAudioData(byte[] data, int offset, int len)
	{
		int size = 0;
		long timecode = 0;
		// Size and timecode are read under one lock, so the receiver gets a matching pair for the
		// packet being filled.
		synchronized (lock)
		{
			size = audioSize;
			timecode = audioTC;
		}
		liveReceiver.addAudioData(data, offset, len, size, timecode);
	}

	public void addVideoData(byte[] data, int offset, int len)
	{
		int size = 0;
		long timecode = 0;
		synchronized (lock)
		{
			size = videoSize;
			timecode = videoTC;
		}
		liveReceiver.addVideoData(data, offset, len, size, timecode);
	}

	public void addDataData(byte[] data, int offset, int len)
	{
		int size = 0;
		long timecode = 0;
		synchronized (lock)
		{
			size = dataSize;
			timecode = dataTC;
		}
		liveReceiver.addDataData(data, offset, len, size, timecode);
	}

	public void startAudioPacket()
	{
		liveReceiver.startAudioPacket();
	}

	public void startVideoPacket()
	{
		liveReceiver.startVideoPacket();
	}

	public void startDataPacket()
	{
		liveReceiver.startDataPacket();
	}

	public void resetTimecodes()
	{
		liveReceiver.resetTimecodes();
	}

	public void flush()
	{
		liveReceiver.flush();
	}

	public void close()
	{
		liveReceiver.close();
		super.close();
	}

	public void shutdown()
	{
		liveReceiver.shutdown();
		super.shutdown();
	}
}
