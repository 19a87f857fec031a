/*
 * Tests the UDP side of RTP transport. A shared multicast listener must hand received datagrams to
 * the handler bound on it. A multicast transport must report the address of its mode. A unicast
 * bind on a busy port must fail and leave its address free. The runner must go on after a handler
 * throws. setUp gives a two-thread pool to a virtual host as both handler and transport pool,
 * initializes its UDP transport manager and keeps the host's RTP context for the transport tests;
 * tearDown ends the pool.
 */
package com.lanteza.wms.rtp.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RTPTransportTest
{
	private ThreadPool pool = null;
	private RTPContext rtpContext = null;

	// a UDP message handler that counts down on each message it gets
	static class Handler implements IUDPMessageHandler
	{
		/**
		 * A count of one: await returns true as soon as the first message arrives.
		 */
		CountDownLatch received = new CountDownLatch(1);
		List<Object> messages = new ArrayList<Object>();

		public void handleMessage(SocketAddress address, Object message)
		{
			messages.add(message);
			received.countDown();
		}

		public void sessionOpened(IUDPTransportSession session)
		{
		}

		public void sessionClosed(IUDPTransportSession session)
		{
		}
	}

	@Before
	public void setUp()
	{
		pool = new ThreadPool(null, "RTPTransportTest");
		pool.init(2);
		// Both pool getters return the test's own pool, so transport and handler work runs on
		// threads that tearDown terminates.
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
		rtpContext = vhost.getRTPContext();
	}

	@After
	public void tearDown()
	{
		pool.terminate();
	}

	/**
	 * Binds an ephemeral port and closes it to learn a port that is free at that moment; nothing
	 * holds it until the test binds.
	 */
	private static int freePort() throws Exception
	{
		DatagramSocket socket = new DatagramSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	@Test
	public void testSharedMulticastListenerHandsPacketsToTheBoundGroup() throws Exception
	{
		int port = freePort();
		// Runs each task on the calling thread, so the listener's own thread calls the handler.
		Executor direct = new Executor()
		{
			public void execute(Runnable command)
			{
				command.run();
			}
		};
		RTPMulticastListener2 listener = new RTPMulticastListener2(new RTPUDPDatagramConfig(), port, direct);
		Handler handler = new Handler();
		// The datagram below goes to loopback on the listener's port, not to the group address,
		// yet it must still reach this handler.
		listener.bind("239.255.12.34", handler);
		// A daemon thread cannot keep the JVM alive if the listener is left running.
		listener.setDaemon(true);
		listener.start();

		DatagramSocket sender = new DatagramSocket();
		byte[] data = new byte[] { (byte)0x80, 96, 0, 1 };
		sender.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), port));
		sender.close();
		try
		{
			assertTrue(handler.received.await(5, TimeUnit.SECONDS));
			// The handler gets the datagram as a MINA ByteBuffer whose limit is the 4 bytes sent.
			assertEquals(4, ((org.apache.mina.common.ByteBuffer)handler.messages.get(0)).limit());
		}
		finally
		{
			// Unbinds, tells the thread to end, and waits up to five seconds for it.
			listener.unbindAll();
			listener.quit();
			listener.join(5000);
		}
	}

	@Test
	public void testMulticastTransportBindsTheAddressOfItsMode() throws Exception
	{
		int inPort = freePort();
		int outPort = freePort();
		RTPMulticastTransport2 transport = new RTPMulticastTransport2();
		transport.setRTPContext(rtpContext);
		try
		{
			InetSocketAddress bound = transport.bind(new RTPUDPDatagramConfig(), new Handler(), "239.255.12.34", inPort, "239.255.12.35", outPort, 2);
			assertEquals(new InetSocketAddress("239.255.12.35", outPort), bound);
		}
		finally
		{
			transport.unbindAll();
		}
	}

	@Test
	public void testUnicastBindOnAPortInUseFails() throws Exception
	{
		// Held open for the whole test, so the transport's bind on the same port cannot succeed.
		DatagramSocket holder = new DatagramSocket(0);
		int port = holder.getLocalPort();
		RTPUDPTransportMina transport = new RTPUDPTransportMina();
		transport.setRTPContext(rtpContext);
		try
		{
			// The failed bind returns null rather than throwing.
			assertNull(transport.bind(null, new Handler(), null, port, null, 0, 1));
			// the address is free again for the next bind
			InetSocketAddress address = new InetSocketAddress(port);
			// Acquiring the address succeeds, so the failed bind did not leave it held in the
			// context; releasing it again puts the context back as it was.
			assertTrue(rtpContext.acquireSocketAddress(address));
			rtpContext.releaseSocketAddress(address);
		}
		finally
		{
			transport.unbindAll();
			holder.close();
		}
	}

	@Test
	public void testRunnerGoesOnAfterAHandlerThrows() throws Exception
	{
		UDPRunner runner = new UDPRunner();
		// a pool's worker: a task that throws ends there
		runner.setExecutor(new Executor()
		{
			public void execute(Runnable command)
			{
				try
				{
					command.run();
				}
				catch (RuntimeException e)
				{
				}
			}
		});
		Handler failing = new Handler()
		{
			public void handleMessage(SocketAddress address, Object message)
			{
				throw new IllegalStateException("bad packet");
			}
		};
		Handler handler = new Handler();
		// The first handler throws inside the executor; the second message must still arrive, so
		// the plain handler records exactly one.
		runner.handleMessage(null, failing, "first");
		runner.handleMessage(null, handler, "second");
		assertEquals(1, handler.messages.size());
	}
}
