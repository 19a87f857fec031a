/*
 * Names one destination's data encode and carries a lock that setLock can swap for a shared one.
 */
package com.lanteza.wms.transcoder.model;

/**
 * The data (metadata) encode of one destination.
 */
public class TranscoderSessionDataEncode
{
	private String name = null;
	private Object lock = new Object();

	public TranscoderSessionDataEncode(String name)
	{
		this.name = name;
	}

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}
}
