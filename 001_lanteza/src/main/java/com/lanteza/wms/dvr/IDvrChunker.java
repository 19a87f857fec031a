/*
 * Buckets timecodes into chunk groups of a settable duration, naming each group and its start.
 */
package com.lanteza.wms.dvr;

public interface IDvrChunker
{
	public String determineChunkGroupIdentifier(long timecode);
	public int getChunkGroupDuration();
	public long calculateChunkGroupTime(long timecode);
	public void setChunkGroupDuration(int chunkGroupDuration);
}
