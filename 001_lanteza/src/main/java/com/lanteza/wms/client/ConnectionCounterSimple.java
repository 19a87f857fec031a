/*
 * Keeps running statistics for one counter: totals of accepted and rejected attempts, a live count
 * of open connections, rejection counts for two reasons, and the time of the last accept, reject
 * and disconnect. Each time is kept both as a Date and as a millisecond stamp. Callers pass the
 * date and stamp into the three update methods, which change the fields under the object's
 * monitor. Every getter is synchronized on the same monitor, so a reader sees one consistent set
 * of values. The String getters turn stamps into elapsed time and dates into formatted text.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounterSimple extends ConnectionCounterBase
{
	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	/**
	 * Indexed by rejection reason; all three per-reason arrays have length 2, so a reason must be
	 * 0 or 1 or the update throws ArrayIndexOutOfBoundsException.
	 */
	private long[] rejectedByReasonCounts = new long[2];
	
	/**
	 * Live count: raised by each accept and lowered only by a decrement whose wasAccepted flag is
	 * true, so rejected attempts never move it.
	 */
	private long current = 0;

	private Date lastAcceptedTime = null;
	private long lastAcceptedStamp = 0;

	private Date lastRejectedTime = null;
	private long lastRejectedStamp = 0;

	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;

	private Date[] lastRejectedByReasonTimes = new Date[2];
	private long[] lastRejectedByReasonStamps = new long[2];
	
	public ConnectionCounterSimple()
	{
		reset();
	}
	
	/**
	 * Clears index i in all three per-reason arrays in one pass, which relies on the arrays
	 * sharing one length.
	 */
	private final void reset()
	{
		for(int i=0;i<rejectedByReasonCounts.length;i++)
		{
			rejectedByReasonCounts[i] = 0;
			lastRejectedByReasonTimes[i] = null;
			lastRejectedByReasonStamps[i] = 0;
		}
	}
	
	@NoMBean
	public void incrementAccept(ConnectionHolder connectionHolder, Date date, long stamp)
	{
		synchronized (this)
		{
			lastAcceptedTime = date;
			lastAcceptedStamp = stamp;
			total++;
			totalAccepted++;
			current++;
		}
	}

	@NoMBean
	public void incrementReject(ConnectionHolder connectionHolder, int reason, Date date, long stamp)
	{
		synchronized (this)
		{
			lastRejectedTime = date;
			lastRejectedStamp = stamp;
			lastRejectedByReasonTimes[reason] = date;
			lastRejectedByReasonStamps[reason] = stamp;
			rejectedByReasonCounts[reason]++;
			total++;
			totalRejected++;
		}
	}

	@NoMBean
	public void decrement(ConnectionHolder connectionHolder, boolean wasAccepted, Date date, long stamp)
	{
		synchronized (this)
		{
			lastDisconnectTime = date;
			lastDisconnectStamp = stamp;
			// Only accepted connections were added to current, so a rejected one is not
			// subtracted; for example two accepts followed by one decrement with wasAccepted false
			// leave current at 2.
			if (wasAccepted)
				current--;
		}
	}
	
	public synchronized long getCurrent()
	{
		return current;
	}

	public synchronized long getLastConnectAcceptedStamp()
	{
		return lastAcceptedStamp;
	}
	
	public synchronized String getLastConnectAcceptedStampString()
	{
		return formatStamp(lastAcceptedStamp);
	}

	public synchronized Date getLastConnectAcceptedTime()
	{
		return lastAcceptedTime;
	}
	
	public synchronized String getLastConnectAcceptedTimeString()
	{
		return formatDate(lastAcceptedTime);
	}

	public synchronized long getLastConnectRejectedStamp()
	{
		return lastRejectedStamp;
	}

	public synchronized String getLastConnectRejectedStampString()
	{
		return formatStamp(lastRejectedStamp);
	}
	
	public synchronized Date getLastConnectRejectedTime()
	{
		return lastRejectedTime;
	}
	
	public synchronized String getLastConnectRejectedTimeString()
	{
		return formatDate(lastRejectedTime);
	}
	
	public synchronized String getLastConnectRejectedByReasonStampString(int reason)
	{
		return formatStamp(lastRejectedByReasonStamps[reason]);
	}
	
	public synchronized long getLastConnectRejectedByReasonStamp(int reason)
	{
		return lastRejectedByReasonStamps[reason];
	}
	
	public synchronized Date getLastConnectRejectedByReasonTime(int reason)
	{
		return lastRejectedByReasonTimes[reason];
	}
	
	public synchronized String getLastConnectRejectedByReasonTimeString(int reason)
	{
		return formatDate(lastRejectedByReasonTimes[reason]);
	}
	
	public synchronized String getLastDisconnectStampString()
	{
		return formatStamp(lastDisconnectStamp);
	}

	public synchronized long getLastDisconnectStamp()
	{
		return lastDisconnectStamp;
	}
	
	public synchronized Date getLastDisconnectTime()
	{
		return lastDisconnectTime;
	}
	
	public synchronized String getLastDisconnectTimeString()
	{
		return formatDate(lastDisconnectTime);
	}

	public synchronized long getTotal()
	{
		return total;
	}

	public synchronized long getTotalAccepted()
	{
		return totalAccepted;
	}

	public synchronized long getTotalRejected()
	{
		return totalRejected;
	}

	/**
	 * A null date means the event has not happened yet and yields a fixed placeholder string
	 * instead of a formatted date.
	 */
	private final String formatDate(Date date)
	{
		if (date == null)
			return FileChunk.startsWith(1640 / 249, "hb~lx");
		return FastDateFormat.getInstance(Base64.replace("QPS;8TWV<y>f98;c\f\r|*%s98l\u0017", 35 - -17), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date);
	}
	
	/**
	 * A stamp of 0 means the event never happened and returns a fixed string; otherwise the
	 * elapsed milliseconds are formatted, so a stamp set 5000 ms ago passes 5000 to stampToString.
	 */
	private final String formatStamp(long stamp)
	{
		if (stamp == 0)
			return Base64.replace("kcqm{", 55 + 110);
		return StringUtils.stampToString(System.currentTimeMillis()-stamp);
	}	
}
