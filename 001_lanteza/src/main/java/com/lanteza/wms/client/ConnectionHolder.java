/*
 * grabConnection succeeds only on the first call after creation or a release, and it records
 * whether the connection was accepted. releaseConnection hands back the flags as they were and
 * clears both.
 */
package com.lanteza.wms.client;

/**
 * Marks one connection as counted, so that a counter takes it in once and lets it out once.
 */
public class ConnectionHolder
{
	private IClient client = null;
	private int connectionType = 0;
	private boolean counted = false;
	private boolean accepted = false;

	public ConnectionHolder(IClient client)
	{
		this.client = client;
	}

	public IClient getClient()
	{
		return client;
	}

	public int getConnectionType()
	{
		return connectionType;
	}

	public void setConnectionType(int connectionType)
	{
		this.connectionType = connectionType;
	}

	public synchronized boolean grabConnection(boolean accepted)
	{
		if (counted)
			return false;
		counted = true;
		this.accepted = accepted;
		return true;
	}

	public synchronized boolean[] releaseConnection()
	{
		// Element 0 is counted and element 1 is accepted. A second release returns {false, false},
		// so the caller can tell the connection was already let out.
		boolean[] result = new boolean[]{counted, accepted};
		counted = false;
		accepted = false;
		return result;
	}
}
