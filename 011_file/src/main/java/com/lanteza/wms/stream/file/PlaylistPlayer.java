/*
 * Streams a playlist of media items to one client stream, one item at a time, through a media
 * reader that is opened on demand for the current item. Each call to play either performs a start
 * or a paced write. A start sends the play-start, seek or unpause notice, metadata and an initial
 * buffer fill. A paced write's timecode limit comes from elapsed wall-clock time against media
 * already sent, with video and audio filtering when delivery lags. seek and pause position the
 * reader and record the outcome in the shared cursor, and switchName only stores a request, so the
 * next play call sends the notifications and media. Each write that produced packets becomes a
 * PlaylistTracker chained to the previous one and attached to the client's write listener, which
 * later calls read back to estimate lag.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.util.StreamUtils;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class PlaylistPlayer
{
	
	/**
	 * Seek kinds stored in the cursor by seekInternal and startPlay and read by play to choose
	 * between a plain play-start, a seek notice or an unpause notice; the cursor also collects
	 * every kind requested since the last start in its seek-type list.
	 */
	public static final int SEEKTYPE_NONE = 0;
	public static final int SEEKTYPE_SEEK = 1;
	public static final int SEEKTYPE_UNPAUSE = 2;
	
	
	/**
	 * Record of one play call that wrote packets: its packet count, first and last media
	 * timecodes, the buffer time in force and a link to the previous write's record, so
	 * lastTracker heads a chain running from newest to oldest. Ids rise by one per record, so a
	 * smaller id always means an earlier record; startsPlayback marks records created by a start.
	 */
	class PlaylistTracker
	{
		long packetCount = 0;
		long firstTC = -1;
		long lastTC = -1;
		long trackerId = 0;
		boolean startsPlayback = false;
		int	sendBufferTime = 0;
		PlaylistTracker next = null;
		public PlaylistTracker()
		{
			// Pre-increment makes the first id 1, so the -1 used when no reported record is found
			// stays below every real id.
			this.trackerId = ++trackerSeq;
		}		
	}
	
	
	/**
	 * Switch request captured by switchName and taken once by play; only name and streamExt are
	 * read there, the other fields are kept as given.
	 */
	class PlaylistSwitch
	{
		String name = null;
		String queryStr = null;
		String streamExt = null;
		String uri = null;
		double playStart = 0;
		double playLen = 0;
		int playReset = 0;
		public PlaylistSwitch(String name, String queryStr, String streamExt, String uri, double playStart, double playLen, int playReset)
		{
			this.name = name;
			this.queryStr = queryStr;
			this.streamExt = streamExt;
			this.uri = uri;
			this.playStart = playStart;
			this.playLen = playLen;
			this.playReset = playReset;
		}
		@Override
		public String toString()
		{
			// Wraps the name between two fixed strings for logging.
			return Base64.replace("", 420 / 81)+name+FileChunk.startsWith(3 * 33, "");
		}
	}
		
	
	/**
	 * Playlist being played; playlistIndex selects its current item.
	 */
	private Playlist playlist = null;
	/**
	 * Reader for the current item, created on demand and set back to null when the item changes,
	 * on shutdown and on reset(true).
	 */
	private IMediaReader reader = null;
	
	/**
	 * Shared playback state: seek requests and results, start and fill flags, last timecodes, and
	 * the write control and write results used by every writePackets call.
	 */
	private PlaylistCursor cursor = new PlaylistCursor();
	private IMediaStream stream = null;
	
	/**
	 * Index of the current item; advanceNode pulls it back to the last index once the list is
	 * exhausted, so it stays a valid index for playlist.get.
	 */
	private int playlistIndex = 0;
	/**
	 * Set after the final item has been advanced past or a zero-length item has finished; it
	 * blocks further advances and paced writes until a start or any reset clears it.
	 */
	private boolean playlistEnded = false;
	
	   
	/**
	 * Scratch buffer handed to StreamUtils.directOutput, grown by ensureBufferSize to the current
	 * chunk size.
	 */
	private byte[] burstBuffer = null;
	/**
	 * Packet header slots: 0 holds the packet type, 1 the payload length and 2 the timecode.
	 */
	private int[] headerBuf = null;
	/**
	 * Guards bufferTime on its own, since setBufferTime and getBufferTime take only this lock and
	 * not the stream monitor.
	 */
	private Object bufferLock = null;
	private int bufferTime = 0;
	
	/**
	 * Cleared by shutdown; play then returns 0, and the lazy open paths in length, size and
	 * updateLoggingValues skip opening.
	 */
	private boolean active = true;
	/**
	 * Set from the player's throttled flag in startPlay; when false every paced write looks ahead
	 * by the fixed bufferTimeMin instead of by wall-clock pacing.
	 */
	private boolean adjustBuffer = true;
	/**
	 * True while a started item still owes a play stop; cleared when that stop is sent, and also
	 * when advancing to a next item, which sends a status message instead.
	 */
	private boolean pendingPlayStop = false;
	/**
	 * When true, video and audio filtering stay off regardless of measured lag.
	 */
	private boolean ignoreSendSeq = false;
	private int videoFilterThreshold3 = 1000;		// video to 3 filter threshold
	private int videoFilterThreshold1 = 2000;		// video to 1 filter threshold
	private int videoFilterThreshold0 = 3000;		// video to 0 filter threshold
	private int audioFilterThreshold = 3000;		// audio filter threshold
	private int minSeqCount = 2;				// min number of send sequences before audio and video filters can be engaged
	/**
	 * Configured pacing defaults in milliseconds; they are copied into bufferTimeFloor,
	 * bufferTimeMin and bufferTimeCap at construction and again at each start.
	 */
	private int startBufferTime = 2000;
	private int minPlayTime = 2000;
	private int maxLagTime = 1000;
	/**
	 * Working pacing values: the floor for the send look-ahead, the minimum look-ahead of a
	 * throttled write, and how far negative tcNext may go before a throttled write is skipped. A
	 * start with a buffer time of 0 or less sets them to fixed values.
	 */
	private int bufferTimeFloor = 0;
	private int bufferTimeMin = 0;
	private int bufferTimeCap = 0;
	/**
	 * Upper bound in milliseconds on how far past the current timecode a single write may reach.
	 */
	private int maxTimecode = 8000;
	/**
	 * Last id handed to a PlaylistTracker.
	 */
	private long trackerSeq = 0;
	/**
	 * Id of the tracker made by the most recent start; records with smaller ids belong to earlier
	 * playback and are not used to measure lag.
	 */
	private long lastTrackerTC = -1;
	/**
	 * Newest tracker and head of the chain; cleared by reset(true).
	 */
	private PlaylistTracker lastTracker = null;
	/**
	 * Video filter level applied by the last paced write, 7 being the level used when filtering is
	 * off; it is only compared to log a change.
	 */
	private int videoFilterState = 7;
	private long lastSendTime = 0;
	/**
	 * Values of zero or less turn off the pending-start check in seekInternal.
	 */
	private int maxConcurrentSends = 4;
	/**
	 * Holds at most one switch request; a later switchName call replaces one that play has not yet
	 * taken.
	 */
	private AtomicReference<PlaylistSwitch> pendingSwitch = new AtomicReference<PlaylistSwitch>(null);
	/**
	 * burstActive decides whether sendBurstStart and sendBurstEnd write anything; burstChecked
	 * makes play evaluate it once, and only when burstEnabled is set.
	 */
	private boolean burstActive = false;
	private boolean burstEnabled = true;
	private boolean burstChecked = true;
	
	
	/**
	 * Reads tuning values from the stream's properties, each falling back to its field
	 * initializer, then maps the two optional seek-position properties onto cursor seek targets.
	 * The stream must be non-null, because it is synchronized on before the null check below.
	 */
	public PlaylistPlayer(Playlist playlist, IMediaStream stream)
	{
		this.playlist = playlist;
		this.stream = stream;
		
      	headerBuf = new int[5];
        bufferLock = new Object();        
        synchronized (this.stream)
        {
        	playlistIndex = 0;
        	playlistEnded = false;
        	cursor.setFirstStream(true);
		}
        
        boolean debugLog = false;
        WMSLogger logger = null;
   		if (WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
   		{
   			debugLog = true;
   			logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
   		}
        
        
		if (this.stream != null)
		{
   			WMSProperties appProps = this.stream.getProperties();
   			ignoreSendSeq = appProps.getPropertyBoolean(Base64.replace("", 3 * 31), ignoreSendSeq);
        	videoFilterThreshold3 = appProps.getPropertyInt(Base64.replace("", 31 - -58), videoFilterThreshold3);					// video to 3 filter threshold
			videoFilterThreshold1 = appProps.getPropertyInt(FileChunk.startsWith(184 / 31, ""), videoFilterThreshold1);	// video to 1 filter threshold
			videoFilterThreshold0 = appProps.getPropertyInt(Base64.replace("", -43 - 42), videoFilterThreshold0);		// video to 0 filter threshold
			// The audio threshold defaults to the video-to-0 threshold just read, unless its own
			// property is present.
			audioFilterThreshold = videoFilterThreshold0;
			audioFilterThreshold = appProps.getPropertyInt(Base64.replace("", 14 - 48), audioFilterThreshold);		// audio filter threshold
			minSeqCount = appProps.getPropertyInt(Base64.replace("", 662 / 120), minSeqCount);									// min number of send sequences to do VFF
			maxConcurrentSends = appProps.getPropertyInt(Base64.replace("", 63 - 37), maxConcurrentSends);	// max number of concurrent sends.  0 for unlimited
		    startBufferTime = appProps.getPropertyInt(FileChunk.startsWith(35 * 15, ""), startBufferTime);
		    minPlayTime = appProps.getPropertyInt(FileChunk.startsWith(47 + 60, ""), minPlayTime);
		    maxLagTime = appProps.getPropertyInt(Base64.replace("", 52 + 87), maxLagTime);
		    maxTimecode = appProps.getPropertyInt(Base64.replace("", 57 - -10), maxTimecode);
		    burstEnabled = appProps.getPropertyBoolean(FileChunk.startsWith(764 / 127, ""), burstEnabled);
		    // The working pacing values start as the configured ones; play restores them the same
		    // way at every start.
		    bufferTimeFloor = startBufferTime;
		    bufferTimeMin = minPlayTime;
		    bufferTimeCap = maxLagTime;
		    
		    
		    if (debugLog)
		    {
		    	logger.debug(Base64.replace("", 33 * 37)+ignoreSendSeq);
		    	logger.debug(FileChunk.startsWith(62 + 31, "")+videoFilterThreshold3);
		    	logger.debug(FileChunk.startsWith(55 * 35, "")+videoFilterThreshold1);
		    	logger.debug(Base64.replace("", 987 / 244)+videoFilterThreshold0);
		    	logger.debug(FileChunk.startsWith(1401 / 232, "")+audioFilterThreshold);
		    	logger.debug(Base64.replace("", -52 - 46)+minSeqCount);
		    	logger.debug(FileChunk.startsWith(3 * 31, "")+maxConcurrentSends);
		    	logger.debug(Base64.replace("", 97 + 63)+startBufferTime);
		    	logger.debug(FileChunk.startsWith(31 * 37, "")+minPlayTime);
		    	logger.debug(Base64.replace("", 46 + 49)+maxLagTime);
		    	logger.debug(Base64.replace("", 98 + 68)+maxTimecode);
		    }
			// Each recognized value sets a seek target and seek video target pair, (1,3), (3,2) or
			// (4,1), comparing trimmed text and ignoring case; any other value is logged as an
			// error and the cursor keeps its defaults.
			String seekResetPosRef = appProps.getPropertyStr(Base64.replace("", 31 * 63),null);
			if (seekResetPosRef != null) 
			{
				if (seekResetPosRef.trim().equalsIgnoreCase(FileChunk.startsWith(73 + 48, ""))) 
				{
			   		cursor.setSeekTarget(1);
			   		cursor.setSeekVideoTarget(3);
				}
				else if (seekResetPosRef.trim().equalsIgnoreCase(Base64.replace("", 13 * 31))) 
				{
			   		cursor.setSeekTarget(3);
			   		cursor.setSeekVideoTarget(2);
				}
				else if (seekResetPosRef.trim().equalsIgnoreCase(FileChunk.startsWith(15 * 17, "")))
				{
			   		cursor.setSeekTarget(4);
			   		cursor.setSeekVideoTarget(1);
				}
				else
				{
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(FileChunk.startsWith(562 / 86, "")+seekResetPosRef);
				}
				
				if (debugLog)
					logger.debug(FileChunk.startsWith(691 / 161, "")+seekResetPosRef);
			}
			// Read after the first property, so a value here overrides the video target chosen
			// there; unlike the first, this comparison does not trim.
			String seekVideoPosRef = appProps.getPropertyStr(FileChunk.startsWith(-54 - 35, ""),null);
			if (seekVideoPosRef != null) 
			{
				if (seekVideoPosRef.equalsIgnoreCase(Base64.replace("", 411 / 68))) 
				{
					cursor.setSeekVideoTarget(3);
				}
				else if (seekVideoPosRef.equalsIgnoreCase(Base64.replace("", 506 / 113)))
				{
					cursor.setSeekVideoTarget(1);
				}
				else if (seekVideoPosRef.equalsIgnoreCase(FileChunk.startsWith(-60 - -39, "")))
				{
					cursor.setSeekVideoTarget(2);
				}
				else
				{
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.replace("", 61 * 55)+seekVideoPosRef);
				}
				if (debugLog)
					logger.debug(FileChunk.startsWith(-27 - 23, "")+seekVideoPosRef);
			}
		}
	}
		
	
	
	/**
	 * Returns true only when the stream has a client whose version test returns a non-negative
	 * result.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
		{
			if (client.testFlashVersion(new int[] {}) >= 0)
				return true;
		}
		return false;
	}
	
	
	/**
	 * Writes the stream's burst-start control bytes only while bursting is active; write errors
	 * are ignored so a failed marker does not stop the media write that follows.
	 */
	protected void sendBurstStart(OutputStream out, IMediaStream stream)
	{
		if (burstActive)
		{
			byte[] controlBuf = stream.getBurstStartStop(true);
	        try 
			{
				out.write(controlBuf);
			}
	        catch (Exception i_e)
			{}
		}
	}
	
	/**
	 * Counterpart of sendBurstStart, written after a write's packets and likewise skipped while
	 * bursting is inactive.
	 */
	protected void sendBurstEnd(OutputStream out, IMediaStream stream)
	{
		if (burstActive)
		{
			byte[] controlBuf = stream.getBurstStartStop(false);
	        try 
			{
				out.write(controlBuf);
			}
	        catch (Exception i_e)
			{}
		}
	}
	
	
	/**
	 * Only stores the request; the next play call opens the new stream and switches to it at a
	 * matching video position.
	 */
	public void switchName(String name, String queryStr, String streamExt, String uri, double playStart, double playLen, int playReset)
	{
		pendingSwitch.set(new PlaylistSwitch(name, queryStr, streamExt, uri, playStart, playLen, playReset));
	}
	
	/**
	 * The node is published as a global log value only for the span of one log call, and
	 * clearGlobalLogNode removes it afterwards.
	 */
	private final void setGlobalLogNode(PlaylistNode node)
	{
		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(-20 - -31, ""),node);
	}	

	/**
	 * Prefers a node currently published for logging, otherwise the playlist item at
	 * playlistIndex.
	 */
	private final PlaylistNode getCurrentNode()
	{
		PlaylistNode node = (PlaylistNode)WMSLoggerFactory.getGlobalLogValue(FileChunk.startsWith(1562 / 231, ""));
		if (node == null)
			node = playlist.get(playlistIndex);
		return node;
	}	
	
	private final void clearGlobalLogNode()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace("", 95 + 36));
	}	
	
	
	/**
	 * Replaces the buffer only when it is missing or shorter than chunkSize, so it grows but never
	 * shrinks, and old contents are not kept.
	 */
	private final void ensureBufferSize(int chunkSize)
	{
		boolean check = false;
		if (burstBuffer == null)
			check = true;
		else if (burstBuffer.length < chunkSize)
			check = true;
		if (check)
			burstBuffer = new byte[chunkSize];
	}
	
	
	
	/**
	 * Flags the cursor as interrupted, stops further play calls and closes the reader, all under
	 * the stream monitor so this does not overlap a locked open or seek.
	 */
	public void shutdown()
	{
		synchronized (stream)
		{
			cursor.setInterruptPlay();
			active = false;
			if (reader != null)
				reader.close();
			reader = null;
		}
    }
	
    /**
     * With init true, rewinds to the first item and discards the reader, last timecode, tracker
     * chain and filter state, and flags the cursor so the next start first sends a play reset. In
     * both cases playlistEnded is cleared so the player can advance again.
     */
    public void reset(boolean init)
    {
        synchronized (stream)
        {
       	    if (init)
       	    {
       		    playlistIndex = 0;
       		    if (reader != null)
       		    	reader.close();
       		    reader = null;
       		    cursor.setFirstStream(true);
       		    cursor.setPlaylistReset(true);
       		    cursor.setLastTC(0);
       		    lastTrackerTC = -1;
       		    lastTracker = null;
       		    videoFilterState = 7;
       	    }
        	playlistEnded = false;
        }
    }    
    
    /**
     * Requests a start with a buffer fill on the next play call.
     */
    public void playStart()
    {
    	synchronized (stream)
    	{
			cursor.setStartPlaying(true);
			cursor.setFillBuffer(true);
    	}
    }	
    
    /**
     * Sends a data message at timecode tc, then each metadata buffer as a type 18 packet with its
     * full length and the same timecode. outStats[4] gains each buffer's directOutput result and
     * outStats[5] one per buffer, so outStats needs at least six slots. Returns 0 without a reader
     * and sends nothing when the reader gives no metadata list.
     */
    public int sendMetadata(OutputStream out, long[] outStats, AMFObj amfTemp, long tc)
    {
    	int outPackets = 0;
    	if (reader == null)
			return 0;
    	
		List<ByteBuffer> metadataList = reader.getMetadata();
		if (metadataList != null)
		{
			int chunkSize = cursor.getWriteControl().getChunkSize();
			ensureBufferSize(chunkSize);
			
			byte[] buffer = null;
			ByteBuffer metaBuf;
			AMFDataObj treeStart = null;
			
	    	// The data message is built from the stream's client, response object and source, so
	    	// it goes to the same client stream as the buffers that follow it.
	    	ResponseFunction metaFunction = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
	    	metaFunction.createSeekMessage(Base64.replace("", 53 * 33));
	    	metaFunction.setSrc(stream.getSrc());
	    	metaFunction.setType(18);
	    	metaFunction.setTimecode(tc);
	    	treeStart = new AMFDataObj();	 
	    	treeStart.put(Base64.replace("", 618 / 151),new AMFDataItem(Base64.replace("", 892 / 147)));
	    	metaFunction.addBody(treeStart);
	    	outPackets += metaFunction.write(out, true, chunkSize);
			
			for(Iterator<ByteBuffer> it = metadataList.iterator(); it.hasNext();)
        	{
        		metaBuf = it.next();
        		// array() returns the whole backing array, so each buffer must be array-backed and
        		// is sent in full regardless of its position and limit.
        		buffer = metaBuf.array();
	        	headerBuf[0] = 18;
	        	headerBuf[1] = buffer.length;
	        	headerBuf[2] = (int)tc;
	        	int metaLen = StreamUtils.directOutput(buffer,headerBuf,true,stream.getSrc(),out,amfTemp,burstBuffer,chunkSize);
	        	outPackets += metaLen;
	    		outStats[4] = outStats[4] + metaLen;
	    		outStats[5] = outStats[5] + 1;
        	}
		}
		return outPackets;
    }	
	
    
    /**
     * Moves past the current item once it has reached its end.
     */
    private final int advanceToNext(OutputStream out, PlaylistNode node)
    {
    	return advanceNode(out, node, true);
    }
    
    /**
     * With isAdvance, closes out the current item's stop log event and then either ends the
     * playlist or prepares the next item; without it, only a pending play stop is sent and the
     * cursor is reset. Does nothing once playlistEnded is set and returns the packets written.
     */
    private final int advanceNode(OutputStream out, PlaylistNode node, boolean isAdvance)
    {
    	int outPackets = 0;

       	String nodeName = node.getName();
       	
    	if (!playlistEnded)
    	{
    	    WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
    		if (!logger.isDebugEnabled())
    			logger = null;
    			
	    	if (isAdvance)
	    	{
		    	// Logs the stop event for the finishing node and clears the flag so no later path
		    	// logs it again.
		    	if (stream.isSendPlayStopLogEvent())
		    	{
		    		setGlobalLogNode(node);
		    		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.startsWith(23 * 51, ""), "", 200, nodeName); 
			        clearGlobalLogNode();
		    		stream.notifyActionStop();
		    		stream.setSendPlayStopLogEvent(false);
		    	}

		        int chunkSize = cursor.getWriteControl().getChunkSize();
		        ensureBufferSize(chunkSize);
		    	
	    		// Example: a three-item list at index 2 moves to 3, which equals the size and ends
	    		// the playlist.
	    		this.playlistIndex++;
	    		if (playlistIndex >= playlist.size())
	    		{
	    			// Absolute playlist timecode, the item's last local timecode plus its offset,
	    			// e.g. 5000 + 10000 = 15000; it stamps the closing zero-length audio packet
	    			// and the status messages.
	    			long tc = cursor.getLastTC()+cursor.getStartTCOffset();
	    			boolean sendPlayStop = pendingPlayStop;
	    			pendingPlayStop = false;

			    	if (logger != null)
			    		logger.debug(FileChunk.startsWith(266 / 63, "")+cursor.getLastTC()+FileChunk.startsWith(10 - 14, "")+tc);
			    	
			    	headerBuf[0] = 8;
		            headerBuf[1] = 0;
		            headerBuf[2] = (int)tc;
		        	outPackets += StreamUtils.directOutput(null, headerBuf, true, stream.getSrc(), out, stream.getRespAMFAudioObj(), burstBuffer, chunkSize);
			    	
			    	// The final stop goes out only when a start was announced and its stop has not
			    	// yet been sent.
			    	if (sendPlayStop)
			    	{
			    		outPackets += stream.sendPlayStatus(out,tc,2,0.0,0.0);
				    	if (logger != null)
				    		logger.debug(Base64.replace("", 16 - 11)+cursor.getLastTC()+Base64.replace("", 34 - 26)+tc);
		    			outPackets += stream.sendPlayStop(out,tc,nodeName);
			    	}
	    			playlistIndex = playlist.size()-1; // set this to the final index since there is no next entry
	    			playlistEnded = true;
	    		}
	    		else
	    		{
	    			// Same absolute timecode as the end case; a zero-length audio packet and
	    			// status 1 mark the transition, and closing the reader with startPlaying set
	    			// makes the next play call open and start the next item with absolute
	    			// timecodes.
	    			long tc = cursor.getLastTC()+cursor.getStartTCOffset();
	    			pendingPlayStop = false;

			    	if (logger != null)
			    		logger.debug(FileChunk.startsWith(15 * 51, "")+cursor.getLastTC()+Base64.replace("", 722 / 134)+tc);

	    			headerBuf[0] = 8;
		            headerBuf[1] = 0;
		            headerBuf[2] = (int)tc & 0xFFFFFFFF;
					outPackets += StreamUtils.directOutput(null, headerBuf, true, stream.getSrc(), out, stream.getRespAMFAudioObj(), burstBuffer, chunkSize);
	    			outPackets += stream.sendPlayStatus(out,tc,1,0.0,0.0);	    			
		    		
		            if (reader != null)
		            	reader.close();
		    		reader = null;
	    			cursor.reset();
	    			cursor.setStartPlaying(true);
	    			cursor.setSendAbsAudioTC(true);
	    			cursor.setSendAbsVideoTC(true);
	    			cursor.setSendAbsBroadcastTC(true);
	    		}
	    	}
	    	else
	    	{
	    		// Non-advancing path: the reader and index are left as they are.
	    		long tc = cursor.getLastTC()+cursor.getStartTCOffset();
    			boolean sendPlayStop = pendingPlayStop;
    			pendingPlayStop = false;
    			if (sendPlayStop)
    			{
     	    		if (logger != null)
     	    			logger.debug(FileChunk.startsWith(20 + 82, "")+cursor.getLastTC()+FileChunk.startsWith(106 - 56, "")+tc);
    				outPackets += stream.sendPlayStop(out,tc,nodeName);
    			}
	    		cursor.reset();
	    	}
    	}
    	
    	return outPackets;
    }	

    /**
     * Creates a reader without opening it, so callers open it themselves and handle a failed open
     * there.
     */
    private final IMediaReader createReader(PlaylistNode node)
    {
    	return openReader(node, false);
    }

    /**
     * Picks a reader by the lower-cased extension and initializes it with the application's
     * storage path and the node name; returns null when the factory yields none. With open true
     * the file is opened as well.
     */
    private final IMediaReader openReader(PlaylistNode node, boolean open)
    {
    	String streamExt = node.getStreamExt().toLowerCase();
    		
		IMediaReader newReader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), streamExt);
		if (newReader != null)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			String streamsDir = appInstance.getStreamStoragePath();
			newReader.init(appInstance, stream, node.getStreamExt(), streamsDir, node.getName());
			if (open)
				newReader.open(streamsDir, node.getName());
		}
		
		return newReader;
		
    }
    
	/**
	 * Computes and caches the item's start and stop timecodes on the node, each only while not yet
	 * valid, using a temporary reader that is closed afterwards. Start is the mode 1 seek result
	 * for playStart, or 0; stop is the mode 4 seek result for playStart + playLen, or the file
	 * duration when playLen is not positive. Example: playStart 2000 and playLen 5000 seek to 2000
	 * and 7000, and if both land exactly the duration is 5000; a negative difference yields 0.
	 */
	private final long getNodeDuration(PlaylistNode node)
	{
		IMediaReader pReader = null;

		if (!node.isStartTCValid())
		{
			long startTC = 0;

			if (node.getPlayStart() > 0)
			{
		    	startTC = Math.round(node.getPlayStart());
				if (pReader == null)
					pReader = openReader(node, true);
		    	PlaylistSeekResult seekResult = pReader.seek(startTC, 1);
		    	if (seekResult != null)
		    		startTC = seekResult.getResultTimecode();
			    if (pReader != null)
			    	pReader.close();
				pReader = null;
			}
			
			node.setStartTC(startTC);
		}

		if (!node.isStopTCValid())
		{
			long stopTC = 0;
			
			if (node.getPlayLen() > 0)
			{
				long startTC = 0;

				if (node.getPlayStart() > 0)
				{
					startTC = Math.round(node.getPlayStart());
				}
		    	stopTC = startTC+Math.round(node.getPlayLen());
				if (pReader == null)
					pReader = openReader(node, true);
		    	PlaylistSeekResult seekResult = pReader.seek(stopTC, 4);
		    	if (seekResult != null)
		    		stopTC = seekResult.getResultTimecode();
			    if (pReader != null)
			    	pReader.close();
				pReader = null;
			}
			else
			{
				stream.getStreams().getAppInstance().getStreamStoragePath();
				
				if (pReader == null)
					pReader = openReader(node, true);
				
				stopTC = pReader.getDuration();
				
		        if (pReader != null)
		        	pReader.close();
				pReader = null;
			}

			node.setStopTC(stopTC);
		}
		
		long nodeDuration = node.getStopTC() - node.getStartTC();
		if (nodeDuration < 0)
			nodeDuration = 0;
		return nodeDuration;
	}

	/**
	 * Offset that maps local timecodes of the item at index onto one continuous playlist timeline:
	 * the summed durations of earlier items minus this item's start timecode. Example: earlier
	 * durations 10000 and 8000 with a start of 3000 give 15000, so local timecode 3000 becomes
	 * 18000. The item's start timecode must already be set, because it is read here without being
	 * computed.
	 */
	public long getNodeOffset(Playlist playlist, int index)
	{
		long offset = 0;
		for(int i=0;i<index;i++)
		{
			offset += getNodeDuration(this.playlist.get(i));
		}
		offset -= this.playlist.get(index).getStartTC();
		return offset;

	}

    /**
     * Creates a tracker only when none exists yet, so the first call within a play call fixes
     * startsPlayback.
     */
    private final PlaylistTracker getOrCreateTracker(PlaylistTracker tracker, boolean startsPlayback)
    {
    	if (tracker == null)
    	{
    		tracker = new PlaylistTracker();
    		tracker.startsPlayback = startsPlayback;
    	}
		return tracker;
    }    

    /**
     * Counts start records whose ids are at or above the one the client's write listener last
     * reported, walking from the record after the newest one towards older ids. With no reported
     * record the bound stays -1 and every start record in the chain counts; errors are logged and
     * the count so far is returned.
     */
    private final int countPendingTrackers(IMediaStream stream)
    {
    	int count = 0;
    	try
    	{
	    	long lastTCAcked = -1;
	    	if (stream != null)
	    	{
	    		// Key combining a fixed prefix with the stream source, so records of different
	    		// streams on one client are kept apart.
	    		String trackerKey = Base64.replace("", 522 / 130)+stream.getSrc();
	    		Client client = (Client)stream.getClient();
	    		if (client != null)
	    		{
				    ClientWriteListener writeListener = client.getWriteListener();
				    if (writeListener != null)
				    {
				    	ClientResponseTracker tracker = writeListener.getLastTracker();
				    	if (tracker != null)
				    	{
				    		PlaylistTracker plTracker = (PlaylistTracker)tracker.getInfo(trackerKey);
				    		if (plTracker != null)
				    		{
				    			lastTCAcked = plTracker.trackerId;
				    		}
				    	}
				    }
	    		}
	    	}
	    	if (lastTracker != null)
	    	{
	    		PlaylistTracker tracker = lastTracker.next;
	    		// Ids fall along the chain, so the walk stops at the first record older than the
	    		// reported one.
	    		while(tracker != null && tracker.trackerId >= lastTCAcked)
	    		{
		    		if (tracker.startsPlayback)
		    			count++;
		    		tracker = tracker.next;
	    		}
	    	}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.replace("", 63 * 25)+e.toString());
    	}
    	return count;
    }
    
	/**
	 * One step of playback for the stream. On a start it opens the reader, applies a pending
	 * switch, sends the notices, the absolute-timecode audio hint and metadata, and fills the
	 * first buffer; otherwise it writes the next paced slice, whose limit depends on elapsed time
	 * and measured lag. Reaching an item's end advances the playlist, and a call that wrote
	 * packets is recorded as a new tracker. Returns the packets written: 0 for a missing or empty
	 * playlist, after shutdown, or when the cursor asks to break.
	 */
	public int play(IMediaStream mediaStream, OutputStream out, AMFObj amfTemp, AMFObj amfVideoTemp, AMFObj amfMetaTemp, long[] outStats)
	{
		int outPackets = 0;
		if (playlist == null)
			return 0;
		if (playlist.size() <= 0)
			return 0;

		WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		synchronized (stream)
		{
			if (cursor.isBreakLoop() || !active)
				return 0;
			// enterReader runs only after these checks pass, so the early returns above need no
			// matching leaveReader.
			cursor.enterReader();
		}
			
        // The stream's client must be a Client; its send chunk size sets the chunk size for this
        // call's writes.
        Client client = (Client)mediaStream.getClient();
		cursor.getWriteControl().setChunkSize(client.getSendChunkSize());
        
		int videoFilter = -1;
		long bufferLag = -1;
		long lastTCNext = -1;
		long sendSeqCount = -1;
		PlaylistTracker tracker = null;
		PlaylistReaderWriteResults writeResults = null;
        
	    ClientWriteListener writeListener = client.getWriteListener();
	    
	    // Key under which this stream's trackers are attached to the client's pending write and
	    // read back from its last reported write.
	    String trackerKey = FileChunk.startsWith(228 / 42, "")+mediaStream.getSrc();
        
        PlaylistNode node = playlist.get(playlistIndex);
        // breaking out of this block still releases the reader and records the tracker
        playBlock:
        {
        if (node != null)  
        {
	        // The reader is created here on demand and opened under the stream lock below, after
	        // checking again that playback was not stopped meanwhile.
	        if (reader == null)
	        	reader = createReader(node);
	    	
		    if (reader != null)
			{
				// Open file
				if (!reader.isOpen())
				{
					synchronized (stream)
					{
						if (cursor.isBreakLoop() || !active)
							break playBlock;
	
						// Resetting the cursor before opening and setting startPlaying makes this
						// call perform a full start of the item.
						cursor.reset();
						String streamsDir = stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							reader.open(streamsDir, node.getName());
							cursor.setStartPlaying(true);
							// Stream-not-found is reported at most once per node, guarded by the
							// node's flag.
							if (!reader.isOpen() && !node.isSentStreamNotFound())
							{
								outPackets += stream.sendStreamNotFound(node.getName());
								node.setSentStreamNotFound(true);
							}
						}
						catch(Exception e)
						{
					    	WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(FileChunk.startsWith(182 / 40, "")+streamsDir+ ""+node.getName()+Base64.replace("", 55 - 63)+e.toString());
							e.printStackTrace();
						}
						// A reader that did not open makes the player move on to the next item
						// instead of retrying this one.
						if (!reader.isOpen())
						{
							outPackets += advanceToNext(out, node);
							break playBlock;
						}
					}
				}
	
				PlaylistWriteControl writeControl = cursor.getWriteControl();
				writeControl.reset();

				writeResults = cursor.getWriteResults();
				

				FastPlaySettings fastPlaySettings = stream.getFastPlaySettings();
				boolean isFastPlay = fastPlaySettings != null;
				// Only playReset values above 1 count as a reset for writePackets.
				boolean playReset = node.getPlayReset() > 1;
				boolean isRTMPE = stream.getClient().getProtocol() == 1;
			
				// Burst support is evaluated on the first call that reaches an open reader and
				// then kept.
				if (burstChecked){
					if (burstEnabled)
						burstActive = isBurstCapable(stream);
					burstChecked = false;
				}
				
				// getAndSet takes the request atomically, so a concurrent switchName either lands
				// before and is handled now, or after and waits for the next call.
				PlaylistSwitch ps = pendingSwitch.getAndSet(null);
				if (ps != null)
				{
					IMediaReader newReader = null;

					PlaylistNode newNode = new PlaylistNode();
					newNode.setName(ps.name);
					newNode.setStreamExt(ps.streamExt);
					
					newReader = openReader(newNode, true);
					if (newReader != null)
					{

						long lastAudioTC = cursor.getLastTC();
						long lastVideoTC = cursor.getLastVideoTC();

						boolean ok = true;
						// Nothing played yet: the new reader simply replaces the old one under the
						// same node, with no seek and no catch-up write.
						if (lastAudioTC <= 0)
						{
							node.setName(ps.name);
							node.setStreamExt(ps.streamExt);
							if (reader != null)				// precautionary close in case of open reader
								reader.close();
							reader = newReader;
							newReader = null;
							ok = false;
						}
						
						// Audio has started but no video yet, so no switch point exists; the
						// request has already been taken, so it is dropped and the new reader is
						// closed below.
						if (lastAudioTC > 0 && lastVideoTC <= 0)	// hold off unless we have started
							ok = false;


						if (ok)
						{
							if (logger != null)
								logger.debug(Base64.replace("", 463 / 75)+lastVideoTC);
							// Looks for where the new stream's video can join, relative to the
							// last video timecode sent, using video seek mode 2.
							PlaylistSeekResult seekResult = newReader.seek(lastVideoTC, 2);
							if (seekResult != null)
							{
								IMediaReaderStreamPosition streamPos = seekResult.getVideoStreamPos();
								if (streamPos != null)
								{
									long newVideoTC = seekResult.getResultVideoTimecode();
									
									if (logger != null)
										logger.debug(Base64.replace("", 36 - -45)+lastVideoTC+""+newVideoTC);
									
									writeControl.setMaxTC(newVideoTC);
									// Writes the old reader up to the new stream's video timecode
									// so both streams meet at the same point before the readers
									// are swapped.
									outPackets += reader.writePackets(mediaStream, out, amfTemp, amfVideoTemp, amfMetaTemp, cursor, writeControl, writeResults, outStats, fastPlaySettings, playReset);
									
									cursor.incSendSeqCount();
									if (writeControl.getVideoFilter() != 7)
										cursor.setWaitForKeyFrame(true);
									if (cursor.isDelayedFillBuffer())
										cursor.setDelayedFillBuffer(false);
									
									if (logger != null)
										logger.debug(Base64.replace("", -17 - -64));
									
									// switch here
									node.setName(ps.name);
									node.setStreamExt(ps.streamExt);
									if (reader != null)
										reader.close();
									reader = newReader;
									newReader = null;
									reader.setStreamPosition(streamPos);
						    		
									// Tells the client about the switch, giving the new stream's
									// name and the video timecode where it joins.
									stream.sendVODPlaySwitch(out, ps.name, newVideoTC);
					    			cursor.resetSampleDesc();
					    			
								}
							}
						}
					}
					// A reader still held here means the switch did not happen, so it is closed to
					// avoid leaving its file open.
					if (newReader != null){
						newReader.close();
					}
					newReader = null;
				}
				
				boolean sentBuffer = false;
				boolean fillBuffer = false;
				boolean zeroLength = false;
				IMediaReaderStreamPosition seekVideoStreamPos = null;
				// Start path, run once after an open, seek, unpause, startPlay or advance; it
				// holds the stream lock so a concurrent seek cannot change the cursor partway
				// through.
				if (cursor.isStartPlaying())
				{
					synchronized (stream)
					{
						if (cursor.isBreakLoop() || !active)
							break playBlock;
						cursor.setFastPlaySettings(fastPlaySettings);
						
						// A reset flagged by reset(true) is announced before the item starts
						// again.
						if (cursor.isPlaylistReset())
						{
							outPackets += stream.sendPlayReset(out, node.getName());
							cursor.setPlaylistReset(false);
						}
						
						long startTC = 0;
			    		long nsStartTC = -1;
			    		
			    		int seekTypeVal = cursor.getSeekType();
			    		switch(seekTypeVal)
			    		{
				    		// A plain start seeks to playStart when playStart is positive or the
				    		// node's duration is 0; otherwise startTC stays 0 and the reader plays
				    		// from where it is.
				    		case SEEKTYPE_NONE:
				    		{
					    		// determine startTC
				        		if (node.getPlayStart() > 0 || node.getDuration() == 0)
				        		{
				            		// Rounded to whole milliseconds, e.g. 2500.6 becomes 2501.
				            		startTC = Math.round(node.getPlayStart());
				            		
				            		long now1 = System.currentTimeMillis();
				            		PlaylistSeekResult seekResult = reader.seek(startTC, 1);
				            		long now2 = System.currentTimeMillis();
				            		// A failed seek falls back to the file's beginning.
				            		if (seekResult == null)
				            		{
				            			startTC = 0;
				            			reader.rewind();
				            		}
				            		else
				            		{
										// Target 1 starts at the video position when it is valid
										// and at the general position otherwise, keeping the video
										// position for a generated keyframe only when playLen is
										// 0. Targets 3 and 4 start at the general position and
										// keep the video position. Any other target keeps the
										// requested startTC without moving the reader.
										switch(cursor.getSeekTarget())
										{
											case 1:
											{
												IMediaReaderStreamPosition videoStreamPos = seekResult.getVideoStreamPos();
												if (videoStreamPos == null || !videoStreamPos.isValid())
												{
													startTC = seekResult.getResultTimecode();
													reader.setStreamPosition(seekResult.getStreamPos());
												}
												else
												{
													startTC = seekResult.getResultVideoTimecode();
													reader.setStreamPosition(seekResult.getVideoStreamPos());
												}
												seekVideoStreamPos = null;
												if (node.getPlayLen() == 0)
													seekVideoStreamPos = videoStreamPos;
												break;
											}

											case 3:
												startTC = seekResult.getResultTimecode();
												seekVideoStreamPos = seekResult.getVideoStreamPos();
												reader.setStreamPosition(seekResult.getStreamPos());
												break;

											case 4:
												startTC = seekResult.getResultTimecode();
												seekVideoStreamPos = seekResult.getVideoStreamPos();
												reader.setStreamPosition(seekResult.getStreamPos());
												break;

											default:
												break;
										}
				            		}
				            		if (logger != null)
				            			logger.debug(FileChunk.startsWith(94 + 106, "")+(now2-now1)+Base64.replace("", 59 - -56)+startTC);
				            		cursor.setSeekReqLocation(startTC);
				            		cursor.setSeekResLocation(startTC);
				        		}
				        		// Keeps the absolute start non-negative: with an offset of -3000
				        		// and startTC 1000 the sum is -2000, so startTC becomes 3000 and
				        		// the absolute start 0.
				        		if (startTC+cursor.getStartTCOffset() < 0)
				        		{
				        			startTC = -cursor.getStartTCOffset();
				        		}
				        		
				        		cursor.setFillBuffer(true);
				        		node.setStartTC(startTC);
				        		// -1 means no end limit; only a positive playLen sets one, from a
				        		// mode 4 seek to playStart + playLen.
				        		cursor.setEndTC(-1);
				        		if (node.getPlayLen() > 0)
				        		{
				        			long stopTC = 0;
		
									if (node.getPlayStart() > 0)
									{
										stopTC = Math.round(node.getPlayStart());
									}
		
							    	stopTC = stopTC+Math.round(node.getPlayLen());
							    	PlaylistSeekResult seekResult = reader.seek(stopTC, 4);
							    	if (seekResult != null)
							    		stopTC = seekResult.getResultTimecode();
								    cursor.setEndTC(stopTC);
								    node.setStopTC(stopTC);
		
				        		}
				        		else if (node.getPlayLen() == 0)
				        		{
				        			// zero-length item: only the start frame is sent, then playback stops
				        			zeroLength = true;
				        		}
								cursor.setSendAbsVideoTC(true);
								cursor.setSendAbsBroadcastTC(true);
								cursor.setSendAbsAudioTC(true);
				    	    	// The offset is set after startTC is final, so the absolute
				    	    	// timecodes below reflect this item's place in the playlist.
				    	    	cursor.setStartTCOffset(getNodeOffset(playlist, playlistIndex));
				    	    	if (fastPlaySettings != null)
				    	    	{
				    	    		fastPlaySettings.setStartTC(startTC);
				    	    		fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
				    	    	}
				        		// A play stop still owed for the previous item is sent and logged
				        		// before this item is announced.
				        		if (pendingPlayStop)
			        			{
				        			PlaylistNode lastNode = cursor.getNode();
				        			if (lastNode != null)
				        			{
				        				outPackets += stream.sendPlayStop(out, -1, lastNode.getName());
			    		        		setGlobalLogNode(lastNode);
			    		        		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, FileChunk.startsWith(48 + 84, ""), "", 200, lastNode.getName()); 
			    				        clearGlobalLogNode();
			    		        		mediaStream.notifyActionStop();
				        			}
		        					pendingPlayStop = false;
			        			}
				        		long tc = startTC;
				        		tc = tc+cursor.getStartTCOffset();
			        			// The start notice carries the absolute start timecode and whether
			        			// an earlier stream preceded it; pendingPlayStop then records that
			        			// this item's stop is owed.
			        			outPackets += stream.sendPlayStart(out,node.getName(),!cursor.isFirstStream(),tc,cursor.getSeekTypes());
			        			pendingPlayStop = true;
				        		
				    	    	break; // SEEKTYPE_NONE
				    		}	

				    		case SEEKTYPE_SEEK:
				    		{
				    	    	// seekInternal stored the resolved position; negatives clamp to 0
				    	    	// and then to a non-negative absolute start, as in the plain
				    	    	// start.
				    	    	startTC = cursor.getSeekResLocation();
				    	    	seekVideoStreamPos = cursor.getSeekVideoStreamPos();
				    	    	
				    	    	if (startTC < 0)
				    	    		startTC = 0;
				        		if (startTC+cursor.getStartTCOffset() < 0)
				        		{
				        			startTC = -cursor.getStartTCOffset();
				        		}
				        		
				        		long tc = startTC;
				        		
				    	    	tc = tc+cursor.getStartTCOffset();
				    	    	if (fastPlaySettings != null)
				    	    	{
				    	    		fastPlaySettings.setStartTC(startTC);
				    	    		fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
				    	    	}
				    	    	outPackets += stream.sendPlaySeek(out,cursor.getSeekReqLocation(),tc,node.getName(),cursor.getSeekTypes());
			        			pendingPlayStop = true;
				    	    	break; // SEEKTYPE_SEEK
				    		}

				    		case SEEKTYPE_UNPAUSE:
				    		{
				    	    	startTC = cursor.getSeekResLocation();
				    	    	seekVideoStreamPos = cursor.getSeekVideoStreamPos();
				    	    	
				    	    	if (startTC < 0)
				    	    		startTC = 0;
				        		if (startTC+cursor.getStartTCOffset() < 0)
				        		{
				        			startTC = -cursor.getStartTCOffset();
				        		}
				    	    	long tc = startTC;
				    	    	tc = tc+cursor.getStartTCOffset();
				    	    	if (fastPlaySettings != null)
				    	    	{
				    	    		fastPlaySettings.setStartTC(startTC);
				    	    		fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
				    	    	}
				    	    	outPackets += stream.sendUnpauseNotify(out, tc, node.getName(), cursor.getSeekTypes());
			        			pendingPlayStop = true;
				    	    	break; // SEEKTYPE_UNPAUSE
				    		}

				    		default:
				    			break;
			    		}
			    		// The play is logged and notified only when the kinds collected since the
			    		// last start include a plain start, or when none were collected, so a bare
			    		// seek or unpause is not logged as a new play.
			    		List<Integer> seekTypes = cursor.getSeekTypes();
			    		if (seekTypes.size() == 0 || seekTypes.contains(new Integer(SEEKTYPE_NONE)))
			    		{
				    		mediaStream.notifyActionPlay(node.getName(), node.getPlayStart(), node.getPlayLen(), node.getPlayReset());
				    		mediaStream.setSendPlayStopLogEvent(true);
				    		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(-63 - 23, ""),new Long(startTC));
				    		setGlobalLogNode(node);
				    		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, Base64.replace("", 11 - -26), "", 200, node.getName());
					        clearGlobalLogNode();
			    		}
						
						// send the start buffer time and start streaming if appropriate
						if (!client.isConnected())
							break playBlock;
							
						// Pacing values are restored at every start; a buffer time of 0 or less
						// switches to fixed values of 1000, 1000 and 500 ms.
						bufferTimeFloor = startBufferTime;
						bufferTimeMin = minPlayTime;
						bufferTimeCap = maxLagTime;
						if (getBufferTime() <= 0)
						{
							bufferTimeFloor = 1000;
							bufferTimeMin = 1000;
							bufferTimeCap = 500;
							WMSLoggerFactory.getLogger(ModuleCore.class).debug(FileChunk.startsWith(155 / 50, ""));
						}
						
						// All per-start cursor state is reset, so timecodes, packet counts, codec
						// configurations and the send sequence count begin at this item's start.
						cursor.setLastAudioWasZero(false);
						cursor.resetPacketCounts();

						cursor.setNode(node);							

						cursor.setLastAudioTC(startTC);
			            cursor.setLastVideoTC(startTC);
			            cursor.setLastBroadcastTC(startTC);
			            cursor.setLastVideoFastTC(startTC);
			            cursor.setLastTC(startTC);
			            cursor.setStartTC(startTC);
						cursor.setFirstStream(false);
						
						cursor.setSeekType(SEEKTYPE_NONE);
						cursor.clearSeekTypes();
						
						cursor.setDelayedFillBuffer(false);
						cursor.setWaitForKeyFrame(false);
						cursor.setForceVideoTC(-1);
						
						cursor.setLastSendBufferTime(0);
						cursor.setSendSeqCount(0);
						cursor.setAudioSampleDesc(-1);
						cursor.setVideoSampleDesc(-1);
						
						cursor.setLastAudioCodecConfig(null);
						cursor.setLastVideoCodecConfig(null);
						playlistEnded = false;
						
						// The start creates this call's tracker with startsPlayback set, and its
						// id becomes the boundary used to measure lag.
						tracker = getOrCreateTracker(tracker, true);
						lastTrackerTC = tracker.trackerId;
						reader.startPlayback();
						
						if (cursor.isSendAbsAudioTC())
						{
							// fast stream hint
							if (!isFastPlay && stream.isReceiveAudio())
							{
								int chunkSize = cursor.getWriteControl().getChunkSize();
								ensureBufferSize(chunkSize);
						        headerBuf[0] = 8;
						        headerBuf[1] = 0;
						        // The hint carries the absolute timecode, clamped at 0, so the
						        // client's audio timeline starts at the item's place in the
						        // playlist; it counts as one audio packet.
						        headerBuf[2] = (int)startTC & 0xFFFFFFFF;
						        headerBuf[2] += cursor.getStartTCOffset();
						        if (headerBuf[2] < 0)
						        	headerBuf[2] = 0;
								outPackets += StreamUtils.directOutput(null, headerBuf, true, mediaStream.getSrc(), out, amfTemp, burstBuffer, chunkSize);
								writeResults.incAudioPackets();
							}
							cursor.setLastAudioTC(startTC);
							cursor.setSendAbsAudioTC(false);
						}
						
						if (!isFastPlay)
						{
							// send the metadata again as needed
							long metaTC = startTC+cursor.getStartTCOffset();
							if (metaTC < 0)
								metaTC = 0;
							
							outPackets += sendMetadata(out,outStats,amfMetaTemp,metaTC);
						}
						
						// The buffer time sent is the requested one, capped by the client's
						// maximum when that maximum is positive; it is stored for this write's
						// tracker.
						int nextSendBufferTime = 0;
						synchronized (this.bufferLock)
						{
							nextSendBufferTime = this.getBufferTime();
							int maxBufferTime = client.getMaximumSetBufferTime();
							if (maxBufferTime > 0)
							{
								if (nextSendBufferTime > maxBufferTime)
									nextSendBufferTime = maxBufferTime;
							}
							cursor.setLastSendBufferTime(nextSendBufferTime);
						}
						
						if (cursor.isFillBuffer())
						{
					    	writeControl.setVideoFilter(7);        		// turn off all filtering while we fill the buffer
					    	writeControl.setAudioFilter(false);
					    	if (stream.isPlaying() && !zeroLength)
					    	{
						    	// Fill limit is startTC plus the larger of buffer time and floor,
						    	// kept below endTC and within maxTimecode. Example: startTC 10000,
						    	// buffer 3000 and floor 2000 give 13000, and with endTC 12000 it
						    	// becomes 11999.
						    	long maxTCLocal = startTC + Math.max(nextSendBufferTime,bufferTimeFloor);
								if (cursor.getEndTC() >= 0 && maxTCLocal > cursor.getEndTC())
								{
									maxTCLocal = cursor.getEndTC();
									if (maxTCLocal > 0)
										maxTCLocal --;
								}
								if (maxTCLocal > startTC + this.maxTimecode)
									maxTCLocal = startTC + this.maxTimecode;
						    	writeControl.setMaxTC(maxTCLocal);     		// set max timecode to buffer time offset
					    	}
					    	else
					    	{
					    		// if paused then send no media, just the metadata and control stuff
					    		writeControl.setMaxTC(0);
					    		writeControl.setSkipAudio(true);
					    	}
					    	
					    	// The fill is postponed to the next paced write, which clears the
					    	// delayed flag, and this call does not count it as a send sequence.
					    	if (seekTypeVal == SEEKTYPE_SEEK && stream.isPlaying())
					    	{
					    		// suppress media when seeking while playing 
					    		writeControl.setMaxTC(0);
					    		writeControl.setSkipAudio(true);
					    		cursor.setDelayedFillBuffer(true); 
					    		((Client)stream.getClient()).setImmediateIdle(true);
					    	}
						}
						fillBuffer = cursor.isFillBuffer();
					}
				}

				boolean burstStarted = false;
				if (fillBuffer)
				{
	    			// The wall-clock time and media timecode recorded here are the baseline that
	    			// paced writes measure elapsed time against.
	    			cursor.setRealStartTC(cursor.getStartTC());
	    			cursor.setRealStartTime(System.currentTimeMillis());
		    		
					videoFilter = writeControl.getVideoFilter();
					bufferLag = 0;
					sendSeqCount = cursor.getSendSeqCount();
					// Limit and position are saved because the generated keyframe is written from
					// the seek's video position with a limit of 0, after which both are restored.
					long saveMaxTC = writeControl.getMaxTC();
					IMediaReaderStreamPosition saveStreamPos = reader.getStreamPosition();
					
					// send a generated keyframe at the seek position before the rest of the buffer
					boolean preFrameOK = false;
					if (seekVideoStreamPos == null ? false : seekVideoStreamPos.isValid())
					{
						if (!burstStarted)
						{
							sendBurstStart(out, mediaStream);
							burstStarted = true;
						}
						reader.setStreamPosition(seekVideoStreamPos);
						writeControl.setMaxTC(0);
						cursor.setForceVideoTC(cursor.getStartTC());
						cursor.setSeekStartStreamPos(saveStreamPos);
						outPackets += reader.writeGeneratedKeyFrame(mediaStream, out, amfTemp, amfVideoTemp, amfMetaTemp, cursor, writeControl, writeResults, outStats, fastPlaySettings, playReset);
						writeControl.setSkipAudio(false);
						cursor.setSeekStartStreamPos(null);
						reader.setStreamPosition(saveStreamPos);
						writeControl.setMaxTC(saveMaxTC);
						// Later video waits for a key frame, except with seek target 4.
						cursor.setWaitForKeyFrame(cursor.getSeekTarget() != 4);
						preFrameOK = true;
					}
					
					// True only when a keyframe was generated and the fill limit is 0 or less, as
					// set for a paused stream, a zero-length item or a seek while playing; then
					// only a zero-length item also gets a zero-length video packet. Every other
					// case writes the buffer normally.
					if (preFrameOK && (!preFrameOK || saveMaxTC <= 0))
					{
						if (preFrameOK && zeroLength)
						{
							if (!burstStarted)
							{
								sendBurstStart(out, mediaStream);
								burstStarted = true;
							}
							outPackets += reader.sendZeroLengthPacket(9, 0, false, mediaStream, out, amfVideoTemp, cursor, writeControl, writeResults, outStats, false);
						}
					}
					else
					{
						if (!burstStarted)
						{
							sendBurstStart(out, mediaStream);
							burstStarted = true;
						}
						outPackets += reader.writePackets(mediaStream, out, amfTemp, amfVideoTemp, amfMetaTemp, cursor, writeControl, writeResults, outStats, fastPlaySettings, playReset);
						writeControl.setSkipAudio(false);
					}
					
					// A delayed fill sent no media, so it does not count as a send sequence.
					if (!cursor.isDelayedFillBuffer())
					{
						cursor.incSendSeqCount();
					}
					sentBuffer = true;
		    	}
				
				if (cursor.isStartPlaying())
				{
					synchronized (stream)
					{
						if (cursor.isBreakLoop() || !active)
							break playBlock;
						
						// finished sending buffer but no media was sent (no audio coming)
						if (sentBuffer && writeResults.getAudioPackets() == 1 && (!stream.isPlaying() || zeroLength))
						{
							// Exactly one audio packet can be just the start hint, so the client
							// may still lack media to sync on.
							int chunkSize = cursor.getWriteControl().getChunkSize();
							ensureBufferSize(chunkSize);
							
							// send an audio packet so the client has something to sync to
							if (!isFastPlay && stream.isReceiveAudio())
							{
								headerBuf[0] = 8;
								headerBuf[1] = 0;
								headerBuf[2] = 0;
								outPackets += StreamUtils.directOutput(null, headerBuf, false, mediaStream.getSrc(), out, amfTemp, burstBuffer, chunkSize);
							}
							// A zero-length video packet follows only when the fill wrote video.
							if (writeResults.getVideoPackets() > 0 && stream.isReceiveVideo())
							{
								outPackets += reader.sendZeroLengthPacket(9, 0, false, mediaStream, out, amfVideoTemp, cursor, writeControl, writeResults, outStats, false);
							}
							// A paused stream also gets control bytes of kind 1.
							if (!stream.isPlaying())
							{
								outPackets += mediaStream.sendControlBytes(1, out);
							}
						}
						
						cursor.setFillBuffer(false);
						cursor.setStartPlaying(false);
						
						// A zero-length item sets playlistEnded instead of advancing, so later
						// items do not play; the stop is logged and, if still owed, status 2 and a
						// play stop are sent.
						if (zeroLength)
						{
			    	    	boolean sendPlayStop = pendingPlayStop;
		        			pendingPlayStop = false;
			        		
							long tc = cursor.getLastTC()+cursor.getStartTCOffset();
							if (mediaStream.isSendPlayStopLogEvent())
							{
								setGlobalLogNode(node);
			    	    		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, FileChunk.startsWith(-40 - 38, ""), "", 200, node.getName()); 
						        clearGlobalLogNode();
			    	    		mediaStream.setSendPlayStopLogEvent(false);
			            		mediaStream.notifyActionStop();
							}
			    	    	if (sendPlayStop)
			    	    	{
			    	    		outPackets += stream.sendPlayStatus(out, tc,2,0.0,0.0);
				    			outPackets += stream.sendPlayStop(out, tc, node.getName());
			    	    	}
							cursor.reset();
							playlistEnded = true;
						}
						
						else if (writeResults.isHitEnd())
						{
							outPackets += advanceToNext(out, node);
						}
					}
				}

				// A call that sent a fill ends its burst here and skips the paced write; the paced
				// path runs only when no buffer went out in this call.
				if (sentBuffer)
				{
					if (burstStarted)
						sendBurstEnd(out, mediaStream);
				}
				else if (!playlistEnded)
				{
	    	    	long tcNext;
	    	    	
        			synchronized (stream)
					{
						if (cursor.isBreakLoop() || !active)
							break playBlock;
						if (!stream.isPlaying())
							break playBlock;

 		        		int nextSendBufferTime = 0;
	    	    		int prevSendBufferTime = 0;
						synchronized (this.bufferLock)
						{
							nextSendBufferTime = this.getBufferTime();
							int maxBufferTime = client.getMaximumSetBufferTime();
							if (maxBufferTime > 0)
							{
								if (nextSendBufferTime > maxBufferTime)
									nextSendBufferTime = maxBufferTime;
							}
							prevSendBufferTime = cursor.getLastSendBufferTime();
							cursor.setLastSendBufferTime(nextSendBufferTime);
						}
				
			    		long tsNow = System.currentTimeMillis();
	 		        	// The look-ahead never drops below the floor, e.g. a 500 ms buffer with a
	 		        	// 2000 ms floor gives 2000.
	 		        	int sendBufferTime = Math.max(bufferTimeFloor, nextSendBufferTime);
						
						// restart the send sequence on a delayed fill or when the buffer time grows
						if (cursor.isDelayedFillBuffer() 
							||
							nextSendBufferTime > prevSendBufferTime)
						{
							// Restarting the count keeps filtering off for the next minSeqCount
							// writes after a delayed fill or a larger buffer request.
							cursor.setSendSeqCount(0);      
						}

			    		// Media owed is the elapsed wall time minus the media already sent past
			    		// the start, plus the look-ahead. Example: 10000 ms elapsed, 9000 ms sent
			    		// and a 3000 ms look-ahead give tcNext 4000 and playbackLag 1000.
			    		long actualTC = tsNow-cursor.getRealStartTime();
			    		long playedTC = cursor.getLastTCAdj() - cursor.getStartTC();
			    		tcNext = actualTC - playedTC + sendBufferTime;
			    		long actualBufferLag = 0;
			    		int bufTime = 0;
			    		int videoFilterTimeBase = 7;
			    		boolean skipAudio = false;
			    		boolean resetStartTime = false;
			    		long playbackLag = tcNext - sendBufferTime;

		                // Lag is measured only when the client's last reported write carries a
		                // record of this stream.
		                ClientResponseTracker responseTracker = writeListener.getLastTracker();

		                if (responseTracker != null)
						{
		                	PlaylistTracker thisTracker = (PlaylistTracker)responseTracker.getInfo(trackerKey);
		                	if (thisTracker != null)
		                	{
    	    					// Walks from the record after the newest towards older ones:
    	    					// bufTime becomes the largest buffer time seen, start records are
    	    					// counted, and the chain is cut after the first record older than
    	    					// the reported one, which keeps it short.
    	    					bufTime = lastTracker.sendBufferTime;
    	    					PlaylistTracker leadTracker = lastTracker.next;
    	    					PlaylistTracker lastLeadTracker = null;
    	    					int pendingCnt = 0;
    	    					// A reported record from before the current start is replaced by
    	    					// that start's own record when the walk reaches it.
    	    					boolean isOldTracker = thisTracker.trackerId < lastTrackerTC;
    	    					while(leadTracker != null)
    	    					{
    	    						if (leadTracker.sendBufferTime > bufTime)
    	    							bufTime = leadTracker.sendBufferTime;
    	    						
    	    	    				if (leadTracker.trackerId < thisTracker.trackerId)
    	    						{
    	    	    					leadTracker.next = null;
    	    	    					break;
    	    						}
    	    						else if (isOldTracker && leadTracker.trackerId == lastTrackerTC)
    	    						{
    	    							lastLeadTracker = leadTracker;
    	    						}
    	    	    						
    	    						if (leadTracker.startsPlayback)
    	    							pendingCnt++;
    	    						leadTracker = leadTracker.next;
    	    					}
    	    					if (lastLeadTracker != null)
    	    						thisTracker = lastLeadTracker;
    	    					
    	    					// Lag is computed only for records of the current playback.
    	    					if (thisTracker.trackerId >= lastTrackerTC)
    	    					{
    	    						// estimate the timecode reached by the current write from the bytes sent
    	    						long sent = responseTracker.getSent();
    	    						long size = responseTracker.getSize();
    	    						// Linear estimate of the timecode reached inside the reported
    	    						// write. Example: firstTC 20000, lastTC 22000 and 500 of 1000
    	    						// bytes sent give 21000.
    	    						long sentTC = thisTracker.firstTC + (thisTracker.lastTC - thisTracker.firstTC) * sent / size;
    	    						// Lag is the media sent beyond that point, less the buffers.
    	    						// Example: newest lastTC 30000, sentTC 21000, bufTime 3000 and
    	    						// bufferTimeMin 2000 give 4000. With default thresholds this
    	    						// skips audio, sets video level 0, and, being above 3000,
    	    						// resets the start time.
    	    						actualBufferLag = lastTracker.lastTC - sentTC - bufTime - bufferTimeMin;
    	    						// Two or more pending starts also force the start time to
    	    						// reset.
    	    						if (pendingCnt >= 2 || actualBufferLag > Math.max(audioFilterThreshold, videoFilterThreshold0))
    	    							resetStartTime = true;
    	    						// Filters engage only after more than one send sequence; video
    	    						// thresholds are tested from the largest down, so the
    	    						// strongest matching level wins.
    	    						if (cursor.getSendSeqCount() > 1)
    	    						{
    	    							if (actualBufferLag > audioFilterThreshold)
    	    								skipAudio = true;
	    	    	    	    	if (actualBufferLag > videoFilterThreshold0)
	    	    	    	    		videoFilterTimeBase = 0;
	    	    	    	    	else if (actualBufferLag > videoFilterThreshold1)
	    	    	    	    		videoFilterTimeBase = 1;
	    	    	    	    	else if (actualBufferLag > videoFilterThreshold3)
	    	    	    	    		videoFilterTimeBase = 3;
    	    						}
    	    					}
			                }
						}
	    	    		if (videoFilterState != videoFilterTimeBase)
	    	    			WMSLoggerFactory.getLogger(PlaylistPlayer.class).debug(Base64.replace("", -2 - 28)+trackerKey+Base64.replace("", 1512 / 228)+videoFilterState+""+videoFilterTimeBase+Base64.replace("", 424 / 106)+actualBufferLag+FileChunk.startsWith(29 + 35, "")+bufTime);       		
						// Filters stay off for fast play, when ignoreSendSeq is set, or before
						// minSeqCount sequences have been sent.
						if (isFastPlay || ignoreSendSeq || cursor.getSendSeqCount() < minSeqCount)
						{
							videoFilterTimeBase = 7;
							skipAudio = false;
						}
						
						// Receive-video FPS values of -2 and -3 lower the level: -2 turns 7 into
						// 3, and -3 turns 7 or 3 into 1 and waits for a key frame; other values
						// leave the level alone.
						int receiveVideoFPS = stream.getReceiveVideoFPS();
			    		if (receiveVideoFPS < -1)
			    		{
			    			if (receiveVideoFPS == -2 && videoFilterTimeBase == 7)
			    			{
			    				videoFilterTimeBase = 3;
			    			}
			    			else if (receiveVideoFPS == -3 && (videoFilterTimeBase == 7 || videoFilterTimeBase == 3))
			    			{
			    				videoFilterTimeBase = 1;
			    				cursor.setWaitForKeyFrame(true);
			    			}
			    		}
        			
						writeControl.setVideoFilter(videoFilterTimeBase);
						writeControl.setAudioFilter(skipAudio);
			    		videoFilterState = videoFilterTimeBase;
						videoFilter = writeControl.getVideoFilter();
						bufferLag = playbackLag;
						sendSeqCount = cursor.getSendSeqCount();
						lastTCNext = tcNext;

						if (cursor.isBreakLoop() || !active)
							break playBlock;
					    if (adjustBuffer)
					    {
					    	// Example: tcNext -1500 with a cap of 1000 means the media already
					    	// sent is that far ahead, so this call writes nothing.
					    	if (tcNext < -bufferTimeCap)
								break playBlock;
					    	// A short look-ahead is raised to bufferTimeMin, so each throttled
					    	// write still carries a minimum slice.
					    	if (tcNext < bufferTimeMin)
							    tcNext = bufferTimeMin;
					    	if (resetStartTime)
					    	{
					    		// Moves the baseline so that tcNext computed at this instant would
					    		// be 0, then skips the write; pacing restarts from the current
					    		// position.
					    		cursor.setRealStartTime(tsNow - playedTC + sendBufferTime);
					    		break playBlock;
					    	}
							// limit max timecode to maxTimecode before seek occurs
							if (tcNext > this.maxTimecode)
								tcNext = this.maxTimecode;
					    }
					    else
					    {
					    	// Without throttling every write reaches a fixed bufferTimeMin past
					    	// the last timecode.
					    	tcNext = bufferTimeMin;
					    }
 		        	}
        			
        			// Example: lastTCAdj 50000 and tcNext 4000 give 54000; with endTC 52000 the
        			// limit becomes 51999 and the item counts as ended after this write.
        			long maxTC = cursor.getLastTCAdj()+tcNext;
					boolean hitEnd = false;
					if (cursor.getEndTC() >= 0 && maxTC > cursor.getEndTC())
					{
						hitEnd = true;
						maxTC = cursor.getEndTC();
						if (maxTC > 0)
							maxTC --;
					}
					writeControl.setMaxTC(maxTC);     		// set max timecode to buffer time offset
					
					if (!burstStarted)
					{
						sendBurstStart(out, mediaStream);
						burstStarted = true;
					}
					// Written between burst markers; each paced write counts one send sequence,
					// and any level other than 7 makes later video wait for a key frame.
					long written = reader.writePackets(mediaStream, out, amfTemp, amfVideoTemp, amfMetaTemp, cursor, writeControl, writeResults, outStats, fastPlaySettings, playReset);
					sendBurstEnd(out, mediaStream);
					outPackets += written;
					cursor.incSendSeqCount();
					
					if (writeControl.getVideoFilter() != 7)
						cursor.setWaitForKeyFrame(true);
					if (cursor.isDelayedFillBuffer())
						cursor.setDelayedFillBuffer(false);

				    synchronized (stream)
					{
				    	if (!cursor.isBreakLoop() && active)
				    	{
					    	if (hitEnd)
					    		writeResults.setHitEnd(true);
					    	
					    	if (writeResults.isHitEnd())
					    	{
				    			// The stop timecode is taken from the last written timecode when
				    			// it was not known, so later offset and seek calculations include
				    			// this item's real length.
				    			if (writeControl.getMaxTC() != 0 && !node.isStopTCValid())
				    			{
				    				// sender reached endTC
				    				node.setStopTC(cursor.getLastTC());
		    					}
				    			outPackets += advanceToNext(out, node);
					    	}
				    	}
					}
				}
			}
    	}
        }
		// Releases what enterReader took; every path after it reaches this, breaks included.
		synchronized (stream)
		{
			cursor.leaveReader();
		}

		if (outPackets > 0 && logger != null)
		{
			String filterLog = ""+Base64.replace("", 51 + 68)+videoFilter;
			filterLog = filterLog+Base64.replace("", 27 * 39)+lastTCNext;
			filterLog = filterLog+Base64.replace("", 2 - -2)+bufferLag+""+videoFilterThreshold3+""+videoFilterThreshold1+""+videoFilterThreshold0+""+audioFilterThreshold+"";
			filterLog = filterLog+Base64.replace("", 19 * 59)+sendSeqCount+""+minSeqCount+"";
			logger.debug(FileChunk.startsWith(3 * 55, "")+outPackets+FileChunk.startsWith(3 * 37, "")+cursor.getLastTC()+FileChunk.startsWith(36 - -34, "")+(cursor.getLastTC()+cursor.getStartTCOffset()));
			logger.debug(filterLog);
		}
    	
		// Only calls that wrote packets are recorded: the tracker is pushed at the head of the
		// chain and attached to the client's pending write under trackerKey, from which later
		// calls read it back through the listener's last tracker.
		if (writeResults != null)
		{
			if (outPackets > 0)
			{
				PlaylistTracker thisTracker = getOrCreateTracker(tracker, false);
				thisTracker.packetCount = outPackets;
				thisTracker.firstTC = writeResults.getFirstTC();
				thisTracker.lastTC = writeResults.getLastTC();
				thisTracker.sendBufferTime = cursor.getLastSendBufferTime();
				thisTracker.next = lastTracker;
				lastTracker = thisTracker;
				writeListener.getPendingTracker().putInfo(trackerKey, thisTracker);
			}
		}
		return outPackets;
	}
	
	/**
	 * Positions the reader for a seek or unpause at playlist time jumpTC and records the result in
	 * the cursor, setting a start with fill so the next play call sends the notice and refills the
	 * buffer. The request is refused when too many starts are pending, and nothing is recorded
	 * when the reader cannot be opened.
	 */
	private final void seekInternal(long jumpTC, int seekType)
	{
    	if (this.playlist == null)
    		return;
    	if (this.playlist.size() <= 0)
    		return;
    	
    	PlaylistNode node = this.playlist.get(playlistIndex);

    	if (node != null)
    	{

	    	synchronized (stream)
			{
    	    	if (seekType == SEEKTYPE_SEEK || seekType == SEEKTYPE_UNPAUSE)
    	    	{
    	    		if (maxConcurrentSends > 0)
    	    		{
	    	    		// Example: with the default limit of 4, five pending starts make the
	    	    		// request be logged and dropped.
	    	    		int runningSends = countPendingTrackers(stream);
	    	    		if (runningSends > maxConcurrentSends)
	    	    		{
	    	    			WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.replace("", 35 * 23)+runningSends+""+maxConcurrentSends+"", stream, FileChunk.startsWith(46 - -33, ""), "", 500, node.getName());
	    	    			return;
	    	    		}
    	    		}
    	    	}
	
	    		long newNodePos = jumpTC;
	    		int playlistSize = playlist.size();
    	    	// A single item uses jumpTC directly as its local position.
    	    	if (playlistSize > 1)
    	    	{
	    	    	long nodePos = 0;
	    	    	
	    	    	int newPlaylistIndex = -1;
	    	    	// Finds the item holding jumpTC on the playlist timeline. Example: durations
	    	    	// 10000, 8000 and 6000 with jumpTC 15000 pick item 1 at local 5000; exactly
	    	    	// 10000 picks item 0, as the test is inclusive; anything beyond the total
	    	    	// lands on the last item, past its length.
	    	    	for (int i=0;i<playlistSize;i++)
	    	    	{
	    	    		long nodeStart = getNodeDuration(playlist.get(i));
	    	    		if (jumpTC <= nodePos+nodeStart || i == playlistSize-1)
	    	    		{
	    	    			newNodePos = jumpTC-nodePos;
	    	    			newPlaylistIndex = i;
	    	    			break;
	    	    		}
	    	    		nodePos += nodeStart;
	    	    	}
	    	    	
	    	    	// Changing items closes the old reader so the new item's file is opened below.
	    	    	if (playlistIndex != newPlaylistIndex)
	    	    	{
	    	    		if (reader != null)
	    	    			reader.close();
	    	    		reader = null;
	    	    		playlistIndex = newPlaylistIndex;
	    	    		node = playlist.get(playlistIndex);
	    	    	}
    	    	}
	    	    
    	    	if (reader == null)
    	    		reader = createReader(node);

    	    	if (reader != null)
    			{
    				// Open file
    				if (!reader.isOpen())
    				{
    					String streamsDir = stream.getStreams().getAppInstance().getStreamStoragePath();
    					try
    					{
    						reader.open(streamsDir, node.getName());
    						cursor.setStartPlaying(true);
    					}
    					catch(Exception e)
    					{
    				    	WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(FileChunk.startsWith(666 / 104, "")+streamsDir+ ""+node.getName()+Base64.replace("", -7 - 32)+e.toString());
    					}
    				}

    	    		if (reader.isOpen())
    	    		{
            	    	cursor.setSeeking(true);
            	    	cursor.setInterruptPlay();
        	    	
    	        		if (!node.isStartTCValid())
    	        		{	
    						getNodeDuration(node);
    	        		}
            	    	
    	        		// Local file timecode: the position within the item plus the item's start
    	        		// timecode, computed first when it is not yet valid.
    	        		long seekReqLoc = newNodePos+node.getStartTC();
    	        		long seekResLoc = seekReqLoc;

    	        		IMediaReaderStreamPosition seekVideoStreamPos = null;
    	    			
    	    			// Unpausing with seek target 1 always seeks with video target 1.
    	    			int videoTarget = cursor.getSeekVideoTarget();
    	    			if (cursor.getSeekTarget() == 1 && seekType == SEEKTYPE_UNPAUSE)
    	    				videoTarget = 1;
    	    			
    	        		PlaylistSeekResult seekResult = reader.seek(seekReqLoc, videoTarget);
    	        		
    	    			// A failed seek rewinds and resolves to 0; otherwise targets map as in
    	    			// play's plain start, except that target 1 keeps the video position
    	    			// whenever it is valid.
    	    			if (seekResult == null)
    	    			{
    	    				seekResLoc = 0;
    	    				reader.rewind();
    	    			}
    	    			else
    	    			{
    	            		switch(cursor.getSeekTarget())
    	            		{
    		            		case 1:
    								boolean hasVideoPos = (seekResult.getVideoStreamPos() == null ? false : seekResult.getVideoStreamPos().isValid());
    								seekVideoStreamPos = null;
    								if (hasVideoPos)
    								{
    									seekResLoc = seekResult.getResultVideoTimecode();
    									reader.setStreamPosition(seekResult.getVideoStreamPos());
    									seekVideoStreamPos = seekResult.getVideoStreamPos();
    								}
    								else
    								{
    									seekResLoc = seekResult.getResultTimecode();
        								reader.setStreamPosition(seekResult.getStreamPos());
    								}
	    							break;
    		            			
    		            		case 3:
	    								seekResLoc = seekResult.getResultTimecode();
	    								seekVideoStreamPos = seekResult.getVideoStreamPos();
	    								reader.setStreamPosition(seekResult.getStreamPos());
    		            				break;
    		            			
    		            		case 4:
    		            			seekResLoc = seekResult.getResultTimecode();
    		    	    			seekVideoStreamPos = seekResult.getVideoStreamPos();
    		            			reader.setStreamPosition(seekResult.getStreamPos());
    		            			break;

    		            		default:
    		            			break;
    	           			}
    	    			}
    	    			
    	    			// The seek kind becomes the current one and is also added to the list
    	    			// collected since the last start.
    	    			cursor.setSeekType(seekType);
    	    			cursor.addSeekType(seekType);
    	            	cursor.setSeekReqLocation(seekReqLoc);
    	            	cursor.setSeekResLocation(seekResLoc);
    	    			cursor.setSeekVideoStreamPos(seekVideoStreamPos);
    					cursor.setSendAbsVideoTC(true);
    					cursor.setSendAbsBroadcastTC(true);
            	    	cursor.setSendAbsAudioTC(true);
    	            	cursor.setStartPlaying(true);
    	            	cursor.setFillBuffer(true);
				
    	        		// End limit is -1 without a positive playLen; otherwise it is the cached
    	        		// stop timecode, or the result of a mode 4 seek when the stop is still -1.
    	        		long nodeEnd = -1;
		        		if (node.getPlayLen() > 0)
		    	        {
							if (node.getStopTC() == -1)
							{
								nodeEnd = 0;
								if (node.getPlayStart() > 0)
									nodeEnd = Math.round(node.getPlayStart());
		
								nodeEnd = nodeEnd+Math.round(node.getPlayLen());
						    	PlaylistSeekResult endSeekResult = reader.seek(nodeEnd, 4);
						    	if (endSeekResult != null)
						    		nodeEnd = endSeekResult.getResultTimecode();
							    node.setStopTC(nodeEnd);
							}
							else
							{
								nodeEnd = node.getStopTC();
							}
		    	        }
		        		cursor.setEndTC(nodeEnd);
    	    	    	cursor.setStartTCOffset(getNodeOffset(playlist, playlistIndex));
				            
				    	cursor.setSeeking(false);
				            	    		
                    	WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(43 * 11, ""),new Long(seekResLoc));
    		    		
    		    		// An unpause re-arms the stop log event and logs one event; a seek logs a
    		    		// different one.
    		    		if (seekType == SEEKTYPE_UNPAUSE)
        				{
    						stream.setSendPlayStopLogEvent(true);
    		    			setGlobalLogNode(node);
    			    		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.replace("", 42 - -6), "", 200, node.getName());
    						clearGlobalLogNode();
    		    		}
    		    		else
    		    		{
    		    			setGlobalLogNode(node);
    			    		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.replace("", 1 + 86), "", 200, node.getName());
    						clearGlobalLogNode();
    		    		}
    				}
    	    	}
	    	}
    	}    	
	}
	
	/**
	 * Seeks to a playlist-wide position in milliseconds.
	 */
	public void seek(long newPosMS)
	{
		seekInternal(newPosMS, SEEKTYPE_SEEK);
	}
	
	public void pauseRaw(int mode, long position)
	{
	}
	
	/**
	 * Mode -1 toggles the current state, mode 1 pauses, and any other mode resumes, e.g. mode 0.
	 * Pausing sends a pause notice and logs it; resuming goes through seekInternal with
	 * SEEKTYPE_UNPAUSE at tc.
	 */
	public void pause(int mode, long tc)
	{
		boolean playing = false;
		synchronized (stream)
		{
	    	if (mode == -1)
	    	{
	    		playing = stream.isPlaying();
	    	}
	    	else
	    	{
	    		playing = (mode == 1);
	    	}
	    	// The playing state flips before the notice or unpause, so the next play call already
	    	// sees it.
	    	stream.setIsPlaying(!playing);
	    	
	    	if (playing)
	    	{
	    		PlaylistNode node = playlist.get(playlistIndex);
	    		stream.sendPauseNotify(tc,node == null ? stream.getName() : node.getName());
    			if (node != null)
    				setGlobalLogNode(node);
	    		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.replace("", 77 + 95), "", 200, node == null ? stream.getName() : node.getName());
    			if (node != null)
    				clearGlobalLogNode();
	    	}
	    	else
	    	{
        		// seekInternal locks the same stream again, which Java monitors allow because they
        		// are reentrant.
        		seekInternal(tc, SEEKTYPE_UNPAUSE);
	    	}
		}
	}
	
	/**
	 * Reports whether there is anything to play.
	 */
	public boolean play()
	{
		return playlist.size() > 0;
	}
	
	/**
	 * Takes effect at the next start or paced write, which read it under bufferLock.
	 */
	public void setBufferTime(int time)
	{
		synchronized(bufferLock)
		{
			bufferTime = time;
		}
	}
	
	/**
	 * Lock-protected read of the value set by setBufferTime.
	 */
	public int getBufferTime()
	{
		return getBufferTime(false);
	}
	
	public int getBufferTime(boolean q)
	{
		int bufferTimeLocal = 0;
    	synchronized (bufferLock)
    	{
			bufferTimeLocal = bufferTime;
    	}
		return bufferTimeLocal;    	
	}
	
	public void interruptPlay()
	{
    	synchronized (stream)
    	{
    		cursor.setInterruptPlay();
    	}
	}
	
	/**
	 * Queues a plain start with a buffer fill. The stream's player must be a MediaStreamFilePlay,
	 * whose throttled flag decides whether writes are paced by wall-clock time.
	 */
	public void startPlay()
	{
		synchronized (stream)
		{
			cursor.setSeekType(SEEKTYPE_NONE);
			cursor.addSeekType(SEEKTYPE_NONE);
			cursor.setStartPlaying(true);
			cursor.setFillBuffer(true);
			adjustBuffer = ((MediaStreamFilePlay)stream.getPlayer()).isThrottled();
		}
	}
	
	public void switchPlay()
	{
	}
	
	
	
	/**
	 * Duration in seconds of the current item, opening its reader if needed; open errors are
	 * ignored and give 0.
	 */
	public double length()
	{
		double len = 0.0;
		PlaylistNode node = playlist.get(playlistIndex);

    	if (node != null)
    	{
	        if (reader == null)
	        	reader = createReader(node);
	    	
		    if (reader != null)
			{
				// Open file
				if (!reader.isOpen())
				{
					synchronized (stream)
					{
						if (cursor.isBreakLoop() || !active)
							return len;
						
						String streamsDir = stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							reader.open(streamsDir, node.getName());
						}
						catch(Exception e)
						{
						}
					}
				}
				if (reader.isOpen())
				{
					stream.getStreams().getAppInstance().getStreamStoragePath();
					len = reader.getDuration()/1000.0;
				}
			}
    	}
    	
    	return len;
		
	}
	
	/**
	 * Reader-reported length of the current item, using the same on-demand open as length; 0 when
	 * the reader cannot be opened.
	 */
	public long size()
	{
		long len = 0;
		PlaylistNode node = playlist.get(playlistIndex);

    	if (node != null)
    	{
	        if (reader == null)
	        	reader = createReader(node);
	    	
		    if (reader != null)
			{
				// Open file
				if (!reader.isOpen())
				{
					synchronized (stream)
					{
						if (cursor.isBreakLoop() || !active)
							return len;
						
						String streamsDir = stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							reader.open(streamsDir, node.getName());
						}
						catch(Exception e)
						{
						}
					}
				}
				if (reader.isOpen())
				{
					stream.getStreams().getAppInstance().getStreamStoragePath();
					len = reader.getLength();
				}
			}
    	}
    	
    	return len;
		
	}
	
	
	/**
	 * Publishes details of the node being logged as global log values: reader path, extension,
	 * length, duration in seconds, the node name and a URI built from the client URI and node
	 * name. The node's query string must be non-null.
	 */
	public void updateLoggingValues()
	{
		PlaylistNode node = getCurrentNode();
		if (node != null)
		{
	        if (reader == null)
	        	reader = createReader(node);
	    	
		    if (reader != null)
			{
				// Open file
				if (!reader.isOpen())
				{
					synchronized (stream)
					{
						if (cursor.isBreakLoop() || !active)
							return;
						
						String streamsDir = stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							reader.open(streamsDir, node.getName());
						}
						catch(Exception e)
						{
						}
					}
				}
				if (reader.isOpen())
				{
					stream.getStreams().getAppInstance().getStreamStoragePath();
					
					WMSLoggerFactory.putGlobalLogValue(Base64.replace("", 752 / 177),reader.getPath());	
					WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(14 - -36, ""),reader.getMediaExtension());
					WMSLoggerFactory.putGlobalLogValue(Base64.replace("", -11 - -57),new Long(reader.getLength()));
					WMSLoggerFactory.putGlobalLogValue(Base64.replace("", 35 * 41),new Double(reader.getDuration()/1000.0));

					WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(657 / 96, ""),node.getName());
					if (WMSLoggerFactory.getGlobalLogValue(Base64.replace("", 497 / 77)) != null)
					{
						WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(1060 / 182, ""),WMSLoggerFactory.getGlobalLogValue(""));
					}
					else
						WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(793 / 242, ""),node.getName());

					// The last timecode is filled in only when no value is present yet, so an
					// existing value is kept.
					if (!WMSLoggerFactory.isGlobalLogValueSet(Base64.replace("", 1 + 79)))
					{
						WMSLoggerFactory.putGlobalLogValue(Base64.replace("", 85 + 51),new Long(cursor.getLastTC()));
					}
					
					String playUri = stream.getClient().getUri() + "" + node.getName();
					WMSLoggerFactory.putGlobalLogValue(Base64.replace("", 25 + 72),playUri);
					
					String queryStr = node.getQueryStr();
					// A non-empty query string is published under two keys and appended to the
					// URI; an empty one removes both keys.
					if (queryStr.length() > 0)
					{
						WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(97 + 29, ""),queryStr);
						WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(23 * 53, ""),queryStr);
						playUri = playUri + "" + queryStr;
					}
					else
					{
						WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(40 + 94, ""));
						WMSLoggerFactory.removeGlobalLogValue(Base64.replace("", 47 * 51));
					}
					WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(100 + 91, ""),playUri);
				}
			}
		}
	}
	
	public int getSeekTarget()
	{
		return cursor.getSeekTarget();
	}
	
	/**
	 * Last-chance close of a reader left open; errors are ignored so the superclass finalizer
	 * still runs.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			if (reader != null)
				reader.close();
			reader = null;
		}
		catch(Exception e){}
		super.finalize();
	}	
	
}
