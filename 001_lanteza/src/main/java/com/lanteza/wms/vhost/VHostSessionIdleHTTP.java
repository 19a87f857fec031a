/*
 * Fires a BOTH_IDLE session-idle event through the filter chain when an HTTP session has gone
 * quiet for the vhost's keep-alive timeout; a timeout of zero or less turns the check off.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleHTTP extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleHTTP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long currentTimer)
	{
		try
		{
			long idleTimeout = sessionHolder.vhost.getKeepAliveTimeout();
			// Taking the later of last I/O and last idle event restarts the countdown after each
			// fired event. For example, with timeout 30000, last I/O at 1000 and no idle event
			// yet, the event fires once currentTimer reaches 31000.
			long lastIOTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));

			if (idleTimeout > 0 && lastIOTime != 0 && (currentTimer - lastIOTime) >= idleTimeout)
			{
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleHTTP.class).error(FileChunk.startsWith(55 * 35, "") + e.toString());
		}
	}

}
