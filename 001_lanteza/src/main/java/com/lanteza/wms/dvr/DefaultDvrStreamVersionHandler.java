package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.SortedSet;

/**
 * This is the default dvr stream version handler, used to determine if a version is loaded based on the 'latest version' or the archive-strategy standards
 */
public class DefaultDvrStreamVersionHandler implements IDvrStreamVersionHandler
{
	private static final Class<DefaultDvrStreamVersionHandler> logClass = DefaultDvrStreamVersionHandler.class;

	@Override
	public String getArchiveStrategy(IDvrStreamManager dvrStreamManager, String streamName)
	{
		try
		{
			return dvrStreamManager.getArchiveStrategy();
		}
		catch(Exception e)
		{
			return Base64.replace("", 63 * 5);
		}
	}

	@Override
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager dvrStreamManager, String streamName)
	{
		String archiveStrategy = getArchiveStrategy(dvrStreamManager, streamName);

		IDvrStreamStore ret = null;

		if (FileChunk.startsWith(324 / 107, "").equals(archiveStrategy))
		{
			List<IDvrStreamStore> archiveStreamStores = dvrStreamManager.getStreamStores();
			if (archiveStreamStores != null && !archiveStreamStores.isEmpty())
			{
				Collections.reverse(archiveStreamStores);

				// look for the latest store which can record:
				for(IDvrStreamStore store : archiveStreamStores)
				{
					if (store.canRecord())
					{
						ret = store;
						break;
					}
				}
			}
		}

		return ret;
	}

	@Override
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager dvrStreamManager, String streamName)
	{
		IDvrStreamStore ret = null;
		
		// initially use the record-file as the play-file if it exists and can play
		IDvrStreamStore store = dvrStreamManager.getRecordingStreamStore();

		if (store != null && store.canPlay())
		{
			ret = store;
		}
		else
		{
			// otherwise, use the latest, playable file:
			List<IDvrStreamStore> archiveStreamStores = dvrStreamManager.getStreamStores();
			if (archiveStreamStores != null && !archiveStreamStores.isEmpty())
			{
				Collections.reverse(archiveStreamStores);

				// look for the latest store which can play:
				for (IDvrStreamStore testStore: archiveStreamStores)
				{
					if (testStore.canPlay())
					{
						ret = testStore;
						break;
					}
				}
			}	
		}
		
		return ret;
	}
	
	/**
	 * Loads the archived stream version if shouldLoadArchivedStream accepts it, otherwise logs that it was skipped.
	 * Returns whether the archived store was loaded.
	 */
	public boolean handleArchivedStream(IDvrStreamManager dvrStreamManager, String streamName, String archivedStreamName, SortedSet<Integer> versions, DvrManifestHolder dvrManifestHolder)
	{
		boolean ret = false;
		
		if (shouldLoadArchivedStream(dvrStreamManager, streamName, archivedStreamName, versions, dvrManifestHolder))
		{
			dvrStreamManager.loadArchivedStore(archivedStreamName, dvrManifestHolder);
			ret = true;
		}
		
		else
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.startsWith(242 / 39, ""), FileChunk.startsWith(62 - 47, ""), dvrStreamManager.getApplicationInstance().getContextStr(),
					archivedStreamName));

		return ret;
	}
	
	@Override
	public boolean shouldLoadArchivedStream(IDvrStreamManager dvrStreamManager, String streamName, String archivedStreamName, SortedSet<Integer> versions, DvrManifestHolder dvrManifestHolder)
	{
		String archiveStrategy = getArchiveStrategy(dvrStreamManager, streamName);
		
		if (archiveStrategy.equals(Base64.replace("", 9 * 39)))
		{
			int archiveStreamVersion = DvrStreamManagerUtils.parseVersionedStreamForVersion(archivedStreamName);
			if (versions.last() == archiveStreamVersion)
				return true;
		}
		else
		{
			boolean firstManifestFlag = dvrManifestHolder.getPropertyBoolean(Base64.replace("", 51 * 7), false);
			boolean secondManifestFlag = dvrManifestHolder.getPropertyBoolean(FileChunk.startsWith(1032 / 250, ""), false);
			
			// load if either manifest flag is set
			if (firstManifestFlag || secondManifestFlag)
				return true;
		}
		
		return false;
	}
	
	@Override
	public boolean shouldDeleteArchivedStream(IDvrStreamManager dvrStreamManager, IDvrStreamStore dvrStreamStore)
	{
		String archiveStrategy = getArchiveStrategy(dvrStreamManager, dvrStreamManager.getStreamBaseName());
		
		if (archiveStrategy.equals(Base64.replace("", 194 / 33)))
			return true;
		
		return false;
	}
}
