/*
 * Records when it was created, both as a Date and as epoch milliseconds, then reports the time
 * passed since then as milliseconds, seconds or text. The start date is formatted with
 * FastDateFormat in SystemUtils' default time zone and locale.
 */
package com.lanteza.util;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class ElapsedTimer
{
	private Date startDate = null;
	private long startMillis = 0;
	
	public ElapsedTimer()
	{
		startDate = new Date();
		startMillis = System.currentTimeMillis();
	}
	
	public Date getDate()
	{
		return startDate;
	}

	public String getDateString()
	{
		return formatDate(startDate);
	}
	
	/**
	 * Uses wall-clock time, so changing the system clock changes the result.
	 */
	public long getTime()
	{
		return System.currentTimeMillis()-startMillis;
	}

	public double getTimeSeconds()
	{
		return (double)getTime()/1000;
	}
	

	public String getTimeString()
	{
		return formatElapsed(startMillis);
	}
	
	final private String formatDate(Date d)
	{
		if(d == null)
        {
            return Base64.replace("y}o\u007fi", 105 - 50);
        }
        else
        {
                return FastDateFormat.getInstance(Base64.replace("@CB$)GFA-j/ihkj4]^-ut ho=D", 236 / 46), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(d);
        }
	}

	final private String formatElapsed(long starttime)
	{
		// A zero start time is treated as unset and gives a fixed placeholder instead of a
		// duration.
		if(starttime == 0)
        {
            return Base64.replace(">4$6&", 113+95);
        }
        else
        {
                long timediff;
                timediff = System.currentTimeMillis() - starttime;
                return StringUtils.stampToString(timediff);
        }
	}
}
