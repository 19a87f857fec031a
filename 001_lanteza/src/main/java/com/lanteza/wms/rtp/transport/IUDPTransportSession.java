/*
 * Sends buffer[offset, offset+len) to the given destination.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

public interface IUDPTransportSession
{
	public void write(byte[] buffer, int offset, int len, SocketAddress destination);
}
