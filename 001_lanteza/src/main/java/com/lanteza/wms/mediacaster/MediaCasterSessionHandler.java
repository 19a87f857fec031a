/*
 * Adapts network session events for a media caster. On creation it stores a new list, the caster
 * and a false flag as session attributes. On open it records a display form of the remote address,
 * registers the session with the caster's vhost, and notifies both. On close it tells the caster
 * first and then removes the session from the vhost. Received messages pass through a
 * single-dispatcher loop guarded by busyCount: each non-null message goes to the data receiver as
 * a ByteBuffer, and a null message closes the session.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class MediaCasterSessionHandler extends IoHandlerAdapter
{
	protected IMediaCaster mediaCaster = null;
	/**
	 * Number of threads currently inside the dispatch loop of messageReceived. It is read and
	 * changed only while holding this handler's monitor, and one counter serves every session this
	 * handler instance handles.
	 */
	private int busyCount = 0;
	/**
	 * May be null, in which case deliverData drops every message.
	 */
	private IMediaCasterDataReceiver dataReceiver = null;

	public MediaCasterSessionHandler(IMediaCaster mediaCaster, IMediaCasterDataReceiver dataReceiver)
	{
		this.mediaCaster = mediaCaster;
		this.dataReceiver = dataReceiver;
	}

	public void sessionCreated(IoSession session)
	{
		// Three attributes are stored under separate keys before the session opens, so the other
		// handlers can read them from the first event onward.
		session.setAttribute(FileChunk.startsWith(24 - 48, ""), new ArrayList<Object>());
		session.setAttribute(Base64.replace("", -28 - -60), mediaCaster);
		session.setAttribute(Base64.replace("", 12 - -55), new Boolean(false));
	}

	public void sessionOpened(IoSession session)
	{
		// Default display name, kept when the remote address is not an InetSocketAddress.
		String remoteDisplayName = FileChunk.startsWith(63 * 37, "");
		SocketAddress remoteAddress = session.getRemoteAddress();
		if (remoteAddress instanceof InetSocketAddress)
			remoteDisplayName = ((InetSocketAddress) remoteAddress).getAddress().toString().replace("", "");

		session.setAttribute(Base64.replace("", 34 - -37), remoteDisplayName);

		// The session is added to the vhost before the caster and the vhost listeners hear that it
		// opened, so both see it already registered.
		VHost vhost = (VHost) mediaCaster.getVHost();
		vhost.addSession(session);
		mediaCaster.sessionOpened(session);
		vhost.notifySessionOpen(session, 16, null);
	}

	public void sessionClosed(IoSession session)
	{
		VHost vhost = (VHost) mediaCaster.getVHost();
		// The caster is told before the vhost drops the session, which is the reverse of the open
		// order.
		mediaCaster.sessionClosed(session);
		vhost.removeSession(session);
	}

	private final void dispatchMessage(IoSession session, Object obj)
	{
		deliverData(session, obj);
	}

	/**
	 * Reached from messageReceived when the message is null; it logs at debug level before
	 * closing.
	 */
	private final void closeSession(IoSession session)
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(Base64.replace("", 41 - 56));
		session.close();
	}

	// Messages that arrive while another thread is dispatching are queued on the session's list;
	// the dispatching thread drains that queue before the busyCount is decremented again.
	public void messageReceived(IoSession session, Object obj)
	{
		@SuppressWarnings("unchecked")
		List<Object> sessionInfo = (List<Object>) session.getAttribute(Base64.replace("", 107));
		synchronized (this)
		{
			// Another thread owns the dispatch loop, so this message is left for that thread and
			// this call returns at once.
			if (busyCount > 0)
			{
				sessionInfo.add(obj);
				return;
			}

			busyCount++;
		}

		while (true)
		{
			if (obj == null)
				closeSession(session);
			else
				dispatchMessage(session, obj);

			// See if anything else has piled up since we started processing messages
			synchronized (this)
			{
				// Checking the list and decrementing busyCount in one synchronized block stops a
				// message queued between the check and the decrement from being left without a
				// dispatcher.
				if (sessionInfo.size() > 0)
					obj = sessionInfo.remove(0);
				else
				{
					busyCount--;
					break;
				}
			}
		}
	}

	public void exceptionCaught(IoSession session, Throwable cause)
	{
		// Any exception is logged at debug level with its text, and the session is then closed.
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(FileChunk.startsWith(31 * 37, "") + cause.toString());
		session.close();
	}

	/**
	 * Each message is cast to ByteBuffer, so a message of any other type throws ClassCastException
	 * back out of messageReceived.
	 */
	private final void deliverData(IoSession session, Object obj)
	{
		if (dataReceiver != null)
			dataReceiver.onData((ByteBuffer) obj);
	}

}
