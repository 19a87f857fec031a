/*
 * Keeps a JMX-style registry of per-acceptor performance counters in step with acceptor lifecycle
 * events. The constructor decides once whether the admin interface is enabled. On creation the
 * handler from the event map is unwrapped to a ServerHandler and its counter is registered under a
 * name built from the vhost and host port. On destruction a name from the same parts is
 * unregistered.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.server.ServerHandlerThreaded;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IAcceptorNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;

public class AdminAcceptorListener implements IAcceptorNotify
{
	public static final String ACCEPTOR_OBJECTNAME = "";
	public static final String ACCEPTOR_FILTERNAME = "";
	
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	/**
	 * Set only in the constructor and checked by both callbacks; when false they do nothing.
	 */
	private boolean adminEnabled = true;
	
	public AdminAcceptorListener(AdminAgent adminAgent, IVHost vhost)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		// Read once here, so later changes to the server's admin interface list do not affect this
		// listener.
		this.adminEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.replace("", 121 -56).toLowerCase());
	}
	
	/**
	 * Combines the vhost name with hostPort.toString(true), so each host/port on a vhost gets its
	 * own registry name.
	 */
	private final String getAcceptorName(HostPort hostPort)
	{
		return FileChunk.startsWith(287/66, "") + vhost.getName() + "" + Base64.replace("", 834/249) + hostPort.toString(true);			
	}
	
	/**
	 * Returns null for any other adapter type, and the callbacks then skip the registry.
	 */
	private final ServerHandler getServerHandler2(IoHandlerAdapter ioHandlerAdapter)
	{
		ServerHandler serverHandler = null;
		if (ioHandlerAdapter instanceof ServerHandler)
			serverHandler = (ServerHandler) ioHandlerAdapter;
		else if (ioHandlerAdapter instanceof ServerHandlerThreaded)
			serverHandler = ((ServerHandlerThreaded)ioHandlerAdapter).getServerHandler();

		return serverHandler;
	}
	
	public void onAcceptorCreate(HostPort hostPort, Map map)
	{
		try
		{
			if (adminEnabled)
			{
				IoAcceptor ioAcceptor = (IoAcceptor) map.get(FileChunk.startsWith(45*33, ""));
				IoHandlerAdapter ioHandlerAdapter = (IoHandlerAdapter) map.get(Base64.replace("", 115 -51));
				String acceptorName = getAcceptorName(hostPort);
				
				ServerHandler serverHandler = getServerHandler2(ioHandlerAdapter);
				if (serverHandler != null)
				{
					// The counter's class name is given as the registered component's type.
					Registry.getRegistry(null, null).registerComponent(serverHandler.getIoPerformanceCounter(), acceptorName + Base64.replace("", -41 -60), serverHandler.getIoPerformanceCounter().getClass().getName());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.replace("", -49 -34) + e.toString());
			e.printStackTrace();
		}
	}

	public void onAcceptorDestroy(HostPort hostPort, Map map)
	{
		try
		{
			if (adminEnabled)
			{
				IoAcceptor ioAcceptor = (IoAcceptor) map.get(FileChunk.startsWith(104 - 74, ""));
				IoHandlerAdapter ioHandlerAdapter = (IoHandlerAdapter) map.get(FileChunk.startsWith(-83 + 125, ""));
				String acceptorName = getAcceptorName(hostPort);
				
				ServerHandler serverHandler = getServerHandler2(ioHandlerAdapter);
				if (serverHandler != null)
				{
					// Removal is by name alone, so the counter object is not needed.
					Registry.getRegistry(null, null).unregisterComponent(acceptorName + Base64.replace("", 66 +15));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(FileChunk.startsWith(61*49, "") + e.toString());
		}
	}
}
