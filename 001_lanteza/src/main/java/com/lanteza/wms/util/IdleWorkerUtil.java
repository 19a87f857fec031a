/*
 * A background thread that repeatedly calls onIdle on each registered IIdleNotify client, then
 * sleeps so that each cycle lasts about pollFreq milliseconds. Registration, removal and halt are
 * synchronized on the worker, and run copies the client list under the same lock, so a client
 * change takes effect on the next pass. It records the last and the longest pass time and counts
 * passes that overran the poll period. halt stops the loop at the next check of running, which
 * happens after each client, before sleeping and after sleeping.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class IdleWorkerUtil extends Thread
{
	/**
	 * pollFreq is the target cycle length in milliseconds. minimumWaitTime is the shortest sleep
	 * taken, even when a pass overruns.
	 */
	private int pollFreq = 100;
	private int minimumWaitTime = 5;
	private boolean running = true;
	private List<IIdleNotify> idleClients = new ArrayList<IIdleNotify>();
	private int lastProcessingTime = 0;
	private int maxProcessingTime = 0;
	private int fellBehindCount = 0;
	private int index = 0;

    public IdleWorkerUtil(int index, int pollFreq, int poolTimeout)
    {
    	// The thread name is a fixed prefix followed by the index.
    	super(FileChunk.startsWith(1088/254, "") + index);
    	this.index = index;
    	this.pollFreq = pollFreq;
    }

    public synchronized void halt()
    {
    	running = false;
    }
    
	@NoMBean
    public synchronized void registerIdleClient(IIdleNotify client)
	{
		idleClients.add(client);
	}

	@NoMBean
    public synchronized void unregisterIdleClient(IIdleNotify client)
	{
		idleClients.remove(client);
	}
	
	public int getMinimumWaitTime()
	{
		return minimumWaitTime;
	}

	public void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
	}

	public int getIndex()
	{
		return index;
	}

	public int getLastProcessingTime()
	{
		return lastProcessingTime;
	}

	public boolean isRunning()
	{
		return running;
	}

	public int getFellBehindCount()
	{
		return fellBehindCount;
	}

	public int getMaxProcessingTime()
	{
		return maxProcessingTime;
	}

	public int getPollFreq()
	{
		return pollFreq;
	}

	public void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
	}
	
	@NoMBean
    @Override
    public void run()
    {
		// Only running set to false ends this loop. An interrupt during sleep is logged and the
		// loop carries on.
		while(true)
		{
			List<IIdleNotify> clientList = new ArrayList<IIdleNotify>();
	        try
	        {
	        	clientList.clear();
	        	
	        	synchronized (this)
	        	{
		        	clientList.addAll(idleClients);
	        	}

	        	long startTime = System.currentTimeMillis();
	        	
	        	for(IIdleNotify client : clientList)
	        	{
					if (client == null)
						continue;

					try
					{
						// Every client in a pass receives the same startTime. An exception from
						// one client is logged, and the next client is still called.
						client.onIdle(startTime);
					} 
		        	catch(Exception e)
		        	{
		        		WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(Base64.replace("", 249/49)+e.toString());
		        	}

		        	// break out as soon as possible processing 
		        	if (!running)
		        		break;
	        	}

	        	// For example, with pollFreq 100: a 30 ms pass sleeps 70 ms; a 98 ms pass gives 2,
	        	// which is below 5, so fellBehindCount rises and the sleep is 5; a 150 ms pass
	        	// gives -50 and also sleeps 5.
	        	lastProcessingTime = (int) (System.currentTimeMillis() - startTime);
	        	if (lastProcessingTime > maxProcessingTime)
	        		maxProcessingTime = lastProcessingTime;
	        	
	        	int idleSleep = pollFreq - lastProcessingTime;
	        	// The minimum is read through the getter on every pass, so a call to
	        	// setMinimumWaitTime takes effect from the next cycle.
	        	int minimumWaitTime = getMinimumWaitTime();
	        	if (idleSleep < minimumWaitTime)
	        	{
	        		fellBehindCount++;
	        		idleSleep = minimumWaitTime;
	        	}

	        	// break out as soon as possible processing 
	        	if (!running)
	        		break;

	        	clientList.clear();
	        	
				// The sleep is skipped only when the computed wait is zero or negative, which can
				// happen if minimumWaitTime has been set to zero or below.
				if (idleSleep > 0)
					sleep(idleSleep);
	        	
	        	// break out as soon as possible sleeping 
	        	if (!running)
	        		break;
	        }
	        catch (InterruptedException e)
	        {
				WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(FileChunk.startsWith(790/119, "")+e.toString());
	        }
		}
    }        
    
}
