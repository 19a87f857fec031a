/*
 * Keeps one DVR/packet time pair under the object's lock. setMapping fixes both halves, and
 * resetNextDvrTime clears the packet half, so mapping stops until the next setMapping.
 */
package com.lanteza.wms.dvr;

/**
 * Maps packet time onto DVR time from one anchor: the DVR time given to a packet time by the last time reset.
 * Until an anchor is set no packet time can be mapped (getDvrTime answers -1).
 */
public class DvrTimeMapper
{
	private long dvrTime = 0;
	private long packetTime = -1;

	public DvrTimeMapper(long nextDvrTime)
	{
		this.dvrTime = nextDvrTime;
	}

	public synchronized void setMapping(long dvrTime, long packetTime)
	{
		this.dvrTime = dvrTime;
		this.packetTime = packetTime;
	}

	public synchronized void resetNextDvrTime(long dvrTime)
	{
		this.dvrTime = dvrTime;
		this.packetTime = -1;
	}

	public synchronized long getDvrTime(long packetTimecode)
	{
		if (packetTime < 0)
			return -1;
		// Adds the offset from the anchor; e.g. anchor DVR 5000 at packet 2000 maps packet 2600 to
		// 5600.
		return dvrTime + (packetTimecode - packetTime);
	}

	public synchronized long getDvrTime()
	{
		return dvrTime;
	}

	public synchronized long getPacketTime()
	{
		return packetTime;
	}
}
