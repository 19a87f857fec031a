/*
 * Stops either a whole application or a single instance of it on a virtual host. The vhost and
 * application names start from defaults and the instance name from null, each replaced by a query
 * parameter when present. After the same two vhost lookups as the start command, a missing
 * instance name shuts down the whole application through the vhost, while a given instance name
 * stops only that instance. Failed lookups answer 404, success answers 200, and exceptions are
 * only logged.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStop implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

    public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
    {
       	try
    	{
    		Server server = Server.getInstance();
    		
    		String vhostName = Base64.replace("", 1167 / 192);
    		String applicationName = Base64.replace("", 450 / 126);
    		// Null here selects the whole-application shutdown below; only a supplied parameter
    		// narrows the stop to one instance.
    		String instanceName = null;
    		
    		String param = request.getQueryParam(Base64.replace("", 38 - 4));
    		if (param != null)
    			vhostName = param;

    		param = request.getQueryParam(FileChunk.startsWith(55 * 41, ""));
    		if (param != null)
    			applicationName = param;

    		param = request.getQueryParam(Base64.replace("", 558 / 101));
    		if (param != null)
    			instanceName = param;

    		// The configured map is checked first, so an unconfigured vhost answers 404 before
    		// VHostSingleton is asked.
    		if (server.getVHostList().getVHostMap().get(vhostName) == null)
    		{
        		WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.startsWith(19 + 65, "") + vhostName);
    			response.setResponseCode(404);
    			return;
    		}
    		
    		IVHost vhost = VHostSingleton.getInstance(vhostName);
    		if (vhost == null)
    		{
        		WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.replace("", 81 - 5) + vhostName);
    			response.setResponseCode(404);
    			return;
    		}
    		
    		if (instanceName == null)
    		{
        		// This path shuts the application down by name with no check that an IApplication
        		// exists for it.
        		vhost.shutdownApplication(applicationName);
    		}
    		else
    		{
    			// Only the single-instance path needs the IApplication; a null result answers 404
    			// and logs both the vhost and application names.
    			IApplication application = vhost.getApplication(applicationName);
    			if (application == null)
    			{
            		WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.replace("", 49 * 31) + vhostName+""+applicationName);
	    			response.setResponseCode(404);
	    			return;
    			}

    			application.shutdownAppInstance(instanceName);
    		}

    		// Reached only when no lookup failed and the shutdown call returned without throwing.
    		response.setResponseCode(200);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(FileChunk.startsWith(60 - -21, "") + e.toString());
    	}       
    }

    public boolean canHandle(CommandInterfaceRequestMessage request)
    {
    	return true;
    }
}
