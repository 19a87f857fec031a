/*
 * Listener told when a host port's acceptor is created or destroyed.
 */
package com.lanteza.wms.vhost;

import java.util.Map;

public interface IAcceptorNotify
{
	public void onAcceptorCreate(HostPort hostPort, Map map);

	public void onAcceptorDestroy(HostPort hostPort, Map map);
}
