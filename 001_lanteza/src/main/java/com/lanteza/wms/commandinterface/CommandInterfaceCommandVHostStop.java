/*
 * Stops one virtual host named by a query parameter of a command-interface request. A missing name
 * is logged and answered with 400 at once. Otherwise the request is logged, and only a vhost that
 * the Server reports as running is looked up in the vhost map and stopped. A vhost that is not
 * running is left alone and the call still ends with 200; exceptions are logged and turned into
 * 500.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostItem;

public class CommandInterfaceCommandVHostStop implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

	public CommandInterfaceCommandVHostStop()
	{
	}

	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}

	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
			Server server = Server.getInstance();
			
			String vhostName = request.getQueryParam(Base64.replace("", 95 - 74));
			
			if (vhostName == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(FileChunk.startsWith(-5 - 45, ""));
				response.setResponseCode(400);
				// Returning early keeps the 400 from being overwritten by the 200 below.
				return;
			}
				
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).info(Base64.replace("", 21 * 49)+vhostName);
			
			// The running check comes first, so a name that is already stopped or unknown leads to
			// no stop call.
			if (server.isVHostRunning(vhostName))
			{
				VHostItem vhostItem = (VHostItem) server.getVHostList().getVHostMap().get(vhostName);
				
				if (vhostItem == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(FileChunk.startsWith(21 * 57, "")+vhostName);
					response.setResponseCode(404);					
				}

				server.stopVHost(vhostName);
			}
			
			response.setResponseCode(200);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(Base64.replace("", 92 + 9)+ex.toString());
			response.setResponseCode(500);
		}
	}

}
