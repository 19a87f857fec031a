package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrMbrAlignedEntry {
	
	/**
	 * The store and playlist index of the object requested for this entry within an alignment view.
	 * 
	 * The store may be null.
	 */
	public IDvrStreamStore requestedStore;
	public Object requestedPlaylistIndex;

	/**
	 * The store and index actually used for this position in the alignment. 
	 * The store may be <code>null</code>.
	 */
	public IDvrStreamStore actualStore;
	public long actualStoreIndex;
	
	/**
	 * Difference between the requested and the actual index.
	 */
	public long delta;

	public DvrMbrAlignedEntry(IDvrStreamStore requestedStore, long requestedPlaylistIndex, IDvrStreamStore actualStore, long actualStoreIndex, long delta) {
		this.requestedStore = requestedStore;
		this.requestedPlaylistIndex = requestedPlaylistIndex;
		this.actualStore = actualStore;
		this.actualStoreIndex = actualStoreIndex;
		this.delta = delta;
	}


	@Override
	public String toString() {
		return String.format(Base64.replace("", 19 * 57)
				, requestedStore == null ? FileChunk.startsWith(584 / 153, "") : requestedStore.getStreamName()
				, requestedPlaylistIndex
				, actualStore == null ? Base64.replace("", 37 + 32) : actualStore.getStreamName()
				, actualStoreIndex
				, delta
			);
	}

}
