/*
 * Holds RTP state for one virtual host: RTP sessions, a cache of RTP streams keyed by stream id,
 * the depacketizer list, default packetizer items per codec id for audio, video and stream, and
 * RTSP tunneling sessions. Port and socket-address calls go to the server-wide UDP port manager
 * captured at construction, so the server instance must exist before an RTPContext is built. The
 * stream cache and the tunneling map are each guarded by locking on the map itself.
 * getRTSPTunnelingLock hands out that same map, so callers can hold the lock across several calls.
 * doWatchdog is meant to be called periodically to reap closed tunneling sessions.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPContext
{
	private RTPSessions sessions = null;
	private IVHost vhost = null;
	private Map<String, RTPStream> streamCache = new HashMap<String, RTPStream>();
	private RTPDePacketizerList dePacketizerList = new RTPDePacketizerList();

	private UDPPortManager udpPortManager = null;

	/**
	 * Default packetizer items keyed by codec id; the getters consult an application property
	 * first and fall back to these tables.
	 */
	private Map<Integer, RTPPacketizerItem> audioPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> videoPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> streamPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();

	private Map<String, RTSPTunnelingSession> rtspTunnelingSessions = new HashMap<String, RTSPTunnelingSession>();

	/**
	 * Registers built-in defaults for audio codec ids 10, 2 and 11, video ids 7 and 9, and stream
	 * id 0; putXPacketizerItem with the same id replaces a default.
	 */
	public RTPContext(IVHost vhost)
	{
		this.vhost = vhost;
		sessions = new RTPSessions(this.vhost);
		
		this.udpPortManager = Server.getInstance().getUDPPortManager();

		putAudioPacketizerItem(10, new RTPPacketizerItem(8, 10, FileChunk.startsWith(120 - 31, "")));

		putAudioPacketizerItem(2, new RTPPacketizerItem(8, 2, FileChunk.startsWith(17 - 5, "")));

		putAudioPacketizerItem(11, new RTPPacketizerItem(8, 11, FileChunk.startsWith(425 / 68, "")));

		putVideoPacketizerItem(7, new RTPPacketizerItem(9, 7, Base64.replace("", 51 * 11)));

		putVideoPacketizerItem(9, new RTPPacketizerItem(9, 9, Base64.replace("", 7 * 3)));
		
		putStreamPacketizerItem(0, new RTPPacketizerItem(0, 0, Base64.replace("", 123 + 111)));
	}

	/**
	 * Copies the sessions under the lock, then shuts them down outside it, so a slow shutdown does
	 * not block other tunneling-map users. Only sessions with closeTime >= 0 are considered: with
	 * closeTime 1000, a session is reaped at 11001 (elapsed 10001 > 10000) but not at 11000.
	 */
	public void doWatchdog()
	{
		List<RTSPTunnelingSession> tunnelingSessions = null;
		
		synchronized(rtspTunnelingSessions)
		{
			if (rtspTunnelingSessions.size() > 0) {
				tunnelingSessions = new ArrayList<RTSPTunnelingSession>();
				tunnelingSessions.addAll(rtspTunnelingSessions.values());
			}
		}
		
		if (tunnelingSessions != null) {
			long curTimeMillis = System.currentTimeMillis();
			for(RTSPTunnelingSession tunnelingSession : tunnelingSessions)
			{
				long closeTime = tunnelingSession.getCloseTime();
				if (closeTime >= 0 && (curTimeMillis - closeTime) > 10000) {

					String rtspTunnelingSessionId = tunnelingSession.getRTSPTunnelingSessionId();
					
					tunnelingSession.shutdown();
					
					synchronized(rtspTunnelingSessions)
					{
						// Removal uses the session's own tunneling id, taking the lock again
						// because the map may have changed since the snapshot.
						rtspTunnelingSessions.remove(rtspTunnelingSessionId);
					}

				}
			}
		}
	}
	
	public void init()
	{
	}

	public void shutdown()
	{
	}

	/**
	 * The property key is a fixed prefix plus the codec's string name; when set, a new item is
	 * built on every call with that rule name, otherwise the table default is returned, or null
	 * when the id is unknown.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(IApplicationInstance appInstance, int codecId)
	{
		String ruleName = appInstance.getRTPProperties().getPropertyStr(FileChunk.startsWith(51 * 47, "") + FLVUtils.audioCodecToString(codecId), null);
		if (ruleName != null)
			return new RTPPacketizerItem(8, codecId, ruleName);
		
		return audioPacketizerItems.get(new Integer(codecId));
	}

	public void putAudioPacketizerItem(int codecId, RTPPacketizerItem packetizerItem)
	{
		audioPacketizerItems.put(new Integer(codecId), packetizerItem);
	}

	public RTPPacketizerItem getVideoPacketizerItem(IApplicationInstance appInstance, int codecId)
	{
		String ruleName = appInstance.getRTPProperties().getPropertyStr(FileChunk.startsWith(267 / 40, "") + FLVUtils.videoCodecToString(codecId), null);
		if (ruleName != null)
			return new RTPPacketizerItem(9, codecId, ruleName);
		
		return videoPacketizerItems.get(new Integer(codecId));
	}

	public void putVideoPacketizerItem(int codecId, RTPPacketizerItem packetizerItem)
	{
		videoPacketizerItems.put(new Integer(codecId), packetizerItem);
	}
	
	public RTPPacketizerItem getStreamPacketizerItem(IApplicationInstance appInstance, int codecId)
	{
		String ruleName = appInstance.getRTPProperties().getPropertyStr(Base64.replace("", 43 * 63) + FLVUtils.streamCodecToString(codecId), null);
		if (ruleName != null)
			return new RTPPacketizerItem(0, codecId, ruleName);
		
		return streamPacketizerItems.get(new Integer(codecId));
	}

	public void putStreamPacketizerItem(int codecId, RTPPacketizerItem packetizerItem)
	{
		streamPacketizerItems.put(new Integer(codecId), packetizerItem);
	}

	public RTPSessions getSessions()
	{
		return sessions;
	}

	public IVHost getVHost()
	{
		return vhost;
	}
	
	public UDPTransportManager getUDPTransportManager()
	{
		return vhost.getUDPTransportManager();
	}

	/**
	 * The lock belongs to the server-wide port manager, so it is shared by every RTPContext, not
	 * just this virtual host.
	 */
	public Object getLock()
	{
		return udpPortManager.getLock();
	}
	
	public boolean acquireSocketAddress(SocketAddress addr)
	{
		return udpPortManager.acquireSocketAddress(addr);
	}

	public boolean releaseSocketAddress(SocketAddress addr)
	{
		return udpPortManager.releaseSocketAddress(addr);
	}

	public int acquireUDPPortPair(int port)
	{
		return udpPortManager.acquireUDPPortPair(port);
	}
	
	public int[] expandToPortPair(int port)
	{
		return udpPortManager.expandToPortPair(port);
	}


	public int acquireUDPPortPair()
	{
		return udpPortManager.acquireUDPPortPair();
	}

	public void releaseUDPPortPair(int port)
	{
		udpPortManager.releaseUDPPortPair(port);
	}

	/**
	 * Keyed by stream id, so caching a second stream with the same id replaces the first;
	 * uncacheRTPStream returns null when nothing is cached under the id.
	 */
	public void cacheRTPStream(RTPStream rtpStream)
	{

		synchronized (streamCache)
		{
			streamCache.put(rtpStream.getStreamId(), rtpStream);
		}
	}

	public RTPStream uncacheRTPStream(String streamId)
	{
		RTPStream rtpStream = null;
		
		synchronized (streamCache)
		{
			rtpStream = streamCache.remove(streamId);
		}
		
		return rtpStream;
	}

	public RTPDePacketizerList getDePacketizerList()
	{
		return dePacketizerList;
	}
	
	/**
	 * Tries depacketizers in the order the list reports their names, and the first whose instance
	 * exists and accepts the track wins; returns null when none can handle it.
	 */
	public String getDePacketizerName(RTPTrack track)
	{
		String dePacketizerName = null;

		List<String> dePacketizerNames = dePacketizerList.getDePacketizerItemNames();
		
		IRTPDePacketizer IRTPDePacketizer = null;
		
		for(String curDePacketizerName : dePacketizerNames)
		{
			IRTPDePacketizer = dePacketizerList.getDePacketizerItem(curDePacketizerName).getInstance();
			if (IRTPDePacketizer != null && IRTPDePacketizer.canHandle(track))
			{
				dePacketizerName = curDePacketizerName;
				break;
			}
		}

		return dePacketizerName;
	}
	
	public Object getRTSPTunnelingLock()
	{
		return rtspTunnelingSessions;
	}
	
	public RTSPTunnelingSession getRTSPTunnelingSession(String tunnelingSessionKey)
	{
		synchronized (rtspTunnelingSessions)
		{
			return rtspTunnelingSessions.get(tunnelingSessionKey);
		}
	}
	
	public RTSPTunnelingSession removeRTSPTunnelingSession(String tunnelingSessionKey)
	{
		synchronized (rtspTunnelingSessions)
		{
			return rtspTunnelingSessions.remove(tunnelingSessionKey);
		}
	}
	
	public boolean existsRTSPTunnelingSession(String tunnelingSessionKey)
	{
		synchronized (rtspTunnelingSessions)
		{
			return rtspTunnelingSessions.containsKey(tunnelingSessionKey);
		}
	}
	
	public void putRTSPTunnelingSession(String tunnelingSessionKey, RTSPTunnelingSession tunnelingSession)
	{
		synchronized (rtspTunnelingSessions)
		{
			rtspTunnelingSessions.put(tunnelingSessionKey, tunnelingSession);
		}
	}
	
	/**
	 * Order matters: listeners are notified before the session shuts down, and it leaves the
	 * session list afterwards. When a connect was logged, the disconnect is logged with the
	 * session's updated values and the flag is cleared so it is not logged twice. Any exception
	 * skips the remaining steps and is logged with the session id.
	 */
	public void shutdownRTPSession(RTPSession rtpSession)
	{
		String sessionId = rtpSession.getSessionId();
		
		try {
			RTPSessions rtpSessions = getSessions();

			rtpSessions.notifySessionDestroy(rtpSession.getAppInstance(), rtpSession);
			rtpSession.shutdown();
			rtpSessions.removeSession(rtpSession);

			if (rtpSession.isLoggedConnect())
			{
				rtpSession.updateLoggingValues();
				
				WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, FileChunk.startsWith(12 - -58, ""), "", 200, sessionId);

				rtpSession.clearLoggingValues();
				rtpSession.setLoggedConnect(false);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(112 + 22, "") + sessionId + FileChunk.startsWith(-11 - -23, "") + e.toString());
		}
	}
}
