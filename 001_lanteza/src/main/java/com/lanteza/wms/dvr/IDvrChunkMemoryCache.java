/*
 * Caches DVR chunks in memory against manifest chunk entries, set up per stream store.
 */
package com.lanteza.wms.dvr;

public interface IDvrChunkMemoryCache
{
	public void init(IDvrStreamStore streamStore);
	public void addToCache(DvrManifestChunkEntry chunkEntry, DvrChunk chunk);
	public DvrChunk retrieveRawChunk(DvrManifestChunkEntry chunkEntry);
}
