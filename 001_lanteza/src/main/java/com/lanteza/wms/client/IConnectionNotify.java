/*
 * Told when a connection counter accepts, rejects or drops a connection, with the holder, a date
 * and a stamp. A reject carries a reason code, and a disconnect says whether the connection had
 * been accepted.
 */
package com.lanteza.wms.client;

import java.util.Date;

public interface IConnectionNotify
{
	public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder holder, Date date, long stamp);

	public void onRejectConnection(ConnectionCounter counter, ConnectionHolder holder, int reason, Date date, long stamp);

	public void onDisconnect(ConnectionCounter counter, ConnectionHolder holder, boolean wasAccepted, Date date, long stamp);
}
