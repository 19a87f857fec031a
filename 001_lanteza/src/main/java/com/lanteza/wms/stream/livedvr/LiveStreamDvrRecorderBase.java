/*
 * Base for live DVR recorders, which take stream events from callers and replay them in order on
 * the virtual host's handler thread pool. handlePacket, startStream and resetStream only queue
 * events; run drains the queue and sends each event to the abstract internal methods that
 * subclasses implement. init must run first: it merges the properties, reads the timeouts, may
 * find and start an IDvrStreamManager, and registers for idle callbacks. onIdle then checks on a
 * timer whether the stream has stalled, and if so removes the recorder from the stream map.
 * shutdown reverses the registration and stops recording.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.util.IIdleNotify;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public abstract class LiveStreamDvrRecorderBase implements ILiveStreamDvrRecorder, IIdleNotify, Runnable {

	/**
	 * Event type codes stored in DvrRecorderEventHolder.type and dispatched by the switch in run.
	 */
	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;

	/**
	 * Default cap on events handled by one pool task before it hands off and schedules a fresh
	 * task.
	 */
	static public final int MAXEVENTSPERRUN = 20;
	
	private static final Class<LiveStreamDvrRecorderBase> logClass = LiveStreamDvrRecorderBase.class;

	protected DvrRecorderItem dvrRecorderItem = null;
	protected IApplicationInstance appInstance = null;
	/**
	 * Idle timeout in milliseconds once data has arrived: 5 * 60 * 1000 = 300000, or five minutes;
	 * the startup timeout below is 60000.
	 */
	protected int streamTimeout = 5 * (60 * 1000);
	protected int streamStartupTimeout = 1 * (60 * 1000);
	protected int maxEventsPerRun = MAXEVENTSPERRUN;
	/**
	 * A value of -1 means not yet set; checkTimeout treats it that way.
	 */
	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1;
	/**
	 * Minimum gap between timeout checks, measured in the units of the time value that onIdle
	 * receives.
	 */
	protected int checkTimeoutInterval = 250;
	/**
	 * Guards isActive, lastStreamUpdate, lastStreamStartTime and the two timeouts, since idle
	 * callbacks and stream threads can touch them at the same time.
	 */
	protected Object timeoutLock = new Object();

	protected String recordingStreamName = null;
	protected String streamName = null;
	protected String recorderName = null;
	protected boolean isActive = true;
	protected WMSProperties properties = new WMSProperties();
	
	/**
	 * The event queue, guarded by runnerLock; isRunning is true while a pool task is scheduled or
	 * draining the queue, so at most one task processes events at a time.
	 */
	protected List<DvrRecorderEventHolder> events = new ArrayList<DvrRecorderEventHolder>();
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();
	
	protected int id = 0;

	protected boolean canRecordAudio = true;
	protected boolean canRecordVideo = true;
	protected boolean canRecordData = true;
	
	protected boolean shouldStartRecordingOnStartup = true;
	
	protected IMediaStream stream = null;
	
	protected IDvrStreamManager dvrManager;
	/**
	 * Makes calls to createDvrManager run one at a time.
	 */
	protected Object lock = new Object();
	
	abstract public void internalHandlePacket(IMediaStream stream, DvrAMFPacket amfPacket);
	abstract public void internalStartStream(IMediaStream stream);
	abstract public void internalResetStream(IMediaStream stream);

	/**
	 * Runs a licensing check before anything else and sets no fields; any exception, including a
	 * failed check, is rethrown as LicensingException, so the recorder cannot be built.
	 */
	public LiveStreamDvrRecorderBase() throws LicensingException {
		// check licensing first. This will throw an exception if we do not allow this stream source
		try {
			String sname = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), (String) MediaStreamBase.sinfo.get(""));
			if (sname.indexOf("" + (String) MediaStreamBase.sinfo.get(FileChunk.startsWith(104 - 51, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(135))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			if (sname.indexOf("" + (String) MediaStreamBase.sinfo.get(FileChunk.startsWith(45 * 41, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(141))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));

		} catch (Exception ex) {
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}

	/**
	 * Order matters here: the names and appInstance must be set before validateConfig and
	 * getContextStr use them, and the properties must be merged before the tunables are read.
	 */
	public void init(String sourceStreamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem) {
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		streamName = sourceStreamName;
		// A name given earlier through setRecordingName is kept; otherwise the recording uses the
		// source stream's name.
		if(recordingStreamName == null)
			recordingStreamName = sourceStreamName;
		this.recorderName = recorderName;
		this.appInstance = appInstance;
		this.dvrRecorderItem = dvrRecorderItem;
		
		// Only logs configuration errors; init carries on even when they are found.
		validateConfig();

		properties.putAll(dvrRecorderItem.getProperties());
		// Application DVR properties are merged after the item's own, so on a duplicate key the
		// application value wins.
		properties.putAll(appInstance.getDvrProperties());
		
		logger.info(String.format(Base64.replace("", 7 * 33), Base64.replace("", 510 / 110), getContextStr(), properties));

		// Each setting keeps its current default when the property is missing.
		streamTimeout = properties.getPropertyInt(Base64.replace("", 38 - -34), streamTimeout);
		streamStartupTimeout = properties.getPropertyInt(FileChunk.startsWith(37 - 61, ""), streamStartupTimeout);
		checkTimeoutInterval = properties.getPropertyInt(Base64.replace("", 1010 / 161), checkTimeoutInterval);
		maxEventsPerRun = properties.getPropertyInt(FileChunk.startsWith(25 * 23, ""), maxEventsPerRun);
		shouldStartRecordingOnStartup = properties.getPropertyBoolean(Base64.replace("", 14 - -11), shouldStartRecordingOnStartup);
		
		if(shouldStartRecordingOnStartup())
			startRecording();
		
		// Registering last means onIdle timeout checks start only after setup is done.
		this.appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}

	/**
	 * Returns the manager it started, or null after logging a warning when no suitable packetizer
	 * was found.
	 */
	public IDvrStreamManager startRecording() {
		createDvrManager();
		if(dvrManager != null) {
			dvrManager.startRecording();
		}
		else {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.startsWith(10 - 7, ""), FileChunk.startsWith(49 - 46, ""), getContextStr()));
		}
		return dvrManager;
	}

	private final void validateConfig() {
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		
		DvrApplicationContext dvrCtx = appInstance.getDvrApplicationContext();
		
		String storeName = dvrCtx.getStoreName();
		
		if(StringUtils.isEmpty(storeName))
			logger.error(String.format(Base64.replace("", 103 + 7), Base64.replace("", 35 * 55), getContextStr()));
		else if(!appInstance.getVHost().getDvrStoreList().containsDvrStoreDef(storeName))
			logger.error(String.format(Base64.replace("", 32 - -48), FileChunk.startsWith(15 * 53, ""), getContextStr(), storeName));
		
		if(StringUtils.isEmpty(dvrCtx.getStorageDir()))
			logger.error(String.format(FileChunk.startsWith(19 * 33, ""), Base64.replace("", 1288 / 215), getContextStr()));
	}
	
	/**
	 * Splits the application's packetizer list on a separator, trims each name and drops empty
	 * ones; a null list gives an empty result.
	 */
	private final ArrayList<String> getLiveStreamPacketizerNames() {
		ArrayList<String> list = new ArrayList<String>();
		String streamPacketizerNames = appInstance.getLiveStreamPacketizerList();
		if(streamPacketizerNames != null) {
			String[] lspNames = streamPacketizerNames.replace("", "").replace("", "").split(FileChunk.startsWith(-43 - 50, ""));
			for(int i=0;i<lspNames.length;i++) {
				String lspName = lspNames[i].trim();
				if(lspName.length() > 0)
					list.add(lspName);
			}
		}
		return list;
	}

	/**
	 * Returns without a search if init has not run. Otherwise each named packetizer that the
	 * virtual host defines is fetched for recordingStreamName. Each one that is an
	 * IDvrStreamManager replaces dvrManager, so the last match wins: for names "a, b" where both
	 * qualify, b's manager is kept.
	 */
	protected void createDvrManager() {
		if(appInstance == null || streamName == null || recordingStreamName == null)
			return;
		
		synchronized(lock) {
			try {
				MediaStreamMap streams = appInstance.getStreams();
				LiveStreamPacketizerList lspList = this.appInstance.getVHost().getLiveStreamPacketizerList();
				ArrayList<String> lspNames = getLiveStreamPacketizerNames();
				for (String lspName : lspNames) {
					if (lspList.getLiveStreamPacketizerDef(lspName) != null) {
						IDvrStreamManager tempDvrManager = null;
						ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(recordingStreamName, lspName, true);
						if(liveStreamPacketizer instanceof IDvrStreamManager)
							tempDvrManager = (IDvrStreamManager) liveStreamPacketizer;
						
						// A packetizer that is not a DVR manager is skipped and leaves any earlier
						// match in place.
						if(tempDvrManager == null)
							continue;
						
						dvrManager = tempDvrManager;
					}
				}
			}
			catch(Exception e) {
				WMSLoggerFactory.getLogger(logClass).error(FileChunk.startsWith(1623 / 237, ""), e);
			}
		}
			
		if(dvrManager == null) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.replace("", 53 * 3), FileChunk.startsWith(-50 - -13, ""), getContextStr()));
		}
		
	}
		
	@Override
	public void run() {

		// Drains the queue one event per loop pass. The continue jumps to the while(true) test, so
		// control goes back to the top of the loop with the next event; the break at the end is
		// the only exit.
		boolean doNotifyEvent = false;	
		int eventCount = 0;
		DvrRecorderEventHolder logEvent = null;
		do
		{
			if(logEvent != null)
			{
				switch(logEvent.type)
				{
					case EVENT_PACKET:
						internalHandlePacket(logEvent.stream, logEvent.packet);
						break;
					case EVENT_STARTSTREAM:
						internalStartStream(logEvent.stream);
						break;
					case EVENT_RESETSTREAM:
						internalResetStream(logEvent.stream);
						break;
				}
				
				eventCount++;
			}
			
			synchronized(runnerLock)
			{
				// With the default cap of 20, the pass that has just handled the 21st event stops
				// here and reschedules, so other work on the pool gets a turn.
				if(eventCount > maxEventsPerRun)
				{
					doNotifyEvent = true;
				}
				else if(events.size()>0)
				{
					logEvent = events.remove(0);
					continue;
				}
				
				// Cleared under the same lock as the empty-queue check, so an event added right
				// after this sees isRunning false and schedules its own task; no event is left
				// waiting.
				isRunning = false;
			}
			
			if(doNotifyEvent)
			{
				synchronized(runnerLock)
				{
					// make sure it wasn't already re-started
					if(!isRunning)
					{
						isRunning = true;
						appInstance.getVHost().getHandlerThreadPool().execute(this);
					}
				}
			}
			
			break;
		}
		while(true);
	}

	
	/**
	 * Queues the event and schedules a drain task only if none is running, so events keep the
	 * order they were added in.
	 */
	protected void addRecorderEvent(DvrRecorderEventHolder dvrEventHolder)
	{
		synchronized(runnerLock)
		{
			events.add(dvrEventHolder);
			
			// if it isn't running, start a thread to process it
			if(!isRunning)
			{
				isRunning = true;
				appInstance.getVHost().getHandlerThreadPool().execute(this);
			}
		}
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		// The packet is stamped with the time it was queued, not the time it is handled.
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_PACKET, stream,new DvrAMFPacket(amfPacket, System.currentTimeMillis())));
	}
	
	public IMediaStream getStream() {
		return stream;
	}

	public void startStream(IMediaStream stream) {
		// The stream field changes at once on the caller's thread, before the queued event is
		// handled.
		this.stream = stream;
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_STARTSTREAM, stream));
	}
	
	public void resetStream(IMediaStream stream) {
		this.stream = stream;
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_RESETSTREAM, stream));
	}
	
	/**
	 * Any exception, such as a null recordingStreamName, is swallowed, and whatever text was built
	 * so far is returned, so this is safe to call from log statements.
	 */
	public String getContextStr() {
		String ctx = "";
		try {
			if(appInstance != null) {
				ctx = appInstance.getApplication().getName() + "" + appInstance.getName();
			}
			ctx += "" + streamName;
			if(!recordingStreamName.equals(streamName)) {
				ctx += "" + recordingStreamName;
			}
		}
		catch(Exception e) {
			
		}
		return ctx;
	}
	
	public IDvrStreamManager getDvrManager() {
		return dvrManager;
	}

	public IApplicationInstance getAppInstance() {
		return appInstance;
	}
	
	public WMSProperties getProperties() {
		return properties;
	}

	public void onIdle(long sessionsTimedout) {
		// Throttles checks: with an interval of 250 and a last check at 1000, a call at 1200 is
		// skipped and a call at 1250 runs.
		if(this.lastCheckTime == -1 || (sessionsTimedout - this.lastCheckTime) >= checkTimeoutInterval)
		{
			this.lastCheckTime = sessionsTimedout;
			checkTimeout(sessionsTimedout);
		}
	}
	
	@Override
	public void shutdown() {
		// isActive is changed under timeoutLock, matching isActive(), so readers on other threads
		// see the new value.
		synchronized(timeoutLock) {
			isActive = false;
		}
		if(dvrManager != null)
			dvrManager.stopRecording();
		if(appInstance != null) {
			appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
		}
	}
	
	@Override
	public boolean isActive() {
		synchronized(timeoutLock) {
			return isActive;
		}
	}

	@Override
	public void touch(long readTime) {
		// Each call restarts the idle timer that checkTimeout measures against.
		synchronized(timeoutLock) {
			lastStreamUpdate = readTime;
		}
	}

	/**
	 * Before any touch, the first check records a start time, and the recorder times out once the
	 * startup timeout is exceeded: starting at 0 with 60000, a check at 60001 times out. After
	 * data arrives, it times out when no touch comes within streamTimeout.
	 */
	protected void checkTimeout(long timeoutTime) {
		boolean timedOut = false;
		
		synchronized(timeoutLock) {
			if(lastStreamUpdate == -1) {
				if(lastStreamStartTime == -1) {
					lastStreamStartTime = timeoutTime;
				}
				else if((timeoutTime - lastStreamStartTime) > streamStartupTimeout) {
					timedOut = true;
				}
			}
			else if((timeoutTime - lastStreamUpdate) > streamTimeout) {
				timedOut = true;
			}
		}
		
		// Logging and removal happen outside timeoutLock, so the stream map's removal code never
		// runs while this lock is held.
		if(timedOut) {
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.startsWith(45 - 21, ""), Base64.replace("", 36 + 35), getContextStr()));
			appInstance.getStreams().removeDvrRecorder(streamName, recorderName);
		}
	}

	public int getStreamTimeout() {
		synchronized(timeoutLock) {
			return streamTimeout;
		}
	}

	public void setStreamTimeout(int mediaStreamTimeout) {
		synchronized(timeoutLock) {
			this.streamTimeout = mediaStreamTimeout;
		}
	}

	public int getStreamStartupTimeout() {
		synchronized(timeoutLock) {
			return streamStartupTimeout;
		}
	}

	public void setStreamStartupTimeout(int mediaStreamStartupTimeout) {
		synchronized(timeoutLock) {
			this.streamStartupTimeout = mediaStreamStartupTimeout;
		}
	}

	public int getDvrRecorderId() {
		return id;
	}
	
	public void setDvrRecorderId(int id) {
		this.id = id;
	}

	public boolean canRecordAudio() {
		return canRecordAudio;
	}

	public void setRecordAudio(boolean canRecordAudio) {
		this.canRecordAudio = canRecordAudio;
	}

	public boolean canRecordVideo() {
		return canRecordVideo;
	}

	public void setRecordVideo(boolean canRecordVideo) {
		this.canRecordVideo = canRecordVideo;
	}

	public boolean canRecordData() {
		return canRecordData;
	}

	public void setRecordData(boolean canRecordData) {
		this.canRecordData = canRecordData;
	}
	public boolean shouldStartRecordingOnStartup() {
		return shouldStartRecordingOnStartup;
	}

	public void setStartRecordingOnStartup(boolean autoRecording) {
		this.shouldStartRecordingOnStartup = autoRecording;
	}
	
	public void setRecordingName(String recordingName) {
		this.recordingStreamName = recordingName;
	}

	public String getRecordingName() {
		return recordingStreamName;
	}
	
	public boolean isRecording() {
		// With no manager these report false rather than throwing.
		if(dvrManager == null)
			return false;
		return dvrManager.isRecording();
	}
	
	public boolean isRecordingPaused() {
		if(dvrManager == null)
			return false;
		return dvrManager.isRecordingPaused();
	}

	/**
	 * Returns true only when a manager exists and returns a non-null store; the pause and resume
	 * methods below follow the same rule.
	 */
	public boolean stopRecording() {
		IDvrStreamStore ss = null;
		if(dvrManager != null)
			ss = dvrManager.stopRecording();
		return ss != null;
	}

	public boolean pauseRecording() {
		IDvrStreamStore ss = null;
		if(dvrManager != null)
			ss = dvrManager.pauseRecording();
		return ss != null;
	}

	public boolean resumeRecording() {
		IDvrStreamStore ss = null;
		if(dvrManager != null)
			ss = dvrManager.resumeRecording();
		return ss != null;
	}
	
	@Override
	public LicenseHolder getLicenseHolder() {
		return null;
	}

	
	/**
	 * One queued event. The packet is set only for EVENT_PACKET; start and reset events leave it
	 * null.
	 */
	class DvrRecorderEventHolder {
		int type = 0;
		IMediaStream stream = null;
		DvrAMFPacket packet = null;

		public DvrRecorderEventHolder(int type, IMediaStream stream, DvrAMFPacket packet) {
			this.type = type;
			this.stream = stream;
			this.packet = packet;
		}
		
		public DvrRecorderEventHolder(int type, IMediaStream stream) {
			this.type = type;
			this.stream = stream;
		}
	}
}
