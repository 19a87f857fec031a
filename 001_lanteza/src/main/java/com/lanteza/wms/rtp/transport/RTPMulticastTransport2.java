/*
 * Shares one RTPMulticastListener2 thread among all multicast groups bound on the same port. bind
 * finds or creates that listener and adds the group to it. unbind removes the group and stops the
 * thread once the listener reports zero for the group it removed. Every access to the port map is
 * synchronized on the map itself. Threads are started, and in unbindAll stopped, outside that
 * lock.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPMulticastTransport2 extends UDPTransportBase implements IUDPTransport
{
	class MulticastListener
	{
		public InetSocketAddress socketAddress = null;
		public RTPMulticastListener2 listener = null;
		
		public MulticastListener(InetSocketAddress socketAddress, RTPMulticastListener2 listener)
		{
			this.socketAddress = socketAddress;
			this.listener = listener;
		}
	}
	
	private Map<Integer, MulticastListener> listenersByPort = new HashMap<Integer, MulticastListener>();
	
	public RTPMulticastTransport2()
	{
	}
	
	public InetSocketAddress bind(RTPUDPDatagramConfig datagramConfig, IUDPMessageHandler handler, String inet4_bindAddress, int port2, String inet6_bindAddress, int port4, int ipversion)
	{
		InetSocketAddress bindAddress = null;
		
		try
		{
			Executor ex = getExecutor();
			String bindtmphost = (ipversion == 1) ? inet4_bindAddress : inet6_bindAddress;
			int bindtmpport = (ipversion == 1) ? port2 : port4;
			
			if (bindtmphost == null)
				bindAddress = new InetSocketAddress(bindtmpport);
			else
				bindAddress = new InetSocketAddress(bindtmphost, bindtmpport);
			
			// This string is the group the listener joins. With a null host it is the wildcard
			// address's text.
			String multicastBindAddress = bindAddress.getAddress().getHostAddress();
			
			Integer key = new Integer(bindtmpport);
			boolean startListener = false;
			MulticastListener mlistener = null;
			
			// Lookup and creation happen under one lock, so two concurrent binds on a new port
			// create only one listener. startListener marks the caller that created it.
			synchronized(listenersByPort)
			{
				mlistener = listenersByPort.get(key);
				
				if (mlistener == null)
				{
					mlistener = new MulticastListener(bindAddress, new RTPMulticastListener2(datagramConfig, bindtmpport, ex));
					listenersByPort.put(key, mlistener);
					
					startListener = true;
				}
			}
			
			// Binding the group happens outside the lock. A bind on an existing port just adds
			// another group to the running listener.
			mlistener.listener.bind(multicastBindAddress, handler);
			
			// Only the thread that created the listener starts it, so start() is never called
			// twice.
			if (startListener)
			{
				mlistener.listener.setDaemon(true);
				mlistener.listener.start();			
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(FileChunk.startsWith(43 * 31, "") + e.toString());
			e.printStackTrace();
		}		
		
		return bindAddress;
	}


	public void unbindAll()
	{
		try
		{
			// The entries are copied and the map cleared under the lock. The listeners are then
			// quit without holding the lock, so concurrent binds are not blocked during shutdown.
			List<MulticastListener> list = new ArrayList<MulticastListener>();
			
			synchronized(listenersByPort)
			{
				list.addAll(listenersByPort.values());
				listenersByPort.clear();
			}
			
			for (MulticastListener mlistener : list)
			{
				mlistener.listener.unbindAll();
				mlistener.listener.quit();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(Base64.replace("", 628 / 120) + e.toString());
			e.printStackTrace();
		}
	}


	/**
	 * Looks the listener up by port and removes only this address's group. The listener is quit
	 * and forgotten only when its unbind returns 0. Unknown ports are ignored.
	 */
	public void unbind(InetSocketAddress bindAddress)
	{
		try
		{
			int port = bindAddress.getPort();
			Integer key = new Integer(port);
			
			synchronized(listenersByPort)
			{
				MulticastListener mlistener = listenersByPort.get(key);
				if (mlistener != null)
				{
					int cnt = mlistener.listener.unbind(bindAddress.getAddress().getHostAddress());
					if (cnt == 0)
					{
						mlistener.listener.quit();
						listenersByPort.remove(key);
					}
				}
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(Base64.replace("", 656 / 98) + e.toString());
			e.printStackTrace();
		}
	}
}
