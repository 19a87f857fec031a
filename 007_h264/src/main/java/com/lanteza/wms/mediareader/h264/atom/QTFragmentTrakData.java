/*
 * Builds sample table entries one sample or chunk at a time. Each value is appended to a byte
 * buffer as a fixed-width field, and flush wraps each buffer in an int or long table and hands it
 * to the track's stbl. currentSample counts only what the caller reports through incCurrentSample,
 * and flush does nothing until it is above zero. Entries must be added in sample order, since the
 * buffers are only appended to.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

import java.io.ByteArrayOutputStream;

/**
 * The samples of one track gathered from the movie fragments (traf/trun) of a file; flush writes them as the track's
 * sample table
 */
public class QTFragmentTrakData
{
	private int currentSample = 0;
	private int chunkCount = 0;
	private ByteArrayOutputStream timeToSample = new ByteArrayOutputStream();
	private ByteArrayOutputStream sampleSizes = new ByteArrayOutputStream();
	private ByteArrayOutputStream syncSamples = new ByteArrayOutputStream();
	private ByteArrayOutputStream ctts = new ByteArrayOutputStream();
	private ByteArrayOutputStream sampleToChunk = new ByteArrayOutputStream();
	private ByteArrayOutputStream chunkOffsets = new ByteArrayOutputStream();

	private static void write(ByteArrayOutputStream out, long value, int len)
	{
		out.write(BufferUtils.longToByteArray(value, len), 0, len);
	}

	public int getCurrentSample()
	{
		return currentSample;
	}

	public void incCurrentSample(int count)
	{
		currentSample += count;
	}

	public void addTimeToSample(int duration)
	{
		// Each sample gets its own run of count 1 instead of merging equal durations, so an entry
		// is 8 bytes: the count, then the duration.
		write(timeToSample, 1, 4);
		write(timeToSample, duration, 4);
	}

	public void addSampleSize(int size)
	{
		write(sampleSizes, size, 4);
	}

	// sampleIndex counts from 0
	public void addSyncSample(long sampleIndex)
	{
		// Written 1-based, so sample index 0 becomes 1.
		write(syncSamples, sampleIndex + 1, 4);
	}

	public void addCTTS(int offset)
	{
		// Like time-to-sample, each sample gets its own count-1 entry of 8 bytes.
		write(ctts, 1, 4);
		write(ctts, offset, 4);
	}

	public void addChunk(int sampleCount, int sampleDescriptionIndex)
	{
		// Chunk numbers are 1-based, so the first call writes chunk 1. A description index below 1
		// is raised to 1, and each entry takes 12 bytes: chunk, sample count, description.
		chunkCount++;
		write(sampleToChunk, chunkCount, 4);
		write(sampleToChunk, sampleCount, 4);
		write(sampleToChunk, Math.max(1, sampleDescriptionIndex), 4);
	}

	public void addChunkFileOffset(long fileOffset)
	{
		// Written 8 bytes wide, matching the longTable(chunkOffsets, 8) call in flush.
		write(chunkOffsets, fileOffset, 8);
	}

	private static IFastIntBuffer intTable(ByteArrayOutputStream out, int entrySize)
	{
		IFastIntBuffer table = new FastIntDirect();
		table.setEntrySize(entrySize);
		table.setDataSize(4);
		table.setData(out.toByteArray());
		return table;
	}

	private static IFastLongBuffer longTable(ByteArrayOutputStream out, int dataSize)
	{
		IFastLongBuffer table = new FastLongDirect();
		table.setEntrySize(dataSize);
		table.setDataSize(dataSize);
		table.setData(out.toByteArray());
		return table;
	}

	public void flush(QTAtomstbl stbl)
	{
		if (currentSample <= 0 || stbl == null)
			return;
		stbl.setTimeToSample(intTable(timeToSample, 8));
		// The fixed size is set to 0 together with the per-sample size list set on the next line.
		stbl.setSampleSize(0);
		stbl.setSampleSizes(intTable(sampleSizes, 4));
		stbl.setCttsValues(intTable(ctts, 8));
		stbl.setSampleToChunk(intTable(sampleToChunk, 12));
		stbl.setChunkOffsets(longTable(chunkOffsets, 8));
		// setSyncSamples is called only when at least one sync sample was added; each entry is
		// read back as a 4-byte value.
		if (syncSamples.size() > 0)
			stbl.setSyncSamples(longTable(syncSamples, 4));
	}
}
