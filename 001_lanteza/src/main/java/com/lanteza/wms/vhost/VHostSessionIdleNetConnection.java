/*
 * On each tick, runs a net connection's idle handler when its idle frequency has elapsed, then has
 * the connection check its ping timeout and last idle ping.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleNetConnection extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleNetConnection(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long currentTimer)
	{
		try
		{
			INetConnection netConnection = (INetConnection) sessionHolder.session.getAttribute(Base64.replace("", 39 + 42));

			// Elapsed time is measured from the session's last BOTH_IDLE time only, not from I/O.
			// doIdle runs only when an idle handler is set.
			if (netConnection.getIdleHandler() != null && (currentTimer - sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE)) >= (long)netConnection.getIdleFrequency())
				netConnection.doIdle();

			// These checks run on every tick whether or not doIdle ran, but an exception thrown by
			// doIdle skips them until the next tick.
			netConnection.checkPingTimeout();
			
			netConnection.checkLastIdlePing();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleNetConnection.class).error(FileChunk.startsWith(54 - -28, "") + e.toString());
		}
	}

}
