/*
 * Hooks for a connection's MINA session: when it opens, when it closes and when it goes idle.
 */
package com.lanteza.wms.netconnection;

import org.apache.mina.common.IoSession;

public interface INetConnectionIdle
{
	public void onIdle(INetConnection connection, IoSession session);

	public void onSessionOpened(INetConnection connection, IoSession session);

	public void onSessionClosed(INetConnection connection, IoSession session);
}
