/*
 * Builds one array entry per sample from a track's sample table in the constructor, then answers
 * lookups for the sample the cursor stands on. Run-length time and composition offset tables are
 * expanded, sizes come from the common size or the size table, and file locations follow the chunk
 * offsets and sample-to-chunk runs. moveToSample sets the position, and the getters give -1 or 0
 * once it reaches the end.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.FastTypeBuffer;
import com.lanteza.util.IFastIntBuffer;

import java.util.Arrays;

/**
 * Walks the samples of one track from its sample table (stts, stsz, stsc, stco, stss, ctts): time, file location, size,
 * sample description and key frame flag of each sample
 */
public class QTMediaCursor
{
	/**
	 * Ticks per second; the default of 1000, used when the media header gives none, makes
	 * timecodes equal to milliseconds.
	 */
	private long timescale = 1000;
	private int count = 0;
	private long[] timecodes = new long[0];
	private long[] fileLocs = new long[0];
	private int[] sizes = new int[0];
	private int[] sampleDescs = new int[0];
	private int[] ctts = null;
	/**
	 * Zero-based, sorted key-frame samples; null without a sync sample table, and then every
	 * sample counts as a key frame.
	 */
	private int[] keySamples = null;
	/**
	 * Current position, from 0 to count; count means the cursor is at the end.
	 */
	private int sample = 0;

	public QTMediaCursor(QTAtomtrak trak)
	{
		// A missing box leaves count at 0 and the arrays empty.
		if (trak == null || trak.getMdiaAtom() == null || trak.getMdiaAtom().getMinfAtom() == null)
			return;
		QTAtomstbl stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
		if (stbl == null)
			return;
		if (trak.getMdiaAtom().getTimescale() > 0)
			timescale = trak.getMdiaAtom().getTimescale();

		IFastIntBuffer stts = stbl.getTimeToSample();
		int sttsLen = length(stts);
		for (int i = 0; i < sttsLen; i++)
			count += stts.get(i, QTAtomstbl.TIMETOSAMPLE_COUNT);
		IFastIntBuffer stsz = stbl.getSampleSizes();
		// With no common size the size table holds one entry per sample and its length wins: runs
		// of 10 and 5 give 15, but a 14-entry table gives 14.
		if (stbl.getSampleSize() <= 0 && length(stsz) > 0)
			count = length(stsz);
		if (count <= 0)
		{
			count = 0;
			return;
		}

		timecodes = new long[count];
		long tc = 0;
		int n = 0;
		// Runs of 3 samples lasting 100 and 2 samples lasting 40 give timecodes 0, 100, 200, 300,
		// 340.
		for (int i = 0; i < sttsLen && n < count; i++)
		{
			int entries = stts.get(i, QTAtomstbl.TIMETOSAMPLE_COUNT);
			int duration = stts.get(i, QTAtomstbl.TIMETOSAMPLE_DURATION);
			for (int j = 0; j < entries && n < count; j++)
			{
				timecodes[n++] = tc;
				tc += duration;
			}
		}
		for (; n < count; n++)
			timecodes[n] = tc;

		sizes = new int[count];
		for (int i = 0; i < count; i++)
			sizes[i] = stbl.getSampleSize() > 0 ? (int)stbl.getSampleSize() : stsz.get(i, 0);

		fileLocs = new long[count];
		sampleDescs = new int[count];
		FastTypeBuffer stco = (FastTypeBuffer)stbl.getChunkOffsets();
		IFastIntBuffer stsc = stbl.getSampleToChunk();
		int chunks = stco == null ? 0 : stco.length();
		int stscLen = length(stsc);
		int entry = 0;
		n = 0;
		// Chunks are 1-based, so offsets are read at chunk - 1; samples no chunk reaches keep
		// location 0 and description 0.
		for (int chunk = 1; chunk <= chunks && n < count && stscLen > 0; chunk++)
		{
			// Moves to the last run starting at or before this chunk: runs from chunk 1 with 4 per
			// chunk and from chunk 3 with 2 give chunks 1 and 2 four samples each and every later
			// chunk two.
			while (entry + 1 < stscLen && stsc.get(entry + 1, QTAtomstbl.SAMPLETOCHUNK_FIRSTCHUNK) <= chunk)
				entry++;
			int perChunk = stsc.get(entry, QTAtomstbl.SAMPLETOCHUNK_SAMPLESPERCHUNK);
			int desc = stsc.get(entry, QTAtomstbl.SAMPLETOCHUNK_SAMPLEDESCRIPTION);
			long loc = stco.getLong(chunk - 1, 0);
			// Samples lie back to back: sizes 200 and 300 in a chunk at 1000 start at 1000 and
			// 1200.
			for (int j = 0; j < perChunk && n < count; j++)
			{
				fileLocs[n] = loc;
				sampleDescs[n] = desc;
				loc += sizes[n];
				n++;
			}
		}

		FastTypeBuffer stss = (FastTypeBuffer)stbl.getSyncSamples();
		if (stss != null && stss.length() > 0)
		{
			keySamples = new int[stss.length()];
			for (int i = 0; i < keySamples.length; i++)
				keySamples[i] = (int)stss.getLong(i, 0) - 1;
			Arrays.sort(keySamples);
		}

		IFastIntBuffer cttsTable = stbl.getCttsValues();
		int cttsLen = length(cttsTable);
		if (cttsLen > 0)
		{
			ctts = new int[count];
			n = 0;
			for (int i = 0; i < cttsLen && n < count; i++)
			{
				int entries = cttsTable.get(i, QTAtomstbl.CTTS_COUNT);
				int offset = cttsTable.get(i, QTAtomstbl.CTTS_DURATION);
				for (int j = 0; j < entries && n < count; j++)
					ctts[n++] = offset;
			}
		}
	}

