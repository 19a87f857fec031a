/*
 * Exercises the internal DVR manifest: writing it and reading it back, reading a live
 * serialization, purging entries by UTC time, and purging a channel up to a given first entry.
 * recordedManifest supplies the shared fixture of three video chunks, three audio chunks and one
 * time map entry, each chunk 2000 ms long.
 */
package com.lanteza.wms.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DvrManifestBaseTest
{
	/**
	 * Chunk i spans i*2000 to (i+1)*2000 ms with a UTC start of 1000000 + i*2000; for i = 2 that
	 * is 4000 to 6000 ms at UTC 1004000. Video entries use type 9 and audio entries type 8.
	 */
	private static IDvrManifest recordedManifest()
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		for (int i = 0; i < 3; i++)
		{
			entries.add(new DvrManifestChunkEntry(9, i, i * 2000, (i + 1) * 2000, 500 + i * 2000, 1000000 + i * 2000, new DvrChunkArtifact("g0", "v" + i, 100 + i)));
			entries.add(new DvrManifestChunkEntry(8, i, i * 2000, (i + 1) * 2000, 500 + i * 2000, 1000000 + i * 2000, new DvrChunkArtifact("g0", "a" + i, 50 + i)));
		}
		entries.add(new DvrManifestTimeMapEntry(0, 0, 0, 500, 1000000, new TimeMapRecord(0, 500, 1000000)));
		IDvrManifest manifest = new DvrInternalManifest();
		manifest.addToManifest(entries);
		return manifest;
	}

	@Test
	public void manifestReadBackHoldsTheSameChunks()
	{
		IDvrManifest written = recordedManifest();
		IDvrManifest read = new DvrInternalManifest();
		read.deserialize(written.serialize(false));

		// For each entry type, the read-back list must match the written one entry by entry in
		// index, timecodes and UTC start.
		for (int type : new int[]{8, 9, 998})
		{
			List<DvrManifestEntry> expected = written.getRecordedEntries(type);
			List<DvrManifestEntry> actual = read.getRecordedEntries(type);
			assertEquals(expected.size(), actual.size());
			for (int i = 0; i < expected.size(); i++)
			{
				assertEquals(expected.get(i).getIndex(), actual.get(i).getIndex());
				assertEquals(expected.get(i).getStartTimecode(), actual.get(i).getStartTimecode());
				assertEquals(expected.get(i).getStopTimecode(), actual.get(i).getStopTimecode());
				assertEquals(expected.get(i).getUtcStartTime(), actual.get(i).getUtcStartTime());
			}
		}
		// Backslashes are turned into slashes so the path check passes whichever separator the
		// artifact path uses.
		assertEquals("g0/v2", ((DvrManifestChunkEntry)read.getRecordedEntryByIndex(9, 2)).getDvrArtifact().getPath().replace('\\', '/'));
		// Three chunks with indexes 0 to 2 make the next chunk index 3.
		assertEquals(3, read.getNextChunkIndex());
	}

	@Test
	public void liveManifestCarriesNoEntries()
	{
		IDvrManifest read = new DvrInternalManifest();
		// Passing true gives the live form, which reads back with no entries and with the next
		// index at 0.
		read.deserialize(recordedManifest().serialize(true));
		assertTrue(read.getRecordedEntries(9).isEmpty());
		assertEquals(0, read.getNextChunkIndex());
	}

	@Test
	public void entriesAfterTheOriginStopArePurged()
	{
		IDvrManifest manifest = recordedManifest();
		// UTC starts are 1000000, 1002000 and 1004000, so a cut at 1002000 removes the video and
		// the audio chunk of index 2: two entries removed, two video chunks left, and the next
		// index falls back to 2.
		DvrManifestEntryRangeGroup ranges = manifest.getEntriesToPurge(1002000);
		List<DvrManifestEntry> removed = manifest.purgeEntries(ranges);
		assertEquals(2, removed.size());
		assertEquals(2, manifest.getRecordedEntries(9).size());
		assertEquals(2, manifest.getNextChunkIndex());
	}

	@Test
	public void purgeKeepsTheNamedFirstLiveEntry()
	{
		DvrChannelManifest channel = new DvrChannelManifest(9, false, 1, 2);
		for (int i = 0; i < 5; i++)
			channel.addToManifest(new DvrManifestChunkEntry(9, i, i * 2000, (i + 1) * 2000, 0, 0, new DvrChunkArtifact("g", "v" + i, 1)));
		// After purging with index 3, the entry of that index must head the channel.
		assertEquals(2, channel.purge(3).size());
		assertEquals(3, channel.getFirstEntry().getIndex());
	}
}
