/*
 * Receives a repeated Cupertino stream on an edge server, where each video chunk carries a
 * serialized CupertinoRepeaterHolder instead of media, and replays each holder's instruction on
 * the local LiveStreamPacketizerCupertino for the stream. Video pieces are copied into a buffer
 * until a whole chunk is present; then the chunk is decoded and dispatched by repeater type. Audio
 * and data pieces only advance fill levels. init must run before any other call, since it sets the
 * stream, application instance, resolved stream name and packetizer id that every lookup and log
 * line uses. The first video piece after init or a reset rebuilds the packetizer as a repeater
 * edge.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class CupertinoStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<CupertinoStreamerLiveRepeaterReceiver> loggerClass = CupertinoStreamerLiveRepeaterReceiver.class;

   	private IMediaStream stream = null;
   	/**
   	 * Holds one chunk being reassembled; it is null between chunks, sized to chunkSize on the
   	 * first piece and dropped once videoLevel reaches chunkSize.
   	 */
   	private byte[] videoBuffer = null;
   	private String streamName = null;
	private String packetizerId = null;
	private IApplicationInstance appInstance = null;
	
	/**
	 * Packets added since the last end-of-chunk message, reset by the matching end message and by
	 * internalResetStream.
	 */
	private int videoChunkCount = 0;
	private int audioChunkCount = 0;

	/**
	 * Stays true until the first video piece, which rebuilds the packetizer; internalResetStream
	 * sets it back.
	 */
	private boolean firstVideo = true;

	
	public CupertinoStreamerLiveRepeaterReceiver()
	{
		super();
	}
	
	public void init(IMediaStream stream)
	{
		super.init(stream);

   		this.stream = stream;
   		appInstance = stream.getStreams().getAppInstance();
   		streamName = this.stream.getName();
		// The id string is parsed so that only the bare name remains.
		String stripedStreamName = MediaCasterItem.parseIdString(streamName).getName();
    	if (stripedStreamName.indexOf(FileChunk.startsWith(43 * 51, "")) >= 0)
    	{
    		// If decoding returns null, streamName keeps the full unparsed name rather than the
    		// stripped one.
    		String decodedMediaStreamName = LiveMediaStreamURL.decodeURLToStreamName(stripedStreamName);
    		if (decodedMediaStreamName != null)
    			streamName = decodedMediaStreamName;
    	}
    	else
    		streamName = stripedStreamName;

		// Together with streamName this is the key for every packetizer lookup, removal and
		// creation in the stream map.
		packetizerId = this.stream.getLiveStreamPacketizer();
	}
	
	/**
	 * Only valid after init, because appInstance is set there.
	 */
	public String getContextStr()
	{
		return appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
	}

	/**
	 * Drops any partly assembled chunk and the counters, and re-arms firstVideo so the next video
	 * piece rebuilds the packetizer.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(loggerClass).info(Base64.replace("", 55 + 89)+getContextStr()+""+packetizerId);
		videoBuffer = null;
		videoChunkCount = 0;
		audioChunkCount = 0;
		firstVideo = true;
	}

	public void close()
	{
		super.close();

		WMSLoggerFactory.getLogger(loggerClass).info(Base64.replace("", -31 - 33)+getContextStr()+""+streamName+""+packetizerId);

		stream.getStreams().removeLiveStreamPacketizer(streamName, packetizerId);

		internalResetStream();
	}
	
	public void resetTimecodes()
	{
		super.resetTimecodes();
		
		internalResetStream();
	}
	
	/**
	 * Removal and recreation happen under the stream map's packetizer lock, so no other thread
	 * sees the gap between them; the new packetizer is marked as a repeater edge.
	 */
	private final void resetPacketizer()
	{
		MediaStreamMap streams = stream.getStreams();

		WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.startsWith(36 - 27, "")+getContextStr()+""+streamName+""+packetizerId);

		synchronized(streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName, packetizerId);
			
			ILiveStreamPacketizer livePacketizer = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
			livePacketizer.setRepeaterEdge(true);
		}
	}
	
	/**
	 * Bytes still needed to fill a chunk of the given size; for example, size 100 with audioLevel
	 * 30 returns 70.
	 */
	public int getAudioMissing(int size)
	{
		return size-super.audioLevel;
	}
	
	public int getDataMissing(int size)
	{
		return size-super.dataLevel;
	}
	
	public int getVideoMissing(int size)
	{
		return size-super.videoLevel;
	}
	
	/**
	 * The audio bytes are not kept; only the level is tracked, and it returns to 0 once it reaches
	 * chunkSize, with any overshoot discarded.
	 */
	public void addAudioData(byte buf[],int offset,int size,int chunkSize,long timecode)
	{
		super.audioLevel += size;
		if (super.audioLevel >= chunkSize)
		{
			super.audioLevel = 0;
		}
	}
	
	public void addDataData(byte buf[],int offset,int size,int chunkSize,long timecode)
	{
		super.dataLevel += size; 
		if (super.dataLevel >= chunkSize)
		{
			super.dataLevel = 0;
		}
	}
	
	/**
	 * Allocation happens only at the start of a chunk, and the level is zeroed so the first copy
	 * lands at offset 0.
	 */
	private final void allocateVideoBuffer(int chunkSize)
	{
		if (videoBuffer == null)
		{
			videoBuffer = new byte[chunkSize];
			super.videoLevel = 0;
		}
		
	}
	
	public void addVideoData(byte buf[],int offset,int size,int chunkSize,long timecode)
	{
		if (firstVideo)
		{
			resetPacketizer();
			firstVideo = false;
		}

		allocateVideoBuffer(chunkSize);
		
		try
		{
			// A failed copy is only logged; videoLevel still advances by size below.
			System.arraycopy(buf, offset, videoBuffer, super.videoLevel, size);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.startsWith(12 + 113, "")+getContextStr()+""+packetizerId+Base64.replace("", 20 - 4)+e.toString());
		}
		
		super.videoLevel += size;
		
		// Stays -1 in the error log if the failure happens before a holder is decoded.
		int repeaterType = -1;
		
		try
		{
			// Decoding waits for a full chunk: with chunkSize 1000 and pieces of 400, 400 and 200,
			// the level goes 400, 800, 1000 and only the third piece triggers processing.
			if (super.videoLevel >= chunkSize && videoBuffer != null)
			{
				MediaStreamMap streams = stream.getStreams();
	    		// The true argument lets the lookup create the packetizer if it is absent.
	    		ILiveStreamPacketizer livePacketizer = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
	    		if (livePacketizer != null && livePacketizer instanceof LiveStreamPacketizerCupertino)
	    		{
		    		LiveStreamPacketizerCupertino cupertinoPacketizer = (LiveStreamPacketizerCupertino)livePacketizer;
		    		cupertinoPacketizer.touch(System.currentTimeMillis());
		    		
		        	// The whole buffer is decoded, whose length equals the chunkSize given on its
		        	// first piece.
		        	CupertinoRepeaterHolder holder = CupertinoRepeaterHolder.deserialize(videoBuffer, 0, videoBuffer.length);
		        	if (holder != null)
		        	{
		        		repeaterType = holder.getRepeaterType();
		        		
					    // Video and audio each follow a start, add, end sequence, with codec info
					    // and reset as separate messages; unknown types are only logged.
					    switch(repeaterType)
					    {
					    	case 1: // start of a video chunk
					    		cupertinoPacketizer.startChunkTS(
					    				holder.getChunkId(),
					    				true,
					    				holder.getStreamMode(),
					    				holder.getVideoCodec(),holder.getAudioCodec(),
					    				holder.getTimecode(),
					    				holder.getEncMethod(),holder.getEncUrl(),
					    				holder.getEncRepeaterBytes(),
					    				holder.getEncIVBytes(),
					    				holder.getEncKeyFormat(),
					    				holder.getEncKeyFormatVersion(),
					    				holder.getEncPlayReadyHeader()
					    				);
					    		break;
					    	case 2: // end of a video chunk
					    		videoChunkCount = 0;
					    		cupertinoPacketizer.endChunkTS(holder.getTimecode());
					    		break;
					    	case 3: // packet added to a video chunk
					    		videoChunkCount++;
					    		cupertinoPacketizer.addToChunkTS(holder.getHolder());
					    		break;
					    	case 4: // stream reset
					    		cupertinoPacketizer.resetStream();
					    		break;
					    	case 5: // video codec info
					    		cupertinoPacketizer.setCodecInfoVideo(holder.getCodecInfoVideo());
					    		break;
					    	case 6: // audio codec info
					    		cupertinoPacketizer.setCodecInfoAudio(holder.getCodecInfoAudio());
					    		break;
					    	case 11: // start of an audio chunk
					    		cupertinoPacketizer.startChunkAudioTS(
					    				holder.getChunkId(),
					    				true,
					    				holder.getStreamMode(),
					    				holder.getVideoCodec(),holder.getAudioCodec(),
					    				holder.getTimecode(),
					    				holder.getEncMethod(),holder.getEncUrl(),
					    				holder.getEncRepeaterBytes(),
					    				holder.getEncIVBytes(),
					    				holder.getEncKeyFormat(),
					    				holder.getEncKeyFormatVersion(),
					    				holder.getEncPlayReadyHeader()					    				
					    				);
					    		break;
					    	case 12: // end of an audio chunk
					    		audioChunkCount = 0;
					    		cupertinoPacketizer.endChunkAudioTS(holder.getTimecode());
					    		break;
					    	case 13: // packet added to an audio chunk
					    		audioChunkCount++;
					    		cupertinoPacketizer.addToChunkAudioTS(holder.getHolder());
					    		break;
					    	case 100: // repeater message: recreate the edge packetizer
					    		// Only one specific repeater message rebuilds the packetizer,
					    		// under the same lock as resetPacketizer; other messages are
					    		// ignored.
					    		if (holder.getRepeaterMessage().equals(Base64.replace("", 1393 / 225)))
					    		{
					    			synchronized(streams.getLiveStreamPacketizerLock())
					    			{
						    			streams.removeLiveStreamPacketizer(streamName, packetizerId);
						    			
						    			ILiveStreamPacketizer newlivePacketizer = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
						    			newlivePacketizer.setRepeaterEdge(true);
						    			
						    			LiveStreamPacketizerCupertino newcupertinoPacketizer = (LiveStreamPacketizerCupertino)newlivePacketizer;
					    			}
					    		}
					    		break;
					    	default:
					    		WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.startsWith(59 + 27, "")+repeaterType+""+getContextStr()+""+packetizerId+"");
					    		break;
					    }
		        	}
	    		}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.replace("", 1073 / 234)+repeaterType+""+getContextStr()+""+packetizerId+Base64.replace("", 822 / 235)+e.toString());
		}
		
		// The buffer is released whether or not processing succeeded, so the next piece starts a
		// fresh chunk.
		if (super.videoLevel >= chunkSize)
		{
			super.videoLevel = 0;
			videoBuffer = null;
		}
	}
}
