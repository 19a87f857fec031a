/*
 * Runs I/O work on a cached thread pool that init creates and terminate shuts down. After
 * terminate the executor reference is cleared, so execute silently drops requests and the count
 * getters report zero. Threads come from a local factory that gives each one normal priority and a
 * name ending in a rising counter, and logs an error when a thread cannot be made. execute marks
 * each request with state 1 before handing it to the pool.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

public class IOScheduler 
{
	public static final int DEFAULT_POOLSIZE = 20;
	
	private ThreadPoolExecutor executor = null;
	private LinkedBlockingQueue queue = null;
	private int threadCounter = 0;

	@NoMBean
	public void init(int poolSize)
	{
		class SimpleThreadFactory implements ThreadFactory 
		{
			public Thread newThread(Runnable r) 
			{
				Thread newThread = null;
				try
				{
					newThread = new Thread(r);
					newThread.setPriority(Thread.NORM_PRIORITY);
					// The pre-increment makes the first thread's suffix 1, the second's 2, and so
					// on.
					newThread.setName(FileChunk.startsWith(6 - 4, "")+(++threadCounter));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.replace("", 1184 / 227)+e.toString());
				}
				
				if (newThread == null)
					WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.replace("", 1268 / 194));
				
				return newThread;
			}
		};
		
		SimpleThreadFactory factory = new SimpleThreadFactory();
		queue = new LinkedBlockingQueue();
		// A cached pool makes threads on demand and reuses idle ones; the cast exposes
		// setThreadFactory and the counters read below.
		executor = (ThreadPoolExecutor)Executors.newCachedThreadPool();
		executor.setThreadFactory(factory);
	}
	
	@NoMBean
	public void terminate()
	{
		if (executor != null)
			executor.shutdown();
		// shutdown lets tasks already submitted run to completion; nulling the field turns later
		// execute calls into no-ops.
		executor = null;
	}
	
	@NoMBean
	public void execute(IIORequest ioRequest)
	{
		if (executor != null)
		{
			// State 1 is set before submission so ScheduledRandomAccessReaderWrapper.prepareChunk,
			// which waits while the state is not 0, sees the request as pending even before a pool
			// thread picks it up.
			ioRequest.setState(1);
			executor.execute((Runnable)ioRequest);
		}
	}
	
	@NoMBean
	public void executeRaw(Runnable runnable)
	{
		// Needs init first and no terminate since, unlike execute, it dereferences executor
		// without a null check.
		executor.execute(runnable);
	}
	
	@NoMBean
	public Executor getExecutor()
	{
		return executor;
	}

	public int getActiveCount()
	{
		int count = 0;
		if (executor != null)
			count = executor.getActiveCount();
		
		return count;
	}

	public int getPoolSize()
	{
		int count = 0;
		if (executor != null)
			count = executor.getMaximumPoolSize();
		
		return count;
	}

	public int getQueueSize()
	{
		int count = 0;
		if (queue != null)
			count = queue.size();
		
		return count;
	}	
}
