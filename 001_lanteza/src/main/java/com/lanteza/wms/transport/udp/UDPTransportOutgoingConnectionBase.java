/*
 * Public state shared by outgoing connections: the owner, an open flag and a multicast flag, with
 * sending left to subclasses.
 */
package com.lanteza.wms.transport.udp;

public abstract class UDPTransportOutgoingConnectionBase implements IUDPTransportOutgoingConnection
{
	public IUDPTransportOutgoing parent = null;
	public boolean isOpen = true;
	public boolean isMulticast = false;
}
