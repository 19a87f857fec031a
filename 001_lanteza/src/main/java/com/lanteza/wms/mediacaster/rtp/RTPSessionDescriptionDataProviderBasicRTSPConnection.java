/*
 * Gives RTSP data providers one shared MINA TCP connector for opening socket sessions to a host
 * and port. getInstance lazily creates the single instance, and the connector and its config are
 * built on the first connect with address reuse and keep-alive applied from the host/port config.
 * connect blocks until the attempt completes and returns the IoSession, or null when MINA raises a
 * RuntimeIOException.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPortConfig;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class RTPSessionDescriptionDataProviderBasicRTSPConnection
{
	/**
	 * Lazily created by getInstance under instanceLock.
	 */
	private static RTPSessionDescriptionDataProviderBasicRTSPConnection instance = null;
	private static Object instanceLock = new Object();
	
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;	
	private HostPortConfig hostPortConfig = new HostPortConfig();
	
	public static RTPSessionDescriptionDataProviderBasicRTSPConnection getInstance()
	{
		synchronized(instanceLock)
		{
			if (instance == null)
				instance = new RTPSessionDescriptionDataProviderBasicRTSPConnection();
			return instance;
		}
	}
	
    public RTPSessionDescriptionDataProviderBasicRTSPConnection()
    {
    	hostPortConfig.setReuseAddress(true);
    	hostPortConfig.setKeepAlive(true);
	}
    
    /**
     * Synchronized so that concurrent first connects create only one connector and config.
     */
    private final synchronized SocketConnector getOrCreateConnector()
    {
        if (connector == null)
        {
        	connector = new SocketConnector();
    		connectorConfig = new SocketConnectorConfig();
    		hostPortConfig.configureSocketConnector(connectorConfig);
        }
        return connector;
    }
	
	public IoSession connect(IoHandlerAdapter dataProvider, String ip, int port, int timeout, String localAddress)
	{
		IoSession session = null;
		try
		{
			SocketConnector connector = this.getOrCreateConnector();
			
			// The timeout is written into the shared config before each attempt.
			connectorConfig.setConnectTimeout(timeout);
		    ConnectFuture future;
			InetSocketAddress socketAddress = null;
		    // With a local address, the socket binds to that address with port 0, so the system
		    // chooses the local port.
		    if (localAddress != null)
		    	future = connector.connect(new InetSocketAddress(ip,port),new InetSocketAddress(localAddress,0),dataProvider,connectorConfig);
		    else
		    	future = connector.connect(new InetSocketAddress(ip,port),dataProvider,connectorConfig);

		    // join blocks until the attempt finishes; getSession then throws RuntimeIOException on
		    // failure, which leaves session null.
		    future.join();
			
		    session = future.getSession();
		}
		catch(RuntimeIOException e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPConnection.class).error(FileChunk.startsWith(7 * 15, "") + ip+ "" + port + Base64.replace("", 46 - -15) + e.toString());
		}
		return session;
	}
}
