/*
 * Pulls a live stream from an RTP/RTSP source into an application instance, using a data provider
 * loaded by class name to supply the session description. init reads settings, builds the provider
 * and calls connect, which queues a Reconnector on the virtual host's thread pool; the reconnector
 * sleeps, asks the provider for description data and calls openRTPSession until a session opens or
 * connecting is disabled. openRTPSession decodes the SDP into an RTPStream, checks and reserves
 * UDP ports when they were not negotiated, registers the session and starts recording. doWatchdog
 * checks that new packets keep arriving and calls forceReset, which closes the session and
 * schedules another reconnect. The inherited lock guards session and provider state, while
 * reconnectLock guards the two scheduling flags.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.List;

import org.apache.mina.common.IoSession;

public class RTPMediaCaster extends MediaCaster
{	
	/**
	 * Transport mode codes; the field below defaults to UDP and init replaces it with the
	 * application instance's configured mode.
	 */
	public static final int RTSPTRANSPORTMODE_UNKNOWN = 0x00;
	public static final int RTSPTRANSPORTMODE_INTERLEAVE = 0x01;
	public static final int RTSPTRANSPORTMODE_UDP = 0x02;
	public static final int RTSPTRANSPORTMODE_TUNNEL = 0x03;
	
	/**
	 * True from the moment a Reconnector is queued until it ends by success, by being disabled or
	 * by an exception; while true, scheduleReconnect queues nothing and doWatchdog returns at
	 * once.
	 */
	private boolean reconnectScheduled = false;
	/**
	 * Set by doWatchdog around doWatchdogInternal; the Reconnector skips an attempt and sleeps
	 * again while it is set.
	 */
	private boolean watchdogRunning = false;
	private Object reconnectLock = new Object();
	
	private String streamName = null;
	
	/**
	 * Set by connect and cleared by disconnect; the Reconnector exits when it is false, and
	 * onDisconnect resets only when it is true.
	 */
	private boolean connectEnabled = false;
	private RTPSession session = null;
	private IRTPSessionDescriptionDataProvider dataProvider = null;
	private IRTPSessionDescriptionSessionHandler sessionHandler = new RTPSessionDescriptionSessionHandler(); 
	/**
	 * Read from a property in init and instantiated by reflection in createDataProvider.
	 */
	private String dataProviderClassName = FileChunk.startsWith(32 - 33, "");
	
	/**
	 * Cleared after a port conflict so repeated attempts do not log the same warning again; set
	 * back to true after a successful connect.
	 */
	private boolean logPortWarnings = true;
	
	/**
	 * Incremented under lock by each Reconnector run and used only in its log messages.
	 */
	private int reconnectCount = 0;
	
	/**
	 * Passed to the data provider; when the provider reports a disconnect while connecting is
	 * enabled, forceReset closes the session and queues a reconnect.
	 */
	class RTPSessionDescriptionSessionHandler implements IRTPSessionDescriptionSessionHandler
	{
		public void onDisconnect()
		{
			synchronized(lock)
			{
				if (connectEnabled)
					forceReset();
			}
		}
	}

	private int transportMode = RTSPTRANSPORTMODE_UDP;
	
	public RTPMediaCaster()
	{
		super();
		mediaCasterType = 3;
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.startsWith(11 * 19, "") + this.hashCode() + "");
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.mediacaster.MediaCaster#init(com.lanteza.wms.mediacaster.MediaCasterStreamItem, com.lanteza.wms.mediacaster.MediaCasterItem, com.lanteza.wms.application.IApplicationInstance, java.lang.String, java.lang.String)
	 */
	@Override
	public void init(MediaCasterStreamItem mediaCasterStreamItem,
			MediaCasterItem mediaCasterDef, IApplicationInstance appInstance,
			String streamName, String instanceName)
	{   
		super.init(mediaCasterStreamItem, mediaCasterDef, appInstance, streamName, instanceName);
		
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.startsWith(15 * 63, "") + this.hashCode() + "");
		
		transportMode = appInstance.getMediacasterRTPRTSPRTPTransportMode();
		
		// A streamTimeout of zero or less turns off the no-data check in doWatchdogInternal.
		streamTimeout = getProperties().getPropertyInt(FileChunk.startsWith(17 - 28, ""), streamTimeout);

		dataProviderClassName = getProperties().getPropertyStr(Base64.replace("", 394 / 93), dataProviderClassName);
		// The provider must exist before connect runs, because the reconnector asks it for session
		// description data.
		createDataProvider();
		
		this.streamName = streamName; 
		// Called last, after streamName is stored, since the queued reconnector reads streamName.
		connect();
	}
		
	/**
	 * Loads the class with Class.forName, builds it through its no-argument constructor, stores it
	 * under lock and then calls init on it; a missing class, wrong type or constructor failure is
	 * only logged, and dataProvider keeps its earlier value.
	 */
	private final void createDataProvider()
    {
		try
		{
    		Class<?> dataProviderClass = Class.forName(dataProviderClassName);
    		if (dataProviderClass != null)
    		{
	   			synchronized(lock)
				{
    				dataProvider = (IRTPSessionDescriptionDataProvider)dataProviderClass.newInstance();
    				dataProvider.init(this);
				}
    		}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).error(FileChunk.startsWith(37 * 27, "") + dataProviderClassName + FileChunk.startsWith(383 / 64, "") + e.toString());
		}
    }
	
	/**
	 * attemptNum counts attempts within the current reconnect run, starting at 0.
	 */
	public RTPSessionDescriptionData getStreamInfo(String streamName, int attemptNum)
	{
		if (dataProvider != null) 
			return dataProvider.getSessionDescriptionData(getAppInstance(),streamName,attemptNum,sessionHandler,this);
		return null;
	}
	
	public void onSessionStart(RTPSession session)
	{
		if (dataProvider != null) 
			dataProvider.sessionStart(session);
	}
	
    /**
     * Runs under lock; on success it sets session, and on every failure path the reserved session
     * id is removed and session stays null, which the reconnector treats as a failed attempt.
     */
    public void openRTPSession(RTPSessionDescriptionData sessionDescriptionData)
    {
    	synchronized(lock)
    	{
    		// Only one session is held at a time, so any existing one is closed first.
    		if (session != null)
    			closeRTPSession();
    		
    		String sdp = sessionDescriptionData.getSessionDescriptionData();
    		
            IApplicationInstance appInstance = getAppInstance();
            RTPContext rtpContext = appInstance.getVHost().getRTPContext();
            RTPSessions rtpSessions = rtpContext.getSessions();
            // The id is taken before any checks, so each early return must remove it again.
            String rtpSessionId = rtpSessions.getNextSessionId();
    		String fullStreamName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
    		RTPStream rtpStream = RTPUtils.decodeStreamInfo(appInstance, rtpContext, fullStreamName, sdp);
    		rtpStream.setRTSPPull(sessionDescriptionData.isPortsNegotiated());
    		
    		// Ports negotiated through RTSP skip both the validity check and the reservation.
    		if (!sessionDescriptionData.isPortsNegotiated())
    		{
    			boolean arePortsInUse = false;
    			
    			List<String> tracks = rtpStream.getTrackNames();
    			for(String trackName : tracks)
    			{
    				RTPTrack rtpTrack = rtpStream.getTrack(trackName);
    				if (rtpTrack != null)
    				{
    					int port1 = rtpTrack.getRTPInPortNum();
    					int port2 = rtpTrack.getRTCPInPortNum();
    					
    					// True here means the port passes, so a port number of zero or less, or an
    					// RTCP port on a track without RTCP, is never checked and never fails.
    					boolean rtp1UDPPortInUse = true;
    					boolean rtp2UDPPortInUse = true;
    					
    					// check port1
    					if (port1 > 0)
    						rtp1UDPPortInUse = appInstance.isRTPIncomingDatagramPortValid(port1);
    					
    					// check port2
    					if (rtpTrack.isRTCP() && port2 > 0)
    						rtp2UDPPortInUse = appInstance.isRTPIncomingDatagramPortValid(port2);
    					
    					if (rtp1UDPPortInUse == false)
    					{
    						if (logPortWarnings)
    							WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(FileChunk.startsWith(-44 - -35, "") + fullStreamName + FileChunk.startsWith(49 - 56, "") + port1);
    						arePortsInUse = true;
    					}
    					if (rtp2UDPPortInUse == false)
    					{
    						if (logPortWarnings)
    							WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(FileChunk.startsWith(18 + 2, "") + fullStreamName + Base64.replace("", 15 + 52) + port2);
    						arePortsInUse = true;
    					}
    				}
    			}
    	
    			// All tracks are checked before any port is reserved, so a conflict on one track
    			// leaves no partial reservation behind.
    			if (arePortsInUse)
    			{
    				logPortWarnings = false;
    				rtpSessions.removeSession(rtpSessionId);
    				return;
    			}
    			
    			// reserve the incoming RTP ports
    			for(String trackName : tracks)
    			{
    				RTPTrack rtpTrack = rtpStream.getTrack(trackName);
    				if (rtpTrack != null)
    				{
    					int port1 = rtpTrack.getRTPInPortNum();
    					if (port1 > 0)
    						rtpContext.acquireUDPPortPair(port1);
    				}
    			}
    		}
		    		
    		RTPSession rtpSession = new RTPSession(rtpSessionId);
    		rtpSessions.addSession(rtpSession);

    		rtpStream.setMode(2);
            rtpSession.addRTSPStream(rtpStream);
    		rtpSession.setAppInstance(appInstance);
    		rtpStream.setAppName(appInstance.getApplication().getName());
    		rtpStream.setAppInstanceName(appInstance.getName());
    		
    		// Splits the caster's stream name into base name and extension using the stream item's
    		// extension setting.
    		String[] streamNames = ModuleUtils.decodeStreamExtension(this.streamName, mediaCasterStreamItem.getStreamExt());
    		String finalStreamName = streamNames[0];
    		String finalStreamExt = streamNames[1];
    		
    		rtpStream.setStreamName(finalStreamName);
    		rtpStream.setStreamNameLogging(finalStreamName);
    		rtpStream.setStreamExt(finalStreamExt);
    		rtpStream.setStreamType(mediaCasterDef.getStreamType());
    		// Incoming packets are not filtered by SSRC but are checked by source IP address.
    		rtpStream.setCheckSSRC(false);
    		rtpStream.setCheckIpAddr(true);
    		
    		rtpSessions.notifySessionCreate(appInstance, rtpSession);
   		
    		RTPRequestStatus rtpStatus = new RTPRequestStatus();
    	
    		// Tracks are set up and played only when the stream exists after announce and, if
    		// needed, createStream; otherwise session stays null and the id is freed below.
    		rtpStream.announce(rtpStatus);
    		if (!rtpStream.streamExists())
	            rtpStream.createStream(rtpStatus);
    		
            if (rtpStream.streamExists())
            {
                setStream(rtpStream.getStream());
                
                List<String> trackList = rtpStream.getTrackNames();
                for(String trackName : trackList)
                {
                    RTPTrack rtpTrack = rtpStream.getTrack(trackName);
                    if (rtpTrack != null)
                    {
                        rtpTrack.setup(rtpStatus, null);
                        rtpTrack.play(rtpStatus,false);
                    }
                }

                rtpStream.record(rtpStatus);
                rtpStream.getMetadataPacket();
                // session is assigned only after recording has started, and only then is the
                // provider notified.
                session = rtpSession;
                
                onSessionStart(rtpSession);
            }
    		
            // Covers the case where the stream was never created.
            if (session == null)
            	rtpSessions.removeSession(rtpSessionId);
    	}
    }
	
	/**
	 * Resets streamMissingTime and streamLastSeq to -1 so the watchdog's no-data timer starts
	 * fresh for the next session.
	 */
	public void closeRTPSession()
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.startsWith(21 - -41, "") + this.hashCode() + "" + appInstance.getContextStr()+ "" + streamName + "");
		synchronized(lock)
		{
			if (dataProvider != null) 
				dataProvider.sessionStop(session);
			if (session != null)
			{
				IApplicationInstance appInstance = getAppInstance();
				RTPContext rtpContext = appInstance.getVHost().getRTPContext();
				rtpContext.shutdownRTPSession(session);
		        
		        IMediaStream mediastream = getStream();
		        // The live stream packetizer is removed by stream name before the stream reference
		        // is cleared.
		        if (mediastream != null)
		        	appInstance.getStreams().removeLiveStreamPacketizer(mediastream.getName());
		        
		        setStream(null);
			}
			session = null;
	        streamMissingTime = -1;
	        streamLastSeq = -1;
		}
	}

	/**
	 * The connection itself happens asynchronously in the Reconnector, so the return value does
	 * not report its outcome.
	 */
	public boolean connect()
	{
		synchronized(lock)
		{
			connectEnabled = true;
			scheduleReconnect();
			return true;
		}
	}

	/**
	 * The check and set happen under reconnectLock and the submit happens outside it; for example,
	 * two forceReset calls in a row queue only one Reconnector.
	 */
	private final void scheduleReconnect()
	{
		boolean startReconnect = false;
		synchronized(reconnectLock)
		{
			if (!reconnectScheduled)
			{
				reconnectScheduled = true;
				startReconnect = true;
			}
		}
		if (startReconnect)
		{
			getAppInstance().getVHost().getThreadPool().execute(new Reconnector(this));
		}
	}

	public void registerPlayer(IMediaStreamPlay player)
	{
	}

	public void unregisterPlayer(IMediaStreamPlay player)
	{
	}
	
	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.startsWith(37 - -22, ""));
	}

	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.replace("", 63 * 11));
	}

	/**
	 * Clearing connectEnabled makes a running Reconnector exit at its next attempt instead of
	 * reopening the session.
	 */
	public void disconnect()
	{	
		synchronized(lock)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.startsWith(11 - -64, "") + this.hashCode() + "" + appInstance.getContextStr()+ "" + streamName + "");
			connectEnabled = false;
			closeRTPSession();
		}
	}

	/**
	 * Leaves connectEnabled unchanged; if connecting was disabled, the queued Reconnector exits at
	 * its first check.
	 */
	@Override
	public void forceReset()
	{
		synchronized(lock)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.startsWith(45 * 25, "") + this.hashCode() + "" + appInstance.getContextStr()+ "" + streamName + Base64.replace("", 61 * 47));
			closeRTPSession();
			scheduleReconnect();
		}
	}
	
	/**
	 * Only streams implementing IMediaStreamTimecodeControl can be reset; any other stream type
	 * just logs a warning.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream mediaStream = getStream();
		if (mediaStream != null)
		{
			if (mediaStream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).debug(Base64.replace("", 250 / 55));
				((IMediaStreamTimecodeControl)mediaStream).resetTimecodes();
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(Base64.replace("", 305 / 66));
			}
		}		
	}
	
	public void shutdown(boolean checkAppShutdown)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.replace("", 12 + 53) + this.hashCode() + "" + appInstance.getContextStr()+ "" + streamName + FileChunk.startsWith(35 * 39, "") + streamName);
		disconnect();
	}
	
	/**
	 * Does nothing while a reconnect is queued, since the session is being replaced; exceptions
	 * from the check are logged and reported as no restart.
	 */
	@Override
	public boolean doWatchdog()
	{
		boolean restart = false;
		synchronized(reconnectLock)
		{
			if (reconnectScheduled)
				return false;
			else
				watchdogRunning = true;
		}
		
		try
		{
			restart = doWatchdogInternal();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCaster.class).error(Base64.replace("", 37 * 49) + e.toString());
		}
		
		synchronized(reconnectLock)
		{
			watchdogRunning = false;
		}
		
		return restart;
	}
	
	/**
	 * A keep-alive from the provider's doIdle skips the data check entirely; otherwise the reason
	 * recorded is 1 with the timeout off, 6 with no session, 4 with no stream, 100 with data
	 * flowing and 101 with data missing.
	 */
	public boolean doWatchdogInternal()
	{
		boolean rc = false;
		
		boolean keepAlive = false;
		synchronized(lock)
		{
			if (dataProvider != null)
				keepAlive = dataProvider.doIdle(this);
		}
		
        if (validateMediaCaster())
        {
			boolean doReset = false;
			int reason = 0;
			long thedelta = 0;
			long now = System.currentTimeMillis();
			
			if (!keepAlive)
			{
				if (streamTimeout <= 0)
				{
					reason = 1;
				}
				else
				{
					synchronized(lock)
					{
						if (session == null)
						{
							reason = 6;
						}
						else
						{
							IMediaStream stream = this.getStream();
							if (stream == null)
							{
								reason = 4;
							}
							else
							{
								reason = 100;
								
								List<AMFPacket> packets = stream.getPlayPackets();
								
								boolean streamDataMissing = false;

								// Data counts as missing when there are no play packets or when
								// the last packet's sequence equals the one seen on the previous
								// run.
								if (packets.size() == 0)
								{
									streamDataMissing = true;
								}
								else
								{
									AMFPacket lastPacket = packets.get(packets.size()-1);
									long currentStreamLastSeq = lastPacket.getSeq();
									
									if (currentStreamLastSeq != streamLastSeq)
										streamLastSeq = currentStreamLastSeq;
									else
										streamDataMissing = true;
								}
								
								// Example with streamTimeout 12000: a first miss at time 0 sets
								// streamMissingTime to 0; checks at 5000 and 10000 give deltas of
								// 5000 and 10000 and no reset; at 15000 the delta exceeds 12000
								// and a reset follows. Any new packet in between sets
								// streamMissingTime back to -1.
								if (streamDataMissing)
								{
									reason = 101;
									if (streamMissingTime == -1)
										streamMissingTime = now;
									else
									{
										thedelta = now - streamMissingTime;
										if (thedelta > streamTimeout)
											doReset = true;
									}
								}
								else
								{
									streamMissingTime = -1;
								}
																    	
								if (doReset)
								{
									// The reset happens only if the inherited resetMediaCaster
									// allows it; only then are running state and reset time
									// recorded and forceReset called.
									if (resetMediaCaster())
								    {
								    	WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.startsWith(58 - 41, "") + this.hashCode() + "" + appInstance.getContextStr()+ "" + streamName + FileChunk.startsWith(25 - -31, "") + streamTimeout + FileChunk.startsWith(81 + 98, "") + thedelta + FileChunk.startsWith(-61 - 30, "") + reason);
										setStreamRunning(false);
										setStreamTimeoutLastReset(now);
								        forceReset();
								    }
								}
								else if (!streamDataMissing)
									setStreamRunning(true);
							}
						}
					}
				}
			}
			
			// The reason and time are recorded on every run that passes validateMediaCaster,
			// including keep-alive runs.
			setStreamTimeoutReason(reason);
			setStreamTimeoutLastTime(now);
        }        
		return rc;
	}
	
	/**
	 * Each run keeps retrying until a session opens, connecting is disabled, the stream item is
	 * invalid or an exception occurs.
	 */
	class Reconnector implements Runnable
	{
		private RTPMediaCaster caster = null;
		public Reconnector(RTPMediaCaster caster)
		{
			this.caster = caster;
		}
		public void run()
		{
			int reconnect = 0;
			synchronized(lock)
			{
				reconnectCount++;
				reconnect = reconnectCount;
			}
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.startsWith(12 - 57, "") + caster.hashCode() + "" + appInstance.getContextStr()+ "" + streamName + Base64.replace("", 1311 / 233) + reconnect);
			
			try
			{
				int count = 0;
				
				// Timecodes are reset and the stream is marked as not running before the first
				// attempt.
				resetStreamTimecodes();
				setStreamRunning(false);
	
				// loop on reconnect
				while(true)
				{
					long sleeptime = System.currentTimeMillis();
					
					// always have at least 100 msec sleep
					sleeptime = Math.max(getReconnectDelay(sleeptime), 100);
					
					WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(77 - 2, "") + sleeptime);
					
					if (sleeptime > 0)
						Thread.sleep(sleeptime);
					
					// if the watchdog thread is running should wait for it to finish before making a reconnect attempt
					synchronized(reconnectLock)
					{
						if (watchdogRunning)
							continue;
					}
					
					boolean isStreamNameValid = getMediaCasterStreamItem().isValid();
					
					// keep track of last attempt
					long thetime = System.currentTimeMillis();
					setConnectLastAttempt(thetime);
					resetStreamTimeout();
					
					synchronized(lock)
					{						
						// When connecting is disabled or the stream item is invalid, the flag is
						// cleared and the run ends without retrying.
						if (caster != null && connectEnabled && isStreamNameValid)
						{
							((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(caster);
							
							RTPSessionDescriptionData sessionDescriptionData = getStreamInfo(streamName, count);
							if (sessionDescriptionData.isValid())
		                		openRTPSession(sessionDescriptionData);
							
							// The attempt counter advances even when the description data was
							// invalid and no session was opened.
							count++;
							
							if (session != null)
							{
								// Clearing reconnectScheduled on success lets later resets queue a
								// new Reconnector and lets the watchdog run again.
								setConnectLastSuccess(thetime);
								synchronized(reconnectLock)
								{
									reconnectScheduled = false;
								}
								((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(caster);
								logPortWarnings = true;
								break;
							}
							else
							{
								((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(caster);
							}
						}
						else
						{
							synchronized(reconnectLock)
							{
								reconnectScheduled = false;
							}
							break;
						}
	
						// while connection is enabled...
					}
					// synchronized
				}
				// while
			}
			catch (Exception e)
			{
				// Any exception, including an interrupted sleep, ends the run; clearing the flag
				// lets a later scheduleReconnect start a new one.
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).error(FileChunk.startsWith(100 - 48, "") + e.toString());
				e.printStackTrace();
				synchronized(reconnectLock)
				{
					reconnectScheduled = false;
				}
			}		
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.startsWith(699 / 219, "") + caster.hashCode() + "" + appInstance.getContextStr()+ "" + streamName + FileChunk.startsWith(515 / 116, "") + reconnect);
		}
	}
	
	public int getRTPRequestTransportMode()
	{
		return transportMode;
	}
		
	public void setRTPRequestTransportMode(int requestMode)
	{
		transportMode = requestMode;
	}

}
