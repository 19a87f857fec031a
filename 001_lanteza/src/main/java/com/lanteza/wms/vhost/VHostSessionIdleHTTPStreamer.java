/*
 * Fires a BOTH_IDLE session-idle event for an HTTP streaming session, using the idle frequency of
 * the streamer adapter reached through the session's info attribute. Nothing happens when the
 * vhost, the session, the session info or the adapter is missing.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleHTTPStreamer extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleHTTPStreamer(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long currentTimer)
	{
		try
		{
			if (sessionHolder.vhost != null && sessionHolder.session != null)
			{
				RtmpSessionInfo sessionInfo = (RtmpSessionInfo) sessionHolder.session.getAttribute(FileChunk.startsWith(850 / 253, ""));
				if (sessionInfo != null)
				{
					IHTTPStreamerAdapter adapter = sessionInfo.getHTTPStreamerAdapter();
					if (adapter != null)
					{
						long idleTimeout = adapter.getIdleFrequency();
						long lastIOTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
						long lastIdleTime = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);

						// Elapsed time here is counted from the last idle event alone, and
						// lastIOTime only has to be nonzero. With frequency 5000 and the last idle
						// event at 10000, an event fires at currentTimer 15000 even if I/O
						// happened at 14000.
						if (idleTimeout > 0 && lastIOTime != 0 && (currentTimer - lastIdleTime) >= idleTimeout)
						{
							sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
							sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(FileChunk.startsWith(27 * 61, "") + e.toString());
		}
	}

}
