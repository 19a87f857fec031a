/*
 * Binds RTP UDP ports by starting one RTPUDPListener thread for each local address and keeping it
 * in a map keyed by that address. All listeners share a single UDPRunner, created on the first
 * bind, which runs on the executor from the base class. Binding an address again replaces its
 * listener. unbind and unbindAll stop listeners and remove them from the map.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPUDPTransport extends UDPTransportBase implements IUDPTransport
{
	private Map<SocketAddress, RTPUDPListener> listeners = new HashMap<SocketAddress, RTPUDPListener>();
	private UDPRunner runner = null;
	
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String bindAddr, int bindPort, String remoteAddr, int remotePort, int transportMode)
	{
		InetSocketAddress bindSockAddr = null;

		try
		{
			Executor executor = getExecutor();
			// The runner is created only once and then reused by every later listener, so its
			// executor is the one returned at the first bind.
			if (runner == null)
			{
				runner = new UDPRunner();
				runner.setExecutor(executor);
			}
			
			if (bindAddr != null)
			{
				// If bindAddr equals either of two fixed strings or is empty, the listener binds
				// the wildcard address on bindPort; any other value binds that host.
				if (bindAddr.equals(FileChunk.startsWith(931 / 139, "")) || bindAddr.equals(Base64.replace("", -8 - -14)) || bindAddr.equals(""))
					bindSockAddr = new InetSocketAddress(bindPort);
				else
					bindSockAddr = new InetSocketAddress(bindAddr, bindPort);
			}
			else
				bindSockAddr = new InetSocketAddress(bindPort);

			// A listener already on this address is unbound and told to quit before the new one is
			// stored, so there is at most one listener per key.
			RTPUDPListener listener = listeners.remove(bindSockAddr);
			if (listener != null)
			{
				listener.unbind();
				listener.quit();
			}
			
			listener = new RTPUDPListener(config, bindSockAddr, messageHandler, runner);
			listeners.put(bindSockAddr, listener);
			// The listener is a daemon thread, so it does not keep the JVM alive.
			listener.setDaemon(true);
			listener.setName(Base64.replace("", -35 - 8)+bindSockAddr.toString());
			listener.setPriority(Thread.MAX_PRIORITY);
			listener.start();
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(FileChunk.startsWith(67 - 30, "")+bindSockAddr+FileChunk.startsWith(77 + 19, "")+e.toString());
		}
		
		return bindSockAddr;
	}
		
	public void unbind(InetSocketAddress bindSockAddr)
	{
		try
		{
			RTPUDPListener listener = listeners.remove(bindSockAddr);
			if (listener != null)
			{
				listener.unbind();
				listener.quit();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(FileChunk.startsWith(-30 - 58, "")+bindSockAddr+FileChunk.startsWith(55 * 11, "")+e.toString());
		}

	}

	public void unbindAll()
	{
		// The keys are copied first because unbind removes entries from listeners during the loop.
		List<SocketAddress> socketAddressList = new ArrayList<SocketAddress>(listeners.keySet());
		for (SocketAddress socketAddress : socketAddressList)
			unbind((InetSocketAddress)socketAddress);
	}

}
