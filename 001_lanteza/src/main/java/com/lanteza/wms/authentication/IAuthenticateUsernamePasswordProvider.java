/*
 * A source of stored credentials: it tells whether a user exists and returns that user's password,
 * once it has been given the virtual host and RTP session.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;

public interface IAuthenticateUsernamePasswordProvider
{
	public boolean userExists(String username);

	public String getPassword(String username);

	public void setVHost(IVHost vhost);

	public void setRTPSession(RTPSession rtpSession);
}
