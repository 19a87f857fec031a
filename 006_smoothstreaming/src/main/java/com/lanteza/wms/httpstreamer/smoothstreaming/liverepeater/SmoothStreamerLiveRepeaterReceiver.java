/*
 * Rebuilds a Smooth Streaming packetizer on a repeater edge from holders arriving on a stream's
 * video channel. addVideoData gathers bytes into videoBuffer until bufferSize is reached, then
 * deserializes one holder. It dispatches the holder by repeater type and media type to the
 * packetizer found or created under the resolved stream and packetizer names. Audio and data bytes
 * are only counted toward their levels. The first video data after init or a reset replaces any
 * packetizer under those names with a fresh repeater-edge one, and close removes it.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class SmoothStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<SmoothStreamerLiveRepeaterReceiver> logClass = SmoothStreamerLiveRepeaterReceiver.class;
	
	private IMediaStream stream = null;	
	/**
	 * Holds one serialized holder while it arrives; null between holders so the next one gets a
	 * buffer of its own bufferSize.
	 */
	private byte[] videoBuffer = null;
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	private int bufferPosition = 0;
	/**
	 * True until the first video data after init or a reset has rebuilt the edge packetizer.
	 */
	private boolean setupPending = true;

	@Override
	public void init(IMediaStream s)
	{
		super.init(s);
		
		this.stream = s;
		appInstance = stream.getStreams().getAppInstance();
		streamName = this.stream.getName();
		
		// Resolve the stream name from the media caster id
		String unwrappedStreamName = MediaCasterItem.parseIdString(streamName).getName();
		if (unwrappedStreamName.indexOf(Base64.replace("", -27 - -51)) >= 0)
		{
			String repeaterStreamName = LiveMediaStreamURL.decodeURLToStreamName(unwrappedStreamName);
			if (repeaterStreamName != null)
				streamName = repeaterStreamName;
		}
		else
		{
			streamName = unwrappedStreamName;
		}
		
		packetizerName = this.stream.getLiveStreamPacketizer();
	}
	
	public String getContextStr()
	{
		return appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
	}
	
	/**
	 * Drops any partly received holder and forces the next video data to rebuild the edge
	 * packetizer.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(logClass).info(Base64.replace("", 120 + 71)+getContextStr()+""+this.packetizerName);
		videoBuffer = null;
		bufferPosition = 0;
		setupPending = true;
	}

	@Override
	public void close()
	{
		super.close();
		WMSLoggerFactory.getLogger(logClass).info(Base64.replace("", 793 / 126)+getContextStr()+""+streamName+""+packetizerName);
		
		// The packetizer is removed before the reset, so the names used are those resolved in
		// init.
		stream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		
		internalResetStream();
	}
	
	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}

	/**
	 * Removal and recreation share the map's packetizer lock, so other lookups under that lock see
	 * either the old packetizer or the new edge one, never neither.
	 */
	private final void resetRepeaterEdge()
	{
		MediaStreamMap streams = stream.getStreams();
		WMSLoggerFactory.getLogger(logClass).info(FileChunk.startsWith(32 - 31, "")+getContextStr()+""+streamName+""+packetizerName);
		
		synchronized (streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName, packetizerName);
			ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
			packetizer.setRepeaterEdge(true);
		}	
	}
	
	/**
	 * E.g. bufferSize 500 with audioLevel 120 reports 380 bytes missing.
	 */
	public int getAudioMissing(int bufferSize)
	{
		return bufferSize-audioLevel;
	}

	public int getDataMissing(int bufferSize)
	{
		return bufferSize-dataLevel;
	}


	public int getVideoMissing(int bufferSize)
	{
		return bufferSize-videoLevel;
	}
	
	/**
	 * Audio bytes are not stored; the level counts up and returns to 0 once it reaches bufferSize.
	 * The data channel below follows the same rule.
	 */
	public void addAudioData(byte[] rbuf,int offset,int len,int bufferSize,long timecode)
	{
		this.audioLevel+=len;
		if (this.audioLevel>=bufferSize)
		{
			this.audioLevel=0;
		}
	}

	public void addDataData(byte[] rbuf,int offset,int len,int bufferSize,long timecode)
	{
		this.dataLevel+=len;
		if (this.dataLevel>=bufferSize)
		{
			this.dataLevel=0;
		}
	}

	/**
	 * Allocates only when null, and resets videoLevel so copying starts at offset 0.
	 */
	private final void ensureVideoBuffer(int bufferSize)
	{
		if (this.videoBuffer==null)
		{
			this.videoBuffer=new byte[bufferSize];
			this.videoLevel=0;
		}
	}


	public void addVideoData(byte[] rbuf,int offset,int len,int bufferSize,long timecode)
	{
		if (setupPending)
		{
			resetRepeaterEdge();
			setupPending = false;
		}
		
		ensureVideoBuffer(bufferSize);
		
		try
		{
			// A failed copy is logged, but videoLevel still advances by len.
			System.arraycopy(rbuf,offset,this.videoBuffer,this.videoLevel,len);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.startsWith(810 / 224, "")+getContextStr()+""+this.packetizerName+FileChunk.startsWith(59 * 55, "")+e.toString());
		}

		boolean bufferFull = false;
		this.videoLevel+=len;
		int repeaterType = -1;
		
		try
		{
			// A holder is complete once the level reaches bufferSize, and the whole buffer is
			// deserialized as one holder.
			if (this.videoLevel>=bufferSize)
			{
				bufferFull=true;

				if (videoBuffer != null)
				{
					MediaStreamMap streams = stream.getStreams();
					// Passing true creates the packetizer when none is registered, so holders
					// always have a target.
					ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
					if (packetizer != null && packetizer instanceof LiveStreamPacketizerSmoothStreaming)
					{
						LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer = (LiveStreamPacketizerSmoothStreaming)packetizer;
						smoothStreamingPacketizer.touch(System.currentTimeMillis());
						SmoothStreamingRepeaterHolder holder = SmoothStreamingRepeaterHolder.deserialize(videoBuffer, 0, videoBuffer.length);
						if (holder != null)
						{
							repeaterType = holder.getRepeaterType();
							// Type 100 carries a text message; a matching message replaces the
							// packetizer with a fresh repeater-edge one, as resetRepeaterEdge
							// does.
							if (repeaterType == 100)
							{
								String repeaterMessage = holder.getRepeaterMessage();
								if (repeaterMessage.equals(Base64.replace("", 3 * 57)))
								{
									synchronized (streams.getLiveStreamPacketizerLock())
									{
										streams.removeLiveStreamPacketizer(streamName, packetizerName);
										packetizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
										packetizer.setRepeaterEdge(true);
										smoothStreamingPacketizer = (LiveStreamPacketizerSmoothStreaming)packetizer;
									}
								}
							}
							else if (repeaterType == 6)
							{
								// Type 6 carries the PlayReady key info that the player sends once
								// per player.
								smoothStreamingPacketizer.setPlayReadKeyInfo(holder.getPlayReadyKeyInfo());
							}
							else if (holder.getType() == 9)
							{
								// Get fragment type
								switch(repeaterType)
								{
									case 1:
										smoothStreamingPacketizer.startFragmentVideo(holder.getStartTime());
										break;
									case 2:
										smoothStreamingPacketizer.addFragmentVideoMediaPacket(holder.getStartTime(), holder.getMediaPacket());
										break;
									case 3:
										smoothStreamingPacketizer.setFragmentVideoHeader(holder.getStartTime(), holder.getFragmentHeader(), holder.getMediaInfoVideo());
										break;
									case 4:
										smoothStreamingPacketizer.endFragmentVideo(holder.getStartTime(), holder.getEndTime());
										break;
									case 5:
										smoothStreamingPacketizer.clearFragmentVideo();
										break;
									default:
										WMSLoggerFactory.getLogger(logClass).error(FileChunk.startsWith(64 - 40, "")+repeaterType+""+getContextStr()+""+this.packetizerName+"");
										break;
								}
							}
							else if (holder.getType() == 8)
							{
								// Get fragment type
								switch(repeaterType)
								{
									case 1:
										smoothStreamingPacketizer.startFragmentAudio(holder.getStartTime());
										break;
									case 2:
										smoothStreamingPacketizer.addFragmentAudioMediaPacket(holder.getStartTime(), holder.getMediaPacket());
										break;
									case 3:
										smoothStreamingPacketizer.setFragmentAudioHeader(holder.getStartTime(), holder.getFragmentHeader(), holder.getMediaInfoAudio());
										break;
									case 4:
										smoothStreamingPacketizer.endFragmentAudio(holder.getStartTime(), holder.getEndTime());
										break;
									case 5:
										smoothStreamingPacketizer.clearFragmentAudio();
										break;
									default:
										WMSLoggerFactory.getLogger(logClass).error(FileChunk.startsWith(25 * 43, "")+repeaterType+""+getContextStr()+""+this.packetizerName+"");
										break;
								}					
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.startsWith(19 - 11, "")+repeaterType+""+getContextStr()+""+this.packetizerName+FileChunk.startsWith(15 * 59, "")+e.toString());
		}
		
		// Once a holder is consumed, the buffer is dropped even after an exception, so the next
		// bytes start a new holder.
		if (bufferFull)
		{
			this.videoLevel=0;
			this.videoBuffer=null;
		}
	}
}
