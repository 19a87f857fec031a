/*
 * Holds one playlist entry: the file URL and name, the requested start, length and reset values,
 * the extension and query string. It also holds playback state such as reader data, start and stop
 * timecodes and whether a not-found notice was sent. Beyond getters and setters its only logic is
 * the two timecode validity checks.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;

import java.net.URL;

public class PlaylistNode
{
	private URL url;
	private String name;
	private String id;
	/**
	 * Duration and size start at 0 and are only stored here.
	 */
	private int duration = 0;
	private int size = 0;
	private Object extra = null;
	/**
	 * Start -2, length -1 and reset 1 apply only until set; MediaStreamFilePlay.setName always
	 * overwrites all three with the caller's values.
	 */
	private double playStart = -2;
	private double playLen = -1;
	private int playReset = 1;
	private String streamExt = Base64.replace("bip", 587/145);
	private String queryStr = "";

	private Object readerData = null;
	/**
	 * -1 marks a timecode not set yet; isStartTCValid and isStopTCValid test for exactly that
	 * value, so a real timecode of -1 reads as unset.
	 */
	private long startTC = -1;
	private long stopTC = -1;
	
	/**
	 * Kept per node, so each entry tracks its own not-found notice.
	 */
	private boolean sentStreamNotFound = false;

	public PlaylistNode()
	{
		extra = null;
		readerData = null;
	}

	public Object getExtra()
	{
		return extra;
	}

	public void setExtra(Object extra)
	{
		this.extra = extra;
	}

	public int getDuration()
	{
		return duration;
	}

	public void setDuration(int duration)
	{
		this.duration = duration;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public String getID()
	{
		return id;
	}

	public void setID(String id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public URL getURL()
	{
		return url;
	}

	public void setURL(URL url)
	{
		this.url = url;
	}

	public double getPlayLen()
	{
		return playLen;
	}

	public void setPlayLen(double playLen)
	{
		this.playLen = playLen;
	}

	public int getPlayReset()
	{
		return playReset;
	}

	public void setPlayReset(int playReset)
	{
		this.playReset = playReset;
	}

	public double getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(double playStart)
	{
		this.playStart = playStart;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public Object getReaderData()
	{
		return readerData;
	}

	public void setReaderData(Object readerData)
	{
		this.readerData = readerData;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public boolean isStartTCValid()
	{
		return (startTC != -1);		
	}
	
	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}
	
	public long getStopTC()
	{
		return stopTC;
	}

	public void setStopTC(long stopTC)
	{
		this.stopTC = stopTC;
	}
	
	public boolean isStopTCValid()
	{
		return (stopTC != -1);
	}

	public boolean isSentStreamNotFound()
	{
		return sentStreamNotFound;
	}

	public void setSentStreamNotFound(boolean sentStreamNotFound)
	{
		this.sentStreamNotFound = sentStreamNotFound;
	}
}
