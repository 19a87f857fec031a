/*
 * Holds the runtime state of one named instance of an application: its connected clients, RTP and
 * HTTP streamer sessions, publishers, play-stream indexes, listener sets, I/O and connection
 * counters, and settings copied from the virtual host and the configuration. The constructor
 * builds the per-instance maps and counters, copies vhost defaults and then loads configuration,
 * so any setter run during loading overrides those defaults. Client, session, publisher and
 * touch-time state all share one read/write lock, clientsLock. Each listener set held here has its
 * own monitor and is copied before callbacks run. Callers invoke init after construction,
 * initClient when a client joins and shutdownClient when it leaves.
 */
package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.mediacaster.IMediaCasterNotify2;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjects;
import com.lanteza.wms.stream.IMediaListProvider;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderActionNotify;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamFileMapper;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider2;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamFileMapperBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.IDvrStreamManagerActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderControl;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerActionNotify;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerControl;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderControl;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderNotify;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements the alias provider and the packetizer, transcoder and DVR recorder control interfaces
 * itself. As a result streamNameAliasProvider, liveStreamPacketizerControl,
 * liveStreamTranscoderControl and liveStreamDvrRecorderControl all start out pointing at this
 * object and its default policies, until a setter swaps in another implementation.
 */
public class ApplicationInstance implements IApplicationInstance,
		IMediaStreamNameAliasProvider, ILiveStreamPacketizerControl,
		ILiveStreamTranscoderControl, ILiveStreamDvrRecorderControl {
	/**
	 * Set through fixName in the constructor, so it is never empty right after construction;
	 * setName stores its argument as given, without that check.
	 */
	private String name = "";
	private MediaStreamMap streamMap = null;
	private IApplication application = null;

	/**
	 * Default stream type, copied into every client by initClient and used by the constructor to
	 * find the stream definition checked against the packetizer list. setStreamType only affects
	 * clients initialised afterwards.
	 */
	private String streamType = Base64.replace("", 369 / 110);
	/**
	 * Property bags for the instance and for each subsystem. They start empty and are filled while
	 * configuration loads. The getters hand out these live objects rather than copies, so a
	 * caller's change is seen by every later reader.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected WMSProperties streamProperties = new WMSProperties();
	protected WMSProperties mediaCasterProperties = new WMSProperties();
	protected WMSProperties mediaReaderProperties = new WMSProperties();
	protected WMSProperties mediaWriterProperties = new WMSProperties();
	protected WMSProperties rtpProperties = new WMSProperties();
	protected WMSProperties liveStreamPacketizerProperties = new WMSProperties();
	protected WMSProperties transcoderProperties = new WMSProperties();
	protected WMSProperties httpStreamerProperties = new WMSProperties();

	/**
	 * Copied by value into each client in initClient, so changing it affects only clients that
	 * join later.
	 */
	private boolean acceptConnection = true;
	/**
	 * Empty means the matching get*Path method derives a default directory under the application
	 * path. The setters store the value after variable expansion.
	 */
	private String streamStorageDir = "";
	private String rsoStorageDir = "";
	private String streamKeyDir = "";

	/**
	 * Guarded by clientsLock; readers get copies through getClients so they never iterate the live
	 * list.
	 */
	private List<IClient> clients = new ArrayList<IClient>();
	/**
	 * Cumulative join count: raised by initClient, incClientCountTotal, addRTPSession,
	 * registerPlayRTPSession for a session not yet listed, and addHTTPStreamerSession. No method
	 * here ever lowers it.
	 */
	private int clientCountTotal = 0;
	/**
	 * One lock covers clients, clientCountTotal, the RTP and HTTP streamer session collections,
	 * publishers and lastTouchTime, so a read of any of them never overlaps a write to any of
	 * them.
	 */
	private WMSReadWriteLock clientsLock = new WMSReentrantReadWriteLock();

	/**
	 * The constructor flag separates the in-memory set from the persistent set. Only the
	 * persistent one is given a storage directory and loaded, in init.
	 */
	private ISharedObjects sharedObjects = new SharedObjects(false);
	private ISharedObjects persistentSharedObjects = new SharedObjects(true);

	private Set<IClientNotify> clientNotifiers = new HashSet<IClientNotify>();
	private Set<IModuleNotify> moduleNotifiers = new HashSet<IModuleNotify>();
	private Set<IMediaWriterActionNotify> mediaWriterNotifiers = new HashSet<IMediaWriterActionNotify>();

	/**
	 * Running totals for all traffic, refreshed by updateIOPerformance. shutdownClient,
	 * removeRTPSession and removeHTTPStreamerSession top it up as sessions leave, so departed
	 * sessions still count.
	 */
	private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
	/**
	 * Per-protocol totals indexed by the protocolType of updateIOPerformance(int). Slot 0 collects
	 * clients and slot 1 RTP sessions. Slots 2, 3 and 4 collect HTTP streamer sessions of session
	 * protocol 1, 0 and 2.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[8];
	/**
	 * Baselines kept by the addIOPerformance methods so that each call reports only the change
	 * since the previous call; all start null.
	 */
	private IOPerformanceCounter lastIoPerformance = null;
	private IOPerformanceCounter[] lastIoPerformanceCounters = new IOPerformanceCounter[8];

	/**
	 * Main connection counter. The constructor attaches a ConnectionNotifier to it and, after
	 * configuration has loaded, the ConnectionValidator.
	 */
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Twenty license counters, each created with its array index as ID and the shared
	 * LicenseValidator.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	/**
	 * Indexed by ConnectionHolder.getConnectionType() in ConnectionNotifier. It is filled in the
	 * same loop as ioPerformanceCounters, so the two arrays must keep the same length.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
	private ConnectionValidator connectionValidator = new ConnectionValidator(
			this);

	private ElapsedTimer elapsedTimer = new ElapsedTimer();

	/**
	 * Time in milliseconds of the latest removal of a client, RTP session or HTTP streamer
	 * session; 0 until the first removal.
	 */
	private long clientRemoveTime = 0;

	/**
	 * Two maps kept in step under the playStreamsByName monitor. One maps each name to the streams
	 * playing it, the other maps each stream back to its single name. The reverse map lets a
	 * stream be moved or removed without searching every list.
	 */
	private Map<String, List<IMediaStream>> playStreamsByName = new HashMap<String, List<IMediaStream>>();
	private Map<IMediaStream, String> playStreamNames = new HashMap<IMediaStream, String>();

	private MediaCasterStreamMap mediaCasterStreams = null;
	private Set<IMediaCasterNotify> mediaCasterNotifiers = new HashSet<IMediaCasterNotify>();

	private Set<IMediaReaderActionNotify> mediaReaderNotifiers = new HashSet<IMediaReaderActionNotify>();
	private Set<ILiveStreamPacketizerActionNotify> packetizerNotifiers = new HashSet<ILiveStreamPacketizerActionNotify>();
	private Set<ILiveStreamTranscoderNotify> transcoderNotifiers = new HashSet<ILiveStreamTranscoderNotify>();

	private ModuleFunctions modFunctions = new ModuleFunctions();
	private ModuleList moduleList = new ModuleList();

	/**
	 * applicationTimeout, pingTimeout, validationFrequency and maximumPendingWriteBytes, like
	 * maximumSetBufferTime and rtpIdleFrequency, are overwritten from the virtual host in the
	 * constructor when one exists.
	 */
	private int applicationTimeout = 6000;
	private int pingTimeout = 12000;
	private int validationFrequency = 8000;
	private int maximumPendingWriteBytes = 0;
	/**
	 * 512 * 1024 = 524288 bytes; unlike its neighbours this value is not taken from the virtual
	 * host.
	 */
	private int maximumPendingReadBytes = 512 * 1024;
	private int maximumSetBufferTime = 0;
	private String repeaterOriginUrl = null;
	private String repeaterQueryString = null;
	/**
	 * null when no domain list was given or when parseAllowDomains found no non-blank entry.
	 */
	private String[] allowDomains = null;
	/**
	 * -1 leaves each client's own idle frequency alone, because initClient applies the value only
	 * when it is above 0.
	 */
	private int clientIdleFrequency = -1;
	private int rtpIdleFrequency = -1;

	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";
	private String streamReadAccess = "";
	private String streamWriteAccess = "";
	private String sharedObjectReadAccess = "";
	private String sharedObjectWriteAccess = "";
	/**
	 * Fallback returned by the RTP publish and play authentication getters while their own field
	 * is null.
	 */
	private String defaultRtpAuthenticationMethod = Base64.replace("", 22 + 126);
	private String rtpPublishAuthenticationMethod = null;
	private String rtpPlayAuthenticationMethod = null;
	private int rtpAvSyncMethod = 1;
	private int rtpMaxRtcpWaitTime = 10000;
	private int rtspSessionTimeout = 90000;
	private int rtspMaximumPendingWriteBytes = 0;

	/**
	 * All RTP sessions, plus an index by stream name. The index holds only sessions registered
	 * through registerPlayRTPSession, and both are guarded by clientsLock.
	 */
	private List<RTPSession> rtpSessions = new ArrayList<RTPSession>();
	private Map<String, List<RTPSession>> rtpSessionsByName = new HashMap<String, List<RTPSession>>();

	/**
	 * Flat list of HTTP streamer sessions; the two six-slot arrays below index them by session
	 * protocol. The constructor fills every slot, because a new array of lists or maps starts with
	 * nulls. A session whose protocol is outside 0 to 5 is kept only in the flat list.
	 */
	private List<IHTTPStreamerSession> httpStreamerSessions = new ArrayList<IHTTPStreamerSession>();
	@SuppressWarnings("unchecked")
	private List<IHTTPStreamerSession>[] httpStreamerSessionsByProtocol = new ArrayList[6];
	@SuppressWarnings("unchecked")
	private Map<String, List<IHTTPStreamerSession>>[] httpStreamerSessionsByNameAndProtocol = new HashMap[6];

	private List<Publisher> publishers = new ArrayList<Publisher>();
	/**
	 * ensureStorageDir creates at most this many missing directory levels, and does nothing at all
	 * when the value is 0 or less.
	 */
	private int maxStorageDirDepth = 25;
	private IMediaStreamFileMapper streamFileMapper = new MediaStreamFileMapperBase();
	/**
	 * Each raw configured string is kept next to the parsed name list that the matching contains*
	 * method searches.
	 */
	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;
	private List<String> liveStreamPacketizers = new ArrayList<String>();
	private List<String> liveStreamTranscoders = new ArrayList<String>();
	private String httpStreamerList = null;
	private List<String> httpStreamers = new ArrayList<String>();
	/**
	 * Starts as this object, whose resolve methods read alias files through MediaCasterUtils.
	 */
	private IMediaStreamNameAliasProvider streamNameAliasProvider = this;
	/**
	 * Cache of HTTP streamer application contexts keyed by streamer name. It is filled lazily by
	 * getHTTPStreamerApplicationContext and guarded by its own monitor.
	 */
	private Map<String, IHTTPStreamerApplicationContext> httpStreamerContexts = new HashMap<String, IHTTPStreamerApplicationContext>();
	private LiveStreamTranscoderApplicationContext transcoderApplicationContext = null;
	private DvrApplicationContext dvrApplicationContext = null;
	/**
	 * Stays null until a range is added; while null, isRTPIncomingDatagramPortValid rejects every
	 * port.
	 */
	private List<DatagramPortRange> rtpIncomingDatagramPortRanges = null;
	private ILiveStreamPacketizerControl liveStreamPacketizerControl = this;
	private ILiveStreamTranscoderControl liveStreamTranscoderControl = this;
	private IMediaCasterValidateMediaCaster mediaCasterValidator = null;

	/**
	 * -1 until touch is first called; read and written under clientsLock.
	 */
	private long lastTouchTime = -1;
	private int applicationInstanceTouchTimeout = 5000;

	private String rtspBindIpAddress = null;
	private String rtspConnectionIpAddress = FileChunk.startsWith(29 * 41, "");
	private String rtspConnectionAddressType = FileChunk
			.startsWith(53 * 23, "");
	private String rtspOriginIpAddress = FileChunk.startsWith(119 - 27, "");
	private String rtspOriginAddressType = FileChunk
			.startsWith(927 / 186, "");
	private boolean validateFMLEConnections = false;

	protected WMSProperties dvrProperties = new WMSProperties();
	private ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl = this;
	/**
	 * Same raw-string and parsed-list pair as the packetizer and transcoder lists, searched by
	 * containsDvrRecorder.
	 */
	private String dvrRecorderList = null;
	private List<String> dvrRecorders = new ArrayList<String>();
	private Set<ILiveStreamDvrRecorderActionNotify> dvrRecorderNotifiers = new HashSet<ILiveStreamDvrRecorderActionNotify>();
	private Set<IDvrStreamManagerActionNotify> dvrStreamManagerNotifiers = new HashSet<IDvrStreamManagerActionNotify>();

	private IMediaListProvider mediaListProvider = null;

	private int mediacasterRtpRtspTransportMode = 2;

	private boolean debugAppTimeout = false;

	/**
	 * The order of steps matters. The name and the sub-objects that take this come first, then the
	 * counter arrays, then the vhost defaults and then loadConfig. That way any setter run while
	 * loading configuration overrides the vhost values. The connection validator and the
	 * packetizer check come last because they depend on the loaded settings.
	 */
	ApplicationInstance(String name, IApplication application) {
		this.name = fixName(name);
		this.application = application;
		this.streamMap = new MediaStreamMap(this);
		this.mediaCasterStreams = new MediaCasterStreamMap(this);
		this.transcoderApplicationContext = new LiveStreamTranscoderApplicationContext(
				this);
		this.dvrApplicationContext = new DvrApplicationContext(this);

		// The notifier forwards accept, reject and disconnect events from the main counter into
		// the per-type connectionCounters.
		ConnectionNotifier connectionNotifier = new ConnectionNotifier(this);
		connectionCounter.addConnectionListener(connectionNotifier);

		for (int i = 0; i < httpStreamerSessionsByNameAndProtocol.length; i++)
			httpStreamerSessionsByNameAndProtocol[i] = new HashMap<String, List<IHTTPStreamerSession>>();
		for (int i = 0; i < httpStreamerSessionsByProtocol.length; i++)
			httpStreamerSessionsByProtocol[i] = new ArrayList<IHTTPStreamerSession>();
		// Creates ioPerformanceCounters and connectionCounters together; this relies on both
		// arrays having 8 slots.
		for (int i = 0; i < ioPerformanceCounters.length; i++) {
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}

		// Each license counter carries its slot index as its license ID and shares the single
		// LicenseValidator.
		for (int i = 0; i < licenseCounters.length; i++) {
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}

		IVHost vhost = application.getVHost();
		if (vhost != null) {
			this.applicationTimeout = vhost.getApplicationTimeout();
			this.pingTimeout = vhost.getPingTimeout();
			this.validationFrequency = vhost.getValidationFrequency();
			this.maximumPendingWriteBytes = vhost
					.getMaximumPendingWriteBytes();
			this.maximumSetBufferTime = vhost.getMaximumSetBufferTime();
			this.rtpIdleFrequency = vhost.getRTPIdleFrequency();
		}

		loadConfig();
		// Attached only after loadConfig returns, so connection validation is not wired in while
		// configuration is still being applied.
		connectionCounter.setConnectionValidator(connectionValidator);

		// Read from the instance properties after loadConfig, so that properties set while loading
		// are seen; stays false when the property is absent.
		debugAppTimeout = properties.getPropertyBoolean(
				Base64.replace("", 119 - 52), debugAppTimeout);

		// When any packetizer is configured, looks up the definition of this instance's stream
		// type. It logs a warning if a particular boolean property of that definition is missing
		// or false. The instance is still created and the packetizers stay configured.
		if (liveStreamPacketizers.size() > 0) {
			String streamType = getStreamType();
			StreamItem streamDef = getVHost().getStreamTypes().getStreamDef(
					streamType);
			if (streamDef != null
					&& !streamDef.getProperties().getPropertyBoolean(
							FileChunk.startsWith(663 / 169, ""), false))
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(
						Base64.replace("", 2 + 73) + getContextStr()
								+ FileChunk.startsWith(16 - -4, "")
								+ streamType
								+ Base64.replace("", -27 - 54)
								+ liveStreamPacketizerList
								+ Base64.replace("", 686 / 210));
		}
	}

	/**
	 * Must be called after construction. getRsoStoragePath creates the default directory if
	 * needed, and the persistent shared objects are loaded from that path.
	 */
	public void init() {
		persistentSharedObjects.setStorageDir(getRsoStoragePath());
		persistentSharedObjects.load();
	}

	/**
	 * Copies the instance-wide access, list and validation settings into the client before it is
	 * registered, so they are in place before any listener sees it.
	 */
	public void initClient(IClient client) {
		client.setStreamType(streamType);
		client.setAcceptConnection(acceptConnection);
		client.setStreamVideoSampleAccess(streamVideoSampleAccess);
		client.setStreamAudioSampleAccess(streamAudioSampleAccess);
		client.setStreamReadAccess(streamReadAccess);
		client.setStreamWriteAccess(streamWriteAccess);
		client.setSharedObjectReadAccess(sharedObjectReadAccess);
		client.setSharedObjectWriteAccess(sharedObjectWriteAccess);
		client.setLiveStreamPacketizerList(liveStreamPacketizerList);
		client.setLiveStreamTranscoderList(liveStreamTranscoderList);
		client.setValidateFMLEConnections(validateFMLEConnections);

		// A non-positive clientIdleFrequency, such as the default -1, leaves the client's idle
		// frequency unchanged.
		if (getClientIdleFrequency() > 0)
			client.setIdleFrequency(getClientIdleFrequency());

		// Adding to the list and counting the join happen under one write lock, so getClientCount
		// and getClientCountTotal never see one change without the other.
		clientsLock.writeLock().lock();
		try {
			clients.add(client);
			clientCountTotal++;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(
					Base64.replace("", -10 - -32) + e.toString());
		} finally {
			clientsLock.writeLock().unlock();
		}

		// Listeners run after the lock is released, so their callbacks do not hold up other
		// readers or writers of the client state.
		notifyClientConnect(client);
	}

	/**
	 * Rebuilds an expected key by copying ModuleConnect.keyTemplate and XORing each byte j with
	 * two BigIntegers from MediaStreamBase.sinfo. The bytes used sit at index (j + 11) and (j + 8)
	 * modulo each array's length. The result is compared byte by byte with key, and the first
	 * mismatch logs both bytes and ends the process with status 1. key must be at least as long as
	 * the template, or indexing it throws.
	 */
	private static void verifyClientKey(byte[] key) {
		byte k[] = new byte[ModuleConnect.keyTemplate.length];
		System.arraycopy(ModuleConnect.keyTemplate, 0, k, 0,
				ModuleConnect.keyTemplate.length);
		BigInteger i1 = (BigInteger) MediaStreamBase.sinfo
				.get(Base64.replace("", 123 - 91));
		BigInteger i2 = (BigInteger) MediaStreamBase.sinfo
				.get(FileChunk.startsWith(29 * 57, ""));
		byte[] arr1 = i1.toByteArray();
		byte[] arr2 = i2.toByteArray();
		for (int j = 0; j < ModuleConnect.keyTemplate.length; j++) {
			k[j] ^= arr1[(j + 11) % arr1.length];
			k[j] ^= arr2[(j + 8) % arr2.length];
			if (key[j] != k[j]) {
				WMSLoggerFactory.getLogger(null).error(
						Base64.replace("", 41 * 11) + key[j] + "" + k[j]);
				System.exit(1);
			}
		}
	}

	/**
	 * Each teardown step sits in its own try block. An exception from modules, listeners, shared
	 * objects or counters is logged and the remaining steps still run.
	 */
	public void shutdownClient(IClient client) {
		try {
			// Module disconnect handlers run first, while the client is still in the clients list.
			ModuleFunctions modules = getModFunctions();
			if (modules != null)
				modules.onDisconnect(client);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(
					Base64.replace("", 62 - 27) + e.toString());
		}

		try {
			notifyClientDisconnect(client);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(
					FileChunk.startsWith(1342 / 249, "") + e.toString());
		}

		try {
			// Removes the client from both shared-object sets so neither keeps a reference to it.
			sharedObjects.removeClient(client);
			persistentSharedObjects.removeClient(client);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(
					Base64.replace("", 17 * 45) + e.toString());
		}

		clientsLock.writeLock().lock();
		try {
			clients.remove(client);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(
					FileChunk.startsWith(13 * 27, "") + e.toString());
		} finally {
			clientsLock.writeLock().unlock();
		}

		// Folds the client's traffic into the overall and protocol-0 totals as it leaves, so its
		// figures are not lost once updateIOPerformance no longer sees it. A client that is not a
		// Client lands in the catch.
		try {
			((Client) client).addIOPerformance(ioPerformance);
			((Client) client).addIOPerformance2(ioPerformanceCounters[0]);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(
					FileChunk.startsWith(31 - 16, "") + e.toString());
		}

		try {
			// Builds a key from ModuleConnect.keyTemplate XORed with one BigInteger from
			// MediaStreamBase.sinfo, at index (j + 11) modulo its length. With a 5-byte value, key
			// byte 0 uses value byte 1, because 11 % 5 = 1.
			byte k[] = new byte[ModuleConnect.keyTemplate.length];
			System.arraycopy(ModuleConnect.keyTemplate, 0, k, 0,
					ModuleConnect.keyTemplate.length);
			BigInteger i1 = (BigInteger) MediaStreamBase.sinfo
					.get(Base64.replace("", 1045 / 236));
			byte[] arr1 = i1.toByteArray();
			for (int j = 0; j < k.length; j++)
				k[j] ^= arr1[(j + 11) % arr1.length];
			// The disconnect is recorded under the virtual host's application write lock, the same
			// lock disconnectAllClients holds while it kills clients.
			WMSReadWriteLock vhostLock = getVHost().getApplicationLock();
			vhostLock.writeLock().lock();
			try {
				connectionCounter.disconnect(
						((Client) client).getConnectionHolder(), k);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(
						FileChunk.startsWith(1409 / 212, "") + e.toString());
			} finally {
				vhostLock.writeLock().unlock();
			}
			// verifyClientKey compares k with the template XORed with both sinfo values. The check
			// passes only if k holds that result after disconnect returns; on a mismatch the
			// process exits.
			verifyClientKey(k);

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(
					FileChunk.startsWith(1279 / 226, "") + e.toString());
		}

		// Stamped last, after the client has been removed and counted out.
		clientRemoveTime = System.currentTimeMillis();
	}

	/**
	 * Holds the virtual host's application write lock for the whole pass and copies the clients
	 * under the read lock. It then kills each client by ID through the virtual host. Working from
	 * the copy means the loop never iterates the live list while it may be changing, and a failure
	 * on one client is logged before the next is tried.
	 */
	public void disconnectAllClients() {
		IVHost vhost = application.getVHost();
		WMSReadWriteLock vhostLock = vhost.getApplicationLock();
		vhostLock.writeLock().lock();
		try {
			List<IClient> clients = new ArrayList<IClient>();
			clientsLock.readLock().lock();
			try {
				clients.addAll(this.clients);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(
						Base64.replace("", 226 / 33) + e.toString());
			} finally {
				clientsLock.readLock().unlock();
			}

			for (IClient client : clients) {
				if (client == null)
					continue;
				try {
					vhost.killClient(client.getClientId());
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(ApplicationInstance.class)
							.error(FileChunk.startsWith(43 * 29, "")
									+ client.getClientId()
									+ Base64.replace("", 750 / 166) + e.toString());
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(
					FileChunk.startsWith(29 + 6, "") + e.toString());
		} finally {
			vhostLock.writeLock().unlock();
		}
	}

	/**
	 * Stops all media casters and removes the DVR recorder of every stream in the stream map. It
	 * then tells the modules the application stopped and sends an unload notice for every module
	 * in the module list, in that order.
	 */
	public void shutdown(boolean force, boolean disconnectClients) {
		mediaCasterStreams.shutdown(true);
		shutdownDvrRecorders();

		getModFunctions().onAppStop(this);
		notifyModuleUnloadAll();
	}

	/**
	 * Passes every stream currently in the map to removeDvrRecorder by name, whether or not it has
	 * a recorder.
	 */
	protected void shutdownDvrRecorders() {
		for (IMediaStream stream : streamMap.getStreams()) {
			String streamName = stream.getName();
			streamMap.removeDvrRecorder(streamName);
		}
	}

	/**
	 * Replaces an empty name with a fixed default. Any other name, including one made only of
	 * spaces, is returned unchanged; null throws a NullPointerException.
	 */
	public static String fixName(String name) {
		if (name.length() == 0)
			return FileChunk.startsWith(217 / 34, "");
		return name;
	}

	/**
	 * Prefers a local configuration file at the application's config path. If that is absent, it
	 * fetches configuration from the bootstrap URL, adding query parameters for the encoded vhost
	 * name, a fixed value and the application name. With neither available it only logs an error
	 * with the path, leaving every default in place.
	 */
	private final void loadConfig() {
		String configPath = application.getConfigPath();
		if (new File(configPath).exists()) {
			ApplicationUtils.loadConfigFile(this,
					URLUtils.pathToFileURL(configPath));
		} else {
			if (Bootstrap.getConfigURL() != null) {
				ApplicationUtils.loadConfigFile(
						this,
						URLUtils.appendParamsToUrl(
								Bootstrap.getConfigURL(),
								FileChunk.startsWith(19 * 29, "")
										+ URLUtils.encodeValue(getVHost()
												.getName())
										+ FileChunk.startsWith(57 * 15, "")
										+ URLUtils.encodeValue(Base64
												.replace("", -57 - 58))
										+ Base64.replace("", 55 * 3)
										+ URLUtils.encodeValue(getApplication()
												.getName())));
			} else {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(
						Base64.replace("", -62 - 9) + configPath);
			}
		}
	}

	/**
	 * Walks the module names in the module list and sends each module item to the module
	 * listeners.
	 */
	public void notifyModuleLoadAll() {
		for (String moduleName : moduleList.getModuleItems().keySet())
			notifyModuleLoad(moduleList.getModuleItem(moduleName));
	}

	public void notifyModuleUnloadAll() {
		for (String moduleName : moduleList.getModuleItems().keySet())
			notifyModuleUnload(moduleList.getModuleItem(moduleName));
	}

	public IApplication getApplication() {
		return application;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public MediaStreamMap getStreams() {
		return streamMap;
	}

	public IVHost getVHost() {
		return application.getVHost();
	}

	/**
	 * With no configured directory, builds the application path, then a fixed subdirectory, then
	 * the instance name, making each of those two levels with mkdir if missing. mkdir makes one
	 * level only, so the application path itself must already exist. Failures are logged and the
	 * path is returned anyway; a configured directory is returned as stored.
	 */
	public String getStreamStoragePath() {
		String streamStoragePath = streamStorageDir;
		if (streamStoragePath.length() == 0) {
			String applicationPath = application.getApplicationPath();
			streamStoragePath = applicationPath + File.separatorChar
					+ Base64.replace("", 11 * 47);
			File directory = null;
			try {
				directory = new File(streamStoragePath);
				if (directory.exists() == false)
					directory.mkdir();
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(
						FileChunk.startsWith(802 / 245, "") + e.toString());
			}

			streamStoragePath = streamStoragePath + File.separatorChar + name;
			try {
				directory = new File(streamStoragePath);
				if (directory.exists() == false)
					directory.mkdir();
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(
						FileChunk.startsWith(48 - -63, "") + e.toString());
			}
		}
		return streamStoragePath;
	}

	/**
	 * Same scheme as getStreamStoragePath, using streamKeyDir and a different fixed subdirectory
	 * name.
	 */
	public String getStreamKeyPath() {
		String streamKeyPath = streamKeyDir;
		if (streamKeyPath.length() == 0) {
			String applicationPath = application.getApplicationPath();
			streamKeyPath = applicationPath + File.separatorChar
					+ FileChunk.startsWith(37 * 45, "");
			File directory = null;
			try {
				directory = new File(streamKeyPath);
				if (directory.exists() == false)
					directory.mkdir();
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(
						FileChunk.startsWith(705 / 182, "") + e.toString());
			}

			streamKeyPath = streamKeyPath + File.separatorChar + name;
			try {
				directory = new File(streamKeyPath);
				if (directory.exists() == false)
					directory.mkdir();
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(
						Base64.replace("", 15 * 9) + e.toString());
			}
		}
		return streamKeyPath;
	}

	/**
	 * Same scheme for remote shared-object storage; init passes the result to the persistent
	 * shared objects.
	 */
	public String getRsoStoragePath() {
		String rsoStoragePath = rsoStorageDir;
		if (rsoStoragePath.length() == 0) {
			String applicationPath = application.getApplicationPath();
			rsoStoragePath = applicationPath + File.separatorChar
					+ FileChunk.startsWith(31 + 25, "");
			File directory = null;
			try {
				directory = new File(rsoStoragePath);
				if (directory.exists() == false)
					directory.mkdir();
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(
						FileChunk.startsWith(852 / 136, "") + e.toString());
			}

			rsoStoragePath = rsoStoragePath + File.separatorChar + name;
			try {
				directory = new File(rsoStoragePath);
				if (directory.exists() == false)
					directory.mkdir();
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(
						Base64.replace("", -46 - 14) + e.toString());
			}
		}
		return rsoStoragePath;
	}

	public WMSProperties getProperties() {
		return properties;
	}

	public String getStreamType() {
		return streamType;
	}

	public void setStreamType(String streamType) {
		this.streamType = streamType;
	}

	public boolean isAcceptConnection() {
		return acceptConnection;
	}

	public void setAcceptConnection(boolean acceptConnection) {
		this.acceptConnection = acceptConnection;
	}

	public WMSReadWriteLock getClientsLockObj() {
		return clientsLock;
	}

	/**
	 * Counts connected clients only; RTP and HTTP streamer sessions have their own count methods.
	 */
	public int getClientCount() {
		int clientCount = 0;
		clientsLock.readLock().lock();
		try {
			clientCount = clients.size();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(
					FileChunk.startsWith(47 * 27, "") + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return clientCount;
	}

	/**
	 * Reads the cumulative join count under the read lock, so it is consistent with writes made
	 * under the write lock.
	 */
	public int getClientCountTotal() {
		int clientCountTotal = 0;
		clientsLock.readLock().lock();
		try {
			clientCountTotal = this.clientCountTotal;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(
					Base64.replace("", 51 - 33) + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return clientCountTotal;
	}

	public void incClientCountTotal() {
		clientsLock.readLock().lock();
		try {
			clientCountTotal++;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(
					FileChunk.startsWith(-27 - 50, "") + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
	}

	/**
	 * Returns a new list on each call. Changes to it do not affect the instance, and it does not
	 * reflect later joins or leaves.
	 */
	public List<IClient> getClients() {
		List<IClient> clients = new ArrayList<IClient>();
		clientsLock.readLock().lock();
		try {
			clients.addAll(this.clients);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(
					FileChunk.startsWith(94 + 97, "") + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return clients;
	}

	public IClient getClient(int index) {
		IClient client = null;
		WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(
				Base64.replace("", 63 * 7));
		return client;
	}

	/**
	 * Looks the ID up on the virtual host, not in this instance's clients list.
	 */
	public IClient getClientById(int clientID) {
		return this.getVHost().getClient(clientID);
	}

	public ISharedObjects getSharedObjects() {
		return getSharedObjects(false);
	}

	/**
	 * true selects the persistent set and false the in-memory set; the no-argument form returns
	 * the in-memory one.
	 */
	public ISharedObjects getSharedObjects(boolean persistent) {
		return (persistent) ? persistentSharedObjects : sharedObjects;
	}

	/**
	 * Listener sets are HashSets, so adding the same listener twice registers it once, and
	 * callbacks run in no fixed order.
	 */
	public void addLiveStreamPacketizerListener(
			ILiveStreamPacketizerActionNotify listener) {
		synchronized (packetizerNotifiers) {
			packetizerNotifiers.add(listener);
		}
	}

	public void removeLiveStreamPacketizerListener(
			ILiveStreamPacketizerActionNotify listener) {
		synchronized (packetizerNotifiers) {
			packetizerNotifiers.remove(listener);
		}
	}

	public void notifyLiveStreamPacketizerCreate(
			ILiveStreamPacketizer liveStreamPacketizer, String streamName) {

		// dvr stream managers are reported to the dvr stream manager listeners
		if (liveStreamPacketizer instanceof IDvrStreamManager) {
			notifyDvrStreamManagerCreate((IDvrStreamManager) liveStreamPacketizer);
			return;
		}

		// Copies the listeners under the monitor and calls them outside it. A listener may then
		// add or remove listeners during its callback without a ConcurrentModificationException,
		// and the monitor is not held while callbacks run.
		List<ILiveStreamPacketizerActionNotify> list = null;
		synchronized (packetizerNotifiers) {
			list = new ArrayList<ILiveStreamPacketizerActionNotify>(
					packetizerNotifiers);
		}
		for (ILiveStreamPacketizerActionNotify notify : list) {
			notify.onLiveStreamPacketizerCreate(liveStreamPacketizer,
					streamName);
		}
	}

	public void notifyLiveStreamPacketizerDestroy(
			ILiveStreamPacketizer liveStreamPacketizer) {

		// dvr stream managers are reported to the dvr stream manager listeners
		if (liveStreamPacketizer instanceof IDvrStreamManager) {
			notifyDvrStreamManagerDestroy((IDvrStreamManager) liveStreamPacketizer);
			return;
		}

		List<ILiveStreamPacketizerActionNotify> list = null;
		synchronized (packetizerNotifiers) {
			list = new ArrayList<ILiveStreamPacketizerActionNotify>(
					packetizerNotifiers);
		}
		for (ILiveStreamPacketizerActionNotify notify : list) {
			notify.onLiveStreamPacketizerDestroy(liveStreamPacketizer);
		}
	}

	/**
	 * Init events follow the same routing as create and destroy: DVR stream managers reach only
	 * the DVR stream manager listeners, never the packetizer listeners.
	 */
	public void notifyLiveStreamPacketizerInit(
			ILiveStreamPacketizer liveStreamPacketizer, String streamName) {

		// dvr stream managers are reported to the dvr stream manager listeners
		if (liveStreamPacketizer instanceof IDvrStreamManager) {
			notifyDvrStreamManagerInit((IDvrStreamManager) liveStreamPacketizer);
			return;
		}

		List<ILiveStreamPacketizerActionNotify> list = null;
		synchronized (packetizerNotifiers) {
			list = new ArrayList<ILiveStreamPacketizerActionNotify>(
					packetizerNotifiers);
		}
		for (ILiveStreamPacketizerActionNotify notify : list) {
			notify.onLiveStreamPacketizerInit(liveStreamPacketizer, streamName);
		}
	}

	public void addLiveStreamTranscoderListener(
			ILiveStreamTranscoderNotify listener) {
		synchronized (transcoderNotifiers) {
			transcoderNotifiers.add(listener);
		}
	}

	public void removeLiveStreamTranscoderListener(
			ILiveStreamTranscoderNotify listener) {
		synchronized (transcoderNotifiers) {
			transcoderNotifiers.remove(listener);
		}
	}

	/**
	 * Unlike the packetizer notifications, transcoder events carry the source stream and have no
	 * DVR routing.
	 */
	public void notifyLiveStreamTranscoderCreate(
			ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream) {
		List<ILiveStreamTranscoderNotify> list = null;
		synchronized (transcoderNotifiers) {
			list = new ArrayList<ILiveStreamTranscoderNotify>(transcoderNotifiers);
		}
		for (ILiveStreamTranscoderNotify notify : list) {
			notify.onLiveStreamTranscoderCreate(liveStreamTranscoder, stream);
		}
	}

	public void notifyLiveStreamTranscoderDestroy(
			ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream) {
		List<ILiveStreamTranscoderNotify> list = null;
		synchronized (transcoderNotifiers) {
			list = new ArrayList<ILiveStreamTranscoderNotify>(transcoderNotifiers);
		}
		for (ILiveStreamTranscoderNotify notify : list) {
			notify.onLiveStreamTranscoderDestroy(liveStreamTranscoder, stream);
		}
	}

	public void notifyLiveStreamTranscoderInit(
			ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream) {
		List<ILiveStreamTranscoderNotify> list = null;
		synchronized (transcoderNotifiers) {
			list = new ArrayList<ILiveStreamTranscoderNotify>(transcoderNotifiers);
		}
		for (ILiveStreamTranscoderNotify notify : list) {
			notify.onLiveStreamTranscoderInit(liveStreamTranscoder, stream);
		}
	}

	public void addMediaReaderListener(IMediaReaderActionNotify listener) {
		synchronized (mediaReaderNotifiers) {
			mediaReaderNotifiers.add(listener);
		}
	}

	public void removeMediaReaderListener(IMediaReaderActionNotify listener) {
		synchronized (mediaReaderNotifiers) {
			mediaReaderNotifiers.remove(listener);
		}
	}

	/**
	 * Reader events go to each registered reader listener in snapshot order. No catch is present,
	 * so an exception from one listener stops the rest and reaches the caller.
	 */
	public void notifyMediaReaderCreate(IMediaReader mediaReader) {
		List<IMediaReaderActionNotify> list = null;
		synchronized (mediaReaderNotifiers) {
			list = new ArrayList<IMediaReaderActionNotify>(mediaReaderNotifiers);
		}
		for (IMediaReaderActionNotify notify : list) {
			notify.onMediaReaderCreate(mediaReader);
		}
	}

	public void notifyMediaReaderInit(IMediaReader mediaReader,
			IMediaStream stream) {
		List<IMediaReaderActionNotify> list = null;
		synchronized (mediaReaderNotifiers) {
			list = new ArrayList<IMediaReaderActionNotify>(mediaReaderNotifiers);
		}
		for (IMediaReaderActionNotify notify : list) {
			notify.onMediaReaderInit(mediaReader, stream);
		}
	}

	public void notifyMediaReaderOpen(IMediaReader mediaReader,
			IMediaStream stream) {
		List<IMediaReaderActionNotify> list = null;
		synchronized (mediaReaderNotifiers) {
			list = new ArrayList<IMediaReaderActionNotify>(mediaReaderNotifiers);
		}
		for (IMediaReaderActionNotify notify : list) {
			notify.onMediaReaderOpen(mediaReader, stream);
		}
	}

	public void notifyMediaReaderExtractMetaData(IMediaReader mediaReader,
			IMediaStream stream) {
		List<IMediaReaderActionNotify> list = null;
		synchronized (mediaReaderNotifiers) {
			list = new ArrayList<IMediaReaderActionNotify>(mediaReaderNotifiers);
		}
		for (IMediaReaderActionNotify notify : list) {
			notify.onMediaReaderExtractMetaData(mediaReader, stream);
		}
	}

	public void notifyMediaReaderClose(IMediaReader mediaReader,
			IMediaStream stream) {
		List<IMediaReaderActionNotify> list = null;
		synchronized (mediaReaderNotifiers) {
			list = new ArrayList<IMediaReaderActionNotify>(mediaReaderNotifiers);
		}
		for (IMediaReaderActionNotify notify : list) {
			notify.onMediaReaderClose(mediaReader, stream);
		}
	}

	public void addMediaCasterListener(IMediaCasterNotify listener) {
		synchronized (mediaCasterNotifiers) {
			mediaCasterNotifiers.add(listener);
		}
	}

	/**
	 * Both overloads put the listener in the same set, so removeMediaCasterListener removes either
	 * kind.
	 */
	public void addMediaCasterListener(IMediaCasterNotify2 listener) {
		synchronized (mediaCasterNotifiers) {
			mediaCasterNotifiers.add(listener);
		}
	}

	public void removeMediaCasterListener(IMediaCasterNotify listener) {
		synchronized (mediaCasterNotifiers) {
			mediaCasterNotifiers.remove(listener);
		}
	}

	/**
	 * The basic events (create, destroy, player register and unregister, and source stream) go to
	 * every media caster listener.
	 */
	public void notifyMediaCasterCreate(IMediaCaster mediaCaster) {
		List<IMediaCasterNotify> list = null;
		synchronized (mediaCasterNotifiers) {
			list = new ArrayList<IMediaCasterNotify>(mediaCasterNotifiers);
		}
		for (IMediaCasterNotify notify : list)
			notify.onMediaCasterCreate(mediaCaster);
	}

	public void notifyMediaCasterDestroy(IMediaCaster mediaCaster) {
		List<IMediaCasterNotify> list = null;
		synchronized (mediaCasterNotifiers) {
			list = new ArrayList<IMediaCasterNotify>(mediaCasterNotifiers);
		}
		for (IMediaCasterNotify notify : list)
			notify.onMediaCasterDestroy(mediaCaster);
	}

	public void notifyMediaCasterRegisterPlayer(IMediaCaster mediaCaster,
			IMediaStreamPlay mediaStreamPlay) {
		List<IMediaCasterNotify> list = null;
		synchronized (mediaCasterNotifiers) {
			list = new ArrayList<IMediaCasterNotify>(mediaCasterNotifiers);
		}
		for (IMediaCasterNotify notify : list)
			notify.onRegisterPlayer(mediaCaster, mediaStreamPlay);
	}

	public void notifyMediaCasterUnRegisterPlayer(IMediaCaster mediaCaster,
			IMediaStreamPlay mediaStreamPlay) {
		List<IMediaCasterNotify> list = null;
		synchronized (mediaCasterNotifiers) {
			list = new ArrayList<IMediaCasterNotify>(mediaCasterNotifiers);
		}
		for (IMediaCasterNotify notify : list)
			notify.onUnRegisterPlayer(mediaCaster, mediaStreamPlay);
	}

	public void notifyMediaCasterSetSourceStream(IMediaCaster mediaCaster,
			IMediaStream source) {
		List<IMediaCasterNotify> list = null;
		synchronized (mediaCasterNotifiers) {
			list = new ArrayList<IMediaCasterNotify>(mediaCasterNotifiers);
		}
		for (IMediaCasterNotify notify : list) {
			notify.onSetSourceStream(mediaCaster, source);
		}
	}

	public void notifyMediaCasterConnectStart(IMediaCaster mediaCaster) {
		List<IMediaCasterNotify> list = null;
		synchronized (mediaCasterNotifiers) {
			list = new ArrayList<IMediaCasterNotify>(mediaCasterNotifiers);
		}
		for (IMediaCasterNotify notify : list) {
			// Connection and stream start or stop events go only to listeners that also implement
			// IMediaCasterNotify2; the other listeners in the set are skipped.
			if (notify instanceof IMediaCasterNotify2) {
				((IMediaCasterNotify2) notify).onConnectStart(mediaCaster);
			}
		}
	}

	public void notifyMediaCasterConnectSuccess(IMediaCaster mediaCaster) {
		List<IMediaCasterNotify> list = null;
		synchronized (mediaCasterNotifiers) {
			list = new ArrayList<IMediaCasterNotify>(mediaCasterNotifiers);
		}
		for (IMediaCasterNotify notify : list) {
			if (notify instanceof IMediaCasterNotify2) {
				((IMediaCasterNotify2) notify).onConnectSuccess(mediaCaster);
			}
		}
	}

	public void notifyMediaCasterConnectFailure(IMediaCaster mediaCaster) {
		List<IMediaCasterNotify> list = null;
		synchronized (mediaCasterNotifiers) {
			list = new ArrayList<IMediaCasterNotify>(mediaCasterNotifiers);
		}
		for (IMediaCasterNotify notify : list) {
			if (notify instanceof IMediaCasterNotify2) {
				((IMediaCasterNotify2) notify).onConnectFailure(mediaCaster);
			}
		}
	}

	public void notifyMediaCasterStreamStart(IMediaCaster mediaCaster) {
		List<IMediaCasterNotify> list = null;
		synchronized (mediaCasterNotifiers) {
			list = new ArrayList<IMediaCasterNotify>(mediaCasterNotifiers);
		}
		for (IMediaCasterNotify notify : list) {
			if (notify instanceof IMediaCasterNotify2) {
				((IMediaCasterNotify2) notify).onStreamStart(mediaCaster);
			}
		}
	}

	public void notifyMediaCasterStreamStop(IMediaCaster mediaCaster) {
		List<IMediaCasterNotify> list = null;
		synchronized (mediaCasterNotifiers) {
			list = new ArrayList<IMediaCasterNotify>(mediaCasterNotifiers);
		}
		for (IMediaCasterNotify notify : list) {
			if (notify instanceof IMediaCasterNotify2) {
				((IMediaCasterNotify2) notify).onStreamStop(mediaCaster);
			}
		}
	}

	public void addClientListener(IClientNotify listener) {
		synchronized (clientNotifiers) {
			clientNotifiers.add(listener);
		}
	}

	public void removeClientListener(IClientNotify listener) {
		synchronized (clientNotifiers) {
			clientNotifiers.remove(listener);
		}
	}

	public void addMediaWriterListener(IMediaWriterActionNotify listener) {
		synchronized (mediaWriterNotifiers) {
			mediaWriterNotifiers.add(listener);
		}
	}

	public void removeMediaWriterListener(IMediaWriterActionNotify listener) {
		synchronized (mediaWriterNotifiers) {
			mediaWriterNotifiers.remove(listener);
		}
	}

	public void notifyMediaWriterOnWriteComplete(IMediaStream stream, File file) {
		List<IMediaWriterActionNotify> list = null;
		synchronized (mediaWriterNotifiers) {
			list = new ArrayList<IMediaWriterActionNotify>(mediaWriterNotifiers);
		}
		for (IMediaWriterActionNotify notify : list)
			notify.onWriteComplete(stream, file);
	}

	/**
	 * Every listener receives the same map instance, so changes one listener makes to it are
	 * visible to the listeners after it.
	 */
	public void notifyMediaWriterOnFLVAddMetadata(IMediaStream stream,
			Map<String, Object> metaData) {
		List<IMediaWriterActionNotify> list = null;
		synchronized (mediaWriterNotifiers) {
			list = new ArrayList<IMediaWriterActionNotify>(mediaWriterNotifiers);
		}
		for (IMediaWriterActionNotify notify : list)
			notify.onFLVAddMetadata(stream, metaData);
	}

	public void addModuleListener(IModuleNotify listener) {
		synchronized (moduleNotifiers) {
			moduleNotifiers.add(listener);
		}
	}

	public void removeModuleListener(IModuleNotify listener) {
		synchronized (moduleNotifiers) {
			moduleNotifiers.remove(listener);
		}
	}

	public void notifyModuleLoad(ModuleItem moduleItem) {
		List<IModuleNotify> list = null;
		synchronized (moduleNotifiers) {
			list = new ArrayList<IModuleNotify>(moduleNotifiers);
		}
		for (IModuleNotify notify : list)
			notify.onModuleLoad(moduleItem);
	}

	public void notifyModuleUnload(ModuleItem moduleItem) {
		List<IModuleNotify> list = null;
		synchronized (moduleNotifiers) {
			list = new ArrayList<IModuleNotify>(moduleNotifiers);
		}
		for (IModuleNotify notify : list)
			notify.onModuleUnload(moduleItem);
	}

	/**
	 * Called from initClient once the client is registered; notifyClientDisconnect is called from
	 * shutdownClient before the client leaves the list.
	 */
	public void notifyClientConnect(IClient client) {
		List<IClientNotify> list = null;
		synchronized (clientNotifiers) {
			list = new ArrayList<IClientNotify>(clientNotifiers);
		}
		for (IClientNotify notify : list)
			notify.onClientConnect(client);
	}

	public void notifyClientDisconnect(IClient client) {
		List<IClientNotify> list = null;
		synchronized (clientNotifiers) {
			list = new ArrayList<IClientNotify>(clientNotifiers);
		}
		for (IClientNotify notify : list)
			notify.onClientDisconnect(client);
	}

	public void notifyClientAccept(IClient client) {
		List<IClientNotify> list = null;
		synchronized (clientNotifiers) {
			list = new ArrayList<IClientNotify>(clientNotifiers);
		}
		for (IClientNotify notify : list)
			notify.onClientAccept(client);
	}

	public void notifyClientReject(IClient client) {
		List<IClientNotify> list = null;
		synchronized (clientNotifiers) {
			list = new ArrayList<IClientNotify>(clientNotifiers);
		}
		for (IClientNotify notify : list)
			notify.onClientReject(client);
	}

	/**
	 * Stream listeners are held by the stream map, not by this class.
	 */
	public void addMediaStreamListener(IMediaStreamNotify listener) {
		streamMap.addMediaStreamListener(listener);
	}

	public void removeMediaStreamListener(IMediaStreamNotify listener) {
		streamMap.removeMediaStreamListener(listener);
	}

	/**
	 * The persistent flag picks which shared-object set gets the listener, matching
	 * getSharedObjects(boolean).
	 */
	public void addSharedObjectListener(ISharedObjectNotify listener,
			boolean persistent) {
		ISharedObjects sharedObj = (persistent) ? persistentSharedObjects
				: sharedObjects;
		sharedObj.addSharedObjectListener(listener);
	}

	public void removeSharedObjectListener(ISharedObjectNotify listener,
			boolean persistent) {
		ISharedObjects sharedObj = (persistent) ? persistentSharedObjects
				: sharedObjects;
		sharedObj.removeSharedObjectListener(listener);
	}

	/**
	 * Copies the non-empty client, RTP and HTTP streamer session lists under the read lock.
	 * Outside the lock it asks each one to add its figures into ioPerformance, so the lock is not
	 * held while every session reports. Returns the same cumulative object every time.
	 */
	public IOPerformanceCounter updateIOPerformance() {
		List<IClient> clients = null;
		List<RTPSession> rtpSessions = null;
		List<IHTTPStreamerSession> httpStreamerSessions = null;

		clientsLock.readLock().lock();
		try {
			if (this.clients.size() > 0) {
				clients = new ArrayList<IClient>();
				clients.addAll(this.clients);
			}

			if (this.rtpSessions.size() > 0) {
				rtpSessions = new ArrayList<RTPSession>();
				rtpSessions.addAll(this.rtpSessions);
			}

			if (this.httpStreamerSessions.size() > 0) {
				httpStreamerSessions = new ArrayList<IHTTPStreamerSession>();
				httpStreamerSessions.addAll(this.httpStreamerSessions);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(
					Base64.replace("", -17 - -34) + e.toString());
			e.printStackTrace();
		} finally {
			clientsLock.readLock().unlock();
		}

		// Every entry is cast to Client here and no catch surrounds the loop, so the clients list
		// must hold only Client instances.
		if (clients != null) {
			for (IClient client : clients) {
				((Client) client).addIOPerformance(ioPerformance);
			}
		}

		if (httpStreamerSessions != null) {
			for (IHTTPStreamerSession httpStreamerSession : httpStreamerSessions) {
				httpStreamerSession.addIOPerformance(ioPerformance);
			}
		}

		if (rtpSessions != null) {
			for (RTPSession rtpSession : rtpSessions) {
				rtpSession.addIOPerformance(ioPerformance);
			}
		}

		return ioPerformance;
	}

	/**
	 * Refreshes the counter for one protocol type only. Type 0 takes clients, 1 takes RTP
	 * sessions, and 2, 3 and 4 take HTTP streamer sessions of session protocol 1, 0 and 2. For
	 * example, protocolType 3 reads httpStreamerSessionsByProtocol[0] and feeds
	 * ioPerformanceCounters[3], the slot removeHTTPStreamerSession uses for protocol 0. Types 5 to
	 * 7 return their counter unchanged.
	 */
	public IOPerformanceCounter updateIOPerformance(int protocolType) {
		List<IClient> clients = null;
		List<RTPSession> rtpSessions = null;
		List<IHTTPStreamerSession> httpStreamerSessions = null;

		// Indexed before any check, so a protocolType below 0 or above 7 throws
		// ArrayIndexOutOfBoundsException before the lock is taken.
		IOPerformanceCounter counter = ioPerformanceCounters[protocolType];

		clientsLock.readLock().lock();
		try {
			if (protocolType == 0 && this.clients.size() > 0) {
				clients = new ArrayList<IClient>();
				clients.addAll(this.clients);
			}

			if (protocolType == 1 && this.rtpSessions.size() > 0) {
				rtpSessions = new ArrayList<RTPSession>();
				rtpSessions.addAll(this.rtpSessions);
			}

			if (protocolType == 2 || protocolType == 3 || protocolType == 4) {
				int internalProtocolType = -1;
				switch (protocolType) {
				case 2:
					internalProtocolType = 1;
					break;
				case 3:
					internalProtocolType = 0;
					break;
				case 4:
					internalProtocolType = 2;
					break;
				}

				if (internalProtocolType >= 0
						&& internalProtocolType < httpStreamerSessionsByProtocol.length) {
					if (httpStreamerSessionsByProtocol[internalProtocolType]
							.size() > 0) {

						httpStreamerSessions = new ArrayList<IHTTPStreamerSession>();
						httpStreamerSessions
								.addAll(httpStreamerSessionsByProtocol[internalProtocolType]);

					}
				}
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(
					FileChunk.startsWith(17 * 43, "") + e.toString());
			e.printStackTrace();
		} finally {
			clientsLock.readLock().unlock();
		}

		if (clients != null) {
			for (IClient client : clients) {
				((Client) client).addIOPerformance2(counter);
			}
		}

		if (httpStreamerSessions != null) {
			for (IHTTPStreamerSession httpStreamerSession : httpStreamerSessions) {
				httpStreamerSession.addIOPerformance2(counter);
			}
		}

		if (rtpSessions != null) {
			for (RTPSession rtpSession : rtpSessions) {
				rtpSession.addIOPerformance2(counter);
			}
		}

		return counter;
	}

	/**
	 * Adds to the caller's counter only the change since the previous call for this protocol type.
	 * It refreshes the live counter, clones it, passes the clone and the old baseline to
	 * addDifference, then keeps the clone as the new baseline. The baseline is shared by all
	 * callers, so each change is reported to only one caller.
	 */
	public IOPerformanceCounter addIOPerformance(int protocolType,
			IOPerformanceCounter counter) {
		updateIOPerformance(protocolType);

		IOPerformanceCounter currentCounter = ioPerformanceCounters[protocolType]
				.clone();
		counter.addDifference(currentCounter,
				lastIoPerformanceCounters[protocolType]);
		lastIoPerformanceCounters[protocolType] = currentCounter;

		return ioPerformanceCounters[protocolType];
	}

	/**
	 * Same delta scheme over the overall counter, with lastIoPerformance as its baseline.
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter counter) {
		updateIOPerformance();

		IOPerformanceCounter currentCounter = ioPerformance.clone();
		counter.addDifference(currentCounter, lastIoPerformance);
		lastIoPerformance = currentCounter;

		return ioPerformance;
	}

	public IOPerformanceCounter getIOPerformanceCounter() {
		return ioPerformance;
	}

	public IOPerformanceCounter getIOPerformanceCounter(int protocolType) {
		return ioPerformanceCounters[protocolType];
	}

	/**
	 * These getters read the overall counter without refreshing it. Their figures reflect the last
	 * updateIOPerformance call plus the sessions folded in when they left.
	 */
	public long getMessagesInCount() {
		return ioPerformance.getMessagesInCount();
	}

	public long getMessagesInCountRate() {
		return ioPerformance.getMessagesInCountRate();
	}

	public long getMessagesOutCount() {
		return ioPerformance.getMessagesOutCount();
	}

	public long getMessagesOutCountRate() {
		return ioPerformance.getMessagesOutCountRate();
	}

	public long getMessagesInBytes() {
		return ioPerformance.getMessagesInBytes();
	}

	public double getMessagesInBytesRate() {
		return ioPerformance.getMessagesInBytesRate();
	}

	public long getMessagesOutBytes() {
		return ioPerformance.getMessagesOutBytes();
	}

	public double getMessagesOutBytesRate() {
		return ioPerformance.getMessagesOutBytesRate();
	}

	public ConnectionCounter getConnectionCounter() {
		return connectionCounter;
	}

	/**
	 * Valid connection types are 0 to 7; any other value throws ArrayIndexOutOfBoundsException.
	 */
	public ConnectionCounterSimple getConnectionCounter(int connectionType) {
		return connectionCounters[connectionType];
	}

	/**
	 * Changes the key in place, XORing byte i with byte (i + 3) modulo the length of a BigInteger
	 * from MediaStreamBase.sinfo. It then hands the same array to the owning Application's
	 * connection validator. application.application reads the instance's IApplication, which must
	 * be an Application or the cast throws.
	 */
	class ConnectionValidator implements IConnectionValidator {
		private ApplicationInstance application = null;

		public ConnectionValidator(ApplicationInstance application) {
			this.application = application;
		}

		public boolean validateConnection(ConnectionCounter connectionCounter,
				ConnectionHolder connectionHolder, byte[] key) {
			BigInteger i1 = (BigInteger) MediaStreamBase.sinfo
					.get(FileChunk.startsWith(49 * 5, ""));
			byte[] arr1 = i1.toByteArray();
			for (int i = 0; i < key.length; i++)
				key[i] ^= arr1[(i + 3) % arr1.length];
			Application app = (Application) application.application;
			return app.getConnectionValidator().validateConnection(
					connectionCounter, connectionHolder, key);
		}
	};

	/**
	 * Same in-place XOR with offset 3, using a different sinfo entry, before delegating to the
	 * Application's license validator; all 20 license counters share this one object.
	 */
	class LicenseValidator implements ILicenseValidator {
		private ApplicationInstance application = null;

		public LicenseValidator(ApplicationInstance application) {
			this.application = application;
		}

		public boolean validateLicense(LicenseCounter licenseCounter,
				LicenseHolder licenseHolder, byte[] key) {
			BigInteger i1 = (BigInteger) MediaStreamBase.sinfo
					.get(Base64.replace("", 5 + 83));
			byte[] arr1 = i1.toByteArray();
			for (int i = 0; i < key.length; i++)
				key[i] ^= arr1[(i + 3) % arr1.length];
			Application app = (Application) application.application;
			return app.getLicenseValidator().validateLicense(licenseCounter,
					licenseHolder, key);
		}
	}

	/**
	 * Routes each event from the main counter to the per-type counter chosen by the holder's
	 * connection type, which must be 0 to 7.
	 */
	class ConnectionNotifier implements IConnectionNotify {
		private ApplicationInstance application = null;

		public ConnectionNotifier(ApplicationInstance application) {
			this.application = application;
		}

		public void onAcceptConnection(ConnectionCounter connectionCounter,
				ConnectionHolder connectionHolder, Date dateStarted,
				long acceptTimeNano) {
			connectionCounters[connectionHolder.getConnectionType()]
					.incrementAccept(connectionHolder, dateStarted,
							acceptTimeNano);
		}

		public void onRejectConnection(ConnectionCounter connectionCounter,
				ConnectionHolder connectionHolder, int reason, Date dateStarted,
				long rejectTimeNano) {
			connectionCounters[connectionHolder.getConnectionType()]
					.incrementReject(connectionHolder, reason, dateStarted,
							rejectTimeNano);
		}

		public void onDisconnect(ConnectionCounter connectionCounter,
				ConnectionHolder connectionHolder, boolean accepted,
				Date dateStarted, long disconnectTimeNano) {
			connectionCounters[connectionHolder.getConnectionType()]
					.decrement(connectionHolder, accepted, dateStarted,
							disconnectTimeNano);
		}
	}

	/**
	 * IDs 20 and above give null; a negative ID throws ArrayIndexOutOfBoundsException.
	 */
	public LicenseCounter getLicenseCounter(int licenseID) {
		if (licenseID < licenseCounters.length)
			return licenseCounters[licenseID];
		return null;
	}

	public ILicenseValidator getLicenseValidator() {
		return licenseValidator;
	}

	public String getDateStarted() {
		return elapsedTimer.getDateString();
	}

	public String getTimeRunning() {
		return elapsedTimer.getTimeString();
	}

	public double getTimeRunningSeconds() {
		return elapsedTimer.getTimeSeconds();
	}

	/**
	 * Publishes the timer reading divided by 1000.0 as a Double global log value under a fixed
	 * key; a reading of 2500 is logged as 2.5.
	 */
	public void updateLoggingDuration() {
		WMSLoggerFactory.putGlobalLogValue(
				Base64.replace("", 1385 / 228),
				new Double(elapsedTimer.getTime() / 1000.0));
	}

	public long getClientRemoveTime() {
		return clientRemoveTime;
	}

	public void setClientRemoveTime(long clientRemoveTime) {
		this.clientRemoveTime = clientRemoveTime;
	}

	public void broadcastMsg(List<IClient> clients, String functionName) {
		broadcastMsg(clients, functionName, null);
	}

	/**
	 * Converts the arguments to AMF once and sends the same parameters to each client in the given
	 * list, skipping null entries. Entries must be Client instances. No lock is taken, so the list
	 * belongs to the caller.
	 */
	public void broadcastMsg(List<IClient> clients, String functionName,
			Object... arguments) {
		AMFData[] params = AMFUtils.convertParams(arguments);
		Iterator<IClient> iterator = clients.iterator();
		while (iterator.hasNext()) {
			Client client = (Client) iterator.next();

			if (client == null)
				continue;

			client.callInternal(functionName, null, params);
		}
	}

	public void broadcastMsg(String functionName) {
		broadcastMsg(functionName, null);
	}

	/**
	 * Copies the clients under the read lock and calls each one outside it, so a slow client call
	 * never holds the lock.
	 */
	public void broadcastMsg(String functionName, Object... arguments) {
		AMFData[] params = AMFUtils.convertParams(arguments);
		List<IClient> clients = null;
		clientsLock.readLock().lock();
		try {
			clients = new ArrayList<IClient>(this.clients);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(
					FileChunk.startsWith(11 * 27, "") + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		Iterator<IClient> iterator = clients.iterator();
		while (iterator.hasNext()) {
			Client client = (Client) iterator.next();
			client.callInternal(functionName, null, params);
		}
	}

	/**
	 * Drops any earlier name for the stream first, so a stream is listed under one name at most.
	 * Example: a stream added as cam1 and then as cam2 first leaves cam1's list, and cam1 is
	 * deleted if that list empties, before it joins cam2's list.
	 */
	public void addPlayStreamByName(IMediaStream stream, String streamName) {
		synchronized (playStreamsByName) {
			removePlayStreamByName(stream);
			playStreamNames.put(stream, streamName);

			List<IMediaStream> streams = playStreamsByName.get(streamName);
			if (streams != null) {
				streams.add(stream);
			} else {
				streams = new ArrayList<IMediaStream>();
				streams.add(stream);
				playStreamsByName.put(streamName, streams);
			}
		}
	}

	/**
	 * Streams that were never added are ignored. A name whose list becomes empty is removed, so
	 * the count map never holds a zero.
	 */
	public void removePlayStreamByName(IMediaStream stream) {
		synchronized (playStreamsByName) {
			String streamName = playStreamNames.get(stream);
			if (streamName != null) {
				playStreamNames.remove(stream);

				List<IMediaStream> streams = playStreamsByName.get(streamName);
				if (streams != null) {
					streams.remove(stream);

					if (streams.size() == 0)
						playStreamsByName.remove(streamName);
				}
			}
		}
	}

	/**
	 * Builds a fresh name-to-count map inside the monitor, so all counts reflect one consistent
	 * moment.
	 */
	public Map<String, Integer> getPlayStreamCountsByName() {
		Map<String, Integer> streamCounts = new HashMap<String, Integer>();
		synchronized (playStreamsByName) {
			Iterator<String> i = playStreamsByName.keySet().iterator();
			while (i.hasNext()) {
				String streamName = i.next();
				int streamCount = playStreamsByName.get(streamName).size();
				streamCounts.put(streamName, streamCount);
			}
		}
		return streamCounts;
	}

	public int getPlayStreamCount(String streamName) {
		int streamCount = 0;
		synchronized (playStreamsByName) {
			List<IMediaStream> streams = playStreamsByName.get(streamName);
			if (streams != null)
				streamCount = streams.size();
		}
		return streamCount;
	}

	/**
	 * Returns null, not an empty list, when nothing plays that name; otherwise it returns a copy.
	 */
	public List<IMediaStream> getPlayStreamsByName(String streamName) {
		List<IMediaStream> streams = null;
		synchronized (playStreamsByName) {
			List<IMediaStream> streamSet = playStreamsByName.get(streamName);
			if (streamSet != null)
				streams = new ArrayList<IMediaStream>(streamSet);
		}
		return streams;
	}

	public MediaCasterStreamMap getMediaCasterStreams() {
		return mediaCasterStreams;
	}

	public void doWatchdog() {
		mediaCasterStreams.doWatchdog();
	}

	public int getStreamCount() {
		return streamMap.getCount();
	}

	public ModuleFunctions getModFunctions() {
		return modFunctions;
	}

	public ModuleList getModuleList() {
		return moduleList;
	}

	/**
	 * null when the module list has no item by that name.
	 */
	public Object getModuleInstance(String name) {
		Object inst = null;
		ModuleItem item = moduleList.getModuleItem(name);
		if (item != null)
			inst = item.getInstance();
		return inst;
	}

	/**
	 * -1 when no stream by that name is in the stream map; otherwise the stream's getSrc value.
	 */
	public int getPublishStreamIdByName(String name) {
		IMediaStream stream = streamMap.getStream(name);
		return (stream == null) ? -1 : stream.getSrc();
	}

	public int getApplicationTimeout() {
		return applicationTimeout;
	}

	public void setApplicationTimeout(int applicationTimeout) {
		this.applicationTimeout = applicationTimeout;
	}

	public int getPingTimeout() {
		return pingTimeout;
	}

	public void setPingTimeout(int pingTimeout) {
		this.pingTimeout = pingTimeout;
	}

	public int getValidationFrequency() {
		return validationFrequency;
	}

	public void setValidationFrequency(int validationFrequency) {
		this.validationFrequency = validationFrequency;
	}

	public int getMaximumPendingWriteBytes() {
		return maximumPendingWriteBytes;
	}

	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes) {
		this.maximumPendingWriteBytes = maximumPendingWriteBytes;
	}

	public int getMaximumSetBufferTime() {
		return maximumSetBufferTime;
	}

	public void setMaximumSetBufferTime(int maximumSetBufferTime) {
		this.maximumSetBufferTime = maximumSetBufferTime;
	}

	public String getRepeaterOriginUrl() {
		return repeaterOriginUrl;
	}

	public void setRepeaterOriginUrl(String repeaterOriginUrl) {
		this.repeaterOriginUrl = repeaterOriginUrl;
	}

	public String getRepeaterQueryString() {
		return repeaterQueryString;
	}

	public void setRepeaterQueryString(String repeaterQueryString) {
		this.repeaterQueryString = repeaterQueryString;
	}

	public String[] getAllowDomains() {
		return allowDomains;
	}

	public void setAllowDomains(String[] allowDomains) {
		this.allowDomains = allowDomains;
	}

	/**
	 * Splits the list on a fixed separator, trims each entry and keeps the non-blank ones. The
	 * field is cleared first, so null input, or input made only of blanks and separators, leaves
	 * allowDomains null.
	 */
	public void parseAllowDomains(String allowDomainList) {
		if (allowDomainList == null) {
			this.allowDomains = null;
			return;
		}

		this.allowDomains = null;

		List<String> domains = new ArrayList<String>();
		String[] allowDomains = allowDomainList
				.split(Base64.replace("", 222 / 72));
		for (int i = 0; i < allowDomains.length; i++) {
			String domain = allowDomains[i].trim();
			if (domain.length() > 0)
				domains.add(domain);
		}
		if (domains.size() > 0)
			this.allowDomains = domains.toArray(new String[0]);
	}

	public int getClientIdleFrequency() {
		return this.clientIdleFrequency;
	}

	public void setClientIdleFrequency(int idleFrequency) {
		this.clientIdleFrequency = idleFrequency;
	}

	/**
	 * Builds a map from variable names to the vhost name and home path (when there is a vhost),
	 * the application name and the instance name. It then expands those variables in pathString
	 * through SystemUtils and logs the before and after values at debug level.
	 */
	public String decodeStorageDir(String pathString) {
		Map<String, String> envMap = new HashMap<String, String>();
		if (getVHost() != null) {
			envMap.put(Base64.replace("", 641 / 206), getVHost().getName());
			envMap.put(FileChunk.startsWith(4 + 85, ""),
					getVHost().getHomePath());
		}
		envMap.put(Base64.replace("", 43 + 122), getApplication().getName());
		if (this != null)
			envMap.put(Base64.replace("", 3 * 33), getName());

		String decodedPathString = SystemUtils.expandEnvironmentVariables(
				pathString, envMap);

		WMSLoggerFactory.getLogger(null).debug(
				FileChunk.startsWith(947 / 246, "") + pathString + ""
						+ decodedPathString);

		return decodedPathString;
	}

	/**
	 * Creates every missing directory level of a path, outermost first, but gives up without
	 * creating anything once maxStorageDirDepth missing levels are found. Paths starting with a
	 * fixed prefix are left alone.
	 */
	private final void ensureStorageDir(String directoryPath) {
		if (maxStorageDirDepth <= 0)
			return;
		ArrayList<String> dirs = new ArrayList<String>();
		String dirPath = directoryPath.replace("", "");
		File file = new File(dirPath);
		WMSLoggerFactory.getLogger(null).debug(
				Base64.replace("", 55 * 27) + file);
		if (dirPath.startsWith(FileChunk.startsWith(97 - 33, "")))
			return;
		int dirCount = 0;
		// Walks up from the target until it finds an existing ancestor, recording each missing
		// level as the text after its parent. Example: for /data/a/b with only /data present, the
		// loop records /b, then /a, giving [/a, /b], and stops at /data.
		while (file.exists() == false) {
			dirPath = file.getParent();

			WMSLoggerFactory.getLogger(null).debug(
					FileChunk.startsWith(86 + 43, "") + dirPath);

			// Reached the top of the path with nothing existing; creation then starts from the
			// absolute form of the last path tried.
			if (dirPath == null)
				break;

			String relDirPath = file.toString().substring(dirPath.length(),
					file.toString().length());
			WMSLoggerFactory.getLogger(null).debug(
					FileChunk.startsWith(32 + 91, "") + relDirPath);
			dirs.add(0, relDirPath);
			file = new File(dirPath);
			dirCount++;

			// With the limit reached nothing is created. With a limit of 1, even a single missing
			// level is skipped, because dirCount reaches 1 inside the first pass.
			if (dirCount >= maxStorageDirDepth) {
				WMSLoggerFactory.getLogger(null).warn(
						Base64.replace("", 124 - 79) + maxStorageDirDepth
								+ FileChunk.startsWith(48 + 88, "")
								+ directoryPath);
				break;
			}
		}

		if (dirCount >= maxStorageDirDepth)
			return;

		// Appends each recorded level to the existing ancestor and makes it; continuing the
		// example, /data/a is made and then /data/a/b.
		dirPath = file.getAbsolutePath();
		for (String d : dirs) {
			dirPath += d;
			File dirFile = new File(dirPath);
			try {
				WMSLoggerFactory.getLogger(null).debug(
						Base64.replace("", 63 + 45) + dirFile);
				// File.mkdir reports most failures by returning false, so the catch fires only on
				// exceptions such as SecurityException.
				dirFile.mkdir();
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(null).error(
						FileChunk.startsWith(67 + 6, "") + dirPath
								+ Base64.replace("", -43 - -51) + e.toString());
				break;
			}
		}
	}

	public String getStreamStorageDir() {
		return streamStorageDir;
	}

	/**
	 * Stores the expanded path and makes sure its directories exist; getStreamStoragePath then
	 * returns it as is instead of the default under the application path.
	 */
	public void setStreamStorageDir(String streamStorageDir) {
		this.streamStorageDir = decodeStorageDir(streamStorageDir);
		ensureStorageDir(this.streamStorageDir);
	}

	public String getStreamKeyDir() {
		return streamKeyDir;
	}

	/**
	 * Same expand-then-create step for the key directory that getStreamKeyPath returns.
	 */
	public void setStreamKeyDir(String keyDirPath) {
		this.streamKeyDir = decodeStorageDir(keyDirPath);
		ensureStorageDir(this.streamKeyDir);
	}

	public String getRsoStorageDir() {
		return rsoStorageDir;
	}

	/**
	 * Same expand-then-create step for the shared-object directory; it reaches the persistent
	 * shared objects only if set before init.
	 */
	public void setRsoStorageDir(String rsoDirPath) {
		this.rsoStorageDir = decodeStorageDir(rsoDirPath);
		ensureStorageDir(this.rsoStorageDir);
	}

	public String getStreamVideoSampleAccess() {
		return streamVideoSampleAccess;
	}

	public void setStreamVideoSampleAccess(String streamVideoSampleAccess) {
		this.streamVideoSampleAccess = streamVideoSampleAccess;
	}

	public String getStreamAudioSampleAccess() {
		return streamAudioSampleAccess;
	}

	public void setStreamAudioSampleAccess(String streamAudioSampleAccess) {
		this.streamAudioSampleAccess = streamAudioSampleAccess;
	}

	public String getStreamReadAccess() {
		return streamReadAccess;
	}

	public void setStreamReadAccess(String streamReadAccess) {
		this.streamReadAccess = streamReadAccess;
	}

	public String getStreamWriteAccess() {
		return streamWriteAccess;
	}

	public void setStreamWriteAccess(String streamWriteAccess) {
		this.streamWriteAccess = streamWriteAccess;
	}

	public String getSharedObjectReadAccess() {
		return sharedObjectReadAccess;
	}

	public void setSharedObjectReadAccess(String sharedObjectReadAccess) {
		this.sharedObjectReadAccess = sharedObjectReadAccess;
	}

	public String getSharedObjectWriteAccess() {
		return sharedObjectWriteAccess;
	}

	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess) {
		this.sharedObjectWriteAccess = sharedObjectWriteAccess;
	}

	/**
	 * Falls back to defaultRtpAuthenticationMethod while no publish-specific method is set;
	 * setting null restores the fallback.
	 */
	public String getRTPPublishAuthenticationMethod() {
		return this.rtpPublishAuthenticationMethod != null ? this.rtpPublishAuthenticationMethod
				: this.defaultRtpAuthenticationMethod;
	}

	public void setRTPPublishAuthenticationMethod(
			String rtpPublishAuthenticationMethod) {
		this.rtpPublishAuthenticationMethod = rtpPublishAuthenticationMethod;
	}

	/**
	 * Same fallback rule for the play side.
	 */
	public String getRTPPlayAuthenticationMethod() {
		return this.rtpPlayAuthenticationMethod != null ? this.rtpPlayAuthenticationMethod
				: this.defaultRtpAuthenticationMethod;
	}

	public void setRTPPlayAuthenticationMethod(
			String rtpPlayAuthenticationMethod) {
		this.rtpPlayAuthenticationMethod = rtpPlayAuthenticationMethod;
	}

	public int getRTPMaxRTCPWaitTime() {
		return rtpMaxRtcpWaitTime;
	}

	public void setRTPMaxRTCPWaitTime(int rtpMaxRtcpWaitTime) {
		this.rtpMaxRtcpWaitTime = rtpMaxRtcpWaitTime;
	}

	public int getRTPAVSyncMethod() {
		return rtpAvSyncMethod;
	}

	public void setRTPAVSyncMethod(int rtpAvSyncMethod) {
		this.rtpAvSyncMethod = rtpAvSyncMethod;
	}

	/**
	 * Only sessions registered through registerPlayRTPSession appear in the by-name index; an
	 * unknown name gives an empty list.
	 */
	public List<RTPSession> getRTPSessions(String streamName) {
		List<RTPSession> rtpSessions = new ArrayList<RTPSession>();
		clientsLock.readLock().lock();
		try {
			List<RTPSession> sessions = rtpSessionsByName.get(streamName);
			if (sessions != null)
				rtpSessions.addAll(sessions);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(
					Base64.replace("", -39 - -12) + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}

		return rtpSessions;
	}

	public List<RTPSession> getRTPSessions() {
		List<RTPSession> rtpSessions = new ArrayList<RTPSession>();
		clientsLock.readLock().lock();
		try {
			rtpSessions.addAll(this.rtpSessions);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(
					FileChunk.startsWith(-26 - 52, "") + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return rtpSessions;
	}

	public Map<String, Integer> getRTPSessionCountsByName() {
		Map<String, Integer> streamCounts = new HashMap<String, Integer>();
		clientsLock.readLock().lock();
		try {
			Iterator<String> i = rtpSessionsByName.keySet().iterator();
			while (i.hasNext()) {
				String streamName = i.next();
				List<RTPSession> rtpSessions = rtpSessionsByName.get(streamName);
				int streamCount = rtpSessions.size();
				streamCounts.put(streamName, streamCount);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(
					Base64.replace("", 986 / 250) + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return streamCounts;
	}

	public int getRTPSessionCount(String streamName) {
		int streamCount = 0;
		clientsLock.readLock().lock();
		try {
			List<RTPSession> rtpSessions = rtpSessionsByName.get(streamName);
			if (rtpSessions != null)
				streamCount = rtpSessions.size();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(
					Base64.replace("", 89 + 76) + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return streamCount;
	}

	public int getRTPSessionCount() {
		int rtpSessionCount = 0;
		clientsLock.readLock().lock();
		try {
			rtpSessionCount = rtpSessions.size();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(
					FileChunk.startsWith(12 + 67, "") + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return rtpSessionCount;
	}

	/**
	 * Counts a join and appends with no duplicate check, unlike registerPlayRTPSession; the
	 * session is not indexed by stream name.
	 */
	public void addRTPSession(RTPSession session) {
		clientsLock.writeLock().lock();
		try {
			clientCountTotal++;
			rtpSessions.add(session);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(
					Base64.replace("", 71 + 92) + e.toString());
		} finally {
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Indexes the session under its RTSP stream's name when both exist. It joins the overall list
	 * and the join count only if not already listed, so registering a session that was already
	 * added does not count it twice.
	 */
	public void registerPlayRTPSession(RTPSession session) {
		clientsLock.writeLock().lock();
		try {
			RTPStream stream = session.getRTSPStream();
			if (stream != null) {
				String streamName = stream.getStreamName();
				if (streamName != null) {
					List<RTPSession> sessions = rtpSessionsByName
							.get(streamName);
					if (sessions == null) {
						sessions = new ArrayList<RTPSession>();
						rtpSessionsByName.put(streamName, sessions);
					}
					if (!sessions.contains(session))
						sessions.add(session);
				}
			}
			if (!rtpSessions.contains(session)) {
				// add to totals here
				clientCountTotal++;
				rtpSessions.add(session);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(
					Base64.replace("", 35 * 55) + e.toString());
		} finally {
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Folds the session's traffic into the overall and protocol-1 totals before taking the lock.
	 * It then removes the session from its name list, dropping a name whose list empties, and from
	 * the overall list.
	 */
	public void removeRTPSession(RTPSession session) {
		session.addIOPerformance(ioPerformance);
		session.addIOPerformance2(ioPerformanceCounters[1]);
		clientsLock.writeLock().lock();
		try {
			RTPStream stream = session.getRTSPStream();
			if (stream != null) {
				String streamName = stream.getStreamName();
				if (streamName != null) {
					List<RTPSession> sessions = rtpSessionsByName
							.get(streamName);
					if (sessions != null) {
						sessions.remove(session);
						if (sessions.size() <= 0)
							rtpSessionsByName.remove(streamName);
					}
				}
			}
			clientRemoveTime = System.currentTimeMillis();
			rtpSessions.remove(session);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(
					Base64.replace("", 426 / 142) + e.toString());
		} finally {
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Protocol types outside 0 to 5 give an empty list.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(
			int protocolType) {
		List<IHTTPStreamerSession> httpStreamerSessions = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try {
			if (protocolType >= 0
					&& protocolType < httpStreamerSessionsByProtocol.length)
				httpStreamerSessions
						.addAll(httpStreamerSessionsByProtocol[protocolType]);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(
					FileChunk.startsWith(92 - 61, "") + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}

		return httpStreamerSessions;
	}

	public List<IHTTPStreamerSession> getHTTPStreamerSessions() {
		List<IHTTPStreamerSession> httpStreamerSessions = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try {
			httpStreamerSessions.addAll(this.httpStreamerSessions);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(
					FileChunk.startsWith(-65 - 37, "") + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return httpStreamerSessions;
	}

	public List<IHTTPStreamerSession> getHTTPStreamerSessions(
			int protocolType, String streamName) {
		List<IHTTPStreamerSession> httpStreamerSessions = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try {
			if (protocolType >= 0
					&& protocolType < httpStreamerSessionsByProtocol.length) {
				List<IHTTPStreamerSession> sessions = httpStreamerSessionsByNameAndProtocol[protocolType]
						.get(streamName);
				if (sessions != null)
					httpStreamerSessions.addAll(sessions);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(
					Base64.replace("", 74 + 59) + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return httpStreamerSessions;
	}

	/**
	 * Gathers the sessions for one stream name across all six protocol slots.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(String streamName) {
		List<IHTTPStreamerSession> httpStreamerSessions = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try {
			for (int i = 0; i < httpStreamerSessionsByProtocol.length; i++) {
				List<IHTTPStreamerSession> sessions = httpStreamerSessionsByNameAndProtocol[i]
						.get(streamName);
				if (sessions != null)
					httpStreamerSessions.addAll(sessions);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(
					Base64.replace("", -59 - 59) + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return httpStreamerSessions;
	}

	/**
	 * Counts per stream name for one protocol slot; an out-of-range slot gives an empty map.
	 */
	public Map<String, Integer> getHTTPStreamerSessionCountsByName(
			int protocolType) {
		Map<String, Integer> streamCounts = new HashMap<String, Integer>();
		clientsLock.readLock().lock();
		try {
			if (protocolType >= 0
					&& protocolType < httpStreamerSessionsByNameAndProtocol.length) {
				Iterator<String> i = httpStreamerSessionsByNameAndProtocol[protocolType]
						.keySet().iterator();
				while (i.hasNext()) {
					String streamName = i.next();
					int streamCount = httpStreamerSessionsByNameAndProtocol[protocolType]
							.get(streamName).size();
					streamCounts.put(streamName, streamCount);
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(
					FileChunk.startsWith(741 / 131, "") + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return streamCounts;
	}

	/**
	 * Sums the per-protocol session counts for one stream name.
	 */
	public int getHTTPStreamerSessionCount(String streamName) {
		int streamCount = 0;
		clientsLock.readLock().lock();
		try {
			for (int i = 0; i < httpStreamerSessionsByNameAndProtocol.length; i++) {
				List<IHTTPStreamerSession> sessions = httpStreamerSessionsByNameAndProtocol[i]
						.get(streamName);
				if (sessions != null)
					streamCount += sessions.size();
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(
					Base64.replace("", -45 - -29) + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return streamCount;
	}

	public int getHTTPStreamerSessionCount(int protocolType, String streamName) {
		int streamCount = 0;
		clientsLock.readLock().lock();
		try {
			if (protocolType >= 0
					&& protocolType < httpStreamerSessionsByNameAndProtocol.length) {
				List<IHTTPStreamerSession> sessions = httpStreamerSessionsByNameAndProtocol[protocolType]
						.get(streamName);
				if (sessions != null)
					streamCount = sessions.size();
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(
					Base64.replace("", 5 - -53) + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return streamCount;
	}

	public int getHTTPStreamerSessionCount(int protocolType) {
		int httpStreamerSessionCount = 0;
		clientsLock.readLock().lock();
		try {
			if (protocolType >= 0
					&& protocolType < httpStreamerSessionsByNameAndProtocol.length) {
				httpStreamerSessionCount = httpStreamerSessionsByProtocol[protocolType]
						.size();
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(
					FileChunk.startsWith(551 / 159, "") + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return httpStreamerSessionCount;
	}

	public int getHTTPStreamerSessionCount() {
		int httpStreamSessionCount = 0;
		clientsLock.readLock().lock();
		try {
			httpStreamSessionCount = httpStreamerSessions.size();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(
					Base64.replace("", 23 * 37) + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return httpStreamSessionCount;
	}

	/**
	 * Counts a join on every call, even for a session already present, while the lists themselves
	 * skip duplicates. The protocol slot is filled only for protocols 0 to 5, and the name index
	 * also needs a non-null stream name.
	 */
	public void addHTTPStreamerSession(IHTTPStreamerSession session) {
		clientsLock.writeLock().lock();
		try {
			clientCountTotal++;
			if (!httpStreamerSessions.contains(session))
				httpStreamerSessions.add(session);
			int protocolType = session.getSessionProtocol();
			if (protocolType >= 0
					&& protocolType < httpStreamerSessionsByProtocol.length) {
				if (!httpStreamerSessionsByProtocol[protocolType]
						.contains(session))
					httpStreamerSessionsByProtocol[protocolType].add(session);

				String streamName = session.getStreamName();
				if (streamName != null) {
					List<IHTTPStreamerSession> sessions = httpStreamerSessionsByNameAndProtocol[protocolType]
							.get(streamName);
					if (sessions == null) {
						sessions = new ArrayList<IHTTPStreamerSession>();
						httpStreamerSessionsByNameAndProtocol[protocolType].put(
								streamName, sessions);
					}
					if (!sessions.contains(session))
						sessions.add(session);
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(
					Base64.replace("", 271 / 53) + e.toString());
		} finally {
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * First folds the session's traffic into the overall counter and into the slot
	 * updateIOPerformance(int) uses for its protocol. Protocol 0 goes to slot 3, 1 to slot 2 and 2
	 * to slot 4; any other protocol adds to the overall counter only.
	 */
	public void removeHTTPStreamerSession(IHTTPStreamerSession session) {
		try {
			session.addIOPerformance(ioPerformance);
			int protocolType = session.getSessionProtocol();
			if (protocolType == 0)
				session.addIOPerformance2(ioPerformanceCounters[3]);
			else if (protocolType == 1)
				session.addIOPerformance2(ioPerformanceCounters[2]);
			else if (protocolType == 2)
				session.addIOPerformance2(ioPerformanceCounters[4]);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(
					FileChunk.startsWith(-50 - -58, "") + e.toString());
		}

		// Then, under the write lock, stamps clientRemoveTime and removes the session from the
		// flat list, its protocol slot and its name list, dropping a name whose list empties.
		clientsLock.writeLock().lock();
		try {
			clientRemoveTime = System.currentTimeMillis();
			httpStreamerSessions.remove(session);
			int protocolType = session.getSessionProtocol();
			if (protocolType >= 0
					&& protocolType < httpStreamerSessionsByProtocol.length) {
				httpStreamerSessionsByProtocol[protocolType].remove(session);

				String streamName = session.getStreamName();
				if (streamName != null) {
					List<IHTTPStreamerSession> sessions = httpStreamerSessionsByNameAndProtocol[protocolType]
							.get(streamName);
					if (sessions != null) {
						sessions.remove(session);
						if (sessions.size() <= 0)
							httpStreamerSessionsByNameAndProtocol[protocolType]
									.remove(streamName);
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(
					FileChunk.startsWith(54 - 16, "") + e.toString());
		} finally {
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Publishers share clientsLock with the clients; the list returned is a copy.
	 */
	public List<Publisher> getPublishers() {
		List<Publisher> publishers = new ArrayList<Publisher>();
		clientsLock.readLock().lock();
		try {
			publishers.addAll(this.publishers);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(
					FileChunk.startsWith(676 / 117, "") + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return publishers;
	}

	public int getPublisherCount() {
		int publisherCount = 0;
		clientsLock.readLock().lock();
		try {
			publisherCount = publishers.size();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(
					FileChunk.startsWith(-85 + 100, "") + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return publisherCount;
	}

	public void addPublisher(Publisher pub) {
		clientsLock.writeLock().lock();
		try {
			publishers.add(pub);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(
					Base64.replace("", 61 * 35) + e.toString());
		} finally {
			clientsLock.writeLock().unlock();
		}
	}

	public void removePublisher(Publisher pub) {
		clientsLock.writeLock().lock();
		try {
			publishers.remove(pub);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(
					FileChunk.startsWith(-30 - -25, "") + e.toString());
		} finally {
			clientsLock.writeLock().unlock();
		}
	}

	public WMSProperties getStreamProperties() {
		return streamProperties;
	}

	public WMSProperties getMediaCasterProperties() {
		return mediaCasterProperties;
	}

	public WMSProperties getMediaReaderProperties() {
		return mediaReaderProperties;
	}

	public WMSProperties getMediaWriterProperties() {
		return mediaWriterProperties;
	}

	public WMSProperties getRTPProperties() {
		return rtpProperties;
	}

	public WMSProperties getLiveStreamPacketizerProperties() {
		return liveStreamPacketizerProperties;
	}

	public WMSProperties getTranscoderProperties() {
		return transcoderProperties;
	}

	public WMSProperties getHTTPStreamerProperties() {
		return httpStreamerProperties;
	}

	public WMSProperties getDvrProperties() {
		return dvrProperties;
	}

	public int getMaxStorageDirDepth() {
		return maxStorageDirDepth;
	}

	public void setMaxStorageDirDepth(int maxStorageDirDepth) {
		this.maxStorageDirDepth = maxStorageDirDepth;
	}

	public IMediaStreamFileMapper getStreamFileMapper() {
		return streamFileMapper;
	}

	public void setStreamFileMapper(IMediaStreamFileMapper streamFileMapper) {
		this.streamFileMapper = streamFileMapper;
	}

	public String getLiveStreamPacketizerList() {
		return liveStreamPacketizerList;
	}

	/**
	 * Keeps the raw string, then rebuilds the name list: split on a fixed separator, trim, drop
	 * blanks. Names the virtual host does not define are logged as a warning but still added, and
	 * null clears the list. The rebuild runs under the list's monitor, which
	 * containsLiveStreamPacketizer also takes.
	 */
	public void setLiveStreamPacketizerList(String liveStreamPacketizerList) {
		this.liveStreamPacketizerList = liveStreamPacketizerList;

		String[] packetizers = null;
		if (liveStreamPacketizerList != null) {
			liveStreamPacketizerList = liveStreamPacketizerList.replace("",
					"").replace("", "");
			packetizers = liveStreamPacketizerList
					.split(Base64.replace("", 88 + 76));
		}

		IVHost vhost = getVHost();
		LiveStreamPacketizerList vhostPacketizers = null;
		if (vhost != null)
			vhostPacketizers = vhost.getLiveStreamPacketizerList();

		synchronized (liveStreamPacketizers) {
			this.liveStreamPacketizers.clear();
			if (packetizers != null) {
				for (int i = 0; i < packetizers.length; i++) {
					String packetizer = packetizers[i].trim();
					if (packetizer.length() > 0) {
						if (vhostPacketizers != null
								&& !vhostPacketizers
										.containsLiveStreamPacketizerDef(packetizer))
							WMSLoggerFactory
									.getLogger(ApplicationInstance.class)
									.warn(Base64.replace("", 20 - 55)
											+ getApplication().getName() + ""
											+ getName()
											+ FileChunk.startsWith(9 * 45, "")
											+ packetizer);
						this.liveStreamPacketizers.add(packetizer);
					}
				}
			}
		}
	}

	public String getLiveStreamTranscoderList() {
		return liveStreamTranscoderList;
	}

	/**
	 * Same parse as setLiveStreamPacketizerList, checked against the vhost's transcoder
	 * definitions.
	 */
	public void setLiveStreamTranscoderList(String liveStreamTranscoderList) {
		this.liveStreamTranscoderList = liveStreamTranscoderList;

		String[] transcoders = null;
		if (liveStreamTranscoderList != null) {
			liveStreamTranscoderList = liveStreamTranscoderList.replace("", "")
					.replace("", "");
			transcoders = liveStreamTranscoderList
					.split(Base64.replace("", 32 - 10));
		}

		IVHost vhost = getVHost();
		LiveStreamTranscoderList vhostTranscoders = null;
		if (vhost != null)
			vhostTranscoders = vhost.getLiveStreamTranscoderList();

		synchronized (liveStreamTranscoders) {
			this.liveStreamTranscoders.clear();
			if (transcoders != null) {
				for (int i = 0; i < transcoders.length; i++) {
					String transcoder = transcoders[i].trim();
					if (transcoder.length() > 0) {
						if (vhostTranscoders != null
								&& !vhostTranscoders
										.containsLiveStreamTranscoderDef(transcoder))
							WMSLoggerFactory.getLogger(
									ApplicationInstance.class).warn(
									Base64.replace("", 21 * 57)
											+ getApplication().getName() + ""
											+ getName()
											+ FileChunk.startsWith(23 * 23, "")
											+ transcoder);
						this.liveStreamTranscoders.add(transcoder);
					}
				}
			}
		}
	}

	public String getHTTPStreamerList() {
		return httpStreamerList;
	}

	/**
	 * Same parse, checked against the vhost's HTTP streamer definitions.
	 */
	public void setHTTPStreamerList(String httpStreamerList) {
		this.httpStreamerList = httpStreamerList;

		String[] streamers = null;
		if (httpStreamerList != null) {
			httpStreamerList = httpStreamerList.replace("", "").replace("", "");
			streamers = httpStreamerList.split(Base64.replace("", -43 - -55));
		}

		IVHost vhost = getVHost();
		HTTPStreamerList vhostStreamers = null;
		if (vhost != null)
			vhostStreamers = vhost.getHTTPStreamerList();

		synchronized (httpStreamers) {
			this.httpStreamers.clear();
			if (streamers != null) {
				for (int i = 0; i < streamers.length; i++) {
					String streamerName = streamers[i].trim();
					if (streamerName.length() > 0) {
						if (vhostStreamers != null
								&& !vhostStreamers
										.containsHTTPStreamerDef(streamerName))
							WMSLoggerFactory.getLogger(
									ApplicationInstance.class).warn(
									Base64.replace("", 63 * 11)
											+ getApplication().getName() + ""
											+ getName()
											+ FileChunk.startsWith(706 / 154, "")
											+ streamerName);
						this.httpStreamers.add(streamerName);
					}
				}
			}
		}
	}

	/**
	 * Exact, case-sensitive match against the parsed streamer names.
	 */
	public boolean containsHTTPStreamer(String streamName) {
		synchronized (httpStreamers) {
			return this.httpStreamers.contains(streamName);
		}
	}

	public boolean containsLiveStreamPacketizer(String streamName) {
		synchronized (liveStreamPacketizers) {
			return this.liveStreamPacketizers.contains(streamName);
		}
	}

	public boolean containsDvrRecorder(String streamName) {
		synchronized (dvrRecorders) {
			return this.dvrRecorders.contains(streamName);
		}
	}

	public boolean containsLiveStreamTranscoder(String streamName) {
		synchronized (liveStreamTranscoders) {
			return this.liveStreamTranscoders.contains(streamName);
		}
	}

	public IMediaStreamNameAliasProvider getStreamNameAliasProvider() {
		return streamNameAliasProvider;
	}

	public void setStreamNameAliasProvider(
			IMediaStreamNameAliasProvider provider) {
		this.streamNameAliasProvider = provider;
	}

	/**
	 * Returns the cached context for the streamer name, creating one only when createIfNeeded is
	 * set. The streamer definition comes from the virtual host, its context class is loaded by
	 * name and built through its no-argument constructor, and init receives this instance and the
	 * definition. Any missing piece or exception is logged and null is returned. Failures are not
	 * cached, and all of this runs under the cache monitor.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerApplicationContext(
			String streamName, boolean createIfNeeded) {
		IHTTPStreamerApplicationContext applicationContext = null;
		synchronized (httpStreamerContexts) {
			applicationContext = httpStreamerContexts.get(streamName);
			if (applicationContext == null && createIfNeeded) {
				IVHost vhost = getVHost();
				if (vhost == null)
					WMSLoggerFactory
							.getLogger(ApplicationInstance.class)
							.warn(FileChunk.startsWith(95 - 92, ""));
				else {
					HTTPStreamerList httpStreamers = vhost
							.getHTTPStreamerList();
					if (httpStreamers == null)
						WMSLoggerFactory
								.getLogger(ApplicationInstance.class)
								.warn(FileChunk
										.startsWith(41 * 61, ""));
					else {
						HTTPStreamerItem streamerDef = httpStreamers
								.getHTTPStreamerDef(streamName);
						if (streamerDef == null)
							WMSLoggerFactory
									.getLogger(ApplicationInstance.class)
									.warn(FileChunk.startsWith(2 + 122,
											"")
											+ streamName);
						else {
							String applicationContextClassName = streamerDef
									.getApplicationContextClass();
							if (applicationContextClassName == null)
								WMSLoggerFactory
										.getLogger(
												ApplicationInstance.class)
										.warn(Base64
												.replace("", 677 / 99)
												+ streamName);
							else {
								try {
									Class<?> applicationContextClass = Class
											.forName(applicationContextClassName);
									if (applicationContextClass != null) {
										applicationContext = (IHTTPStreamerApplicationContext) applicationContextClass
												.newInstance();
										applicationContext.init(this,
												streamerDef);
									} else {
										WMSLoggerFactory
												.getLogger(
														ApplicationInstance.class)
												.warn(FileChunk
														.startsWith(
																582 / 158,
																"")
														+ streamName
														+ FileChunk
																.startsWith(
																		-40 - -18,
																		""));
									}
								} catch (Exception e) {
									WMSLoggerFactory
											.getLogger(
													ApplicationInstance.class)
											.warn(Base64
													.replace("", 109 + 25)
													+ streamName
													+ Base64.replace("",
															-28 - 16) + e.toString());
								}

								// Only a context that was created and initialised is cached, so a
								// failed attempt is retried on the next call.
								if (applicationContext != null)
									httpStreamerContexts.put(streamName,
											applicationContext);
							}
						}
					}
				}
			}
		}

		return applicationContext;
	}

	/**
	 * Ranges only accumulate; nothing here merges them or checks for overlap.
	 */
	public void addRTPIncomingDatagramPortRange(int firstPort, int lastPort) {
		if (rtpIncomingDatagramPortRanges == null)
			rtpIncomingDatagramPortRanges = new ArrayList<DatagramPortRange>();
		rtpIncomingDatagramPortRanges.add(new DatagramPortRange(firstPort,
				lastPort));
	}

	public void addRTPIncomingDatagramPortAll() {
		if (rtpIncomingDatagramPortRanges == null)
			rtpIncomingDatagramPortRanges = new ArrayList<DatagramPortRange>();
		rtpIncomingDatagramPortRanges.add(DatagramPortRange
				.createAllPorts());
	}

	/**
	 * With no ranges every port is refused. With a single range, that range's answer is returned
	 * directly; otherwise the port is valid if any range accepts it.
	 */
	public boolean isRTPIncomingDatagramPortValid(int port) {
		if (rtpIncomingDatagramPortRanges == null)
			return false;

		if (rtpIncomingDatagramPortRanges.size() == 1)
			return rtpIncomingDatagramPortRanges.get(0).isValid(port);

		boolean isValid = false;

		for (DatagramPortRange range : rtpIncomingDatagramPortRanges) {
			if (range.isValid(port)) {
				isValid = true;
				break;
			}
		}

		return isValid;
	}

	/**
	 * Reads a configuration file located in the stream storage path.
	 * 
	 * @param path
	 *            the name of the file to read
	 * @return the configuration information as a string
	 */
	public String readAppInstConfig(String path) {
		// The path is appended straight after getStreamStoragePath() with nothing in between, so
		// it must begin with a separator to land inside that directory. That call may also create
		// the default directories.
		return com.lanteza.wms.server.Server.readXMLConfig(this
				.getStreamStoragePath()
				+ "" + path);
	}

	/**
	 * Writes a configuration file located in the stream storage path.
	 * 
	 * @param path
	 *            the name of the file to write
	 * @return the result of the write
	 */
	public boolean writeAppInstConfig(String path, String data) {
		// Same path rule as readAppInstConfig.
		return com.lanteza.wms.server.Server.writeXMLConfig(this
				.getStreamStoragePath()
				+ "" + path, data);
	}

	/**
	 * Default policy while this object is the packetizer control: every stream is packetized.
	 */
	public boolean isLiveStreamPacketize(String streamName, IMediaStream stream) {
		return true;
	}

	/**
	 * Default transcoder policy: streams whose isTranscodeResult is true are not transcoded again,
	 * and all others are.
	 */
	public boolean isLiveStreamTranscode(String streamName, IMediaStream stream) {
		return !stream.isTranscodeResult();
	}

	public ILiveStreamPacketizerControl getLiveStreamPacketizerControl() {
		return liveStreamPacketizerControl;
	}

	public void setLiveStreamPacketizerControl(
			ILiveStreamPacketizerControl liveStreamPacketizerControl) {
		this.liveStreamPacketizerControl = liveStreamPacketizerControl;
	}

	public ILiveStreamTranscoderControl getLiveStreamTranscoderControl() {
		return liveStreamTranscoderControl;
	}

	public void setLiveStreamTranscoderControl(
			ILiveStreamTranscoderControl liveStreamTranscoderControl) {
		this.liveStreamTranscoderControl = liveStreamTranscoderControl;
	}

	public boolean resetMediaCasterStream(String playName) {
		return resetMediaCasterStream(playName, Base64.replace("", 15 - -19));
	}

	/**
	 * Works out the media caster stream names that belong to playName and force-resets each caster
	 * that exists. For content type 2 the names come from the first segment of the parsed media
	 * list. Renditions of type 9 that are not audio-only are kept, without duplicates, and also
	 * registered as a name group under playName. Any other type gives the single name fileDir
	 * followed by playName. Returns true on every path.
	 */
	public boolean resetMediaCasterStream(String playName, String fileDir) {
		boolean isRestarted = true;
		IApplicationInstance appInstance = this;
		try {
			List<String> renditionList = new ArrayList<String>();

			int fileType = appInstance.getMediaReaderContentType(fileDir);

			if (fileType == 2) {
				try {
					MediaList mediaList = MediaListUtils.parseMediaList(
							appInstance, playName, fileDir, null);
					if (mediaList == null) {
						WMSLoggerFactory
								.getLogger(ApplicationInstance.class).warn(
										Base64.replace("", 53 * 31)
												+ appInstance.getContextStr()
												+ FileChunk
														.startsWith(58 + 111, ""));
						// Returning here skips the reset step entirely.
						return isRestarted;
					}

					MediaListSegment mediaListSegment = mediaList
							.getFirstSegment();
					if (mediaListSegment == null) {
						WMSLoggerFactory
								.getLogger(ApplicationInstance.class).warn(
										Base64.replace("", 27 * 55)
												+ appInstance.getContextStr()
												+ Base64.replace("", 55 * 7));
						return isRestarted;
					}

					List<MediaListRendition> renditions = mediaListSegment
							.getRenditions();
					if (renditions.size() <= 0) {
						WMSLoggerFactory
								.getLogger(ApplicationInstance.class).warn(
										Base64.replace("", 39 - -25)
												+ appInstance.getContextStr()
												+ FileChunk.startsWith(
														47 + 92, ""));
						return isRestarted;
					}

					MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
					nameGroup.setName(playName);
					nameGroup.setMediaList(mediaList);

					for (MediaListRendition mediaListRendition : renditions) {
						String rendtionPlayName = mediaListRendition.getName();
						if (mediaListRendition.getType() != 9
								|| mediaListRendition.isWowzaAudioOnly())
							continue;

						if (!renditionList.contains(rendtionPlayName)) {
							renditionList.add(rendtionPlayName);
							nameGroup.add(rendtionPlayName);
						}
					}

					streamMap.addNameGroup(nameGroup);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(ApplicationInstance.class)
							.error(FileChunk.startsWith(872 / 165, "")
									+ appInstance.getContextStr()
									+ Base64.replace("", 35 * 17) + e.toString());
				}
			} else
				renditionList.add(fileDir + "" + playName);

			// Names without a running media caster are only logged.
			MediaCasterStreamMap mediaCasters = appInstance
					.getMediaCasterStreams();

			isRestarted = true;

			for (String streamName : renditionList) {
				MediaCasterStreamItem mediaCasterStreamItem = mediaCasters
						.getMediaCaster(streamName);
				if (mediaCasterStreamItem != null) {
					mediaCasterStreamItem.getMediaCaster().forceReset();
					WMSLoggerFactory.getLogger(ApplicationInstance.class)
							.info(Base64.replace("", 580 / 95)
									+ appInstance.getContextStr()
									+ Base64.replace("", 37 - 5) + streamName);
				} else {
					WMSLoggerFactory.getLogger(ApplicationInstance.class)
							.info(FileChunk.startsWith(107 + 94, "")
									+ appInstance.getContextStr()
									+ Base64.replace("", 25 + 121) + streamName);
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(
					FileChunk.startsWith(86 + 16, "")
							+ appInstance.getContextStr()
							+ Base64.replace("", 69 + 125) + e.toString());
		}

		return isRestarted;
	}

	/**
	 * Splits playName into a stream name and a file directory through
	 * ModuleUtils.decodeStreamExtension and passes both to the three-argument form.
	 */
	public boolean startMediaCasterStream(String playName, String mediaCasterName) {
		String extension = FileChunk.startsWith(932 / 190, "");
		String fileDir = "";
		String[] parts = ModuleUtils.decodeStreamExtension(playName, extension);
		String streamName = parts[0];
		fileDir = parts[1];

		boolean isRemoveExt = (streamName.indexOf(Base64.replace("",
				1080 / 231)) >= 0);
		int removeBasePos = streamName.indexOf("");
		if (!isRemoveExt && removeBasePos >= 0) {
			String fileExt = streamName.substring(removeBasePos + 1);
			streamName = streamName.substring(0, removeBasePos);
		}

		return startMediaCasterStream(streamName, fileDir, mediaCasterName);
	}

	/**
	 * Builds the rendition name list the same way as resetMediaCasterStream, then starts a media
	 * caster of the named type for each name. The result is false when the vhost has no definition
	 * for mediaCasterName or any start fails. With a known caster type and an empty name list the
	 * loop does nothing and the result is true.
	 */
	public boolean startMediaCasterStream(String playName, String fileDir,
			String mediaCasterName) {
		boolean isStarted = false;
		IApplicationInstance appInstance = this;
		try {
			List<String> renditionList = new ArrayList<String>();

			int fileType = appInstance.getMediaReaderContentType(fileDir);
			if (fileType == 2) {
				try {
					MediaList mediaList = MediaListUtils.parseMediaList(
							appInstance, playName, fileDir, null);
					if (mediaList == null) {
						WMSLoggerFactory
								.getLogger(ApplicationInstance.class).warn(
										FileChunk.startsWith(11 * 7, "")
												+ appInstance.getContextStr()
												+ FileChunk
														.startsWith(45 + 55, ""));
					} else {
						MediaListSegment mediaListSegment = mediaList
								.getFirstSegment();
						if (mediaListSegment == null) {
							WMSLoggerFactory
									.getLogger(ApplicationInstance.class).warn(
											Base64.replace("", 116 + 3)
													+ appInstance.getContextStr()
													+ Base64.replace("", 56 - 6));
						} else {
							List<MediaListRendition> renditions = mediaListSegment
									.getRenditions();
							if (renditions.size() <= 0) {
								WMSLoggerFactory
										.getLogger(ApplicationInstance.class).warn(
												Base64.replace("", 29 * 63)
														+ appInstance.getContextStr()
														+ Base64.replace("", 1105 / 175));
							} else {
								MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
								nameGroup.setName(playName);
								nameGroup.setMediaList(mediaList);

								for (MediaListRendition mediaListRendition : renditions) {
									if (mediaListRendition.getType() != 9
											|| mediaListRendition.isWowzaAudioOnly())
										continue;
									String rendtionPlayName = mediaListRendition.getName();
									if (!renditionList.contains(rendtionPlayName)) {
										renditionList.add(rendtionPlayName);
										nameGroup.add(rendtionPlayName);
									}
								}
								streamMap.addNameGroup(nameGroup);
							}
						}
					}
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(ApplicationInstance.class)
							.error(Base64.replace("", 50 - -35)
									+ appInstance.getContextStr()
									+ FileChunk.startsWith(-64 - 23, "")
									+ e.toString());
				}
			} else
				renditionList.add(fileDir + "" + playName);

			MediaCasterStreamMap mediaCasterStreams = appInstance
					.getMediaCasterStreams();
			IVHost vhost = appInstance.getVHost();
			MediaCasterStreamManager streamManager = mediaCasterStreams
					.getStreamManager();

			// Checked once before any stream is started, so an unknown caster type starts nothing.
			if (vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName) == null) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(
						Base64.replace("", 29 * 35)
								+ appInstance.getContextStr()
								+ FileChunk.startsWith(1163 / 203, "")
								+ mediaCasterName);
			} else {
				isStarted = true;
				try {
					for (String streamName : renditionList) {
						if (streamManager.startStream(streamName, mediaCasterName)) {
							WMSLoggerFactory.getLogger(ApplicationInstance.class)
									.info(Base64.replace("", 38 - 22)
											+ appInstance.getContextStr()
											+ Base64.replace("", 24 - -30) + streamName);
						} else {
							WMSLoggerFactory.getLogger(ApplicationInstance.class)
									.warn(FileChunk.startsWith(35 * 7, "")
											+ appInstance.getContextStr()
											+ Base64.replace("", 68 + 49) + streamName);
							// A failed start marks the result false, but the loop goes on to the
							// remaining names.
							isStarted = false;
						}
					}
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(
							Base64.replace("", 25 + 51) + appInstance.getContextStr()
									+ FileChunk.startsWith(255 / 49, "")
									+ e.toString());
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(
					Base64.replace("", -36 - -28) + appInstance.getContextStr()
							+ FileChunk.startsWith(62 - 54, "") + e.toString());
		}

		return isStarted;
	}

	/**
	 * Stops one stream through the media caster stream manager and logs whether it stopped;
	 * exceptions are logged, not thrown.
	 */
	public void stopMediaCasterStream(String streamName) {
		try {
			MediaCasterStreamMap mediaCasters = getMediaCasterStreams();
			MediaCasterStreamManager streamManager = mediaCasters
					.getStreamManager();
			if (streamManager.stopStream(streamName)) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).info(
						FileChunk.startsWith(46 - 36, "") + streamName);
			} else {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(
						FileChunk.startsWith(24 - -38, "") + streamName);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(
					FileChunk.startsWith(-46 - 54, "") + e.toString());
		}
	}

	/**
	 * Application name followed directly by instance name; used as the prefix of many log messages
	 * in this class.
	 */
	public String getContextStr() {
		return application.getName() + "" + getName();
	}

	public List<String> getPublishStreamNames() {
		return streamMap.getPublishStreamNames();
	}

	public int getRTPIdleFrequency() {
		return this.rtpIdleFrequency;
	}

	public void setRTPIdleFrequency(int idleFrequency) {
		this.rtpIdleFrequency = idleFrequency;
	}

	public IMediaCasterValidateMediaCaster getMediaCasterValidator() {
		return mediaCasterValidator;
	}

	public void setMediaCasterValidator(
			IMediaCasterValidateMediaCaster mediaCasterValidator) {
		this.mediaCasterValidator = mediaCasterValidator;
	}

	/**
	 * Stamped under the write lock of clientsLock, which getLastTouchTime reads under the read
	 * lock; getLastTouchTime gives -1 until the first touch.
	 */
	public void touch() {
		clientsLock.writeLock().lock();
		try {
			lastTouchTime = System.currentTimeMillis();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(
					FileChunk.startsWith(31 * 19, "") + e.toString());
		} finally {
			clientsLock.writeLock().unlock();
		}
	}

	public long getLastTouchTime() {
		long lastTouchTimeTmp = 0;
		clientsLock.readLock().lock();
		try {
			lastTouchTimeTmp = lastTouchTime;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(
					Base64.replace("", 39 * 35) + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return lastTouchTimeTmp;
	}

	public int getApplicationInstanceTouchTimeout() {
		return applicationInstanceTouchTimeout;
	}

	public void setApplicationInstanceTouchTimeout(int timeout) {
		this.applicationInstanceTouchTimeout = timeout;
	}

	public int getRTSPSessionTimeout() {
		return rtspSessionTimeout;
	}

	public void setRTSPSessionTimeout(int timeout) {
		this.rtspSessionTimeout = timeout;
	}

	public int getRTSPMaximumPendingWriteBytes() {
		return rtspMaximumPendingWriteBytes;
	}

	public void setRTSPMaximumPendingWriteBytes(int maximumPendingWriteBytes) {
		this.rtspMaximumPendingWriteBytes = maximumPendingWriteBytes;
	}

	public String getRTSPBindIpAddress() {
		return rtspBindIpAddress;
	}

	public void setRTSPBindIpAddress(String rtspBindIpAddress) {
		this.rtspBindIpAddress = rtspBindIpAddress;
	}

	public String getRTSPConnectionIpAddress() {
		return this.rtspConnectionIpAddress;
	}

	public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress) {
		this.rtspConnectionIpAddress = rtspConnectionIpAddress;
	}

	public String getRTSPConnectionAddressType() {
		return this.rtspConnectionAddressType;
	}

	public void setRTSPConnectionAddressType(String rtspConnectionAddressType) {
		this.rtspConnectionAddressType = rtspConnectionAddressType;
	}

	public String getRTSPOriginIpAddress() {
		return rtspOriginIpAddress;
	}

	public void setRTSPOriginIpAddress(String rtspOriginIpAddress) {
		this.rtspOriginIpAddress = rtspOriginIpAddress;
	}

	public String getRTSPOriginAddressType() {
		return rtspOriginAddressType;
	}

	public void setRTSPOriginAddressType(String rtspOriginAddressType) {
		this.rtspOriginAddressType = rtspOriginAddressType;
	}

	/**
	 * Default alias resolution while this object is the provider; both directions go through alias
	 * files handled by MediaCasterUtils.
	 */
	public String resolvePlayAlias(IApplicationInstance appInstance,
			String streamName) {
		return MediaCasterUtils.handlePlayAliasFile(appInstance, streamName);
	}

	public String resolveStreamAlias(IApplicationInstance appInstance,
			String externName) {
		return MediaCasterUtils.handleStreamAliasFile(appInstance, externName);
	}

	/**
	 * Always goes through the current provider, which setStreamNameAliasProvider may have
	 * replaced.
	 */
	public String internalResolvePlayAlias(String streamName) {
		return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	/**
	 * Uses the client-aware resolve method when the provider implements
	 * IMediaStreamNameAliasProvider2, and the plain two-argument one otherwise. The HTTP, RTP and
	 * packetizer overloads below follow the same rule.
	 */
	public String internalResolvePlayAlias(String streamName,
			IClient client) {
		String aliasName = null;
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			aliasName = ((IMediaStreamNameAliasProvider2) streamNameAliasProvider)
					.resolvePlayAlias(this, streamName, client);
		else
			aliasName = streamNameAliasProvider.resolvePlayAlias(this,
					streamName);
		return aliasName;
	}

	public String internalResolvePlayAlias(String streamName,
			IHTTPStreamerSession httpSession) {
		String aliasName = null;
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			aliasName = ((IMediaStreamNameAliasProvider2) streamNameAliasProvider)
					.resolvePlayAlias(this, streamName, httpSession);
		else
			aliasName = streamNameAliasProvider.resolvePlayAlias(this,
					streamName);
		return aliasName;
	}

	public String internalResolvePlayAlias(String streamName,
			RTPSession rtpSession) {
		String aliasName = null;
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			aliasName = ((IMediaStreamNameAliasProvider2) streamNameAliasProvider)
					.resolvePlayAlias(this, streamName, rtpSession);
		else
			aliasName = streamNameAliasProvider.resolvePlayAlias(this,
					streamName);
		return aliasName;
	}

	public String internalResolvePlayAlias(String streamName,
			ILiveStreamPacketizer liveStreamPacketizer) {
		String aliasName = null;
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			aliasName = ((IMediaStreamNameAliasProvider2) streamNameAliasProvider)
					.resolvePlayAlias(this, streamName, liveStreamPacketizer);
		else
			aliasName = streamNameAliasProvider.resolvePlayAlias(this,
					streamName);
		return aliasName;
	}

	public String internalResolveStreamAlias(String externName) {
		return streamNameAliasProvider.resolveStreamAlias(this, externName);
	}

	/**
	 * The same choice for stream aliases requested on behalf of a media caster.
	 */
	public String internalResolveStreamAlias(String externName,
			IMediaCaster mediaCaster) {
		String aliasName = null;
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			aliasName = ((IMediaStreamNameAliasProvider2) streamNameAliasProvider)
					.resolveStreamAlias(this, externName, mediaCaster);
		else
			aliasName = streamNameAliasProvider.resolveStreamAlias(this,
					externName);
		return aliasName;
	}

	public boolean isValidateFMLEConnections() {
		return validateFMLEConnections;
	}

	public void setValidateFMLEConnections(boolean validateFMLEConnections) {
		this.validateFMLEConnections = validateFMLEConnections;
	}

	public LiveStreamTranscoderApplicationContext getTranscoderApplicationContext() {
		return transcoderApplicationContext;
	}

	public DvrApplicationContext getDvrApplicationContext() {
		return dvrApplicationContext;
	}

	/**
	 * Default DVR policy: every stream is recorded.
	 */
	public boolean shouldDvrRecord(String streamName, IMediaStream stream) {
		return true;
	}

	public ILiveStreamDvrRecorderControl getLiveStreamDvrRecorderControl() {
		return liveStreamDvrRecorderControl;
	}

	public void setLiveStreamDvrRecorderControl(
			ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl) {
		this.liveStreamDvrRecorderControl = liveStreamDvrRecorderControl;
	}

	public String getDvrRecorderList() {
		return dvrRecorderList;
	}

	/**
	 * Same parse and vhost check as the other name lists, against the DVR recorder definitions.
	 */
	public void setDvrRecorderList(String dvrRecorderList) {
		this.dvrRecorderList = dvrRecorderList;

		String[] recorders = null;
		if (dvrRecorderList != null) {
			dvrRecorderList = dvrRecorderList.replace("", "").replace("", "");
			recorders = dvrRecorderList.split(FileChunk.startsWith(770 / 171, ""));
		}

		IVHost vhost = getVHost();
		DvrRecorderList vhostRecorders = null;
		if (vhost != null)
			vhostRecorders = vhost.getDvrRecorderList();

		synchronized (dvrRecorders) {
			this.dvrRecorders.clear();
			if (recorders != null) {
				for (int i = 0; i < recorders.length; i++) {
					String recorderName = recorders[i].trim();
					if (recorderName.length() > 0) {
						if (vhostRecorders != null
								&& !vhostRecorders
										.containsDvrRecorderDef(recorderName))
							WMSLoggerFactory.getLogger(
									ApplicationInstance.class).warn(
									FileChunk.startsWith(238 / 51, "")
											+ getApplication().getName() + ""
											+ getName()
											+ FileChunk.startsWith(39 * 21, "")
											+ recorderName);

						this.dvrRecorders.add(recorderName);
					}
				}
			}
		}
	}

	public void addDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener) {
		synchronized (dvrRecorderNotifiers) {
			dvrRecorderNotifiers.add(listener);
		}
	}

	public void removeDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener) {
		synchronized (dvrRecorderNotifiers) {
			dvrRecorderNotifiers.remove(listener);
		}
	}

	/**
	 * DVR recorder events have their own listener set, separate from the DVR stream manager
	 * listeners.
	 */
	public void notifyLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder liveStreamDvrRecorder,
			String streamName) {
		List<ILiveStreamDvrRecorderActionNotify> list = null;
		synchronized (dvrRecorderNotifiers) {
			list = new ArrayList<ILiveStreamDvrRecorderActionNotify>(
					dvrRecorderNotifiers);
		}
		for (ILiveStreamDvrRecorderActionNotify notify : list) {
			notify.onLiveStreamDvrRecorderCreate(liveStreamDvrRecorder,
					streamName);
		}
	}

	public void notifyLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder liveStreamDvrRecorder) {
		List<ILiveStreamDvrRecorderActionNotify> list = null;
		synchronized (dvrRecorderNotifiers) {
			list = new ArrayList<ILiveStreamDvrRecorderActionNotify>(
					dvrRecorderNotifiers);
		}
		for (ILiveStreamDvrRecorderActionNotify notify : list) {
			notify.onLiveStreamDvrRecorderDestroy(liveStreamDvrRecorder);
		}
	}

	public void notifyLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder liveStreamDvrRecorder,
			String streamName) {
		List<ILiveStreamDvrRecorderActionNotify> list = null;
		synchronized (dvrRecorderNotifiers) {
			list = new ArrayList<ILiveStreamDvrRecorderActionNotify>(
					dvrRecorderNotifiers);
		}
		for (ILiveStreamDvrRecorderActionNotify notify : list) {
			notify.onLiveStreamDvrRecorderInit(liveStreamDvrRecorder,
					streamName);
		}
	}

	public void addDvrStreamManagerListener(IDvrStreamManagerActionNotify listener) {
		synchronized (dvrStreamManagerNotifiers) {
			dvrStreamManagerNotifiers.add(listener);
		}
	}

	public void removeDvrStreamManagerListener(IDvrStreamManagerActionNotify listener) {
		synchronized (dvrStreamManagerNotifiers) {
			dvrStreamManagerNotifiers.remove(listener);
		}
	}

	/**
	 * Reached directly, or through notifyLiveStreamPacketizerCreate when the packetizer is an
	 * IDvrStreamManager.
	 */
	public void notifyDvrStreamManagerCreate(IDvrStreamManager dvrStreamManager) {
		List<IDvrStreamManagerActionNotify> list = null;
		synchronized (dvrStreamManagerNotifiers) {
			list = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerNotifiers);
		}
		for (IDvrStreamManagerActionNotify notify : list) {
			notify.onDvrStreamManagerCreate(dvrStreamManager);
		}
	}

	public void notifyDvrStreamManagerInit(IDvrStreamManager dvrStreamManager) {
		List<IDvrStreamManagerActionNotify> list = null;
		synchronized (dvrStreamManagerNotifiers) {
			list = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerNotifiers);
		}
		for (IDvrStreamManagerActionNotify notify : list) {
			notify.onDvrStreamManagerInit(dvrStreamManager);
		}
	}

	public void notifyDvrStreamManagerDestroy(IDvrStreamManager dvrStreamManager) {
		List<IDvrStreamManagerActionNotify> list = null;
		synchronized (dvrStreamManagerNotifiers) {
			list = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerNotifiers);
		}
		for (IDvrStreamManagerActionNotify notify : list) {
			notify.onDvrStreamManagerDestroy(dvrStreamManager);
		}
	}

	/**
	 * The virtual host decides the content type from the path; resetMediaCasterStream and
	 * startMediaCasterStream treat type 2 as a media list.
	 */
	public int getMediaReaderContentType(String filePath) {
		return application.getVHost().getMediaReaderContentType(filePath);
	}

	public IMediaListProvider getMediaListProvider() {
		return mediaListProvider;
	}

	public void setMediaListProvider(IMediaListProvider mediaListProvider) {
		this.mediaListProvider = mediaListProvider;
	}

	public int getMaximumPendingReadBytes() {
		return maximumPendingReadBytes;
	}

	public void setMaximumPendingReadBytes(int maximumPendingReadBytes) {
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}

	public int getMediacasterRTPRTSPRTPTransportMode() {
		return mediacasterRtpRtspTransportMode;
	}

	public void setMediacasterRTPRTSPRTPTransportMode(
			int mediacasterRtpRtspTransportMode) {
		this.mediacasterRtpRtspTransportMode = mediacasterRtpRtspTransportMode;
	}

	/**
	 * Returns eleven flags, one per protocol variant, filled by the overload below.
	 */
	public boolean[] getProtocolUsage() {
		boolean[] protocolUsage = new boolean[11];
		getProtocolUsage(protocolUsage);
		return protocolUsage;
	}

	/**
	 * Only ever sets flags to true and never clears them, so one array can collect usage across
	 * several instances; it must hold at least 11 entries. Protocol 1 clients set slot 2 for SSL,
	 * else 4 when encrypted, else 0, and protocol 3 uses slots 3, 5 and 1 the same way. SSL is
	 * tested first, so a client that is both SSL and encrypted sets only the SSL slot.
	 */
	public void getProtocolUsage(boolean[] protocolUsage) {

		// Works on getClients' copy, so the client pass runs without the lock; any exception here
		// is dropped without logging.
		try {
			List<IClient> clients = getClients();
			for (IClient client : clients) {
				if (client == null)
					continue;

				int clientProtocol = client.getProtocol();
				boolean isClientEncrypted = client.isEncrypted();
				boolean isClientSSL = client.isSSL();

				if (clientProtocol == 1) {
					if (isClientSSL)
						protocolUsage[2] = true;
					else if (isClientEncrypted)
						protocolUsage[4] = true;
					else
						protocolUsage[0] = true;
				} else if (clientProtocol == 3) {
					if (isClientSSL)
						protocolUsage[3] = true;
					else if (isClientEncrypted)
						protocolUsage[5] = true;
					else
						protocolUsage[1] = true;
				}
			}
		} catch (Exception e) {
		}

		try {
			clientsLock.readLock().lock();
			try {
				// Any RTP session sets slot 6. HTTP streamer protocol slots 0, 1, 2 and 3 set
				// flags 8, 7, 9 and 10, while slots 4 and 5 set none.
				if (rtpSessions.size() > 0)
					protocolUsage[6] = true;

				for (int i = 0; i < httpStreamerSessionsByProtocol.length; i++) {
					if (httpStreamerSessionsByProtocol[i] != null) {
						if (httpStreamerSessionsByProtocol[i].size() > 0) {
							switch (i) {
							case 0:
								protocolUsage[8] = true;
								break;
							case 1:
								protocolUsage[7] = true;
								break;
							case 2:
								protocolUsage[9] = true;
								break;
							case 3:
								protocolUsage[10] = true;
								break;
							}
						}
					}
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(
						FileChunk.startsWith(45 * 61, "") + e.toString());
			} finally {
				clientsLock.readLock().unlock();
			}
		} catch (Exception e) {
		}
	}

	public boolean isDebugAppTimeout() {
		return debugAppTimeout;
	}

	public void setDebugAppTimeout(boolean debugAppTimeout) {
		this.debugAppTimeout = debugAppTimeout;
	}
}
