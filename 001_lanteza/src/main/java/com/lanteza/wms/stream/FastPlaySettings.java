/*
 * Mutable holder of fast-play parameters. Multiplier, direction and fps keep their defaults of
 * 1.0, 1 and 0 here, because only the two start timecodes have setters.
 */
package com.lanteza.wms.stream;

/**
 * Fast play of a file stream: the speed multiplier, the direction (below zero plays backwards), the
 * frame rate of the key frames sent, and the timecode it starts from.
 */
public class FastPlaySettings
{
	private double multiplier = 1.0;
	private int direction = 1;
	private double fps = 0;
	private long startTC = 0;
	/**
	 * Stored beside startTC; this class applies neither value itself, so how the offset combines
	 * with the start timecode is up to the caller.
	 */
	private long startTCOffset = 0;

	public double getMultiplier()
	{
		return multiplier;
	}

	public int getDirection()
	{
		return direction;
	}

	public double getFps()
	{
		return fps;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}
}
