/*
 * Observes a stream store's lifecycle: creation, init, destruction, loading by a manager, and
 * deletion of its storage with the file system and a deletion flag.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.IDvrFileSystem;

public interface IDvrStoreListener
{
	public void dvrStreamStorageDeleted(IDvrStreamStore store, IDvrFileSystem fileSystem, boolean deleteFiles);
	public void dvrStreamStorageLoaded(IDvrStreamManager dvrManager, IDvrStreamStore store);
	public void dvrStreamStoreCreate(IDvrStreamStore store);
	public void dvrStreamStoreDestroy(IDvrStreamStore store);
	public void dvrStreamStoreInit(IDvrStreamStore store);
}
