/*
 * Checks that a shared UDP transport can be bound again after a first bind on a port held by
 * another socket. A VHost serves one two-thread pool as both its handler and transport pool. The
 * shared transport is given the vhost's RTP context, and a handler counts down a latch on any
 * message. The test succeeds only when a datagram sent to the port reaches that handler after the
 * second bind.
 */
package com.lanteza.wms.transport.udp;

import static org.junit.Assert.assertTrue;

import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.UDPTransportShared;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class UDPPortSharingManagerTest
{
	@Test
	public void bindAfterAFailedBindReceivesOnThePort() throws Exception
	{
		ThreadPool pool = new ThreadPool(null, "UDPPortSharingManagerTest");
		pool.init(2);
		VHost vhost = new VHost("_defaultVHost_")
		{
			public ThreadPool getHandlerThreadPool()
			{
				return pool;
			}

			public ThreadPool getTransportThreadPool()
			{
				return pool;
			}
		};
		vhost.getUDPTransportManager().init(vhost);
		UDPPortSharingManager manager = new UDPPortSharingManager();
		UDPTransportShared base = (UDPTransportShared)manager.getTransport(false);
		base.setRTPContext(vhost.getRTPContext());
		CountDownLatch received = new CountDownLatch(1);
		IUDPMessageHandler handler = new IUDPMessageHandler()
		{
			public void handleMessage(SocketAddress address, Object message)
			{
				received.countDown();
			}

			public void sessionOpened(IUDPTransportSession session)
			{
			}

			public void sessionClosed(IUDPTransportSession session)
			{
			}
		};
		// Takes a free ephemeral port so the first bind meets a port in use; closing it right
		// after that bind frees the port for the second bind.
		DatagramSocket holder = new DatagramSocket(0);
		InetSocketAddress address = new InetSocketAddress(holder.getLocalPort());
		try
		{
			manager.bind(base, address, handler, pool.getExecutor(), null);
			holder.close();
			manager.bind(base, address, handler, pool.getExecutor(), null);

			DatagramSocket sender = new DatagramSocket();
			// A four-byte datagram to loopback on the shared port; the latch below waits up to 5
			// seconds for handleMessage to see it.
			sender.send(new DatagramPacket(new byte[] { (byte)0x80, 96, 0, 1 }, 4, InetAddress.getByName("127.0.0.1"), address.getPort()));
			sender.close();
			assertTrue(received.await(5, TimeUnit.SECONDS));
		}
		finally
		{
			// Closing an already closed DatagramSocket has no effect, so this is harmless on the
			// normal path and releases the port if an early step threw.
			holder.close();
			manager.unbind(base, address);
			pool.terminate();
		}
	}
}
