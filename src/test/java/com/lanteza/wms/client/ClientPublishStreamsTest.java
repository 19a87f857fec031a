/*
 * Checks that a stream added to a client's publish list while the client is sending direct
 * messages is kept. Two latches order the threads: the first stream's send signals the publisher,
 * then waits up to 500 ms for the second stream to be added.
 */
package com.lanteza.wms.client;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.vhost.VHost;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ClientPublishStreamsTest
{
	@Test
	public void streamPublishedWhileDirectMessagesAreSentWaitsForTheList() throws Exception
	{
		final Client client = new Client(new VHost("_defaultVHost_"), 1);
		final CountDownLatch sending = new CountDownLatch(1);
		final CountDownLatch added = new CountDownLatch(1);
		client.addPublishStreams(new MediaStreamDisconnected()
		{
			public void processSendDirectMessages()
			{
				sending.countDown();
				try
				{
					// The wait is bounded, so if adding blocks until sending ends, the test still
					// finishes instead of deadlocking.
					added.await(500, TimeUnit.MILLISECONDS);
				}
				catch (InterruptedException e)
				{
				}
			}
		});
		Thread publisher = new Thread()
		{
			public void run()
			{
				try
				{
					sending.await();
				}
				catch (InterruptedException e)
				{
				}
				client.addPublishStreams(new MediaStreamDisconnected());
				added.countDown();
			}
		};
		publisher.start();
		client.getStreamSendDirectMessages();
		publisher.join();
		// Both streams must be listed once the publisher thread has finished.
		assertEquals(2, client.getPublishStreams().size());
	}
}
