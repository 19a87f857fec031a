/*
 * Represents one stored DVR stream. It holds its manifest, chunker, file system and purge
 * controller, stores incoming chunks and onMetadata, and serves manifest entries and chunks back
 * by index or time. Recording start, pause, resume and stop report through a boolean, and the
 * canPlay and canRecord flags can be set from outside. A store must be set up with init and
 * released with shutdown; reset and purgeEntries change its recorded content.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

import java.util.List;

public interface IDvrStreamStore
{
	public void addManifestEntries(List<DvrManifestEntry> entries);
	public boolean canPlay();
	public boolean canRecord();
	public IApplicationInstance getAppInstance();
	public IDvrChunker getChunker();
	public long getClosestStartTime(int type, long timecode);
	public String getContextStr();
	public DvrChunk getDvrChunkByIndex(int type, int index);
	/**
	 * Searches by DVR time, with a limit on how far from it the chunk may lie.
	 */
	public DvrChunk getDvrChunkNearTime(int type, long dvrTime, long maxDistance);
	public IDvrStreamManager getDvrManager();
	public int getDvrStorageWindowSeconds();
	public IDvrFileSystem getFileSystem();
	public IDvrManifest getManifest();
	public WMSProperties getProperties();
	public IDvrPurgeController getPurgeController();
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long timecode, int maxEntries);
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);
	public DvrManifestEntry getRecordedEntryByTime(int type, long timecode);
	public String getStreamName();
	public boolean hasAudio();
	public boolean hasData();
	public boolean hasEncryption();
	public boolean hasVideo();
	public void init();
	public boolean isLive();
	public boolean isLoaded();
	public boolean isRecording();
	public boolean isRecordingPaused();
	public boolean pauseRecording();
	public void purgeEntries(DvrManifestEntryRangeGroup ranges);
	public void reset();
	public boolean resumeRecording();
	public void setCanPlay(boolean canPlay);
	public void setCanRecord(boolean canRecord);
	public void setHasEncryption(boolean hasEncryption);
	public void shutdown();
	public boolean startRecording();
	public boolean stopRecording();
	/**
	 * Video, audio and data each come with their own duration and packet holder.
	 */
	public DvrChunkStorageInfo storeChunks(int vDur, DvrPacketHolder vHolder, int aDur, DvrPacketHolder aHolder, int dDur, DvrPacketHolder dHolder);
	/**
	 * Records onMetadata under both an absolute timecode and a UTC timecode.
	 */
	public boolean storeOnMetadata(long absTimecode, long utcTimecode, AMFPacket amfPacket);
}
