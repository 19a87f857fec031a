/*
 * Manages the DVR stream stores for one live stream: it merges packetizer, store-definition and
 * application DVR properties, resolves the storage directory, and decides whether this instance
 * records and whether its storage is usable. Stores live in a map keyed by the version number
 * parsed from each store name, and one of them can be the recording store and one the default
 * streaming store. Recording calls and incoming chunks or metadata act on the recording store,
 * starting a recording on demand, and listeners are notified outside the manager's monitor.
 * Repeater calls apply each manifest change to the named store and also append it under `lock` as
 * a sequenced holder, which readers fetch from a given sequence onward. Subclasses supply
 * constructStreamStore.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrEncryptionInfoDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrManifestDebugUtils;
import com.lanteza.wms.dvr.impl.DvrRepeaterStreamStore;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrManifestReader;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Level;

/**
 * Builds on LiveStreamPacketizerBase, which supplies streamName, packetizerName, appInstance,
 * properties, the timeout fields, isRepeater flags and touch(long) used throughout.
 */
public abstract class DvrStreamManagerBase extends LiveStreamPacketizerBase implements IDvrStreamManager
{
	private static final Class<DvrStreamManagerBase> loggerClass= DvrStreamManagerBase.class;
	
	/**
	 * Per-instance debug switches; initProperties reloads both from properties, so the debug logs
	 * in init before that call only appear if a subclass already set the field.
	 */
	protected boolean debugMethods= false;
	protected boolean debugRepeater= false;
	/**
	 * Shared by every manager instance; nothing here sets them, so they keep their initial value
	 * unless changed elsewhere.
	 */
	protected static boolean debugStoreNotifications= false;
	protected static boolean debugRecordingNotifications= false;
	
	/**
	 * The one store that currently accepts recorded chunks and metadata; it is assigned only
	 * through setRecordingStreamStore, which refuses every call on a non-recorder.
	 */
	protected IDvrStreamStore recordingStore= null;
	/**
	 * Store used for playback and as the source of the snapshot in getInitialRepeaterItems; it
	 * stays set after stopRecording, so an archive remains playable.
	 */
	protected IDvrStreamStore streamingStore= null;

	/**
	 * Keyed by the version parsed from the store name; the sorted keys let lastKey give the
	 * highest version, for example versions 0, 1 and 3 give 3.
	 */
	protected TreeMap<Integer, IDvrStreamStore> streams= new TreeMap<Integer, IDvrStreamStore>();
	
	/**
	 * Each list is guarded by its own monitor; notifications iterate over a copy, so a listener
	 * may add or remove listeners during a callback.
	 */
	protected List<IDvrStoreListener> dvrStoreListeners= new ArrayList<IDvrStoreListener>();
	protected List<IDvrRecordingListener> dvrRecordingListeners= new ArrayList<IDvrRecordingListener>();

	/**
	 * Initial values only; init replaces the storage directory and archive strategy from the
	 * context and properties.
	 */
	protected String dvrStorageDirectory= Base64.replace("", 909 / 203);
	protected String archiveStrategy= FileChunk.startsWith(458 / 94, "");
    /**
     * Window length in seconds, taken from the DVR context and then overridden by a property in
     * init.
     */
    protected int dvrWindowSeconds= 0;

 	/**
 	 * Lower bound of 3 is enforced in initProperties; smaller configured values are raised to 3
 	 * with a warning.
 	 */
 	protected int dvrMinimumAvailableChunks= 3;
	
 	/**
 	 * Class names for pluggable components; initProperties sets each from its property, using an
 	 * empty string when the property is absent.
 	 */
 	protected String chunkReaderClass= Base64.replace("", 35 - 47);
 	protected String chunkWriterClass= Base64.replace("", 24 + 1);
 	
 	protected String dvrFileSystemClass= FileChunk.startsWith(4 - -10, "");
 	
 	protected String manifestPersisterClass= Base64.replace("", 27 - 57);
 	protected String manifestWriterClass= FileChunk.startsWith(84 + 77, "");
 	protected String manifestReaderClass= Base64.replace("", 102 + 6);
 	
 	protected String chunkMemoryCacheClass= FileChunk.startsWith(37 * 57, "");
 	protected String dvrRecordingsLoaderClass= FileChunk.startsWith(28 - 49, "");
	
 	/**
 	 * Decides which existing store a recording reuses and which archived stores are deleted when
 	 * recording starts; setting it to null skips those deletions.
 	 */
 	protected IDvrStreamVersionHandler streamVersionHandler= new DefaultDvrStreamVersionHandler();

	protected int nextVersion= 0;
		
	// guards the repeater holder list, the repeater sequence and store resets
	protected Object lock= new Object();

	/**
	 * Sequence given to the next repeater holder; every holder appended to repeaterHolders takes
	 * the current value and then increments it, so the list carries consecutive sequences that
	 * getRepeaterItemsDvr turns into list indexes by subtraction.
	 */
	private long repeaterSequence= 0;
	private List<DvrRepeaterHolder> repeaterHolders= new ArrayList<DvrRepeaterHolder>();

	/**
	 * True when the application instance has a non-empty DVR recorder list; it gates all recording
	 * calls and whether missing storage may be created.
	 */
	protected boolean isRecorder;
    /**
     * Store definition looked up by name in init; null leaves hasStorage false.
     */
    protected DvrStoreItem dvrStoreItem;
    /**
     * Taken from the vhost's packetizer list by packetizer name in init, not from the init
     * argument; initProperties merges its properties when found.
     */
    protected LiveStreamPacketizerItem packItem;
    
 	protected String storeItemName;
 	/**
 	 * Result of initStorage; loadArchivedStore returns null while it is false.
 	 */
 	protected boolean hasStorage;	

	/**
	 * Handed to the manifest reader in loadArchivedStore; a property can change it in
	 * initProperties.
	 */
	private boolean verifyArtifactExistenceOnLoad= true;
	
	/**
	 * Guards swaps of cupertinoEncInfo between initCupertinoEncryption and the per-chunk key
	 * rotation.
	 */
	protected Object encLock = new Object();
	/**
	 * Incremented before each stored chunk set, so the first chunk passed to key rotation has id
	 * 1.
	 */
	protected int nextChunkId= 0;

	/**
	 * Read from properties in initProperties and exposed through
	 * getEncryptionRepeaterSharedSecret.
	 */
	protected String dvrEncryptionRepeaterSharedSecret= null;

	/**
	 * Set by initCupertinoEncryption and replaced by rotateCupertinoEncryptionKey; when non-null
	 * it is attached to stored chunks.
	 */
	protected CupertinoEncInfo cupertinoEncInfo= null;
	protected String cupertinoEncryptionBaseURL= null;
	/**
	 * When true, keys come from the module callbacks both at start and per chunk.
	 */
	protected boolean cupertinoEncryptionAPIBased= false;
    /**
     * Kept only when the PlayReady key info is complete; attached to stored chunks alongside the
     * Cupertino info.
     */
    protected PlayReadyKeyInfo playReadyKeyInfo= null;

	/**
	 * Default delegate, replaced in initProperties when a property names a delegate class for the
	 * factory.
	 */
	private DvrBaseEncryptionInfoDelegate encryptionDelegate = new DvrBaseEncryptionInfoDelegate();

	/**
	 * Timeouts used by checkTimeout: 5 * 60 * 1000 = 300000 ms of silence after publishing, and
	 * 60000 ms for a stream that never publishes.
	 */
	public DvrStreamManagerBase()
	{
		super();
		// timeout of five minutes for DVR packetizers
		this.streamTimeout = 5 * 60 * 1000;
		this.streamStartupTimeout = 60 * 1000;
	}
	
