/*
 * Calls the RTMP client's doIdle once its idle frequency has passed since the later of the
 * session's last I/O and last idle event. It fires no filter-chain event and does not touch the
 * session's idle count.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleRTMP extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleRTMP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long currentTimer)
	{
		try
		{
			long idleTimeout = sessionHolder.client.getIdleFrequency();
			long lastIOTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));

			// A zero lastIOTime means the session has had neither I/O nor an idle event yet, so
			// nothing happens. A missing client throws here and is only logged.
			if (idleTimeout>0 && lastIOTime != 0 && (currentTimer - lastIOTime) >= idleTimeout)
				sessionHolder.client.doIdle();				
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTMP.class).error(Base64.replace("", 523 / 87) + e.toString());
		}
	}

}
