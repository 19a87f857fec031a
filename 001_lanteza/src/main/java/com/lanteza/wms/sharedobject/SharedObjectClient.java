/*
 * Pairs a connected client with the shared object version last sent to it. The client is fixed at
 * construction, while the version changes only through setVersion.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

/**
 * A client connected to a shared object, with the last shared object version sent to it
 * (-1 until its first update).
 */
public class SharedObjectClient
{
	private IClient client = null;
	private int version = -1;

	public SharedObjectClient(IClient client)
	{
		this.client = client;
	}

	public IClient getClient()
	{
		return client;
	}

	public int getVersion()
	{
		return version;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}
}
