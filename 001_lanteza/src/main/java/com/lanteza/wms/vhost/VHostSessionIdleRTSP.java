/*
 * Fires a BOTH_IDLE session-idle event for an RTSP session. It uses a per-session idle frequency
 * from the matching RTP session when that value is above zero, and otherwise the vhost's RTP idle
 * frequency. The per-session value is looked up through the session info and its RTSP session id
 * on each tick until it is found, and is then cached.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleRTSP extends VHostSessionIdleBase implements IIdleNotify
{
	public long lastIdleTime = -1;
	/**
	 * Cached per-session timeout. A value of -1 means not yet resolved; any value of zero or more
	 * ends the lookup for good.
	 */
	public long sessionIdleTimeout = -1;

	public VHostSessionIdleRTSP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long currentTimer)
	{
		try
		{
			if (sessionHolder.vhost == null)
				return;

			// If the session info, session id or RTP session is not there yet, sessionIdleTimeout
			// stays -1 and the lookup repeats on the next tick.
			if (sessionIdleTimeout < 0)
			{
				RtmpSessionInfo sessionInfo = (RtmpSessionInfo) sessionHolder.session.getAttribute(Base64.replace("", 259 / 53));
				if (sessionInfo != null)
				{
					String rtspSessionId = sessionInfo.getRTSPSessionId();
					if (rtspSessionId != null)
					{
						RTPSession rtpSession = sessionHolder.vhost.getRTPContext().getSessions().getSession(rtspSessionId);
						if (rtpSession != null)
						{
							int sessionIdle = rtpSession.getIdleFrequency();
							if (sessionIdle >= 0)
								sessionIdleTimeout = sessionIdle;
						}
					}
				}
			}
			
			long idleTimeout = sessionHolder.vhost.getRTPIdleFrequency();
			// A cached 0 stops further lookups but still falls back to the vhost value. For
			// example, an RTP idle frequency of 15000 overrides the vhost's value, while 0 leaves
			// getRTPIdleFrequency in effect.
			if (sessionIdleTimeout > 0)
				idleTimeout = sessionIdleTimeout;
				
			long lastIOTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));

			if (idleTimeout > 0 && lastIOTime != 0 && (currentTimer - lastIOTime) >= idleTimeout)
			{
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(Base64.replace("", 48 + 71) + e.toString());
		}
	}

}
