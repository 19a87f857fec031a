/*
 * Fills a DvrRepeaterStreamStore's manifest with three video chunks and three audio chunks, the
 * audio ones starting 100 later, and checks that getClosestStartTime snaps a time to a chunk start
 * that getRecordedEntryByTime then finds. createManifest comes first, because addManifestEntries
 * adds to that manifest.
 */
package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DvrRepeaterStreamStoreTest
{
	@Test
	public void storeFindsTheChunkClosestToATime()
	{
		DvrRepeaterStreamStore store = new DvrRepeaterStreamStore(null, "stream");
		store.createManifest();
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		for (int i = 0; i < 3; i++)
		{
			entries.add(new DvrManifestChunkEntry(9, i, i * 2000, (i + 1) * 2000, i * 2000, 0, new DvrChunkArtifact("g", "v" + i, 1)));
			entries.add(new DvrManifestChunkEntry(8, i, i * 2000 + 100, (i + 1) * 2000 + 100, i * 2000, 0, new DvrChunkArtifact("g", "a" + i, 1)));
		}
		store.addManifestEntries(entries);

		// 2600 lies inside video chunk 1, which spans 2000 to 4000, and snaps to its start.
		assertEquals(1, store.getRecordedEntryByTime(9, store.getClosestStartTime(9, 2600)).getIndex());
		// 3900 is nearer 4000 than 2000, so it gives chunk 2.
		assertEquals(2, store.getRecordedEntryByTime(9, store.getClosestStartTime(9, 3900)).getIndex());
		// The audio chunks start at 100, 2100 and 4100, so 2600 snaps to 2100.
		assertEquals(2100, store.getRecordedEntryByTime(8, store.getClosestStartTime(8, 2600)).getStartTimecode());
		// A time that is not a chunk start finds no entry.
		assertNull(store.getRecordedEntryByTime(9, 2600));
	}
}
