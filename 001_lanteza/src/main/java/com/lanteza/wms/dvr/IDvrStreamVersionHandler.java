/*
 * Decides which versioned store of a stream a manager uses. It picks the existing store to play or
 * to record into, decides whether an archived stream with its known versions and manifest
 * properties is loaded, handled or deleted, and names the archive strategy that applies.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;

import java.util.SortedSet;

public interface IDvrStreamVersionHandler
{
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager dvrStreamManager, String streamName);
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager dvrStreamManager, String streamName);
	public boolean handleArchivedStream(IDvrStreamManager dvrStreamManager, String streamName, String archivedStreamName, SortedSet<Integer> versions, DvrManifestHolder dvrManifestHolder);
	public boolean shouldDeleteArchivedStream(IDvrStreamManager dvrStreamManager, IDvrStreamStore dvrStreamStore);
	public String getArchiveStrategy(IDvrStreamManager dvrStreamManager, String streamName);
	public boolean shouldLoadArchivedStream(IDvrStreamManager dvrStreamManager, String streamName, String archivedStreamName, SortedSet<Integer> versions, DvrManifestHolder dvrManifestHolder);
}
