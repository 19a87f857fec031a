/*
 * Tracks UDP port pairs by their even port, whether the caller picks the port or it is handed out
 * in turn from the starting port, and also tracks bound socket addresses. All the sets share one
 * lock, which getLock exposes so callers can group several calls.
 */
package com.lanteza.wms.transport.udp;

import java.net.SocketAddress;
import java.util.HashSet;
import java.util.Set;

// hands out the server's RTP/RTCP port pairs (even RTP port, RTCP one above) and guards bound socket addresses
public class UDPPortManager
{
	private int datagramStartingPort = 6970;
	private boolean datagramPortSharing = false;
	private int nextPort = -1;
	private Set<Integer> usedPairs = new HashSet<Integer>();
	private Set<Integer> autoAssignedPairs = new HashSet<Integer>();
	private Set<SocketAddress> usedAddresses = new HashSet<SocketAddress>();
	private Object lock = new Object();

	public Object getLock()
	{
		return lock;
	}

	public int[] expandToPortPair(int port)
	{
		// Clearing the low bit gives the even port: 6971 gives {6970, 6971}.
		int rtpPort = port & ~1;
		return new int[]{rtpPort, rtpPort + 1};
	}

	public int acquireUDPPortPair(int port)
	{
		synchronized (lock)
		{
			// The pair is keyed by its even port, but the given port comes back unchanged: 6971
			// returns 6971 when 6970 is free, and -1 when it is taken.
			return usedPairs.add(port & ~1) ? port : -1;
		}
	}

	public int acquireUDPPortPair()
	{
		synchronized (lock)
		{
			int first = datagramStartingPort & ~1;
			// The scan restarts at the even starting port when its position is unset or past
			// 65534.
			if (nextPort < first || nextPort > 65534)
				nextPort = first;
			int start = nextPort;
			do
			{
				int port = nextPort;
				nextPort += 2;
				if (nextPort > 65534)
					nextPort = first;
				if (usedPairs.add(port))
				{
					// Marks the pair so isPortAutoAssigned can tell it apart from caller-chosen
					// pairs.
					autoAssignedPairs.add(port);
					return port;
				}
			}
			while (nextPort != start);
			// Reached after one full lap in which every pair was taken.
			return -1;
		}
	}

	public void releaseUDPPortPair(int port)
	{
		synchronized (lock)
		{
			usedPairs.remove(port & ~1);
			autoAssignedPairs.remove(port & ~1);
		}
	}

	public boolean isPortAutoAssigned(int port)
	{
		synchronized (lock)
		{
			return autoAssignedPairs.contains(port & ~1);
		}
	}

	public boolean acquireSocketAddress(SocketAddress address)
	{
		synchronized (lock)
		{
			return usedAddresses.add(address);
		}
	}

	public boolean releaseSocketAddress(SocketAddress address)
	{
		synchronized (lock)
		{
			return usedAddresses.remove(address);
		}
	}

	public int getDatagramStartingPort()
	{
		return datagramStartingPort;
	}

	public void setDatagramStaringPort(int datagramStartingPort)
	{
		this.datagramStartingPort = datagramStartingPort;
	}

	public boolean isDatagramPortSharing()
	{
		return datagramPortSharing;
	}

	public void setDatagramPortSharing(boolean datagramPortSharing)
	{
		this.datagramPortSharing = datagramPortSharing;
	}
}
