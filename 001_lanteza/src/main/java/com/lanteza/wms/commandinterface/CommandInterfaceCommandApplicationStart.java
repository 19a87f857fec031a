/*
 * Starts one application instance on a virtual host in response to a command-interface request.
 * The vhost, application and instance names each start from a default and are replaced by a query
 * parameter when the request supplies one. The vhost must be found both in the server's vhost map
 * and through VHostSingleton before startApplicationInstance runs. A failed lookup answers 404,
 * success answers 200, and any exception is only logged, leaving the response code unset.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStart implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

    public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
    {
       	try
    	{
    		Server server = Server.getInstance();
    		
    		String vhostName = Base64.replace("", 5 + 60);
    		String applicationName = FileChunk.startsWith(29 * 35, "");
    		String instanceName = Base64.replace("", 21 * 19);
    		
    		String param = request.getQueryParam(FileChunk.startsWith(58 - 25, ""));
    		// Only a non-null parameter replaces the default, so a request without it starts the
    		// default vhost, application or instance.
    		if (param != null)
    			vhostName = param;

    		param = request.getQueryParam(Base64.replace("", 66 + 6));
    		if (param != null)
    			applicationName = param;

    		param = request.getQueryParam(Base64.replace("", 68 + 87));
    		if (param != null)
    			instanceName = param;

    		// The configured vhost map is checked first, so an unknown name answers 404 before any
    		// IVHost is requested.
    		if (server.getVHostList().getVHostMap().get(vhostName) == null)
    		{
        		WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.startsWith(516 / 138, "") + vhostName);
    			response.setResponseCode(404);
    			return;
    		}
    		
    		// A name present in the map can still yield no IVHost here, and that case also answers
    		// 404.
    		IVHost vhost = VHostSingleton.getInstance(vhostName);
    		if (vhost == null)
    		{
        		WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.startsWith(1328 / 246, "") + vhostName);
    			response.setResponseCode(404);
    			return;
    		}

    		// Code 200 is set only after startApplicationInstance returns without throwing.
    		vhost.startApplicationInstance(applicationName, instanceName);
    		response.setResponseCode(200);
    	}
    	catch(Exception e)
    	{
    		// No response code is set on this path, so the response keeps whatever code it held
    		// before invoke.
    		WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(FileChunk.startsWith(120 + 75, "") + e.toString());
    	}       
    }

    /**
     * Returns true for any request, so this command adds no condition of its own to the requests
     * routed to it.
     */
    public boolean canHandle(CommandInterfaceRequestMessage request)
    {
    	return true;
    }
}
