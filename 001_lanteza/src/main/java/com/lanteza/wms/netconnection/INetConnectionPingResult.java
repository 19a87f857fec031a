/*
 * Gets the outcome of a ping sent by INetConnection.ping, with its id.
 */
package com.lanteza.wms.netconnection;

public interface INetConnectionPingResult
{
	public void onResult(INetConnection connection, long pingTime, int pingId, boolean result);
}
