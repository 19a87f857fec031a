/*
 * An authentication method that is set up with its configuration item, for either one application
 * instance or a whole virtual host.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.IVHost;

public interface IAuthenticate
{
	public void init(IApplicationInstance appInstance, AuthenticationItem authenticationItem);

	public void init(IVHost vhost, AuthenticationItem authenticationItem);
}
