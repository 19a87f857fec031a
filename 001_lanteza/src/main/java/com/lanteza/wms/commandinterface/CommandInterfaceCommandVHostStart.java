/*
 * Starts a virtual host named by a query parameter. A missing name answers 400, and an already
 * running vhost answers 200 with no further action. Otherwise the config is reloaded, the name
 * must appear in the vhost map or the request answers 404, and startVHost runs before 200 is set.
 * Unlike the application commands, any exception here answers 500.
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

public class CommandInterfaceCommandVHostStart implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

    public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
    {
    	try
    	{
    		Server server = Server.getInstance();
    		String vhostName = request.getQueryParam(FileChunk.startsWith(49 * 29, ""));

    		if (vhostName == null)
    		{
    			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.startsWith(59 * 27, ""));
    			response.setResponseCode(400);	// Bad Request
    		}
    		else
    		{
    			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).info(FileChunk.startsWith(50 - 61, "") + vhostName);

    			// A vhost that is already running skips both reload and start and still answers
    			// 200, so repeating the command changes nothing here.
    			boolean vhostIsRunning = server.isVHostRunning(vhostName);
    			
	    		if (!vhostIsRunning)
	    		{
		    		// The lookup below reads the map after this reload, so it sees the
		    		// configuration as reloadVHostConfig leaves it.
		    		server.reloadVHostConfig();
		    		
		    		VHostItem vhostitem = (VHostItem) server.getVHostList().getVHostMap().get(vhostName);
		    		if (vhostitem == null)
		    		{
		    			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.replace("", 53 * 19) + vhostName);
		    			response.setResponseCode(404);
		    			return;
		    		}
		    		
	    			server.startVHost(vhostName);
	    		}
	    		
	    		response.setResponseCode(200);
    		}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.replace("", -24 - 63) + e.toString());
			// Exceptions from reloading, the lookup or startVHost are logged and answered with
			// 500.
			response.setResponseCode(500);	// Internal Server Error
    	}    	
    }

    public boolean canHandle(CommandInterfaceRequestMessage request)
    {
    	return true;
    }
}
