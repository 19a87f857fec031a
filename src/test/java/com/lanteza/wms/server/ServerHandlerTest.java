/*
 * Checks that the server handler leaves open an idle session that uses the tunneling POST protocol
 * and is marked open. The test registers a virtual host under the handler's name and creates a
 * session through sessionCreated, which attaches the session info. It sets the protocol and open
 * state on that info, reports both-idle, and expects the session not to be closing. The host is
 * removed afterwards.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.assertFalse;

import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.VHostSingleton;

import java.net.SocketAddress;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFilterChain;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoService;
import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.TransportType;
import org.apache.mina.common.support.BaseIoSession;
import org.junit.Test;

public class ServerHandlerTest
{
	// a session without a transport: close() only marks it closing
	static class TestSession extends BaseIoSession
	{
		protected void close0()
		{
		}

		protected void updateTrafficMask()
		{
		}

		public IoService getService()
		{
			return null;
		}

		public IoServiceConfig getServiceConfig()
		{
			return null;
		}

		public IoHandler getHandler()
		{
			return null;
		}

		public IoSessionConfig getConfig()
		{
			return null;
		}

		public IoFilterChain getFilterChain()
		{
			return null;
		}

		public TransportType getTransportType()
		{
			return null;
		}

		public SocketAddress getRemoteAddress()
		{
			return null;
		}

		public SocketAddress getLocalAddress()
		{
			return null;
		}

		public SocketAddress getServiceAddress()
		{
			return null;
		}
	}

	@Test
	public void testIdleTunneledSessionStaysOpen()
	{
		// Registers a host under the name the handler is built with; the finally block removes it
		// so the registry is left as before.
		VHostSingleton.getInstance("tunnelvhost", true);
		try
		{
			TestSession session = new TestSession();
			ServerHandler handler = new ServerHandler("tunnelvhost", false, new HostPort(), null);
			handler.sessionCreated(session);
			// an open session of the tunneling POST protocol
			RtmpSessionInfo si = (RtmpSessionInfo)session.getAttribute(ServerHandler.WMSSESSIONINFO);
			si.setProtocol(39);
			si.setOpen(true);

			// A both-idle report; isClosing stays false only if the handler did not call close on
			// the session.
			handler.sessionIdle(session, IdleStatus.BOTH_IDLE);
			assertFalse(session.isClosing());
		}
		finally
		{
			VHostSingleton.remove("tunnelvhost");
		}
	}
}
