/*
 * Keeps the virtual hosts by name and tells registered listeners when an item is created, updated
 * or destroyed. A reload first clears each item's visited flag and then loads the configuration
 * again. It then drops every item that is still unvisited, firing a destroy notification for each
 * one before removing it. The item map and the listener list each act as their own lock, and
 * readers get copies taken under those locks.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.util.VHostListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VHostList
{
	private Map<String, VHostItem> vhostItemMap = new HashMap<String, VHostItem>();
	private List<IVHostItemNotify> vhostItemListeners = new ArrayList<IVHostItemNotify>();

	public void loadConfig()
	{
		// With no configured URL, nothing is loaded and only a message is printed. A reload in
		// that state leaves every flag false, so the removal step that follows destroys all
		// vhosts.
		String url = Bootstrap.getVHostsXMLURL();
		if (url != null)
			VHostListUtils.loadConfigFile(this, url);
		else
			System.out.println(FileChunk.startsWith(29 * 25, ""));
	}

	public void reloadConfig()
	{
		// The order matters: flags are cleared first so that only items marked visited during
		// loadConfig survive removeUnvisitedVHosts.
		resetVisitedFlags();
		loadConfig();
		removeUnvisitedVHosts();
	}

	private final void resetVisitedFlags()
	{
		synchronized (vhostItemMap)
		{
			Iterator<VHostItem> iterator = vhostItemMap.values().iterator();
			while (iterator.hasNext())
			{
				VHostItem item = iterator.next();
				item.setVisited(false);
			}
		}
	}

	private final void removeUnvisitedVHosts()
	{
		synchronized (vhostItemMap)
		{
			// The keys are copied into a list first, so entries can be removed from the map while
			// walking it without a ConcurrentModificationException.
			List<String> vhostNameList = new ArrayList<String>(vhostItemMap.keySet());
			Iterator<String> iterator = vhostNameList.iterator();
			while (iterator.hasNext())
			{
				String vhostName = iterator.next();
				VHostItem vhostItem = vhostItemMap.get(vhostName);
				if (!vhostItem.isVisited())
				{
					// Listeners hear about the item while it is still in the map, and they run
					// with the map lock held.
					notifyVHostItemDestroy(vhostItem);
					vhostItemMap.remove(vhostName);
				}
			}
		}
	}
	
	public Map<String, VHostItem> getVHostMap()
	{
		// Hands out the map itself rather than a copy; the other methods here lock on this same
		// object when they read or change it.
		return vhostItemMap;
	}

	public void addVHostItemListener(IVHostItemNotify vhostItemNotify)
	{
		synchronized (vhostItemListeners)
		{
			vhostItemListeners.add(vhostItemNotify);
		}
	}

	public void removeVHostItemListener(IVHostItemNotify vhostItemNotify)
	{
		synchronized (vhostItemListeners)
		{
			vhostItemListeners.remove(vhostItemNotify);
		}
	}

	public void notifyVHostItemCreate(VHostItem vhostItem)
	{
		List<IVHostItemNotify> vhostItemListenersCopy = null;
		synchronized (vhostItemListeners)
		{
			// The list is copied under its lock and the callbacks run outside that lock. A
			// listener can therefore add or remove listeners during a callback without disturbing
			// this loop.
			vhostItemListenersCopy = new ArrayList<IVHostItemNotify>(vhostItemListeners);
		}
		for (IVHostItemNotify vhostItemListener : vhostItemListenersCopy)
			vhostItemListener.onVHostItemCreate(vhostItem);
	}

	public void notifyVHostItemUpdate(VHostItem vhostItem)
	{
		List<IVHostItemNotify> vhostItemListenersCopy = null;
		synchronized (vhostItemListeners)
		{
			vhostItemListenersCopy = new ArrayList<IVHostItemNotify>(vhostItemListeners);
		}
		for (IVHostItemNotify vhostItemListener : vhostItemListenersCopy)
			vhostItemListener.onVHostItemUpdate(vhostItem);
	}

	public void notifyVHostItemDestroy(VHostItem vhostItem)
	{
		List<IVHostItemNotify> vhostItemListenersCopy = null;
		synchronized (vhostItemListeners)
		{
			vhostItemListenersCopy = new ArrayList<IVHostItemNotify>(vhostItemListeners);
		}
		for (IVHostItemNotify vhostItemListener : vhostItemListenersCopy)
			vhostItemListener.onVHostItemDestroy(vhostItem);
	}

	public List<String> getVHostNames()
	{
		synchronized (vhostItemMap)
		{
			return new ArrayList<String>(vhostItemMap.keySet());
		}
	}
	
	public List<VHostItem> getVHostItems()
	{
		synchronized (vhostItemMap)
		{
			return new ArrayList<VHostItem>(vhostItemMap.values());
		}
	}
}
