package com.lanteza.wms.rtp.model;

import com.lanteza.wms.util.IIdleNotify;

// shuts down an RTP session that has no RTSP connection once its stream stops receiving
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
		if (rtpStream == null)
			return;

		int timeout = rtpStream.getRTSPSessionTimeout();
		if (timeout > 0 && rtpStream.isTimeout(currentTime, timeout))
		{
			if (rtpSession.getVHost() != null)
				rtpSession.getVHost().getIdleWorkers().unregisterIdleClient(this);
			rtpSession.shutdown();
		}
		else
			rtpStream.idle(null, null);
	}
}
