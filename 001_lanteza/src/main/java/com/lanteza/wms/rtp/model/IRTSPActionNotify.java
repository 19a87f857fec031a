/*
 * A listener with one callback for each RTSP method. Each callback is given the session, the
 * parsed request and the response list being built for that request.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;

public interface IRTSPActionNotify
{
	/**
	 * Every callback shares this signature. The resp argument collects RTSPResponseMessage
	 * objects, which are later serialized together to the connection in the order they were added.
	 */
	public void onDescribe(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);

	public void onAnnounce(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);

	public void onGetParameter(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);

	public void onSetParameter(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);

	public void onOptions(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);

	public void onPause(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);

	public void onPlay(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);

	public void onRecord(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);

	public void onRedirect(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);

	public void onSetup(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);

	public void onTeardown(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);
}
