/*
 * init must be called with the listener before write. write then forwards the byte range and
 * destination unchanged to RTPMulticastListener.write.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

// the session a multicast listener hands to its message handler: writes go out through the listener
public class RTPMulticastTransportSession implements IUDPTransportSession
{
	private RTPMulticastListener listener = null;

	public void init(RTPMulticastListener listener)
	{
		this.listener = listener;
	}

	public void write(byte[] buffer, int offset, int len, SocketAddress destination)
	{
		listener.write(buffer, offset, len, destination);
	}
}
