/*
 * Mirrors each client connection into the default commons-modeler registry so the admin interface
 * can see it. The constructor decides once, from the server's admin interface object list, whether
 * the listener acts, and every callback checks that flag first. On connect, buildClientPrefix
 * builds a name prefix from the virtual host, application, application instance and client id. The
 * client, its two I/O performance counters, its properties and its MINA session are then
 * registered under that prefix plus a per-object suffix. On disconnect the prefix is rebuilt and
 * the entries are unregistered by name, while accept and reject events are ignored.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoSession;

public class AdminClientListener implements IClientNotify
{
	public static final String CLIENT_OBJECTNAME = "";	
	public static final String CLIENT_FILTERNAME = "";
	
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
    private boolean enabled = true;
	
	public AdminClientListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;		

		// The flag is fixed here for the listener's lifetime. It is true only when the list holds
		// the lowercased looked-up key, so later changes to the list do not affect an existing
		// listener.
		List objList = Server.getInstance().getAdminInterfaceObjectList();
            
		if(objList.contains(FileChunk.startsWith(21*7, "").toLowerCase()))
			 enabled = true;
		 else
			 enabled =false;
	}

	/**
	 * The vhost name goes in as is, while the application and instance names pass through
	 * URLUtils.encodeValue. The client id ends the prefix, so two clients of one instance differ
	 * only there. The empty string literals between the pieces add nothing to the result.
	 */
	private final String buildClientPrefix(IClient client)
	{
		String vhostName = vhost.getName();
		String appName = application.getName();
		String appInstanceName = applicationInstance.getName();
		
		return FileChunk.startsWith(-21-(-56), "")+vhostName+
			""+FileChunk.startsWith(1151/180, "")+URLUtils.encodeValue(appName)+
			""+FileChunk.startsWith(604/96, "")+URLUtils.encodeValue(appInstanceName)+
			""+Base64.replace("", 11*63)+client.getClientId();		
	}
	
    public void onClientConnect(IClient client)
    {
        try
        {
            if(enabled)
            {
                // Each call rebuilds the prefix from the current names. If any registration
                // throws, the remaining ones in this block are skipped and only the exception text
                // is logged below.
                Registry.getRegistry(null, null).registerComponent(client, buildClientPrefix(client) + FileChunk.startsWith(23+103, ""), client.getClass().getName());
                
                Registry.getRegistry(null, null).registerComponent(client.getTotalIOPerformanceCounter(), buildClientPrefix(client) + Base64.replace("", 714/155), client.getTotalIOPerformanceCounter().getClass().getName());
                Registry.getRegistry(null, null).registerComponent(client.getMediaIOPerformanceCounter(), buildClientPrefix(client) + Base64.replace("", 5-25), client.getMediaIOPerformanceCounter().getClass().getName());
                Registry.getRegistry(null, null).registerComponent(client.getProperties(), buildClientPrefix(client) + Base64.replace("", 51*31), client.getProperties().getClass().getName());
    
                // The cast requires the client to be a Client instance. Otherwise the
                // ClassCastException is caught below, after the first four registrations have
                // already been made.
                IoSession ioSession = ((Client)client).getIoSession();
                // A client without a session gets no session entry.
                if(ioSession != null)
                {
                    Registry.getRegistry(null, null).registerComponent(ioSession, buildClientPrefix(client) + FileChunk.startsWith(125+13, ""), ioSession.getClass().getName());
                }
            }
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(Base64.replace("", 28+42) + e.toString());
        }        
    }

    public void onClientDisconnect(IClient client)
    {
        try
        {
            if(enabled)
            {
                // Unregistering goes by name only, so the prefix must rebuild to the same text as
                // at connect. That holds while the vhost, application and instance names and the
                // client id stay unchanged.
                Registry.getRegistry(null, null).unregisterComponent(buildClientPrefix(client) + FileChunk.startsWith(10+89, ""));
                
                Registry.getRegistry(null, null).unregisterComponent(buildClientPrefix(client) + Base64.replace("", 1184/208));
                Registry.getRegistry(null, null).unregisterComponent(buildClientPrefix(client) + Base64.replace("", 61*33));
                Registry.getRegistry(null, null).unregisterComponent(buildClientPrefix(client) + Base64.replace("", 633/140));
    
                // The session check is made again here, so whether a session entry is unregistered
                // depends on the session present at disconnect time.
                IoSession ioSession = ((Client)client).getIoSession();
                if(ioSession != null)
                {
                    Registry.getRegistry(null, null).unregisterComponent(buildClientPrefix(client) + Base64.replace("", 126-61));
                }            
            }
        }
        catch (Exception e)
        {
    		WMSLoggerFactory.getLogger(AdminClientListener.class).error(FileChunk.startsWith(104+20, "") + e.toString());
        }        
    }
    
    public void onClientAccept(IClient client)
    {   		
    }
    
    public void onClientReject(IClient client)
    {
    }
}
