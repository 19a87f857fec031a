/*
 * Hears about chunk additions and purges on a store, both before and after each one; the call
 * after a purge also gets the removed entries.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrStoreChunkListener
{
	public void preChunkAdded(DvrStreamStoreBase store);
	public void postChunkAdded(DvrStreamStoreBase store);
	public void preChunksPurged(DvrStreamStoreBase store, DvrManifestEntryRangeGroup ranges);
	public void postChunksPurged(DvrStreamStoreBase store, DvrManifestEntryRangeGroup ranges, List<DvrManifestEntry> removedEntries);
}
