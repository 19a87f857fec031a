/*
 * Builds a video track and an audio track from hand-made sample tables and walks H264Cursor over
 * them. It checks that the cursor interleaves the two tracks by time and that seeking and saved
 * positions work. The helpers pack int arrays as four-byte entries in FastIntDirect and
 * FastLongDirect tables. trak wires those tables into stbl, minf, mdia and trak atoms that all
 * share one dummy atom.
 */
package com.lanteza.wms.mediareader.h264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

import org.junit.Test;

public class H264CursorTest
{
	private static byte[] ints(int... values)
	{
		byte[] ret = new byte[values.length * 4];
		for (int i = 0; i < values.length; i++)
			BufferUtils.intToByteArray(values[i], ret, i * 4, 4);
		return ret;
	}

	private static FastIntDirect intTable(int entrySize, int... values)
	{
		FastIntDirect ret = new FastIntDirect();
		// entrySize is the number of bytes per table row (8 for stts, 12 for stsc), while each
		// value within a row is 4 bytes.
		ret.setEntrySize(entrySize);
		ret.setDataSize(4);
		ret.setData(ints(values));
		return ret;
	}

	private static FastLongDirect longTable(int... values)
	{
		FastLongDirect ret = new FastLongDirect();
		// Chunk offsets and sync samples are stored here as single 4-byte values per row.
		ret.setEntrySize(4);
		ret.setDataSize(4);
		ret.setData(ints(values));
		return ret;
	}

	// a track as QTUtils leaves it: stts (count, duration), stsc (first chunk, samples, description), stco, stsz or one size
	private static QTAtomtrak trak(long timescale, int[] stts, int[] stsc, int[] stco, int sampleSize, int[] stsz, int[] stss)
	{
		QTAtom atom = new QTAtom("trak", 0, 0, 8);
		QTAtomstbl stbl = new QTAtomstbl(atom);
		stbl.setTimeToSample(intTable(8, stts));
		stbl.setSampleToChunk(intTable(12, stsc));
		stbl.setChunkOffsets(longTable(stco));
		stbl.setSampleSize(sampleSize);
		if (stsz != null)
			stbl.setSampleSizes(intTable(4, stsz));
		if (stss != null)
			stbl.setSyncSamples(longTable(stss));
		QTAtomminf minf = new QTAtomminf(atom);
		minf.setStblAtom(stbl);
		QTAtommdia mdia = new QTAtommdia(atom);
		mdia.setTimescale(timescale);
		mdia.setMinfAtom(minf);
		QTAtomtrak trak = new QTAtomtrak(atom);
		trak.setMdiaAtom(mdia);
		return trak;
	}

	private static H264Cursor cursor()
	{
		// video: 3 samples of 40 ms in one chunk, key frames 1 and 3; audio: 4 samples of 1024/48000 s in two chunks
		QTAtomtrak video = trak(1000, new int[]{3, 40}, new int[]{1, 3, 1}, new int[]{1000}, 0, new int[]{100, 50, 60}, new int[]{1, 3});
		// Audio has a fixed sample size of 10 and no stsz table, with 2 samples per chunk at 5000
		// and 6000.
		QTAtomtrak audio = trak(48000, new int[]{4, 1024}, new int[]{1, 2, 1}, new int[]{5000, 6000}, 10, null, null);
		return new H264Cursor(video, audio, null);
	}

	@Test
	public void samplesOfTheTracksComeInTimeOrder()
	{
		H264Cursor cursor = cursor();
		int[] types = new int[7];
		long[] locs = new long[7];
		long[] times = new long[7];
		for (int i = 0; i < 7; i++)
		{
			assertFalse(cursor.isAtEnd());
			types[i] = cursor.getCurrentType();
			locs[i] = cursor.getFileLoc();
			times[i] = cursor.getTimeMillis();
			cursor.moveNextSample();
		}

		assertTrue(cursor.isAtEnd());
		// Type 9 is video and 8 is audio; at time 0, video comes before audio.
		assertEquals("[9, 8, 8, 9, 8, 8, 9]", java.util.Arrays.toString(types));
		// Each location is its chunk offset plus the sizes of the earlier samples in that chunk:
		// 1000 + 100 = 1100, then 1150, and 5000 + 10 = 5010 for audio.
		assertEquals("[1000, 5000, 5010, 1100, 6000, 6010, 1150]", java.util.Arrays.toString(locs));
		// Audio times are 1024 * n / 48 ms, truncated: 21.3 becomes 21, 42.7 becomes 42, then 64.
		// Video times advance by 40 ms.
		assertEquals("[0, 0, 21, 40, 42, 64, 80]", java.util.Arrays.toString(times));
	}

	@Test
	public void seekFindsKeyFramesAndPositionsRestore()
	{
		H264Cursor cursor = cursor();

		// 55 ms falls inside the second sample (40 to 80 ms), which is index 1 counted from 0.
		assertEquals(1, cursor.videoTimecodeToSample(cursor.videoTimeMillisToTimecode(55)));
		// The results are 0-based sample indexes, while the sync table numbers its key frames 1
		// and 3.
		assertEquals(0, cursor.videoFindKeySample(1, 1));
		assertEquals(2, cursor.videoFindKeySample(1, 2));
		assertEquals(2, cursor.getVideoKeyFrameCount());
		// Four audio samples of fixed size 10.
		assertEquals(40, cursor.audioGetTotalTrackSize());

		// Audio index 4 is past the last audio sample, so the current sample is video.
		cursor.setAudioSample(4);
		cursor.setVideoSample(1);
		assertEquals(9, cursor.getCurrentType());
		assertFalse(cursor.isKeyFrame());
		H264CursorPosition position = cursor.getCurrentPosition();
		cursor.setVideoSample(2);
		// Restoring the saved position brings the cursor back to video sample 1 at 1100, after it
		// had moved on to sample 2.
		cursor.setCurrentPosition(position);
		assertEquals(1100, cursor.getFileLoc());
	}
}
