// Replaces MINA 1.1.7's IoSession (same members, so the MINA jar's sessions keep working) with the
// members the code's MINA fork added, written as default methods over the members MINA has: idle
// times in milliseconds (MINA counts whole seconds, so they round up), the bytes and the first
// request still waiting to be written, and write listeners told of each write request.
package org.apache.mina.common;

import java.net.SocketAddress;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.mina.common.support.IWriteListener;

public interface IoSession
{
	IoService getService();

	IoServiceConfig getServiceConfig();

	IoHandler getHandler();

	IoSessionConfig getConfig();

	IoFilterChain getFilterChain();

	WriteFuture write(Object message);

	CloseFuture close();

	Object getAttachment();

	Object setAttachment(Object attachment);

	Object getAttribute(String key);

	Object setAttribute(String key, Object value);

	Object setAttribute(String key);

	Object removeAttribute(String key);

	boolean containsAttribute(String key);

	Set<String> getAttributeKeys();

	TransportType getTransportType();

	boolean isConnected();

	boolean isClosing();

	CloseFuture getCloseFuture();

	SocketAddress getRemoteAddress();

	SocketAddress getLocalAddress();

	SocketAddress getServiceAddress();

	int getIdleTime(IdleStatus status);

	long getIdleTimeInMillis(IdleStatus status);

	void setIdleTime(IdleStatus status, int idleTime);

	int getWriteTimeout();

	long getWriteTimeoutInMillis();

	void setWriteTimeout(int writeTimeout);

	TrafficMask getTrafficMask();

	void setTrafficMask(TrafficMask trafficMask);

	void suspendRead();

	void suspendWrite();

	void resumeRead();

	void resumeWrite();

	long getReadBytes();

	long getWrittenBytes();

	long getReadMessages();

	long getWrittenMessages();

	long getWrittenWriteRequests();

	int getScheduledWriteRequests();

	int getScheduledWriteBytes();

	long getCreationTime();

	long getLastIoTime();

	long getLastReadTime();

	long getLastWriteTime();

	boolean isIdle(IdleStatus status);

	int getIdleCount(IdleStatus status);

	long getLastIdleTime(IdleStatus status);

	default void setIdleTimeInMillis(IdleStatus status, int idleTimeMillis)
	{
		setIdleTime(status, (idleTimeMillis + 999) / 1000);
	}

	default long getMessageBytesWaiting()
	{
		return getScheduledWriteBytes();
	}

	/**
	 * The place in this session's write order of the first request still waiting to be written (the
	 * count of those written before it), or -1 when none waits.
	 */
	default long getFirstWriteRequestId()
	{
		return getScheduledWriteRequests() > 0 ? getWrittenWriteRequests() : -1;
	}

	default void addWriteListener(IWriteListener listener)
	{
		WriteListeners.get(this, true).listeners.addIfAbsent(listener);
	}

	default void clearWriteListeners()
	{
		WriteListeners writeListeners = WriteListeners.get(this, false);
		if (writeListeners != null)
			writeListeners.listeners.clear();
	}

	/**
	 * A session's write listeners: the last filter of its chain, so it sees each request as the
	 * session was asked to write it. Once a request is written they hear of its bytes (a buffer's,
	 * 0 for other messages) and of its completion.
	 */
	class WriteListeners extends IoFilterAdapter
	{
		static final String NAME = WriteListeners.class.getName();

		final CopyOnWriteArrayList<IWriteListener> listeners = new CopyOnWriteArrayList<IWriteListener>();

		static WriteListeners get(IoSession session, boolean create)
		{
			synchronized (session)
			{
				WriteListeners writeListeners = (WriteListeners)session.getAttribute(NAME);
				if (writeListeners == null && create)
				{
					writeListeners = new WriteListeners();
					session.setAttribute(NAME, writeListeners);
					session.getFilterChain().addLast(NAME, writeListeners);
				}
				return writeListeners;
			}
		}

		public void filterWrite(NextFilter nextFilter, IoSession session, final WriteRequest writeRequest)
		{
			for (IWriteListener listener : listeners)
				listener.onQueWriteRequest(writeRequest);
			writeRequest.getFuture().addListener(new IoFutureListener()
			{
				public void operationComplete(IoFuture future)
				{
					Object message = writeRequest.getMessage();
					long written = message instanceof ByteBuffer ? ((ByteBuffer)message).limit() : 0;
					for (IWriteListener listener : listeners)
					{
						listener.onWriteWriteRequest(writeRequest, written);
						listener.onCompleteWriteRequest(writeRequest);
					}
				}
			});
			nextFilter.filterWrite(session, writeRequest);
		}
	}
}