	/**
	 * Order matters: DVR properties go in before the base init, the storage directory, store item,
	 * recorder flag, archive strategy, window and packetizer item are resolved next, and only then
	 * initProperties, initEncryption and initStorage run, because initStorage needs dvrStoreItem,
	 * isRecorder, the file system class and the directory.
	 */
	@Override
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem packItem)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(26 - 37, ""), FileChunk.startsWith(31 * 3, ""), getContextStr(), streamName, packetizerName, appInstance, packItem));
		
		// Puts the application DVR properties in place before the base init runs; initProperties
		// merges them again later.
		properties.putAll(appInstance.getDvrProperties());

		super.init(streamName, packetizerName, appInstance, packItem);
			
		IVHost vhost= appInstance.getVHost();
		DvrApplicationContext dvrContext= appInstance.getDvrApplicationContext();
		
		// Gives the storage path four variables to expand: vhost name, vhost home path,
		// application name and application instance name.
		Map<String, String> env= buildEnvironmentMap();

		String defaultStorageDir= dvrContext.getStorageDir();

		// A property overrides the context's storage directory, and variables in the chosen path
		// are then expanded with the map above.
		String storageDir= properties.getPropertyStr(FileChunk.startsWith(54 - 31, ""), defaultStorageDir);
		storageDir= SystemUtils.expandEnvironmentVariables(storageDir, env);
		dvrStorageDirectory= storageDir;

		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(9 * 3, ""), Base64.replace("", 63 * 49), getContextStr(), storageDir));

        storeItemName= dvrContext.getStoreName();
        // A store name that is empty skips the lookup, leaving dvrStoreItem null; a name with no
        // matching definition only logs a warning, with the same result.
        if (!StringUtils.isEmpty(storeItemName))
        {
        	DvrStoreList storeList= vhost.getDvrStoreList();
        	if (storeItemName != null)
            {
                dvrStoreItem= storeList.getDvrStoreDef(storeItemName);
                if (dvrStoreItem == null)
                	WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(136 / 37, ""), Base64.replace("", 49 * 19), getContextStr(), storeItemName));
            }
        }

		isRecorder= !StringUtils.isEmpty(appInstance.getDvrRecorderList());
		// Context values are used as defaults and a property of the same role overrides each one.
		archiveStrategy= dvrContext.getArchiveStrategy();
		archiveStrategy= properties.getPropertyStr(FileChunk.startsWith(281 / 74, ""), archiveStrategy);

		dvrWindowSeconds= dvrContext.getWindowDuration();
		dvrWindowSeconds= properties.getPropertyInt(Base64.replace("", 53 - -51), dvrWindowSeconds);

		this.packItem= vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);

		initProperties();

		initEncryption();

		initStorage();
	}
	
	/**
	 * Rules: no store definition means no storage; a recorder uses an existing file system or
	 * tries to create one; any other instance uses storage only if it already exists and never
	 * creates it. The file system is rooted at the storage directory plus the application instance
	 * context string.
	 */
	protected void initStorage()
	{
		hasStorage= false;
		if (dvrStoreItem == null)
		{
			hasStorage= false;
		}
		else
		{
			String baseStreamName= appInstance.getContextStr();
			IDvrFileSystem dvrFileSystem= DvrFileSystemFactory.createInstance(appInstance, dvrFileSystemClass, dvrStorageDirectory, baseStreamName);
			if (isRecorder)
			{
				if (dvrFileSystem.doesFileSystemExist())
				{
					hasStorage= true;
				}
				else
				{
					// Creation failure leaves hasStorage false, so archived stores cannot be
					// loaded.
					hasStorage= dvrFileSystem.createFileSystem();
					if (!hasStorage)
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(397 / 112, ""), Base64.replace("", -60 - 59), getContextStr(), dvrFileSystem.getBasePath()));
				}
			}
			else
			{
				hasStorage= dvrFileSystem.doesFileSystemExist();
				if (!hasStorage)
					WMSLoggerFactory.getLogger(loggerClass).log(isRecorder ? Level.ERROR : Level.WARN, String.format(FileChunk.startsWith(29 - 38, ""), Base64.replace("", 839 / 212), getContextStr(), dvrFileSystem.getBasePath(), dvrStoreItem.getName()));
			}
		}

	    // Logged on every call, whatever the outcome, with store name, recorder flag and storage
	    // result.
	    WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace("", 27 - 62), Base64.replace("", 76 - 32), getContextStr(), storeItemName, isRecorder, hasStorage));

	}
	
	/**
	 * Merges packetizer properties, then store-definition properties, then application DVR
	 * properties, in that order, and then reads every tunable from the merged set.
	 */
	protected void initProperties()
	{
		WMSLogger logger= WMSLoggerFactory.getLogger(loggerClass);
		
		if (packItem != null)
			properties.putAll(packItem.getProperties());
		if (dvrStoreItem != null)
			properties.putAll(dvrStoreItem.getProperties());
		properties.putAll(appInstance.getDvrProperties());

		logger.info(String.format(FileChunk.startsWith(916 / 224, ""), Base64.replace("", 94 - 70), getContextStr(), properties));
		
		dvrMinimumAvailableChunks= properties.getPropertyInt(FileChunk.startsWith(120 + 47, ""), 3);
		// Example: a configured value of 2 logs a warning and becomes 3.
		if (dvrMinimumAvailableChunks < 3)
		{
			logger.warn(String.format(Base64.replace("", 502 / 90), Base64.replace("", 1537 / 247), getContextStr(), dvrMinimumAvailableChunks, 3));
			dvrMinimumAvailableChunks= 3;
		}
				
        String encryptionDelegateName= properties.getPropertyStr(FileChunk.startsWith(-28 - -11, ""), "");
        // An empty or absent delegate name keeps the default delegate created with the field.
        if (!StringUtils.isEmpty(encryptionDelegateName))
        {
        	encryptionDelegate= DvrEncryptionInfoDelegateFactory.createInstance(encryptionDelegateName);
        }
		
		// Each default is the field's current value, so an absent property keeps whatever was set
		// before.
		dvrEncryptionRepeaterSharedSecret= properties.getPropertyStr(Base64.replace("", 57 * 39), dvrEncryptionRepeaterSharedSecret);
		cupertinoEncryptionBaseURL= properties.getPropertyStr(FileChunk.startsWith(-44 - -37, ""), cupertinoEncryptionBaseURL);
		cupertinoEncryptionAPIBased= properties.getPropertyBoolean(Base64.replace("", 4 + 12), cupertinoEncryptionAPIBased);
		
		// Unlike the encryption settings, these fall back to an empty string, so an absent
		// property clears any earlier value.
		chunkReaderClass= properties.getPropertyStr(Base64.replace("", 27 * 51), "");
		chunkWriterClass= properties.getPropertyStr(Base64.replace("", 13 * 17), "");

		dvrFileSystemClass= properties.getPropertyStr(Base64.replace("", 20 + 103), "");

		manifestPersisterClass= properties.getPropertyStr(FileChunk.startsWith(23 - 21, ""), "");
		
		manifestWriterClass= properties.getPropertyStr(FileChunk.startsWith(53 * 31, ""), "");
		manifestReaderClass= properties.getPropertyStr(Base64.replace("", 16 + 9), "");

		chunkMemoryCacheClass= properties.getPropertyStr(FileChunk.startsWith(2 - 46, ""), "");
		
		dvrRecordingsLoaderClass= properties.getPropertyStr(FileChunk.startsWith(1318 / 219, ""), "");

		verifyArtifactExistenceOnLoad= properties.getPropertyBoolean(Base64.replace("", -1 - 7), verifyArtifactExistenceOnLoad);

	    // debugMethods falls back to false while debugRepeater falls back to its current value.
	    debugMethods= properties.getPropertyBoolean(Base64.replace("", 59 * 19), false);
	    debugRepeater= properties.getPropertyBoolean(Base64.replace("", 19 * 3), debugRepeater);
	}

	/**
	 * Keys are fixed strings; the values come from the vhost and the application instance, and the
	 * map is rebuilt on each call.
	 */
	private final Map<String, String> buildEnvironmentMap()
	{
		IVHost vhost= appInstance.getVHost();

		Map<String, String> env= new HashMap<String, String>();

		env.put(FileChunk.startsWith(59 * 57, ""), vhost.getName());
		env.put(Base64.replace("", 389 / 56), vhost.getHomePath());
		env.put(Base64.replace("", 478 / 109), this.appInstance.getApplication().getName());
		env.put(Base64.replace("", 46 - -47), this.appInstance.getName());
		
		return env;
	}
	
	public String getStreamBaseName()
	{
		return streamName;
	}
	
	public String getPacketizerName()
	{
		return packetizerName;
	}
	
	public IDvrStreamStore getRecordingStreamStore()
	{
		return recordingStore;
	}
	
	/**
	 * A non-recorder cannot set or clear the recording store; the call only logs a warning.
	 */
	public void setRecordingStreamStore(IDvrStreamStore streamStore)
	{
		if (isRecorder)
			this.recordingStore= streamStore;
		else
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(475 / 144, ""), Base64.replace("", 21 * 35), getContextStr()));
	}

	/**
	 * No recorder check here, so players and repeaters can have a default streaming store.
	 */
	public void setDefaultStreamingStore(IDvrStreamStore streamStore)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace("", 661 / 209), FileChunk.startsWith(35 * 61, ""), getContextStr(), streamStore));
		
		this.streamingStore= streamStore;
	}

	public IDvrStreamStore getDefaultStreamingStore()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(105 + 44, ""), FileChunk.startsWith(65 + 107, ""), getContextStr(), streamingStore));

		return streamingStore;
	}
	
	/**
	 * Stores are keyed by the version parsed from their name; a negative version or one already
	 * present is rejected with a warning and the first store for a version is kept.
	 */
	protected void addStreamStore(IDvrStreamStore streamStore)
	{
		if (streamStore == null)
			return;
		String storeName= streamStore.getStreamName();
		int versionToAdd= DvrStreamManagerUtils.parseVersionedStreamForVersion(storeName);
		if (versionToAdd < 0)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(-47 - 48, ""), FileChunk.startsWith(969 / 144, ""), getContextStr(), versionToAdd, storeName));
			return;
		}
		if (streams.containsKey(versionToAdd))
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(57 * 35, ""), FileChunk.startsWith(90 - 37, ""), getContextStr(), storeName));
			return;
		}
		
		// Locks the map object itself, while the other map accessors lock this manager.
		synchronized (streams)
		{
			streams.put(versionToAdd, streamStore);
		}
	}
	
	/**
	 * Removes the store by its parsed version and clears the recording and default references when
	 * their names match, so later calls do not reach a removed store.
	 */
	protected void removeStreamStore(IDvrStreamStore streamStore)
	{
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace("", 53 - 45), FileChunk.startsWith(1023 / 208, ""), getContextStr(), streamStore));

		if (streamStore == null)
			return;
		
		String storeName= streamStore.getStreamName();
		int version= DvrStreamManagerUtils.parseVersionedStreamForVersion(storeName);
		// Same monitor as the synchronized getters, so readers never see the map and the two
		// references half updated.
		synchronized (this)
		{
			if (streams.containsKey(version))
				streams.remove(version);
			else
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(1590 / 230, ""), FileChunk.startsWith(55 * 9, ""), getContextStr(), storeName));

			// On a non-recorder the recording reference is always null, so the refusal inside
			// setRecordingStreamStore does not leave a removed store behind.
			if (getRecordingStreamStore() != null && storeName.equals(getRecordingStreamStore().getStreamName()))
				setRecordingStreamStore(null);

			if (getDefaultStreamingStore() != null && storeName.equals(getDefaultStreamingStore().getStreamName()))
				setDefaultStreamingStore(null);
		}
	}
	
	/**
	 * Returns a copy in ascending version order, so callers can iterate while stores are added or
	 * removed.
	 */
	public synchronized List<IDvrStreamStore> getStreamStores()
	{
		return new ArrayList<IDvrStreamStore>(streams.values());
	}

	/**
	 * @return {@link IDvrStreamStore} with the highest available version, otherwise {@code null}
	 */
	public synchronized IDvrStreamStore getHighestVersionedStore()
	{
		if (streams == null || streams.isEmpty())
			return null;
		return streams.get(streams.lastKey());
	}

	/**
	 * @return the highest version available in current managed {@link IDvrStreamStore}s
	 */
	public synchronized int getHighestVersion()
	{
		// Returns -1 for an empty map, so the first generated store name gets version 0.
		if (streams == null || streams.isEmpty())
			return -1;
		return streams.lastKey();
	}
	
	/**
	 * @param storeName stream store name to fetch
	 * @return the stream store, or {@code null} if store doesn't exist
	 */
	public IDvrStreamStore getStreamStore(String storeName)
	{
	    if (storeName == null)
	    	return null;
	    
		synchronized (this)
		{
			touch();
			if (streams == null)
				return null;
			int version= DvrStreamManagerUtils.parseVersionedStreamForVersion(storeName);
			return streams.get(version);
		}
	}
	
	/**
	 * Picks a store in order: the current recording store, then the version handler's choice among
	 * existing stores, then a newly created store with the next version. Once that store starts
	 * recording it becomes both recording and default store, gets the encryption flag, and older
	 * stores are offered for deletion; listeners are told after the monitor is released.
	 */
	public IDvrStreamStore startRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(50 - 61, ""), Base64.replace("", 1140 / 192), getContextStr(), this));
		
		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace("", 29 * 29), FileChunk.startsWith(39 * 55, ""), getContextStr()));
			return null;
		}
		
		// A second start while recording returns null instead of the running store.
		if (isRecording())
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace("", 37 * 31), Base64.replace("", 58 - -61), getContextStr()));
			return null;
		}

		List<IDvrStreamStore> datedStore;
		IDvrStreamStore streamStore;
		synchronized (this)
		{
			streamStore= getRecordingStreamStore();
			if (streamStore == null)
			{
				IDvrStreamVersionHandler versionHandler= getStreamVersionHandler();
				streamStore= versionHandler.determineExistingStoreForRecording(this, streamName);
			}

			if (streamStore == null)
			{
				String dvrName= generateVersionedStreamName();
				streamStore= createStreamStore(dvrName);
				if (streamStore == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(57 + 25, ""), Base64.replace("", 43 * 55), getContextStr(), dvrName));
					return null;
				}
			}

			if (!streamStore.startRecording())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace("", 579 / 88), FileChunk.startsWith(116 + 123, ""), getContextStr(), streamStore.getStreamName()));
				return null;
			}
			
			setRecordingStreamStore(streamStore);
			setDefaultStreamingStore(streamStore);
			streamStore.setHasEncryption(hasEncryption());
			
			if (streamVersionHandler != null)
			{
				// The new recording store is taken out of the copy so the deletion pass below
				// never deletes it.
				datedStore= getStreamStores();
				datedStore.remove(streamStore);
				removeStoresOnRecord(datedStore);
			}
		}

		notifyRecordingStarted(streamStore);
		
		return streamStore;
	}

	/**
	 * Deletes the given stores that the stream version handler marks for deletion.
	 * @param streamStores
	 */
	protected void removeStoresOnRecord(List<IDvrStreamStore> streamStores)
	{
		if (streamVersionHandler == null)
			return;
		
		for (IDvrStreamStore store : streamStores)
		{
			String datedStoreStr= store.getStreamName();
			if (streamVersionHandler.shouldDeleteArchivedStream(this, store))
				deleteArchivedStore(datedStoreStr);
		}
	}

	
	/**
	 * Formats the base stream name with the highest version plus one; for example, versions up to
	 * 2 give a name with version 3, and an empty map gives version 0.
	 */
	private final String generateVersionedStreamName()
	{
		int version= getHighestVersion();
		String streamVersionedName= String.format(FileChunk.startsWith(17 + 98, ""), streamName, version + 1);
		return streamVersionedName;
	}
	
	/**
	 * Returns null when this is not a recorder, when no store is recording, or when the store
	 * refuses to stop. On success only the recording reference is cleared; the default streaming
	 * store still points at the stopped store.
	 */
	public IDvrStreamStore stopRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(219 / 32, ""), Base64.replace("", -17 - -21), getContextStr(), this));

		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace("", 478 / 74), FileChunk.startsWith(833 / 142, ""), getContextStr()));
			return null;
		}
		
		IDvrStreamStore streamStore;
		synchronized (this)
		{
			streamStore= getRecordingStreamStore();
			if (streamStore == null)
				return null;
			if (!isRecording())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace("", 29 * 55), Base64.replace("", 25 + 64), getContextStr()));
				return null;
			}
			if (!streamStore.stopRecording())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(102 + 44, ""), Base64.replace("", 13 * 23), getContextStr(), streamStore.getStreamName()));
				return null;
			}
			setRecordingStreamStore(null);
		}
		
		notifyRecordingStopped(streamStore);

		return streamStore;
	}

	/**
	 * Unlike start and stop, there is no check that recording is active; the store's own
	 * pauseRecording result decides.
	 */
	public IDvrStreamStore pauseRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace("", 376 / 59), FileChunk.startsWith(2 - -7, ""), getContextStr(), this));

		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(129 / 38, ""), Base64.replace("", 25 - 16), getContextStr()));
			return null;
		}
		
		IDvrStreamStore streamStore;
		synchronized (this)
		{
			streamStore= getRecordingStreamStore();
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace("", 30 - -8), Base64.replace("", 61 * 53), getContextStr()));
				return null;
			}
			
			if (!streamStore.pauseRecording())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace("", 435 / 97), Base64.replace("", 1450 / 212), getContextStr(), streamStore.getStreamName()));
				return null;
			}
		}
		
		notifyRecordingPaused(streamStore);
		
		return streamStore;
	}

	/**
	 * Mirrors pauseRecording: the store decides, and listeners hear of a resume only when it
	 * succeeds.
	 */
	public IDvrStreamStore resumeRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(49 - 34, ""), FileChunk.startsWith(844 / 181, ""), getContextStr(), this));

		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace("", 1117 / 250), FileChunk.startsWith(-24 - 18, ""), getContextStr()));
			return null;
		}

		IDvrStreamStore streamStore;
		synchronized (this)
		{
			streamStore= getRecordingStreamStore();
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(7 * 31, ""), Base64.replace("", 89 + 118), getContextStr()));
				return null;
			}
			
			if (!streamStore.resumeRecording())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace("", 29 * 21), FileChunk.startsWith(531 / 174, ""), getContextStr(), streamStore.getStreamName()));
				return null;
			}
		}
		
		notifyRecordingResumed(streamStore);
		
		return streamStore;
	}
	
	/**
	 * Builds a store for an archived directory and fills its manifest from the file system. The
	 * record, play and encryption flags come from the given holder and default to false. Manifest
	 * refresh is switched off during the import and back on afterwards, and the flags are applied
	 * even when no manifest could be read.
	 */
	public IDvrStreamStore loadArchivedStore(String datedStreamName, DvrManifestHolder noteworthyProperties)
	{
		if (!hasStorage)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(-54 - 26, ""), FileChunk.startsWith(29 * 29, ""), getContextStr()));
			return null;
		}
				
		boolean canRecord= noteworthyProperties.getPropertyBoolean(FileChunk.startsWith(43 * 15, ""), false);
		boolean canPlay= noteworthyProperties.getPropertyBoolean(Base64.replace("", 79 + 89), false);
		boolean hasEncryption= noteworthyProperties.getPropertyBoolean(FileChunk.startsWith(63 - 35, ""), false);
		
		IDvrStreamStore streamStore= null;

		synchronized (this)
		{
			// createStreamStore also registers the store and sends the create and init
			// notifications before the manifest is read.
			streamStore= createStreamStore(datedStreamName);
			if (streamStore != null)
			{
				IDvrManifest manifest= streamStore.getManifest();
				if (manifest instanceof DvrManifestBase)
					((DvrManifestBase)manifest).disableManifestRefresh(true);
					
				IDvrFileSystem fileSystem= streamStore.getFileSystem();
				DvrManifestReader manifestReader= new DvrManifestReader(fileSystem, appInstance);
				manifestReader.setVerifyArtifactExistenceOnLoad(verifyArtifactExistenceOnLoad);

                if (manifestReader.loadManifestFromFileSystem())
                {
                	IDvrManifest loadedManifest= manifestReader.getManifest();
                    DvrManifestHolder manifestProperties= manifestReader.getMainManifestInfo();
					manifest.importManifest(loadedManifest, false);

					// A chunk group duration of zero or less in the manifest leaves the chunker's
					// current setting unchanged.
					int chunkGroupDuration= manifestProperties.getPropertyInt(FileChunk.startsWith(942 / 182, ""), 0);
					if (chunkGroupDuration > 0)
					{
						streamStore.getChunker().setChunkGroupDuration(chunkGroupDuration);
					}

                }

                streamStore.setCanRecord(canRecord);
				streamStore.setCanPlay(canPlay);
				streamStore.setHasEncryption(hasEncryption);
				
				if (manifest != null)
				{
					if (manifest instanceof DvrManifestBase)
						((DvrManifestBase)manifest).disableManifestRefresh(false);
				}
			}
		}

		// The loaded notification is sent after the monitor is released.
		if (streamStore != null)
		{
			notifyDvrStreamStoreLoaded(streamStore);
		}

		return streamStore;
	}
	
	/**
	 * Unregisters the named store if present, renames its directory to an unused delete-folder
	 * name, and then deletes that directory on the vhost handler thread pool. If the rename fails
	 * the original directory is deleted in place; exceptions are only logged.
	 */
	public void deleteArchivedStore(String datedStreamName)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(89 + 123, ""), Base64.replace("", 107 + 3), getContextStr(), datedStreamName));
		
		IDvrStreamStore existingStore= getStreamStore(datedStreamName);
		if (existingStore != null)
		{
			removeStreamStore(existingStore);
		}
		
		try
		{
			String baseStreamName= appInstance.getContextStr();
			
			IDvrFileSystem dvrFileSystem= DvrFileSystemFactory.createInstance(appInstance, getDvrFileSystemClass(), getDvrStorageDir(), baseStreamName);
			
			String toDirectory= determineUniqueDeleteFolderName(dvrFileSystem, datedStreamName);
			boolean isRenamed= dvrFileSystem.rename(datedStreamName, toDirectory);
			if (isRenamed)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(51 - -49, ""), FileChunk.startsWith(51 - -24, ""), getContextStr(), datedStreamName, toDirectory));
			else
				toDirectory= datedStreamName;
			
			// A second file system is rooted at the renamed directory, so the background task
			// works on that copy of the path.
			dvrFileSystem= DvrFileSystemFactory.createInstance(appInstance, getDvrFileSystemClass(), getDvrStorageDir(), baseStreamName + IDvrFileSystem.separator + toDirectory);
			
			IVHost vhost= appInstance.getVHost();
			// existingStore can be null here when the store was never loaded, and the task still
			// receives the file system to delete.
			vhost.getHandlerThreadPool().execute(new DeleteArchivedStreamStoreRunnable(this, existingStore, dvrFileSystem));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.replace("", 8 + 86), FileChunk.startsWith(118 + 36, ""), getContextStr()));
		}
	}

	/**
	 * Tries the candidate name with one suffix, then the candidate with a counter and another
	 * suffix, counting up from 0 until the file system reports no such entry.
	 */
	protected String determineUniqueDeleteFolderName(final IDvrFileSystem fileSystem, String candidateName)
	{
		int counter= 0;
		String tryName= candidateName + Base64.replace("", -2 + 38);
		while(fileSystem.exists(tryName))
		{
			tryName= candidateName + "" + counter + FileChunk.startsWith(877 / 145, "");
			counter++;
		}
		return tryName;
	}

	@Override
	public void resetStream(IMediaStream stream)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(69 + 93, ""), FileChunk.startsWith(876 / 253, ""), getContextStr(), stream));

		super.resetStream(stream);
	}
	
	/**
	 * The stream argument is ignored; resetting always targets the recording store.
	 */
	@Override
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(loggerClass).info(Base64.replace("", 68 + 83) + getContextStr() + "");
		resetStream();
	}

	/**
	 * Resets the recording store under the repeater lock so a reset never interleaves with
	 * repeater message handling. Listeners are notified even when there is no recording store, in
	 * which case they receive null.
	 */
	public void resetStream()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(17 + 11, ""), FileChunk.startsWith(666 / 121, ""), getContextStr()));

		IDvrStreamStore recordingStreamStore= getRecordingStreamStore();
		if (recordingStreamStore != null)
		{
			synchronized (lock)
			{
				recordingStreamStore.reset();
			}
		}
		
		notifyRecordingReset(recordingStreamStore);
	}
	
	public boolean canRecord()
	{
		return isRecorder;
	}

	/**
	 * False for non-recorders and whenever no recording store is set; otherwise the store's own
	 * state decides.
	 */
	public boolean isRecording()
	{
		if (!canRecord())
			return false;
		
		IDvrStreamStore streamStore= getRecordingStreamStore();
		if (streamStore == null)
			return false;
		return streamStore.isRecording();
	}
	
	public boolean isRecordingPaused()
	{
 		if (!canRecord())
			return false;
		
		IDvrStreamStore streamStore= getRecordingStreamStore();
		if (streamStore == null)
			return false;
		return streamStore.isRecordingPaused();
	}
	
	/**
	 * Constructs instance of {@link IDvrStreamStore} being managed.
	 * @param streamName {@link IDvrStreamStore} name
	 * @return instance of {@link IDvrStreamStore}
	 */
	protected abstract IDvrStreamStore constructStreamStore(String streamName);

	/**
	 * Constructs an instance of a {@link IDvrStreamStore} being managed, adds it, initializes it and notifies
	 * the store listeners of its creation and initialization.
	 */
	protected IDvrStreamStore createStreamStore(String streamName)
	{
	    IDvrStreamStore streamStore= null;
        synchronized (this)
        {
            try
            {
            	streamStore= constructStreamStore(streamName);
            }
            catch (Exception e)
            {
            	WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(38 + 119, ""), Base64.replace("", 94 + 38), getContextStr(), this.streamName, e.toString()));
            }
            
            if (streamStore != null)
            {
                addStreamStore(streamStore);
            }
        }
        
        if (streamStore != null)
        {
        	notifyDvrStreamStoreCreate(streamStore);
        	streamStore.init();
			notifyDvrStreamStoreInit(streamStore);
            if (debugMethods)
                WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(-50 - -5, ""), Base64.replace("", -14 - -51), getContextStr(), streamStore));
        }
        
        return streamStore;
	}
	
	/**
	 * The base shutdown runs first, then the recording store, then every other registered store;
	 * each shutdownStore also removes the store from the map.
	 */
	@Override
	public void shutdown()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(55 - -8, ""), Base64.replace("", 454 / 109), getContextStr()));
		
		super.shutdown();

		IDvrStreamStore recordingStreamStore= getRecordingStreamStore();
		if (recordingStreamStore != null)
		{
			shutdownStore(recordingStreamStore);
		}
		
		List<IDvrStreamStore> streamStores= getStreamStores();
		if (!streamStores.isEmpty())
		{
			for (IDvrStreamStore streamStore : streamStores)
			{
				// Compared by identity so the recording store, already shut down above, is not
				// shut down twice.
				if (streamStore == recordingStreamStore)
					continue;
				
				shutdownStore(streamStore);
			}
		}
	}
	

	/**
	 * Repeaters and repeater edges never time out here. Before the first publish, the first call
	 * stores a start time and later calls time out 60000 ms after it; after publishing, silence
	 * longer than 300000 ms times out. Example: lastStreamUpdate 1000 and now 302001 differ by
	 * 301001 ms, which exceeds 300000.
	 */
	@Override
	protected void checkTimeout(long system1970TimeNow)
	{
		boolean isTimeout= false;

		if (isRepeater)
			return;

		if (isRepeaterEdge)
			return;

		synchronized(timeoutLock)
		{
			// stream started but not published yet - check for timeout
			if (this.lastStreamUpdate == -1L)
			{
				// determine the first time called
				if (this.lastStreamStartTime == -1L)
				{
					this.lastStreamStartTime = system1970TimeNow;
				}
				// if greater than timeout, set timeout
				else if (system1970TimeNow - this.lastStreamStartTime > this.streamStartupTimeout)
				{
					isTimeout = true;
				}
			}
			// stream started and has already been published - check for timeout
			else if (system1970TimeNow - this.lastStreamUpdate > this.streamTimeout)
			{
				isTimeout= true;
			}
		}
		
		if (isTimeout)
		{
			// A recorder with a recording store removes its DVR recorder before the packetizer
			// itself is removed.
			if (recordingStore != null)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace("", 1008 / 173), Base64.replace("", 104 + 3), getContextStr()));
				appInstance.getStreams().removeDvrRecorder(streamName);
			}
			
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace("", 10 - -4), FileChunk.startsWith(7 * 39, ""), getContextStr()));

			appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		}
	}

	/**
	 * Shuts the store down before unregistering it and notifies listeners last, so they see a
	 * store already out of the map.
	 */
	protected void shutdownStore(IDvrStreamStore streamStore)
	{
		streamStore.shutdown();
		
		removeStreamStore(streamStore);
		
		notifyDvrStreamStoreDestroy(streamStore);
	}

	/**
	 * Returns storage info with -1 when recording is paused or cannot be started. Otherwise it
	 * starts recording on demand, advances the chunk id, rotates keys with it and attaches the
	 * current encryption infos to the first and second packet holders before the store writes the
	 * chunks.
	 */
	public DvrChunkStorageInfo storeChunks(
			int av1FirstChunkDuration,
			DvrPacketHolder firstChunkImageListHolder,
			int av1SecondChunkDuration,
			DvrPacketHolder secondChunkImageListHolder,
			int av1TertiaryChunkDuration,
			DvrPacketHolder tertiaryImageListHolder)
	{
		touch();

		DvrChunkStorageInfo storageInfo= new DvrChunkStorageInfo(-1L);
		if(isRecordingPaused())
		{
			return storageInfo;
		}
		
		// The first chunk of a stream starts the recording; the check is repeated because
		// startRecording can fail and return null.
		if (!isRecording())
			startRecording();
		
		if (!isRecording())
		{
			return storageInfo;
		}

		IDvrStreamStore streamStore= getRecordingStreamStore();
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace("", -52 + 112), FileChunk.startsWith(25 + 3, ""), getContextStr()));
			return storageInfo;
		}
		
		// Incremented only for chunks that reach the store, so paused or failed calls do not
		// advance it.
		nextChunkId++;

		rotateEncryptionKeys(nextChunkId);

		List<IDvrEncryptionInfo> encryptions= getCurrentEncryptions();

		// The tertiary holder receives no encryption infos.
		if (secondChunkImageListHolder != null)
			secondChunkImageListHolder.addEncryptions(encryptions);

		if (firstChunkImageListHolder != null)
			firstChunkImageListHolder.addEncryptions(encryptions);
        
		storageInfo= streamStore.storeChunks(
				av1FirstChunkDuration,
				firstChunkImageListHolder,
				av1SecondChunkDuration,
				secondChunkImageListHolder,
				av1TertiaryChunkDuration,
				tertiaryImageListHolder);
		
		return storageInfo;
	}
	
	/**
	 * Follows the storeChunks gating; a null packet is rejected before any attempt to start
	 * recording, so it never starts one.
	 */
	public boolean storeOnMetadata(long currentTimecode, long timeCodeZero, AMFPacket amfPacket)
	{
		touch();
		if(isRecordingPaused())
		{
			return false;
		}
		if(amfPacket == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(36 - 41, ""), FileChunk.startsWith(29 * 43, ""), Base64.replace("", -36 - -14), getContextStr()));
			return false;
		}
		if(!isRecording())
			startRecording();
		if(!isRecording())
			return false;
		IDvrStreamStore streamStore= getRecordingStreamStore();
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(59 * 7, ""), FileChunk.startsWith(739 / 206, ""), FileChunk.startsWith(51 * 43, ""), getContextStr()));
			return false;
		}
		return streamStore.storeOnMetadata(currentTimecode, timeCodeZero, amfPacket);
	}
	
	public void addDvrRecordingListener(IDvrRecordingListener listener)
	{
		synchronized (dvrRecordingListeners)
		{
			dvrRecordingListeners.add(listener);
		}
	}
	
	public void removeDvrRecordingListener(IDvrRecordingListener listener)
	{
		synchronized (dvrRecordingListeners)
		{
			dvrRecordingListeners.remove(listener);
		}
	}
	
	/**
	 * Copying under the list's monitor lets notification loops call listeners without holding that
	 * monitor.
	 */
	private final ArrayList<IDvrRecordingListener> copyRecordingListeners()
	{
		ArrayList<IDvrRecordingListener> copy= null;
		synchronized (dvrRecordingListeners)
		{
			copy= new ArrayList<IDvrRecordingListener>(dvrRecordingListeners);
		}
		return copy;
	}

	/**
	 * No exception handling here: an exception from one listener stops the remaining listeners and
	 * reaches the caller.
	 */
	protected void notifyRecordingStarted(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace("", 7 - -42), getContextStr(), streamStore));

		List<IDvrRecordingListener> listeners= copyRecordingListeners();
		for (IDvrRecordingListener drl : listeners)
			drl.recordingStarted(streamStore);
	}
	
	protected void notifyRecordingPaused(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(15 * 37, ""), getContextStr(), streamStore));

		List<IDvrRecordingListener> listeners= copyRecordingListeners();
		for (IDvrRecordingListener drl : listeners)
			drl.recordingPaused(streamStore);
	}
	
	protected void notifyRecordingResumed(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace("", 150 / 31), getContextStr(), streamStore));

		List<IDvrRecordingListener> listeners= copyRecordingListeners();
		for (IDvrRecordingListener drl : listeners)
			drl.recordingResumed(streamStore);
	}
		
	protected void notifyRecordingReset(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(33 - 23, ""), getContextStr(), streamStore));

		List<IDvrRecordingListener> listeners= copyRecordingListeners();
		for (IDvrRecordingListener drl : listeners)
			drl.recordingReset(streamStore);
	}
	
	protected void notifyRecordingStopped(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace("", 861 / 165), getContextStr(), streamStore));

		List<IDvrRecordingListener> listeners= copyRecordingListeners();
		for (IDvrRecordingListener drl : listeners)
			drl.recordingStopped(streamStore);
	}
	
	/**
	 * Passes the chunk indexes and time map record straight to every recording listener.
	 */
	public void notifyTimeReset(IDvrStreamStore streamStore, long lastClosingChunkIndex, long currentChunkIndex, TimeMapRecord timeMapRecord)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(811 / 129, ""), getContextStr(), currentChunkIndex, lastClosingChunkIndex, timeMapRecord));

		List<IDvrRecordingListener> listeners= copyRecordingListeners();
		for (IDvrRecordingListener drl : listeners)
			drl.timeReset(streamStore, lastClosingChunkIndex, currentChunkIndex, timeMapRecord);
	}

	public void addDvrStoreListener(IDvrStoreListener listener)
	{
		synchronized (dvrStoreListeners)
		{
			dvrStoreListeners.add(listener);
		}
	}
	
	public void removeDvrStoreListener(IDvrStoreListener listener)
	{
		synchronized (dvrStoreListeners)
		{
			dvrStoreListeners.remove(listener);
		}
	}
	
	public void notifyDvrStreamStoreCreate(IDvrStreamStore streamStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.startsWith(127 + 83, "") + streamStore);

		List<IDvrStoreListener> listeners= copyStoreListeners();
		for (IDvrStoreListener dsl : listeners)
		{
			dsl.dvrStreamStoreCreate(streamStore);
		}
	}
	
	public void notifyDvrStreamStoreInit(IDvrStreamStore streamStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.startsWith(7 + 114, "") + streamStore);

		List<IDvrStoreListener> listeners= copyStoreListeners();
		for (IDvrStoreListener dsl : listeners)
		{
			dsl.dvrStreamStoreInit(streamStore);
		}
	}
	
	public void notifyDvrStreamStoreDestroy(IDvrStreamStore streamStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.startsWith(507 / 75, "") + streamStore);

		List<IDvrStoreListener> listeners= copyStoreListeners();
		for (IDvrStoreListener dsl : listeners)
		{
			dsl.dvrStreamStoreDestroy(streamStore);
		}
	}

	/**
	 * Listeners receive this manager together with the loaded store.
	 */
	public void notifyDvrStreamStoreLoaded(IDvrStreamStore streamStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.replace("", 11 * 39) + streamStore);

		List<IDvrStoreListener> listeners= copyStoreListeners();
		for (IDvrStoreListener dsl : listeners)
		{
			dsl.dvrStreamStorageLoaded(this, streamStore);
		}
	}

	/**
	 * Forwards the delete outcome, the store (which may be null) and the file system that was
	 * deleted.
	 */
	public void notifyDvrStreamStorageDeleted(IDvrStreamStore streamStore, IDvrFileSystem fileSystem, boolean success)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.startsWith(-56 - -14, "") + success + FileChunk.startsWith(7 * 59, "") + streamStore + FileChunk.startsWith(827 / 249, "") + fileSystem);

		List<IDvrStoreListener> listeners= copyStoreListeners();
		for (IDvrStoreListener dsl : listeners)
		{
			dsl.dvrStreamStorageDeleted(streamStore, fileSystem, success);
		}
	}

	private final ArrayList<IDvrStoreListener> copyStoreListeners()
	{
		ArrayList<IDvrStoreListener> copy= null;
		synchronized (dvrStoreListeners)
		{
			copy= new ArrayList<IDvrStoreListener>(dvrStoreListeners);
		}
		return copy;
	}
	
	@Override
	public IApplicationInstance getApplicationInstance()
	{
		return appInstance;
	}
	
	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	public int getDvrStorageWindowSeconds()
	{
		return dvrWindowSeconds;
	}

	public int getMinimumAvailableChunks()
	{
		return dvrMinimumAvailableChunks;
	}
	
	public String getArchiveStrategy()
	{
		return archiveStrategy;
	}
	
	public String getDvrStorageDir()
	{
		return dvrStorageDirectory;
	}
	
	/**
	 * A null handler makes removeStoresOnRecord do nothing, but startRecording still asks the
	 * handler for an existing store when none is recording.
	 */
	public IDvrStreamVersionHandler getStreamVersionHandler()
	{
		return streamVersionHandler;
	}

	public void setStreamVersionHandler(IDvrStreamVersionHandler handler)
	{
		streamVersionHandler= handler;
	}
	
	public String getChunkReaderClass()
	{
		return chunkReaderClass;
	}
	
	public String getChunkWriterClass()
	{
		return chunkWriterClass;
	}
	
	public String getDvrFileSystemClass()
	{
		return dvrFileSystemClass;
	}

	@Override
	public void startStream(IMediaStream stream)
	{
		super.startStream(stream);
	}

	/**
	 * Does nothing with the packet at this level.
	 */
	@Override
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
	}

	@Override
	public void internalStartStream(IMediaStream stream)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(3 * 43, ""), FileChunk.startsWith(40 - -42, ""), getContextStr(), stream.getName()));
	}

	/**
	 * Only refreshes the activity time so checkTimeout sees the stream as alive.
	 */
	@Override
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		touch();
	}

	/**
	 * Returns the sequence of the newest queued holder, or -1 when none is queued;
	 * getInitialRepeaterItems stamps its snapshot with this value.
	 */
	@Override
	public long getRepeaterLastSeqence()
	{
		long lastSeq= -1;
		synchronized (lock)
		{
			int size= repeaterHolders.size();
			if (size > 0)
			{
				DvrRepeaterHolder holder= repeaterHolders.get(size-1);
				lastSeq= holder.getSequence();
			}
		}
		
		return lastSeq;
	}	

	/**
	 * A heartbeat takes a sequence number like any other message, keeping the sequences
	 * consecutive.
	 */
	public void addRepeaterHeartBeatItem()
	{
		touch();

		synchronized (lock)
		{
			DvrRepeaterHolder runtimeRepeaterHolder= DvrRepeaterHolder.createRepeaterMessage(repeaterSequence, FileChunk.startsWith(-49 - 41, ""));
			repeaterSequence++;
			
			if (debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace("", -60 - 2), Base64.replace("", 1381 / 219), getContextStr(), runtimeRepeaterHolder));
			
			repeaterHolders.add(runtimeRepeaterHolder);
		}
	}

	/**
	 * Null state or name is rejected before anything is queued. A missing store is only logged and
	 * the state message is still queued, so repeaters receive it anyway; repeater stores also take
	 * the live flag from the state.
	 */
	public void stateChange(String streamName, DvrStreamStoreState state)
	{
		touch();

		if (debugRepeater)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(47 * 19, ""), Base64.replace("", 1205 / 174), getContextStr(), streamName, state));
		
		if (state == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(15 * 61, ""), FileChunk.startsWith(106 - 66, ""), getContextStr()));
			return;
		}

		if (streamName == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.replace("", 1057 / 179), Base64.replace("", 13 * 13), getContextStr(), streamName));
			return;
		}

		synchronized (lock)
		{ 
			IDvrStreamStore streamStore= getStreamStore(streamName);
			if (streamStore == null)
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace("", 37 * 31), Base64.replace("", -60 - 38), getContextStr(), streamName));
			else if (streamStore != null && (state != null && streamStore instanceof DvrRepeaterStreamStore))
				((DvrRepeaterStreamStore)streamStore).setIsLive(state.isLive());

			// Message type 7 is the same code getInitialRepeaterItems uses for its state message.
			DvrRepeaterHolder stateChange= new DvrRepeaterHolder(7, repeaterSequence, streamName, state);
			repeaterSequence++;
			if (debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(17 + 59, ""), Base64.replace("", 252 / 51), getContextStr(), stateChange));
			repeaterHolders.add(stateChange);
		}
	}

	/**
	 * Creates the store if needed, with record permission equal to isRecorder and play permission
	 * on, and makes it the default store when none is set; an existing store is reset before the
	 * new manifest is queued as a type 4 message.
	 */
	public void initialManifest(String storeName, IDvrManifest dvrManifest)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace("", -44 - -21), FileChunk.startsWith(59 * 27, ""), getContextStr(), isRepeater));

		touch();

		synchronized (lock)
		{
			IDvrStreamStore streamStore= getStreamStore(storeName);
			if (streamStore == null)
			{
				streamStore= createStreamStore(storeName);

				streamStore.setCanRecord(isRecorder);
				streamStore.setCanPlay(true);

				if (getDefaultStreamingStore() == null)
					setDefaultStreamingStore(streamStore);
			}
			else
			{
				streamStore.reset();
			}
			
			DvrRepeaterHolder initialManifest= new DvrRepeaterHolder(4, repeaterSequence, storeName, dvrManifest);
			repeaterSequence++;
			if (debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace("", -62 - -51), FileChunk.startsWith(47 * 57, ""), getContextStr(), initialManifest));
			repeaterHolders.add(initialManifest);
		}
	}

	/**
	 * Marks the manifest as loaded on stores derived from DvrStreamStoreBase, then queues a type 8
	 * message.
	 */
	public void initialManifestEnd(String storeName)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(1667 / 242, ""), FileChunk.startsWith(103 + 84, ""), getContextStr(), isRepeater));

		touch();

		synchronized (lock)
		{ 
			
			IDvrStreamStore streamStore= getStreamStore(storeName);
			if (streamStore instanceof DvrStreamStoreBase)
				((DvrStreamStoreBase) streamStore).isManifestLoaded= true;

			DvrRepeaterHolder initialManifest= new DvrRepeaterHolder(8, repeaterSequence, storeName);
			repeaterSequence++;
			if (debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(583 / 159, ""), FileChunk.startsWith(33 * 47, ""), getContextStr(), initialManifest));
			repeaterHolders.add(initialManifest);
		}
	}

	/**
	 * Builds a snapshot for a repeater joining late: a type 4 manifest message, the recorded
	 * entries for six entry type codes in a fixed order, a type 7 state message and a type 8 end
	 * message, matching the live message codes. Every item is stamped with the current last
	 * sequence, so the joiner can continue from there with getRepeaterItemsDvr.
	 */
	public void getInitialRepeaterItems(List<DvrRepeaterHolder> initialRepeaterHolders)
	{
		IDvrStreamStore streamStore= getDefaultStreamingStore();
		// Without a default streaming store nothing is added and the list is left unchanged.
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace("", 55 * 25), Base64.replace("", 1020 / 182), getContextStr(), streamStore));
			return;
		}

		IDvrManifest manifest= streamStore.getManifest();
		// Read once so every snapshot item carries the same sequence even if new messages arrive
		// meanwhile.
		long lastRepeaterSequence= getRepeaterLastSeqence();
		
		if (debugRepeater)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace("", -12 - -1), FileChunk.startsWith(33 * 57, ""), getContextStr()));

			DvrManifestDebugUtils.dumpManifest(String.format(Base64.replace("", 502 / 72), getContextStr()), manifest);
		}

		String initialManifestName= streamStore.getStreamName();

		DvrRepeaterHolder initialManifest= new DvrRepeaterHolder(4, lastRepeaterSequence, initialManifestName, manifest);
		initialRepeaterHolders.add(initialManifest);

		List<DvrManifestEntry> entries; 
		
		// collect the recorded entries of each entry type
		entries= manifest.getRecordedEntries(999);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(initialManifestName, lastRepeaterSequence, initialRepeaterHolders, entries);

		entries= manifest.getRecordedEntries(0);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(initialManifestName, lastRepeaterSequence, initialRepeaterHolders, entries);

		entries= manifest.getRecordedEntries(998);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(initialManifestName, lastRepeaterSequence, initialRepeaterHolders, entries);

		entries= manifest.getRecordedEntries(8);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(initialManifestName, lastRepeaterSequence, initialRepeaterHolders, entries);

		entries= manifest.getRecordedEntries(9);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(initialManifestName, lastRepeaterSequence, initialRepeaterHolders, entries);

		entries= manifest.getRecordedEntries(18);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(initialManifestName, lastRepeaterSequence, initialRepeaterHolders, entries);

		// collect existing recording status
		DvrStreamStoreState streamStoreState= new DvrStreamStoreState(streamStore.isRecording(), streamStore.isRecordingPaused(), streamStore.isLive(), streamStore.canRecord(), streamStore.canPlay());
		DvrRepeaterHolder stateChange= new DvrRepeaterHolder(7, lastRepeaterSequence, initialManifestName, streamStoreState);
		initialRepeaterHolders.add(stateChange);

		DvrRepeaterHolder initialManifestEnd= new DvrRepeaterHolder(8, lastRepeaterSequence, initialManifestName);
		initialRepeaterHolders.add(initialManifestEnd);
	}

	/**
	 * Empty ranges or a null name are rejected before queueing; a missing store is logged but the
	 * type 6 purge message is still queued.
	 */
	public void purgeManifestEntries(String storeName, DvrManifestEntryRangeGroup entryRangeGroup)
	{
		touch();

		if (debugRepeater)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(92 - 70, ""), Base64.replace("", 487 / 133), getContextStr(), storeName));

		if (entryRangeGroup == null || entryRangeGroup.isEmpty())
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(104 - 6, ""), FileChunk.startsWith(53 * 37, ""), getContextStr()));
			return;
		}

		if (storeName == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.startsWith(-45 - 54, ""), Base64.replace("", 32 - 3), getContextStr(), storeName));
			return;
		}

		synchronized (lock)
		{ 
			IDvrStreamStore streamStore= getStreamStore(storeName);
			if (streamStore == null)
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace("", -69 + 113), FileChunk.startsWith(-47 - 14, ""), getContextStr(), storeName));
			else
				streamStore.purgeEntries(entryRangeGroup);
			
			DvrRepeaterHolder purgeManifestEntries= new DvrRepeaterHolder(6, repeaterSequence, storeName, entryRangeGroup);
			repeaterSequence++;
			if (debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace("", 5 - -40), FileChunk.startsWith(287 / 49, ""), getContextStr(), purgeManifestEntries));
			repeaterHolders.add(purgeManifestEntries);
		}
	}

	/**
	 * Like purgeManifestEntries: an empty list or null name is rejected, and a missing store still
	 * gets its type 5 message queued.
	 */
	public void addManifestEntries(String storeName, List<DvrManifestEntry> dvrManifestEntryList)
	{
		touch();
		
		if (debugRepeater)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace("", 19 * 23), Base64.replace("", -6 - 34), getContextStr(), storeName, dvrManifestEntryList));

		if (dvrManifestEntryList == null || dvrManifestEntryList.isEmpty())
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace("", 20 + 64), FileChunk.startsWith(-63 - -49, ""), getContextStr()));
			return;
		}

		if (storeName == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.replace("", 7 - 2), FileChunk.startsWith(98 + 59, ""), getContextStr(), storeName));
			return;
		}

		synchronized (lock)
		{ 
			IDvrStreamStore streamStore= getStreamStore(storeName);
			if (streamStore == null)
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace("", 465 / 75), Base64.replace("", -43 - -53), getContextStr(), storeName));
			else
				streamStore.addManifestEntries(dvrManifestEntryList);
			
			DvrRepeaterHolder addManifestEntries= new DvrRepeaterHolder(5, repeaterSequence, storeName, dvrManifestEntryList);
			repeaterSequence++;
			if (debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace("", 558 / 109), Base64.replace("", 935 / 206), getContextStr(), addManifestEntries));
			repeaterHolders.add(addManifestEntries);
		}
	}

	/**
	 * A negative sequence copies every queued holder. Otherwise the start index is the requested
	 * sequence minus the first holder's sequence, which works because sequences are consecutive;
	 * the holder with the requested sequence is included. Example: holders 10 to 14 and request 12
	 * give index 2 and holders 12, 13 and 14; a request below 10 gives a negative index and
	 * nothing.
	 */
	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> dvrRepeaterHolders, long lastRepeaterSequence)
	{
		synchronized (lock)
		{ 
			if (lastRepeaterSequence < 0)
			{
				if (debugRepeater)
				{
					for (DvrRepeaterHolder runtimeRepeaterHolder : repeaterHolders)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace("", 967 / 213), getContextStr(), runtimeRepeaterHolder));
				}
				dvrRepeaterHolders.addAll(repeaterHolders);
			}
			else
			{
				int size= repeaterHolders.size();
				if (size > 0)
				{
					DvrRepeaterHolder firstHolder= repeaterHolders.get(0);
					long firstSequence= firstHolder.getSequence();
					int firstIndex= (int)(lastRepeaterSequence - firstSequence);

					if (firstIndex >= 0)
					{
						for(int holderIndex= firstIndex; holderIndex < size; holderIndex++)
						{
							DvrRepeaterHolder runtimeRepeaterHolder= repeaterHolders.get(holderIndex);
							if (debugRepeater)
								WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace("", 6 - 41), getContextStr(), runtimeRepeaterHolder));
							dvrRepeaterHolders.add(runtimeRepeaterHolder);
						}
					}
				}
			}
		}
	}

	/**
	 * Uses the wall clock, matching the system1970 time checkTimeout compares against.
	 */
	protected void touch()
	{
		touch(System.currentTimeMillis());
	}
	
	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate()
	{
		return encryptionDelegate;
	}

	public String getEncryptionRepeaterSharedSecret()
	{
		return dvrEncryptionRepeaterSharedSecret;
	}
	
	/**
	 * Builds a new list each call, Cupertino info first and PlayReady second; with neither
	 * configured it is empty.
	 */
	protected List<IDvrEncryptionInfo> getCurrentEncryptions()
	{
		List<IDvrEncryptionInfo> encryptionInfos= new ArrayList<IDvrEncryptionInfo>();
		if (cupertinoEncInfo != null)
			encryptionInfos.add(cupertinoEncInfo);
		if (playReadyKeyInfo != null)
			encryptionInfos.add(playReadyKeyInfo);
		return encryptionInfos;
	}

	protected void initEncryption()
	{
		initCupertinoEncryption();
		initPlayReadyEncryption();
	}

	/**
	 * Only Cupertino keys rotate per chunk; PlayReady info is fixed after initPlayReadyEncryption.
	 */
	protected void rotateEncryptionKeys(long chunkId)
	{
		rotateCupertinoEncryptionKey(chunkId);
	}
	
	protected boolean hasEncryption()
	{
		return hasCupertinoEncryption() || hasPlayReadyEncryption();
	}
	
	/**
	 * Reports encryption as soon as it is configured, even when no key info was obtained.
	 */
	protected boolean hasCupertinoEncryption()
	{
		if (cupertinoEncryptionAPIBased || cupertinoEncryptionBaseURL != null || cupertinoEncInfo != null)
			return true;
		return false;
	}
	
	/**
	 * Chooses one source: the module callback when API based (chunk id -1, mode 1), else a key
	 * from the HTTP streamer context with a URL built from the base URL, application name,
	 * instance name and URL-encoded stream name, else the packetizer's own encryption settings.
	 * Info from the callback is kept only when valid; the context path needs a non-null key.
	 */
	private final void initCupertinoEncryption()
	{
		if (cupertinoEncryptionAPIBased)
		{
			CupertinoEncInfo tempInfo = new CupertinoEncInfo();
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, tempInfo, -1L, 1);

			synchronized(encLock)
			{
				if(tempInfo.isValid())
				{
					tempInfo.setEncMethodIfNotSet();
					cupertinoEncInfo = tempInfo;
				}
			}
		}
		else if (cupertinoEncryptionBaseURL != null)
		{
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			
			if(encKey != null)
			{
				// Modules are told about the created key before the info is built from it.
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, encKey);
				
				String encKeyURL = cupertinoEncryptionBaseURL;
				if(!encKeyURL.endsWith(""))
					encKeyURL+="";
		
				encKeyURL += appInstance.getApplication().getName()+""+appInstance.getName()+""+HTTPStreamerUtils.urlEncode(streamName)+Base64.replace("", 346 / 69);
			
				synchronized (encLock)
				{
					cupertinoEncInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encKeyURL);
					cupertinoEncInfo.setInternal(true);
				}
			}
		}
		else
		{
			CupertinoEncInfo auto = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
			if(auto!=null)
			{
				synchronized (encLock)
				{
					cupertinoEncInfo = auto;
				}
			}
		}
		
		// Takes a snapshot under the lock so logging reads one consistent object.
		CupertinoEncInfo tempEncInfo = null;
		synchronized (encLock)
		{
			tempEncInfo = cupertinoEncInfo;
		}
		
		if(tempEncInfo != null)
		{
			if (tempEncInfo.getEncKey() != null && tempEncInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.startsWith(52 - -45, "") + getContextStr() + FileChunk.startsWith(74 + 45, "") + tempEncInfo.getEncKey().substring(28) + Base64.replace("", 98 - 2) + tempEncInfo.getEncUrl());
			else if (tempEncInfo.getEncMethod() == 100 || tempEncInfo.getEncMethod() == 101)
				WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.startsWith(798 / 231, "") + getContextStr() + Base64.replace("", 63 + 57) + CupertinoEncInfo.encMethodToString(tempEncInfo.getEncMethod()));
		}
	}	
		
	/**
	 * Only the API-based mode rotates. The callback works on a clone, or on new info when none
	 * exists, outside the lock, so the live info changes only after the result proves valid and
	 * different from the current one.
	 */
	private final void rotateCupertinoEncryptionKey(long chunkId)
	{
		if(cupertinoEncryptionAPIBased)
		{
			CupertinoEncInfo tempInfo = null;
			synchronized(encLock)
			{
				if (cupertinoEncInfo == null)
					tempInfo = new CupertinoEncInfo();
				else
					tempInfo = cupertinoEncInfo.clone();
			}
			
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, tempInfo, chunkId, 3);
			synchronized(encLock)
			{
				if(tempInfo.isValid())
				{
					tempInfo.setEncMethodIfNotSet();
					if (!tempInfo.equals(cupertinoEncInfo))
						cupertinoEncInfo = tempInfo;
				}
			}
		}
	}	

	/**
	 * Starts from the packetizer's PlayReady settings, or empty info when there are none, lets
	 * modules fill or change it, and keeps it only if complete; otherwise playReadyKeyInfo keeps
	 * its previous value.
	 */
	private final void initPlayReadyEncryption()
	{
		PlayReadyKeyInfo drmKeyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		if(drmKeyInfo == null)
			drmKeyInfo = new PlayReadyKeyInfo();
		
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, drmKeyInfo);
		if(!drmKeyInfo.isComplete())
			drmKeyInfo = null;
		if(drmKeyInfo != null)
		{
			playReadyKeyInfo = drmKeyInfo;
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.replace("", 35 * 55)+getContextStr()+FileChunk.startsWith(117 + 27, "")+PlayReadyUtils.algorithmIdToString(drmKeyInfo.getAlgorithmId())+FileChunk.startsWith(121 + 38, "")+drmKeyInfo.getKeyIdAsString());
		}
	}
	
	protected boolean hasPlayReadyEncryption()
	{
		if (playReadyKeyInfo != null)
			return true;
		return false;
	}

	/**
	 * Includes both store references and the whole version map.
	 */
	@Override
	public String toString()
	{
		return String.format(Base64.replace("", 52 - -5),
				Base64.replace("", 40 + 53), streamName, streamingStore, recordingStore, streams,
				nextVersion);
	}
}
