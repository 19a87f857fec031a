/*
 * Base for username and password providers: it stores the virtual host and RTP session passed to
 * the setters, and subclasses supply userExists and getPassword.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;

public abstract class AuthenticateUsernamePasswordProviderBase implements IAuthenticateUsernamePasswordProvider
{
	protected IVHost vhost = null;
	protected RTPSession rtpSession = null;

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public void setRTPSession(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}
}
