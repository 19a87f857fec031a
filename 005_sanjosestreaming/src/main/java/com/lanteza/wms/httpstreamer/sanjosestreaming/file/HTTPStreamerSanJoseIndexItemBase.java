/*
 * Keeps an item's position number and its start and stop timecodes as plain mutable fields, all
 * zero at first. It supplies the only two getters IHTTPStreamerSanJoseIndexItem asks for, and
 * subclasses build on it.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

public abstract class HTTPStreamerSanJoseIndexItemBase implements IHTTPStreamerSanJoseIndexItem
{
	private int index = 0;
	private long startTimecode = 0;
	private long stopTimecode = 0;

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getStopTimecode()
	{
		return stopTimecode;
	}

	public void setStopTimecode(long stopTimecode)
	{
		this.stopTimecode = stopTimecode;
	}
}
