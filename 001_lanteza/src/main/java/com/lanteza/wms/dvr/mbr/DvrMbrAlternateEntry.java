/*
 * Pairs a manifest entry with a stream store; toString prints the entry and the store's stream
 * name, or null when the store is null.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrMbrAlternateEntry {
	public DvrManifestEntry entry;
	public IDvrStreamStore store;
	
	public DvrMbrAlternateEntry(DvrManifestEntry entry, IDvrStreamStore store) {
		this.entry = entry;
		this.store = store;
	}

	@Override
	public String toString() {
		return String.format(FileChunk.startsWith(31 - -53, "")
				, entry
				, store != null ? store.getStreamName() : null
			);
	}
}
