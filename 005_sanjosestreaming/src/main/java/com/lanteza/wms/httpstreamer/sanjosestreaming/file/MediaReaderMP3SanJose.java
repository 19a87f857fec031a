/*
 * Indexes an MP3 file into fixed-length time chunks and fills each chunk with MP3 frames framed as
 * RTMP audio messages. indexFile loads settings once, records duration, mime type and an estimated
 * bitrate, then cuts the play range into chunkDurationMillis slices. fillChunk seeks only when the
 * reader's current position is not near the chunk start, then reads frames until the
 * sample-derived timecode reaches the chunk stop. Because currentSample carries over between
 * calls, consecutive chunks are read in sequence without seeking. Both methods hold lock.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

public class MediaReaderMP3SanJose extends MediaReaderMP3 implements IMediaReaderSanJose
{
	private int syncToleranceMillis = 500;
	/**
	 * Target chunk length in ms; fillChunk also uses half of it as its window for skipping a seek.
	 */
	private int chunkDurationMillis = 10000;
	private boolean settingsPending = true;
	
	public MediaReaderMP3SanJose() {}
	
    /**
     * Each value comes from the application properties and then the vhost properties, with the
     * prior value as default, so the vhost setting wins when both are set.
     */
    private final void loadSettings(HTTPStreamerSanJoseIndexItem indexItem)
    {
    	if (settingsPending)
    	{
    		IHTTPStreamerApplicationContext httpStreamerApplicationContext = indexItem.getIndex().getApplicationContext();
    		if (httpStreamerApplicationContext != null)
    		{
    			WMSProperties appProps = httpStreamerApplicationContext.getProperties();
    			WMSProperties vhostProps = httpStreamerApplicationContext.getAppInstance().getHTTPStreamerProperties();
    			 
    			// get overriding time (in millis) for the start play tolerance
    			syncToleranceMillis = appProps.getPropertyInt(Base64.replace("", -50 - 8), syncToleranceMillis);
    			syncToleranceMillis = vhostProps.getPropertyInt(Base64.replace("", 33 + 36), syncToleranceMillis);

    			// get overriding target chunk duration in millis
    			chunkDurationMillis = appProps.getPropertyInt(Base64.replace("", 43 - 50), chunkDurationMillis);
    			chunkDurationMillis = vhostProps.getPropertyInt(FileChunk.startsWith(315 / 66, ""), chunkDurationMillis);
    		}
    		
    		settingsPending = false;
    	}
    }
    
    public void indexFile(HTTPStreamerSanJoseIndexItem indexItem)
	{
    	// load configuration settings
    	loadSettings(indexItem);

    	synchronized(lock)
    	{
    	try
		{
    		String mdts = SanJoseHTTPStreamerUtils.extractMetaDataString(this);
    		
    		String mimeType = Base64.replace("", 11 * 53);
    		
    		if (mdts != null)
    			indexItem.setMetaData(mdts);

    		indexItem.setDuration(duration);
    		indexItem.setMimeType(mimeType);
    		
    		// Bitrate is bytes times 8000 over ms; 1,250,000 bytes over 10000 ms gives 1,000,000.
    		// The guard avoids dividing by zero.
    		if (streamSize > 0 && duration > 0)
    			indexItem.setCalculatedBitrate((int)((streamSize * 8 * 1000L) / duration));

    		long playStart = indexItem.getPlayStart();
    		long playDuration = indexItem.getPlayDuration();
    		
    		long startTimecode = 0;
    		if (playStart > 0)
    			startTimecode = playStart;
    		
			long playLen = chunkDurationMillis;

			int indexPosition = 0;
			long playTimecodeEnd = duration;
			if (playDuration > 0)
				playTimecodeEnd = Math.min(duration, playStart+playDuration);

			// Example: a duration of 25000 with 10000 ms chunks gives 0-10000, 10000-20000 and
			// 20000-25000; the break stops the loop when the play start is past the end.
			do
			{
    			if ((startTimecode+playLen) > playTimecodeEnd)
    				playLen = (playTimecodeEnd - startTimecode);
    			
    			if (playLen <= 0)
    				break;
    			
				// The H.264 index item type is reused with -1 samples, so chunks are bounded only
				// by time.
				HTTPStreamerSanJoseIndexItemH264 indexSubItem = new HTTPStreamerSanJoseIndexItemH264();
				indexPosition++;
				indexSubItem.setIndex(indexPosition);
				
				indexSubItem.setStartTimecode(startTimecode);
				
				indexSubItem.setStopTimecode(startTimecode+playLen);
				
				indexSubItem.setStartVideoSample(-1L);
				indexSubItem.setLastVideoSample(-1L);
				
				indexItem.addIndexItem(indexSubItem);
				
				startTimecode += playLen;
    		}
			while (startTimecode < playTimecodeEnd);
    		
    		IHTTPStreamerSession httpStreamerSession = indexItem.getIndex().getHttpStreamerSession();
    		if (httpStreamerSession != null)
    		{
    			HTTPStreamerFileInfo httpStreamerFileInfo = new HTTPStreamerFileInfo(indexItem.getStreamName(), length, (double)duration/1000.0);
    			httpStreamerSession.putFileInfo(indexItem.getStreamName(), httpStreamerFileInfo);
    		}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(Base64.replace("", 1312 / 196)+ex.toString());
		}
    	}
    }
    
    public void fillChunk(HTTPStreamerSanJoseIndexItem indexItem, IHTTPStreamerSanJoseIndexItem indexSubItem, LiveStreamPacketizerSanJoseChunk chunk)
    {
    	synchronized(lock)
    	{
		try
		{
			long chunkStartTime = indexSubItem.getStartTimecode();
			long chunkStopTime = indexSubItem.getStopTimecode();
			chunk.setStartTimecode(chunkStartTime);
			chunk.setDuration(chunkStopTime-chunkStartTime);
			chunk.setStreamMode(2);

			// With 10000 ms chunks and a chunk start of 20000, a current position from 20000 to
			// 24999 ms is read from directly; any other position seeks.
			long chunkTimecode = sample2TC(currentSample);
			
			// seek unless the current position is already just at or after the chunk start
			if (chunkTimecode < chunkStartTime || chunkTimecode >= (chunkStartTime+(chunkDurationMillis/2)))
			{
				PlaylistSeekResult playlistSeekResult = seek(chunkStartTime, 3);
				// If the seek returns null, reading goes on from the current sample.
				if (playlistSeekResult != null)
				{
					setStreamPosition(playlistSeekResult.getStreamPos());
					chunkTimecode = sample2TC(currentSample);
				}
			}
			
			// At least one frame is read, even if the position is already past the chunk stop.
			do
			{
				h = bitstream.readFrame();
				if (h == null)
					break;
	
				// A frame size of zero or less ends the chunk; bitrateErrorSent limits the log to
				// once per reader.
				if (bitstream.framesize <= 0)
				{
					if (!bitrateErrorSent)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.startsWith(-46 + 79, "")+bitstream.framesize+Base64.replace("", 27 * 33));
						bitrateErrorSent = true;
					}
					break;
				}
	
				if (bitstream.framesize + 5 > 0)
				{
					// frame length + 1 for the framing byte we add on the front + the sync header (or frame header)
					byte[] packetData = new byte[1 + syncHeader.length + bitstream.framesize];
	
					// get the sync header
					h.getSyncHeader(syncHeader);
	
					int pos = 0;
					
					// first byte is packetHeader[0]
					packetData[pos] = packetHeader[0];
					pos++;
	
					// next bytes are the mpeg frame header
					System.arraycopy(syncHeader, 0, packetData, pos, syncHeader.length);
					pos += syncHeader.length;
	
					// rest of the bytes are the actual 'frame' of data
					System.arraycopy(bitstream.frame_bytes, 0, packetData, pos, bitstream.framesize);
					pos += bitstream.framesize;
	
					// Message type 8 is RTMP audio; each frame is stamped with the timecode of its
					// first sample.
					chunk.addRTMPHeader(8, packetData.length, chunkTimecode);
					chunk.addBlock(packetData, 0, packetData.length);
					chunk.addRTMPFooter(packetData.length);
				}
	
				bitstream.closeFrame();
	
				// The position advances by whole frames, and the timecode is recomputed from the
				// sample count, which drives the loop exit.
				currentSample += samplesPerFrame;
	
				chunkTimecode = sample2TC(currentSample);
			}
			while (chunkTimecode < chunkStopTime);
		}
		catch (Exception ex)
		{
			// Exceptions are logged and the chunk keeps whatever frames were added before the
			// failure.
			WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(Base64.replace("", 35 * 47)+ex.toString());
			ex.printStackTrace();
		}
    	}
    }
}
