/*
 * Hands out ids from firstId upward: the first call returns firstId.
 */
package com.lanteza.wms.netconnection;

public class NetConnectionID
{
	private int nextId = 0;

	public NetConnectionID(int firstId)
	{
		this.nextId = firstId;
	}

	public int incNetConnectionID()
	{
		return nextId++;
	}
}
