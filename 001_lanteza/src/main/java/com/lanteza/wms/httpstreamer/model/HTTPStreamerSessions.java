/*
 * Keeps the HTTP streamer sessions of one virtual host, keyed by session id, under a single lock
 * that getLock also exposes. Session ids come from the server's shared id generator and go back to
 * it when a session is removed. An HTTP-origin session's id stays bound to its origin id in two
 * mirrored maps after the session is removed. The watchdog releases the id once the mapping has
 * been idle for HTTPORIGINMAP_TIMEOUT. checkTimeout shuts down expired sessions under the lock and
 * notifies listeners, the application and the session itself after releasing it.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessions
{
	/**
	 * 1000 * 60 * 60 = 3,600,000 ms, one hour from an origin session's removal until its mapping
	 * and id are dropped.
	 */
	public static final int HTTPORIGINMAP_TIMEOUT = 1000 * 60 * 60;
	
	/**
	 * Guards sessions and both origin maps; sessionListeners is guarded by its own monitor
	 * instead.
	 */
	private Object lock = new Object();
	private Map<String, IHTTPStreamerSession> sessions = new HashMap<String, IHTTPStreamerSession>();

	/**
	 * Keyed by origin id, while the map below is keyed by session id. Entries are added and
	 * removed in both maps together.
	 */
	private Map<String, HTTPOriginSession> httpOriginSessions = new HashMap<String, HTTPOriginSession>();
	private Map<String, HTTPOriginSession> originSessionsBySessionId = new HashMap<String, HTTPOriginSession>();

	private IVHost vHost = null;
	private List<IHTTPStreamerSessionNotify> sessionListeners = new ArrayList<IHTTPStreamerSessionNotify>();
	
	class HTTPOriginSession
	{
		public String sessionId = null;
		public String httpOriginId = null;
		/**
		 * -1 means the session has not been removed; removeHTTPOriginSession sets it to the
		 * removal time.
		 */
		public long lastRemoveTC = -1;	
	}
	
	public HTTPStreamerSessions(IVHost vhost)
	{
		this.vHost = vhost;
	}
	
	/**
	 * Catches every exception so that a failure here is logged and never reaches the caller.
	 */
	@NoMBean
	public void doWatchdog()
	{
		try
		{
			checkHTTPOriginTimeout();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(FileChunk.startsWith(-64 - -54, "") + e.toString());
		}
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * Takes a snapshot of the mappings under the lock, then rechecks each entry under the lock. An
	 * entry is dropped only if it was removed, its id is no longer in sessions, and it is at least
	 * an hour old. An entry removed at t survives at t + 3,599,999 ms and is dropped at t +
	 * 3,600,000 ms. Its id is released outside the lock.
	 */
	public void checkHTTPOriginTimeout()
	{
		List<HTTPOriginSession> l = null;
		
		synchronized (lock)
		{
			if (httpOriginSessions.size() > 0)
			{
				l = new ArrayList<HTTPOriginSession>();
				l.addAll(httpOriginSessions.values());
			}		
		}
		
		if (l != null)
		{
			long now = System.currentTimeMillis();
			
			for(HTTPOriginSession httpOriginSession : l)
			{
				boolean removed = false;
				synchronized (lock)
				{
					if (httpOriginSession.lastRemoveTC < 0)
					{
						continue;
					}
					if (sessions.containsKey(httpOriginSession.sessionId))
					{
						continue;
					}
					
					long artc = now - httpOriginSession.lastRemoveTC;
					if (artc < HTTPORIGINMAP_TIMEOUT)
					{
						continue;
					}

					httpOriginSessions.remove(httpOriginSession.httpOriginId);
					originSessionsBySessionId.remove(httpOriginSession.sessionId);
					removed = true;
				}

				WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).info(FileChunk.startsWith(19 - -20, "")+httpOriginSession.httpOriginId+ ""+httpOriginSession.sessionId+FileChunk.startsWith(27 * 39, ""));
			
				if (removed)
					releaseSessionId(httpOriginSession.sessionId);
			}
		}
	}
	
	/**
	 * Returns the session id already mapped to this origin id, even one whose session was removed
	 * and is waiting for the watchdog. Otherwise it allocates a new id and records it in both maps
	 * before the lock is released.
	 */
	public String httpOriginIdToSessionId(String httpOriginId)
	{
		HTTPOriginSession httpOriginSession = null;
		boolean newHTTPOriginSession = false;

		synchronized (lock)
		{
			httpOriginSession = httpOriginSessions.get(httpOriginId);
			if (httpOriginSession == null)
			{
				httpOriginSession = new HTTPOriginSession();
				httpOriginSession.sessionId = getNextSessionId();
				httpOriginSession.httpOriginId = httpOriginId;
				
				httpOriginSessions.put(httpOriginId, httpOriginSession);
				originSessionsBySessionId.put(httpOriginSession.sessionId, httpOriginSession);
				
				newHTTPOriginSession = true;
			}
		}

		if (newHTTPOriginSession)	
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).info(Base64.replace("", -47 - 30)+httpOriginSession.httpOriginId+ ""+httpOriginSession.sessionId+FileChunk.startsWith(976 / 189, ""));
		
		return httpOriginSession.sessionId;
	}
		
	/**
	 * Only stamps the removal time; the mapping and its id stay until checkHTTPOriginTimeout drops
	 * them. Unknown ids are ignored.
	 */
	public void removeHTTPOriginSession(String sessionId)
	{
		HTTPOriginSession httpOriginSession = null;
		
		synchronized (lock)
		{
			httpOriginSession = originSessionsBySessionId.get(sessionId);
			if (httpOriginSession != null)
			{
				httpOriginSession.lastRemoveTC = System.currentTimeMillis();
			}
		}

		if (httpOriginSession != null)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).info(FileChunk.startsWith(98 - 20, "")+httpOriginSession.httpOriginId+ ""+httpOriginSession.sessionId+Base64.replace("", 1275 / 247));
		}
	}
			
	/**
	 * Works on a snapshot of ids, so sessions added during the loop are checked on a later call.
	 * Locks are taken registry first, then session. A timed-out session is shut down and removed
	 * from the registry while both locks are held. The remaining shutdown and notifications run
	 * outside the locks, each in its own try block so that one failure does not skip the rest.
	 */
	public void checkTimeout(long currentTime)
	{
		for(String sessionId : getSessionIds())
		{
			if (sessionId == null)
				continue;
				
			boolean removeSession = false;

			IHTTPStreamerSession session = null;
			IApplicationInstance appInst = null;
			
			synchronized(lock)
			{
				session = sessions.get(sessionId);
				if (session == null)
					continue;
	
				synchronized (session.getLock())
				{
		    		if (session.isTimeout(currentTime))
		    		{
		    			removeSession = true;
		    			appInst = session.getAppInstance();
		    			try
		    			{
		    				((HTTPStreamerSessionBase)session).shutdownLocked();
		    			}
		    			catch(Exception e)
		    			{
							WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.replace("", 304 / 45)+e.toString());
		    			}
		    			
		    		}
				}
	    		if (removeSession)
	    			removeSession(sessionId);
			}
			
			if (removeSession)
			{
				try
				{
					session.shutdown();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(FileChunk.startsWith(-29 - -15, "")+e.toString());
				}
				
				try
				{
					notifySessionDestroy(session);				
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(FileChunk.startsWith(349 / 112, "")+e.toString());
				}
				
				if (appInst != null)
				{
					try
					{
						appInst.getModFunctions().onHTTPSessionDestroy(session);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.replace("", 535 / 152)+e.toString());
					}
					
					// The session's own destroy callback runs only when the session had an
					// application instance.
					if (session instanceof IHTTPSessionNotify)
					{
						try
						{
							((IHTTPSessionNotify) session).notifyHTTPSessionDestroy(appInst, session);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.replace("", 484 / 104) + e.toString());
						}
					}
				}			
			}
		}
	}
	
	public String getNextSessionId()
	{
		return getNextSessionId(null);
	}
	
	/**
	 * A numeric client id above 0 is first offered to the generator's tryToGetId. If that returns
	 * a positive id, it is used. Otherwise, including for a null, non-numeric or non-positive
	 * client id, the next free id is taken. For example, "42" leads to tryToGetId(42).
	 */
	public String getNextSessionId(String clientId)
	{
		int id = -1;
		
		int _clientIdInt = -1;
		
		if (clientId != null)
		{
			try
			{
				_clientIdInt = Integer.parseInt(clientId);
			}
			catch(Exception e){}
		}
		
		RandomIdGenerator idGen = Server.getInstance().getClientIdGenerator();
		
		int _clientIdInt2 = -1;
		
		if (_clientIdInt > 0)
		{
			_clientIdInt2 = idGen.tryToGetId(_clientIdInt);
		}
		if (_clientIdInt2 > 0)
			id = _clientIdInt2;
		else
			id = idGen.getNextId();
		
		String sessionId = id + "";
		return sessionId;
	}

	/**
	 * Ids that are not numeric are ignored; numeric ids of 0 or more go back to the shared
	 * generator.
	 */
	public void releaseSessionId(String sessionId)
	{
		int _sessionIdInt = -1;
		
		try
		{
			_sessionIdInt = Integer.parseInt(sessionId);
		}
		catch(Exception e){}
		

		if (_sessionIdInt >= 0)
		{
			RandomIdGenerator idGen = Server.getInstance().getClientIdGenerator();
			idGen.releaseId(_sessionIdInt);
		}
	}
	
	/**
	 * Returns a copy, so callers can iterate it without holding the lock.
	 */
	public List<String> getSessionIds()
	{
		List<String> l = new ArrayList<String>();
		synchronized (lock)
		{
			l.addAll(sessions.keySet());
		}
		return l;
	}
	
	public IHTTPStreamerSession getSession(String sessionId)
	{
		IHTTPStreamerSession session = null;
		synchronized (lock)
		{
			if (sessionId != null)
				session = sessions.get(sessionId);
		}
		return session;
	}

	/**
	 * For an HTTP-origin session the id is not released here; it is only stamped for the watchdog
	 * to release later. For any other session, and also when no session is stored under the id,
	 * the id is released at once.
	 */
	public IHTTPStreamerSession removeSession(String sessionId)
	{
		IHTTPStreamerSession session = null;
		
		boolean removed = true;
		
		synchronized (lock)
		{
			session = sessions.remove(sessionId);
			if (session != null)
			{
				if (session.isHTTPOrigin())
				{
					removeHTTPOriginSession(sessionId);
					removed = false;
				}
			}
		}
		if (removed)
		{
			releaseSessionId(sessionId);			
		}
		return session;
	}

	/**
	 * The vhost is set before the session becomes visible to other threads. A session with an id
	 * already present replaces the earlier one.
	 */
	public IHTTPStreamerSession addSession(IHTTPStreamerSession session)
	{
		synchronized (lock)
		{
			session.setVHost(vHost);
			sessions.put(session.getSessionId(), session);
		}
		return session;
	}
	
	public IVHost getVHost()
	{
		return vHost;
	}
	
	public void addSessionListener(IHTTPStreamerSessionNotify listener)
	{
		synchronized (sessionListeners)
		{
			sessionListeners.add(listener);
		}
	}

	public void removeSessionListener(IHTTPStreamerSessionNotify listener)
	{
		synchronized (sessionListeners)
		{
			sessionListeners.remove(listener);
		}
	}

	/**
	 * Listeners are called on a copy of the list outside its monitor, so they may add or remove
	 * listeners during the callback. An exception from one listener stops the calls to the
	 * listeners after it.
	 */
	public void notifySessionCreate(IHTTPStreamerSession session)
	{
		ArrayList<IHTTPStreamerSessionNotify> aListeners;
		
		synchronized (sessionListeners)
		{
			aListeners = new ArrayList<IHTTPStreamerSessionNotify>(sessionListeners);
		}
			
		for (IHTTPStreamerSessionNotify listener : aListeners)
		{
			listener.onHTTPStreamerSessionCreate(session);
		}
	}

	public void notifySessionDestroy(IHTTPStreamerSession session)
	{
		ArrayList<IHTTPStreamerSessionNotify> aListeners;

		synchronized (sessionListeners)
		{
			aListeners = new ArrayList<IHTTPStreamerSessionNotify>(sessionListeners);
		}

		for (IHTTPStreamerSessionNotify listener : aListeners)
		{
			listener.onHTTPStreamerSessionDestroy(session);
		}
	}

	

	
}
