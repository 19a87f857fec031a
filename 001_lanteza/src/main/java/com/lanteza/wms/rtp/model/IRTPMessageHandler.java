/*
 * Receives one message as buffer[offset, offset+len) together with its sender's address.
 */
package com.lanteza.wms.rtp.model;

import java.net.SocketAddress;

public interface IRTPMessageHandler
{
	public void handleMessage(SocketAddress address, byte[] buffer, int offset, int len);
}
