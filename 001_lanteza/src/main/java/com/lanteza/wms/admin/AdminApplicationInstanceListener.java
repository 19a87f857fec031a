/*
 * Publishes each new application instance's objects to the shared commons-modeler registry and
 * attaches admin listeners to that instance, then undoes both when the instance is destroyed.
 * AdminApplicationListener creates one of these per application, and the application calls
 * onApplicationInstanceCreate and onApplicationInstanceDestroy for each of its instances.
 * Registration happens only when registrationEnabled is set, but the listeners are attached either
 * way. The five maps, keyed by instance, are the only state shared between the create and destroy
 * paths. Both paths guard them with this object's lock.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminApplicationInstanceListener implements IApplicationInstanceNotify {
	
	public static final String APPLICATIONINSTANCE_OBJECTNAME = "";
	public static final String APPLICATIONINSTANCE_FILTERNAME = "";
		
	private AdminAgent agent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	/**
	 * Each map is keyed by the application instance and holds the listener that was attached to
	 * it, so destroy can detach that exact object; entries live from create until destroy.
	 */
	private Map clientListeners = new HashMap();
	private Map mediaStreamListeners = new HashMap();
	private Map sharedObjectListeners = new HashMap();
	private Map moduleListeners = new HashMap();
	private Map mediaCasterListeners = new HashMap();
	/**
	 * Fixed at construction; when false, neither the create nor the destroy path touches the
	 * registry.
	 */
	private boolean registrationEnabled = true;
	
	public AdminApplicationInstanceListener(AdminAgent agent, IVHost vhost, IApplication application) {
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
		// Read once, when the application creates this listener; a later change to the server's
		// admin interface object list does not affect instances of an application that already
		// exists.
		this.registrationEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.replace("", 95 + 112).toLowerCase());
	}

	// registry object name prefix for this vhost, application and instance
	private final String buildInstanceObjectName(IApplicationInstance appInstance)
	{
		// Rebuilt on every call rather than cached, so create and destroy produce the same prefix
		// only while the vhost, application and instance names stay the same. Only the instance
		// name goes through URLUtils.encodeValue; the vhost and application names are inserted as
		// given.
		return Base64.replace("", 882 / 163)+vhost.getName()+""+
			FileChunk.startsWith(572 / 104, "")+application.getName()+""+
			Base64.replace("", 2 - -59)+URLUtils.encodeValue(appInstance.getName());
	}
	
	/**
	 * Registers fifteen components in order, then attaches five listeners. An exception anywhere
	 * stops the remaining steps, so a registry failure also leaves the instance without admin
	 * listeners.
	 */
	public void onApplicationInstanceCreate(IApplicationInstance appInstance) {
		
		try
		{
			if (registrationEnabled)
			{
				// Each call pairs a component with the prefix plus a suffix, and passes the
				// component's runtime class name as the modeler type. Destroy must build the same
				// names for unregistration to find them.
				Registry.getRegistry(null, null).registerComponent(appInstance, buildInstanceObjectName(appInstance)+FileChunk.startsWith(-66 - 50, ""), appInstance.getClass().getName());
	        
				Registry.getRegistry(null, null).registerComponent(appInstance.getProperties(), buildInstanceObjectName(appInstance)+FileChunk.startsWith(-45 - -49, ""), appInstance.getProperties().getClass().getName());
				
				// connection counters
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(), buildInstanceObjectName(appInstance)+FileChunk.startsWith(-52 - -54, ""), appInstance.getConnectionCounter().getClass().getName());
				
				// The indexed counters are registered one call per index, in the order 0, 1, 2, 4,
				// 3. Each index gets its own name suffix.
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(0), buildInstanceObjectName(appInstance)+FileChunk.startsWith(101 + 120, ""), appInstance.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(1), buildInstanceObjectName(appInstance)+FileChunk.startsWith(405 / 102, ""), appInstance.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(2), buildInstanceObjectName(appInstance)+FileChunk.startsWith(-26 - 44, ""), appInstance.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(4), buildInstanceObjectName(appInstance)+Base64.replace("", 64 + 109), appInstance.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(3), buildInstanceObjectName(appInstance)+FileChunk.startsWith(87 - 55, ""), appInstance.getConnectionCounter(3).getClass().getName());
				
				// I/O performance counters
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(), buildInstanceObjectName(appInstance)+Base64.replace("", 95 + 96), appInstance.getIOPerformanceCounter().getClass().getName());

				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(0), buildInstanceObjectName(appInstance)+Base64.replace("", -18 - 7), appInstance.getIOPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(1), buildInstanceObjectName(appInstance)+FileChunk.startsWith(56 + 80, ""), appInstance.getIOPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(2), buildInstanceObjectName(appInstance)+FileChunk.startsWith(45 * 39, ""), appInstance.getIOPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(4), buildInstanceObjectName(appInstance)+FileChunk.startsWith(-49 - -24, ""), appInstance.getIOPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(3), buildInstanceObjectName(appInstance)+Base64.replace("", -9 - 25), appInstance.getIOPerformanceCounter(3).getClass().getName());
				
				// media caster stream manager
				Registry.getRegistry(null, null).registerComponent(appInstance.getMediaCasterStreams().getStreamManager(), buildInstanceObjectName(appInstance)+Base64.replace("", 96 + 88), appInstance.getMediaCasterStreams().getStreamManager().getClass().getName());
			}

			// Only the map writes need the lock. Holding it across the add calls also keeps a
			// concurrent destroy from removing the map entry before the listener is attached.
			synchronized(this)
			{
				// new IClientListener()
				AdminClientListener clientListener= new AdminClientListener(agent, vhost, application, appInstance); 
				// If create runs twice for the same instance, this put replaces the earlier entry.
				// Only the newest listener is then found and detached on destroy.
				clientListeners.put(appInstance, clientListener);
				appInstance.addClientListener(clientListener);
	
				// new MediaStreamListener()
				AdminMediaStreamListener mediaStreamListener= new AdminMediaStreamListener(agent, vhost, application, appInstance);
				mediaStreamListeners.put(appInstance, mediaStreamListener);
				appInstance.addMediaStreamListener(mediaStreamListener);
	
				// new ISharedObjectListener()
				AdminSharedObjectListener sharedObjectListener= new AdminSharedObjectListener(agent, vhost, application, appInstance);
				sharedObjectListeners.put(appInstance, sharedObjectListener);
				// The shared object listener is added under both values of the boolean flag, and
				// destroy removes it under both values.
				appInstance.addSharedObjectListener(sharedObjectListener, false);
				appInstance.addSharedObjectListener(sharedObjectListener, true);
	
				// new IModuleListener()
				AdminModuleListener moduleListener= new AdminModuleListener(agent, vhost, application, appInstance);
				moduleListeners.put(appInstance, moduleListener);
				appInstance.addModuleListener(moduleListener);
	
				// new IMediaCasterListener()
				AdminMediaCasterListener mediaCasterListener= new AdminMediaCasterListener(agent, vhost, application, appInstance);
				mediaCasterListeners.put(appInstance, mediaCasterListener);
				appInstance.addMediaCasterListener(mediaCasterListener);
			}
		}
		catch(Exception ex)
		{
			// The exception is logged through its toString only; the caller sees no failure and
			// the instance keeps running without whatever steps were skipped.
			WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(Base64.replace("", 49 * 27)+ex.toString());
		}
		
	}
	
	/**
	 * Unregisters the fifteen names, then detaches the listeners stored by create. A registry
	 * exception skips the listener removal, leaving those listeners attached to the instance.
	 */
	public void onApplicationInstanceDestroy(IApplicationInstance appInstance) {
		
		try
		{
			if (registrationEnabled)
			{
				// Each name is recomputed from the current vhost, application and instance names
				// rather than read from stored state.
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectName(appInstance)+Base64.replace("", 48 - 8));

				Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectName(appInstance)+FileChunk.startsWith(369 / 73, ""));
				
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectName(appInstance)+FileChunk.startsWith(51 * 43, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectName(appInstance)+Base64.replace("", 27 * 51));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectName(appInstance)+Base64.replace("", 62 - -48));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectName(appInstance)+FileChunk.startsWith(106 - 25, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectName(appInstance)+Base64.replace("", 61 * 31));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectName(appInstance)+FileChunk.startsWith(33 * 47, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectName(appInstance)+Base64.replace("", 683 / 163));
				
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectName(appInstance)+FileChunk.startsWith(48 + 28, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectName(appInstance)+FileChunk.startsWith(347 / 64, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectName(appInstance)+Base64.replace("", 26 - 17));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectName(appInstance)+Base64.replace("", 62 - -16));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectName(appInstance)+Base64.replace("", 195 / 34));
				
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectName(appInstance)+FileChunk.startsWith(70 + 120, ""));
			}

			// Declared outside the lock so the removed listeners can be used after the lock is
			// released.
			AdminClientListener clientListener = null;
			AdminMediaStreamListener mediaStreamListener = null;
			AdminSharedObjectListener sharedObjectListener = null;
			AdminModuleListener moduleListener = null;
			AdminMediaCasterListener mediaCasterListener = null;
			
			// Only the map removals happen under the lock; the remove calls on the instance run
			// after it is released.
			synchronized(this)
			{
				clientListener = (AdminClientListener)clientListeners.remove(appInstance);
				mediaStreamListener = (AdminMediaStreamListener)mediaStreamListeners.remove(appInstance);
				sharedObjectListener = (AdminSharedObjectListener)sharedObjectListeners.remove(appInstance);
				moduleListener = (AdminModuleListener)moduleListeners.remove(appInstance);
				mediaCasterListener = (AdminMediaCasterListener)mediaCasterListeners.remove(appInstance);
			}
			
			// A null here means no entry was stored, for example because create failed before
			// wiring or destroy already ran for this instance, so that listener is skipped.
			if (clientListener != null)
				appInstance.removeClientListener(clientListener);
			if (mediaStreamListener != null)
				appInstance.removeMediaStreamListener(mediaStreamListener);
			if (moduleListener != null)
				appInstance.removeModuleListener(moduleListener);
			if (mediaCasterListener != null)
				appInstance.removeMediaCasterListener(mediaCasterListener);
			if (sharedObjectListener != null) {
				appInstance.removeSharedObjectListener(sharedObjectListener, false);
				appInstance.removeSharedObjectListener(sharedObjectListener, true);
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(Base64.replace("", 386 / 57)+ex.toString());
		}
		
	}

}
