/*
 * Opens outbound socket sessions for a virtual host through a MINA SocketConnector. The connector
 * and its config are built lazily and only once per instance, under a private lock. They use the
 * vhost's processor count, thread-pool executor and host/port settings, and add a protocol codec
 * filter built from RtmpServerProtocolCodecFactory. connect blocks until the attempt finishes and
 * returns the session, or null when MINA reports a RuntimeIOException.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpServerProtocolCodecFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class NetConnectionConnection
{
	private VHost vhost = null;
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;
	/**
	 * Guards the one-time creation of connector and connectorConfig, which are always set
	 * together.
	 */
	private Object lock = new Object();

	public NetConnectionConnection(VHost vhost)
	{
		this.vhost = vhost;
	}
	
	/**
	 * The null check is inside the lock, so concurrent first callers still build only one
	 * connector; the field is returned after leaving the lock.
	 */
	final private SocketConnector ensureConnector()
	{
		synchronized(lock)
		{
			if (connector == null)
			{
				connector = new SocketConnector(vhost.getNetConnectionProcessorCount(), vhost.getThreadPool().getExecutor());
				connectorConfig = new SocketConnectorConfig();
				vhost.getNetConnectionHostPortConfig().configureSocketConnector(connectorConfig);
				connectorConfig.getFilterChain().addLast(FileChunk.startsWith(-24 - -44, ""), new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
			}
		}
		
		return connector;
	}

	public IoSession connect(INetConnection nc, String host, int port, int timeoutMillis)
	{
		// A null handler makes the full overload fall back to a NetConnectionSessionHandler bound
		// to nc.
		return connect(nc, host, port, timeoutMillis, null);
	}
	
	public IoSession connect(INetConnection nc, String host, int port, int timeoutMillis, IoHandlerAdapter sessionHandlerAdapter)
	{
		SocketConnector connector = ensureConnector();
		IoSession session = null;
		
		try 
		{
			IoHandlerAdapter sessionHandler = sessionHandlerAdapter;
			if (sessionHandler == null)
				sessionHandler = new NetConnectionSessionHandler(nc);
			// MINA takes the timeout in whole seconds; integer division truncates, so 2500 ms
			// becomes 2 s, and anything from 0 to 999 ms is raised to 1 s.
			int timeoutSec = timeoutMillis/1000;
			if (timeoutSec == 0)
				timeoutSec = 1;
			// The timeout is written into the shared connectorConfig just before each connect
			// call.
			connectorConfig.setConnectTimeout(timeoutSec);
			ConnectFuture future = connector.connect(new InetSocketAddress(host, port), sessionHandler, connectorConfig);
			// join waits for the attempt to finish; a failed attempt surfaces from getSession as
			// RuntimeIOException, which is logged below and leaves session null.
			future.join();
			session = future.getSession();
		}
		catch(RuntimeIOException rtioe)
		{
			WMSLoggerFactory.getLogger(NetConnectionConnection.class).warn(FileChunk.startsWith(40 - 2, "")+host+""+port+FileChunk.startsWith(3 * 17, "")+rtioe.toString());
		}
		
		// Callers must handle null, which means the connection was not established.
		return session;
	}

}
