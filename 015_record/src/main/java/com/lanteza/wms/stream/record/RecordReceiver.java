/*
 * Collects a published stream's audio, video and data packets for recording, where each packet may
 * arrive as several fragments. Each track rebuilds whole packets in its own buffer, turns every
 * packet's absolute timestamp into a delta from that track's previous packet, and queues chunk and
 * delta side by side. flushReadyChunks keeps a running time per track and, once the window from
 * syncPoint spans chunkTime, hands the older packets to a MediaStreamRecordWriter that runs on a
 * single worker thread, keeping newer packets for the next batch. publish() hands over what
 * remains, waits for the writer, stores the duration and resets all state. Some AMF data packets
 * are turned into media-writer metadata instead of being recorded, and codec ids are taken from
 * the first byte of each complete packet.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;
import com.lanteza.wms.stream.live.LiveReceiver;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RecordReceiver {

	/**
	 * Minimum batch span in milliseconds; the span actually used is the larger of this and the
	 * stream's buffer time, so a buffer time of 8000 gives 8000 and one of 2000 gives 5000.
	 */
	public static final int RECORD_CHUNKTIME = 5000;

	IMediaStream		stream 			= null;
	
	/**
	 * Each buffer holds one packet being rebuilt from fragments; it is sized to the packet's total
	 * size by the first fragment and set back to null once the packet is queued or dropped.
	 */
	private ByteBuffer	audioBuffer 	= null;
	private ByteBuffer	videoBuffer 	= null;
	private ByteBuffer	dataBuffer 		= null;

	/**
	 * Complete packets waiting to be handed to the writer; each chunk list stays index-aligned
	 * with its timestamp list, and the data lists also with dataTypes.
	 */
	private List audioChunks 			= new ArrayList();
	private List videoChunks 			= new ArrayList();
	private List dataChunks 			= new ArrayList();
	
	/**
	 * Stored values are deltas from the previous packet on the same track, except the first, which
	 * is that packet's absolute timestamp.
	 */
	private List audioTimestamps 		= new ArrayList();
	private List videoTimestamps 		= new ArrayList();
	private List dataTimestamps 		= new ArrayList();	
	private List dataTypes				= new ArrayList();	
	
	/**
	 * lastXTime is the absolute timestamp of the last complete packet (-1 for none), firstXTime
	 * the first stored delta, and audioTime, videoTime and dataTime the running sums of deltas.
	 */
	private long lastAudioTime			= -1;
	private long lastVideoTime			= -1;
	private long lastDataTime			= -1;
	private long audioTime				= -1;
	private long firstAudioTime			= -1;
	private long videoTime				= -1;
	private long dataTime				= -1;
	private long firstVideoTime			= -1;
	private long firstDataTime			= -1;

	/**
	 * Packets counted per track since the last reset; where a count is zero, that track's times
	 * are replaced by Long.MAX_VALUE in the min comparisons.
	 */
	private int	audioCount = 0;
	private int videoCount = 0;
	private int dataCount = 0;

	/**
	 * syncPoint is the start of the current batch window (-1 until chosen) and moves forward by
	 * chunkTime on each hand-off; baseTime is the earliest first time over the present tracks.
	 */
	private long syncPoint = -1;
	private long baseTime = -1;
	
	/**
	 * firstPublish holds until the first batch is handed over; each adjusted flag records that the
	 * track's first timestamp already had timeOffset taken off, so a track that appears later is
	 * shifted exactly once.
	 */
	private boolean firstPublish = true;
	private boolean audioAdjusted = false;
	private boolean videoAdjusted = false;
	private boolean dataAdjusted = false;
	private long timeOffset = 0; 

	private long duration = 0;
	
	/**
	 * Created lazily and discarded after publish(), so each recording gets a fresh worker.
	 */
	private ThreadPoolExecutor executor = null;
	private MediaStreamRecordWriter writer = null;
	private IMediaWriter mediaWriter = null;
	private boolean recording = true;		// incoming packets are collected for recording
	private boolean publishing = false;		// indicates stream is being published (samples still to come)
	private boolean versionFile = false;
	private boolean waitForVideoKeyFrame = false;
	
	/**
	 * Guards both codec ids, which the packet path writes and the getters and setters read.
	 */
	private Object codecLock = new Object();
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	
	public RecordReceiver(IMediaStream stream)
	{
		this.stream = stream;
	}

	/**
	 * One core thread, a maximum of one thread and an unbounded queue, so writer runs execute one
	 * at a time in submission order.
	 */
	private final ThreadPoolExecutor getExecutor()
	{
		if (executor == null) {
			executor = new ThreadPoolExecutor(1, 1, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
		}
		
		return executor;
	}

	/**
	 * shutdown() lets queued runs finish but refuses new ones; clearing the field makes
	 * getExecutor build a new pool next time.
	 */
	private final void shutdownExecutor()
	{
		if (executor != null)
		{
			try
			{
				executor.shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.startsWith(-57 - 38, "") + e.toString());
			}
		}
		
		executor = null;
	}
	
	/**
	 * Chooses a writer from the vhost's writers by the lowercased stream extension and copies the
	 * version-file and key-frame options; later changes to these fields do not reach a writer that
	 * already exists.
	 */
	private final IMediaWriter createMediaWriter(IMediaStream stream)
	{
		String ext = stream.getExt().toLowerCase();

		IMediaWriter mediaWriter = MediaWriterFactory.getInstance(stream.getStreams().getVHost().getMediaWriters(), ext, stream);
		mediaWriter.setVersionFile(this.versionFile);
		mediaWriter.setWaitForVideoKeyFrame(this.waitForVideoKeyFrame);
		return mediaWriter;
	}

	public void init()
	{
		recording = true;
	}

	/**
	 * publish() leaves recording false, so a new publish after a finished one first clears the old
	 * queues.
	 */
	public void startPublishing()
	{
		if (!recording)
			resetRecord();
		
		recording = true;
		publishing = true;
	}
	
	public void stopPublishing()
	{
	}
	
	/**
	 * Returns queues, counters and sync state to their starting values and drops both writers, so
	 * the next packet opens new ones; partly filled packet buffers, codec ids and duration are
	 * left as they are.
	 */
	public void resetRecord()
	{
		audioChunks = new ArrayList();
		videoChunks = new ArrayList();
		dataChunks = new ArrayList();
		
		audioTimestamps = new ArrayList();
		videoTimestamps = new ArrayList();
		dataTimestamps = new ArrayList();
		dataTypes = new ArrayList();
		
		lastAudioTime			= -1;
		lastVideoTime			= -1;
		lastDataTime			= -1;
		audioTime				= -1;
		firstAudioTime			= -1;
		videoTime				= -1;
		dataTime				= -1;
		firstVideoTime			= -1;
		firstDataTime			= -1;

		audioCount = 0;
		videoCount = 0;
		dataCount = 0;

		syncPoint = -1;
		baseTime = -1;
		
		firstPublish = true;
		
		audioAdjusted = false;
		videoAdjusted = false;
		dataAdjusted = false;
		timeOffset = 0;
		
		mediaWriter = null;
		writer = null;		
	}
	
	/**
	 * Does nothing while a media writer exists; if creating the media writer fails, it stays null
	 * and the next packet tries again.
	 */
	private final void openWriter()
	{
		if (mediaWriter != null)
			return;
		
		try
		{
			mediaWriter = createMediaWriter(stream);
			writer = new MediaStreamRecordWriter(stream, mediaWriter);
			duration = 0;			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.startsWith(-30 - 9, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * A buffer still present here means the previous video packet never completed, so it is thrown
	 * away with a warning.
	 */
	public void startVideoPacket()
	{
		if (this.videoBuffer != null)
		{
			WMSLoggerFactory.getLogger((Class)null).warn(Base64.replace("", 292 / 63));
			this.videoBuffer = null;
		}
	}

	/**
	 * Appends one fragment; the packet is complete when the position reaches totalSize, e.g.
	 * fragments of 128, 128 and 44 bytes for 300 complete on the third call, which supplies the
	 * timestamp.
	 */
	public void addVideoData(byte[] data, int offset, int size, int totalSize, long ts)
	{		
		openWriter();
		try {
			if (this.videoBuffer == null) {
				this.videoBuffer = ByteBuffer.allocate(totalSize);
			}
			
			this.videoBuffer.put(data, offset, size);

			if (this.videoBuffer.position() == totalSize)
			{
				
				if (totalSize > 0) {
					// Video codec id is the low four bits of the first byte, e.g. 0x17 gives 7.
					int vType = ((int) this.videoBuffer.get(0)) & 0xF;
					synchronized(codecLock)
					{
						videoCodecId = vType;
					}
				}
				
				flushVideoBuffer(ts);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.replace("", 99 - 19) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * As with video, an unfinished data packet is thrown away when a new one starts.
	 */
	public void startDataPacket()
	{
		if (this.dataBuffer != null)
		{
			WMSLoggerFactory.getLogger((Class)null).warn(Base64.replace("", 31 * 3));
			this.dataBuffer = null;
		}
	}

	/**
	 * A complete data packet is parsed as AMF; if it holds an object or mixed array under two
	 * fixed names, its entries go to the media writer as metadata and the packet is not recorded.
	 */
	public void addDataData(byte[] data, int offset, int size, int totalSize, long ts)
	{
		openWriter();
		try {
			if (this.dataBuffer == null) {
				this.dataBuffer = ByteBuffer.allocate(totalSize);
			}
			
			this.dataBuffer.put(data, offset, size);

			if (this.dataBuffer.position() == totalSize)
			{
				boolean addData = true;
				try
				{
					// handle metadata here
					this.dataBuffer.flip();					
					// array() returns the whole backing array, which here is exactly totalSize
					// bytes because the buffer was allocated at that size.
					byte[] bytes = this.dataBuffer.array();

					if (bytes != null && bytes.length >0)
					{
						int dataOffset=0;
						// A leading zero byte is skipped before AMF parsing.
						if (bytes[0] == 0)
						{
							dataOffset+=1;
						}
						AMFDataList list = new AMFDataList(bytes, dataOffset, bytes.length-dataOffset);
						// AMF type markers: 2 = string, 3 = object, 8 = mixed array
						if (list.size() >= 3 &&
								list.get(0).getType() == 2 &&
								list.get(1).getType() == 2)
						{
							String dataName = list.getString(0);
							String funName = list.getString(1);
		
							// Only when both names match exactly is the packet diverted; any other
							// AMF content is recorded as data.
							if (dataName.equals(Base64.replace("", 61 * 33)) && funName.equals(Base64.replace("", -29 - 32)))
							{
								addData = false;	
								if (list.get(2).getType() == 3)
								{
									AMFDataObj obj = (AMFDataObj)list.get(2);
									List<String> keys = obj.getKeys();
									for(String key : keys)
									{
										AMFData value = obj.get(key);
										if (mediaWriter != null)
											mediaWriter.putMetaData(key, value);
									}
								}
								else if (list.get(2).getType() == 8)
								{
									AMFDataMixedArray array = (AMFDataMixedArray)list.get(2);
									List<String> keys = array.getKeys();
									for(String key : keys)
									{
										AMFData value = array.get(key);
										if (mediaWriter != null)
											mediaWriter.putMetaData(key, value);
									}
								}
							}
						}
					}
				}
				catch(Exception e)
				{
					// A parse failure is logged and leaves addData true, so the packet is still
					// recorded as ordinary data.
					WMSLoggerFactory.getLogger(LiveReceiver.class).warn(FileChunk.startsWith(615 / 167, "") + e.toString());
				}
				
				// Each recorded data chunk is tagged with the stream's current data type.
				if (addData)
					flushDataBuffer(ts, stream.getDataType());
				else
					dataBuffer = null;
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.startsWith(941 / 140, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Drops an audio packet that never completed before a new one starts.
	 */
	public void startAudioPacket()
	{
		if (this.audioBuffer != null)
		{
			WMSLoggerFactory.getLogger((Class)null).warn(FileChunk.startsWith(406 / 115, ""));
			this.audioBuffer = null;
		}
	}

	/**
	 * Empty fragments are skipped; a packet with totalSize 0 completes at once and is flushed
	 * without changing the codec id.
	 */
	public void addAudioData(byte[] data, int offset, int size, int totalSize, long ts)
	{
		openWriter();
		try {
			
			if (this.audioBuffer == null) {
				this.audioBuffer = ByteBuffer.allocate(totalSize);
			}
			
			if (size > 0)
				this.audioBuffer.put(data, offset, size);
			
			if (this.audioBuffer.position() == totalSize)
			{
				if (totalSize > 0) {
					// Audio codec id is the high four bits of the first byte, e.g. 0xAF gives 10.
					int aType = ((int) this.audioBuffer.get(0)>>4) & 0xF;
					synchronized(codecLock)
					{
						audioCodecId = aType;
					}
				}
				
				flushAudioBuffer(ts);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.replace("", 57 - -5) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Timestamps 1000, 1040 and 1080 are stored as 1000, 40, 40; lastVideoTime moves on even when
	 * not recording, so later deltas stay relative to the previous packet.
	 */
	private final void flushVideoBuffer(long ts)
	{		
		boolean first = (this.lastVideoTime == -1);		
		long delta = (first) ? 0 : (ts-this.lastVideoTime);
		if (first) 	delta = ts;		// first delta is relative to 0
		this.lastVideoTime = ts;

		if (recording)
		{
			// Rewinding lets the writer read the chunk from its start.
			this.videoBuffer.rewind();
			this.videoChunks.add(this.videoBuffer);
			this.videoTimestamps.add(new Long(delta));
			
			// The delta is passed in the video slot with -1 in the others, which tells
			// flushReadyChunks which track advanced.
			this.flushReadyChunks(-1l, delta, -1l);
		}
		
		videoBuffer = null;
	}
	
	/**
	 * Same delta scheme as video, with the data type queued alongside.
	 */
	private final void flushDataBuffer(long ts, int dataType)
	{		
		boolean first = (this.lastDataTime == -1);		
		long delta = (first) ? 0 : (ts-this.lastDataTime);
		if (first) 	delta = ts;		// first delta is relative to 0
		this.lastDataTime = ts;

		if (recording)
		{
			this.dataBuffer.rewind();
			this.dataChunks.add(this.dataBuffer);
			this.dataTimestamps.add(new Long(delta));
			this.dataTypes.add(new Integer(dataType));
			
			this.flushReadyChunks(-1l, -1l, delta);			
		}
		
		dataBuffer = null;
	}

	/**
	 * Same delta scheme as video, passed in the audio slot.
	 */
	private final void flushAudioBuffer(long ts)
	{		
		boolean first = (this.lastAudioTime == -1);		
		long delta = (first) ? 0 : (ts-this.lastAudioTime);
		if (first) 	delta = ts;		// first delta is relative to 0
		this.lastAudioTime = ts;

		if (recording)
		{
			this.audioBuffer.rewind();
			this.audioChunks.add(this.audioBuffer);
			this.audioTimestamps.add(new Long(delta));
			
			this.flushReadyChunks(delta, -1, -1l);
		}
		
		audioBuffer = null;
	}


	/**
	 * The first non-negative argument picks the track whose count and running time advance; a
	 * negative delta from a timestamp going backwards matches no branch, so the chunk stays queued
	 * but the running time does not move.
	 */
	private final void flushReadyChunks(long audioTS, long videoTS, long dataTS)
	{
		openWriter();

		int chunkTime = Math.max(RECORD_CHUNKTIME, stream.getBufferTime());
				
		if (audioTS >= 0)
		{
			audioCount++;
			if (this.firstAudioTime == -1) {
				this.firstAudioTime = audioTS;
				this.audioTime = audioTS;
			}
			else
				this.audioTime+=audioTS;
		}
		else if (videoTS >= 0)
		{
			videoCount++;
			if (this.firstVideoTime == -1) {
				this.firstVideoTime = videoTS;
				this.videoTime = videoTS;
			}
			else
				this.videoTime+=videoTS;
		}
		else if (dataTS >= 0)
		{
			dataCount++;
			if (this.firstDataTime == -1) {
				this.firstDataTime = dataTS;
				this.dataTime = dataTS;
			}
			else
				this.dataTime+=dataTS;
		}
		
		// Once all three tracks have packets, the window starts at the earliest of their first
		// times.
		if (syncPoint == -1 && audioCount > 0 && videoCount > 0 && dataCount > 0) {
			syncPoint = Math.min(Math.min(this.firstAudioTime, this.firstVideoTime), this.firstDataTime);
		}
		
		// only the first present track (audio, then video, then data) decides the sync point
		if (syncPoint == -1)
		{
			// Otherwise it waits until the leading track has run past chunkTime, e.g. first audio
			// time 0 and chunkTime 5000 set syncPoint once audioTime passes 5000.
			if (audioCount > 0) {
				if (this.audioTime > this.firstAudioTime+chunkTime)
					syncPoint = this.firstAudioTime;
			}
			else if (videoCount > 0) {
				if (videoTime > this.firstVideoTime+chunkTime)
					syncPoint = this.firstVideoTime;
			}
			else if (dataCount > 0) {
				if (dataTime > this.firstDataTime+chunkTime)
					syncPoint = this.firstDataTime;
			}
		}

		// A batch is handed over only while publishing, when the earlier of the audio and video
		// running times reaches syncPoint+chunkTime; e.g. syncPoint 0, chunkTime 5000 and audio at
		// 5020 with no video qualifies.
		if (publishing && syncPoint >= 0)
		{
			long aPoint = (audioCount > 0) ? this.audioTime : Long.MAX_VALUE;
			long vPoint = (videoCount > 0) ? this.videoTime : Long.MAX_VALUE;
			long dPoint = (dataCount > 0) ? this.dataTime : Long.MAX_VALUE;

			if (Math.min(aPoint, vPoint) >= syncPoint+chunkTime)
			{
				int aSize = audioTimestamps.size();
				int vSize = videoTimestamps.size();
				int dSize = dataTimestamps.size();
				
				// On the first batch, baseTime is fixed and FLVUtils.adjustFirstPacketTCs adjusts
				// the queued first timestamps and returns the offset reused for tracks that appear
				// later.
				if (firstPublish)
				{
					long aTime = (audioCount > 0) ? this.firstAudioTime : Long.MAX_VALUE;
					long vTime = (videoCount > 0) ? this.firstVideoTime : Long.MAX_VALUE;
					long dTime = (dataCount > 0) ? this.firstDataTime : Long.MAX_VALUE;
					baseTime = Math.min(aTime, Math.min(vTime, dTime));
	        		
	        		timeOffset = FLVUtils.adjustFirstPacketTCs(audioTimestamps, videoTimestamps, dataTimestamps);
	        		audioAdjusted = (aSize > 0);
	        		videoAdjusted = (vSize > 0);
	        		dataAdjusted = (dSize > 0);
				}

				// A track that first appears after the first batch has the same offset taken off
				// its first timestamp.
				if (!audioAdjusted && aSize > 0) {
					long ts = (Long)audioTimestamps.get(0);
					audioTimestamps.set(0, new Long(ts-timeOffset));
					audioAdjusted = true;
				}
				
				if (!videoAdjusted && vSize > 0) {
					long ts = (Long)videoTimestamps.get(0);
					videoTimestamps.set(0, new Long(ts-timeOffset));
					videoAdjusted = true;
				}

				if (!dataAdjusted && dSize > 0) {
					long ts = (Long)dataTimestamps.get(0);
					dataTimestamps.set(0, new Long(ts-timeOffset));
					dataAdjusted = true;
				}
				
				// The queued lists become this batch and the fields get new lists, so later
				// packets never go into a list the writer holds.
				List currentAudioChunks = this.audioChunks;
				List currentVideoChunks = this.videoChunks;
				List currentDataChunks = this.dataChunks;
				List currentAudioTimestamps = this.audioTimestamps;
				List currentVideoTimestamps = this.videoTimestamps;
				List currentDataTimestamps = this.dataTimestamps;
				List currentDataTypes = this.dataTypes;

				this.audioChunks = new ArrayList();
				this.videoChunks = new ArrayList();
				this.dataChunks = new ArrayList();
				this.audioTimestamps = new ArrayList();
				this.videoTimestamps = new ArrayList();
				this.dataTimestamps = new ArrayList();
				this.dataTypes = new ArrayList();
				
				ListIterator keepTSI = null;
				ListIterator keepCI = null;
				ListIterator keepAT = null;

				// Walking back from the newest packet, each one whose stored value plus baseTime
				// reaches the window end is moved to the front of the new queue, and the walk
				// stops at the first that does not.
				keepTSI = currentAudioTimestamps.listIterator(currentAudioTimestamps.size());
				keepCI = currentAudioChunks.listIterator(currentAudioChunks.size());
	    		while(keepTSI.hasPrevious() && keepCI.hasPrevious())
	    		{
	    			Object ts = keepTSI.previous();
	    			Object chunk = keepCI.previous();
	    			long t = (Long)ts;
	    			if (baseTime+t >= syncPoint+(long)chunkTime) {
	    				audioTimestamps.add(0, ts);
	    				audioChunks.add(0, chunk);
	    				keepTSI.remove();
	    				keepCI.remove();
	    			}
	    			else
	    				break;
	    		}

				keepTSI = currentVideoTimestamps.listIterator(currentVideoTimestamps.size());
				keepCI = currentVideoChunks.listIterator(currentVideoChunks.size());
	    		while(keepTSI.hasPrevious() && keepCI.hasPrevious())
	    		{
	    			Object ts = keepTSI.previous();
	    			Object chunk = keepCI.previous();
	    			long t = (Long)ts;
	    			if (baseTime+t >= syncPoint+(long)chunkTime) {
	    				videoTimestamps.add(0, ts);
	    				videoChunks.add(0, chunk);
	    				keepTSI.remove();
	    				keepCI.remove();
	    			}
	    			else
	    				break;
	    		}

				// Data walks three aligned lists so type, timestamp and chunk move together.
				keepTSI = currentDataTimestamps.listIterator(currentDataTimestamps.size());
				keepAT = currentDataTypes.listIterator(currentDataTypes.size());
				keepCI = currentDataChunks.listIterator(currentDataChunks.size());
	    		while(keepTSI.hasPrevious() && keepCI.hasPrevious() && keepAT.hasPrevious())
	    		{
	    			Object ts = keepTSI.previous();
	    			Object at = keepAT.previous();
	    			Object chunk = keepCI.previous();
	    			long t = (Long)ts;
	    			if (baseTime+t >= syncPoint+(long)chunkTime) {
	    				dataTimestamps.add(0, ts);
	    				dataTypes.add(0, at);
	    				dataChunks.add(0, chunk);
	    				keepTSI.remove();
	    				keepAT.remove();
	    				keepCI.remove();
	    			}
	    			else
	    				break;
	    		}

				// The batch is added under the writer's monitor, and the writer is submitted only
				// when not already running; the last argument false marks it as not final.
				if (writer != null)
				{
					synchronized (writer)
					{
						writer.add(currentAudioChunks, currentVideoChunks, currentDataChunks, currentAudioTimestamps, currentVideoTimestamps, currentDataTimestamps, currentDataTypes, firstPublish, false);
						
						if (!writer.isRunning())
						{
							writer.setRunning(true);
							getExecutor().execute(writer);
						}
					}
				}
				
				// The window moves forward by one span, e.g. 0 to 5000.
				firstPublish = false;
				syncPoint += (long)chunkTime;
			}
		}		
	}

	/**
	 * Bytes still missing from the packet in progress, e.g. a 300-byte packet with 256 buffered
	 * gives 44; with no buffer it is the full size.
	 */
	public int getAudioMissing(int size)
	{
		if (this.audioBuffer != null) {
			size = size - this.audioBuffer.position();
		}
		
		return size;
	}
	
	public int getVideoMissing(int size)
	{
		if (this.videoBuffer != null) {
			size = size - this.videoBuffer.position();
		}
		
		return size;
	}

	public int getDataMissing(int size)
	{
		if (this.dataBuffer != null) {
			size = size - this.dataBuffer.position();
		}
		
		return size;
	}

	/**
	 * Runs only when recording and at least one packet was counted; it repeats the first-batch
	 * timestamp adjustment in case no batch was handed over yet and sends all remaining queues
	 * with the final flag true.
	 */
	public void publish() {

		try {
			if (recording && (audioCount+videoCount+dataCount) > 0)
			{
				openWriter();
				
				if (writer != null)
				{
					synchronized (this.writer)
					{
						int aSize = audioTimestamps.size();
						int vSize = videoTimestamps.size();
						int dSize = dataTimestamps.size();

						if (firstPublish && (aSize + vSize + dSize) > 0)
						{
							long aTime = (audioCount > 0) ? this.firstAudioTime : Long.MAX_VALUE;
							long vTime = (videoCount > 0) ? this.firstVideoTime : Long.MAX_VALUE;
							long dTime = (dataCount > 0) ? this.firstDataTime : Long.MAX_VALUE;
							baseTime = Math.min(aTime, Math.min(vTime, dTime));
		        		
		        		timeOffset = FLVUtils.adjustFirstPacketTCs(audioTimestamps, videoTimestamps, dataTimestamps);
		        		audioAdjusted = (aSize > 0);
		        		videoAdjusted = (vSize > 0);
		        		dataAdjusted = (dSize > 0);
						}

						if (!audioAdjusted && aSize > 0) {
							long ts = (Long)audioTimestamps.get(0);
							audioTimestamps.set(0, new Long(ts-timeOffset));
							audioAdjusted = true;
						}
						
						if (!videoAdjusted && vSize > 0) {
							long ts = (Long)videoTimestamps.get(0);
							videoTimestamps.set(0, new Long(ts-timeOffset));
							videoAdjusted = true;
						}

						if (!dataAdjusted && dSize > 0) {
							long ts = (Long)dataTimestamps.get(0);
							dataTimestamps.set(0, new Long(ts-timeOffset));
							dataAdjusted = true;
						}
						
						writer.add(this.audioChunks, videoChunks, dataChunks, audioTimestamps, videoTimestamps, dataTimestamps, dataTypes, firstPublish, true);
						
						if (!writer.isRunning())
						{
							writer.setRunning(true);
							getExecutor().execute(writer);
						}
					}
					
					synchronized (writer)
					{
						if (writer.isRunning()) {
							// wait() releases the monitor so the writer thread can finish, and
							// returns only when something calls notify on the writer.
							writer.wait();
						}
					}
						
					// The duration is read only after the writer has been waited for and the
					// executor shut down.
					shutdownExecutor();
	
					duration = writer.getDuration();				
				}
			}
		} catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.replace("", 33 + 22) + e.toString());
			e.printStackTrace();			
		}
		finally
		{
			// Runs whether or not the hand-off succeeded, so the next startPublishing always
			// starts clean.
			recording = false;
			publishing = false;
			this.resetRecord();
		}
	}
	
	/**
	 * Milliseconds, set from the writer at the end of publish() and reset to 0 whenever a writer
	 * is opened.
	 */
	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	/**
	 * Returns early when the global value is absent; when it equals one fixed value, it stores the
	 * file path, its last path segment, the file size (0 if missing) and the duration in seconds,
	 * and otherwise it stores zeros for size and duration.
	 */
	public void updateLoggingValues()
	{
		String globalLogValue = (String)WMSLoggerFactory.getGlobalLogValue(FileChunk.startsWith(20 + 94, ""));

		if (globalLogValue == null)
			return;
		
		if (globalLogValue.equals(FileChunk.startsWith(29 + 103, ""))) {
			File file = stream.getStreamFileForRead();
			String fname = file.getPath();
			WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(15 * 27, ""), fname);
			// The last piece of the split path is used as the file name and is stored only if not
			// empty.
			String[] fnameArr = fname.split(FileChunk.startsWith(302 / 59, ""));
			String fileName = "";
			if (fnameArr.length > 0)
				fileName = fnameArr[fnameArr.length-1];
			if (fileName.length() > 0)
				WMSLoggerFactory.putGlobalLogValue(Base64.replace("", 21 * 11), fileName);
			WMSLoggerFactory.putGlobalLogValue(Base64.replace("", 1190 / 189), new Long(file.exists()?file.length():0));
			WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(5 - -12, ""), new Double(duration/1000.0));
		} else {
			WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(1258 / 234, ""), new Long(0));
			WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(45 * 39, ""), new Double(0.0));
		}
	}

	/**
	 * Duration in seconds, e.g. 12500 ms gives 12.5.
	 */
	public double length()
	{
		return duration/1000.0;
	}
	
	/**
	 * Zero when the stream has no file or the file does not exist.
	 */
	public long size()
	{
		long size = 0;
		File file = stream.getStreamFileForRead();
		if (file != null)
			size = file.exists()?file.length():0;
		
		return size;
	}

	/**
	 * Read only when a media writer is created, so set it before the first packet.
	 */
	public boolean isVersionFile()
	{
		return versionFile;
	}
	
	public void setVersionFile(boolean versionFile)
	{
		this.versionFile = versionFile;
	}
	
	/**
	 * Like versionFile, copied into the media writer only when it is created.
	 */
	public boolean isWaitForVideoKeyFrame()
	{
		return this.waitForVideoKeyFrame;
	}
	
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}
	
	/**
	 * Both codec getters read under codecLock; -1 means no complete packet has been seen yet.
	 */
	public int getVideoCodecId()
	{
		synchronized(this.codecLock)
		{
			return videoCodecId;
		}
	}
	
	public int getAudioCodecId()
	{
		synchronized(this.codecLock)
		{
			return audioCodecId;
		}
	}

	/**
	 * A value set here is replaced by the next complete packet on that track.
	 */
	public void setVideoCodecId(int videoCodecId)
	{
		synchronized(this.codecLock)
		{
			this.videoCodecId = videoCodecId;
		}

	}
	
	public void setAudioCodecId(int audioCodecId)
	{
		synchronized(this.codecLock)
		{
			this.audioCodecId = audioCodecId;
		}

	}}
