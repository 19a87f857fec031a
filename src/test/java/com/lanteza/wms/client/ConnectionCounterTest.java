/*
 * Checks that a ConnectionCounter counts a client in once and out once however often accept and
 * disconnect are repeated, and that a rejected client adds to the rejected total but never to the
 * current count. Each change must also show on the application instance's counter at index 0 and
 * on the application's counter. setUp replaces the static MediaStreamBase.sinfo map before
 * building a virtual host, an application instance and a client, and tearDown puts the saved map
 * back so later tests find it unchanged.
 */
package com.lanteza.wms.client;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.VHost;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ConnectionCounterTest
{
	private IApplicationInstance appInstance = null;
	private Client client = null;
	/**
	 * Keeps the map that MediaStreamBase.sinfo held before setUp replaced it, so that tearDown can
	 * restore it.
	 */
	private Map sinfo = null;

	@Before
	public void setUp()
	{
		sinfo = MediaStreamBase.sinfo;
		// test only: what a passed licence check would have put in the licence information
		MediaStreamBase.sinfo = new HashMap()
		{
			// Whatever the key, the lookup finds BigInteger.ONE.
			public Object get(Object key)
			{
				return BigInteger.ONE;
			}
		};
		VHost vhost = new VHost("_defaultVHost_");
		appInstance = new Application("live", vhost).getAppInstance("_definst_");
		client = new Client(vhost, 1);
	}

	@After
	public void tearDown()
	{
		MediaStreamBase.sinfo = sinfo;
	}

	@Test
	public void clientCountedInOnceAndOutOnce()
	{
		ConnectionCounter counter = appInstance.getConnectionCounter();
		counter.acceptConnection(client.getConnectionHolder(), new byte[0]);
		// A second accept of the same holder must not count the client again.
		counter.acceptConnection(client.getConnectionHolder(), new byte[0]);
		assertEquals(1, counter.getCurrent());
		assertEquals(1, appInstance.getConnectionCounter(0).getCurrent());
		assertEquals(1, appInstance.getApplication().getConnectionCounter().getCurrent());

		counter.disconnect(client.getConnectionHolder(), new byte[0]);
		// A second disconnect must not push the count below zero.
		counter.disconnect(client.getConnectionHolder(), new byte[0]);
		assertEquals(0, counter.getCurrent());
		assertEquals(0, appInstance.getConnectionCounter(0).getCurrent());
		assertEquals(0, appInstance.getApplication().getConnectionCounter().getCurrent());
		// The total also stays at 1, even though accept was called twice.
		assertEquals(1, counter.getTotalAccepted());
	}

	@Test
	public void rejectedClientIsNotCountedIn()
	{
		ConnectionCounter counter = appInstance.getConnectionCounter();
		counter.rejectConnection(client.getConnectionHolder(), 1, new byte[0]);
		// Disconnecting a client that was never accepted leaves the current count at 0.
		counter.disconnect(client.getConnectionHolder(), new byte[0]);
		assertEquals(0, counter.getCurrent());
		assertEquals(1, counter.getTotalRejected());
		assertEquals(1, appInstance.getConnectionCounter(0).getTotalRejected());
	}
}
