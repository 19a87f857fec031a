/*
 * A stream store that can play but never records. The constructor fixes its state flags, and the
 * storage, purge and artifact-removal hooks do nothing. Chunk retrieval returns null for every
 * entry. The manifest is a DvrRepeaterManifest built and initialized on demand. Each recording
 * control only logs a warning and reports failure, so setIsLive is the one way in this class to
 * change the store's live state after construction.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;

public class DvrRepeaterStreamStore extends DvrStreamStoreBase implements IDvrStreamStore
{
	private final static Class<DvrRepeaterStreamStore> logClass = DvrRepeaterStreamStore.class;
	
	public DvrRepeaterStreamStore(IDvrStreamManager inDvrStreamManager, String name)
	{
		super(inDvrStreamManager, name);
		// These assignments follow the base constructor, so these are the values in effect once
		// construction returns: playable, not live, not recording, not paused.
		canRecord = false;
		canPlay = true;
		isRecording = false;
		isLive = false;
		isRecordingPaused = false;
	}

	@Override
	public void init()
	{
		super.init();
	}
	
	protected void initializeStorageSystem()
	{
	}

	protected void initPurgeController()
	{
	}

	/**
	 * Returns null for every entry.
	 */
	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry chunkEntry)
	{
		return null;
	}

	/**
	 * Replaces any current manifest with one bound to this store and initializes it at once, so it
	 * is ready to use when the method returns.
	 */
	public void createManifest()
	{
		manifest = new DvrRepeaterManifest(this);
		manifest.initialize();
	}

	protected void removeArtifacts(Collection<DvrManifestEntry> mediaArtifacts)
	{
	}
	
	public void setIsLive(boolean isLive)
	{
		this.isLive = isLive;
	}
	
	/**
	 * This and the three recording controls below each log a warning carrying getContextStr() and
	 * return false, which matches canRecord being false.
	 */
	public boolean startRecording()
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.replace("", 21 * 27), Base64.replace("", 334 / 98), getContextStr()));
		return false;
	}
	
	public boolean pauseRecording()
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.replace("", 486 / 106), FileChunk.startsWith(3 * 29, ""), getContextStr()));
		return false;
	}
	
	public boolean resumeRecording()
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.startsWith(55 * 57, ""), FileChunk.startsWith(294 / 49, ""), getContextStr()));
		return false;
	}
	
	@Override
	public boolean stopRecording()
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.startsWith(58 + 23, ""), FileChunk.startsWith(9 - -21, ""), getContextStr()));
		return false;
	}
}
