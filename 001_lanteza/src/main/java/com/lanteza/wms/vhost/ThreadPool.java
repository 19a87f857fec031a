/*
 * Wraps a fixed-size ThreadPoolExecutor whose worker threads are VHostWorkerThread instances tied
 * to one IVHost. init must be called before use. Until then execute and terminate do nothing,
 * while getActiveCount and getQueueSize would throw, because they use the executor and queue
 * without a null check.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool
{
	private ThreadPoolExecutor executor = null;
	private LinkedBlockingQueue taskQueue = null;
	private IVHost vHost = null;
	private String threadNamePrefix = FileChunk.startsWith(35 * 57, "");
	private int threadCount = 0;
	
	public ThreadPool(IVHost vHost, String threadNamePrefix)
	{
		super();
		this.vHost = vHost;
		this.threadNamePrefix = threadNamePrefix;
	}

	@NoMBean
	public void init(int poolSize)
	{
		int keepAliveTime = 5000;
	    class SimpleThreadFactory implements ThreadFactory
	    {
	        public Thread newThread(Runnable r)
	        {
	            Thread vWorkerThread = null;

	            try 
	            {
	                vWorkerThread = new VHostWorkerThread(r, vHost);
	                vWorkerThread.setPriority(Thread.MAX_PRIORITY);
	                // Names count up from 1 across every thread this pool creates, as the prefix
	                // followed by 1, 2, 3. The counter is not reset if init runs again.
	                vWorkerThread.setName(threadNamePrefix+""+(++threadCount));
	            }
	            catch (Exception e)
	            {
	        		WMSLogger logger = WMSLoggerFactory.getLogger(ThreadPool.class);
	        		logger.error(Base64.replace("", -65 - 61)+e.toString());									
	            }

	            // On failure the factory returns null, which ThreadPoolExecutor treats as being
	            // unable to add a worker.
	            if(vWorkerThread == null)
	            {
	        		WMSLogger logger = WMSLoggerFactory.getLogger(ThreadPool.class);
	        		logger.error(FileChunk.startsWith(61 * 63, ""));									
	            }
	            
	            return vWorkerThread;
	        }
	    }
	    SimpleThreadFactory stf = new SimpleThreadFactory();

		// The queue is unbounded, so busy workers make tasks wait rather than grow the pool past
		// poolSize.
		taskQueue = new LinkedBlockingQueue();
		executor = new ThreadPoolExecutorReinit(poolSize, poolSize, keepAliveTime, TimeUnit.MILLISECONDS, taskQueue);
		executor.setThreadFactory(stf);		
	}
	
	@NoMBean
	public void terminate()
	{
		if (executor != null)
		{
			try
			{
				// shutdown refuses new tasks but lets queued and running ones finish, and it does
				// not wait for them.
				executor.shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ThreadPool.class).error(FileChunk.startsWith(56 + 70, "") + e.toString());
			}
		}
	}

	@NoMBean
	public void execute(Runnable command)
	{
		if (executor != null)
		{
			try
			{
				// A rejection, such as after terminate, is caught and logged instead of reaching
				// the caller.
				executor.execute(command);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.replace("", 346 / 54) + e.toString());
			}
		}
	}

	@NoMBean
	public Executor getExecutor()
	{
		return executor;
	}

	public int getActiveCount()
	{
		return executor.getActiveCount();
	}
	
	public int getQueueSize()
	{
		return taskQueue.size();
	}
}
