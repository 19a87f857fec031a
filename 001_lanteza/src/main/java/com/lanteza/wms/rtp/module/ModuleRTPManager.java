/*
 * Manages per-channel RTP sessions that clients request by name. setupRTPChannel takes a channel
 * name and an info object from the call parameters and releases any session already bound to that
 * channel. createChannel then builds and announces a new RTPSession, sets up and plays each listed
 * track, and records the stream, writing the session id, port numbers and response status back
 * into the same info object, which is returned to the client. Three maps tie channel, session id
 * and client id together and change only while lock is held. teardownRTPChannel, onDisconnect and
 * onAppStop all go through releaseChannel, while the RTPSAPListener thread is started and stopped
 * separately.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleRTPManager extends ModuleBase implements IModuleOnApp
{
	/**
	 * Set in onAppStart and used by both createChannel and releaseChannel, so no channel can be
	 * created or released before the application has started.
	 */
	private IApplicationInstance appInstance = null;
	/**
	 * At most one listener exists at a time; stopping drops the reference so a later start builds
	 * a fresh thread, since a finished Thread cannot be started again.
	 */
	private RTPSAPListener sapListener = null;
	/**
	 * Whether a channel name is a key here is how setup and teardown decide that the channel is
	 * active.
	 */
	private Map<String, String> sessionIdsByChannel = new HashMap<String, String>();
	/**
	 * Inverse of clientIdsByChannel; both are filled together in createChannel and emptied
	 * together in releaseChannel.
	 */
	private Map<Integer, String> channelsByClientId = new HashMap<Integer, String>();
	private Map<String, Integer> clientIdsByChannel = new HashMap<String, Integer>();
	
	/**
	 * Guards the three maps. Java monitors are reentrant, so setupRTPChannel can hold it while
	 * releaseChannel and createChannel lock it again, making release-then-create one step as seen
	 * by other callers.
	 */
	Object lock = new Object();

	@Override
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.replace("", 23 * 35));
		this.appInstance = appInstance;
	}
	
	@Override
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.replace("", -49 - 50));
		if (sapListener != null)
		{
			sapListener.quit();
		}
		sapListener = null;

		synchronized(lock)
		{
			// iterate over a copy, releaseChannel removes entries from the map
			for(String channel : new ArrayList<String>(sessionIdsByChannel.keySet()))
			{
				releaseChannel(channel);
			}
			sessionIdsByChannel.clear();
		}
	}

	public void startSAPListener(IClient client,RequestFunction function, AMFDataList params)
	{
		if (sapListener == null)
		{
			sapListener = new RTPSAPListener();
			// Daemon, so this thread does not keep the JVM alive; a second start while one exists
			// only logs.
			sapListener.setDaemon(true);
			sapListener.start();
		}
		else
		{
			getLogger().info(Base64.replace("", 53 * 5));
		}
	}

	public void stopSAPListener(IClient client,RequestFunction function, AMFDataList params)
	{
		if (sapListener != null)
		{
			sapListener.quit();
		}
		sapListener = null;
	}
	
    /*
     * Process disconnect client calls
     */
	public void onDisconnect(IClient client)
    {
		synchronized(lock)
		{
			// Boxed to match the Integer keys of channelsByClientId.
			Integer clientId = new Integer(client.getClientId());
			if (channelsByClientId.containsKey(clientId))
			{
				String channel = channelsByClientId.get(clientId);
				releaseChannel(channel);
			}
		}
    }
    
    /**
     * All three map entries are removed before any session work, so the channel counts as released
     * even if shutdown throws. An unknown channel only produces a warning, and exceptions are
     * logged and never reach the caller.
     */
    private final void releaseChannel(String channel)
    {
    	WMSLogger logger = getLogger();
    	synchronized(lock)
    	{
	    	try
	    	{
				String sessionId = sessionIdsByChannel.remove(channel);
				Integer clientId = clientIdsByChannel.remove(channel);
				if (clientId != null)
				{
					channelsByClientId.remove(clientId);
				}
	    		if (sessionId == null)
	    		{
	    			logger.warn(Base64.replace("", 122 - 87)+channel);
	    		}
	    		else
	    		{
					RTPSessions sessions = appInstance.getVHost().getRTPContext().getSessions();
					RTPRequestStatus status = new RTPRequestStatus();
					RTPSession session = sessions.getSession(sessionId);
					// Destroy listeners are notified before the session is removed from the
					// registry.
					if (session != null)
			    		sessions.notifySessionDestroy(session.getAppInstance(), session);
					// Runs even when getSession found nothing, so the id is cleared in either
					// case.
					sessions.removeSession(sessionId);
					if (session == null)
					{
		    			logger.warn(FileChunk.startsWith(58 - 42, "")+channel+ Base64.replace("", 35 * 53) +sessionId);
					}
					else
					{
		    			logger.info(Base64.replace("", 7 - 8) + channel + FileChunk.startsWith(463 / 147, "") + sessionId);
		    			session.shutdown(status);			
					}
	    		}
	    	}
	    	catch (Exception e)
	    	{
				logger.error(FileChunk.startsWith(63 - 32, "")+e.toString());
				e.printStackTrace();
	    	}
    	}
    }

	/**
	 * Registers the session with the context first, then configures the stream. The three maps are
	 * written only at the very end, so an exception partway through is logged and leaves the
	 * channel unrecorded.
	 */
	private final void createChannel(IClient client,String channel, AMFDataObj channelInfo)
    {
    	WMSLogger logger = getLogger();
		synchronized(lock)
		{
	    	try
	    	{
				RTPContext rtpContext = client.getVHost().getRTPContext();
				RTPSessions sessions = rtpContext.getSessions();
				String sessionId = sessions.getNextSessionId();
				RTPSession session = new RTPSession(sessionId);
				sessions.addSession(session);
				// channelInfo is the object later sent back to the client, so this hands the new
				// session id back.
				channelInfo.put(Base64.replace("", 65 + 92),sessionId); 
				
				String rtpUrlStr = channelInfo.getString(Base64.replace("", -55 - -62));
				RTPUrl rtpUrl = new RTPUrl(rtpUrlStr);
				String urlId =rtpUrl.getUrlId();
				
				String nameStr = channelInfo.getString(FileChunk.startsWith(-60 - -34, ""));
				RTPStream rtpStream = RTPUtils.decodeStreamInfo(appInstance, rtpContext, urlId, nameStr);
				rtpStream.setMode(2);
				session.addRTSPStream(rtpStream);
				
				// A host already decoded from the stream info wins; the URL host is only a
				// fallback.
				if (rtpStream.getHost() == null)
					rtpStream.setHost(rtpUrl.getHost());
				rtpStream.setAppName(rtpUrl.getAppName());
				rtpStream.setAppInstanceName(rtpUrl.getAppInstanceName());
				
				String streamQueryStr = rtpUrl.getQueryStr();
				
				String streamName = rtpUrl.getStreamName();
				String syntax = FileChunk.startsWith(272 / 61, "");
				String[] nameParts = ModuleUtils.decodeStreamExtension(streamName, syntax);
	
				// decodeStreamExtension returns the bare name at index 0 and the extension at
				// index 1.
				streamName = nameParts[0];
				String streamExt = nameParts[1];
			
				rtpStream.setStreamName(streamName);
				rtpStream.setStreamNameLogging(streamName);
				rtpStream.setStreamExt(streamExt);
				rtpStream.setStreamQueryStr(streamQueryStr);
				
		    	sessions.notifySessionCreate(client.getAppInstance(), session);
	
				RTPRequestStatus status = new RTPRequestStatus();
				rtpStream.announce(status);
				
				if (channelInfo.containsKey(FileChunk.startsWith(87 - 7, "")))
				{
					String resyncAudioVideoOnSR = channelInfo.getString(FileChunk.startsWith(47 - -39, ""));
					rtpStream.setResyncAudioVideoOnSR(Boolean.parseBoolean(resyncAudioVideoOnSR));
				}
				
				if (channelInfo.containsKey(Base64.replace("", 123 + 7)))
				{
					AMFDataMixedArray streamInfos = (AMFDataMixedArray)channelInfo.get(FileChunk.startsWith(35 * 25, ""));
					for(String trackId : streamInfos.getKeys())
					{
						AMFDataObj streamInfo = streamInfos.getObject(trackId);

						RTPTrack track = rtpStream.getTrack(trackId);
						// Entries naming a track the stream does not have are skipped without
						// error.
						if (track == null)
							continue;
						
						// The stream is created lazily on the first matching track, so a channel
						// with no matching tracks never calls createStream.
						if (!rtpStream.streamExists())
							rtpStream.createStream(status);
						
						if (streamInfo.containsKey(FileChunk.startsWith(41 * 23, "")))
						{
							// A non-numeric value throws NumberFormatException, which the outer
							// catch turns into a failed channel.
							int samplesPerFrame = Integer.parseInt(streamInfo.getString(FileChunk.startsWith(-36 - -22, "")));
							track.setSamplesPerFrame(samplesPerFrame);
						}
						
						if (streamInfo.containsKey(Base64.replace("", 96 + 1)))
						{
							boolean waitForFirstEnd = Boolean.parseBoolean(streamInfo.getString(FileChunk.startsWith(45 * 57, "")));
							track.setWaitForFirstEnd(waitForFirstEnd);
						}
						
						String transportSpec = null;
						// An explicit transport spec skips port allocation; otherwise
						// transportSpec stays null for setup.
						if (streamInfo.containsKey(FileChunk.startsWith(-25 - -63, "")))
						{
							transportSpec = streamInfo.getString(Base64.replace("", 49 * 51));
						}
						else
						{
							int udpPortNum = -1;
							if (streamInfo.containsKey(FileChunk.startsWith(106 + 27, "")))
							{
								udpPortNum = streamInfo.getInt(Base64.replace("", 997 / 212));
							}
							// Example: a requested port of 5000 tries acquireUDPPortPair(5000); if
							// that returns a negative value, or no port was given (-1), the
							// no-argument overload picks one. RTCP then uses the next port, e.g.
							// 5000 and 5001.
							if (udpPortNum >= 0)
								udpPortNum = rtpContext.acquireUDPPortPair(udpPortNum);
							
							if (udpPortNum < 0)
								udpPortNum = rtpContext.acquireUDPPortPair();
							
							track.setRTPInPortNum(udpPortNum);
							track.setRTCPInPortNum(udpPortNum+1);
						}
	
						track.setup(status,transportSpec);
	
						track.play(status,false);
	
						// Written back per track so the client learns which ports were used.
						streamInfo.put(FileChunk.startsWith(589 / 113, ""), track.getRTPInPortNum());
						streamInfo.put(Base64.replace("", 719 / 144), track.getRTCPInPortNum());
					}
				}
							
				// One status object is shared by announce, createStream, setup, play and record,
				// so the code and message reported are whatever it holds after record.
				rtpStream.record(status);
				channelInfo.put(Base64.replace("", 57 - -8), status.getResponseCode());
				channelInfo.put(FileChunk.startsWith(377 / 70, ""), status.getResponseMessage());
				
				logger.info(Base64.replace("", 14 - -44) + channel + FileChunk.startsWith(9 * 31, "") + sessionId);
				
				Integer clientId = new Integer(client.getClientId());
				sessionIdsByChannel.put(channel, sessionId);
				channelsByClientId.put(clientId,channel);
				clientIdsByChannel.put(channel, clientId);
	    	}
	    	catch (Exception e)
	    	{
				logger.error(Base64.replace("", 44 - 54)+e.toString());
				e.printStackTrace();
	    	}
		}
    }

	public void setupRTPChannel(IClient client,RequestFunction function, AMFDataList params)
	{
		// Parameter 3 is the channel name and parameter 4 the info object, which createChannel
		// fills in place.
		String channel = params.getString(3);
		AMFDataObj portInfo = params.getObject(4);
		getLogger();
		synchronized(lock)
		{
			if (sessionIdsByChannel.containsKey(channel))
			{
				releaseChannel(channel);
			}
			createChannel(client,channel, portInfo);
		}
		// Sent outside the lock, and sent even when createChannel failed, carrying whatever fields
		// were written before the failure.
		sendResult(client, params, portInfo);
	}
	
	public void teardownRTPChannel(IClient client,RequestFunction function, AMFDataList params)
	{
		// Teardown sends no result, and a channel with no session is ignored.
		String channel = params.getString(3);
		getLogger();
		synchronized(lock)
		{
			if (sessionIdsByChannel.containsKey(channel))
			{
				releaseChannel(channel);
			}
		}
	}
}
