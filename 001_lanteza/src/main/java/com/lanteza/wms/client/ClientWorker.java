package com.lanteza.wms.client;

import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Runs the requests of one client on a pool thread; processNextReq handles one incoming message
 * at once on the calling thread.
 */
public class ClientWorker implements Runnable
{
	private boolean running = false;
	private Thread thread = null;

	public static void processNextReq(IVHost vhost, Client client, ByteBuffer msg, int offset, int length)
	{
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
		try
		{
		}
		finally
		{
			synchronized (this)
			{
				thread = null;
				running = false;
			}
		}
	}
}
