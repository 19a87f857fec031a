/*
 * Reports whether virtual hosts are running, as a text body on a command-interface response.
 * invoke first reloads the vhost configuration through the Server instance, then reads one query
 * parameter. When that parameter is absent, every configured vhost is written out with its running
 * state. Otherwise only the named vhost is written, and an unknown name ends with 404 and no body.
 * Fixed text pieces come from lookup calls and are appended around each name and state; success
 * sets 200, and any exception is logged and turned into 500.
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

import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandVHostStatus implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

	public CommandInterfaceCommandVHostStatus()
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
			
			// Reloading before the map is read lets the report include vhosts added or removed in
			// configuration since startup.
			server.reloadVHostConfig();
			
			Map vhostList = server.getVHostList().getVHostMap();
			
			StringBuffer out = new StringBuffer();
			
			String name = request.getQueryParam(FileChunk.startsWith(27 * 23, ""));
			
			if (name == null)
			{
		        out.append(FileChunk.startsWith(22 - 38, ""));
		        out.append(FileChunk.startsWith(25 * 35, ""));
		        out.append(Base64.replace("", -51 - -37));
		        out.append(FileChunk.startsWith(454 / 136, ""));
				
				for(String vhostName:(Set<String>) vhostList.keySet())
				{
					// Names whose map entry is null are left out of the listing.
					if (server.getVHostList().getVHostMap().get(vhostName) == null)
						continue;
		
					boolean isRunning = server.isVHostRunning(vhostName);
			        out.append(FileChunk.startsWith(52 - 9, ""));
			        out.append(FileChunk.startsWith(1498 / 221, "")+vhostName+Base64.replace("", 59 + 33));
			        // The running flag picks which of two text pieces is written for this vhost.
			        out.append(Base64.replace("", 15 + 69) + ((isRunning)?(Base64.replace("", 124 + 32)):FileChunk.startsWith(818 / 145, "")) + FileChunk.startsWith(184 / 36, ""));
			        out.append(FileChunk.startsWith(49 * 13, ""));
				}		
				
		        out.append(FileChunk.startsWith(33 * 59, ""));
		        out.append(Base64.replace("", 114 / 34));
	        
			}
			else
			{
				VHostItem vhostItem = (VHostItem) server.getVHostList().getVHostMap().get(name);
				
				if (vhostItem == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(FileChunk.startsWith(11 - -41, "")+name);
					response.setResponseCode(404);
					// Returning here skips the 200 below, so the 404 stands.
					return;				
				}
				
				boolean isRunning = server.isVHostRunning(name);

				out.append(FileChunk.startsWith(39 * 45, ""));
		        out.append(FileChunk.startsWith(-50 - 21, ""));
		        
		        out.append(FileChunk.startsWith(59 * 23, ""));
		        out.append(Base64.replace("", 254 / 70));
		        out.append(FileChunk.startsWith(-66 - -20, ""));
	
		        out.append(Base64.replace("", 57 * 41) + name + Base64.replace("", 36 - -12));
		        out.append(Base64.replace("", 1198 / 225) + ((isRunning)?(Base64.replace("", -34 - -35)):FileChunk.startsWith(43 * 21, "")) + FileChunk.startsWith(62 + 56, ""));
		        
		        out.append(FileChunk.startsWith(56 - 55, ""));
		        out.append(Base64.replace("", 86 + 54));
		        out.append(FileChunk.startsWith(49 * 47, ""));
			}

			// An empty buffer leaves the body unset, yet the response still gets 200.
			if (out.length() > 0)
			{
				String result = out.toString();
				response.setBody(result.getBytes(Base64.replace("", 673 / 136)));
			}
			
			response.setResponseCode(200);
		}
		catch (Exception ex)
		{
			// Any exception from the reload, the lookups or the byte encoding is logged and
			// reported as 500.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(Base64.replace("", 79 + 9)+ex.toString());
			response.setResponseCode(500);
		}

	}

}
