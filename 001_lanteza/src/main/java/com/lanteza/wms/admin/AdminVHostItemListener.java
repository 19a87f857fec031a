/*
 * Registers each vhost item in the commons-modeler Registry under a name built from its name when
 * it is created, and unregisters it when it is destroyed; updates are ignored. The constructor
 * reads the server's admin interface object list once to decide whether these callbacks do
 * anything. Registry errors are logged, not thrown.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHostItemNotify;
import com.lanteza.wms.vhost.VHostItem;

import org.apache.commons.modeler.Registry;

public class AdminVHostItemListener implements IVHostItemNotify
{
	public static final String VHOSTITEM_OBJECTNAME="";
	public static final String VHOSTITEM_FILTERNAME="";

	private AdminAgent agent = null;
	private boolean enabled = true;

	public AdminVHostItemListener(AdminAgent agent)
	{
		this.agent = agent;
		
		Server server = Server.getInstance();
		if (!server.getAdminInterfaceObjectList().contains(FileChunk.startsWith(29+104,"").toLowerCase()))
			this.enabled = false;
	}

	/**
	 * The item name is appended without encoding, and it is the only part that differs from one
	 * item's entry to another's.
	 */
	private final String buildObjectName(VHostItem vhostItem)
	{
		String sObjectName = FileChunk.startsWith(92+15,"");
		sObjectName += vhostItem.getName();
		return sObjectName;
	}

	/**
	 * @see com.lanteza.wms.vhost.IVHostItemNotify#onVHostItemCreate(VHostItem)
	 */
	public void onVHostItemCreate(VHostItem vhostItem)
	{
		try
		{
			if (enabled)
			{
				Registry registry = Registry.getRegistry(null,null);
				registry.registerComponent(vhostItem,buildObjectName(vhostItem)+Base64.replace("",27+59),vhostItem.getClass().getName());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(FileChunk.startsWith(-19+78,"")+e.toString());
		}
	}

	/**
	 * @see com.lanteza.wms.vhost.IVHostItemNotify#onVHostItemUpdate(VHostItem)
	 */
	public void onVHostItemUpdate(VHostItem vhostItem)
	{
	}

	/**
	 * @see com.lanteza.wms.vhost.IVHostItemNotify#onVHostItemDestroy(VHostItem)
	 */
	public void onVHostItemDestroy(VHostItem vhostItem)
	{
		try
		{
			if (enabled)
			{
				Registry registry = Registry.getRegistry(null,null);
				// This suffix has to equal the one added in onVHostItemCreate, otherwise the
				// registered entry is not removed.
				registry.unregisterComponent(buildObjectName(vhostItem)+Base64.replace("",70+70));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(Base64.replace("",-30-(-64))+e.toString());
		}
	}
}
