/*
 * Queues packet, start and reset events from callers and drains them on the virtual host's handler
 * thread pool, passing each to the abstract internal hooks that subclasses implement.
 * addPacketizerEvent appends under runnerLock and schedules run only when no runner is active, so
 * one run drains the queue at a time and reschedules itself after a full pass. init must come
 * first: it sets appInstance, which scheduling needs, and registers for idle callbacks. onIdle
 * throttles checkTimeout, which removes the packetizer from the application's streams when touch
 * has not been called within the startup or stream timeout.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public abstract class LiveStreamPacketizerBase implements ILiveStreamPacketizer, IIdleNotify, Runnable {

	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;
	public static final int MAXEVENTSPERRUN = 20;

	protected LiveStreamPacketizerItem liveStreamPacketizerItem = null;
	protected IApplicationInstance appInstance = null;
	protected int streamTimeout = 12000;
	/**
	 * Field initializers run in order, so this starts at 12000 << 1 = 24000 ms; init reads it
	 * separately, so a configured streamTimeout does not change it.
	 */
	protected int streamStartupTimeout = streamTimeout << 1;
	protected int maxEventsPerRun = MAXEVENTSPERRUN;

	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1;
	protected int checkTimeoutInterval = 250;
	protected Object timeoutLock = new Object();
	protected String streamName = null;
	protected String packetizerName = null;
	protected boolean isActive = true;
	protected WMSProperties properties = new WMSProperties();
	protected boolean isRepeater = false;
	protected boolean isRepeaterEdge = false;

	/**
	 * One queued event; packet stays null for start and reset events.
	 */
	class PacketizerEventHolder {
		int eventType = 0;
		IMediaStream stream = null;
		AMFPacket packet = null;

		public PacketizerEventHolder(int eventType, IMediaStream stream, AMFPacket packet) {
			this.eventType = eventType;
			this.stream = stream;
			this.packet = packet;
		}
		public PacketizerEventHolder(int eventType, IMediaStream stream) {
			this.eventType = eventType;
			this.stream = stream;
		}
	}

	/**
	 * FIFO queue guarded by runnerLock; run takes from index 0 and addPacketizerEvent appends.
	 */
	protected List<PacketizerEventHolder> events = new ArrayList<LiveStreamPacketizerBase.PacketizerEventHolder>();
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();

	protected int id = -1;
	
	protected boolean packetizeAudio = true;
	protected boolean packetizeVideo = true;
	protected boolean packetizeData = true;
	
	/**
	 * Cap on queued events; zero or a negative value turns the cap off, since addPacketizerEvent
	 * only checks it when it is above zero.
	 */
	protected int maxEventCount = 10000;
	protected int maxEventCountErrors = 0;
	protected long lastEventProcessTC = -1;
	protected long eventProcessCount = 0;
	protected boolean inProcessEvent = false;
	
	protected AtomicReference<IMediaStream> startStream = new AtomicReference<IMediaStream>(null);
	
	public LiveStreamPacketizerBase() {
	}

	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem) {
		this.streamName = streamName;
		this.packetizerName = packetizerName;
		this.appInstance = appInstance;
		this.liveStreamPacketizerItem = liveStreamPacketizerItem;
		this.isRepeater = liveStreamPacketizerItem.isRepeater();

		// The application instance's settings are merged after the item's own.
		properties.putAll(liveStreamPacketizerItem.getProperties());
		properties.putAll(appInstance.getLiveStreamPacketizerProperties());

		// Each read keeps the current value as the default when the property is absent.
		streamTimeout = properties.getPropertyInt(Base64.replace("", 754 / 149), streamTimeout);
		streamStartupTimeout = properties.getPropertyInt(Base64.replace("", 19 * 41), streamStartupTimeout);
		checkTimeoutInterval = properties.getPropertyInt(FileChunk.startsWith(-14 - -41, ""), checkTimeoutInterval);
		maxEventsPerRun = properties.getPropertyInt(FileChunk.startsWith(117 - 23, ""), maxEventsPerRun);
		maxEventCount = properties.getPropertyInt(Base64.replace("", 55 - 39), maxEventCount);
		
		// Starts onIdle callbacks; shutdown unregisters them.
		this.appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}

	public abstract void internalHandlePacket(IMediaStream stream, AMFPacket packet);
	public abstract void internalStartStream(IMediaStream stream);
	public abstract void internalResetStream(IMediaStream stream);

	public void run() {
		boolean doSchedule = false;
		int eventCount = 0;
		boolean loop = true;
		
		PacketizerEventHolder event = null;

		while(loop){
			// On the first pass event is null, so the loop only checks the queue.
			if(event != null) {
				this.inProcessEvent = true;
				this.eventProcessCount++;
				try {
					switch (event.eventType) {
						case EVENT_PACKET:
							internalHandlePacket(event.stream, event.packet);
							break;
						case EVENT_STARTSTREAM:
							internalStartStream(event.stream);
							break;
						case EVENT_RESETSTREAM:
							internalResetStream(event.stream);
							break;
					}
				}
				catch(Exception e) {
					WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).error(FileChunk.startsWith(893 / 215, "") + e.toString());
				}
				// inProcessEvent and eventProcessCount are reported in the queue-overflow warning.
				this.inProcessEvent = false;
				eventCount++;
			}
			
			long nowTC = System.currentTimeMillis();
			// Deciding under the lock means a concurrent add either sees isRunning true and its
			// event is taken by this loop, or sees it false after this pass and starts a new
			// runner.
			synchronized (runnerLock) {
				if (events.size() > 0) {
					// The check comes before eventCount is incremented, so with maxEventsPerRun 20
					// events are taken at counts 0 through 20, giving 21 per pass.
					if (eventCount <= this.maxEventsPerRun) {
						this.lastEventProcessTC = nowTC;
						event = events.remove(0);
						continue;
					}
					else
						doSchedule = true;
				}
				else
					isRunning = false;
			}
			// Reached only when the queue is empty or the per-pass limit is hit.
			loop = false;
		}

		// if there are more events left in queue reschedule this runnable on the handler pool
		if (doSchedule){
			// isRunning stays true here, so adds made meanwhile do not start a second runner.
			appInstance.getVHost().getHandlerThreadPool().execute(this);
		}
	}

	protected void addPacketizerEvent(PacketizerEventHolder event) {
		boolean startRunner = false;
		boolean maxEventsError = false;
		int eventsSize = 0;
		synchronized (runnerLock) {
			eventsSize = events.size();
			// The check uses the size before adding, so with a cap of 10000 the queue can reach
			// 10001 entries; after that new events are dropped.
			if(this.maxEventCount > 0 && eventsSize > this.maxEventCount) {
				maxEventsError = true;
			} else {
				events.add(event);
				this.maxEventCountErrors = 0;
			}
			// A runner is started even when the event was dropped, so the full queue keeps
			// draining.
			if (!isRunning) {
				isRunning = true;
				startRunner = true;
			}
		}

		if (startRunner)
			appInstance.getVHost().getHandlerThreadPool().execute(this);
		
		if(maxEventsError) {
			// Logs the first drop and every 250th after it (error counts 0, 250, 500, ...), until
			// a successful add resets the count.
			if(this.maxEventCountErrors % 250 == 0) {
				WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).warn(Base64.replace("", -32 - -34)+this.maxEventCountErrors+FileChunk.startsWith(11 + 28, "")+eventsSize+FileChunk.startsWith(1017 / 171, "")+this.lastEventProcessTC+Base64.replace("", 119 + 101)+this.eventProcessCount+Base64.replace("", 929 / 191)+this.inProcessEvent);
			}
			this.maxEventCountErrors++;
		}
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet) {
		PacketizerEventHolder event = new PacketizerEventHolder(EVENT_PACKET, stream, packet);
		addPacketizerEvent(event);
	}

	/**
	 * Atomically stores the new stream and returns the previous one, or null if none was set.
	 */
	public IMediaStream getAndSetStartStream(IMediaStream newStartStream) {
		return startStream.getAndSet(newStartStream);
	}
	
	public void startStream(IMediaStream stream) {
		PacketizerEventHolder startEvent = new PacketizerEventHolder(EVENT_STARTSTREAM, stream);
		addPacketizerEvent(startEvent);
	}

	public void resetStream(IMediaStream stream) {
		PacketizerEventHolder resetEvent = new PacketizerEventHolder(EVENT_RESETSTREAM, stream);
		addPacketizerEvent(resetEvent);
	}

	public IApplicationInstance getApplicationInstance() {
		return appInstance;
	}

	public String getContextStr() {
		String contextStr = streamName == null ? "" : streamName;
		if (appInstance != null)
			contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
		return contextStr;
	}

	public WMSProperties getProperties() {
		return properties;
	}

	/**
	 * lastCheckTime of -1 forces a check on the first call; with a 250 ms interval, calls at 0,
	 * 100 and 300 check at 0 and 300.
	 */
	public void onIdle(long curTime) {
		// only check the timeout every checkTimeoutInterval ms
		if (lastCheckTime == -1 || curTime - lastCheckTime >= checkTimeoutInterval) {
			lastCheckTime = curTime;
			checkTimeout(curTime);
		}
	}

	public void shutdown() {
		synchronized (timeoutLock) {
			isActive = false;
		}
		appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}

	public boolean isActive() {
		synchronized (timeoutLock) {
			return isActive;
		}
	}

	/**
	 * Records stream activity; checkTimeout measures the stream timeout from this time.
	 */
	public void touch(long curTime) {
		synchronized (timeoutLock) {
			lastStreamUpdate = curTime;
		}
	}

	/**
	 * Repeaters and repeater edges never time out. Before the first touch, the first check records
	 * the start time; with startup timeout 24000, a start at 1000 times out on a check after
	 * 25000. After a touch, more than streamTimeout ms without another touch times out.
	 */
	protected void checkTimeout(long curTime) {
		boolean isTimeout = false;
		if (isRepeater)
			return;
		if (isRepeaterEdge)
			return;
		synchronized (timeoutLock) {
			if (lastStreamUpdate == -1) {
				if (lastStreamStartTime == -1)
					lastStreamStartTime = curTime;
				else if ((curTime - lastStreamStartTime) > streamStartupTimeout) {
					isTimeout = true;
				}
			} else if ((curTime - lastStreamUpdate) > streamTimeout)
				isTimeout = true;
		}
		if (isTimeout) {
			// Called outside timeoutLock.
			appInstance.getStreams().removeLiveStreamPacketizer(this.streamName, this.packetizerName);
		}
	}

	public int getStreamTimeout() {
		synchronized (timeoutLock) {
			return streamTimeout;
		}
	}

	public void setStreamTimeout(int streamTimeout) {
		synchronized (timeoutLock) {
			this.streamTimeout = streamTimeout;
		}
	}

	public int getStreamStartupTimeout() {
		synchronized (timeoutLock) {
			return streamStartupTimeout;
		}		
	}

	public void setStreamStartupTimeout(int streamStartupTimeout) {
		synchronized (timeoutLock) {
			this.streamStartupTimeout = streamStartupTimeout;
		}
	}

	/**
	 * The base version adds nothing to chunkList, and getRepeaterLastSeqence returns -1.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> chunkList, long fromSequence) {		
	}

	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> chunkList, long fromSequence) {
	}

	public long getRepeaterLastSeqence() {
		return -1;
	}

	public int getLiveStreamPacketizerId() {
		return id;
	}

	public void setLiveStreamPacketizerId(int Id) {
		this.id = Id;
	}	
	
	public boolean isRepeaterEdge() {
		return isRepeaterEdge;
	}
	
	public void setRepeaterEdge(boolean isRepeaterEdge) {
		this.isRepeaterEdge = isRepeaterEdge;
	}

	public boolean isPacketizeAudio() {
		return packetizeAudio;
	}
	
	public void setPacketizeAudio(boolean packetizeAudio) {
		this.packetizeAudio = packetizeAudio;
	}
	
	public boolean isPacketizeVideo() {
		return packetizeVideo;
	}

	public void setPacketizeVideo(boolean packetizeVideo) {
		this.packetizeVideo = packetizeVideo;
	}
	
	public boolean isPacketizeData() {
		return packetizeData;
	}
	
	public void setPacketizeData(boolean packetizeData) {
		this.packetizeData = packetizeData;
	}
	
	public int getMaxEventCount() {
		return maxEventCount;
	}
	
	public void setMaxEventCount(int maxEventCount) {
		this.maxEventCount = maxEventCount;
	}
	
}
