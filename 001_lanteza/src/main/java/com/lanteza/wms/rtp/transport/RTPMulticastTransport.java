/*
 * Manages IPv4 or IPv6 multicast listeners, one RTPMulticastListener thread per bound address.
 * bind resolves the address from the chosen IP version, starts a daemon listener and records it in
 * a map keyed by that address. unbind, unbindAll and the packet-count getters look listeners up in
 * the same map. The map is not synchronized, so calls are expected to come from one thread or be
 * serialized by the caller.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPMulticastTransport extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Pairs a resolved bind address with the listener thread serving it, so unbind can reach the
	 * thread from the address alone.
	 */
	class MulticastListener
	{
		public InetSocketAddress socketAddress = null;
		public RTPMulticastListener listener = null;
		
		public MulticastListener(InetSocketAddress socketAddress, RTPMulticastListener listener)
		{
			this.socketAddress = socketAddress;
			this.listener = listener;
		}
	}
	
	/**
	 * Key is the InetSocketAddress built in bind. A second bind to an equal address overwrites the
	 * entry.
	 */
	private Map<InetSocketAddress, MulticastListener> listeners = new HashMap<InetSocketAddress, MulticastListener>();
	
	public RTPMulticastTransport()
	{
	}

	/**
	 * ipversion 1 uses the IPv4 host and port2. Any other value uses the IPv6 host and port4. A
	 * null host binds the wildcard address on that port. The resolved address is returned even if
	 * the listener later fails to bind or start. It is null only if building the address itself
	 * threw.
	 */
	public InetSocketAddress bind(RTPUDPDatagramConfig datagramConfig, IUDPMessageHandler handler, String inet4_bindAddress, int port2, String inet6_bindAddress, int port4, int ipversion)
	{
		InetSocketAddress bindAddress = null;
		
		try
		{
			String bindtmphost = null;
			int bindtmpport = 0;
			if (ipversion == 1)
			{
				bindtmphost = inet4_bindAddress;
				bindtmpport = port2;
				if (inet4_bindAddress == null)
					bindAddress = new InetSocketAddress(port2);
				else
					bindAddress = new InetSocketAddress(inet4_bindAddress, port2);
			}
			else
			{
				bindtmphost = inet6_bindAddress;
				bindtmpport = port4;
				if (inet6_bindAddress == null)
					bindAddress = new InetSocketAddress(port4);
				else
					bindAddress = new InetSocketAddress(inet6_bindAddress, port4);
			}
			
			RTPMulticastListener multicastListener = new RTPMulticastListener();
			Executor ex = getExecutor();
			multicastListener.setLoggingContextStr(this.loggingContextStr);
			// The listener is bound before it is stored and configured. If bind throws, nothing is
			// put in the map.
			multicastListener.bind(datagramConfig, ex, handler, bindtmphost, bindtmpport, ipversion);
			
			listeners.put(bindAddress, new MulticastListener(bindAddress, multicastListener));
			
			// TTL, interface, daemon status and priority are all set before start(), while the
			// thread is not yet running.
			multicastListener.setTimeToLive(this.timeToLive);
			multicastListener.setInterfaceAddress(this.multicastInterfaceAddress);
			multicastListener.setDaemon(true);
			multicastListener.setPriority(Thread.MAX_PRIORITY);
			multicastListener.start();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(FileChunk.startsWith(29 * 21, "") + e.toString());
			e.printStackTrace();
		}		
		
		return bindAddress;
	}


	/**
	 * Stops every listener and then empties the map. If one unbind throws, the loop stops and
	 * clear() is skipped, so the remaining entries stay in the map.
	 */
	public void unbindAll()
	{
		try
		{
			for (InetSocketAddress key : listeners.keySet())
			{
				MulticastListener mlistener = listeners.get(key);
				if (mlistener != null)
					mlistener.listener.unbind();
			}
			listeners.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(Base64.replace("", 21 * 39) + e.toString());
			e.printStackTrace();
		}
	}


	/**
	 * Removing first means a later call for the same address finds nothing and does nothing.
	 */
	public void unbind(InetSocketAddress bindAddress)
	{
		try
		{		
			MulticastListener mlistener = listeners.remove(bindAddress);
			if (mlistener != null)
				mlistener.listener.unbind();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(FileChunk.startsWith(73 + 31, "") + e.toString());
			e.printStackTrace();
		}
	}
	/**
	 * An address that is not bound returns 0 rather than failing. getSentPacketCount behaves the
	 * same way.
	 */
	@Override
	public long getReceivedPacketCount(InetSocketAddress bindAddr) {
		long ret = 0;
		MulticastListener listener = listeners.get(bindAddr);
		if (null != listener) {
		    ret = listener.listener.getReceivedPacketCount();
		}
		
		return ret;
	}
	@Override
	public long getSentPacketCount(InetSocketAddress bindAddr) {
		long ret = 0;
		MulticastListener listener = listeners.get(bindAddr);
		if (null != listener) {
		    ret = listener.listener.getSentPacketCount();
		}
		
		return ret;
	}
}
