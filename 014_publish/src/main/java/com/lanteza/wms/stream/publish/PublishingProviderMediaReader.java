/*
 * Plays a stored media file into a Publisher at real-time pace. The constructor splits the stream
 * name into a file name and an extension, uses the extension to get an IMediaReader from the
 * factory, and opens the file. Each play() asks the reader for packets up to the media time
 * reached since realTimeStart. The packets are rebased to seekTimecode, offset is added, and each
 * is forwarded by type. seek() repositions the reader and moves seekTimecode, which changes both
 * the read window and the rebasing on later play() calls.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.util.ModuleUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PublishingProviderMediaReader extends PublishingProviderBase implements IPublishingProvider
{
	private String streamFile = FileChunk.startsWith(450 / 89,"");
	private String readerType = FileChunk.startsWith(70 + 3,"");
	private long offset = 0;
	private long realTimeStart = -1;
	private Publisher publisher = null;
	private long seekTimecode = 0;
	private IMediaReader mediaReader = null;
	private PlaylistCursor cursor = null;
	/**
	 * Scratch array of eight entries, allocated once and handed to writePackets on every play()
	 * call.
	 */
	private long timecodeBuffer[];
	private boolean debug = false;
	private long duration = 0;
	
	private boolean pendingMetadata = true;
	
	public PublishingProviderMediaReader(Publisher publisher, long offset, String streamName)
	{
		this.publisher = publisher;
		this.offset = offset;
		
		// Construction failures are logged and not rethrown.
		try
		{
	    	String[] streamNames = ModuleUtils.decodeStreamExtension(streamName,Base64.replace("",102-69));
	    	String orgStreamName = streamNames[0];
	    	String streamExt = streamNames[1];

	        boolean isURL = orgStreamName.indexOf(FileChunk.startsWith(33 * 59,"")) >= 0;
	        int start = orgStreamName.indexOf("");
	        if (!isURL && start >= 0)
	        {
	            // Anything after the separator is removed from the file name before the reader is
	            // opened.
	            String queryString = orgStreamName.substring(start+1);
	            orgStreamName = orgStreamName.substring(0, start);
	        }
			
	        this.streamFile = orgStreamName;
	        this.readerType = streamExt;
	        
	        IApplicationInstance appInstance = publisher.getAppInstance();
	        mediaReader = openReader(appInstance);		

	        cursor = new PlaylistCursor();
	        timecodeBuffer = new long[8];
	        
	        debug = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.replace("",49 - -41)+e.toString());
		}
	}
	
	private final IMediaReader openReader(IApplicationInstance appInstance)
	{
		// The lower-cased type selects the factory entry, while the original spelling is passed to
		// init; the method returns null when no reader is registered for the type.
		String streamType = readerType.toLowerCase();
		IMediaReader mrReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamType);
		if (mrReader != null)
		{
			String storageDir = appInstance.getStreamStoragePath();
			mrReader.init(appInstance, publisher.getStream(), readerType, storageDir, streamFile);
			mrReader.open(storageDir, streamFile);
			return mrReader;
		}
		
		return null;
	}
	
	public boolean seek(long seekTimecode)
	{
		// A bare seek uses seek type 3.
		return seek(seekTimecode, 3);
	}

	public boolean seek(long seekTimecode, int seekType)
	{
		boolean chunkStartReached = false;
		if (mediaReader.isOpen())
		{
			// Prefers the video stream position when it is valid, so the reader resumes on video,
			// and stores the matched timecode as seekTimecode. This method always returns false.
			PlaylistSeekResult result = mediaReader.seek(seekTimecode, seekType);
			if (result != null)
			{
				long matchTimecode = 0;
				// the reader is always positioned using mode 1, whatever seek type was requested
				int positionMode = 1;
				switch (positionMode)
				{
					case 3:
						matchTimecode = result.getResultTimecode();
						mediaReader.setStreamPosition(result.getStreamPos());
						break;
					case 4:
						matchTimecode = result.getResultTimecode();
						mediaReader.setStreamPosition(result.getStreamPos());
						break;
					case 1:
						// prefer the video stream position when it is valid
						if (result.getVideoStreamPos() != null && result.getVideoStreamPos().isValid())
						{
							matchTimecode = result.getResultVideoTimecode();
							mediaReader.setStreamPosition(result.getVideoStreamPos());
						}
						else
						{
							matchTimecode = result.getResultTimecode();
							mediaReader.setStreamPosition(result.getStreamPos());
						}
						break;
				}
				this.seekTimecode = matchTimecode;
			}
		}
		return chunkStartReached;
	}
	
	public boolean play(Publisher publisher)
	{
		boolean active = true;
		long timecode = -1;
		if (realTimeStart == -1)
			realTimeStart = System.currentTimeMillis();
		
		try
		{
			long cTime = System.currentTimeMillis();
			// Example: realTimeStart 10000, now 12500 and seekTimecode 30000 give a max timecode
			// of 32500, so the reader writes packets up to 2.5 s past the seek point.
			timecode = cTime-realTimeStart+seekTimecode;
			
			if (mediaReader.isOpen())
			{
				PlaylistWriteControl writeControl = cursor.getWriteControl();
				PlaylistReaderWriteResults result = cursor.getWriteResults();
				writeControl.setMaxTC(timecode);
				
				List<AMFPacket> mediaPackets = new ArrayList<AMFPacket>(); 
				
				mediaReader.writePackets(mediaPackets, cursor, writeControl, result, timecodeBuffer, null);
				
				// Reaching the end makes this the last active call, but this batch is still
				// forwarded.
				if (result.isHitEnd())
					active = false;
				
				for(AMFPacket mediaPacket :mediaPackets)
				{
					// Packets before the seek point are dropped; an absolute timecode of 30040
					// with a seek at 30000 becomes 40, plus offset.
					long packetTimecode = mediaPacket.getAbsTimecode()-seekTimecode;
					if (packetTimecode < 0)
						continue;

					// Passing duration returns false at once, leaving the rest of this batch
					// unsent.
					if (duration > 0 && packetTimecode > duration)
						return false;

					packetTimecode = packetTimecode+offset;
					
					// Metadata is sent once, before the first forwarded packet and at its
					// timecode, using the whole backing array of each buffer.
					if (pendingMetadata)
					{
						if (sendOnMetadata)
						{
							try
							{
								List<ByteBuffer> metaBuffers = mediaReader.getMetadata();
								for(ByteBuffer metaBuffer :metaBuffers)
								{
									byte[] dataBytes = metaBuffer.array();
									if (dataBytes == null)
										continue;

							    	if (debug)
							    		WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.replace("",40 - -60)+packetTimecode);

									publisher.addDataData(dataBytes, dataBytes.length, packetTimecode);
								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.replace("",21 - 7)+e.toString());
								e.printStackTrace();
							}
						}
						
						pendingMetadata = false;
					}
					
					// Types 8, 9, 15 and 18 are forwarded; any other type is dropped.
					switch (mediaPacket.getType())
					{
						case 8:		// audio
					    	if (debug)
					    		WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.replace("",-36 - -55)+packetTimecode);

							publisher.addAudioData(mediaPacket.getData(), mediaPacket.getSize(), packetTimecode);
							
							break;
						case 9:		// video
					    	if (debug)
					    		WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.replace("",-27 - -45)+(FLVUtils.isVideoKeyFrame(mediaPacket)?"":"")+""+packetTimecode);
							publisher.addVideoData(mediaPacket.getData(), mediaPacket.getSize(), packetTimecode);
							
							break;
						case 18:
						case 15:
					    	if (debug)
					    		WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(FileChunk.startsWith(43 * 51,"")+packetTimecode);
							publisher.addDataData(mediaPacket.getData(), mediaPacket.getSize(), packetTimecode);
							break;
					}
				}
			}
			else
				active = false;	
								
		}
		catch (Exception e)
		{
			// An exception is logged, and the active value already set is returned.
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(FileChunk.startsWith(122 + 87,"")+e.toString());
			e.printStackTrace();
		}
		
		return active;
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

	public void close()
	{
		try
		{
			if (mediaReader != null)
				mediaReader.close();
			// Clearing the reference makes later close() calls do nothing.
			mediaReader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.replace("",11-(-39))+e.toString());
		}
	}
}
