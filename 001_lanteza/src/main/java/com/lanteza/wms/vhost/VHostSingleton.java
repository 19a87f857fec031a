/*
 * Keeps a process-wide registry of virtual hosts keyed by name, all in static state, and tells
 * registered listeners about each lifecycle step. getInstance with isCreate builds and registers a
 * host, hands it to the server if one was set, and fires the create event. init then configures
 * the host, starts its context logging and fires the init event. shutdown fires shutdown-start,
 * stops and unregisters the host, then fires shutdown-complete.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VHostSingleton
{
	/**
	 * Maps names to hosts; entries are added only by getInstance with isCreate and dropped by
	 * shutdown or remove.
	 */
	private static Map vhostMap = new HashMap();
	private static List listeners = new ArrayList();
	/**
	 * Set through setServer; while it is null, new hosts are not passed to the server.
	 */
	private static IServer server = null;

	public static IVHost getInstance(String strVHostName)
	{
		return getInstance(strVHostName, false);
	}

	/**
	 * An existing entry is returned unchanged even when isCreate is true, so a registered host is
	 * never replaced; with isCreate false an unknown name yields null.
	 */
	public static IVHost getInstance(String strVHostName, boolean isCreate)
	{
		if (vhostMap.get(strVHostName) == null && isCreate)
		{
			VHost vhost = new VHost(strVHostName);
			vhostMap.put(strVHostName, vhost);
			// The cast requires the server given to setServer to be a Server instance.
			if (server != null)
				((Server) server).onNewVHost(vhost);

			notifyVHostCreate(vhost);
		}

		IVHost vhost = (IVHost) vhostMap.get(strVHostName);
		return vhost;
	}

	public static void init(String strVHostName, String strContext)
	{
		// Unknown names are ignored: no init, no logging and no event.
		IVHost vhost = (IVHost) vhostMap.get(strVHostName);
		if (vhost != null)
		{
			vhost.init(strContext);

			WMSLoggerFactory.initContextLogging(vhost);
			WMSLoggerFactory.getLoggerObj(vhost).info(null, null, FileChunk.startsWith(916 / 153, ""), "vhost-start", 200, strVHostName);

			notifyVHostInit(vhost);
		}
	}

	public static void setServer(IServer iserver)
	{
		server = iserver;
	}

	/**
	 * Listeners get both shutdown events even for an unknown name, and then receive null; the log
	 * line goes to the class logger because there is no host logger.
	 */
	public static void shutdown(String strVHostName)
	{
		IVHost vhost = (IVHost) vhostMap.get(strVHostName);

		if (vhost != null)
		{
			WMSLoggerFactory.getLoggerObj(vhost).info(null, null, Base64.replace("rmit|", 543 / 129), "vhost-stop", 200, strVHostName);

		}
		else
			WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHostSingleton.class).info(null, null, Base64.replace("", 51 - -33),
					"vhost-stop", 200, strVHostName);

		notifyVHostShutdownStart(vhost);

		if (vhost != null)
			vhost.shutdown();

		// Removal comes after vhost.shutdown returns, so the host can still be looked up by name
		// while it stops.
		vhostMap.remove(strVHostName);

		notifyVHostShutdownComplete(vhost);
	}

	public static List getVHostNames()
	{
		return new ArrayList(vhostMap.keySet());
	}

	/**
	 * Only drops the map entry: no shutdown and no events.
	 */
	public static void remove(String strVHostName)
	{
		vhostMap.remove(strVHostName);
	}

	public static void addVHostListener(IVHostNotify listener)
	{
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}

	/**
	 * Despite its name, this removes a listener added by addVHostListener.
	 */
	public static void removeApplicationListener(IVHostNotify listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}

	public static void notifyVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
		ArrayList localListeners = null;
		synchronized (listeners)
		{
			// The snapshot is taken under the lock, so the callbacks below run without holding it,
			// in registration order, and may add or remove listeners.
			localListeners = new ArrayList(listeners);
		}
		IVHostNotify listener;
		for (Iterator iterator = localListeners.iterator(); iterator.hasNext(); listener.onVHostClientConnect(vhost, client, function,
				params))
			listener = (IVHostNotify) iterator.next();
	}

	public static void notifyVHostCreate(IVHost vhost)
	{
		ArrayList localListeners = null;
		synchronized (listeners)
		{
			localListeners = new ArrayList(listeners);
		}
		IVHostNotify listener;
		for (Iterator iterator = localListeners.iterator(); iterator.hasNext(); listener.onVHostCreate(vhost))
			listener = (IVHostNotify) iterator.next();
	}

	public static void notifyVHostInit(IVHost vhost)
	{
		ArrayList localListeners = null;
		synchronized (listeners)
		{
			localListeners = new ArrayList(listeners);
		}
		IVHostNotify listener;
		for (Iterator iterator = localListeners.iterator(); iterator.hasNext(); listener.onVHostInit(vhost))
			listener = (IVHostNotify) iterator.next();
	}

	public static void notifyVHostShutdownStart(IVHost vhost)
	{
		ArrayList localListeners = null;
		synchronized (listeners)
		{
			localListeners = new ArrayList(listeners);
		}
		IVHostNotify listener;
		for (Iterator iterator = localListeners.iterator(); iterator.hasNext(); listener.onVHostShutdownStart(vhost))
			listener = (IVHostNotify) iterator.next();
	}

	public static void notifyVHostShutdownComplete(IVHost vhost)
	{
		ArrayList localListeners = null;
		synchronized (listeners)
		{
			localListeners = new ArrayList(listeners);
		}
		IVHostNotify listener;
		for (Iterator iterator = localListeners.iterator(); iterator.hasNext(); listener.onVHostShutdownComplete(vhost))
			listener = (IVHostNotify) iterator.next();
	}
}
