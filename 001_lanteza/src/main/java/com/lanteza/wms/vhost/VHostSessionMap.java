/*
 * Tracks the I/O sessions of one vhost, each wrapped in a holder that links it to the vhost, its
 * client, its protocol id and its idle handler. addSession creates the holder, and
 * notifySessionOpen then picks an idle handler by protocol and registers it with the vhost's idle
 * workers. removeSession unregisters that handler. The remaining methods gather write and read
 * backlog figures across all sessions from a copy of the keys, so the lock is not held while
 * sessions are queried.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class VHostSessionMap
{
	private IVHost vhost = null;
	/**
	 * Keyed by the session object itself and guarded by this instance's monitor.
	 */
	private Map<Object, VHostSessionHolder> sessionHolderMap = new HashMap<Object, VHostSessionHolder>();
	
	public VHostSessionMap(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public synchronized void addSession(Object session)
	{
		VHostSessionHolder sessionHolder = new VHostSessionHolder();
		// The cast throws ClassCastException for anything that is not a BaseIoSession, before the
		// map is changed.
		sessionHolder.session = (BaseIoSession)session;
		sessionHolder.vhost = vhost;
		sessionHolderMap.put(session, sessionHolder);
	}

	public synchronized void removeSession(Object session)
	{
		VHostSessionHolder sessionHolder = sessionHolderMap.remove(session);
		if (sessionHolder != null)
		{
			// Unregistering here stops idle checks for a session that has been removed.
			if (sessionHolder.idleNotify != null)
				vhost.getIdleWorkers().unregisterIdleClient(sessionHolder.idleNotify);
		}
	}

	public synchronized void notifySessionOpen(Object session, int protocol, IClient client)
	{
		VHostSessionHolder sessionHolder = sessionHolderMap.get(session);
		// Once a handler has been set, later calls do nothing. If the protocol matches no case,
		// idleNotify stays null, so a later call for the same session may still set one.
		if (sessionHolder != null && sessionHolder.idleNotify == null)
		{
			IIdleNotify idleNotify = null;
			
			// pick the idle handler for the session's protocol id
			switch (protocol)
			{
				case 1:
					idleNotify = new VHostSessionIdleRTMP(sessionHolder);
					break;
				case 16:
					idleNotify = new VHostSessionIdleMediaCaster(sessionHolder);
					break;
				case 17:
					idleNotify = new VHostSessionIdleNetConnection(sessionHolder);
					break;
				case 3:
				// Ids 3, 32 and 33 share the HTTP keep-alive handler, and 34 and 38 share the RTSP
				// handler. Any other id gets no handler and no idle checks.
				case 32:
				case 33:
					idleNotify = new VHostSessionIdleHTTP(sessionHolder);
					break;
				case 34:
				case 38:
					idleNotify = new VHostSessionIdleRTSP(sessionHolder);
					break;
				case 37:
					idleNotify = new VHostSessionIdleHTTPStreamer(sessionHolder);
					break;
				case 40:
					idleNotify = new VHostSessionIdleSIP(sessionHolder);
					break;					
					
			}

			synchronized (sessionHolder)
			{
				// The cast throws for IClient types that are not Client; a null client is stored
				// as null.
				sessionHolder.client = (Client)client;
				sessionHolder.protocol = protocol;
				sessionHolder.idleNotify = idleNotify;
			}
			
			// Registration comes after the holder is filled in, so the RTMP handler can read the
			// client on its first tick.
			if (idleNotify != null)
				vhost.getIdleWorkers().registerIdleClient(idleNotify);
		}
	}

	public synchronized List<Object> getSessions()
	{
		// Returns a copy, so callers can iterate it while sessions are added or removed.
		return new ArrayList<Object>(sessionHolderMap.keySet());
	}
	
	public long getScheduledWriteMaxSessionBytes()
	{
		// Starting from 0 means an empty map returns 0. For example, sessions with 100, 400 and
		// 250 bytes queued give 400.
		long r = 0;
		Iterator<Object> iter = null;
		List<Object> sessionMapCopy = null;
		synchronized (this)
		{
			sessionMapCopy = new ArrayList<Object>(sessionHolderMap.keySet());
		}
		if (sessionMapCopy != null)
		{
			iter = sessionMapCopy.iterator();
			while (iter.hasNext())
			{
				IoSession session = (IoSession)iter.next();
				int b = session.getScheduledWriteBytes();
				if (b > r)
					r = b;
			}
		}
		
		return r;
	}

	public int getScheduledWriteMaxSessionClientId()
	{
		int c = 0;
		long r = 0;
		Iterator<Object> iter = null;
		List<Object> sessionMapCopy = null;
		synchronized (this)
		{
			sessionMapCopy = new ArrayList<Object>(sessionHolderMap.keySet());
		}
		if (sessionMapCopy != null)
		{
			iter = sessionMapCopy.iterator();
			while (iter.hasNext())
			{
				IoSession session = (IoSession)iter.next();
				int b = session.getScheduledWriteBytes();
				// The strict comparison keeps the first session met among equal maxima, in HashMap
				// order. For example, 100 (client 5), 400 (client 9) and then 400 (client 2) give
				// 9. A winning session without session info gives 0, and so does an empty map.
				if (b > r)
				{
					RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.replace("", 408 / 73));
					if (sessionInfo != null)
						c = sessionInfo.getClientId();
					else
						c = 0;
					r = b;
				}
			}
		}
		
		return c;
	}
	
	public long getScheduledReadMaxSessionBytes()
	{
		long r = 0;
		Iterator<Object> iter = null;
		List<Object> sessionMapCopy = null;
		synchronized (this)
		{
			sessionMapCopy = new ArrayList<Object>(sessionHolderMap.keySet());
		}
		if (sessionMapCopy != null)
		{
			iter = sessionMapCopy.iterator();
			while (iter.hasNext())
			{
				IoSession session = (IoSession)iter.next();
				// Uses each session's waiting message bytes, so the result is the largest read
				// backlog rather than a write figure.
				long b = session.getMessageBytesWaiting();
				if (b > r)
					r = b;
			}
		}
		
		return r;
	}
	
	public long getScheduledWriteSessions()
	{
		long r = 0;
		Iterator<Object> iter = null;
		List<Object> sessionMapCopy = null;
		synchronized (this)
		{
			sessionMapCopy = new ArrayList<Object>(sessionHolderMap.keySet());
		}
		if (sessionMapCopy != null)
		{
			iter = sessionMapCopy.iterator();
			while (iter.hasNext())
			{
				IoSession session = (IoSession)iter.next();
				// Counts sessions, not requests: three sessions with 0, 2 and 5 pending requests
				// give 2.
				if (session.getScheduledWriteRequests() > 0)
					r++;
			}
		}
		
		return r;
	}

	public long getScheduledWriteRequests()
	{
		long r = 0;
		Iterator<Object> iter = null;
		List<Object> sessionMapCopy = null;
		synchronized (this)
		{
			sessionMapCopy = new ArrayList<Object>(sessionHolderMap.keySet());
		}
		if (sessionMapCopy != null)
		{
			iter = sessionMapCopy.iterator();
			while (iter.hasNext())
			{
				IoSession session = (IoSession)iter.next();
				// Sums the requests themselves: three sessions with 0, 2 and 5 pending give 7.
				r += session.getScheduledWriteRequests();
			}
		}
		
		return r;
	}

	public long getScheduledWriteBytes()
	{
		long r = 0;
		Iterator<Object> iter = null;
		List<Object> sessionMapCopy = null;
		synchronized (this)
		{
			sessionMapCopy = new ArrayList<Object>(sessionHolderMap.keySet());
		}
		if (sessionMapCopy != null)
		{
			iter = sessionMapCopy.iterator();
			while (iter.hasNext())
			{
				IoSession session = (IoSession)iter.next();
				// The int byte counts are summed into a long, so the total can go past
				// Integer.MAX_VALUE without wrapping.
				r += session.getScheduledWriteBytes();
			}
		}
		
		return r;
	}

	public long getWaitingReadBytes()
	{
		long r = 0;
		Iterator<Object> iter = null;
		List<Object> sessionMapCopy = null;
		synchronized (this)
		{
			sessionMapCopy = new ArrayList<Object>(sessionHolderMap.keySet());
		}
		if (sessionMapCopy != null)
		{
			iter = sessionMapCopy.iterator();
			while (iter.hasNext())
			{
				IoSession session = (IoSession)iter.next();
				// Total bytes waiting to be read across all sessions; this is the sum that matches
				// the maximum returned by getScheduledReadMaxSessionBytes.
				r += session.getMessageBytesWaiting();
			}
		}
		
		return r;
	}

}
