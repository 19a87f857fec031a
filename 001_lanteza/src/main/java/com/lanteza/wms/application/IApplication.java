/*
 * Declares what an application offers: its instances by name, its paths and properties, its vhost,
 * listeners for instance events, and counters for connections, I/O and running time.
 */
package com.lanteza.wms.application;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

public interface IApplication
{
	public void shutdown(boolean bImmediate);

	public void shutdownAppInstance(String appInstance);

	public List<String> getAppInstanceNames();

	public String getApplicationPath();

	public String getConfigPath();

	public boolean isAppInstanceLoaded(String appInstanceName);

	public IApplicationInstance getAppInstance(String appInstanceName);

	public String getName();

	public IVHost getVHost();

	public WMSProperties getProperties();

	public void addApplicationInstanceListener(IApplicationInstanceNotify appInstanceListener);

	public void removeApplicationInstanceListener(IApplicationInstanceNotify appInstanceListener);

	public ConnectionCounter getConnectionCounter();

	public ConnectionCounterSimple getConnectionCounter(int n);

	public double getTimeRunningSeconds();

	public IOPerformanceCounter getIoPerformanceCounter();

	public IOPerformanceCounter getIoPerformanceCounter(int n);

	/**
	 * Returns nothing, so its results come back in the array passed in.
	 */
	public void getProtocolUsage(boolean[] protocolUsage);
}
