/*
 * Writers add each queued buffer with incTotalSize and subtract what was sent with decRemaingSize,
 * so getSent is size minus remaining. The counters and the info map are locked, but the send and
 * complete times are set without the lock.
 */
package com.lanteza.wms.client;

import java.util.HashMap;
import java.util.Map;

/**
 * Follows the bytes of one batch of writes to a client: queued size, bytes still unsent, packets
 * still pending, and information that the players attach to the batch.
 */
public class ClientResponseTracker
{
	private long size = 0;
	private long remaining = 0;
	private int packetCount = 0;
	private long sendTime = 0;
	private long completeTime = 0;
	private Map<String, Object> info = new HashMap<String, Object>();

	/**
	 * Returns the bytes still unsent after the add. For example, 100 queued, then 40 sent, then 60
	 * added gives a size of 160 and returns 120.
	 */
	public synchronized long incTotalSize(int dataSize)
	{
		size += dataSize;
		remaining += dataSize;
		return remaining;
	}

	/**
	 * There is no lower bound, so remaining goes negative if more is subtracted than was added.
	 */
	public synchronized void decRemaingSize(long dataSize)
	{
		remaining -= dataSize;
	}

	public synchronized long getSize()
	{
		return size;
	}

	public synchronized long getRemaining()
	{
		return remaining;
	}

	public synchronized long getSent()
	{
		return size - remaining;
	}

	public synchronized void incPacketCount()
	{
		packetCount++;
	}

	public synchronized void decPacketCount()
	{
		packetCount--;
	}

	public synchronized int getPacketCount()
	{
		return packetCount;
	}

	public void setSendTime(long sendTime)
	{
		this.sendTime = sendTime;
	}

	public void setCompleteTime(long completeTime)
	{
		this.completeTime = completeTime;
	}

	public synchronized void putInfo(String key, Object value)
	{
		info.put(key, value);
	}

	public synchronized Object getInfo(String key)
	{
		return info.get(key);
	}
}
