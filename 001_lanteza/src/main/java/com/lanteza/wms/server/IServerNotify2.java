/*
 * Adds onServerConfigLoaded to the four callbacks of IServerNotify.
 */
package com.lanteza.wms.server;

/**
 * Also told when the server's configuration has been loaded.
 */
public interface IServerNotify2 extends IServerNotify
{
	public void onServerConfigLoaded(IServer server);
}
