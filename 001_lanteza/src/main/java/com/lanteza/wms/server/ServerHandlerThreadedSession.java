/*
 * Serializes one session's server events. addEvent appends to a lock-guarded queue and submits
 * this Runnable to the Executor only when no drain is already scheduled; run drains the queue and
 * calls the matching ServerHandler method for each event in arrival order. Because at most one
 * drain task is pending or running per session, handler calls for a session do not overlap even on
 * a thread pool. The protocol, set from outside, decides through isThreaded whether callers queue
 * events here at all.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.LinkedList;
import java.util.concurrent.Executor;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ServerHandlerThreadedSession implements Runnable {
	private IoSession session = null;
	private ServerHandler handler = null;
	private Executor executor = null;
	/**
	 * True while a drain task is submitted or running; guarded by lock together with events.
	 */
	private boolean scheduled = false;
	private Object lock = new Object();
	private int protocol = 0;
	
	private LinkedList<ServerHandlerEvent> events = new LinkedList<ServerHandlerEvent>();
	
	// events of these protocols are handed to the executor
	public boolean isThreaded() {
		// Protocol 0, the initial value, is not in this set.
		return (protocol == 1 || protocol == 16 || protocol == 17);	
	}
	
	public boolean isProtocolUnknown() {
		return protocol==0;
	}
	
	public void setProtocol(int protocol) {
		this.protocol = protocol;
	}
	
	public ServerHandlerThreadedSession(IoSession session, ServerHandler handler,Executor executor) {
		super();
		this.session = session;
		this.handler = handler;
		this.executor = executor;
	}

	public void addEvent(int eventType, Object eventMessage,IdleStatus eventStatus, Throwable eventThrowable) {
		synchronized(lock) {
			// Filter out duplicate idle events
			boolean lastEventIsIdle = false;
			// Example: a queue of [4, 5] drops a new 5, but [5, 4] keeps it, so idle events
			// collapse only while the last queued event is still idle.
			if (eventType == 5 && events.size()>0) { 
				ServerHandlerEvent seh = events.getLast();
				if (seh.getType()==5) lastEventIsIdle=true;
			}
			if (lastEventIsIdle) return;
			ServerHandlerEvent event = new ServerHandlerEvent(eventType,eventMessage,eventStatus,eventThrowable);
			events.add(event);
			// scheduled is checked and set in the same locked block as the append, so an event
			// added while run is finishing is either polled by that run or starts a new task.
			if (!scheduled) {
				scheduled = true;
				executor.execute(this);
			}
		}
	}

	public void run() {
		while(true) {
			ServerHandlerEvent event = null;
			
			// scheduled is cleared under the same lock as the empty poll, so addEvent cannot see
			// it still true after this run has decided to stop.
			synchronized(lock) {
				event = events.poll();
				if (event == null) {
					scheduled = false;
					return;
				}
			}
			
			// A handler call that throws an Exception is logged at debug and the loop moves on to
			// the next event, so one failure does not stall the session's queue.
			try{
				switch (event.getType()) {
					case 1:
						handler.sessionCreated(session);
						break;
					case 2:
						handler.sessionOpened(session);
						break;
					case 3:
						handler.sessionClosed(session);
						break;
					case 4:
						handler.messageReceived(session, event.getMessage());
						break;
					case 5:
						handler.sessionIdle(session,event.getStatus());
						break;
					case 6:
						handler.exceptionCaught(session, event.getCause());
						break;
					default:
						break;
				}
			} catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ServerHandlerThreadedSession.class).debug(FileChunk.startsWith(-43-26, "")+e.toString());
			}
		}
	}

}
