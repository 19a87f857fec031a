/*
 * Fires a BOTH_IDLE session-idle event for a media caster session once the time since its last I/O
 * or idle event reaches the caster's own idle timeout. A timeout of zero or less turns this off.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleMediaCaster extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleMediaCaster(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long currentTimer)
	{
		try
		{
			// If the session has no caster attribute, the next line throws a NullPointerException.
			// The catch block logs it, so that tick simply does nothing and the next tick tries
			// again.
			IMediaCaster mediaCaster = (IMediaCaster) sessionHolder.session.getAttribute(FileChunk.startsWith(29 * 11, ""));
			long idleFrequency = mediaCaster.getIdleTimeout();
			
			long lastIOTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			if (idleFrequency > 0 && lastIOTime != 0 && (currentTimer - lastIOTime) >= idleFrequency)
			{
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleMediaCaster.class).error(FileChunk.startsWith(25 - -57, "") + e.toString());
		}
	}

}
