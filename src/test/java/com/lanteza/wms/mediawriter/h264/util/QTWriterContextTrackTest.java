/*
 * Drives QTWriterContextTrack the way the H.264 MP4 writer does and reads back the sample tables
 * that QTWriterUtils emits. Media bytes go to out in chunks, and blocks of table rows use the temp
 * file set on the context. Both files must therefore be open before any packet is added. Each
 * table check writes one atom to a scratch file and compares its body as 4 byte words.
 */
package com.lanteza.wms.mediawriter.h264.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.util.BufferUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The sample tables of an MP4 track as MediaWriterH264 builds them: packets go in through the track,
 * are written out in chunks, and QTWriterUtils writes each table as an atom. The writer's own file
 * opens pass a hidden mode string, so the test opens the files itself. The atom's size and type are
 * left unfilled (their type names are hidden), so only the body after the 8 header bytes is read.
 */
public class QTWriterContextTrackTest
{
	private interface AtomWriter
	{
		void write(RandomAccessFile f, QTWriterContext context, QTWriterContextTrack track);
	}

	private File dir = null;
	private RandomAccessFile out = null;
	private RandomAccessFile tmpOut = null;
	private QTWriterContext context = new QTWriterContext();

	@Before
	public void openFiles() throws Exception
	{
		// The temp file is removed and its name reused as a private directory, so the writer files
		// and the scratch atom file cannot collide with those of other runs.
		dir = File.createTempFile("qtwriter", "");
		dir.delete();
		dir.mkdir();
		out = new RandomAccessFile(new File(dir, "out.mp4"), "rw");
		tmpOut = new RandomAccessFile(new File(dir, "out.mp4.tmp"), "rw");
		context.setTmpOut(tmpOut);
	}

	@After
	public void closeFiles() throws Exception
	{
		out.close();
		tmpOut.close();
		// Every file the test created, including the scratch atom file, is deleted first, since a
		// directory that still holds files would not delete.
		for (File file : dir.listFiles())
			file.delete();
		dir.delete();
	}

	// the atom body after version and flags, as 4 byte words
	private int[] atom(AtomWriter writer, QTWriterContextTrack track) throws Exception
	{
		// The same scratch file is reused for every atom; truncating it first keeps an earlier,
		// longer atom from leaving bytes behind.
		RandomAccessFile f = new RandomAccessFile(new File(dir, "atom"), "rw");
		try
		{
			f.setLength(0);
			writer.write(f, context, track);
			byte[] bytes = new byte[(int)f.length()];
			f.seek(0);
			f.readFully(bytes);
			// Skips the 8 byte size and type plus 4 bytes of version and flags; Math.max turns a
			// file with no atom into an empty array rather than a negative length.
			int[] ret = new int[Math.max(0, (bytes.length - 12) / 4)];
			for (int i = 0; i < ret.length; i++)
				ret[i] = BufferUtils.byteArrayToInt(bytes, 12 + i * 4, 4);
			return ret;
		}
		finally
		{
			f.close();
		}
	}

	private static byte[] payload(int size, int value)
	{
		byte[] ret = new byte[size];
		Arrays.fill(ret, (byte)value);
		return ret;
	}

	@Test
	public void packetsBecomeRunLengthTablesAndChunks() throws Exception
	{
		QTWriterContextTrack video = context.getVideoTrack();
		video.addCodecConfig(new QTWriterContextTrackCodecConfig());
		// timestamps in 1/90000 s; the context closes a chunk once a second of packets has gone in
		long[] times = {0, 3000, 6000, 90000, 93000};
		int[] sizes = {100, 50, 50, 80, 80};
		long[] ctsOffsets = {0, 6000, 6000, 0, 0};
		// Packets 1 and 4 are key frames, and each payload is filled with its 1 based index so its
		// position in out can be checked.
		for (int i = 0; i < times.length; i++)
			video.addPacket(out, payload(sizes[i], i + 1), 0, sizes[i], i == 0 || i == 3, times[i], ctsOffsets[i]);
		// Flush writes out the chunk still open, which here holds only the fifth packet.
		context.flush(out);

		// The duration is the last timestamp plus the repeated last delta: 93000 + 3000 = 96000.
		assertEquals(96000, video.getDuration());
		// count, then (samples, delta) runs; the last delta is repeated for the last sample
		assertArrayEquals(new int[]{3, 2, 3000, 1, 84000, 2, 3000}, atom(QTWriterUtils::writeAtomSTTS, video));
		// Composition offsets 0, 6000, 6000, 0, 0 collapse into the runs (1, 0), (2, 6000), (2,
		// 0).
		assertArrayEquals(new int[]{3, 1, 0, 2, 6000, 2, 0}, atom(QTWriterUtils::writeAtomCTTS, video));
		// Sync samples are the key frames by 1 based number, 1 and 4, after the count 2.
		assertArrayEquals(new int[]{2, 1, 4}, atom(QTWriterUtils::writeAtomSTSS, video));
		// A sample size of 0 says the sizes vary; it is followed by the count 5 and each size.
		assertArrayEquals(new int[]{0, 5, 100, 50, 50, 80, 80}, atom(QTWriterUtils::writeAtomSTSZ, video));
		// chunk 1 holds the first four samples, chunk 2 the last; 64 bit chunk offsets where they were written
		assertArrayEquals(new int[]{2, 1, 4, 1, 2, 1, 1}, atom(QTWriterUtils::writeAtomSTSC, video));
		// Each offset takes two words: chunk 1 sits at 0, and chunk 2 at 280, the sum 100 + 50 +
		// 50 + 80 of the first chunk's sizes; out ends at 280 + 80 = 360.
		assertArrayEquals(new int[]{2, 0, 0, 0, 280}, atom(QTWriterUtils::writeAtomSTCO, video));
		assertEquals(360, out.length());
		out.seek(280);
		// The byte at 280 is the fifth packet's fill value.
		assertEquals(5, out.read());
	}

	@Test
	public void fullBlocksAreKeptInTheTempFile() throws Exception
	{
		QTWriterContextTrack audio = context.getAudioTrack();
		QTWriterContextTrackSTSZ stsz = audio.getSTSZ();
		// One size more than a full block, which getBlockCount reports as 2 blocks.
		for (int i = 0; i <= QTWriterContextTrackSTSZ.ROWSPERBLOCK; i++)
			stsz.addSize(i + 1);

		assertEquals(2, stsz.getBlockCount());
		int[] body = atom(QTWriterUtils::writeAtomSTSZ, audio);
		// The atom still lists every size in order: the sample size word, the count, then
		// ROWSPERBLOCK + 1 sizes valued 1 up to ROWSPERBLOCK + 1.
		assertEquals(2 + QTWriterContextTrackSTSZ.ROWSPERBLOCK + 1, body.length);
		assertEquals(QTWriterContextTrackSTSZ.ROWSPERBLOCK + 1, body[1]);
		assertEquals(1, body[2]);
		assertEquals(QTWriterContextTrackSTSZ.ROWSPERBLOCK + 1, body[body.length - 1]);

		// no composition offsets: no ctts atom at all
		audio.getCTTS().addOffset(0);
		audio.getCTTS().flush();
		assertEquals(0, atom(QTWriterUtils::writeAtomCTTS, audio).length);
	}
}
