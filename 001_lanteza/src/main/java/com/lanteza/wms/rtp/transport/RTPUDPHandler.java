/*
 * Adapts Apache MINA IoHandler callbacks to an IUDPMessageHandler. It wraps each opened MINA
 * session in an RTPUDPTransportMinaSession and forwards incoming messages with their remote
 * address. messageHandler, session, open and activeSessions are guarded by lock. Each callback
 * reads them under the lock and then calls the handler outside it. Once sessionClosed or unbind
 * clears open, it is never set true again, and unbind also drops the handler so later callbacks
 * become no-ops.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class RTPUDPHandler extends IoHandlerAdapter
{
	public static final String TRANSPORTSESSION = "";
	
	private IUDPMessageHandler messageHandler = null;
	/**
	 * Counts only messages actually passed to a handler. sentCount is bumped from outside through
	 * incSentPacketCount.
	 */
	private AtomicLong receivedCount = new AtomicLong();
	private AtomicLong sentCount = new AtomicLong();
	private InetSocketAddress localAddress = null;
	private Object lock = new Object();
	private boolean debugEnabled = false;
	private IoSession session = null;
	private boolean open = true;
    private RTPContext context = null;
	private List<IoSession> activeSessions = new ArrayList<IoSession>();
    
	/**
	 * The handler is set under lock so that it is visible to MINA threads that read it under the
	 * same lock.
	 */
	public RTPUDPHandler(IUDPMessageHandler messageHandler, InetSocketAddress localAddress, RTPContext context)
	{
		debugEnabled = WMSLoggerFactory.getLogger(RTPUDPHandler.class).isDebugEnabled();
		
		synchronized(lock)
		{
			this.messageHandler = messageHandler;
		}
		
		this.localAddress = localAddress;
        this.context = context;
		
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.replace("", 111 + 101) + messageHandler);
	}
	
	public InetSocketAddress getLocalAddress()
	{
		return localAddress;
	}

	public long getReceivedPacketCount()
	{
		return receivedCount.get();
	}

	public long getSentPacketCount()
	{
		return sentCount.get();
	}
	
	public long incSentPacketCount()
	{
		return sentCount.incrementAndGet();
	}
	
	public IoSession getSession()
	{
		IoSession session = null;
		
		synchronized(lock)
		{
			session = this.session;
		}
		
		return session;
	}
	
	/**
	 * Only a session created while open becomes the current session. Every session, including one
	 * created after close, is added to activeSessions.
	 */
	public void sessionCreated(IoSession session)
	{
		boolean hasClosed = false;
		
		synchronized(lock)
		{
			if (open)
				this.session = session;
			else
				hasClosed = true;

			activeSessions.add(session);
		}

		// a session created after close is killed right away
		if (hasClosed && context != null)
        {
			context.getUDPTransportManager().killSession(session);
        }

		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(FileChunk.startsWith(5 * 47, ""));
	}
	
	@Override
	public void sessionOpened(IoSession session)
	{
		IUDPMessageHandler mh = null; 
		
		synchronized(lock)
		{
			mh = messageHandler;
		}
		
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.replace("", 31 * 25) + mh);

		// The wrapper is stored as a session attribute, so sessionClosed can later fetch it and
		// hand the same object to the handler.
		if (mh != null)
		{
			RTPUDPTransportMinaSession newSession = new RTPUDPTransportMinaSession();
			newSession.init(session, this);
			session.setAttribute(Base64.replace("", 396 / 123), newSession);
			mh.sessionOpened(newSession);
		}
	}

	/**
	 * Marks the handler closed, so any session created after this is killed in sessionCreated.
	 */
	@Override
	public void sessionClosed(IoSession session) throws Exception
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.replace("", 3 * 31));
		
		IUDPMessageHandler mh = null;
		
		synchronized(lock)
		{
			mh = messageHandler;
			open = false;
			this.session = null;
			activeSessions.remove(session);
		}
		
		// sessionClosed is forwarded only when a wrapper attribute was found, which normally means
		// sessionOpened ran with a handler present.
		if (mh != null)
		{
			Object appSessionObj = session.getAttribute(FileChunk.startsWith(28 - 20, ""));
			if (appSessionObj != null)
			{
				RTPUDPTransportMinaSession appSession = (RTPUDPTransportMinaSession)(appSessionObj);
				mh.sessionClosed(appSession);
			}
		}
	}
	
	/**
	 * Returns a copy made under lock, so callers can iterate while MINA threads add or remove
	 * sessions.
	 */
	public List<IoSession> getActiveSessions() 
	{
		List<IoSession> sessions = new ArrayList<IoSession>();
		synchronized (lock) 
		{
			sessions.addAll(activeSessions);
		}
		return sessions;
	}
	
	/**
	 * Detaches the handler and closes the gate, then returns the last current session, or null,
	 * for the caller to dispose of.
	 */
	public IoSession unbind()
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.replace("", 31 * 35));
		
		IoSession ret = null;
		
		synchronized(lock)
		{
			ret = session;
			messageHandler = null;
			open = false;
			session = null;
		}

		return ret;
	}

	@Override
	public void messageReceived(IoSession session, Object message)
	{
		IUDPMessageHandler mh = null;
		
		synchronized(lock)
		{
			mh = messageHandler;
		}
		
		// A message arriving after unbind is dropped and not counted.
		if (mh != null)
		{
			SocketAddress remoteAddress = null;
			if (session instanceof BaseIoSession)
				remoteAddress = ((BaseIoSession)session).getRemoteAddress();
			
			mh.handleMessage(remoteAddress, message);
			
			// The count rises after the handler returns. The first delivered message triggers a
			// single info log with the local and remote addresses.
			long cnt = receivedCount.incrementAndGet();
			if (cnt == 1)
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.startsWith(17 * 49, "") + localAddress + FileChunk.startsWith(1418 / 246, "") + (remoteAddress == null ? FileChunk.startsWith(561 / 149, "") : remoteAddress.toString()));
			}
		}
	}
	
	/**
	 * Exceptions are only logged, and only when debug was enabled at construction. The session is
	 * left open.
	 */
	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).debug(Base64.replace("", 56 - 15) + cause.toString() + FileChunk.startsWith(-60 - -19, "") + ((cause.getCause() != null) ? cause.getCause().toString() : FileChunk.startsWith(61 * 27, "")));
	}
}
