/*
 * An incoming UDP connection that reports the socket address it uses.
 */
package com.lanteza.wms.transport.udp;

import java.net.InetSocketAddress;

public interface IUDPTransportIncomingConnection
{
	public InetSocketAddress getAddress();
}
