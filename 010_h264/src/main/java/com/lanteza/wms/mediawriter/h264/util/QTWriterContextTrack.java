/*
 * Keeps the writing state for one track of a movie. It stores the sample type chosen from the
 * track type, the packets not yet written, and six sample-table builders. It also keeps counters
 * that continue numbering after samples and chunks already present in a file being appended to.
 * addPacket queues the packet, adds its size, sync flag, composition offset and time delta to the
 * tables, and reports its time to the shared context. The context may then call flush, which
 * writes every queued packet as one chunk and records that chunk's offset and sample count. On the
 * last flush, the final sample's delta is added and every table builder is flushed. Timestamps are
 * kept in the track's own timescale and converted to the context's timescale wherever the two
 * meet.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class QTWriterContextTrack
{
	public static final int TRACK_UNKNOWN = -1;
	public static final int TRACK_VIDEO = 0;
	public static final int TRACK_AUDIO = 1;
	public static final int TRACK_DATA = 2;

	public static final int SAMPLE_UNKNOWN = -1;
	public static final int SAMPLE_H264 = 0;
	public static final int SAMPLE_AAC = 1;
	public static final int SAMPLE_MP3 = 2;
	public static final int SAMPLE_AMF0 = 3;
	public static final int SAMPLE_AMF3 = 4;
	
	public static final String DATATYPE_AMF0 = "";
	public static final String DATATYPE_AMF3 = "";
	
	private int width = -1;
	private int height = -1;
	private int trackType = TRACK_UNKNOWN;
	private int sampleType = SAMPLE_H264;
	private QTWriterContext context = null;
	/**
	 * The track's own ticks per second, independent of the context timescale.
	 */
	private long timescale = 90000L;
	private long chunkCount = 0;
	private long audESDSBufferSize = 0;
	private long audESDSMaxRate = 0;
	private long audESDSAvgRate = 0;
	private long sampleCount = 0L;
	/**
	 * A value of -1 means no sample has been added yet.
	 */
	private long lastTimestamp = -1L;
	private long trackDuration = 0L;
	/**
	 * Stays -1 until a second sample gives a difference between timestamps.
	 */
	private long lastSampleDelta = -1L;
	/**
	 * Packets wait here until flush writes them. Only the caller's array reference is kept, so the
	 * bytes must stay unchanged until then.
	 */
	private List<PacketHolder> packets = new ArrayList<PacketHolder>();
	private QTWriterTmpItem trakAtomTmpItem = null;

	/**
	 * These counts come from a file being appended to; new sample numbers and chunk numbers
	 * continue after them.
	 */
	private long appendDuration = -1L;
	private long appendSampleCount = 0L;
	private long appendChunkCount = 0L;
	
	private QTWriterContextTrackCTTS ctts = null;
	private QTWriterContextTrackSTCO stco = null;
	private QTWriterContextTrackSTSC stsc = null;
	private QTWriterContextTrackSTSS stss = null;
	private QTWriterContextTrackSTSZ stsz = null;
	private QTWriterContextTrackSTTS stts = null;

	private List<QTWriterContextTrackCodecConfig> codecConfigs = new ArrayList<QTWriterContextTrackCodecConfig>();
	
	public QTWriterContextTrack(QTWriterContext context, int trackType)
	{
		this.context = context;
		this.trackType = trackType;
		
		// A track type outside the three known ones keeps the default SAMPLE_H264.
		switch(this.trackType)
		{
			case TRACK_VIDEO:
				this.sampleType = SAMPLE_H264;
				break;
			case TRACK_AUDIO:
				this.sampleType = SAMPLE_AAC;
				break;
			case TRACK_DATA:
				this.sampleType = SAMPLE_AMF0;
				break;
		}
		
		ctts = new QTWriterContextTrackCTTS(this);
		stco = new QTWriterContextTrackSTCO(this);
		stsc = new QTWriterContextTrackSTSC(this);
		stss = new QTWriterContextTrackSTSS(this);
		stsz = new QTWriterContextTrackSTSZ(this);
		stts = new QTWriterContextTrackSTTS(this);
	}
	
	public int getCodecConfigCount()
	{
		// Adds up the item counts of all codec configurations rather than counting the
		// configurations themselves.
		int count = 0;
		for(QTWriterContextTrackCodecConfig codecConfig : codecConfigs)
			count += codecConfig.getItemCount();
		
		return count;
	}
	
	public List<QTWriterContextTrackCodecConfig> getCodecConfigs()
	{
		List<QTWriterContextTrackCodecConfig> list = new ArrayList<QTWriterContextTrackCodecConfig>();
		list.addAll(codecConfigs);
		return list;
	}

	public void addCodecConfig(QTWriterContextTrackCodecConfig codecConfig)
	{
		codecConfigs.add(codecConfig);
	}
	
	public QTWriterContextTrackCTTS getCTTS()
	{
		return ctts;
	}
	public QTWriterContextTrackSTCO getSTCO()
	{
		return stco;
	}

	public QTWriterContextTrackSTSC getSTSC()
	{
		return stsc;
	}

	public QTWriterContextTrackSTSS getSTSS()
	{
		return stss;
	}

	public QTWriterContextTrackSTSZ getSTSZ()
	{
		return stsz;
	}

	public QTWriterContextTrackSTTS getSTTS()
	{
		return stts;
	}

	public boolean isVideo()
	{
		return this.trackType == TRACK_VIDEO;
	}
	
	public boolean isAudio()
	{
		return this.trackType == TRACK_AUDIO;
	}
	
	public boolean isData()
	{
		return this.trackType == TRACK_DATA;
	}
	
	public int getTrackType()
	{
		return trackType;
	}

	public void setTrackType(int trackType)
	{
		this.trackType = trackType;
	}

	public QTWriterContext getContext()
	{
		return context;
	}

	public void setContext(QTWriterContext context)
	{
		this.context = context;
	}
	
	public byte[] getOnTimeCoordInfoPacket(double qtpos)
	{
		// If building or serializing the message fails, the error is logged and null is returned.
		byte[] ret = null;
		try
		{
			AMFDataObj parms = new AMFDataObj();
			parms.put(Base64.replace("",	258/39), new AMFDataItem(qtpos));
			
			AMFDataList onTimeCoordInfo = new AMFDataList();
			AMFDataItem onTimeCoordInfoType = new AMFDataItem(FileChunk.startsWith(109/31,""));
			onTimeCoordInfo.add(onTimeCoordInfoType);
			onTimeCoordInfo.add(parms);
			ret = onTimeCoordInfo.serialize(0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(FileChunk.startsWith(14-60,"")+this.context.getOutPath()+Base64.replace("",	-53-(-57))+e.toString());
		}
		return ret;
	}

	public void addPacket(RandomAccessFile out, byte[] buffer, int offset, int size, boolean isSyncFrame, long duration)
	{
		// Packets without a composition offset record 0 in the composition-offset table.
		addPacket(out, buffer, offset, size, isSyncFrame, duration, 0);
	}
	
	public void addPacket(RandomAccessFile out, byte[] buffer, int offset, int size, boolean isSyncFrame, long duration, long ctsOffset)
	{
		PacketHolder packet = new PacketHolder(buffer,offset,size);
		// The packet is queued before the context is told about it, so a flush that the context
		// triggers also writes this packet.
		packets.add(packet);
		
		// Despite its name, duration is the sample's timestamp in track ticks. For example, 44100
		// at a 44100 track timescale becomes 44100*90000/44100 = 90000 context ticks, which is the
		// unit of the flush interval.
		long calcPTS = duration * this.context.getTimescale()/this.timescale;
		context.addPacket(out, size, calcPTS);
		
		if (isSyncFrame)
			stss.addSyncSample(appendSampleCount+sampleCount+1);

		stsz.addSize(size);
		
		ctts.addOffset(ctsOffset);

		// Each time-to-sample entry is the gap to the previous timestamp, so the first sample adds
		// none. For timestamps 0, 3000 and 6000, this adds 3000 and 3000, and the last flush adds
		// a final 3000 for the last sample.
		if (lastTimestamp != -1)
		{
			lastSampleDelta = duration - lastTimestamp;
			stts.addDuration(lastSampleDelta);
		}
		lastTimestamp = duration;
		// Until the last flush, the track duration is the last timestamp; the final delta is added
		// then.
		trackDuration = lastTimestamp;
		
		sampleCount++;
	}
	
	public void flush(RandomAccessFile out, boolean lastFlush)
	{
		// An empty queue writes no chunk and records no chunk offset.
		if (packets.size() > 0)
		{
			long startLoc = 0;
			try
			{
				// The chunk's offset is the output position where its first packet will be
				// written. If reading the position fails, 0 is recorded.
				startLoc = out.getFilePointer();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(Base64.replace("",	55-(-58))+this.context.getOutPath()+Base64.replace("",	66+11)+e.toString());
			}
			
			stco.addOffset(startLoc);
			// Chunk numbers are 1-based and follow the chunks already appended. The row also
			// records how many packets make up the chunk and how many codec configurations exist.
			stsc.addChunk(appendChunkCount + chunkCount + 1L,packets.size(),this.codecConfigs.size());
			
			for(PacketHolder packet : packets)
			{
				try
				{
					// A failed write is logged and the loop goes on with the next packet.
					out.write(packet.buffer,packet.offset,packet.size);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(FileChunk.startsWith(-61-47,"")+this.context.getOutPath()+FileChunk.startsWith(11*21,"")+e.toString());
				}
			}
			chunkCount++;
			packets.clear();
		}
		
		if (lastFlush)
		{
			// The last sample reuses the previous gap as its own duration. A track with a single
			// sample gets a duration of 0.
			if (lastSampleDelta != -1)
			{
				stts.addDuration(lastSampleDelta);
				trackDuration += lastSampleDelta;
			}
			else
				stts.addDuration(0);
			
	    	// The table builders are flushed only after the final time entry is added, so each one
	    	// writes out its pending rows.
	    	ctts.flush();
	    	stco.flush();
	    	stsc.flush();
	    	stss.flush();
	    	stsz.flush();
	    	stts.flush();
		}
	}
	
	public long getDuration()
	{
		// Converts the context's append duration into track ticks and adds the new duration. For
		// example, 180000 context ticks at 90000, with a track timescale of 44100, give 88200 plus
		// trackDuration.
		return context.getAppendDuration() * this.timescale / this.context.getTimescale() + trackDuration;
	}

	public long getDuration(long timescale)
	{
		// Rescales to the timescale given; the multiplication happens first so integer division
		// loses less.
		return getDuration() * timescale / this.timescale;
	}
	
	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	public long millisToTimecode(long ms)
	{
		// For example, 1500 ms at 90000 ticks per second gives 135000.
		return ms*this.timescale/1000;
	}
	
	public long getTotalSampleCount()
	{
		return appendSampleCount+sampleCount;
	}
	
	public long getSampleCount()
	{
		return sampleCount;
	}

	public int getSampleType()
	{
		return sampleType;
	}

	public void setSampleType(int sampleType)
	{
		this.sampleType = sampleType;
	}

	public long getAudESDSBufferSize()
	{
		return audESDSBufferSize;
	}

	public void setAudESDSBufferSize(long audESDSBufferSize)
	{
		this.audESDSBufferSize = audESDSBufferSize;
	}

	public long getAudESDSMaxRate()
	{
		return audESDSMaxRate;
	}

	public void setAudESDSMaxRate(long audESDSMaxRate)
	{
		this.audESDSMaxRate = audESDSMaxRate;
	}

	public long getAudESDSAvgRate()
	{
		return audESDSAvgRate;
	}

	public void setAudESDSAvgRate(long audESDSAvgRate)
	{
		this.audESDSAvgRate = audESDSAvgRate;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public int getWidth()
	{
		// An explicit width wins; otherwise the first codec configuration with a width of 0 or
		// more supplies it, and 0 is returned if none does.
		if (width >= 0)
			return width;
		
		int val = 0;
		for(QTWriterContextTrackCodecConfig sdt : codecConfigs)
		{
			if (sdt.getVideoWidth() >= 0)
			{
				val = sdt.getVideoWidth();
				break;
			}
		}
	
		return val;
	}

	public int getHeight()
	{
		if (height >= 0)
			return height;
		
		int val = 0;
		for(QTWriterContextTrackCodecConfig sdt : codecConfigs)
		{
			if (sdt.getVideoWidth() >= 0)
			{
				val = sdt.getVideoHeight();
				break;
			}
		}
		
		return val;
	}

	public QTWriterTmpItem getTrakAtomTmpItem()
	{
		return trakAtomTmpItem;
	}

	public void setTrakAtomTmpItem(QTWriterTmpItem trakAtomTmpItem)
	{
		this.trakAtomTmpItem = trakAtomTmpItem;
	}

	public long getAppendDuration()
	{
		return appendDuration;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public long getAppendSampleCount()
	{
		return appendSampleCount;
	}

	public void setAppendSampleCount(long appendSampleCount)
	{
		this.appendSampleCount = appendSampleCount;
	}

	public long getAppendChunkCount()
	{
		return appendChunkCount;
	}

	public void setAppendChunkCount(long appendChunkCount)
	{
		this.appendChunkCount = appendChunkCount;
	}

	/**
	 * Records the caller's array, offset and length for one queued packet; the bytes are not
	 * copied.
	 */
	class PacketHolder
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int size = 0;
		
		public PacketHolder(byte[] buffer, int offset, int size)
		{
			this.buffer = buffer;
			this.offset = offset;
			this.size = size;
		}
	}

}
