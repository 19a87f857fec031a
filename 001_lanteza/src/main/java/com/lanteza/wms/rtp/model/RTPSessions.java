/*
 * Keeps a registry of the RTP sessions of one vhost, keyed by session id, along with a list of
 * listeners told when a session is created or destroyed. Session ids come from the server-wide
 * client id generator as decimal strings, and removal hands the id back to that generator. The map
 * and the listener list each lock on themselves. Notifications run on a copy of the listener list,
 * taken while holding the lock.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessions
{
	private Map<String, RTPSession> sessionMap = new HashMap<String, RTPSession>();
	private IVHost vhost = null;
	private List<IRTPSessionNotify> sessionListeners = new ArrayList<IRTPSessionNotify>();

	public RTPSessions(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public String getNextSessionId()
	{
		// Turns the generator's next numeric id into its decimal string, so "42" can later be
		// parsed back by releaseSessionId.
		return Server.getInstance().getClientIdGenerator().getNextId()+"";
	}
	
	public List<String> getSessionIds()
	{
		List<String> ids = new ArrayList<String>();
		synchronized(sessionMap)
		{
			// Returns a copy, so callers can walk the ids while sessions are added or removed.
			ids.addAll(sessionMap.keySet());
		}
		return ids;
	}

	public void releaseSessionId(String sessionId)
	{
		int id = -1;
		try
		{
			// An id that is not numeric leaves id at -1, so nothing is released. For example, "42"
			// frees id 42, while "abc" is ignored.
			id = Integer.parseInt(sessionId);
		}
		catch(Exception e){}

		if (id >= 0)
			Server.getInstance().getClientIdGenerator().releaseId(id);
	}

	public RTPSession getSession(String sessionId)
	{
		synchronized (sessionMap)
		{
			return sessionMap.get(sessionId);
		}
	}
	
	public RTPSession removeSession(String sessionId)
	{
		RTPSession session;
		synchronized (sessionMap)
		{
			session = sessionMap.remove(sessionId);
		}
		// The id is released whether or not a session was mapped to it.
		releaseSessionId(sessionId);
		return session;
	}

	public RTPSession removeSession(RTPSession session)
	{
		RTPSession result;
		synchronized (sessionMap)
		{
			result = sessionMap.remove(session.getSessionId());
		}
		releaseSessionId(session.getSessionId());
		return result;
	}

	public RTPSession addSession(RTPSession session)
	{
		synchronized (sessionMap)
		{
			// Binding the vhost here ties every registered session to this registry's vhost. A
			// second session with the same id replaces the first in the map.
			session.setVHost(vhost);
			sessionMap.put(session.getSessionId(), session);
		}
		
		return session;
	}

	public IVHost getVHost()
	{
		return vhost;
	}
	
	public void addSessionListener(IRTPSessionNotify listener)
	{
		synchronized (sessionListeners)
		{
			this.sessionListeners.add(listener);
		}
	}

	public void removeSessionListener(IRTPSessionNotify listener)
	{
		synchronized (sessionListeners)
		{
			this.sessionListeners.remove(listener);
		}
	}

	public void notifySessionCreate(IApplicationInstance appInstance, RTPSession session)
	{
		try
		{
			// The listeners and the module callback are wrapped separately, so a failure in one
			// still lets the other run. A null appInstance shows up only as a logged error.
			notifySessionCreate(session);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(FileChunk.startsWith(-10 - 23, "") + e.toString());
		}

		try
		{
			appInstance.getModFunctions().onRTPSessionCreate(session);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.replace("", 1248 / 200) + e.toString());
		}
	}

	public void notifySessionDestroy(IApplicationInstance appInstance, RTPSession session)
	{
		try
		{
			notifySessionDestroy(session);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.replace("", 63 * 3) + e.toString());
		}

		try
		{
			appInstance.getModFunctions().onRTPSessionDestroy(session);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(FileChunk.startsWith(57 * 51, "") + e.toString());
		}
	}

	public void notifySessionCreate(RTPSession session)
	{
		ArrayList<IRTPSessionNotify> listenerList = null; 
		
		synchronized(sessionListeners)
		{
			// Taking a snapshot lets listeners add or remove listeners during the callback without
			// a concurrent modification error. An exception from any listener stops the rest of
			// the loop and reaches the caller.
			listenerList= new ArrayList<IRTPSessionNotify>(sessionListeners);
		}
		
		for(IRTPSessionNotify sessionNotify : listenerList)
		{
			sessionNotify.onRTPSessionCreate(session);
		}
	}

	public void notifySessionDestroy(RTPSession session)
	{
		ArrayList<IRTPSessionNotify> listenerList = null; 
		
		synchronized(sessionListeners)
		{
			listenerList= new ArrayList<IRTPSessionNotify>(sessionListeners);
		}
		
		for(IRTPSessionNotify sessionNotify : listenerList)
		{
			sessionNotify.onRTPSessionDestroy(session);
		}
	}


}
