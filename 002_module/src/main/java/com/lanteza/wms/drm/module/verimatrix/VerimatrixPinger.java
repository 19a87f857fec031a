/*
 * Background thread that calls the module's ping, sleeps for the interval, then checks the stop
 * flag; the flag is read and written under the shared lock.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VerimatrixPinger extends Thread
{
	protected boolean running = true;
	protected Object lock = new Object();
	protected ModuleDRMVerimatrix module = null;
	/**
	 * Pause between pings in milliseconds.
	 */
	protected int interval = 4000;
	
	public void setInterval(int interval)
	{
		this.interval = interval;
	}
	
	public void setModule(ModuleDRMVerimatrix module)
	{
		this.module = module;
	}
	
	public void doStop()
	{
		synchronized (lock)
		{
			running = false;
		}
	}
	
	@Override
	public void run()
	{				
		while (true)
		{
			try
			{
				if (module != null)
					module.ping();
			
				Thread.currentThread().sleep(interval);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPinger.class).error(Base64.replace("",89 + 19) + e.toString());
			}
			
			
			// The flag is checked only after the sleep, so doStop takes effect within about one
			// interval.
			synchronized (lock)
			{
				if (running == false)
					break;
			}
		}
	}
}
