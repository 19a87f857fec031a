package com.lanteza.wms.logging;

/**
 * Lets a repeated message through at most once per interval.
 */
public class WMSLoggingThrottle
{
	public static final long DEFAULT_INTERVAL = 10000;

	private long interval = DEFAULT_INTERVAL;
	private long lastLog = -1;

	public synchronized boolean doLog()
	{
		long now = System.currentTimeMillis();
		if (lastLog >= 0 && now - lastLog < interval)
			return false;
		lastLog = now;
		return true;
	}
}
