/*
 * Drives a Stream's playlist with no provider attached. The first test records each start and stop
 * notification from a listener while the stream moves from item to item, and the second checks
 * item order after an insert. Both tests call closeAndWait in finally, so the stream is closed
 * even when an assertion fails.
 */
package com.lanteza.wms.stream.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The stream runs here without a Publisher: creating one needs a running application instance, so
 * the items start with no provider, and the switching between them is what is seen.
 */
public class StreamTest
{
	/**
	 * Filled by listener callbacks and read by the test thread, so every access locks on the list
	 * itself.
	 */
	private final List<String> events = new ArrayList<String>();

	/**
	 * Polls every 5 ms for up to 3 seconds and returns quietly on timeout, so a missing event
	 * shows up as a failed assertion afterwards.
	 */
	private void awaitEvents(int count) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < end)
		{
			synchronized (events)
			{
				if (events.size() >= count)
					return;
			}
			Thread.sleep(5);
		}
	}

	@Test
	public void streamSwitchesBetweenItsPlaylistItems() throws Exception
	{
		Stream stream = new Stream();
		stream.addListener(new IStreamActionNotify()
		{
			public void onPlaylistItemStart(Stream stream, PlaylistItem item)
			{
				synchronized (events)
				{
					events.add("start " + item.getName());
				}
			}

			public void onPlaylistItemStop(Stream stream, PlaylistItem item)
			{
				synchronized (events)
				{
					events.add("stop " + item.getName());
				}
			}
		});

		try
		{
			stream.play("a", -1, -1, true);
			stream.play("b", -1, -1, false);
			// Waits for "start a" before checking that the first item played is current.
			awaitEvents(1);
			assertEquals("a", stream.getCurrentItem().getName());

			// Switching stops a and starts b, taking the log from one event to three.
			stream.next();
			awaitEvents(3);
			assertEquals("b", stream.getCurrentItem().getName());

			stream.previous();
			awaitEvents(5);
			synchronized (events)
			{
				assertEquals(Arrays.asList("start a", "stop a", "start b", "stop b", "start a"), events);
			}
		}
		finally
		{
			stream.closeAndWait();
		}
	}

	@Test
	public void itemAddedAfterANamedItemFollowsIt() throws Exception
	{
		Stream stream = new Stream();
		try
		{
			stream.play("a", -1, -1, true);
			stream.play("b", -1, -1, false);
			// Returns true once "a" is found, and "c" lands directly after it, giving a, c, b.
			assertTrue(stream.addToPlaylist("a", "c", -1, -1));
			List<String> names = new ArrayList<String>();
			for (PlaylistItem item : stream.getPlaylist())
				names.add(item.getName());
			assertEquals(Arrays.asList("a", "c", "b"), names);
		}
		finally
		{
			stream.closeAndWait();
		}
	}
}
