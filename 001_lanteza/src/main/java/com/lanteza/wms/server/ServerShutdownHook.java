/*
 * Thread whose run logs an info message and then stops the server; the IServer given must be a
 * Server, or the cast in run throws.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ServerShutdownHook extends Thread
{
	IServer server = null;
	
	public ServerShutdownHook(IServer server)
	{
		this.server = server;
	}
	
	@Override
	public void run()
	{
		WMSLoggerFactory.getLogger(ServerShutdownHook.class).info(FileChunk.startsWith(116+101, ""));
		((Server)server).stopServer();
	}

}
