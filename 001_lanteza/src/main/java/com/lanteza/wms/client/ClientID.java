/*
 * Holds the next client id, which starts at the value given.
 */
package com.lanteza.wms.client;

public class ClientID
{
	private int nextId = 0;

	public ClientID(int firstId)
	{
		this.nextId = firstId;
	}
}
