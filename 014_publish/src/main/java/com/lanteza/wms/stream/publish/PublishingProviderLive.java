/*
 * Relays a live stream, looked up by name in the application instance's stream map, into a
 * Publisher, forwarding each play() call's newly arrived packets in order. Two values carry state
 * between calls: lastSeq, the sequence number of the last forwarded packet, which locates new
 * packets in the stream's play list, and lastTimecode, the base that sendPacket subtracts from
 * every absolute timecode before adding offset. The first play() chooses the starting packet and
 * may record a hold-back delay that later calls apply to the newest video. Metadata and codec
 * configuration go out once, ahead of the first media packet they precede.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.List;

public class PublishingProviderLive extends PublishingProviderBase implements IPublishingProvider
{
	/**
	 * Added to every rebased timecode, so the first forwarded packet lands at offset rather than
	 * 0.
	 */
	private long offset = 0;
	
	private String streamName = null;
	private boolean firstPlay = true;
	private long lastSeq = -1;
	private long lastTimecode = -1;
	private long realTimeStart = -1;
	/**
	 * While true, video packets are skipped until a key frame arrives; audio and data packets
	 * still pass.
	 */
	private boolean waitingForKeyFrame = true;
	private boolean debug = false;
	/**
	 * True means the codec config packet still has to be sent; it is cleared after one attempt
	 * even when no config packet exists.
	 */
	private boolean sentVideoConfig = true;
	private boolean sentAudioConfig = true;
	
	private long duration = 0;
	private boolean active = true;
	private long startTime = -1;
	
	private boolean pendingMetadata = true;

	private boolean startOnPreviousKeyFrame = false;
	private long startOnPreviousBufferTime = 4100;
	/**
	 * Milliseconds of the newest video held back on every play() call; computed by the first
	 * play() when starting on a previous key frame, and 0 disables the hold-back.
	 */
	private long previousKeyFrameDelay = 0;
	
	public PublishingProviderLive(Publisher publisher, long offset, String streamName)
	{
		this.offset = offset;
		this.streamName = streamName;
		// Primes lastSeq and lastTimecode from the newest packet, so only packets arriving later
		// count as new.
		IMediaStream liveStream = publisher.getAppInstance().getStreams().getStream(streamName);
		if (liveStream == null)
			return;

		List<AMFPacket> playPackets = liveStream.getPlayPackets();
		if (playPackets.size() == 0)
			return;
		
		AMFPacket lastPacket = playPackets.get(playPackets.size()-1);
		lastSeq = lastPacket.getSeq();
		lastTimecode = lastPacket.getAbsTimecode();
    	debug = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
	}

	public void close()
	{
	}
	
	public boolean play(Publisher publisher)
	{
		MediaStreamMap streams = publisher.getAppInstance().getStreams();
		long cTime = System.currentTimeMillis();
		
		if (startTime < 0)
			startTime = cTime;
		
		// A duration of 0 or less means no limit; once the wall-clock time since the first call
		// reaches it, play() returns false without forwarding anything.
		if (duration > 0)
		{
			long durationDelta = (cTime - startTime);
			if (durationDelta >= duration)
			{
				active = false;
				return active;
			}
		}
			
		long timecode = 0;
		IMediaStream liveStream = streams.getStream(streamName);
		if (liveStream == null)
			return active;

		List<AMFPacket> playPackets = liveStream.getPlayPackets();
		if (playPackets.size() == 0)
			return active;
		
		timecode = cTime;
		if (realTimeStart < 0)
			realTimeStart = timecode;

		if (firstPlay == true)
		{
			// By default playback starts at the newest packet, with the stream's last key frame
			// injected ahead of it.
			AMFPacket keyFrame = liveStream.getLastKeyFrame();
			AMFPacket basePacket = playPackets.get(playPackets.size()-1);

			// Walks video packets from newest to oldest summing the gaps between them, with
			// negative gaps counted as 0 and gaps over 1500 ms as 33 ms. Only the newest key frame
			// is considered, and only if it is reached before the sum hits
			// startOnPreviousBufferTime; otherwise the default start is kept. Example with video
			// at 1000 (key), 1033, 1066 and 1100: the gaps 34, 33 and 33 give 100, under 4100, so
			// the packet at 1000 becomes the base.
			if (startOnPreviousKeyFrame)
			{
		    	// timecode of the previously counted video packet (-1 while none)
		    	long baseTimecode = -1;
		    	
		    	// keep track of the total amount of time we buffered up
		    	long delayTotal = 0;
		    	
		    	for(int i=playPackets.size()-1; i>=0; i--)
		    	{
		    		AMFPacket p = playPackets.get(i);
		    		if (p == null)
		    			continue;
		    		
		    		if (p.getType() != 9)
		    			continue;

		    		long tc = p.getAbsTimecode();

		    		if (baseTimecode >= 0)
		    		{
		    			long d = (baseTimecode-tc);
		    			if (d < 0)
		    				d = 0;
		    			if (d > 1500)
		    				d = 33;
		    			delayTotal += d;
		    			
		    			// once the buffer time is satisfied, we can stop looking for packets now
		    			if (delayTotal >= startOnPreviousBufferTime)
		    				break;
		    		}
		    		
		    		// remember this timecode for the next delta
	    			baseTimecode = tc;

		    		if (!FLVUtils.isVideoKeyFrame(p))
		    			continue;

		    		basePacket = p;
		    		// The base packet is itself a key frame and is forwarded by the normal loop,
		    		// so no separate key frame is injected.
		    		keyFrame = null;

		    		// store the timecode as the base
		    		baseTimecode = p.getAbsTimecode();
		    		
		    		// set the index back to the next packet
		    		i++;

		    		// running timecode over the following video packets
		    		long totalDelta = baseTimecode;

		    		long lastTime = baseTimecode;
		    		// go through the rest of the packets
		    		for(;i<playPackets.size();i++)
		    		{
		    			p = playPackets.get(i);
		    			if (p == null)
		    				continue;
		    			
		    			if (p.getType() != 9)
		    				continue;

		    			long delta = (p.getAbsTimecode()-lastTime);
		    			if (delta < 0)
		    				delta = 0;

		    			if (delta > 1500)
		    				delta = 33;
		    			
		    			totalDelta += delta;

		    			lastTime = p.getAbsTimecode();
		    		}

		    		// keep the delay
		    		previousKeyFrameDelay = (totalDelta-baseTimecode);

		    		// done counting
		    		break;
		    	}
			}
			
			// Setting lastSeq one below the base makes the base packet the first one forwarded,
			// and its timecode rebases to 0.
			if (basePacket != null)
			{
				lastSeq = basePacket.getSeq()-1;
				lastTimecode = basePacket.getAbsTimecode();
			}

			// The null packet triggers metadata and an empty audio marker at offset; the key frame
			// is then sent with lastTimecode as its timecode, so it also lands at offset.
			if (keyFrame != null)
			{
				sendPacket(liveStream, publisher, null, lastTimecode);
				sendPacket(liveStream, publisher, keyFrame, lastTimecode);
			}
			
			firstPlay = false;
		}

		AMFPacket lastPacket = playPackets.get(playPackets.size()-1);
		long seq = lastPacket.getSeq();

		if (seq == lastSeq)
			return active;
		
		WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.replace("",36 - -51)+playPackets.size()+""+seq+""+lastSeq);
		
		// Assumes consecutive sequence numbers: with 50 packets, seq 120 and lastSeq 117, sending
		// starts at index 47, which covers seqs 118 to 120. A negative index means more packets
		// arrived than the list holds, so sending restarts at index 0 and video waits for a key
		// frame.
		int sendIndex = (int)(playPackets.size()-(seq-lastSeq));
		if (sendIndex < 0)
		{
			waitingForKeyFrame = true;
			sendIndex = 0;
		}

    	// timecode of the previously counted video packet (-1 while none)
    	long baseTimecode = -1;
    	
    	// keep track of the total amount of time we buffered up
    	long delayTotal = 0;

    	// set the max index
    	int playLimit = playPackets.size();

    	// see if we need to pull packets
		if (previousKeyFrameDelay > 0)
		{
	    	for(int i=playPackets.size()-1; i>=0; i--)
	    	{
	    		AMFPacket p = playPackets.get(i);
	    		
	    		// skip nulls
	    		if (p == null)
	    			continue;
	    		
	    		if (p.getType() != 9)
	    			continue;

	    		long tc = p.getAbsTimecode();

	    		if (baseTimecode >= 0)
	    		{
	    			long d = (baseTimecode-tc);
	    			if (d < 0)
	    				d = 0;
	    			if (d > 1500)
	    				d = 33;
	    			delayTotal += d;
	    			
	    			// once the buffer time is satisfied, we can stop looking for packets now
	    			if (delayTotal >= previousKeyFrameDelay-1)
	    				break;
	    			
	    			// increase the play limit
	    			playLimit = i+1;
	    		}
	    		
	    		// remember this timecode for the next delta
    			baseTimecode = tc;
	    	}
		}

		// Skipped video packets do not advance lastSeq, so trailing ones are examined again on the
		// next call.
		for (int i = sendIndex; i < playLimit; ++i)
		{
			AMFPacket p = playPackets.get(i);
			if (waitingForKeyFrame && p.getType() == 9)
			{
				if (!FLVUtils.isVideoKeyFrame(p))
					continue;
				
				waitingForKeyFrame = false;
			}
			sendPacket(liveStream, publisher, p, -1);
			lastSeq = p.getSeq();
		}
		

		return active;
	}
	
	private final void sendPacket(IMediaStream liveStream, Publisher publisher, AMFPacket sendPacket, long sendTimecode)
	{
		// A non-negative sendTimecode replaces the packet's own timecode; anything earlier than
		// lastTimecode is dropped before metadata or config handling.
		long timecode = (sendTimecode >= 0 ? sendTimecode : sendPacket.getAbsTimecode())-lastTimecode;
		if (timecode < 0)
			return;

		timecode = timecode+offset;

		// Cleared after the first packet that passes the timecode check, whether or not
		// sendOnMetadata is set or the provider fails, so metadata is attempted at most once.
		if (pendingMetadata)
		{
			if (sendOnMetadata)
			{
				try
				{
					IMediaStreamMetaDataProvider metaDataProvider = liveStream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						List<AMFPacket> metaPackets = new ArrayList<AMFPacket>();
						metaDataProvider.onStreamStart(metaPackets, sendTimecode);
						for(AMFPacket metaPacket : metaPackets)
						{
							if (metaPacket == null)
								continue;
							if (metaPacket.getSize() <= 0)
								continue;
							
							byte[] dataBytes = metaPacket.getData();
							if (dataBytes == null)
								continue;

					    	if (debug)
					    		WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.replace("",41 * 23)+timecode);
					    	
							publisher.addDataData(dataBytes, dataBytes.length, timecode);
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).error(FileChunk.startsWith(873 / 132,"")+e.toString());
					e.printStackTrace();
				}
			}
			
			pendingMetadata = false;
		}
		
		// A null packet becomes a zero-length audio message at the rebased timecode.
		if (sendPacket == null)
		{
	    	if (debug)
	    		WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.replace("",726 / 155)+timecode+FileChunk.startsWith(46 - -55,""));
			publisher.addAudioData(new byte[0], 0, timecode);				
			return;
		}

		switch (sendPacket.getType())
		{
			case 8:		// audio
		    	if (debug)
		    		WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(FileChunk.startsWith(475 / 128,"")+timecode+""+sendPacket.getSeq());
				// The config packet is looked up at the audio packet's timecode and sent at the
				// same output timecode, ahead of the audio.
				if (sentAudioConfig)
				{
					AMFPacket configPacket = liveStream.getAudioCodecConfigPacket(sendPacket.getAbsTimecode());
					if (configPacket != null)
						publisher.addAudioData(configPacket.getData(), configPacket.getSize(), timecode);
					sentAudioConfig = false;
				}
				publisher.addAudioData(sendPacket.getData(), sendPacket.getSize(), timecode);
				break;
			case 9:		// video
		    	if (debug)
		    		WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.replace("",1343 / 196)+(FLVUtils.isVideoKeyFrame(sendPacket)?"":"")+""+timecode+""+sendPacket.getSeq());
				if (sentVideoConfig)
				{
					AMFPacket configPacket = liveStream.getVideoCodecConfigPacket(sendPacket.getAbsTimecode());
					if (configPacket != null)
						publisher.addVideoData(configPacket.getData(), configPacket.getSize(), timecode);
					sentVideoConfig = false;
				}
				
				publisher.addVideoData(sendPacket.getData(), sendPacket.getSize(), timecode);				
				break;
			// Types 15 and 18 are forwarded as data; any other type is dropped.
			case 15:
			case 18:
		    	if (debug)
		    		WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.replace("",-36 - -43)+timecode+""+sendPacket.getSeq());
				publisher.addDataData(sendPacket.getData(), sendPacket.getSize(), timecode);
				break;
			default:
				break;
		}
	}	
	/**
	 * A live source cannot seek, so both overloads report false.
	 */
	public boolean seek(long seekTimecode)
	{
		return false;
	}

	public boolean seek(long seekTimecode, int frameAccurate)
	{
		return false;
	}

	public long getDuration()
	{
		return duration;
	}
	
	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	public void setRealTimeStartTime(long realTimeStart)
	{
		this.realTimeStart = realTimeStart; 
	}
	public boolean isStartOnPreviousKeyFrame()
	{
		return startOnPreviousKeyFrame;
	}

	public void setStartOnPreviousKeyFrame(boolean startOnPreviousKeyFrame)
	{
		this.startOnPreviousKeyFrame = startOnPreviousKeyFrame;
	}

	public long getStartOnPreviousBufferTime()
	{
		return startOnPreviousBufferTime;
	}

	public void setStartOnPreviousBufferTime(long startOnPreviousBufferTime)
	{
		this.startOnPreviousBufferTime = startOnPreviousBufferTime;
	}
}
