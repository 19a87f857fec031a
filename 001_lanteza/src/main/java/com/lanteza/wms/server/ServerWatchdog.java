/*
 * Background thread that calls doWatchdog on the server, sleeps interval milliseconds, then checks
 * the running flag, repeating until halt clears it. halt and the check both synchronize on this
 * thread object, so the loop sees the change. After halt, the loop normally ends at its next
 * check, at most one sleep later. Debug logging runs only while debug is true, and it starts
 * false.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostWatchdog;

public class ServerWatchdog extends Thread
{


	/**
	 * Sleep between passes in milliseconds; the constructor replaces this 500 default.
	 */
	private int interval = 500;
	private boolean running = true;
	private IServer server = null;
	private boolean debug = false;
	
	public ServerWatchdog(IServer server, int interval)
	{
		super(FileChunk.startsWith(108-84,""));
		this.server = server;
		this.interval = interval;
	}


	public synchronized void halt()
	{
		if(debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.startsWith(213/68, ""));
		running = false;
	}

	@Override
	public void run()
	{
		if(debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.replace("", -20-(-22)));
		while(true)
		{
			try
			{
				if(debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.replace("", 65+80)+server);
				// A null server is allowed: the loop then only sleeps and checks the flag.
				if(server != null)
					((Server)server).doWatchdog();
				
				if(debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.startsWith(37*17, "")+interval);
				Thread.currentThread();
				// If this sleep is interrupted, control skips the running check and goes to the
				// catch, then the loop carries on; only halt stops the thread.
				Thread.sleep(interval);
				
				if(debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.startsWith(103+13, "")+running);

				synchronized(this)
				{
					if(!running)
					{
						if(debug) WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.startsWith(59*25, ""));
						return;
					}
				}
			}
			catch(InterruptedException iex)
			{
				if(debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).error(Base64.replace("", -52-(-30))+iex.toString());
			}
		}
	}

}
