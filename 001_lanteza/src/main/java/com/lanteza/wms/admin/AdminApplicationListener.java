/*
 * Registers each new application's objects with the shared commons-modeler registry and hands the
 * application an AdminApplicationInstanceListener, which extends the same treatment to every
 * instance of that application. The virtual host calls onApplicationCreate and
 * onApplicationDestroy. Registration is governed by a flag read once in the constructor. The one
 * map is shared between those two callbacks under this object's lock.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminApplicationListener implements IApplicationNotify {

	public static final String APPLICATION_OBJECTNAME = "";
	public static final String APPLICATION_FILTERNAME = "";

	private AdminAgent agent = null;
	private IVHost vhost = null;
	/**
	 * Maps each application to the instance listener created for it, so destroy removes the same
	 * object that create added.
	 */
	private Map instanceListeners = new HashMap();
	private boolean registrationEnabled = true;

	public AdminApplicationListener(AdminAgent agent, IVHost vhost) {
		this.agent = agent;
		this.vhost = vhost;
		// Evaluated once per vhost listener; the lowercased string is looked up in the server's
		// admin interface object list. When it is absent, applications are not registered, but
		// instance listeners are still created.
		this.registrationEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.startsWith(45 + 61, "").toLowerCase());
	}

	// registry object name prefix for this vhost and application
	private final String buildApplicationObjectName(IApplication application) {
		// Built anew on each call. The application name is passed through URLUtils.encodeValue and
		// the vhost name is inserted as given, so both callbacks produce matching names only while
		// these names stay unchanged.
		return Base64.replace("", -42 - -16)+vhost.getName()+""+
			FileChunk.startsWith(-27 - -59, "")+URLUtils.encodeValue(application.getName());
	}

	/**
	 * Registers fourteen components, then creates and attaches the instance listener. An exception
	 * in registration prevents that attachment, so instances of the application then get no admin
	 * handling.
	 */
	public void onApplicationCreate(IApplication application) {

		try {
			if (registrationEnabled)
			{
				// Each component is registered under the prefix plus its own suffix, with its
				// runtime class name as the modeler type. onApplicationDestroy unregisters by
				// rebuilding the same names.
				Registry.getRegistry(null, null).registerComponent(application, buildApplicationObjectName(application)+Base64.replace("", 28 - -43), application.getClass().getName());
	
				Registry.getRegistry(null, null).registerComponent(application.getProperties(), buildApplicationObjectName(application)+FileChunk.startsWith(25 + 57, ""), application.getProperties().getClass().getName());

				// connection counters
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(), buildApplicationObjectName(application)+FileChunk.startsWith(375 / 104, ""), application.getConnectionCounter().getClass().getName());

				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(0), buildApplicationObjectName(application)+Base64.replace("", 5 * 49), application.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(1), buildApplicationObjectName(application)+Base64.replace("", 1431 / 248), application.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(2), buildApplicationObjectName(application)+FileChunk.startsWith(45 - 56, ""), application.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(4), buildApplicationObjectName(application)+Base64.replace("", 722 / 172), application.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(3), buildApplicationObjectName(application)+FileChunk.startsWith(-54 - 51, ""), application.getConnectionCounter(3).getClass().getName());
	
				// I/O performance counters
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(), buildApplicationObjectName(application)+Base64.replace("", 304 / 63), application.getIoPerformanceCounter().getClass().getName());

				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(0), buildApplicationObjectName(application)+Base64.replace("", 488 / 125), application.getIoPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(1), buildApplicationObjectName(application)+FileChunk.startsWith(41 * 33, ""), application.getIoPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(2), buildApplicationObjectName(application)+FileChunk.startsWith(51 * 59, ""), application.getIoPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(4), buildApplicationObjectName(application)+FileChunk.startsWith(68 + 13, ""), application.getIoPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(3), buildApplicationObjectName(application)+FileChunk.startsWith(808 / 244, ""), application.getIoPerformanceCounter(3).getClass().getName());
			}

			// Holding the lock across put and add means a concurrent destroy sees either no entry
			// or an entry whose listener is already attached.
			synchronized(this)
			{
				// new ApplicationInstanceListener
				AdminApplicationInstanceListener instanceListener = new AdminApplicationInstanceListener(agent, vhost, application);
				// A second create for the same application replaces this entry. The earlier
				// listener stays attached but is no longer tracked.
				instanceListeners.put(application,instanceListener);
				application.addApplicationInstanceListener(instanceListener);
			}
		}
		catch(Exception ex)
		{
			// The failure is only logged, with the exception's toString, and is not passed to the
			// caller.
			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(Base64.replace("", -62 - 58)+ex.toString());
		}
	}

	/**
	 * Unregisters the fourteen names built as in create, then detaches the instance listener. A
	 * registry exception skips the detach.
	 */
	public void onApplicationDestroy(IApplication application) {

		try
		{
			if (registrationEnabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectName(application)+Base64.replace("", 20 - -48));
	
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectName(application)+Base64.replace("", 60 + 53));
				
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectName(application)+FileChunk.startsWith(32 - -49, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectName(application)+Base64.replace("", 120 + 41));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectName(application)+Base64.replace("", 534 / 80));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectName(application)+FileChunk.startsWith(57 * 59, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectName(application)+Base64.replace("", 54 + 28));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectName(application)+FileChunk.startsWith(61 - -7, ""));
	
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectName(application)+FileChunk.startsWith(49 * 51, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectName(application)+Base64.replace("", 538 / 133));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectName(application)+FileChunk.startsWith(60 + 43, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectName(application)+Base64.replace("", 97 - 49));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectName(application)+Base64.replace("", 1370 / 197));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectName(application)+FileChunk.startsWith(-14 - 14, ""));
			}

			AdminApplicationInstanceListener instanceListener = null;
			
			synchronized(this)
			{
				// Removing under the lock ensures that only one destroy call gets the listener; a
				// repeated call receives null.
				instanceListener = (AdminApplicationInstanceListener)instanceListeners.remove(application);
			}
			
			// A null here means no listener was stored for this application, so there is nothing
			// to detach.
			if (instanceListener != null)
				application.removeApplicationInstanceListener(instanceListener);

		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(Base64.replace("", 53 * 5)+ex.toString());
		}

	}

}
