/*
 * newInstance is the only path that creates the acceptor, using the executor of the virtual host's
 * transport thread pool. The implicit constructor leaves the acceptor null. Each instance gets its
 * own ExpiringSessionRecycler, whose default expiry is not changed.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;

// one shared datagram acceptor on the virtual host's transport threads, with its session recycler
public class UDPTransportUnicastAcceptor
{
	private DatagramAcceptor acceptor = null;
	private IoSessionRecycler recycler = new ExpiringSessionRecycler();

	public static UDPTransportUnicastAcceptor newInstance(IVHost vhost)
	{
		UDPTransportUnicastAcceptor ret = new UDPTransportUnicastAcceptor();
		ret.acceptor = new DatagramAcceptor(vhost.getTransportThreadPool().getExecutor());
		return ret;
	}

	public DatagramAcceptor getAcceptor()
	{
		return acceptor;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
