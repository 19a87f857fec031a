/*
 * Holds the state and helpers shared by the UDP transports. The executor, the socket lock and the
 * acquiring and releasing of addresses all go through the RTPContext, so setRTPContext or
 * copyContext must run before any of them. copyContext copies the context, the logging string, the
 * TTL and the multicast interface, but not the multicast flag. Both packet counts are 0 here.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executor;

// the context the UDP transports share: the RTP context, its address bookkeeping and its thread pool
public abstract class UDPTransportBase implements IUDPTransport
{
	protected RTPContext rtpContext = null;
	protected String loggingContextStr = "";
	/**
	 * The TTL defaults to 1.
	 */
	protected int timeToLive = 1;
	protected InetAddress multicastInterfaceAddress = null;
	protected boolean multicast = false;

	public void copyContext(UDPTransportBase other)
	{
		this.rtpContext = other.rtpContext;
		this.loggingContextStr = other.loggingContextStr;
		this.timeToLive = other.timeToLive;
		// The multicast flag is not copied, so each transport keeps its own.
		this.multicastInterfaceAddress = other.multicastInterfaceAddress;
	}

	public Executor getExecutor()
	{
		// Handler threads come from the virtual host pool of the RTP context. A null rtpContext
		// throws here.
		return rtpContext.getVHost().getHandlerThreadPool().getExecutor();
	}

	public Object getSocketLock()
	{
		// All transports given the same RTPContext share one lock object.
		return rtpContext.getLock();
	}

	public boolean acquireSocketAddress(InetSocketAddress address)
	{
		// Acquiring and releasing delegate to the context, so all transports on one context share
		// the same address bookkeeping and receive its boolean result unchanged.
		return rtpContext.acquireSocketAddress(address);
	}

	public boolean releaseSocketAddress(InetSocketAddress address)
	{
		return rtpContext.releaseSocketAddress(address);
	}

	public void setRTPContext(RTPContext rtpContext)
	{
		this.rtpContext = rtpContext;
	}

	public String getLoggingContextStr()
	{
		return loggingContextStr;
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		this.loggingContextStr = loggingContextStr;
	}

	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}

	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}

	public boolean isMulticast()
	{
		return multicast;
	}

	public void setMulticast(boolean multicast)
	{
		this.multicast = multicast;
	}

	public long getReceivedPacketCount(InetSocketAddress address)
	{
		return 0;
	}

	public long getSentPacketCount(InetSocketAddress address)
	{
		return 0;
	}
}
