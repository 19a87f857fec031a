/*
 * Checks how a shared object versions its slots and how a client's synced version follows it. It
 * also checks that a shared object made without a parent collection still takes clients.
 */
package com.lanteza.wms.sharedobject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.vhost.VHost;

import org.junit.Test;

public class SharedObjectTest
{
	@Test
	public void slotsSetVersionedAndSyncedToClient()
	{
		Client client = new Client(new VHost("_defaultVHost_"), 3);
		SharedObjects sharedObjects = new SharedObjects(false);
		ISharedObject so = sharedObjects.getOrCreate("chat");
		so.addClient(client);

		SharedObject sharedObject = (SharedObject)so;
		AMFDataItem second = new AMFDataItem("again");
		// Each set and delete raises the object's version by one. Three sets give 3, and the
		// second set of msg stamps that slot with version 2 and replaces its data.
		sharedObject.setSlotValue(client, "msg", new AMFDataItem("hi"));
		sharedObject.setSlotValue(client, "msg", second);
		sharedObject.setSlotValue(client, "user", new AMFDataItem("bob"));
		assertEquals(3, sharedObject.getVersion());
		assertEquals(2, sharedObject.getSlot("msg").getSoVersion());
		assertSame(second, sharedObject.getSlot("msg").getData());
		// A newly added client starts at version -1, before any sync.
		assertEquals(-1, so.getClients().get(0).getVersion());

		// Gathering the client's updates brings its version up to the object's 3 and leaves a
		// response pending.
		client.getSharedObjectUpdates();
		assertEquals(3, so.getClients().get(0).getVersion());
		assertTrue(client.getRespFunctions().isPending());

		// A delete counts as a change too, taking the version from 3 to 4.
		sharedObject.deleteSlot(client, "user");
		assertEquals(4, sharedObject.getVersion());
		assertFalse(sharedObject.containsSlot("user"));
	}

	@Test
	public void clientsOfASharedObjectWithoutParent()
	{
		Client client = new Client(new VHost("_defaultVHost_"), 4);
		// Built directly, with a null parent, rather than through a SharedObjects collection.
		SharedObject sharedObject = new SharedObject("chat", false, null);
		sharedObject.addClient(client);
		assertEquals(1, sharedObject.getClients().size());
	}
}
