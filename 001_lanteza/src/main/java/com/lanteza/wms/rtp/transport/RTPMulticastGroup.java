/*
 * Identified by its address and port, the group passes every message to a UDPRunner. The runner is
 * given the listener's executor on the first message and also keeps the packet count.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;
import java.util.concurrent.Executor;

// one joined multicast group of a shared listener: hands its datagrams to its handler in order
public class RTPMulticastGroup
{
	private String address = null;
	private int port = 0;
	private IUDPMessageHandler messageHandler = null;
	private UDPRunner runner = new UDPRunner();

	public RTPMulticastGroup(String address, int port, IUDPMessageHandler messageHandler)
	{
		this.address = address;
		this.port = port;
		this.messageHandler = messageHandler;
	}

	public void handleMessage(Executor executor, SocketAddress socketAddress, Object message)
	{
		// The executor is set only on the first message. Executors passed in later are ignored.
		if (runner.getExecutor() == null)
			runner.setExecutor(executor);
		runner.handleMessage(socketAddress, messageHandler, message);
	}

	public long incPacketCount()
	{
		return runner.incPacketCount();
	}

	@Override
	public String toString()
	{
		// Prints as address:port.
		return address + ":" + port;
	}
}