	private static int length(IFastIntBuffer buffer)
	{
		return buffer == null ? 0 : ((FastTypeBuffer)buffer).length();
	}

	public int getSampleCount()
	{
		return count;
	}

	public boolean isValidSample(long sampleNumber)
	{
		return sampleNumber >= 0 && sampleNumber < count;
	}

	public boolean moveToSample(long sampleNumber)
	{
		// The position is clamped to 0..count: moveToSample(count + 5) leaves the cursor at the
		// end and returns false, and a negative number moves to 0 and also returns false.
		sample = (int)Math.max(0, Math.min(sampleNumber, count));
		return isValidSample(sampleNumber);
	}

	public long getSample()
	{
		return sample;
	}

	public boolean isAtEnd()
	{
		return sample >= count;
	}

	public long getFileLoc()
	{
		return isAtEnd() ? -1 : fileLocs[sample];
	}

	public long getSize()
	{
		return isAtEnd() ? 0 : sizes[sample];
	}

	public long getSampleDesc()
	{
		return isAtEnd() ? 0 : sampleDescs[sample];
	}

	public boolean isKeyFrame()
	{
		return !isAtEnd() && (keySamples == null || Arrays.binarySearch(keySamples, sample) >= 0);
	}

	public long getTimecode()
	{
		return sampleToTimecode(sample);
	}

	public int getCTTSMillis()
	{
		return ctts == null || isAtEnd() ? 0 : (int)timecodeToTimeMillis(ctts[sample]);
	}

	public long sampleToTimecode(long sampleNumber)
	{
		if (count == 0)
			return 0;
		return timecodes[(int)Math.max(0, Math.min(sampleNumber, count - 1))];
	}

	// the last sample that starts at or before the timecode
	public long timecodeToSample(long timecode)
	{
		if (count == 0)
			return -1;
		// Rounding mid up makes low = mid always progress; with timecodes 0, 100, 200, a timecode
		// of 150 gives 1 and anything below 0 gives 0.
		int low = 0;
		int high = count - 1;
		while (low < high)
		{
			int mid = (low + high + 1) >>> 1;
			if (timecodes[mid] <= timecode)
				low = mid;
			else
				high = mid - 1;
		}
		return low;
	}

	public long timeMillisToTimecode(long timeMillis)
	{
		// Integer division truncates; at timescale 90000, 2000 ms gives 180000.
		return (timeMillis * timescale) / 1000;
	}

	public long timecodeToTimeMillis(long timecode)
	{
		return (timecode * 1000) / timescale;
	}

	public long getTimeMillis()
	{
		return timecodeToTimeMillis(getTimecode());
	}

	public int getKeyFrameCount()
	{
		return keySamples == null ? count : keySamples.length;
	}

	public long getKeyFrameSample(int index)
	{
		if (index < 0 || index >= getKeyFrameCount())
			return -1;
		return keySamples == null ? index : keySamples[index];
	}

	public long getTotalSize()
	{
		long ret = 0;
		for (int i = 0; i < count; i++)
			ret += sizes[i];
		return ret;
	}

	// direction 1 the key frame at or before the sample, 2 at or after it, 3 the nearer of the two; -1 if none
	public long findKeySample(long sampleNumber, int direction)
	{
		if (count == 0)
			return -1;
		int start = (int)Math.max(0, Math.min(sampleNumber, count - 1));
		if (keySamples == null)
			return start;
		int pos = Arrays.binarySearch(keySamples, start);
		if (pos >= 0)
			return start;
		// next is the insertion point, the index of the first key frame after start.
		int next = -pos - 1;
		long before = next > 0 ? keySamples[next - 1] : -1;
		long after = next < keySamples.length ? keySamples[next] : -1;
		if (direction == 1)
			return before;
		if (direction == 2)
			return after;
		if (before < 0)
			return after;
		if (after < 0)
			return before;
		// A tie goes to the earlier one: with key frames 0, 30, 60 and start 45, the result is 30.
		return (start - before) <= (after - start) ? before : after;
	}
}
