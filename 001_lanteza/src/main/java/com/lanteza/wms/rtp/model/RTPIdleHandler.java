/*
 * On each idle tick it looks up the session's stream. If the stream is publishing and its positive
 * session timeout has elapsed, the handler unregisters itself and shuts the session down.
 * Otherwise the stream's own idle work runs.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.util.IIdleNotify;

// drives an RTP session that has no RTSP connection: plays its stream out, and shuts a published one down once it stops receiving
public class RTPIdleHandler implements IIdleNotify
{
	private RTPSession rtpSession = null;

	public RTPIdleHandler(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public void onIdle(long currentTime)
	{
		RTPStream rtpStream = rtpSession.getRTSPStream();
		// When there is no stream yet, this tick does nothing.
		if (rtpStream == null)
			return;

		int timeout = rtpStream.getRTSPSessionTimeout();
		if (rtpStream.isModePublish() && timeout > 0 && rtpStream.isTimeout(currentTime, timeout))
		{
			// Unregistering is skipped when the session has no virtual host, but the shutdown
			// still happens.
			if (rtpSession.getVHost() != null)
				rtpSession.getVHost().getIdleWorkers().unregisterIdleClient(this);
			rtpSession.shutdown();
		}
		else
			rtpStream.idle(null, null);
	}
}
