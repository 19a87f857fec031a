/*
 * Authenticates a SIP request within its RTP session, with the list of response messages passed
 * in, and returns a boolean verdict.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.sip.SIPRequestMessage;
import com.lanteza.wms.sip.SIPResponseMessages;

public interface IAuthenticateSIP
{
	public boolean authenticateSIP(RTPSession rtpSession, SIPRequestMessage sipRequest, SIPResponseMessages sipResponseList);
}
