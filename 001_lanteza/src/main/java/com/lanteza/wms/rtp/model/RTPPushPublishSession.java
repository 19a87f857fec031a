/*
 * Holds an RTPSession and its SDP text, both null until set. Only the session can be read back.
 */
package com.lanteza.wms.rtp.model;

// what a started RTP pull hands back so that it can be stopped
public class RTPPushPublishSession
{
	private RTPSession rtpSession = null;
	private String sdpData = null;

	public RTPSession getRTPSession()
	{
		return rtpSession;
	}

	public void setRTPSession(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public void setSDPData(String sdpData)
	{
		this.sdpData = sdpData;
	}
}
