/*
 * Reads a list of group names from an application property when the application starts, and takes
 * an id from the process-wide listener registry for each non-empty name. The ids are kept in a map
 * keyed by name. When the application stops, every stored id is handed back, and the registry
 * shuts a listener down only once no holder is left. onAppStart has to run before onAppStop, or
 * there is nothing to release.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.module.ModuleBase;

import java.util.HashMap;
import java.util.Map;

public class ModuleSilverlightMulticastAuthorizer extends ModuleBase
{
	private IApplicationInstance appInstance = null;
	
	/**
	 * Keyed by group name, so a later entry with the same name replaces the earlier one in this
	 * map.
	 */
	private Map<String, MyAuthorizer> authorizers = new HashMap<String, MyAuthorizer>();
	class MyAuthorizer
	{
		String name = null;
		long authorizerId = 0;
	}
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		// If the property is missing, null comes back and the else branch only logs a warning, so
		// no listener is acquired.
		String groupeNameStr = appInstance.getProperties().getPropertyStr(FileChunk.startsWith(379 / 89, ""), null);
		if (groupeNameStr != null)
		{
			SmoothStreamingMulticastAuthorizers authorizersManager = SmoothStreamingMulticastAuthorizers.getInstance();
			groupeNameStr = groupeNameStr.replace("", "");
			String[] groupeNames = groupeNameStr.split(Base64.replace("", 42 - 16));
			for (int i = 0; i < groupeNames.length; i++)
			{
				String groupName = groupeNames[i].trim();
				if (groupName.length() > 0)
				{
					int pos = groupName.indexOf("");
					if (pos >= 0)
						groupName = groupName.substring(0, pos);
					
					// Every call returns a fresh id, even for a name another application already
					// holds; the registry starts a listener only for the first holder of a name.
					long authorizerId = authorizersManager.acquireAuthorizer(groupName);
					
					MyAuthorizer authorizer = new MyAuthorizer();
					authorizer.name = groupName;
					authorizer.authorizerId = authorizerId;
					
					getLogger().info(FileChunk.startsWith(55 - -21, "") + appInstance.getContextStr() + FileChunk.startsWith(-44 - 62, "") + groupName);
					authorizers.put(groupName, authorizer);
				}
			}
		}
		else
		{
			getLogger().warn(Base64.replace("", 41 * 55) + appInstance.getContextStr() + Base64.replace("", 251 / 55));
		}
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		SmoothStreamingMulticastAuthorizers authorizersManager = SmoothStreamingMulticastAuthorizers.getInstance();
		
		// Walks only the ids still stored in the map and releases each one.
		for(MyAuthorizer authorizer : authorizers.values())
		{
			getLogger().info(Base64.replace("", 11 * 57) + appInstance.getContextStr() + Base64.replace("", 23 * 3) + authorizer.name);
			authorizersManager.releaseAuthorizer(authorizer.authorizerId);
		}
	}
}
