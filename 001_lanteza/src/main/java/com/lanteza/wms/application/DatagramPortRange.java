/*
 * Stores a port range with both ends included and tests single ports against it.
 */
package com.lanteza.wms.application;

/**
 * A range of UDP ports, first and last included, that incoming RTP may use.
 */
public class DatagramPortRange
{
	private int firstPort = 0;
	private int lastPort = 65535;

	public DatagramPortRange(int firstPort, int lastPort)
	{
		this.firstPort = firstPort;
		this.lastPort = lastPort;
	}

	public static DatagramPortRange createAllPorts()
	{
		return new DatagramPortRange(0, 65535);
	}

	public boolean isValid(int port)
	{
		// For 6970 to 6999, port 6999 passes and 7000 fails. A first port above the last accepts
		// no port at all.
		return port >= firstPort && port <= lastPort;
	}
}
