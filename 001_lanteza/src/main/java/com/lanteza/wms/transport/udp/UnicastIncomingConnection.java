/*
 * Ties one bound port to its owner, the shared acceptor it sits on, that acceptor's index and the
 * RTP handler; its address is the handler's local address.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.RTPUDPHandler;

import java.net.InetSocketAddress;

import org.apache.mina.transport.socket.nio.DatagramAcceptor;

// one port bound on one of the shared unicast acceptors
public class UnicastIncomingConnection implements IUDPTransportIncomingConnection
{
	public IUDPTransportIncoming parent = null;
	public DatagramAcceptor acceptor = null;
	public int connectorIndex = -1;
	public RTPUDPHandler handlerAdapter = null;

	public UnicastIncomingConnection(IUDPTransportIncoming parent, DatagramAcceptor acceptor, int connectorIndex, RTPUDPHandler handlerAdapter)
	{
		this.parent = parent;
		this.acceptor = acceptor;
		this.connectorIndex = connectorIndex;
		this.handlerAdapter = handlerAdapter;
	}

	public InetSocketAddress getAddress()
	{
		// The constructor always sets handlerAdapter, so passing it null makes this call throw.
		return handlerAdapter.getLocalAddress();
	}
}
