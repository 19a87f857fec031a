/*
 * Builds a chunk index for an H.264 file held in a QuickTime-style atom container, and later fills
 * single chunks with RTMP-framed packets for San Jose HTTP streaming. indexFile loads timing
 * settings once and reads bitrate, frame size and AVC profile and level from the moov atom. It
 * then splits the play range into chunks that start on video key frames, or into fixed time slices
 * when the file has no key frames. fillChunk takes one of those sub-items and has the base reader
 * gather packets from its start video sample up to its last video sample. It then copies each
 * packet into the output chunk between a header and a footer. Both methods hold lock, since they
 * share the reader's cursor and container.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.MediaReaderH264Cupertino;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

import java.util.List;

public class MediaReaderH264SanJose extends MediaReaderH264HTTPBase implements IMediaReaderSanJose
{
	/**
	 * Slack taken off the target duration, so a key frame a little short of the target still
	 * closes a chunk; with the defaults a chunk closes once 2000 - 150 = 1850 ms have passed.
	 */
	private int chunkMarginMillis = 150;
	private int chunkDurationMillis = 2000;
	/**
	 * A key frame within this many ms of the play start becomes the first chunk start; otherwise
	 * the last key frame before the play start is used.
	 */
	private int playStartToleranceMillis = 500;
	/**
	 * Makes loadSettings read properties only on the first call for this reader; it is cleared
	 * even when there is no application context, so the initial values then stay in force.
	 */
	private boolean settingsPending = true;
	
	public MediaReaderH264SanJose() {}
	
	@Override
	public void open(String fileName, String threadName)
	{
		this.setCursorType(0);
		super.open(fileName, threadName);
	}
	
    /**
     * Each value is read first from the application properties and then from the vhost HTTP
     * streamer properties, each time passing the current value as the default; a vhost setting
     * beats an app setting, and the field initializer applies when neither is set.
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
    			
    			// get overriding time (in millis) for the chunk margin
    			chunkMarginMillis = appProps.getPropertyInt(Base64.replace("", 16 - -39), chunkMarginMillis);
    			chunkMarginMillis = vhostProps.getPropertyInt(Base64.replace("", 103 + 99), chunkMarginMillis);
    			
    			// get overriding time (in millis) for the start play tolerance
    			playStartToleranceMillis = vhostProps.getPropertyInt(Base64.replace("", 47 * 27), playStartToleranceMillis);

    			// get overriding target chunk duration in millis
    			chunkDurationMillis = appProps.getPropertyInt(Base64.replace("", 109 - 28), chunkDurationMillis);
    			chunkDurationMillis = vhostProps.getPropertyInt(Base64.replace("", 7 + 94), chunkDurationMillis);
    			
    			// get the media reader optimize reads boolean
    			optimizeFileReads = appProps.getPropertyBoolean(FileChunk.startsWith(12 - 58, ""), optimizeFileReads);
    			optimizeFileReads = vhostProps.getPropertyBoolean(Base64.replace("", 11 - -22), optimizeFileReads);
    			
    			// optimizeFileReads is read again under two more keys, so the last of the four
    			// keys that is present decides it.
    			optimizeFileReads = appProps.getPropertyBoolean(FileChunk.startsWith(226 / 67, ""), optimizeFileReads);
    			optimizeFileReads = vhostProps.getPropertyBoolean(Base64.replace("", 939 / 252), optimizeFileReads);
    			
    			// get the media reader optimize read buffer size
    			optimizeFileReadsBufferSize = appProps.getPropertyInt(Base64.replace("", 32 + 117), optimizeFileReadsBufferSize);
    			optimizeFileReadsBufferSize = vhostProps.getPropertyInt(FileChunk.startsWith(19 * 11, ""), optimizeFileReadsBufferSize);
    		}
    		
    		settingsPending = false;
    	}
    }

    /**
     * Loads settings, fills the index item with media facts, appends numbered sub-items covering
     * the play range, and registers file info with the session.
     */
    public void indexFile(HTTPStreamerSanJoseIndexItem indexItem)
	{
    	// load configuration settings
    	loadSettings(indexItem);

    	synchronized(lock)
    	{
    	try
		{
    		QTAtommoov moovAtom = container.getMoovAtom();
    		
    		QTAtomtrak atomAudio = moovAtom.getAudioTrack(this.trackIndexAudio);
    		QTAtomtrak atomVideo = moovAtom.getVideoTrack(this.trackIndexVideo);

    		int actualBitrateAudio = 0;
    		int actualBitrateVideo = 0;
    		int width = -1;
    		int height = -1;
    		int displayWidth = -1;
    		int displayHeight = -1;
    		int avcLevel = -1;
    		int avcProfile = -1;
    		// Mime type used when a video track exists; audio-only files get one of two other
    		// types, picked by the audio codec further down.
    		String mimeType = FileChunk.startsWith(23 * 3, "");

    		// Audio bitrate is track bytes times eight divided by track seconds (duration over
    		// timescale); for example, 1,000,000 bytes over 10 s gives 800,000.
    		if (atomAudio != null)
    		{
    			// get the timescale for the audio track
    			long timescaleAudio = atomAudio.getMdiaAtom().getTimescale();
    			
    			// duration of the audio track
    			double durationAudio = (double)atomAudio.getMdiaAtom().getDuration() / (double)timescaleAudio;

    			// size of the audio track
    			long audioTrackSize = cursor.audioGetTotalTrackSize();
    			
    			// calculate the actual audio bitrate
    			if (durationAudio >= 0)
    				actualBitrateAudio = (int)Math.round((audioTrackSize * 8) / durationAudio);
    			
    			isPlayReadyEncryptedAudio = atomAudio.isPlayReadySampleInfo();
    		}

    		if (atomVideo != null)
    		{
    			QTAtomstbl atomStblVideo = (atomVideo == null)?null:atomVideo.getMdiaAtom().getMinfAtom().getStblAtom();
    			// get the timescale for the video track
    			long timescaleVideo = atomVideo.getMdiaAtom().getTimescale();
    			
    			// duration of the video track
    			double durationVideo = (double)atomVideo.getMdiaAtom().getDuration() / (double)timescaleVideo;
    			
    			// size of the video track
    			long videoTrackSize = cursor.videoGetTotalTrackSize();
    			
    			// calculate the actual video bitrate
    			if (durationVideo >= 0)
    				actualBitrateVideo = (int)Math.round((videoTrackSize * 8) / durationVideo);

    			isPlayReadyEncryptedVideo = atomVideo.isPlayReadySampleInfo();
    			
    			// Width, height, display size, AVC level and profile stay at -1 unless the sample
    			// table provides them; only positive values are copied to the index item further
    			// down.
    			if (atomStblVideo != null)
    			{
    				width = atomStblVideo.getFrameWidth();
    				height = atomStblVideo.getFrameHeight();
    				
    				displayWidth = atomStblVideo.getDisplayWidth();
    				displayHeight = atomStblVideo.getDisplayHeight();
    				
    				AVCCData avcData = atomStblVideo.getAVCCData();
    				
    				if (avcData != null)
    				{
    	    			avcLevel = avcData.getAvcLevel();
    	    			avcProfile = avcData.getAvcProfile();
    				}
    			}
    		}
    		else
    		{
    			// Audio only: codec value 2 selects one mime type, and any other value selects the
    			// other.
    			if (audioCodec == 2)
    				mimeType = FileChunk.startsWith(32 + 34, "");
    			else
    				mimeType = FileChunk.startsWith(126 - 62, "");
    		}

    		String mdts = SanJoseHTTPStreamerUtils.extractMetaDataString(this);
    		if (mdts != null)
    			indexItem.setMetaData(mdts);

    		indexItem.setDuration(duration);
    		// The reported bitrate is the sum of the audio and video estimates; a missing track
    		// adds 0.
    		indexItem.setCalculatedBitrate(actualBitrateAudio + actualBitrateVideo);
    		
    		if (width > 0)
    			indexItem.setWidth(width);
    		if (height > 0)
    			indexItem.setHeight(height);
    		if (displayWidth > 0)
    			indexItem.setDisplayWidth(displayWidth);
    		if (displayHeight > 0)
    			indexItem.setDisplayHeight(displayHeight);
    		if (avcLevel > 0)
    			indexItem.setAvcLevel(avcLevel);
    		if (avcProfile > 0)
    			indexItem.setAvcProfile(avcProfile);
    		
    		indexItem.setMimeType(mimeType);
    		
    		// Play start and play duration are in ms; a value of zero or less means the file is
    		// played from its start or to its end.
    		long playStart = indexItem.getPlayStart();
    		long playDuration = indexItem.getPlayDuration();

    		int videoKeyFrameCount = cursor.getVideoKeyFrameCount();
    		if (videoKeyFrameCount > 0)
    		{
    			long videoKeyFrameSample;
    			long videoKeyFrameTC;
    			long videoKeyFrameTCMillis;
    			
    			// seenKeyframeWithinPlayStart stays false until the first key frame at or after
    			// the play start; playable is cleared when a chunk ends at the play range end, and
    			// that suppresses the trailing chunk.
    			boolean seenKeyframeWithinPlayStart = false;
    			boolean playable = true;
    			
    			long startTC = 0;
    			long startVideoSample = 0;
    			long beforePlayStartTCMillis = 0;
    			long beforePlayStartVideoSample = 0;
    			
    			int indexPosition = 0;
    			
    			for (int i = 0; i < videoKeyFrameCount; i++)
    			{
    				videoKeyFrameSample = cursor.getVideoKeyFrameSample(i);

    				// Key frame entries with a negative sample number are skipped.
    				if (videoKeyFrameSample >= 0)
    				{
	    				videoKeyFrameTC = cursor.videoSampleToTimecode(videoKeyFrameSample);
	    				videoKeyFrameTCMillis = cursor.videoTimecodeToTimeMillis(videoKeyFrameTC);
	    				
		    			// While the play start is still pending, key frames before it only record
		    			// their position and take no further part.
		    			if (!seenKeyframeWithinPlayStart && playStart > 0)
		    			{
		    				if (videoKeyFrameTCMillis < playStart)
		    				{
		    					// remember the last key frame before the play start
		    					beforePlayStartTCMillis = videoKeyFrameTCMillis;
		    					beforePlayStartVideoSample = videoKeyFrameSample;
		    					continue;
		    				}
		    				else
		    				{
		    					// For example, with play start 10000 and tolerance 500, key frames
		    					// at 8000 and 10300 start the first chunk at 10300; if the next
		    					// key frame after 8000 were at 12000, the chunk would start at
		    					// 8000.
		    					if (Math.abs(videoKeyFrameTCMillis - playStart) < playStartToleranceMillis)
	    						{
		    						startTC = videoKeyFrameTCMillis;
	    							startVideoSample = videoKeyFrameSample;
	    						}
	    						else
	    						{
	    							startTC = beforePlayStartTCMillis;
	    							startVideoSample = beforePlayStartVideoSample;
	    						}
		    				}
		    			}
		    			seenKeyframeWithinPlayStart = true;
		    			
		    			// Once a key frame reaches the play range end, one final chunk ends there,
		    			// clamped to the file duration; last sample -2 marks it, and the loop
		    			// stops.
		    			if (playDuration > 0 && videoKeyFrameTCMillis >= (playStart+playDuration))
		    			{
	    					HTTPStreamerSanJoseIndexItemH264 indexSubItem = new HTTPStreamerSanJoseIndexItemH264();
	    					indexPosition++;
	    					indexSubItem.setIndex(indexPosition);
	    	
	    					indexSubItem.setStartTimecode(startTC);
	    					indexSubItem.setStopTimecode(Math.min(playStart+playDuration, duration));
	    	
	    					indexSubItem.setStartVideoSample(startVideoSample);
	    					indexSubItem.setLastVideoSample(-2L);
	    					
	    					indexItem.addIndexItem(indexSubItem);
	    					playable = false;
		    				break;
		    			}
		    			else if ((videoKeyFrameTCMillis - startTC) >= (chunkDurationMillis - chunkMarginMillis))
		    			{
	    					// A chunk closes at the first key frame at least chunkDuration minus
	    					// margin after the current start; with the defaults and key frames
	    					// every 1000 ms, the frames at 0 and 1000 do not qualify and 2000
	    					// does, which gives 2000 ms chunks.
	    					HTTPStreamerSanJoseIndexItemH264 indexSubItem = new HTTPStreamerSanJoseIndexItemH264();
	    					indexPosition++;
	    					indexSubItem.setIndex(indexPosition);
	    	
	    					indexSubItem.setStartTimecode(startTC);
	    					long prevKeyFrameTCMillis = videoKeyFrameTCMillis;
	    					indexSubItem.setStopTimecode(prevKeyFrameTCMillis);
	    	
	    					indexSubItem.setStartVideoSample(startVideoSample);
	    					// The closing key frame is the sample that fillChunk stops before, so
	    					// it is not part of this chunk.
	    					indexSubItem.setLastVideoSample(videoKeyFrameSample);
	    					
	    					indexItem.addIndexItem(indexSubItem);
	
	    					// The next chunk starts at the same key frame, so chunks join with no
	    					// gap.
	    					startTC = videoKeyFrameTCMillis;
	    					startVideoSample = videoKeyFrameSample;
	    				}
    				}
    			}
    			
    			// The trailing chunk runs from the last start to the play range end, or to the
    			// file end, with last sample -1.
    			if (playable && videoKeyFrameCount > 0)
    			{
    				HTTPStreamerSanJoseIndexItemH264 indexSubItem = new HTTPStreamerSanJoseIndexItemH264();
    				indexPosition++;
    				indexSubItem.setIndex(indexPosition);
    				
    				indexSubItem.setStartTimecode(startTC);
    				
    				if (playDuration > 0)
    					indexSubItem.setStopTimecode(Math.min(playStart+playDuration, duration));
    				else
    					indexSubItem.setStopTimecode(duration);
    				
    				indexSubItem.setStartVideoSample(startVideoSample);
    				indexSubItem.setLastVideoSample(-1L);
    				
    				indexItem.addIndexItem(indexSubItem);
    			}
    		}
    		else	// no video key frames; index in fixed-duration chunks
    		{
    			// Without key frames the range is cut into chunkDurationMillis slices and the last
    			// slice is shortened; a 5000 ms file with 2000 ms slices gives 0-2000, 2000-4000
    			// and 4000-5000.
    			long startTimecode = 0;
        		if (playStart > 0)
        			startTimecode = playStart;
        		
    			long playLen = chunkDurationMillis;

    			int indexPosition = 0;
    			long playTimecodeEnd = duration;
    			if (playDuration > 0)
    				playTimecodeEnd = Math.min(duration, playStart+playDuration);

    			do
    			{
        			if ((startTimecode+playLen) > playTimecodeEnd)
        				playLen = (playTimecodeEnd - startTimecode);
        			
        			// Stops without adding a chunk when the play start is at or past the range
        			// end.
        			if (playLen <= 0)
        				break;
        			
    				HTTPStreamerSanJoseIndexItemH264 indexSubItem = new HTTPStreamerSanJoseIndexItemH264();
    				indexPosition++;
    				indexSubItem.setIndex(indexPosition);
    				
    				indexSubItem.setStartTimecode(startTimecode);
    				
    				indexSubItem.setStopTimecode(startTimecode+playLen);
    				
    				// -1 start and last samples mark a chunk that is bounded only by time.
    				indexSubItem.setStartVideoSample(-1L);
    				indexSubItem.setLastVideoSample(-1L);
    				
    				indexItem.addIndexItem(indexSubItem);
    				
    				startTimecode += playLen;
        		}
    			while (startTimecode < playTimecodeEnd);
    		}
    		
    		// register the file info with the session
    		IHTTPStreamerSession httpStreamerSession = indexItem.getIndex().getHttpStreamerSession();
    		if (httpStreamerSession != null)
    		{
    			// Duration is passed in seconds here, while the index stores it in ms.
    			HTTPStreamerFileInfo httpStreamerFileInfo = new HTTPStreamerFileInfo(indexItem.getStreamName(), length, duration/1000.0);
    			httpStreamerSession.putFileInfo(indexItem.getStreamName(), httpStreamerFileInfo);
    		}
		}
		catch (Exception ex)
		{
			// An exception is only logged, so the index item can be left with only some of its
			// sub-items.
			WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(Base64.replace("", -44 - 14)+ex.toString());
		}
    	}
    }
    
    /**
     * Turns one sub-item into chunk payload: time bounds and sample bounds go into a reader chunk,
     * the base fillChunk reads the packets, and each packet is copied out with RTMP framing.
     */
    public void fillChunk(HTTPStreamerSanJoseIndexItem indexItem, IHTTPStreamerSanJoseIndexItem indexSubItem, LiveStreamPacketizerSanJoseChunk chunk)
    {
    	synchronized(lock)
    	{
		try
		{
			IHTTPStreamerSession httpStreamerSession = null; 
        	IHTTPStreamerSanJoseIndex indexHead = indexItem.getIndex();
			if (indexHead != null)
				httpStreamerSession = indexHead.getHttpStreamerSession();

			MediaReaderH264Chunk fillerChunk = new MediaReaderH264Chunk();
	    	
	    	fillerChunk.timecodeStart = indexSubItem.getStartTimecode();
	    	// Chunk duration is the sub-item's stop minus its start, in ms.
	    	fillerChunk.timecodeDuration = indexSubItem.getStopTimecode() - fillerChunk.timecodeStart;
	    	
	    	fillerChunk.sampleVideoStart = ((HTTPStreamerSanJoseIndexItemH264)indexSubItem).getStartVideoSample();	// get it from the index
	    	fillerChunk.sampleVideoStop = ((HTTPStreamerSanJoseIndexItemH264)indexSubItem).getLastVideoSample();	// this is the sample to stop before

	    	fillerChunk.audioOnly = false;
	    	fillerChunk.chunkDurationTarget = chunkDurationMillis;
	    	// The base fillChunk fills fillerChunk.packets, which the loop below depends on.
	    	fillChunk(httpStreamerSession, fillerChunk);

	    	for(MediaReaderH264Packet pkt : (List<MediaReaderH264Packet>)(List)fillerChunk.packets)
			{
				int pktType = pkt.getPacketType();
				AMFPacket amfPacket = pkt.getPacket();
				
				long ts = amfPacket.getAbsTimecode();
				byte[] pktData = amfPacket.getData();
				int pktOffset = 0;
				int pktSize = pktData.length - pktOffset;
				// Each packet becomes a header carrying its type, size and absolute timecode, then
				// its full data, then a footer carrying the size.
				chunk.addRTMPHeader(pktType, pktSize, ts);
				chunk.addBlock(pktData, pktOffset, pktSize);
				chunk.addRTMPFooter(pktSize);
			}
			
			// Chunk timing comes from the sub-item's bounds, not from the packets.
			chunk.setStartTimecode(fillerChunk.timecodeStart);
			chunk.setDuration(fillerChunk.timecodeDuration);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(Base64.replace("", 709 / 105)+ex.toString());
			ex.printStackTrace();
		}
    	}
    }
}
