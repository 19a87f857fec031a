/*
 * Four lifecycle callbacks, each given the server: create, init, shutdown start and shutdown
 * complete.
 */
package com.lanteza.wms.server;

/**
 * Told of the server's start and shutdown.
 */
public interface IServerNotify
{
	public void onServerCreate(IServer server);

	public void onServerInit(IServer server);

	public void onServerShutdownStart(IServer server);

	public void onServerShutdownComplete(IServer server);
}
