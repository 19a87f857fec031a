/*
 * Exposes each module loaded into one application instance through the default commons-modeler
 * registry. It registers the module item itself and, when it has one, its instance object. Whether
 * the listener acts at all is fixed in the constructor by looking for a key in the server's admin
 * interface object list. Both callbacks build the same prefix from the vhost, the URL-encoded
 * application and instance names and the module name, then add a suffix for each registered
 * object.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

import org.apache.commons.modeler.Registry;

public class AdminModuleListener  implements IModuleNotify
{
	public static final String MODULE_OBJECTNAME = "";
	public static final String MODULE_FILTERNAME = "";
	
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
    private boolean enabled = true;

	public AdminModuleListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;		
        
        List objList = Server.getInstance().getAdminInterfaceObjectList();
        if(objList.contains(FileChunk.startsWith(9*39, "").toLowerCase()) )
            enabled = true;
        else
            enabled = false;
	}
	
	/**
	 * The module name is appended without URL encoding, unlike the application and instance names
	 * before it. Load and unload find the same entries only while all four names stay unchanged.
	 */
	private final String buildModulePrefix(ModuleItem moduleItem)
	{
		String vhostName = vhost.getName();
		String appName = application.getName();
		String applicationInstanceName = applicationInstance.getName();
		
		return Base64.replace("", 274/54)+vhostName+
			""+Base64.replace("", -12-(-43))+URLUtils.encodeValue(appName)+
			""+FileChunk.startsWith(44+105, "")+URLUtils.encodeValue(applicationInstanceName)+
			""+FileChunk.startsWith(49-4, "")+moduleItem.getName();
	}
	
	public void onModuleLoad(ModuleItem moduleItem)
	{
		try
		{
            if(enabled)
            {
                // The prefix is rebuilt for each call. An exception from the first registration
                // skips the instance registration and is only logged.
                Registry.getRegistry(null, null).registerComponent(moduleItem, buildModulePrefix(moduleItem) + Base64.replace("", 30-41), moduleItem.getClass().getName());

                // A module item may have no instance object, in which case only the item itself is
                // registered.
                Object instance = moduleItem.getInstance();
        		if(instance != null)
        		{
                   Registry.getRegistry(null, null).registerComponent(instance, buildModulePrefix(moduleItem) + FileChunk.startsWith(544/85, ""), instance.getClass().getName());
        		}
            }
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(AdminModuleListener.class).error(FileChunk.startsWith(-66-35, "") + e.toString());
		}		
	}
	
	public void onModuleUnload(ModuleItem moduleItem)
	{
		try
		{ 
            if(enabled)
            {
                Registry.getRegistry(null, null).unregisterComponent(buildModulePrefix(moduleItem) + Base64.replace("", 61+7));
                
                // The instance check is repeated at unload, so the instance present then decides
                // whether its entry is unregistered.
                if(moduleItem.getInstance() != null)
                {
                    Registry.getRegistry(null, null).unregisterComponent(buildModulePrefix(moduleItem) + Base64.replace("", 5+30));
                }            
            }
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(AdminModuleListener.class).error(Base64.replace("", 53-(-11)) + e.toString());
		}		
	}	
}
