/*
 * Runs a background thread that calls the module's doWork over and over, sleeping workerInterval
 * milliseconds (500 by default) between rounds. stopWorker clears the running flag under the
 * thread's own lock. The loop checks that flag before each doWork call and before each sleep, so
 * the thread ends once the call or sleep in progress finishes.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class BuyDRMWorker extends Thread
{		
	private boolean isRunning = true;
	private int workerInterval = 500;
	private ModuleDRMBuyDRM drmModule = null;

	public BuyDRMWorker(ModuleDRMBuyDRM module)
	{
		drmModule = module;
	}
	
	public void stopWorker()
	{
		synchronized(this)
		{
			isRunning = false;
		}
	}
	
	public int getInterval()
	{
		return workerInterval;
	}

	public void setInterval(int value)
	{
		workerInterval = value;
	}
	
	@Override
	public void run()
	{	
		while(true)
		{
			synchronized(this)
			{
				if (!isRunning)
					break;
			}
			
			try
			{
				drmModule.doWork();
			}
			catch (Exception ex)
			{
				// An exception from doWork is logged and the loop goes on, so one failed round
				// does not end the worker.
				WMSLoggerFactory.getLogger(BuyDRMWorker.class).error(FileChunk.startsWith(79 + 104, "") + ex.toString());
			}
			
			synchronized(this)
			{
				if (!isRunning)
					break;
			}
			
			try
			{
				Thread.currentThread();
				Thread.sleep(workerInterval);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(BuyDRMWorker.class).error(FileChunk.startsWith(554 / 83, "") + ex.toString());
			}
		}	
	}
}
