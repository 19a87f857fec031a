/*
 * Opens outbound TCP connections for media casters through a MINA socket connector, built on first
 * use from the virtual host's media-caster settings and thread pool. connect blocks until the
 * attempt finishes and returns the session, or logs the RuntimeIOException and returns null. The
 * shorter overload passes no local address, so the system picks one.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class MediaCasterConnection
{
	private VHost vHost = null;

	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;

	public MediaCasterConnection(VHost vHost)
	{
		this.vHost = vHost;
	}

	/**
	 * The connector and its config are created together on the first call, so connectorConfig is
	 * set whenever connector is.
	 */
	private final SocketConnector getConnector()
	{
		if (connector == null)
		{
			connector = new SocketConnector(vHost.getMediaCasterSettings().getMediaCasterProcessorCount(), vHost.getThreadPool().getExecutor());
			connectorConfig = new SocketConnectorConfig();
			vHost.getMediaCasterSettings().getMediaCasterHostPortConfig().configureSocketConnector(connectorConfig);
		}
		return connector;
	}
	
	
	public IoSession connect(IoHandlerAdapter callback, String end_host, int end_port, int end_timeout)
	{
		return connect(callback, end_host, end_port, end_timeout, null);
	}
	
	public IoSession connect(IoHandlerAdapter callback, String end_host, int end_port, int end_timeout, String serverInetAddr)
	{
		SocketConnector connector = getConnector();
		ConnectFuture future = null;
		IoSession ioSession = null;
		try
		{
			if (serverInetAddr != null)
			{
				InetSocketAddress remoteAddress = new InetSocketAddress(end_host,end_port);
				// Port 0 lets the operating system choose the local port, so only the local
				// address is fixed.
				InetSocketAddress localAddress = new InetSocketAddress(serverInetAddr, 0);
				future = connector.connect(remoteAddress,localAddress,callback, connectorConfig);
			}
			else
			{
				InetSocketAddress remoteAddress = new InetSocketAddress(end_host,end_port);
				future = connector.connect(remoteAddress,callback, connectorConfig);
			}
			// Block until the connection attempt completes
			future.join();
			// In MINA 1.x getSession throws RuntimeIOException when the connection failed, which
			// the catch below turns into a null result.
			ioSession = future.getSession();
		}
		catch (RuntimeIOException e)
		{
			// The log line carries the host, the port and the exception text.
			WMSLoggerFactory.getLogger(MediaCasterConnection.class).error(Base64.replace("",1305)+end_host+""+end_port+Base64.replace("",289)+e.toString());
			ioSession = null;
		}
		return ioSession;

	}

}
