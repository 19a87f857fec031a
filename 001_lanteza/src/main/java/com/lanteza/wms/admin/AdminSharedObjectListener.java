/*
 * Mirrors the lifecycle of shared objects into the commons-modeler Registry. On create, it
 * registers the shared object under a name built from the vhost, application, instance and object
 * name. On destroy, it unregisters the name built the same way. The constructor decides once, from
 * the server's admin interface object list, whether any registry work is done; when it is not,
 * both callbacks return without effect. Connect and disconnect notices are ignored, and registry
 * errors are logged rather than thrown.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminSharedObjectListener implements ISharedObjectNotify
{
	public static final String SHAREDOBJECTSTORED_OBJECTNAME="";
	public static final String SHAREDOBJECTTEMP_OBJECTNAME="";
	public static final String SHAREDOBJECT_FILTERNAME="";
	
	private AdminAgent agent = null;
	private IVHost vhost = null;
	private IApplication app = null;
	private IApplicationInstance inst = null;
	private boolean enabled = true;

	public AdminSharedObjectListener(AdminAgent agent,IVHost vhost,IApplication app, IApplicationInstance inst)
	{
		this.agent = agent;
		this.vhost = vhost;
		this.app  = app;
		this.inst = inst;
		
		Server server = Server.getInstance();
		// The list is checked only here, so the flag is fixed for the life of this listener and
		// later changes to the server list do not turn it back on.
		if (!server.getAdminInterfaceObjectList().contains(Base64.replace("",-54-51).toLowerCase()))
			this.enabled = false;
	}

	
	/**
	 * Application and instance names are URL-encoded, but the vhost and shared object names are
	 * appended as they are. Create and destroy both build the name here, so they only match if
	 * getName and isPersistent return the same values both times.
	 */
	private final String buildObjectName(ISharedObject so)
	{
		String sObjectName = Base64.replace("",177/59)+vhost.getName()+FileChunk.startsWith(3*47,"");
		sObjectName += URLUtils.encodeValue(app.getName())+FileChunk.startsWith(33+73,"");
		sObjectName += URLUtils.encodeValue(inst.getName());
		
		// A different segment for persistent and temporary objects keeps a persistent and a
		// temporary object of the same name from mapping to one registry name.
		if (so.isPersistent())
			sObjectName += Base64.replace("",718/190);
		else
			sObjectName += FileChunk.startsWith(-50-19,"");
		
		sObjectName += so.getName();
		
		return sObjectName;
	}
	
	/**
	 * @see com.lanteza.wms.sharedobject.ISharedObjectNotify#onSharedObjectCreate(ISharedObject)
	 */
	public void onSharedObjectCreate(ISharedObject so)
	{
		try
		{
			if (enabled)
			{
				Registry registry = Registry.getRegistry(null,null);
				registry.registerComponent(so,buildObjectName(so)+FileChunk.startsWith(32-13,""),so.getClass().getName());
			}
		}
		catch(Exception e)
		{
			// The exception is caught and logged, so a registry failure is not passed back to
			// whoever reported the shared object's creation.
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(FileChunk.startsWith(23*21,"")+e.toString());
		}
	}

	/**
	 * @see com.lanteza.wms.sharedobject.ISharedObjectNotify#onSharedObjectDestroy(ISharedObject)
	 */
	public void onSharedObjectDestroy(ISharedObject so)
	{
		try
		{
			if (enabled)
			{
				Registry registry = Registry.getRegistry(null,null);
				// The suffix appended here has to equal the one added in onSharedObjectCreate, or
				// the registered entry is not found and stays in the registry.
				registry.unregisterComponent(buildObjectName(so)+Base64.replace("",1194/247));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(Base64.replace("",31*11)+e.toString());
		}
	}

	/**
	 * @see com.lanteza.wms.sharedobject.ISharedObjectNotify#onSharedObjectConnect(ISharedObject, IClient)
	 */
	public void onSharedObjectConnect(ISharedObject so, IClient client)
	{
	}

	/**
	 * @see com.lanteza.wms.sharedobject.ISharedObjectNotify#onSharedObjectDisconnect(ISharedObject, IClient)
	 */
	public void onSharedObjectDisconnect(ISharedObject so, IClient client)
	{
	}

}
