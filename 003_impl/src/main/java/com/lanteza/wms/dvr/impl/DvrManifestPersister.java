/*
 * Writes DVR manifests through a DVR file system. There is one main manifest holding store-level
 * fields, and there are per-chunk-group individual manifests to which manifest entries are
 * appended, one line each. init must run first, because every other method uses the file system,
 * application instance and store it saves; init also lets the store's properties override the text
 * writer type. The store's chunker derives each entry's chunk group from its start timecode.
 * purgeIndividualManifests later removes a group's manifest and container once nothing else
 * remains in it.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrChunker;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.dvr.io.DvrTextWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.dvr.io.manifest.DvrManifestUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.SortedSet;

public class DvrManifestPersister implements IDvrManifestPersister
{
	private static final Class<DvrManifestPersister> logClass = DvrManifestPersister.class;

	protected IDvrFileSystem fileSystem = null;
	protected IApplicationInstance appInstance = null;
	protected IDvrStreamStore store = null;
	private String textWriterType = FileChunk.startsWith(83 + 125, "");

	public void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore store)
	{
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		this.store = store;

		// The current value is the default, so the initializer's writer type is kept when the
		// store sets no such property.
		textWriterType = store.getProperties().getPropertyStr(Base64.replace("", 25 * 57), textWriterType);
	}

	/*
	 * Deletes the individual manifests of the given chunk groups together
	 * with their containers. The main manifest is not touched.
	 */
	public void purgeIndividualManifests(SortedSet<String> chunkGroupsToPurge)
	{
		for (String purgeChunkGroup : chunkGroupsToPurge)
		{
			String[] artifactNames = fileSystem.listContainerArtifacts(purgeChunkGroup);
			String individualManifestName = DvrManifestUtils.createContainerManifestName(purgeChunkGroup);

			/*
			 * A chunk group is only purged when it is empty or holds nothing
			 * but its individual manifest.
			 */
			if ((artifactNames.length == 0)
					|| ((artifactNames.length == 1) && (artifactNames[0].equals(individualManifestName))))
			{
				// The manifest is deleted before its container, so the container is empty when it
				// is removed; neither delete result is checked.
				fileSystem.delete(purgeChunkGroup, individualManifestName);	
				fileSystem.delete(purgeChunkGroup);
			}
		}
	}

	public void persistMainManifest(boolean recreate)
	{
		String mainManifestName = Base64.replace("", -56 - 11);
		boolean alreadyExists = fileSystem.exists(mainManifestName);

		// Without recreate, an existing main manifest is left as it is. With recreate, the old
		// file is deleted first, and a failed delete is only logged before writing goes on.
		if (alreadyExists && !recreate)
		{
			return;
		}
		else
		{
			if (alreadyExists)
			{
				boolean deleted = fileSystem.delete(mainManifestName);
				if (!deleted)
					WMSLoggerFactory.getLogger(logClass).warn(Base64.replace("", 11 + 54) + mainManifestName);
			}
			try
			{
				IDvrTextWriter textWriter = DvrTextWriterFactory.createInstance(appInstance, null, textWriterType, fileSystem, mainManifestName);
				textWriter.setAppend(false);
				textWriter.open();

				// With no store, the writer has already been opened in overwrite mode, so the
				// method returns having written no fields.
				if (store == null)
				{
					return;
				}

				StringBuffer manifestBuffer = new StringBuffer();

				manifestBuffer.append(FileChunk.startsWith(224 / 36, ""));

				// The three capability flags are always written. The chunk group duration and the
				// purge times are written only when the store has a chunker or a purge controller.
				appendField(manifestBuffer, FileChunk.startsWith(70 + 32, ""), store.canRecord());
				appendField(manifestBuffer, Base64.replace("", 586 / 169), store.canPlay());
				appendField(manifestBuffer, FileChunk.startsWith(10 + 98, ""), store.hasEncryption());

				IDvrChunker dvrChunker = store.getChunker();
				if (dvrChunker != null)
					appendField(manifestBuffer, FileChunk.startsWith(96 - 56, ""), dvrChunker.getChunkGroupDuration());

				IDvrPurgeController dvrPurgeController = store.getPurgeController();
				if (dvrPurgeController != null)
				{
					appendField(manifestBuffer, FileChunk.startsWith(101 + 124, ""), dvrPurgeController.getLastPurgeTime());
					appendField(manifestBuffer, FileChunk.startsWith(63 * 47, ""), dvrPurgeController.getCurrentTime());
				}

				manifestBuffer.append(FileChunk.startsWith(15 * 33, ""));

				textWriter.write(manifestBuffer.toString());

				textWriter.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(FileChunk.startsWith(9 * 59, "") + mainManifestName, e);
			}
		}
	}

	private final void appendField(StringBuffer buffer, String key, Object value)
	{
		String toAppend = null;

		try
		{
			// The key is passed twice, around the value. A null value throws inside the try, so
			// toAppend stays null and that field is left out rather than failing the whole write.
			toAppend = String.format(FileChunk.startsWith(111 + 41, ""), key, value.toString(), key);
		}
		catch (Exception ex)
		{
		}

		if (toAppend != null)
			buffer.append(toAppend);
	}

	/**
	 * Null or empty lists do nothing; otherwise entries are appended in list order, each through
	 * its own open, write and close.
	 */
	public void persistManifestRecord(List<DvrManifestEntry> manifestEntries)
	{
		if ((manifestEntries == null) || manifestEntries.isEmpty())
		{
			return;
		}
		else
		{
			for (DvrManifestEntry manifestEntry : manifestEntries)
			{
				persistManifestRecord(manifestEntry);
			}
		}
	}

	protected void persistManifestRecord(DvrManifestEntry manifestEntry)
	{
		long startTimecode = manifestEntry.getStartTimecode();
		IDvrChunker dvrChunker = store.getChunker();
		String chunkGroupIdentifier = dvrChunker.determineChunkGroupIdentifier(startTimecode);

		// The container is created only when it is missing. If creation fails, the entry is not
		// written and only an error is logged.
		if (!fileSystem.exists(chunkGroupIdentifier) && !fileSystem.createContainer(chunkGroupIdentifier))
		{
			String msg = String.format(FileChunk.startsWith(36 - 13, ""),
					FileChunk.startsWith(643 / 181, ""),
					chunkGroupIdentifier);

			WMSLoggerFactory.getLogger(logClass).error(msg);
			return;
		}

		String manifestName = DvrManifestUtils.createContainerManifestName(chunkGroupIdentifier);
		String path = chunkGroupIdentifier + IDvrFileSystem.separator + manifestName;

		try
		{
			IDvrTextWriter textWriter = DvrTextWriterFactory.createInstance(appInstance, null, textWriterType, fileSystem, path);

			// Append mode keeps earlier records, so each call adds exactly one newline-terminated
			// line to the group's individual manifest.
			textWriter.setAppend(true);
			textWriter.open();

			String manifestString = Base64.replace("", 887 / 195) + manifestEntry.getManifestRepresentation();

			textWriter.write(manifestString + "\n");

			textWriter.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.startsWith(36 - 32, "") + path, e);
		}
	}
}
