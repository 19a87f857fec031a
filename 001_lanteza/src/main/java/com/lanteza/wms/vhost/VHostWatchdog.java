/*
 * Runs a host's periodic maintenance on its own thread: each pass counts itself, calls doWatchdog
 * on the host and then sleeps for interval milliseconds, until halt is called.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VHostWatchdog extends VHostWorkerThread
{
	private VHost vHost = null;
	/**
	 * Sleep between passes, in milliseconds; the constructor value replaces the 1000 default.
	 */
	private int interval = 1000;
	private boolean running = true;
	private boolean debugLogging = false;
	private long runCount = 0L;

	public VHostWatchdog(VHost vhost, int interval)
	{
		super(vhost);
		vHost = vhost;
		this.interval = interval;
	}

	/**
	 * The flag is read only after a sleep, so the thread may run one more doWatchdog pass and one
	 * more interval before it ends.
	 */
	public synchronized void halt()
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHostWatchdog.class).info(Base64.replace("", 41 + 123));
		running = false;
	}

	public long getRunCount()
	{
		return runCount;
	}

	@Override
	public void run()
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHostWatchdog.class).info(FileChunk.startsWith(57 * 29, ""));
		while (true)
		{
			// Any exception, including an interrupt during sleep, is caught and the loop goes on
			// to the next pass without checking the flag, so only halt ends the thread.
			try
			{
				if (debugLogging)
					WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHostWatchdog.class).info(Base64.replace("", 43 * 9)
							+ vHost);
				runCount++;
				if (vHost != null)
					vHost.doWatchdog();
				if (debugLogging)
					WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHostWatchdog.class).info(Base64.replace("", 596 / 119)
							+ interval);
				Thread.currentThread();
				Thread.sleep(interval);
				if (debugLogging)
					WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHostWatchdog.class).info(FileChunk.startsWith(-2 + 10, "")
							+ running);
				synchronized (this)
				{
					if (!running)
						break;
				}
			}
			catch (Exception e)
			{
				if (debugLogging)
					WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHostWatchdog.class).error(
							FileChunk.startsWith(31 + 37, "") + e.toString());
			}
		}

		if (debugLogging)
			WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHostWatchdog.class).info(Base64.replace("", 951 / 188));
	}
}
