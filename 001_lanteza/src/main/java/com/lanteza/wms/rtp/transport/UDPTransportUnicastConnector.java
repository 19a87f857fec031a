/*
 * newInstance is the only path that creates the connector, using the executor of the virtual
 * host's transport thread pool. The implicit constructor leaves the connector null. Each instance
 * gets its own ExpiringSessionRecycler, whose default expiry is not changed.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramConnector;

// one shared datagram connector on the virtual host's transport threads, with its session recycler
public class UDPTransportUnicastConnector
{
	private DatagramConnector connector = null;
	private IoSessionRecycler recycler = new ExpiringSessionRecycler();

	public static UDPTransportUnicastConnector newInstance(IVHost vhost)
	{
		UDPTransportUnicastConnector ret = new UDPTransportUnicastConnector();
		ret.connector = new DatagramConnector(vhost.getTransportThreadPool().getExecutor());
		return ret;
	}

	public DatagramConnector getConnector()
	{
		return connector;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
