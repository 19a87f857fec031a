/*
 * Checks that UnicastIncoming.bind returns null and records no connection when the requested port
 * is already held by another socket.
 */
package com.lanteza.wms.transport.udp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;

import java.net.DatagramSocket;
import java.net.SocketAddress;

import org.junit.Test;

public class UnicastIncomingTest
{
	@Test
	public void bindOnAPortInUseGivesNoConnection() throws Exception
	{
		ThreadPool pool = new ThreadPool(null, "UnicastIncomingTest");
		pool.init(1);
		VHost vhost = new VHost("_defaultVHost_")
		{
			public ThreadPool getTransportThreadPool()
			{
				return pool;
			}
		};
		// Holds an ephemeral port for the whole test, so the bind below always finds it in use.
		DatagramSocket holder = new DatagramSocket(0);
		UnicastIncoming incoming = new UnicastIncoming();
		incoming.init(1, vhost);
		try
		{
			// Does nothing in any callback, since no traffic or session is expected.
			IUDPMessageHandler handler = new IUDPMessageHandler()
			{
				public void handleMessage(SocketAddress address, Object message)
				{
				}

				public void sessionOpened(IUDPTransportSession session)
				{
				}

				public void sessionClosed(IUDPTransportSession session)
				{
				}
			};
			assertNull(incoming.bind(null, handler, "127.0.0.1", holder.getLocalPort()));
			assertEquals(0, incoming.getConnectionCount());
		}
		finally
		{
			// Releases the held port and stops the pool even if an assertion failed.
			holder.close();
			pool.terminate();
		}
	}
}
