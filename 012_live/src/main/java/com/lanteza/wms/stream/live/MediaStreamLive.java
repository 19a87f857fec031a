/*
 * Live stream that hands buffering, timecode tracking, codec config storage, packetizer lookup and
 * publish readiness to a LiveReceiver it owns. Audio, video and data bytes are passed on together
 * with size and timecode values read as a pair under the inherited lock. init binds the receiver
 * to this stream, sets its latency and rate limits from properties and makes it the metadata
 * provider. publish, startPublishing and stopPublishing do nothing here.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

public class MediaStreamLive extends MediaStream implements IMediaStreamTimecodeControl
{
	/**
	 * Created with the object but bound to this stream only in init, so init must run before the
	 * other calls.
	 */
	protected LiveReceiver liveReceiver = new LiveReceiver();

	public MediaStreamLive()
	{
		super();
	}

	@Override
	public void init(MediaStreamMap streamMap, int streamid, WMSProperties properties)
	{
		super.init(streamMap, streamid, properties);
		liveReceiver.init(this);
		
		// Default 8000 when the property is absent.
		int liveLatencyBufferSize = getProperties().getPropertyInt(Base64.replace("", 46 - 38), 8000);			       
		liveReceiver.setMaximumLiveLatency(liveLatencyBufferSize);
		
		// Default 200 when the property is absent.
		int maxPacketsPerSecond = getProperties().getPropertyInt(Base64.replace("", 39 + 51), 200);			       
		liveReceiver.setMaximumPacketsPerSecond(maxPacketsPerSecond);
		
		liveReceiver.setSrc(streamid);

		setMetaDataProvider(liveReceiver);
	}
	
	public void publish()
	{
	}
	
	public void startPublishing()
	{
	}
	
	public void stopPublishing()
	{
	}

	/**
	 * Reads the size under lock so it is not torn by a concurrent header update; the receiver
	 * computes the result outside the lock.
	 */
	public int getVideoMissing()
	{
		int videoSize = 0;
		synchronized (lock)
		{
			videoSize = this.videoSize;
		}
		
		return liveReceiver.getVideoMissing(videoSize);
	}

	public int getDataMissing()
	{
		int dataSize = 0;
		synchronized (lock)
		{
			dataSize = this.dataSize;
		}
		
		return liveReceiver.getDataMissing(dataSize);
	}

	public int getAudioMissing()
	{
		int audioSize = 0;
		synchronized (lock)
		{
			audioSize = this.audioSize;
		}
		return liveReceiver.getAudioMissing(audioSize);
	}

	/**
	 * Timecode and size are read together under lock so they match the same packet; the receiver
	 * call runs outside the lock and does not block writers.
	 */
	public void addVideoData(byte[] bb, int offset, int len)
	{
		long videoTC = 0;
		int videoSize = 0;
		synchronized (lock)
		{
			videoTC = this.videoTC;
			videoSize = this.videoSize;
		}
		
		liveReceiver.addVideoData(bb, offset, len, videoSize, videoTC);
	}

	public void addDataData(byte[] bb, int offset, int len)
	{
		long dataTC = 0;
		int dataSize = 0;
		synchronized (lock)
		{
			dataTC = this.dataTC;
			dataSize = this.dataSize;
		}
		
		liveReceiver.addDataData(bb, offset, len, dataSize, dataTC);
	}

	public void addAudioData(byte[] bb, int offset, int len)
	{
		long audioTC = 0;
		int audioSize = 0;
		synchronized (lock)
		{
			audioTC = this.audioTC;
			audioSize = this.audioSize;
		}
		
		liveReceiver.addAudioData(bb, offset, len, audioSize, audioTC);
	}

	public long getMaxTimecode()
	{
		return liveReceiver.getMaxTimecode();
	}

	public int getPacketCount()
	{
		return liveReceiver.getPacketCount();
	}

	public AMFPacket getLastPacket()
	{
		return liveReceiver.getLastPacket();
	}
	
	public AMFPacket getLastKeyFrame()
	{
		return liveReceiver.getLastKeyFrame();
	}

	public List<AMFPacket> getPlayPackets()
	{
		return liveReceiver.getPlayPackets();
	}

    public void trim()
    {
    	liveReceiver.trim();
    }
	
	/**
	 * The receiver stops before the base stream shuts down.
	 */
	@Override
	public void shutdown()
	{
		liveReceiver.shutdown();
		super.shutdown();
	}

	/**
	 * Same order as shutdown: receiver first, then the base stream.
	 */
	@Override
	public void close()
	{
		liveReceiver.close();
		super.close();
	}
	
	public void resetTimecodes()
	{
		liveReceiver.resetTimecodes();
	}
	
	/**
	 * Receiver values are logged only for a stream that is not playing; the RTP session logs only
	 * when both an RTP stream and its session exist.
	 */
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		
		if(!isPlay())
		{
			liveReceiver.updateLoggingValues();
		}
		
		RTPStream rtpStream = getRTPStream();
		if(rtpStream != null)
		{
			RTPSession rtpSession = rtpStream.getSession();
			if(rtpSession != null)
			{
				rtpSession.updateLoggingValues();
			}
		}
	}
	
    public long getTimecodeOffset()
    {
    	return liveReceiver.getTimecodeOffset();
    }
    
	public long getLastReceivedAudioTC()
	{
		return liveReceiver.getLastReceivedAudioTC();
	}

	public long getLastReceivedVideoTC()
	{
		return liveReceiver.getLastReceivedVideoTC();
	}

	public long getLastReceivedDataTC()
	{
		return liveReceiver.getLastReceivedDataTC();
	}

	public long getLastSentAudioTC()
	{
		return liveReceiver.getLastSentAudioTC();
	}

	public long getLastSentVideoTC()
	{
		return liveReceiver.getLastSentVideoTC();
	}

	public long getLastSentDataTC()
	{
		return liveReceiver.getLastSentDataTC();
	}

	public long getLastFlushAudioTC()
	{
		return liveReceiver.getLastFlushAudioTC();
	}

	public long getLastFlushVideoTC()
	{
		return liveReceiver.getLastFlushVideoTC();
	}

	public long getLastFlushDataTC()
	{
		return liveReceiver.getLastFlushDataTC();
	}

	public long getLastFlushTimecode()
	{
		return liveReceiver.getLastFlushTimecode();
	}

	public long getLastFlushRTTimecode()
	{
		return liveReceiver.getLastFlushRTTimecode();
	}

	public long getLastFlushTime()
	{
		return liveReceiver.getLastFlushTime();
	}

	public long getLastPacketTC()
	{
		return liveReceiver.getLastPacketTC();
	}

	public long getFirstPacketTC()
	{
		return liveReceiver.getFirstPacketTC();
	}

	/**
	 * Lookup by timecode is done entirely by the receiver.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return liveReceiver.getAudioCodecConfigPacket(timecode);
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return liveReceiver.getVideoCodecConfigPacket(timecode);
	}
	
	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
		liveReceiver.addAudioCodecConfigPacket(timecode, packet);
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
		liveReceiver.addVideoCodecConfigPacket(timecode, packet);
	}

	public void flush()
	{
		liveReceiver.flush();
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

	public ILiveStreamPacketizer getLiveStreamPacketizer(String contextStr)
	{
		return liveReceiver.getLiveStreamPacketizer(contextStr);
	}
	
	public int getPublishVideoCodecId()
	{
		return liveReceiver.getVideoCodecId();
	}
	
	public int getPublishAudioCodecId()
	{
		return liveReceiver.getAudioCodecId();
	}

	public void setPublishVideoCodecId(int videoCodecId)
	{
		liveReceiver.setVideoCodecId(videoCodecId);
	}
	
	public void setPublishAudioCodecId(int audioCodecId)
	{
		liveReceiver.setAudioCodecId(audioCodecId);
	}
	
	/**
	 * Readiness is decided by the receiver from the two support flags.
	 */
	public boolean isPublishStreamReady(boolean supportsVideo, boolean supportsAudio)
	{
		return liveReceiver.isPublishStreamReady(supportsVideo, supportsAudio);
	}
}
