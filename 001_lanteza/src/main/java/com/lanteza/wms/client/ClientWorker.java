/*
 * run drains the client's request queue one buffer at a time and ends when the queue is empty.
 * processNextReq parses one message into a list of response functions, marks the client active,
 * and only then runs those functions. The running flag and the thread field, both read and written
 * under this object's lock, record whether a worker is draining the queue.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Runs the queued requests of one client on a pool thread; processNextReq handles one incoming
 * message at once on the calling thread.
 */
public class ClientWorker implements Runnable
{
	private Client client = null;
	private boolean running = false;
	private Thread thread = null;

	public ClientWorker(Client client)
	{
		this.client = client;
	}

	public static void processNextReq(IVHost vhost, Client client, ByteBuffer msg, int offset, int length)
	{
		// Parsing fills this list. Nothing in it runs until the whole request is processed and the
		// client has been touched.
		List respFunctions = new ArrayList();
		RequestProcessData.processNextRequest(vhost, client, msg, offset, length, respFunctions);
		client.touch();
		RequestProcessFunctions.processFunctions(vhost, client, respFunctions);
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	public synchronized void setRunning(boolean running)
	{
		this.running = running;
	}

	public synchronized Thread getThread()
	{
		return thread;
	}

	public void run()
	{
		synchronized (this)
		{
			thread = Thread.currentThread();
		}
		while (true)
		{
			RequestData data = null;
			// the client queues under this lock, so an empty queue and the stop are seen together
			synchronized (this)
			{
				data = client.getNextRequestData();
				if (data == null)
				{
					// The empty check and the clearing of thread and running happen under one
					// lock. A caller that checks isRunning after queuing therefore sees either a
					// worker that will pick the item up or one that has stopped.
					thread = null;
					running = false;
					return;
				}
			}
			// Only the unread bytes are processed, from the buffer's position for its remaining
			// count.
			processNextReq(client.getVHost(), client, data.buffer, data.buffer.position(), data.buffer.remaining());
		}
	}
}
