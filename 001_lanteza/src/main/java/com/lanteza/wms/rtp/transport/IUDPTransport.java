/*
 * The contract of a UDP transport. bind opens a local address for a handler and returns it, and
 * unbind and unbindAll close addresses again. The setters pass in the RTP context, the logging
 * text, the multicast TTL and the multicast interface. copyContext takes these shared settings
 * from another UDPTransportBase.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public interface IUDPTransport
{
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String bindAddr, int bindPort, String remoteAddr, int remotePort, int transportMode);

	public void unbind(InetSocketAddress address);

	public void unbindAll();

	public void copyContext(UDPTransportBase other);

	public void setRTPContext(RTPContext rtpContext);

	public void setLoggingContextStr(String loggingContextStr);

	public String getLoggingContextStr();

	public void setTimeToLive(int timeToLive);

	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress);

	public boolean isMulticast();

	public void setMulticast(boolean multicast);

	/**
	 * UDPTransportBase returns 0 for both counts.
	 */
	public long getReceivedPacketCount(InetSocketAddress address);

	public long getSentPacketCount(InetSocketAddress address);
}
