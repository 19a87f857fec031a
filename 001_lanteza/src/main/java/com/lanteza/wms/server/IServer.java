/*
 * Server-wide accessors: properties, user agents, connection and I/O counters both overall and per
 * protocol index, and the transport and handler thread pools with their core sizes. It also gives
 * the UDP port manager, the command interface handler with its host and port, and the dynamic log
 * settings. addServerListener registers an IServerNotify for lifecycle events.
 */
package com.lanteza.wms.server;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.List;
import java.util.Properties;

/**
 * The running server as the rest of the program sees it.
 */
public interface IServer
{
	public void addServerListener(IServerNotify listener);

	public WMSProperties getProperties();

	/**
	 * Returns a raw List with no declared element type.
	 */
	public List getAdminInterfaceObjectList();

	public String[] getUserAgents();

	public void setUserAgents(String[] userAgents);

	public ConnectionCounter getConnectionCounter();

	/**
	 * The int overloads take a protocol index and return that protocol's counter instead of the
	 * server-wide one.
	 */
	public ConnectionCounterSimple getConnectionCounter(int protocolIndex);

	public IOPerformanceCounter getIoPerformanceCounter();

	public IOPerformanceCounter getIoPerformanceCounter(int protocolIndex);

	public int getCoreTransportPoolSize();

	public void setCoreTransportPoolSize(int coreTransportPoolSize);

	public int getCoreHandlerPoolSize();

	public void setCoreHandlerPoolSize(int coreHandlerPoolSize);

	public ThreadPool getTransportThreadPool();

	public ThreadPool getHandlerThreadPool();

	public UDPPortManager getUDPPortManager();

	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler();

	public void setCommandInterfaceHostPort(HostPort commandInterfaceHostPort);

	public Properties getDynamicLogProperties();

	public boolean isDynamicLogContextLoaded(String context);
}
