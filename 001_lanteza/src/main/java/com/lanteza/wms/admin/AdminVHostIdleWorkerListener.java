/*
 * Registers each idle worker of one vhost in the commons-modeler Registry when it is created and
 * unregisters it when it is destroyed. Both steps use a name made from the vhost name and the
 * worker's index. Whether anything is registered is decided once in the constructor from the
 * server's admin interface object list. Registry errors are logged and not rethrown.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkerUtil;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminVHostIdleWorkerListener implements IIdleWorkerNotify
{
	public static final String VHOSTIDLEWORKER_OBJECTNAME = "";
	public static final String VHOSTIDLEWORKER_FILTERNAME = "";

	private AdminAgent agent = null;
	private IVHost vhost = null;
	private boolean enabled = true;

	public AdminVHostIdleWorkerListener(AdminAgent agent,IVHost vhost)
	{
		this.agent = agent;
		this.vhost = vhost;
		
		Server server = Server.getInstance();
		if (!server.getAdminInterfaceObjectList().contains(Base64.replace("",939/238).toLowerCase()))
			this.enabled = false;
	}

	/**
	 * The index is the only worker-specific part of the name, so two live workers with the same
	 * index in one vhost would get the same name.
	 */
	private final String buildObjectName(IdleWorkerUtil idleWorker)
	{
		String sObjectName = FileChunk.startsWith(46+56,"");
		sObjectName += vhost.getName();
		sObjectName += Base64.replace("",57+99);
		sObjectName += Base64.replace("",24-(-14));
		sObjectName += idleWorker.getIndex();
		return sObjectName;
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.util.IIdleWorkerNotify#onIdleWorkerCreate(com.lanteza.wms.util.IdleWorkerUtil)
	 */
	public void onIdleWorkerCreate(IdleWorkerUtil idleWorker)
	{
		try
		{
			if (enabled)
			{
				Registry registry = Registry.getRegistry(null,null);
				// No suffix is added here or in onIdleWorkerDestroy, so the built name alone
				// identifies the entry.
				registry.registerComponent(idleWorker, buildObjectName(idleWorker),idleWorker.getClass().getName());
			}
		}
		catch(Exception e)
		{
			// Errors from this class are written through the logger obtained for
			// AdminAcceptorListener.
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.replace("",600/111)+e.toString());
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.util.IIdleWorkerNotify#onIdleWorkerDestroy(com.lanteza.wms.util.IdleWorkerUtil)
	 */
	public void onIdleWorkerDestroy(IdleWorkerUtil idleWorker)
	{
		try
		{
			if (enabled)
			{
				Registry registry = Registry.getRegistry(null,null);
				registry.unregisterComponent(buildObjectName(idleWorker));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(FileChunk.startsWith(13-6,"")+e.toString());
		}
	}

}
