/*
 * Runs DVR for one stream base name. It owns the stream stores, tracks which store is recording
 * and which is played by default, and drives recording start, pause, resume, stop and reset.
 * Chunks and onMetadata arrive through storeChunks and storeOnMetadata, manifest entries are added
 * or purged per store by name, and archived stores are loaded back through the version handler.
 * Store and recording listeners are registered here and are notified of storage deletion and time
 * resets.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

public interface IDvrStreamManager
{
	public void addManifestEntries(String storeName, List<DvrManifestEntry> dvrManifestEntryList);
	public void addRepeaterHeartBeatItem();
	public boolean canRecord();
	public IApplicationInstance getApplicationInstance();
	public String getArchiveStrategy();
	public IDvrStreamStore getDefaultStreamingStore();
	public String getDvrFileSystemClass();
	public String getDvrStorageDir();
	public int getDvrStorageWindowSeconds();
	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate();
	public String getEncryptionRepeaterSharedSecret();
	public IDvrStreamStore getHighestVersionedStore();
	public WMSProperties getProperties();
	public IDvrStreamStore getRecordingStreamStore();
	public String getStreamBaseName();
	public IDvrStreamStore getStreamStore(String storeName);
	public List<IDvrStreamStore> getStreamStores();
	public IDvrStreamVersionHandler getStreamVersionHandler();
	public void initialManifest(String storeName, IDvrManifest dvrManifest);
	public void initialManifestEnd(String storeName);
	public boolean isRecording();
	public boolean isRecordingPaused();
	public IDvrStreamStore loadArchivedStore(String datedStreamName, DvrManifestHolder noteworthyProperties);
	public void notifyDvrStreamStorageDeleted(IDvrStreamStore streamStore, IDvrFileSystem fileSystem, boolean success);
	/**
	 * Passes chunk indexes, where the recording listener's timeReset carries prior and new times.
	 */
	public void notifyTimeReset(IDvrStreamStore streamStore, long lastClosingChunkIndex, long currentChunkIndex, TimeMapRecord timeMapRecord);
	/**
	 * These recording controls answer with a stream store, whereas IDvrStreamStore's answer with a
	 * boolean.
	 */
	public IDvrStreamStore pauseRecording();
	public void purgeManifestEntries(String storeName, DvrManifestEntryRangeGroup entryRangeGroup);
	public void resetStream(IMediaStream stream);
	public void resetStream();
	public IDvrStreamStore resumeRecording();
	public void setDefaultStreamingStore(IDvrStreamStore streamStore);
	public void setRecordingStreamStore(IDvrStreamStore streamStore);
	public IDvrStreamStore startRecording();
	public void stateChange(String streamName, DvrStreamStoreState state);
	public IDvrStreamStore stopRecording();
	/**
	 * Takes three packet holders, each with its own duration. IDvrStreamStore.storeChunks labels
	 * the same three slots video, audio and data.
	 */
	public DvrChunkStorageInfo storeChunks(int av1FirstChunkDuration, DvrPacketHolder firstChunkImageListHolder, int av1SecondChunkDuration, DvrPacketHolder secondChunkImageListHolder, int av1TertiaryChunkDuration, DvrPacketHolder tertiaryImageListHolder);
	public boolean storeOnMetadata(long currentTimecode, long timeCodeZero, AMFPacket amfPacket);
	public void touch(long curTime);
	public String getContextStr();
	public void addDvrRecordingListener(IDvrRecordingListener listener);
	public void addDvrStoreListener(IDvrStoreListener listener);
	public int getMinimumAvailableChunks();
}
