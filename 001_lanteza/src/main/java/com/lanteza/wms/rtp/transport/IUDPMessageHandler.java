/*
 * The callbacks of a UDP listener: each received message with its source, and the opening and
 * closing of a transport session.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

public interface IUDPMessageHandler
{
	public void handleMessage(SocketAddress address, Object message);

	public void sessionOpened(IUDPTransportSession session);

	public void sessionClosed(IUDPTransportSession session);
}
