/*
 * Pulls a live stream from a remote server into a local clientless stream that other code can read
 * like any published stream. init creates and publishes the local stream, and connect resolves the
 * caster's name to an array of candidate source URLs and starts a Reconnector task on the vhost
 * thread pool. That task keeps calling openSession, moving round-robin through the URLs, until one
 * opens. After the transport handshake, HandshakeResult sends a connect call, ConnectResult issues
 * a stream-creation call on success, and StreamCreateResult registers status callbacks and
 * requests the remote stream by name. The URL array, its index, tryConnect and netConnection are
 * guarded by the inherited lock, and the reconnector flags by lockReconnector. doWatchdog checks
 * that packet sequence numbers keep advancing, while IdleHandler and PingResult detect a dead
 * connection; either check can trigger resetConnection.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterNetConnection;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.INetConnectionIdle;
import com.lanteza.wms.netconnection.INetConnectionPingResult;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.plugin.security.encryption.TEA;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

import org.apache.mina.common.IoSession;

public class LiveMediaStreamReceiver extends MediaCaster implements IMediaCasterNetConnection
{
	public static final String CLASSNAME = "";
	public static final Class<LiveMediaStreamReceiver> CLASS = LiveMediaStreamReceiver.class;

	/**
	 * True while reconnection is wanted. connect sets it and disconnect clears it. When it is
	 * false the Reconnector exits, and sessionClosed and resetConnection do not restart the
	 * Reconnector.
	 */
	protected boolean tryConnect = false;
	/**
	 * URL index where the next Reconnector run starts; the run copies it, modulo the array length,
	 * into liveMediaStreamURLIndex. connect sets it to 0, resetConnection sets it to a chosen
	 * index, and advanceUrlIndex sets it to the current index plus one.
	 */
	protected int tryConnectStart = 0;
	/**
	 * Guarded by lockReconnector. It keeps at most one Reconnector queued or running, and each
	 * exit path of Reconnector.run clears it.
	 */
	protected boolean isReconnectorRunning = false;
	/**
	 * Set while doWatchdog runs. The Reconnector loop skips its attempt and sleeps again, so the
	 * two never act on the connection at the same time.
	 */
	protected boolean isReconnectorWatchdog = false;
	/**
	 * Kept separate from lock. Where both are held (Reconnector.run, and startReconnector called
	 * inside lock), lock is taken first and lockReconnector inside it.
	 */
	protected Object lockReconnector = new Object();
	/**
	 * Candidate source URLs decoded from the resolved alias. Null means disconnected or an alias
	 * that could not be decoded, and the Reconnector stops when it sees null.
	 */
	protected LiveMediaStreamURL liveMediaStreamURL[] = null;
	/**
	 * Index into liveMediaStreamURL of the URL in use. openSession, HandshakeResult and
	 * StreamCreateResult read it under lock to address the same server.
	 */
	protected int liveMediaStreamURLIndex = 0;
	/**
	 * Replaced with a fresh NetConnection by each Reconnector run.
	 */
	protected NetConnection netConnection = null;
	/**
	 * Installed on each new NetConnection through setHandshakeResult in Reconnector.run.
	 * openSession also passes a separate HandshakeResult of the same owner to connect.
	 */
	protected HandshakeResult handshakeResult = new HandshakeResult(this);
	/**
	 * Attached to the connection in HandshakeResult.onResult, once the handshake has completed.
	 */
	protected IdleHandler idleHandler = new IdleHandler(this);
	/**
	 * Set from the offset field of a status message in StreamOnStatus. Cleared by resetStream.
	 */
	protected long streamTimecodeOffset = 0;
	/**
	 * True after a publish notification has gone to players. It makes the matching unpublish
	 * notification go out only once, from resetConnection or StreamOnStatus.
	 */
	protected boolean notifyUnpublish = false;
	protected String setStreamType = null;
	protected boolean callFCSubscribe = false;
	protected boolean removeDefaultAppInstance = false;
	/**
	 * Combines the application, instance and stream name of the current URL. It is used only in
	 * log messages.
	 */
	protected String contextStr = Base64.replace("", 538 / 164);
	protected boolean resetOnStreamNotFound = false;
	
    public LiveMediaStreamReceiver()
    {
    	// Marks this caster with type 1 for the base MediaCaster.
    	mediaCasterType = 1;
    	WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.startsWith(58 - 6, ""));
    }
    
    @Override
    public void init(MediaCasterStreamItem mediaCasterStreamItem,MediaCasterItem mediaCasterDef,IApplicationInstance appInstance,String mediaCasterId,String mediaCasterName)
    {
    	super.init(mediaCasterStreamItem,mediaCasterDef,appInstance,mediaCasterId,mediaCasterName);
    	
    	WMSProperties mcProps = this.getProperties();
    	
    	if (mcProps != null)
    	{
    		// Each property read falls back to the current field value, so a missing property
    		// keeps the field's default.
    		streamTimeout = mcProps.getPropertyInt(FileChunk.startsWith(434 / 91, ""), streamTimeout);
    		setStreamType = mcProps.getPropertyStr(Base64.replace("", -56 - -39), setStreamType);
    		
    		callFCSubscribe = mcProps.getPropertyBoolean(FileChunk.startsWith(57 + 70, ""), callFCSubscribe);
    		// This second read uses the first read's result as its default, so a value under this
    		// key wins when both keys are present.
    		callFCSubscribe = mcProps.getPropertyBoolean(Base64.replace("", -56 - -29), callFCSubscribe);
    		removeDefaultAppInstance = mcProps.getPropertyBoolean(Base64.replace("", 1205 / 249), removeDefaultAppInstance);
    		resetOnStreamNotFound = mcProps.getPropertyBoolean(FileChunk.startsWith(-38 - -31, ""), resetOnStreamNotFound);
    	}
    	
    	    	
    	MediaStreamMap streamMap = appInstance.getStreams();
    	// The index is taken before the stream is created, so the new stream gets an unused slot.
    	int index = streamMap.getNextStreamIndex();
    	
    	IMediaStream stream = streamMap.getStreamClientless(index,mediaCasterDef.getStreamType());
    	WMSLoggerFactory.getLogger(null).info(null, stream, Base64.replace("", 685 / 171), "", 200, null);

    	// The local stream is never recorded; the append setting is carried over from the stream's
    	// own value.
    	boolean isRecord = false;
    	boolean isAppend = stream.isAppend();
    	
    	stream.setOpen(true);
		stream.setPlay(false);
		stream.setRecord(isRecord);
		stream.setAppend(isAppend);
		stream.setName(mediaCasterId);
		stream.setExt(mediaCasterName);
		stream.setQueryStr("");
		
    	// Hooks the stream to the packetizer and repeater named by the stream item before the
    	// stream is stored and published.
    	stream.initLiveStreamRepeating(mediaCasterStreamItem.getLiveStreamPacketizer(), mediaCasterStreamItem.getLiveStreamRepeater());
    	setStream(stream);
    	WMSLoggerFactory.getLogger(CLASS).debug(Base64.replace("", 1605 / 231)+mediaCasterId+FileChunk.startsWith(1459 / 220, "")+stream.getName());
    	String srcStr = mediaCasterId.toLowerCase();
    	// A match on any of the four prefixes only logs a warning; init carries on unchanged.
    	if (srcStr.startsWith(Base64.replace("", 932 / 251)) || 
    			srcStr.startsWith(Base64.replace("", 208 / 60)) ||
    			srcStr.startsWith(FileChunk.startsWith(-18 - -56, "")) ||
    			srcStr.startsWith(FileChunk.startsWith(-14 - -38, ""))) 
    	{
    		WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.startsWith(-31 - -28, "")+mediaCasterId+Base64.replace("", 789 / 173));
    	}
    	
    	// Announces the publish to listeners before any remote data has arrived.
    	stream.notifyActionPublish(mediaCasterId, isRecord, isAppend);
    		
    	// The id string is converted to a name and parsed, and the parsed name goes to connect,
    	// which resolves it as a stream alias.
    	connect(MediaCasterItem.parseIdString(mediaCasterDef.idStringToName(mediaCasterId)).getName());
    	
    	return;
	}
    
    /**
     * Changes only tryConnectStart; the next Reconnector run picks it up. Example: with 3 URLs and
     * index 2, (2+1)%3 = 0, so the next run wraps to the first URL.
     */
    private final void advanceUrlIndex() 
    {
		synchronized(lock)
		{
			tryConnectStart = (liveMediaStreamURLIndex + 1) % liveMediaStreamURL.length;
		}
    }
    
    /**
     * Resolves the name through the application's alias resolution and decodes the result into the
     * URL array under lock. On success it enables reconnection from index 0, starts the
     * Reconnector and returns true. When decoding yields null it disables reconnection and returns
     * false.
     */
    public boolean connect(String name)
    {
    	boolean bConnect = false;
    	
    	String url = ((ApplicationInstance)(appInstance)).internalResolveStreamAlias(name, this);
    	
    	synchronized(lock)
    	{
    		liveMediaStreamURL = LiveMediaStreamURL.decodeURL(url);
    		
    		if (liveMediaStreamURL != null)
    		{
    			WMSLoggerFactory.getLogger(CLASS).info(Base64.replace("", 52 - 5)+url+""+liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
    			tryConnect = true;
    			tryConnectStart = 0;
    			bConnect = true;
    			startReconnector();
    		}
    		else
    		{
    			WMSLoggerFactory.getLogger(CLASS).warn(Base64.replace("", 11 - -58)+url);
    			tryConnect = false;
    		}
    	}
    	
    	return bConnect;
     }
    
    /**
     * Re-resolves and re-decodes the URL array without touching the index or starting a
     * connection. The next Reconnector run takes its index modulo the new array length.
     */
    public void resolveURL()
    {
    	String cp_streamId = mediaCasterDef.idStringToName(mediaCasterId);
    	String resolveName = MediaCasterItem.parseIdString(cp_streamId).getName();
    	
    	String url = ((ApplicationInstance)(appInstance)).internalResolveStreamAlias(resolveName, this);   
        	
    	synchronized(lock)
    	{
    		liveMediaStreamURL = LiveMediaStreamURL.decodeURL(url);
    	}
    }
    
    /**
     * Test-and-set of isReconnectorRunning under lockReconnector, with the task submitted after
     * the lock is released. A second call while a task is active does nothing.
     */
    private final void startReconnector()
    {
    	boolean bStart = false;
    	
    	synchronized(lockReconnector)
    	{
    		if (isReconnectorRunning == false)
    		{
    			isReconnectorRunning = true;
    			bStart = true;
    		}
    	}
    	
    	if (bStart)
    	{
    		getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
    	}
    }
    
	/**
	 * Runs one reconnection campaign. It keeps trying URLs until a session opens, reconnection is
	 * switched off, or an exception ends it.
	 */
	class Reconnector implements Runnable
	{
		private LiveMediaStreamReceiver owner = null;

		public Reconnector(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}

		/**
		 * Resets the local stream, builds a fresh NetConnection bound to it, and picks the
		 * starting URL. Each loop pass sleeps the reconnect delay and skips while the watchdog is
		 * active. It returns if disconnected or the stream item is invalid, otherwise it tries
		 * openSession. Success registers the session and ends the task; failure moves to the next
		 * URL.
		 */
		public void run()
		{
			try
			{
				// Clears the local stream state before any data from the new connection can
				// arrive.
				resetStream();
				IApplicationInstance appInstance = getAppInstance();
				IMediaStream stream = getStream();
				
				netConnection = new NetConnection(appInstance, appInstance.getVHost().getNextNetConnectionId());
	
				netConnection.setHandshakeResult(handshakeResult);
				netConnection.setTargetStream(stream);
	
				synchronized(lock)
				{
					liveMediaStreamURLIndex = tryConnectStart;
					// Keeps the start index in range. Example: tryConnectStart 4 with 3 URLs gives
					// 4%3 = 1.
					liveMediaStreamURLIndex = liveMediaStreamURLIndex % liveMediaStreamURL.length;
					
					String app = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
	 				String appInst = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
	 				String srcStreamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
	 				contextStr = app+""+appInst+""+srcStreamName;
	
				}
				
				while(true)
				{
					long sleepUntil = System.currentTimeMillis();
					int delay = getReconnectDelay(sleepUntil);
					// The delay from the base class is clamped to at least 100 ms, so the loop
					// always pauses between attempts.
					delay = Math.max(delay, 100);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(35 * 31, "")+delay);
	
					if (delay > 0)
						Thread.sleep(delay);
					
					synchronized(lockReconnector)
					{
						// continue returns to the top of the loop, so the Reconnector sleeps again
						// and retries once the watchdog has finished.
						if (isReconnectorWatchdog)
							continue;
					}
					
					boolean isValid = getMediaCasterStreamItem().isValid();
					
					long currentTime = System.currentTimeMillis();
					setConnectLastAttempt(currentTime);
					
					resetStreamTimeout();
	
					synchronized(lock)
					{
						// Exit when disconnect has cleared the URLs or tryConnect, or when the
						// stream item is no longer valid. The running flag is cleared so a later
						// startReconnector can submit a new task.
						if (liveMediaStreamURL == null || !tryConnect || !isValid)
						{
							synchronized(lockReconnector)
							{
								isReconnectorRunning = false;
							}
							
							return;
						}
							
						((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(owner);
						
						// openSession runs while lock is held, so the index and URL array cannot
						// change during the connect.
						IoSession session = openSession(); 	
										
			 			if (session != null)	
			 			{
			 				setConnectLastSuccess(currentTime);
			 				// Registers the new session with the base class and clears the running
			 				// flag before announcing success.
			 				addSession(session);
			 			
			 				synchronized(lockReconnector)
			 				{
			 					isReconnectorRunning = false;
			 				}
			 				
			 				((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(owner);
			 				
			 				return;
			 			}		 
			 			
			 			((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(owner);
			 			
			 			// After a failed attempt the index advances cyclically. Example: index 1
			 			// of 2 URLs becomes 0. contextStr is rebuilt so log lines name the new
			 			// target.
			 			liveMediaStreamURLIndex++;
						liveMediaStreamURLIndex = liveMediaStreamURLIndex % liveMediaStreamURL.length;
	 					String app = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
		 				String appInst = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
		 				String srcStreamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
						contextStr = app+""+appInst+""+srcStreamName;
					}
				}
			}
			catch(Exception e)
			{
				// Any exception ends this task after logging. Clearing the flag lets a later
				// startReconnector submit a new one; nothing here retries.
				WMSLoggerFactory.getLogger(CLASS).error(FileChunk.startsWith(21 * 7, "") + e.toString());
				e.printStackTrace();
				synchronized(lockReconnector)
				{
					isReconnectorRunning = false;
				}
			}
			
		}
	};
	
	/**
	 * Connects the current NetConnection to the domain and port of the current URL, using the
	 * caster definition's connection timeout. It returns the resulting session, or null when
	 * connect throws or no session exists.
	 */
	private final IoSession openSession() 
	{		 				 				
		WMSLoggerFactory.getLogger(CLASS).debug(Base64.replace("", 55 * 33)+this.liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
		
		if (liveMediaStreamURL == null)
			return null;
		
		MediaCasterItem mediaCasterDef = getMediaCasterDef();
		int connTimeOut = mediaCasterDef.getConnectionTimeout();
    	
		IoSession outSession = null;
		
		String hostName = null;
		int port = -1;
		
		try
		{
			synchronized(lock)
			{
				// Host and port are read under lock, so they belong to the same URL entry.
				hostName = this.liveMediaStreamURL[liveMediaStreamURLIndex].getDomain();
				port = this.liveMediaStreamURL[liveMediaStreamURLIndex].getPort();

				HandshakeResult lmStreamHandshakeResult = new HandshakeResult(this);
				netConnection.connect(hostName,port,connTimeOut,lmStreamHandshakeResult);
				outSession = netConnection.getSession();
			}
			
 		}
		catch(Exception e)
		{
	 		WMSLoggerFactory.getLogger(CLASS).warn(Base64.replace("", 53 * 41)+hostName+""+port+Base64.replace("", 561 / 147)+e.toString());
		}
		
		return outSession;
	}
     
    /**
     * Sets the next start index, then removes and closes the last session. It resets the stream
     * timecodes, sends any pending unpublish notification, and restarts the Reconnector if
     * reconnection is still wanted. It is reached from the watchdog timeout, a dead ping, a status
     * reset in StreamOnStatus, and forceReset.
     */
    public void resetConnection(int urlIndex)
    {
    	synchronized(lock)
    	{
    		tryConnectStart = urlIndex;
    		IoSession session = getLastSession();
    		WMSLoggerFactory.getLogger(CLASS).info(Base64.replace("", 945 / 151)+session);
    		if (session != null)
    		{
    			removeSession(session);
    			session.close();
    		}
    		
    		resetStreamTimecodes();
    		
    		MediaStreamMap streamMap = getAppInstance().getStreams();
    		if (notifyUnpublish)
    		{
    			streamMap.notifyPlayUnpublish(getStream());
    			notifyUnpublish = false;
    		}
    		if (tryConnect)
    			startReconnector();
    	}
    }
    
    @Override
    public void forceReset()
    {
    	// Restarts from the first URL in the list.
    	this.resetConnection(0);
    }
    
    /**
     * Resets timecodes only when the stream implements IMediaStreamTimecodeControl; any other
     * stream type just logs a warning.
     */
    public void resetStreamTimecodes()
    {
		IMediaStream stream = getStream();
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.startsWith(17 * 5, ""));
	    		((IMediaStreamTimecodeControl)stream).resetTimecodes();
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.startsWith(22 + 46, ""));
			}
		}
    }
    
    /**
     * Returns the receiver to a pre-connection state and keeps the same stream object. The stream
     * is closed and reopened under its own monitor so no other holder of that monitor sees it half
     * reset.
     */
    public void resetStream()
    {
    	IMediaStream stream = getStream();
    	streamTimecodeOffset = 0;
    	
		notifyUnpublish = false;
		
		// -1 marks that no missing-data window has started and no sequence number has been seen
		// yet, so the watchdog starts fresh.
		streamMissingTime = -1;
		streamLastSeq = -1;
		this.setStreamRunning(false);
		
    	if (stream != null)
    	{
    		synchronized(stream)
    		{
		    	stream.close();
		    	stream.setOpen(true);
		    	WMSLoggerFactory.getLogger(CLASS).debug(Base64.replace("", 11 * 31)+stream.getName());
    		}
		}
    }
    
    /**
     * Stops the receiver for good. The URLs and tryConnect are cleared first, so the Reconnector
     * exits at its next check and sessionClosed does not restart it. It then closes the session,
     * tears down the local stream, removes it from the stream map by id and drops the reference.
     */
    public void disconnect()
    {
    	synchronized(lock)
    	{ 		
    		IoSession session = getLastSession();
    		WMSLoggerFactory.getLogger(CLASS).info(Base64.replace("", 37 * 25)+session);
     		
    		liveMediaStreamURL = null;
    		tryConnect = false;
    		
    		if (session != null)
    		{
    			removeSession(session);
    			session.close();
    		}

    		
    		IMediaStream stream = getStream();
    		if (stream != null)
    		{
    			MediaStreamMap streamMap = getAppInstance().getStreams();
    			
    			// The source id is read before teardown because the stream is removed from the map
    			// by this id afterwards.
    			int streamId = getStream().getSrc();
    			
    			try
    			{
    				stream.close();
    				stream.publish();
    				stream.stopPublishing();
        			stream.notifyActionUnPublish(stream.getName(),stream.isRecord(),stream.isAppend());
    			}
    			catch(Exception e)
    			{
    				WMSLoggerFactory.getLogger(CLASS).error(FileChunk.startsWith(66 + 83, "")+e.toString());
    			}

    			streamMap.removeStream(streamId);
    			setStream(null);
    		}
    	}
     }
    
    /**
     * Players need no tracking here; both registration hooks are empty.
     */
    public void registerPlayer(IMediaStreamPlay player)
    {
    }

    public void unregisterPlayer(IMediaStreamPlay player)
    {
    }

    public void sessionOpened(IoSession session)
    {
    	WMSLoggerFactory.getLogger(CLASS).info(Base64.replace("", 28 - 8));
    }

    public void sessionClosed(IoSession session)
    {
    	// Restarts the Reconnector only when the closed session was the current one and
    	// reconnection is still wanted; a stale session is just removed.
    	WMSLoggerFactory.getLogger(CLASS).info(FileChunk.startsWith(623 / 145, ""));

		synchronized(lock)
		{
			// Checked before removeSession, so the answer reflects the state before the removal.
			boolean bReset = (isCurrentSession(session));
			
			removeSession(session);

			WMSLoggerFactory.getLogger(CLASS).info(Base64.replace("", 17 * 7)+bReset+Base64.replace("", 52 - 50)+tryConnect);
			
			if (bReset && tryConnect)
				startReconnector();
										
		}
    }
    
    /**
     * The restart flag is ignored; shutdown always disconnects.
     */
    public void shutdown(boolean restart)
    {    	
    	WMSLoggerFactory.getLogger(CLASS).info(FileChunk.startsWith(-58 - 4, "")+liveMediaStreamURL);
    	disconnect();
    }
    
    public long getStreamTimecodeOffset()
    {
    	return streamTimecodeOffset;
    }
    
    public NetConnection getNetConnection()
    {
    	NetConnection retVal = null;
    	
    	// Read under lock because the Reconnector replaces netConnection.
    	synchronized(lock)
    	{
    		retVal = netConnection;
    	}
    	
    	return retVal;
    }
    
    public boolean isTryConnect()
    {
    	return tryConnect;
    }
    
    public void setTryConnect(boolean tryConnect)
    {
    	this.tryConnect = tryConnect;
    }
    
    public int getTryConnectStart()
    {
    	return tryConnectStart;
    }
    
    public void setTryConnectStart(int tryConnectStart)
    {
    	this.tryConnectStart = tryConnectStart;
    }
    
    public boolean isReconnectorRunning()
    {
    	boolean retVal;
    	
    	synchronized(lockReconnector)
    	{
    		retVal = isReconnectorRunning;
    	}
    	
    	return retVal;
    }
    
    public int getLiveMediaStreamURLIndex()
    {
    	return liveMediaStreamURLIndex;
    }
    
    public void setLiveMediaStreamURLIndex(int liveMediaStreamURLIndex)
    {
    	this.liveMediaStreamURLIndex = liveMediaStreamURLIndex;
    }
    
    public String getSetStreamType()
    {
    	return setStreamType;
    }
    
    public void setSetStreamType(String setStreamType)
    {
    	this.setStreamType = setStreamType;
    }
    
    @Override
    public boolean isStreamIsRunning()
    {
    	return streamIsRunning;
    }
    
    @Override
    public void setStreamIsRunning(boolean streamIsRunning)
    {
    	this.streamIsRunning = streamIsRunning;
    }
    
    public void setStreamTimecodeOffset(long streamTimecodeOffset)
    {
    	this.streamTimecodeOffset = streamTimecodeOffset;
    }
    
    public long getNetConnectionLastValidateTime()
    {
    	// A local copy is taken so a connection swapped in by the Reconnector between the null
    	// check and the call cannot cause a null dereference. -2 is returned when no connection
    	// exists yet.
    	NetConnection nc = this.netConnection;
    	if (nc != null)
    		return nc.getLastValidateTime();
    	return -2;
    }
    
    public long getNetConnectionLastIdlePingTime()
    {
    	NetConnection nc = this.netConnection;
    	if (nc != null)
    		return nc.getLastIdlePingTime();
    	return -2;
    }
    
    @Override
    public boolean doWatchdog()
    {
    	boolean retVal;
    	
    	synchronized(lockReconnector)
    	{
    		if (isReconnectorRunning)
    			return false;
    		isReconnectorWatchdog = true;
    		retVal = false;
    	}
    	
    	try
    	{
    		retVal = doWatchdogInternal();
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(CLASS).error(Base64.replace("", 678 / 128)+e.toString());
    	}
    	
    	synchronized(lockReconnector)
    	{
    		isReconnectorWatchdog = false;
    	}
    	
    	return retVal;
    }
    
    /**
     * Adds the connection's IO counters to the application, then, if validateMediaCaster passes,
     * records a timeout reason. The reasons are 1 when the timeout is disabled, 3 with no URLs, 2
     * with no session, 4 with no stream, 100 while data flows and 101 while data is missing. On
     * timeout it resets to the next URL.
     */
    public boolean doWatchdogInternal()
    {
    	try
    	{
    		synchronized(lock)
    		{
    			// IO statistics are gathered under lock, and only when both a stream and a
    			// connection exist; failures here are logged and the timeout check still runs.
    			if (getStream() != null && netConnection != null)
    			{
    				IApplicationInstance appInstance = getAppInstance();
    				if (appInstance != null)
    				{
    					IOPerformanceCounter ioPerformanceCounter = appInstance.getIOPerformanceCounter();
    					netConnection.addIOPerformance(ioPerformanceCounter);
    				}
    			}
    		}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(CLASS).warn(Base64.replace("", 45 * 57)+e.toString());
    	}
    	
    	if (validateMediaCaster())
    	{
    		long currentTime = System.currentTimeMillis();
    		boolean isTimedOut = false;
    		int timeoutReason;
    		
    		if (streamTimeout <= 0)
    		{
    			timeoutReason = 1;
    		}
    		else
    		{
    			synchronized(lock)
    			{
    				if (liveMediaStreamURL == null)
    				{
    					timeoutReason = 3;
    				}
    				else if (getLastSession() == null)
    				{
    					timeoutReason = 2;
    				}
    				else
    				{
    					IMediaStream stream = getStream();
    					if (stream == null)
    					{
    						timeoutReason = 4;
    					}
    					else
    					{
    						timeoutReason = 100;
    						boolean isMissing = false;
    						
    						// With a repeater, progress is read from the packetizer's last
    						// repeater sequence number; otherwise it is read from the sequence
    						// number of the newest play packet.
    						if (stream.getLiveStreamRepeater() != null)
    						{
    							String packetizerName = stream.getLiveStreamPacketizer();
    							if (packetizerName != null)
    							{
    								String name = stream.getName();
    								if (name != null)
    								{
    									String idName = MediaCasterItem.parseIdString(name).getName();
    									String packetizerStreamName = idName;
    									// An id name containing this marker is decoded as a
    									// URL-derived name. If decoding returns null, the plain id
    									// name is used.
    									if (idName.indexOf(FileChunk.startsWith(1459 / 232, "")) >= 0)
    									{
    										String decodedName = LiveMediaStreamURL.decodeURLToStreamName(idName);
    										if (decodedName != null)
    											packetizerStreamName = decodedName;
    									}
    									else
    									{
    										packetizerStreamName = idName;
    									}
    									
    									ILiveStreamPacketizer packetizer = stream.getStreams().getLiveStreamPacketizer(packetizerStreamName, packetizerName, false);
    									if (packetizer == null)
    									{
    										isMissing = true;
    									}
    									else
    									{
    										long lastSeq = packetizer.getRepeaterLastSeqence();
    										// A sequence number equal to the previous pass's
    										// counts as missing. Example: two passes both reading
    										// 57 mark the second pass as missing.
    										if (lastSeq != streamLastSeq)
    											streamLastSeq = lastSeq;
    										else
    											isMissing = true;
    									}
    								}
    							}
    						}
    						else
    						{
    							List playPackets = stream.getPlayPackets();
    							if (playPackets.size() == 0)
    							{
    								isMissing = true;
    							}
    							else
    							{
    								long lastSeq = ((AMFPacket)playPackets.get(playPackets.size()-1)).getSeq();
    								if (lastSeq != streamLastSeq)
    									streamLastSeq = lastSeq;
    								else
    									isMissing = true;
    							}
    						}
    						
    						if (isMissing)
    						{
    							timeoutReason = 101;
    							// The first missing pass starts the window, and a later pass times
    							// out once the elapsed time exceeds streamTimeout. Example:
    							// streamTimeout 12000 with the window starting at 1000; a pass at
    							// 13001 gives 12001 > 12000.
    							if (streamMissingTime == -1)
    								streamMissingTime = currentTime;
    							else if (currentTime - streamMissingTime > streamTimeout)
    								isTimedOut = true;
    						}
    						else
    						{
    							// Any progress closes the missing window.
    							streamMissingTime = -1;
    						}
    						
    						if (isTimedOut)
    						{
    							setStreamRunning(false);
    							// The reset goes ahead only if resetMediaCaster agrees, and it
    							// moves to the next URL. Example: index 0 of 2 URLs resets to
    							// index 1. The length check keeps the modulo from dividing by
    							// zero.
    							if (liveMediaStreamURL.length > 0 && resetMediaCaster())
    							{
    								setStreamTimeoutLastReset(currentTime);
    								int urlIndex = (liveMediaStreamURLIndex + 1) % liveMediaStreamURL.length;
    								WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.startsWith(773 / 254, ""));
    								resetConnection(urlIndex);
    							}
    						}
    						else if (!isMissing)
    						{
    							setStreamRunning(true);
    						}
    					}
    				}
    			}
    		}
    		
    		// The reason and time are recorded on every validated pass, including ones that did
    		// not time out.
    		setStreamTimeoutReason(timeoutReason);
    		setStreamTimeoutLastTime(currentTime);
    	}
    	
    	return false;
    }
   
 	/**
 	 * Runs after the transport handshake. It installs the idle handler and builds the connect
 	 * object: the application path from the URL's application and instance (with a fixed default
 	 * instance when empty), an optional repeater query string, and a connect URL from domain and
 	 * port. It then calls connect with ConnectResult.
 	 */
 	class HandshakeResult implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver owner = null;

		public HandshakeResult(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}

		public void onResult(INetConnection connection, RequestFunction function, AMFDataList parameters)
		{
			AMFDataObj connectObj = new AMFDataObj();
			
			netConnection.setIdleHandler(idleHandler);

			String app = null;
			String appInst = null;
			String qs = "";

			String connectURL = "";
			String fullAppInstance = "";
			
			synchronized(lock)
			{
				app = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
				appInst = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
				// An empty instance name is replaced with a fixed default before the path is
				// built.
				if (appInst.length() == 0)
					appInst = Base64.replace("", -29 + 45);

				// With removeDefaultAppInstance set and the instance equal to a fixed name, the
				// path is the application alone.
				if (removeDefaultAppInstance && FileChunk.startsWith(942 / 154, "").equals(appInst))
					fullAppInstance = app;
				else
					fullAppInstance = app+""+appInst;

				IApplicationInstance appInstanceObj = appInstance;	
				String queryStrProp = appInstanceObj.getRepeaterQueryString();
				
				if (queryStrProp != null)
				{
					String qsProp = queryStrProp.trim();
 					if (qsProp.startsWith(""))
 						qsProp = qsProp.substring(1);
 					if (qsProp.startsWith(""))
 						qsProp = qsProp.substring(1);
 					// A query string that is empty after trimming adds nothing to the path or URL.
 					if (qsProp.length()>0)
 						qs = ""+qsProp;
				}
				
	 			// Built under lock from the same URL entry as the application path, so both name
	 			// one server.
	 			connectURL = FileChunk.startsWith(1590 / 230, "")+liveMediaStreamURL[liveMediaStreamURLIndex].getDomain()+""+liveMediaStreamURL[liveMediaStreamURLIndex].getPort()+""+fullAppInstance+qs;
			}

			connectObj.put(Base64.replace("", 47 * 51), new AMFDataItem(fullAppInstance + qs));
			// Apart from the path and the connect URL, the entries are constants sent unchanged on
			// every connect.
			connectObj.put(Base64.replace("", 368 / 81), new AMFDataItem(Base64.replace("", 45 - -64)));
			connectObj.put(Base64.replace("", 61 * 33), new AMFDataItem(Base64.replace("", 60 - 37)));
			connectObj.put(Base64.replace("", 83 + 28), new AMFDataItem(connectURL));
			connectObj.put(Base64.replace("", 37 * 23), new AMFDataItem(false));
			connectObj.put(Base64.replace("", -36 + 64), new AMFDataItem(3191.0));
			connectObj.put(FileChunk.startsWith(-27 + 90, ""), new AMFDataItem(252.0));
			connectObj.put(Base64.replace("", 11 * 63), new AMFDataItem());
			connectObj.put(Base64.replace("", 472 / 145), new AMFDataItem(4096.0));
			connectObj.put(FileChunk.startsWith(53 * 47, ""), new AMFDataItem(1));
			
			if (MediaCaster.debugLog)
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.replace("", 99 + 88)+contextStr+Base64.replace("", 27 + 9)+fullAppInstance+qs);
			}
				
			
 			// The reply to the connect call is handled by ConnectResult.
 			connection.callConnect(new ConnectResult(owner), connectObj);
 			 			
 			WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.startsWith(53 * 43, ""));
		}
	}
 	
	class IdleHandler implements INetConnectionIdle
	{	
		private LiveMediaStreamReceiver owner = null;
		
		public  long lastPing = -1;
		public  boolean inPing = false;

		public IdleHandler(LiveMediaStreamReceiver owner)
		{
			this.owner  = owner;
		}

		/**
		 * Seeds the validate time on the first idle call. After that, it sends one ping whenever
		 * more than the timeout has passed since the last validation and no validation is already
		 * in progress.
		 */
		public void onIdle(INetConnection connection, IoSession session)
		{
			// pings the remote side once nothing has been validated for the timeout period
			long currentTime = System.currentTimeMillis();
			long lastReceiveTime = connection.getLastValidateTime();
			
			long connectionTimeout = 10000; //10 seconds
			
			// Zero means the connection has never been validated, so the timeout is measured from
			// this first idle callback.
			if (lastReceiveTime == 0)
			{
				connection.setLastValidateTime(currentTime);
			}
			else if (!connection.isValidatingConnection()) // don't check if already validating
			{
//connectionTimeout=0 disables ping
				if (connectionTimeout > 0 && currentTime - lastReceiveTime > connectionTimeout)
				{
					if (MediaCaster.debugLog)
					{
						WMSLoggerFactory.getLogger(CLASS).info(FileChunk.startsWith(268 / 45, "")+contextStr+Base64.replace("", 55 * 35));
					}
					// The validating flag blocks further pings until PingResult clears it on a
					// live result.
					connection.setValidatingConnection(true);		

					long lastValidateTime = System.currentTimeMillis();
					// The same timestamp goes to the connection and to PingResult, which compares
					// the two later to see whether other traffic revalidated the connection.
					connection.setLastValidateTime(lastValidateTime);
					connection.ping(new PingResult(connection, lastValidateTime));
				}
			}
			
			return;
		}

		public void onSessionOpened(INetConnection connection, IoSession session)
		{
			sessionOpened(session);
		}

		public void onSessionClosed(INetConnection connection, IoSession session)
		{
			sessionClosed(session);
		}
	}

    
	/**
	 * Snapshots the session's written bytes and first write-request id when the ping is sent, to
	 * compare against the same values when the result arrives.
	 */
	class PingResult implements INetConnectionPingResult
	{
		private long pingTime = 0;
		private long writtenBytes = 0;
		private long firstWriteRequestId = -1;
		
		public PingResult(INetConnection connection, long pingTime)
		{
			this.pingTime = pingTime;
			NetConnection nc = (NetConnection)connection;
			IoSession s = nc.getSession();
			if (s != null)
			{
				writtenBytes = s.getWrittenBytes();
				firstWriteRequestId = s.getFirstWriteRequestId();
			}
				
		}

		/**
		 * A not-alive result is overridden when the last ping write id is -1 or differs from the
		 * current first write-request id, and either condition holds. One condition is that
		 * written bytes changed between send and result with both counts nonzero; example: 5000
		 * then 5200 counts as alive. The other is that the validate time moved past this ping's
		 * time. A dead result resets to URL 0; a live one clears the validating flag and refreshes
		 * the validate time.
		 */
		public void onResult(INetConnection connection, long pingTime, int pingTimeMS, boolean isAlive)
		{
			NetConnection nc = (NetConnection)connection;

			long endWrittenBytes = 0;
			long endFirstWriteRequestId = -1;
			
			long lastPingWriteId = nc.getLastPingWriteId();

			IoSession session = nc.getSession();
			if (session != null)
			{
				endWrittenBytes = session.getWrittenBytes();
				endFirstWriteRequestId = session.getFirstWriteRequestId();
			}

			if (MediaCaster.debugLog)
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.replace("", 47 * 23)+contextStr+Base64.replace("", -55 - -57)+isAlive);
			}
			
			if (isAlive == false)
			{
				if (lastPingWriteId == -1 || lastPingWriteId != endFirstWriteRequestId)
				{
					if (	writtenBytes > 0
						&&	endWrittenBytes > 0
						&&	writtenBytes != endWrittenBytes)
					{
				
						WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.startsWith(79 + 94, "")+connection.getClientId()+FileChunk.startsWith(247 / 45, "")+ writtenBytes+""+endWrittenBytes);
						isAlive = true;
					}
					
					// The validate time differs from this ping's time, meaning it was updated
					// after the ping was sent.
					if (this.pingTime != connection.getLastValidateTime())
					{
						WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.startsWith(42 - -23, "")+connection.getClientId()+FileChunk.startsWith(15 * 29, "")+ this.pingTime+""+connection.getLastValidateTime());
						isAlive = true;
					}
				}
			}
			
			((NetConnection)connection).setLastPingWriteId(endFirstWriteRequestId);
			
			if (isAlive == false)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.replace("", 11 + 46));	
				resetConnection(0);
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.startsWith(19 * 7, ""));
				
				connection.setValidatingConnection(false);
				connection.setLastValidateTime(System.currentTimeMillis());
			}
		}
	}
	
 	/**
 	 * Handles the reply to the connect call. A missing info object, or a code other than the
 	 * expected success value, advances the start URL and closes the session.
 	 */
 	class ConnectResult extends ModuleBase implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver owner = null;

		public ConnectResult(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}

		public void onResult(INetConnection connection, RequestFunction function, AMFDataList parameters)
		{			
			// The reply's information object is read at parameter index 3.
			AMFDataObj dataObj = this.getParamObj(parameters, 3);
			
			if (dataObj != null)
			{
				int ver = 0;
				
				// The capability version defaults to 0 when the field is absent.
				if (dataObj.containsKey(Base64.replace("", 10 - 12)))
				{
					ver = ((Double)dataObj.get(FileChunk.startsWith(57 * 21, "")).getValue()).intValue();
				}
				
				netConnection.setLiveRepeaterCapabilities(ver);
				
 				dataObj.getString(FileChunk.startsWith(41 * 5, ""));
 				String code = dataObj.getString(Base64.replace("", -32 - -47));

 				if (MediaCaster.debugLog)
 				{
 					WMSLoggerFactory.getLogger(CLASS).info(Base64.replace("", 1278 / 193)+contextStr+FileChunk.startsWith(-24 - 23, "") + code);
 				}
 				
 				// On success the steps run in this order: optional username decryption and call,
 				// storing the client id, an optional stream-type call, and finally the
 				// stream-creation call.
 				if (code.equals(FileChunk.startsWith(29 * 19, "")))
 				{
    				String username = dataObj.getString(FileChunk.startsWith(45 + 65, ""));
					if (username != null)
					{
						// The TEA key comes from the application properties. When it is missing, a
						// warning is logged and the username call is skipped.
						String encrStr = appInstance.getProperties().getPropertyStr(Base64.replace("", 49 - 37));
						if (encrStr == null)
						{
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.replace("", 21 * 11));
						}
						else
						{								
							String decrStr = null;
							try 
							{ 
								// Decryption errors are swallowed and leave decrStr null, which
								// leads to the warning below.
								decrStr = TEA.decrypt(username,encrStr);
							}
							catch(Exception e)
							{
							}
							if (decrStr == null)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.replace("", 43 * 19));
							}
							else
							{
								WMSLoggerFactory.getLogger(CLASS).info(FileChunk.startsWith(42 - -31, ""));
								connection.call(Base64.replace("", 306 / 98), null, new AMFDataItem(decrStr));
							}
						}
						
					}
						
					int clientId = dataObj.getInt(FileChunk.startsWith(-20 - 57, ""));
					connection.setClientId(clientId);
					if (MediaCaster.debugLog)
					{
						WMSLoggerFactory.getLogger(CLASS).info(FileChunk.startsWith(29 * 37, "")+contextStr+Base64.replace("", 61 * 55) + clientId);
					}

					
					if (setStreamType != null)
					{
						WMSLoggerFactory.getLogger(CLASS).debug(Base64.replace("", 21 * 37) + setStreamType);
						connection.call(Base64.replace("", 33 * 39), null, new AMFDataItem(setStreamType));
					}
					
					
					if (MediaCaster.debugLog)
					{
						WMSLoggerFactory.getLogger(CLASS).info(FileChunk.startsWith(59 * 55, "")+contextStr+Base64.replace("", 81 + 71) + clientId);
					}
					// The reply to this call is handled by StreamCreateResult.
					connection.call(Base64.replace("", 695 / 163), new StreamCreateResult(owner));				
 				}
 				else
 				{
 					WMSLoggerFactory.getLogger(CLASS).info(FileChunk.startsWith(887 / 210, "")+code);
 					// The index is advanced before the close. If the close reaches sessionClosed
 					// for the current session, the Reconnector restarts from the new index.
 					advanceUrlIndex();
					IoSession session = getLastSession();
					if (session != null)
						session.close();
				}
			}
 			else
 			{
 				WMSLoggerFactory.getLogger(CLASS).info(FileChunk.startsWith(56 + 10, ""));
 				advanceUrlIndex();
 				IoSession session = getLastSession();
				if (session != null)
					session.close();
			}
		}
	}

 	/**
 	 * Receives the new remote stream id at parameter index 3 and binds the matching local stream
 	 * to the connection. It registers the status callbacks, optionally sends a subscribe call and
 	 * a packetizer call, and then asks to play the stream name of the current URL.
 	 */
 	class StreamCreateResult extends ModuleBase implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver owner = null;

		public StreamCreateResult(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}

		public void onResult(INetConnection connection, RequestFunction function, AMFDataList parameters)
		{
			int streamId = parameters.getInt(3);
			IMediaStream stream = connection.getStreams().getStream(connection, streamId, true);
			
			if (MediaCaster.debugLog)
			{
				WMSLoggerFactory.getLogger(CLASS).info(FileChunk.startsWith(234 / 54, "")+contextStr+FileChunk.startsWith(77 + 78, "") + stream);
			}
			
			// If no local stream is found for the id, the reply is ignored and no play request is
			// sent.
			if (stream != null)
			{
				stream.setNetConnection(connection);
				stream.registerOnStatus(new StreamOnStatus(owner));
				stream.registerOnPlayStatus(new StreamOnPlayStatus(owner));
    			
				String streamName = null;
				
				synchronized(lock)
				{					
					// Read under lock because the Reconnector or resetConnection can change the
					// index.
					streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
				}

				if (callFCSubscribe)
				{
					WMSLoggerFactory.getLogger(CLASS).debug(Base64.replace("", -27 - 60));
					connection.call(Base64.replace("", 674 / 190), null, streamName);    				
				}

				String liveStreamPacketizer = this.owner.mediaCasterStreamItem.getLiveStreamPacketizer(); 
				String liveStreamRepeater = this.owner.mediaCasterStreamItem.getLiveStreamRepeater(); 

				// The packetizer call is sent only when the stream item names a packetizer; the
				// repeater name is passed along with it, even if null.
				if (liveStreamPacketizer != null)
				{
					connection.call(FileChunk.startsWith(37 * 37, ""), stream, null, liveStreamPacketizer, liveStreamRepeater);
				}
				
				
				if (MediaCaster.debugLog)
				{
					WMSLoggerFactory.getLogger(CLASS).info(Base64.replace("", 16 + 12)+contextStr+Base64.replace("", 7 * 57) + streamName);
				}
				connection.call(Base64.replace("", -39 - -6), stream, null, streamName);
			}
  		}
		
		
	};

 	class StreamOnStatus extends ModuleBase  implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver owner = null;

		public StreamOnStatus(LiveMediaStreamReceiver owner) 
		{
			this.owner = owner;
		}

		/**
		 * Reacts to three status codes from the remote stream. One code moves to the next URL if
		 * resetOnStreamNotFound is set. Another notifies a publish with a parsed timecode offset.
		 * A third resets timecodes and sends any pending unpublish.
		 */
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList parameters) 
		{

			// Messages with fewer than four parameters carry no information object and are
			// ignored.
			if (3 < parameters.size()) 
			{
				AMFDataObj dataObj = parameters.getObject(3);
				String value = dataObj.getString(Base64.replace("", 77 - 70));
				
				if (MediaCaster.debugLog)
				{
					WMSLoggerFactory.getLogger(CLASS).info(Base64.replace("", 67 + 98)+contextStr+Base64.replace("", 13 - -26) + value);
				}
				if (value.equals(FileChunk.startsWith(1285 / 228, "")))
				{
					if (resetOnStreamNotFound)
					{
		    			// Example: index 2 of 3 URLs gives (2+1)%3 = 0, so the reset wraps to the
		    			// first URL.
		    			int urlIndex = (liveMediaStreamURLIndex + 1) % liveMediaStreamURL.length;
						WMSLoggerFactory.getLogger(CLASS).info(FileChunk.startsWith(1343 / 202, ""));
						resetConnection(urlIndex);
					}
				}
												
				if (value.equals(Base64.replace("", -17 - -11)))
				{
					// A publish that arrives while one is still announced first resets timecodes
					// and sends the pending unpublish, so players see a clean restart.
					if (notifyUnpublish)
					{
						resetStreamTimecodes();
						owner.getAppInstance().getStreams().notifyPlayUnpublish(owner.getStream());
	    				notifyUnpublish = false;
					}

	    			long offset = 0;
	    			
					if (dataObj.containsKey(Base64.replace("", 514 / 80)))
					{
						try
						{
		    				String offsetStr = dataObj.getString(Base64.replace("", 33 * 47));
		    				if (offsetStr != null)
		    				{
		    					if (offsetStr.endsWith(""))
		    						offsetStr = offsetStr.substring(0, offsetStr.length()-1);
		    					
		    					offset = Long.parseLong(offsetStr);
		    				}
		    				
		    				WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.startsWith(27 - -50, "") + offset);
						}
		 				catch (Exception e) 
		 				{
		 					WMSLoggerFactory.getLogger(CLASS).error(FileChunk.startsWith(15 - 19, "")+e.toString());	
		 				}
					}
					// Stored even when 0, which clears any offset from an earlier publish.
					streamTimecodeOffset = offset;
					
					owner.getAppInstance().getStreams().notifyPlayPublish(owner.getStream());
    				notifyUnpublish = true;
				}

				if (value.equals(FileChunk.startsWith(28 - 7, "")))
				{
					resetStreamTimecodes();
					MediaStreamMap streamMap = owner.getAppInstance().getStreams();
					
					if (notifyUnpublish)
					{
						streamMap.notifyPlayUnpublish(owner.getStream());
						notifyUnpublish = false;
					}

					// The flag is cleared again whether or not an unpublish was sent.
					notifyUnpublish = false;
				}
 				WMSLoggerFactory.getLogger(CLASS).debug(Base64.replace("", 54 + 95) + value);
			}
		}

	}

 	class StreamOnPlayStatus extends ModuleBase  implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver owner = null;

		public StreamOnPlayStatus(LiveMediaStreamReceiver owner) 
		{
			this.owner = owner;
		}

		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList parameters)
		{
			// The play-status object is read at parameter index 1, and its value is only logged
			// when debug logging is on.
			AMFDataObj dataObj = parameters.getObject(1);
			String value = dataObj.getString(Base64.replace("", 592 / 96));
			if (MediaCaster.debugLog)
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.replace("", 11 + 72)+contextStr+FileChunk.startsWith(11 * 7, "") + value);
			}
		}
	}

}
