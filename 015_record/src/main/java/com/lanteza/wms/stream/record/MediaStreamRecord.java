/*
 * MediaStreamRecord is a MediaStream that hands recording work to a RecordReceiver, which it
 * creates in its constructor. init reads two boolean properties, passes them to the receiver and
 * only then calls the receiver's own init. Each incoming audio, video or data packet is paired
 * with the matching timecode and size, read under the shared lock, and then forwarded to the
 * receiver. length and size come from the base stream while playing and from the receiver
 * otherwise. The play-side hooks do nothing here.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public class MediaStreamRecord extends MediaStream
{

	/**
	 * Created once per stream in the constructor and used by every recording call, so it is never
	 * null after construction.
	 */
	private RecordReceiver recordReceiver = null;

	public MediaStreamRecord()
	{
		super();
		recordReceiver = new RecordReceiver(this);
	}

	@Override
	public void init(MediaStreamMap mediaStreamSink, int inChunkSize, WMSProperties props)
	{
		super.init(mediaStreamSink, inChunkSize, props);

		// Both flags default to false when the property is absent. They are set on the receiver
		// before recordReceiver.init() so that init sees them.
		boolean versionFile = getProperties().getPropertyBoolean(FileChunk.startsWith(-18 - -49, ""), false);
		boolean stWaitForVideoKeyFrame = getProperties().getPropertyBoolean(Base64.replace("", 39 * 29), false);

		recordReceiver.setVersionFile(versionFile);
		recordReceiver.setWaitForVideoKeyFrame(stWaitForVideoKeyFrame);
		recordReceiver.init();
	}

	public void resetRecord()
	{
		recordReceiver.resetRecord();
	}

	public void addVideoData(byte[] data, int length, int flags)
	{
		long lts = 0;
		int codecInfo = 0;
		// The timecode and size are read together under the lock so they form a matching pair. The
		// receiver is called after the lock is released, so writing the packet does not hold up
		// other users of the lock.
		synchronized (lock)
		{
			lts = videoTC;
			codecInfo = videoSize;
		}

		recordReceiver.addVideoData(data, length, flags, codecInfo, lts);
	}

	public void addDataData(byte[] data, int length, int flags)
	{
		long lts = 0;
		int codecInfo = 0;
		synchronized (lock)
		{
			lts = dataTC;
			codecInfo = dataSize;
		}

		recordReceiver.addDataData(data, length, flags, codecInfo, lts);

	}

	public void addAudioData(byte[] data, int length, int flags)
	{
		long lts = 0;
		int codecInfo = 0;
		synchronized (lock)
		{
			lts = audioTC;
			codecInfo = audioSize;
		}
		recordReceiver.addAudioData(data, length, flags, codecInfo, lts);
	}

	public int getAudioMissing()
	{
		int missing = 0;
		synchronized (lock)
		{
			// The value passed to the receiver as the missing amount is the current audioSize,
			// read under the lock.
			missing = audioSize;
		}
		return recordReceiver.getAudioMissing(missing);
	}

	public int getVideoMissing()
	{
		int missing = 0;
		synchronized (lock)
		{
			missing = videoSize;
		}
		return recordReceiver.getVideoMissing(missing);
	}

	public int getDataMissing()
	{
		int missing = 0;
		synchronized (lock)
		{
			missing = dataSize;
		}
		return recordReceiver.getDataMissing(missing);
	}

	public void publish()
	{
		// The receiver is finished first, then super.reset() is called directly, because this
		// class overrides reset() to do nothing.
		recordReceiver.publish();
		super.reset();
	}

	public boolean play()
	{
		return false;
	}

	public void trim()
	{}

	public void resetNoLookup()
	{}

	@Override
	public void reset()
	{}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// Receiver logging values are updated only when the stream is recording, not playing.
		if (!isPlay())
			recordReceiver.updateLoggingValues();
	}

	@Override
	public double length()
	{
		double length = 0;
		if (isPlay())
			length = super.length();
		else
			length = recordReceiver.length();
		return length;
	}

	@Override
	public long size()
	{
		long size = 0;
		if (isPlay())
			size = super.size();
		else
			size = recordReceiver.size();
		return size;
	}

	public void startPublishing()
	{
		recordReceiver.startPublishing();
	}

	public void stopPublishing()
	{
		recordReceiver.stopPublishing();
	}

	public void setVersionFile(boolean versionFile)
	{
		recordReceiver.setVersionFile(versionFile);
	}

	public void startAudioPacket()
	{
		recordReceiver.startAudioPacket();
	}

	public void startVideoPacket()
	{
		recordReceiver.startVideoPacket();
	}

	public void startDataPacket()
	{
		recordReceiver.startDataPacket();
	}

	public int getPublishVideoCodecId()
	{
		return recordReceiver.getVideoCodecId();
	}

	public int getPublishAudioCodecId()
	{
		return recordReceiver.getAudioCodecId();
	}

	public void setPublishVideoCodecId(int codecId)
	{
		recordReceiver.setVideoCodecId(codecId);
	}

	public void setPublishAudioCodecId(int codecId)
	{
		recordReceiver.setAudioCodecId(codecId);
	}

}
