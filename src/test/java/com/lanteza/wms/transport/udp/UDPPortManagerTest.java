/*
 * Exercises UDPPortManager's port pairs, which start at an even port, are taken automatically or
 * by number, and are freed for reuse. It also covers a separate set of socket addresses that can
 * each be held once.
 */
package com.lanteza.wms.transport.udp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;

import org.junit.Test;

public class UDPPortManagerTest
{
	@Test
	public void testPortPairsAreEvenUniqueAndReusedOnRelease()
	{
		UDPPortManager portManager = new UDPPortManager();
		// A start of 7001 still gives 7000 as the first pair, so an odd start is lowered to the
		// even port below it.
		portManager.setDatagramStaringPort(7001);

		int first = portManager.acquireUDPPortPair();
		int second = portManager.acquireUDPPortPair();
		assertEquals(7000, first);
		assertEquals(7002, second);
		assertTrue(portManager.isPortAutoAssigned(first + 1));

		// a pair asked for by number is taken once and is not auto assigned
		assertEquals(-1, portManager.acquireUDPPortPair(7003));
		assertEquals(7010, portManager.acquireUDPPortPair(7010));
		assertFalse(portManager.isPortAutoAssigned(7010));
		// Automatic assignment goes on from 7004; the 7010 pair taken by number does not move it.
		assertEquals(7004, portManager.acquireUDPPortPair());

		portManager.releaseUDPPortPair(first);
		assertEquals(7000, portManager.acquireUDPPortPair(7000));
	}

	@Test
	public void testSocketAddressAcquiredOnce()
	{
		UDPPortManager portManager = new UDPPortManager();
		InetSocketAddress address = new InetSocketAddress(7000);
		assertTrue(portManager.acquireSocketAddress(address));
		// An equal but distinct InetSocketAddress is refused, so held addresses are matched by
		// value, not by object.
		assertFalse(portManager.acquireSocketAddress(new InetSocketAddress(7000)));
		assertTrue(portManager.releaseSocketAddress(address));
		assertTrue(portManager.acquireSocketAddress(address));
	}
}
