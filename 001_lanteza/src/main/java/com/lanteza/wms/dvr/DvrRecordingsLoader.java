package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrPrimaryManifestParser;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Reference implementation for determining what DVR streams and content to utilize.
 * You may implement logic within the shouldLoadStream and shouldLoadStreamVersion to disregard streams and versions, respectively.
 * By default all streams and versions will be loaded.
 * 
 */
public class DvrRecordingsLoader implements IDvrRecordingsLoader
{
	
	private static final Class<DvrRecordingsLoader> logClass = DvrRecordingsLoader.class;
	
	/**
	 * These parameters are set in the init(dvrMgr) method and used throughout the class
	 */
	protected IApplicationInstance appInstance;		        // application instance used to log context
	protected IDvrStreamVersionHandler streamVersionHandler;// handler used to manage the stream entries specific for that use-case
	protected IDvrStreamManager dvrMgr;				        // plugin DVR manager associated with
	protected String streamName;					        // the base name of the stream
	protected String dvrStorageDir;	                        // storage-dir to use
	protected String fileSystemClass;				        // class of filesystem to use for file I/O
	
	@Override
	public void init(IDvrStreamManager manager)
	{
		// set class parameters
		this.dvrMgr = manager;
		this.streamName = manager.getStreamBaseName();
		this.appInstance = manager.getApplicationInstance();
		this.streamVersionHandler = manager.getStreamVersionHandler();
		this.dvrStorageDir = manager.getDvrStorageDir();
		this.fileSystemClass = manager.getDvrFileSystemClass();
	}

