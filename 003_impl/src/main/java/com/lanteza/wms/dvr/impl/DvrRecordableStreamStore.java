/*
 * Storage hooks of a recording store. initializeStorageSystem sets up the file system and manifest
 * writer that createManifest relies on, so it must run first for the manifest to be persisted.
 * Chunks are read back and deleted through the path in each chunk entry's artifact.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.DvrChunkReaderUtils;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.DvrManifestWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;

/**
 * A stream store that records: chunks go to the store's own container in the DVR storage directory
 * and the manifest is written through the configured manifest persister.
 */
public class DvrRecordableStreamStore extends DvrStreamStoreBase implements IDvrStreamStore
{
	public DvrRecordableStreamStore(IDvrStreamManager dvrStreamManager, String name)
	{
		super(dvrStreamManager, name);
	}

	protected void initializeStorageSystem()
	{
		// The app instance's context string and the stream name, joined by the file-system
		// separator, give each stream of each instance its own container.
		String container = getAppInstance().getContextStr() + IDvrFileSystem.separator + streamName;
		fileSystem = DvrFileSystemFactory.createInstance(getAppInstance(), dvrManager.getDvrFileSystemClass(), dvrManager.getDvrStorageDir(), container);
		// Created only when missing. A null file system skips this step and the writer setup
		// below.
		if (fileSystem != null && !fileSystem.doesFileSystemExist())
			fileSystem.createFileSystem();
		if (fileSystem != null && manifestPersisterClass != null && manifestPersisterClass.length() > 0)
			manifestWriter = DvrManifestWriterFactory.createInstance(getAppInstance(), manifestPersisterClass, fileSystem, this);
	}

	protected void initPurgeController()
	{
		try
		{
			// With no class configured, purgeController is left unchanged. A load failure or a
			// class of the wrong type is logged, not thrown.
			if (purgeControlClass != null && purgeControlClass.length() > 0)
				purgeController = (IDvrPurgeController)Class.forName(purgeControlClass).newInstance();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrRecordableStreamStore.class).error(e.toString());
		}
	}

	public void createManifest()
	{
		manifest = new DvrManifestBase(this, manifestWriter);
		manifest.initialize();
		// Without a writer the manifest is only initialized, never persisted here.
		if (manifestWriter != null)
			manifestWriter.persistMainManifest(false);
	}

	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry chunkEntry)
	{
		// A null entry, or an entry without an artifact, yields null with no read attempt.
		DvrChunkArtifact artifact = (chunkEntry == null) ? null : chunkEntry.getDvrArtifact();
		if (artifact == null)
			return null;
		return DvrChunkReaderUtils.retrieveChunk(this, getAppInstance(), artifact.getPath());
	}

	protected void removeArtifacts(Collection<DvrManifestEntry> entries)
	{
		if (entries == null || fileSystem == null)
			return;
		for (DvrManifestEntry entry : entries)
		{
			// Only chunk entries with an artifact have a file to delete; all other entries are
			// skipped.
			if (entry instanceof DvrManifestChunkEntry && ((DvrManifestChunkEntry)entry).getDvrArtifact() != null)
				fileSystem.delete(((DvrManifestChunkEntry)entry).getDvrArtifact().getPath());
		}
	}
}
