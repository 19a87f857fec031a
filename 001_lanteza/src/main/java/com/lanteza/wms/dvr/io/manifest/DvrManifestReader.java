/*
 * Rebuilds an in-memory DVR manifest from storage. It parses the primary manifest, reads each
 * container's manifest with DvrManifestContainerParser, and converts every DvrEntryHolder into a
 * typed entry chosen by its numeric type. Entries are added one container at a time. Entries are
 * then purged when two stop-time properties of the primary manifest disagree. Each load discards
 * the previous result held by getManifest and getMainManifestInfo.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class DvrManifestReader 
{	
	private static final Class<DvrManifestReader> logClass = DvrManifestReader.class;

	private IDvrFileSystem fileSystem = null;
	private IApplicationInstance appInstance = null;
	private IDvrManifest manifest = new DvrInternalManifest();
	private DvrManifestHolder mainManifest = null;
	
	/**
	 * When true, chunk and onMetadata entries are kept only if their artifact exists in the
	 * container; codec and time-map entries are not checked.
	 */
	private boolean verifyArtifactExistence = true;
	
	public DvrManifestReader(IDvrFileSystem fileSystem, IApplicationInstance appInstance)
	{
		this.fileSystem = fileSystem;
		this.appInstance = appInstance;
	}
	
	public IDvrManifest getManifest()
	{
		return manifest;
	} 
	
	public DvrManifestHolder getMainManifestInfo()
	{
		return mainManifest;
	}
	
	public void setVerifyArtifactExistenceOnLoad(boolean flag)
	{
		verifyArtifactExistence = flag;
	}
	
	public boolean loadManifestFromFileSystem()
	{
		boolean success = false;
		// Both results are reset first, so a failed load leaves an empty manifest, or the
		// containers added before the failure, but no data from an earlier load.
		manifest = new DvrInternalManifest();
		mainManifest = null;
		
		try
		{			
			// retrieve primary manifest data
			DvrPrimaryManifestParser parser = new DvrPrimaryManifestParser(appInstance, fileSystem);
			// A null primary manifest ends the load with false, and no container is read.
			mainManifest = parser.retrieveManifest();
			if (mainManifest != null)
			{
				DvrManifestContainerParser containerParser = new DvrManifestContainerParser(this.appInstance, this.fileSystem);
				
				String[] containers = fileSystem.listContainers();			

				if (containers != null && containers.length>0)
				{
					for(int i=0; i<containers.length; i++)
					{
						String containerName = containers[i];
						DvrChunkArtifact artifact = null;
						DvrManifestEntry finalEntry = null;
						
						List<DvrEntryHolder> containerEntries = containerParser.retrieveContainerManifest(containerName);
						// A null list means that container's text could not be read; it is skipped
						// and the next container is processed.
						if (containerEntries != null)
						{
							List<DvrManifestEntry> mergedEntries = new ArrayList<DvrManifestEntry>();
							
							// videoCodec audioCodec
							MediaCodecInfoAudio cia = null;
							MediaCodecInfoVideo civ = null;

							for(DvrEntryHolder entry : containerEntries)
							{
								// finalEntry and the codec holders are reset for each entry, so a
								// skipped or unknown entry never reuses the previous entry's
								// object.
								finalEntry = null;
								
								cia = null;
								civ = null;
								
								// Types 8, 9 and 18 share the chunk-entry path, and each keeps its
								// own type value in the entry it creates.
								switch (entry.type)
								{
									// chunk entries
									case 8:
									case 9:
									case 18:
										if (!verifyArtifactExistence || doesArtifactExist(containerName, entry.path))
										{
											artifact = new DvrChunkArtifact(containerName, entry.path, entry.size);
											finalEntry = new DvrManifestChunkEntry(entry.type, entry.index, entry.start, entry.stop, entry.packetTime, entry.utcTime, artifact);
		
											// setEncryptions is called only when the entry carried
											// the encoded encryption attribute.
											if (entry.encBase64 != null)
											{
												DvrEncryptionInfoHolder encrInfo = new DvrEncryptionInfoHolder();
												encrInfo.deserializeBase64(entry.encBase64);
												
												((DvrManifestChunkEntry)finalEntry).setEncryptions(encrInfo);
											}
										}
										break;
	
									// onMetadata entry
									case 0:
										if (!verifyArtifactExistence || doesArtifactExist(containerName, entry.path))
										{
											byte[] ometaBytes = null;
											artifact = new DvrChunkArtifact(containerName, entry.path, entry.size);
											ometaBytes = Base64.decode(entry.metadata);
											finalEntry = new DvrManifestOnMetadataEntry(entry.index, entry.start, entry.packetTime, entry.utcTime, artifact, ometaBytes);
										}
										break;
		
									// codec info entry
									case 999:
										byte[] cia_bytes = Base64.decode(entry.audioCodec);
										// An empty decoded codec leaves that side null, so a codec
										// entry may carry only audio, only video, or neither.
										if (cia_bytes != null && cia_bytes.length>0)
										{
											cia = new MediaCodecInfoAudio();
											cia.deserialize(cia_bytes, 0, cia_bytes.length);
										}
										byte[] civ_bytes = Base64.decode(entry.videoCodec);
										if (civ_bytes != null && civ_bytes.length>0)
										{
											civ = new MediaCodecInfoVideo();
											civ.deserialize(civ_bytes, 0, civ_bytes.length);
										}
										
										finalEntry = new DvrManifestCodecEntry(entry.index, entry.start, entry.packetTime, entry.utcTime, cia, civ);
										break;
										
									// time map entry
									case 998:
										
										// Time-map entries need no artifact; the record pairs
										// dvrTime with packet and UTC time under the entry's name,
										// and chunkIndex is passed through to the entry.
										TimeMapRecord tRecord = new TimeMapRecord(entry.dvrTime, entry.packetTime, entry.utcTime, entry.name);
										finalEntry = new DvrManifestTimeMapEntry(entry.index, entry.chunkIndex, entry.start, entry.packetTime, entry.utcTime, tRecord);
		
										break;
										
									default:
										// Unknown types are logged through the holder's toString
										// and dropped.
										WMSLoggerFactory.getLogger(logClass).warn(Base64.replace("", 4 - 49) + entry);
										break;
								}
								
								if (finalEntry != null)
									mergedEntries.add(finalEntry);
							}
							// Each container's entries reach the manifest in one addToManifest
							// call, in the order they appeared in its file.
							manifest.addToManifest(mergedEntries);
						}
					}
				}

				// purge entries when the stored stop time differs from the origin stop time by more than the tolerance
				long originUTCStop = mainManifest.getPropertyLong(Base64.replace("", 18 + 120), 0);
				// Purging needs both stop times above zero and a gap over 10000 ms. For example,
				// 1,000,000 against 1,015,000 differs by 15,000 and purges the range
				// getEntriesToPurge selects for the origin stop, while 1,005,000 differs by 5,000
				// and keeps everything.
				if (originUTCStop > 0)
				{
					long stopUTC = mainManifest.getPropertyLong(FileChunk.startsWith(1071 / 173, ""), 0);

					if (stopUTC > 0)
					{
						long diffMS = Math.abs(originUTCStop - stopUTC);
						long toleranceMS = 10000;
						if (diffMS > toleranceMS)
						{
							DvrManifestEntryRangeGroup arranges = manifest.getEntriesToPurge(originUTCStop);
							
							manifest.purgeEntries(arranges);
						}
					}
				}
				// Success is reported only when the primary manifest was found and no exception
				// escaped; an exception in any container stops the remaining containers.
				success = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.replace("", 37 * 3), FileChunk.startsWith(41 * 55, "")), e);
			e.printStackTrace();
		}

		return success;
	}

	protected boolean doesArtifactExist(String containerPath, String artifactName)
	{
		boolean exists = false;
		
		// With no file system, every artifact counts as missing, so with verification on all chunk
		// and onMetadata entries are dropped.
		if (fileSystem != null)
			exists = fileSystem.exists(containerPath, artifactName);
		
		return exists;
	}

}