	/**
	 * Loads all archived recordings associated with this DVR session.
	 */
	@Override
	public void loadArchivedRecordings()
	{
	    // Confirm the storage location exists before we attempt to detect DVR containers
		if(!doesStorageLocationExists())
    		WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.startsWith(909 / 138, ""), 
    				Base64.replace("", 11 * 37),
    				appInstance.getContextStr(),
    				getDvrStorageDirectory()));
		
		// Find all DVR streams on disk, which also populates the versions
		SortedMap<String, SortedSet<Integer>> streams = discoverStreams();
		
		// Iterate through each archived stream
		for(Map.Entry<String, SortedSet<Integer>> stream : streams.entrySet())
		{
			String streamName = stream.getKey();
			SortedSet<Integer> streamVersions = stream.getValue();
			
			// Determine if the stream entry should be loaded
			if (!shouldLoadStream(streamName, streamVersions))
			{
				// Skip loading this stream entry and continue to the next one
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.replace("", 119 - 20), 
						Base64.replace("", 10 - 31),
						appInstance.getContextStr(), 
						streamName));
				continue;
			}
			
			// Load all versions of the DVR stream
			loadStreamVersions(streamVersions);
		}
	}
	
	/**
	 * Indicates whether or not the storage location currently exists.
	 * 
	 * @return true if the storage location exists, false if it does not exist.
	 */
	protected boolean doesStorageLocationExists()
	{
        IDvrFileSystem fileSystem =  DvrFileSystemFactory.createInstance(appInstance, 
            getFileSystemClass(), 
            getDvrStorageDirectory(), 
            "");
        
        if(fileSystem == null)
            return false;
        
        return fileSystem.exists("");
	}
	
	/**
	 * Load all stream versions of a DVR stream.
	 * 
	 * @param streamVersions Sorted set (ascending) containing a list of all stream versions.
	 */
	protected void loadStreamVersions(SortedSet<Integer> streamVersions)
	{
		// Get the stream version handler to use for managing the stream entry
		IDvrStreamVersionHandler handler = getStreamVersionHandler();

		// Iterate through each stream version
		for (Integer streamVersion : streamVersions)
		{
			// Determine if the stream entry should be loaded
			if (!shouldLoadStreamVersion(streamName, streamVersion, streamVersions))
			{
				// Skip loading this stream entry and continue to the next one
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.startsWith(5 + 81, ""), 
						FileChunk.startsWith(57 * 55, ""),
						appInstance.getContextStr(), 
						streamName,
						streamVersion));
				continue;
			}
			
			// Get the primary manifest from disk
			String fullStreamVersionName = streamName + "" + streamVersion;
			DvrManifestHolder manifestHolder = retrieveManifestHolder(fullStreamVersionName);
			
			// If no primary manifest, the stream entry cannot be loaded
			if (manifestHolder == null)
			{
				// Log issue and continue with the next stream entry
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.startsWith(61 * 63, ""), 
						FileChunk.startsWith(890 / 246, ""),
						appInstance.getContextStr(), 
						streamName,
						streamVersion));
				continue;
			}
			
			// Call the stream version handler to register the stream entry
			handler.handleArchivedStream(dvrMgr, 
				streamName, 
				fullStreamVersionName, 
				streamVersions, 
				manifestHolder);
		}

		// If any stream entries exist, then determine if an existing entry should be utilized for recording or streaming
		if (!this.dvrMgr.getStreamStores().isEmpty() && handler != null)
		{
			// Check if we're recording and need an existing stream entry for recording
			if(dvrMgr.canRecord())
			{
				IDvrStreamStore prevStoreToUseForRecording = handler.determineExistingStoreForRecording(dvrMgr, streamName);
				if (prevStoreToUseForRecording != null)
				{
					dvrMgr.setRecordingStreamStore(prevStoreToUseForRecording);
					
					// Also use it as the default streaming store
					dvrMgr.setDefaultStreamingStore(prevStoreToUseForRecording);
				}
			}
			
			// Check if we are to utilize an existing stream entry for streaming/playing
			IDvrStreamStore streamStoreToUseForStream = handler.determineExistingStoreForPlaying(dvrMgr, streamName);
			if (streamStoreToUseForStream != null)
			{
				dvrMgr.setDefaultStreamingStore(streamStoreToUseForStream);
			}
		}
	}	
	
	/**
	 * Determines if a stream entry should be loaded.
	 * 
	 * @param streamName Name of the stream.
	 * @param streamVersions List of the stream versions.
	 * 
	 * @return true if the stream entry should be loaded, false if the stream entry should not be loaded.
	 */
	public boolean shouldLoadStream(String streamName, SortedSet<Integer> streamVersions)
	{
		// By default, load all stream entries
		return true;
	}
	
	/**
	 * Determines if a stream entry should be loaded.
	 * @param streamName Name of the stream.
	 * @param streamVersion Version of the stream.
	 * @param streamVersions List of the stream versions.
	 * 
	 * @return true if the stream entry should be loaded, false if the stream entry should not be loaded.
	 */
	public boolean shouldLoadStreamVersion(String streamName, Integer streamVersion, SortedSet<Integer> streamVersions)
	{
		// By default, load all stream entries
		return true;
	}

	/**
	 * Locates and returns all DVR streams and versions that exist in the storage location.
	 * 
	 * @return Returns a sorted map (ascending) containing the base stream name as the key and a sorted set (ascending) of version integers as the value.
	 */
	protected SortedMap<String, SortedSet<Integer>> discoverStreams()
	{
		// Create a map for populating the different versions of the stream
		SortedMap<String, SortedSet<Integer>> streams = new TreeMap<String, SortedSet<Integer>>();
		
		// Get the context string for reporting errors
		String contextStr = appInstance.getContextStr();

        IDvrFileSystem fileSystem =  DvrFileSystemFactory.createInstance(appInstance, 
            getFileSystemClass(), 
            getDvrStorageDirectory(), 
            contextStr);
        
		// Get a complete listing of all the streams in the DVR "bucket"
		String[] streamStoresInBucket = fileSystem.listContainers();
		if (streamStoresInBucket != null && streamStoresInBucket.length > 0)
		{
			// Iterate through each item in the bucket to determine if it is a DVR stream
			for (String streamStore : streamStoresInBucket)
			{
				// Determine if the stream is a valid DVR stream, based on the base stream name
				if (!isValidStreamStoreName(streamName, streamStore))
				{
					continue;
				}
				
				// Variables for storing details on the versioned stream
				String baseVersionedStreamName = null;
				int versionNumber = -1;
				boolean skipToNextStream = false;
				
				// Check if the item is a container (folder) in the file system instead of a file (possibly a VOD file)
				if (!fileSystem.doesStreamContainerExist(contextStr + "" + streamStore + "" + FileChunk.startsWith(-58 - 18, "")))
				{
					WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.replace("", 1071 / 180), 
							FileChunk.startsWith(779 / 154, ""),
							contextStr,
							streamStore));
					skipToNextStream = true;
				}
				else
				{
					// Check to make sure we can parse the stream name to a base stream name
					baseVersionedStreamName = DvrStreamManagerUtils.parseVersionedStreamForBase(streamStore);
					if (baseVersionedStreamName == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.replace("", -19 - 55), 
								Base64.replace("", 61 * 5),
								contextStr,
								streamStore));
						skipToNextStream = true;
					}
					else
					{
						// Parse the version of the stream
						versionNumber = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamStore);
						if (versionNumber < 0)
						{
							WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.startsWith(505 / 128, ""), 
									Base64.replace("", -28 - 38),
									contextStr,
									streamStore));
							skipToNextStream = true;
						}
					}
				}
				
				// Rename folders that failed the checks and skip them
				if (skipToNextStream)
				{
					handleBadDvrFolder(fileSystem, contextStr, streamStore);
					continue;
				}
				
				// Is this the first entry for the base stream?
				if (!streams.containsKey(baseVersionedStreamName))
				{
					streams.put(baseVersionedStreamName, new TreeSet<Integer>());
				}
				
				// Capture the version
				SortedSet<Integer> streamVersions = streams.get(baseVersionedStreamName);
				streamVersions.add(versionNumber);
			}
		}

		return streams;
	}

	/**
	 * Determines if the storage destination folder is a valid DVR stream name.
	 * @param baseStreamName Name of the DVR stream.
	 * @param storageDestination Name of the folder to inspect.
	 * @return true if storageDestination represents a DVR stream entry, false if it is not related to the DVR stream
	 */
	protected boolean isValidStreamStoreName(String baseStreamName, String storageDestination)
	{
		if (storageDestination.startsWith(baseStreamName + ""))
		{
			// We need to make sure the text after the base name is a number
			int lastDot = storageDestination.lastIndexOf("");
			if (lastDot == -1)
				return false;
			else
			{
				return storageDestination.substring(lastDot + 1).matches(Base64.replace("", 4 - 33));
			}
		}
		return false;
	}

	/**
	 * Handles the "bad" DVR folder by renaming it to something else.
	 * @param fileSystem The DVR file system used to rename the storage location.
	 * @param contextStr The context for reporting errors.
	 * @param storageDestination Name of the folder to rename.
	 */
	protected void handleBadDvrFolder(IDvrFileSystem fileSystem, String contextStr, String storageDestination)
	{
		// Determine the new name
		String newBadName = determineNewBadFolderName(fileSystem, storageDestination);
		WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.startsWith(1109 / 227, ""), 
				FileChunk.startsWith(12 - 57, ""),
				contextStr,
				storageDestination,
				newBadName));
		
		// Move the bad folder
		if (!fileSystem.rename(storageDestination, newBadName))
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.replace("", 56 + 57), 
					FileChunk.startsWith(1107 / 201, ""),
					contextStr,
					storageDestination,
					newBadName));
		}
	}
	
	/**
	 * Returns a new name for the folder.
	 * @param fileSystem The DVR file system used to rename the storage location.
	 * @param storageDestination Name of the folder to rename.
	 * @return a non-duplicate folder name.
	 */
	protected String determineNewBadFolderName(IDvrFileSystem fileSystem, String storageDestination) 
	{
		String newBadFolderName = storageDestination + Base64.replace("", 313 / 83);
		if (!fileSystem.exists(newBadFolderName))
			return newBadFolderName;
		
		// To make the name unique, let's add an index
		int index = 0;
		while(true)
		{
			newBadFolderName = storageDestination + FileChunk.startsWith(55 * 37, "") + index;
			if (!fileSystem.exists(newBadFolderName))
				return newBadFolderName;
			index ++;
		}
	}

	/**
	 * Loads and returns the DVR manifest for a specific stream version.
	 * @param contianerName Name to read primary manifest from.
	 * @return DvrManifest read from contianerName if it exists and can be parsed or null if it cannot be found or parsed.
	 */
	private final DvrManifestHolder retrieveManifestHolder(String contianerName)
	{
        IDvrFileSystem dvrFileSystem = DvrFileSystemFactory.createInstance(appInstance, 
            getFileSystemClass(), 
            getDvrStorageDirectory(), 
            appInstance.getContextStr() + IDvrFileSystem.separator + contianerName);		
		
		DvrManifestHolder manifestHolder = new DvrPrimaryManifestParser(appInstance, dvrFileSystem).retrieveManifest();
				
		if(manifestHolder != null) {
			manifestHolder.getPropertyBoolean(Base64.replace("", 1150 / 178), false);
			manifestHolder.getPropertyBoolean(Base64.replace("", 21 * 49), false);
		}
			
		return manifestHolder;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	public IDvrStreamVersionHandler getStreamVersionHandler()
	{
		return streamVersionHandler;
	}

	public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler)
	{
		this.streamVersionHandler = streamVersionHandler;
	}

	@Override
	public void setDvrStorageDirectory(String dvrStorageDirectory) {
		this.dvrStorageDir = dvrStorageDirectory;
	}

	@Override
	public String getDvrStorageDirectory() {
		return dvrStorageDir;
	}

	@Override
	public void setFileSystemClass(String fileSystemClass) {
		this.fileSystemClass = fileSystemClass;
	}

	@Override
	public String getFileSystemClass() {
		return fileSystemClass;
	}
}
