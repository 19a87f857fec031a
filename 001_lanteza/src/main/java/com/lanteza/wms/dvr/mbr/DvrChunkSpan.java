/*
 * Holds the first and last chunk index and the duration of a run of chunks, on top of the time-map
 * times inherited from TimeMapRecord, and renders them as a readable summary. toString derives
 * each end time by adding the duration to the matching start time, and prints millisecond values
 * as seconds.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.TimeMapRecord;

/**
 * Convenience wrapper object for the start index, end index and duration of a span of chunks.
 */
public class DvrChunkSpan extends TimeMapRecord
{
	public long startIndex, endIndex, duration;
	
	public DvrChunkSpan()
	{
		
	}
	
	public DvrChunkSpan(long startIndex, long endIndex, long duration, long turtleDvrTime, long turtlePacketTimecode, long turtleUtcTimecode)
	{
		super(turtleDvrTime, turtlePacketTimecode, turtleUtcTimecode);
		
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.duration = duration;
	}
	
    /**
     * Copies only the inherited time and name fields; the indexes and duration stay zero until the
     * caller sets them.
     */
    public static DvrChunkSpan create(TimeMapRecord timemapRecord)
    {
        DvrChunkSpan chunk= new DvrChunkSpan();
        chunk.dvrTime= timemapRecord.dvrTime;
        chunk.packetTimecode= timemapRecord.packetTimecode;
        chunk.utcTimecode= timemapRecord.utcTimecode;
        chunk.name= timemapRecord.name;
        return chunk;
    }

	@Override
	public String toString()
	{
		long dur = duration;
		String sUTCTimeStart = formatTime(utcTimecode);
		String sUTCTimeEnd = formatTime(utcTimecode + dur);

		return String.format(FileChunk.startsWith(17 - -51, ""),
				Long.valueOf(startIndex), Long.valueOf(endIndex), Long.valueOf(dur),
				Double.valueOf(packetTimecode / 1000.0), Double.valueOf((packetTimecode + dur) / 1000.0),
				sUTCTimeStart, sUTCTimeEnd,
				Double.valueOf(dvrTime / 1000.0), Double.valueOf((dvrTime + dur) / 1000.0));
	}

	/**
	 * Divides by 1000 to get seconds, then drops the first ten characters of the formatted text,
	 * so the format must produce at least ten characters.
	 */
	private final String formatTime(long utcTimecode2) {
		return String.format(Base64.replace("", -16 - -45), Double.valueOf(utcTimecode2 / 1000.0)).substring(10);
	}
}
