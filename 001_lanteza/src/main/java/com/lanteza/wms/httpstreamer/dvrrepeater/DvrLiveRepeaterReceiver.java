/*
 * Turns a live stream's video tags into DVR updates for a repeater edge. Video bytes build up in a
 * buffer until a whole tag has arrived. The tag is then read as a DvrRepeaterHolder and handed to
 * the DVR stream manager that serves as the stream's live packetizer. Audio and data tags only
 * move a byte counter and are then dropped. init must run first because it sets the stream name
 * and packetizer name. Those two names key every packetizer lookup, and the same packetizer is
 * rebuilt on the first video data and removed in close.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.DvrStreamStoreState;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<DvrLiveRepeaterReceiver> 	loggerClass = DvrLiveRepeaterReceiver.class;
	
	/**
	 * Read from the DVR properties in init and checked before each info log; any failure is logged
	 * no matter what this says.
	 */
	private boolean debugEnabled = false;
	
	private IMediaStream 				mediaStream = null;
	/**
	 * Holds the video tag now being built, sized to its tagLen when first allocated, and set back
	 * to null once the whole tag is handled.
	 */
	private byte[] 						videoBuffer = null;
	private String		 				streamName = null;
	private String		 				packetizerName = null;
	private IApplicationInstance		appInstance = null;
	/**
	 * Stays true until the first video data, so resetPacketizerEdge runs just once for each
	 * receiver.
	 */
	private boolean 					initPending = true;
	/**
	 * While true, the next encryption or decode failure is logged and this turns false; both error
	 * branches share it, so at most one such error is logged per receiver.
	 */
	private boolean 					errorLogged = true;
	
	@Override
    public void init(IMediaStream stream)
    {
    	super.init(stream);
    	
    	mediaStream = stream;
    	
    	appInstance = mediaStream.getStreams().getAppInstance();
    	// The default is the field's current value, false, when the property is not set.
    	debugEnabled = appInstance.getDvrProperties().getPropertyBoolean(FileChunk.startsWith(5 * 55, ""), debugEnabled);

    	// strip mediacaster prefix for getting stream name for template

    	streamName = mediaStream.getName();
    	// Removes the mediacaster prefix; if the name has the marker but decoding gives null,
    	// streamName keeps the full name from getName.
    	String streamNameLive = MediaCasterItem.parseIdString(streamName).getName();
		if (streamNameLive.indexOf(FileChunk.startsWith(89 + 110, "")) >= 0)
    	{
    		String streamNameTemplate = LiveMediaStreamURL.decodeURLToStreamName(streamNameLive);
    		if (streamNameTemplate != null)
    			streamName = streamNameTemplate;
    	}
    	else
    	{
    		streamName = streamNameLive;
    	}

		// The packetizer name and streamName together pick the packetizer in MediaStreamMap, here
		// and in close.
		packetizerName = mediaStream.getLiveStreamPacketizer();
		
		if(debugEnabled) 
			WMSLoggerFactory.getLogger(DvrLiveRepeaterReceiver.class).info(String.format(Base64.replace("", 25 * 45), FileChunk.startsWith(3 * 45, ""), getContextStr(), streamName, packetizerName));
    }
	
	@Override
	public void close()
	{
		if(debugEnabled) 
			WMSLoggerFactory.getLogger(DvrLiveRepeaterReceiver.class).info(String.format(FileChunk.startsWith(580 / 105, ""), FileChunk.startsWith(1527 / 245, ""), getContextStr()));

		super.close();
		
		// Runs after super.close, so the packetizer built for this stream name is dropped last.
		mediaStream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
	}

	/**
	 * Under the map's packetizer lock it removes the packetizer and gets one with create=true, so
	 * a fresh instance marked as repeater edge replaces any old one and no other thread sees the
	 * gap.
	 */
	private final void resetPacketizerEdge()
	{
		MediaStreamMap streams = mediaStream.getStreams();
		
		if(debugEnabled) 
			WMSLoggerFactory.getLogger(DvrLiveRepeaterReceiver.class).info(String.format(FileChunk.startsWith(54 + 87, ""), FileChunk.startsWith(45 - -4, ""), getContextStr(), streamName, packetizerName));
		synchronized(streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName, packetizerName);

			ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
			liveStreamPacketizer.setRepeaterEdge(true);
		}
	}

    /**
     * Bytes still needed to finish the current tag: with audio_desired 1000 and audioLevel 400 it
     * returns 600; the data and video forms work the same way.
     */
    public int getAudioMissing(final int audio_desired)
    {
        return audio_desired - audioLevel;
    }

    public int getDataMissing(final int data_desired)
    {
        return data_desired - dataLevel;
    }
    
    public int getVideoMissing(final int video_desired)
    {
        return video_desired - videoLevel;
    }

    /**
     * Nothing is kept; the level only counts bytes and goes back to 0 once it reaches tagLen, so
     * chunks of 300 and 200 for a 500-byte tag give 300, then 0.
     */
    public void addAudioData(byte[] data, int dataOffset, int dataLen, int tagLen, long timecode)
    {
        audioLevel += dataLen;
        if (audioLevel >= tagLen)
        {
        	audioLevel = 0;
        }	
    }

    public void addDataData(byte[] data, int dataOffset, int dataLen, int tagLen, long timecode)
    {
    	dataLevel += dataLen;
        if (dataLevel >= tagLen)
        {
        	dataLevel = 0;
        }	
    }

    private final void allocateVideoBuffer(int tagLen)
    {
        // Allocates only when no tag is in progress, so later chunks of the same tag add to the
        // same buffer.
        if (videoBuffer == null)
        {
            videoBuffer = new byte[tagLen];
            videoLevel = 0;
        }	
    }

    public void addVideoData(byte[] data, int dataOffset, int dataLen, int tagLen, long timecode)
    {
    	if (initPending)
    	{
    		resetPacketizerEdge();

    		initPending = false;
    	}

    	allocateVideoBuffer(tagLen);
        
    	try
    	{
    		// If the copy throws, the error is logged and the method goes on; videoLevel below
    		// still counts dataLen.
    		System.arraycopy(data,dataOffset,videoBuffer,videoLevel,dataLen);
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.replace("", 11 * 17), Base64.replace("", 95 + 50), getContextStr(), e.toString()));
    	}
    	
    	videoLevel += dataLen;
    	try
    	{
	        // Work starts only once the tag is whole; for tagLen 1200, chunks of 800 and 400 give
	        // 800 (wait), then 1200 (process).
	        if (videoLevel >= tagLen && videoBuffer != null)
	        {
	    		MediaStreamMap streams = mediaStream.getStreams();
				ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
	        	// Only a packetizer that is a DvrStreamManagerBase can take repeater data; with
	        	// any other kind the tag is dropped.
	        	if(liveStreamPacketizer != null && liveStreamPacketizer instanceof DvrStreamManagerBase)
	        	{
	    			// push data into dvr
	        		IDvrStreamManager dvrStreamManager = (IDvrStreamManager)liveStreamPacketizer;
	        		// Marks the manager as active at the current time in milliseconds before each
	        		// update is applied.
	        		dvrStreamManager.touch(System.currentTimeMillis());
	
		    		String sharedEncryption = dvrStreamManager.getEncryptionRepeaterSharedSecret();
		    		
		    		// A buffer that looks encrypted cannot be read without a shared secret, so the
		    		// tag is skipped and the error logged once.
		    		if (DvrRepeaterHolder.sniffForEncryption(videoBuffer, 0, videoBuffer.length) && StringUtils.isEmpty(sharedEncryption))
		    		{
		        		if (errorLogged)
		        		{
		        			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.startsWith(7 * 5, ""), FileChunk.startsWith(8 + 92, ""), getContextStr(), FileChunk.startsWith(10 + 115, "")));
		        			errorLogged = false;
		        		}
		    		}
		    		else
		    		{
			    		// A null result means the tag could not be decoded; it is logged only when
			    		// a secret was set, since the case with no secret is handled above.
			    		DvrRepeaterHolder repeaterHolder = DvrRepeaterHolder.deserialize(videoBuffer, 0, videoBuffer.length, sharedEncryption);
			    		if (repeaterHolder == null)
			    		{
			    			if (errorLogged && !StringUtils.isEmpty(sharedEncryption))
			    			{
			    				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.replace("", 900 / 174), Base64.replace("", -43 - -16), getContextStr(), Base64.replace("", 49 * 45)));
			    				errorLogged = false;
			    			}
			    		}
			    		else
			    		{
				    		String versionedStreamName = repeaterHolder.getVersionedStreamName();
				    		
				    		if(debugEnabled) 
				    			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(35 - -23, ""), getContextStr(), DvrRepeaterHolder.repeaterTypeToString(repeaterHolder.getRepeaterType()), repeaterHolder));
				    		
			        		// Each repeater type goes to one manager call, and every update is
			        		// tagged with the holder's versioned stream name; types with no case
			        		// here are ignored.
			        		switch (repeaterHolder.getRepeaterType())
			    			{
			    				case 4 :
			    				{
			    					IDvrManifest manifest = repeaterHolder.getManifest();
			
			    					dvrStreamManager.initialManifest(versionedStreamName, manifest);
			    					break;
			    				}
			    				case 8 :
			    				{
			    					dvrStreamManager.initialManifestEnd(versionedStreamName);
			    					break;
			    				}
			    				case 5 :
				    			{
				    				// push manifest entries into DVR
				    				dvrStreamManager.addManifestEntries(versionedStreamName, repeaterHolder.getManifestEntries());
				    				break;
				    			}
			    				case 6 :
				    			{
				    				// purge manifest entries from DVR
				    				DvrManifestEntryRangeGroup manifestEntryRanges = repeaterHolder.getEntryRanges();
				    				if(debugEnabled) 
				    					WMSLoggerFactory.getLogger(DvrLiveRepeaterReceiver.class).info(String.format(FileChunk.startsWith(105 + 87, ""), getContextStr(), DvrRepeaterHolder.repeaterTypeToString(repeaterHolder.getRepeaterType()), manifestEntryRanges));

				    				dvrStreamManager.purgeManifestEntries(versionedStreamName, manifestEntryRanges);
				    				break;
				    			}
			    				case 7 :
				    			{
				    				// push state change message into dvr
				    				DvrStreamStoreState newState = repeaterHolder.getState();
			
				    				dvrStreamManager.stateChange(versionedStreamName, newState);
				    				break;
				    			}
			    				case 3 :
			    				{
			    					dvrStreamManager.resetStream();
				    				break;
			    				}
			    				case 100 :
			    				{
			    					String postMessage = repeaterHolder.getRepeaterMessage();
			
			    					// One fixed message rebuilds the packetizer the same way
			    					// resetPacketizerEdge does, and another adds a heartbeat item;
			    					// any other message does nothing.
			    					if (postMessage.equals(Base64.replace("", -22 - 26)))
			    					{
			    						// reset packetizer
			    						
				    					synchronized(streams.getLiveStreamPacketizerLock())
				    					{
				    						streams.removeLiveStreamPacketizer(streamName, packetizerName);

				    						ILiveStreamPacketizer newLiveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
				    						newLiveStreamPacketizer.setRepeaterEdge(true);
				    						IDvrStreamManager newDvrStreamManager = (IDvrStreamManager)newLiveStreamPacketizer;
				    					}
			    					}
			    					else if (postMessage.equals(Base64.replace("", 10 + 93)))
			    					{
			    						   dvrStreamManager.addRepeaterHeartBeatItem();
			    					}
			    					break;
			    				}
			        		}
			    		}
		    		}
	        	}
	        }
    	}
    	catch (Exception pe)
    	{
    		// Any failure in reading or applying the tag is logged and swallowed, so the reset
    		// below still runs.
    		WMSLoggerFactory.getLogger(loggerClass).error(Base64.replace("", 43 * 21) + pe.toString());
    		pe.printStackTrace();
    	}

        // After a whole tag the level and buffer are cleared, so the next tag gets a new buffer
        // sized to its own tagLen.
        if (videoLevel >= tagLen)
        {
        	videoLevel = 0;
        	videoBuffer = null;
        }	
    }
    
    public String getContextStr()
    {    	
    	String contextStr;
    	// When appInstance is null, a fixed prefix takes the place of the application and instance
    	// names.
    	if (appInstance != null)
    		contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
    	else
    		contextStr = FileChunk.startsWith(24 - 62, "") + streamName;
    	return contextStr;
    }
}
