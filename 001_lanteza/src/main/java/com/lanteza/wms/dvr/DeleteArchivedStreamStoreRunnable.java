/*
 * Deletes a DVR store's file system on whatever thread runs it, logs the outcome and always
 * reports it back to the stream manager with notifyDvrStreamStorageDeleted.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DeleteArchivedStreamStoreRunnable implements Runnable
{
	private static final Class<DeleteArchivedStreamStoreRunnable> logClass = DeleteArchivedStreamStoreRunnable.class;
	
	private IDvrStreamManager dvrStreamManager;
	protected IDvrFileSystem fileSystem;
	protected IDvrStreamStore store;
	
	public DeleteArchivedStreamStoreRunnable(IDvrStreamManager dvrStreamManager, IDvrStreamStore store, IDvrFileSystem fileSystem)
	{
		this.dvrStreamManager = dvrStreamManager;
		this.fileSystem = fileSystem;
		this.store = store;
	}
	
	public void run()
	{
		boolean didDelete = false;
		try
		{
			// If deleteFileSystem throws, didDelete stays false, so the exception is logged as an
			// error and then the failure warning below is logged as well.
			didDelete = fileSystem.deleteFileSystem();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.startsWith(59 * 9, ""), Base64.replace("", -55 - -35), dvrStreamManager.getContextStr(), fileSystem.getBasePath(), e.getMessage()), e);
			e.printStackTrace();
		}

		if (didDelete)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.startsWith(38 + 39, ""), FileChunk.startsWith(53 * 15, ""), dvrStreamManager.getContextStr(), fileSystem.getBasePath()));
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.startsWith(14 - -31, ""), FileChunk.startsWith(21 * 63, ""), dvrStreamManager.getContextStr(), fileSystem.getBasePath()));
		}

		// Runs on success and failure alike, so the manager always learns the outcome for this
		// store and file system.
		dvrStreamManager.notifyDvrStreamStorageDeleted(store, fileSystem, didDelete);		
	}
}
