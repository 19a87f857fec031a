/*
 * Builds a text report of virtual hosts and their applications and returns it as the response
 * body. invoke reloads the vhost config, writes fixed header text, then calls appendVHostStatus
 * either for the requested vhost or for every vhost in the map. appendVHostStatus writes the
 * vhost's running state and, when an IVHost exists, calls appendApplicationStatus for the
 * requested application or for each application folder. All three methods append to one shared
 * StringBuffer in call order, so the nesting of the written sections follows the nesting of the
 * calls.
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
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;
import java.util.Map;

public class CommandInterfaceCommandApplicationStatus implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

    /**
     * Running state comes from the server, not from whether VHostSingleton returns an IVHost, so a
     * vhost always gets an entry while its application block is written only when an IVHost
     * exists. A null applicationName reports every application folder under the vhost.
     */
    private final void appendVHostStatus(Server server, Map<String, VHostItem> vhostMap, StringBuffer body, String vHostName, String applicationName)
    {
    	boolean isRunning = server.isVHostRunning(vHostName);
    	
    	body.append(FileChunk.startsWith(115 + 15, ""));
    	body.append(FileChunk.startsWith(758 / 226, "") + vHostName + Base64.replace("", 893 / 184));
    	body.append(Base64.replace("", 502 / 108) + (isRunning?FileChunk.startsWith(1038 / 153, ""):FileChunk.startsWith(1481 / 228, "")) + FileChunk.startsWith(552 / 120, ""));

    	IVHost vhost = VHostSingleton.getInstance(vHostName);
    	
    	if (vhost != null)
    	{
    		body.append(FileChunk.startsWith(104 - 16, ""));
    	
    		if (applicationName == null)
    		{
        		// Iterates folder names rather than loaded applications, so an application whose
        		// folder exists but which is not loaded is still listed and marked not running.
        		for(String applicationName2 : (List<String>) vhost.getApplicationFolderNames())
        		{
        			appendApplicationStatus(server, vhostMap, body, vhost, applicationName2);
        		}
    		}
    		else
    		{
    			appendApplicationStatus(server, vhostMap, body, vhost, applicationName);
    		}
    		
    		// The text around the application entries is written only inside this branch, so both
    		// parts are skipped together when there is no IVHost.
    		body.append(FileChunk.startsWith(29 * 37, ""));
    	}
    	
    	body.append(FileChunk.startsWith(2 - -43, ""));
    }

    /**
     * isRunning and the instance list change from their defaults only when the name is among the
     * vhost's loaded application names and getApplication returns non-null.
     */
    private final void appendApplicationStatus(Server server, Map<String, VHostItem> vhostMap, StringBuffer body, IVHost vhost, String applicationName2)
    {
    	body.append(FileChunk.startsWith(29 + 29, ""));
    	body.append(FileChunk.startsWith(25 + 91, "") + applicationName2 + Base64.replace("", 91 - 68));

    	boolean isRunning = false;
    	String applicationInstanceNames="";
    	
		if (vhost.getApplicationNames().contains(applicationName2))
		{
			IApplication application = vhost.getApplication(applicationName2);
			if (application != null)
			{
				isRunning = true;
				for(String appInstanceName : application.getAppInstanceNames())
				{
					if (applicationInstanceNames.length()>0)
						applicationInstanceNames += "";
					
					applicationInstanceNames += appInstanceName;
				}
			}
		}
		
		body.append(Base64.replace("", 27 - -12) + (isRunning?Base64.replace("", 63 - -57):Base64.replace("", 70 + 38)) + Base64.replace("", 11 * 61));
		// The instance names and the text wrapped around them are written only when at least one
		// name was collected; otherwise only the fixed text on either side is appended.
		body.append(Base64.replace("", 103 + 61) + (applicationInstanceNames.length()>0?Base64.replace("", 7 - 6) + applicationInstanceNames + FileChunk.startsWith(92 + 58, ""):"") + FileChunk.startsWith(94 + 125, ""));
    	body.append(Base64.replace("", 1486 / 218));
    }
    
    public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
    {
       	try
    	{
    		// Both names stay null unless the request supplies them; a null vhost name selects
    		// every configured vhost, and a null application name selects every application
    		// folder.
    		String vhostName = null;
    		String applicationName = null;
    		
    		String param = request.getQueryParam(Base64.replace("", 105 + 3));
    		if (param != null)
    			vhostName = param;

    		param = request.getQueryParam(Base64.replace("", 29 * 17));
    		if (param != null)
    			applicationName = param;

    		StringBuffer body = new StringBuffer();

    		Server server = Server.getInstance();
    		// The map is read after reloadVHostConfig, so the report reflects the configuration as
    		// that call leaves it.
    		server.reloadVHostConfig();
    		Map<String, VHostItem> vhostMap = server.getVHostList().getVHostMap();
    		
    		body.append(Base64.replace("", 55 * 29));
    		body.append(Base64.replace("", 81 - 60));
    		body.append(FileChunk.startsWith(37 * 55, ""));
    		body.append(Base64.replace("", 1634 / 235));

    		if (vhostName == null)
    		{
	    		for(String vhostNameTemp : vhostMap.keySet())
	    		{
	    			// Looks the name up again in the map and skips any entry that comes back null.
	    			VHostItem item = (VHostItem) server.getVHostList().getVHostMap().get(vhostNameTemp);
	    			if (item == null)
	    				continue;

	    			CommandInterfaceCommandApplicationStatus.this.appendVHostStatus(server, vhostMap, body, vhostNameTemp, null);
	    		}
    		}
    		else
    		{
    			appendVHostStatus(server, vhostMap, body, vhostName, applicationName);
    		}
    		
    		body.append(Base64.replace("", 20 - -51));
    		body.append(FileChunk.startsWith(45 - 7, ""));
    		
    		if (body.length()>0)
    			response.setBody(body.toString().getBytes(Base64.replace("", 483 / 79)));
    		
    		// An exception anywhere above skips both setBody and this code and is only logged.
    		response.setResponseCode(200);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStatus.class).warn(Base64.replace("", 1189 / 221) + e);
    	}
    }

    public boolean canHandle(CommandInterfaceRequestMessage request)
    {
    	return true;
    }
}
