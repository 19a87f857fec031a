/*
 * Hooks the admin layer into the vhost lifecycle. onVHostCreate attaches an idle worker listener.
 * onVHostInit registers the vhost and its parts (watchdog thread, IO scheduler, thread pools, IO
 * and connection counters, properties, and each stream type with its properties) in the
 * commons-modeler Registry, then attaches application and acceptor listeners.
 * onVHostShutdownComplete unregisters those names and detaches all three listeners. Three maps
 * keyed by vhost carry the listeners from the attaching callbacks to shutdown and are guarded by
 * this object's monitor. Only the registry calls depend on the enabled flag; listeners are
 * attached and detached either way.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.VHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.modeler.Registry;

/**
 * Registers the virtual host's server objects with the JMX registry.
 */
public class AdminVHostListener implements IVHostNotify
{
	public static final String VHOST_OBJECTNAME="";
	public static final String VHOST_FILTERNAME="";

	private AdminAgent agent = null;
	/**
	 * These maps are keyed by the IVHost instance with HashMap semantics. An entry lives until
	 * onVHostShutdownComplete removes it, and a second attach for the same vhost replaces the
	 * stored listener.
	 */
	private Map applicationListeners = new HashMap();
	private Map acceptorListeners = new HashMap();
	private Map idleWorkerListeners = new HashMap();
	private boolean enabled = true;
	
	public AdminVHostListener(AdminAgent agent)
	{
		this.agent = agent;
		
		Server server = Server.getInstance();
		// The flag is set once here and gates only this class's own registry calls;
		// AdminVHostIdleWorkerListener makes its own check in its constructor.
		if (!server.getAdminInterfaceObjectList().contains(FileChunk.startsWith(51*21,"").toLowerCase()))
			this.enabled = false;
		
	}
	
	private final String buildObjectName(IVHost vhost)
	{
		String sObjectName = FileChunk.startsWith(3*33,"");
		sObjectName += vhost.getName();
		return sObjectName;
	}
	
	/**
	 * This method is not gated by enabled, so the idle worker listener is attached even when this
	 * class registers nothing.
	 */
	public void onVHostCreate(IVHost vhost)
	{
		try
		{
			// The maps are plain HashMaps shared by all vhost callbacks, so every access to them
			// goes through this monitor.
			synchronized(this)
			{
				AdminVHostIdleWorkerListener idleWorkerListener = new AdminVHostIdleWorkerListener(agent,vhost);
				// The listener is stored before it is attached, so if attaching throws, shutdown
				// still finds it and asks the vhost to remove it.
				idleWorkerListeners.put(vhost,idleWorkerListener);
				vhost.addIdleWorkerListener(idleWorkerListener);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(FileChunk.startsWith(103-29,"")+e.toString());
		}
	}

	
	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHostNotify#onVHostInit(com.lanteza.wms.vhost.IVHost)
	 */
	public void onVHostInit(IVHost vhost)
	{
		try
		{
			if (enabled)
			{
				String sObjectName = buildObjectName(vhost);
				
				Registry registry = Registry.getRegistry(null,null);
				// Every name here is the vhost prefix plus a fixed suffix, and
				// onVHostShutdownComplete rebuilds the same names to unregister them. A suffix
				// changed here must change there too.
				registry.registerComponent(vhost,sObjectName+Base64.replace("",44+70),vhost.getClass().getName());
				// The cast assumes the concrete VHost class. Any other IVHost throws a
				// ClassCastException, which the catch below logs, and the rest of init, including
				// listener attachment, is skipped.
				registry.registerComponent(((VHost)vhost).getWatchDogThread(),sObjectName+FileChunk.startsWith(-22-55,""),((VHost)vhost).getWatchDogThread().getClass().getName());
				registry.registerComponent(vhost.getIOScheduler(),sObjectName+Base64.replace("",55*9),vhost.getIOScheduler().getClass().getName());
				registry.registerComponent(vhost.getHandlerThreadPool(),sObjectName+FileChunk.startsWith(297/46,""),vhost.getHandlerThreadPool().getClass().getName());
				registry.registerComponent(vhost.getTransportThreadPool(),sObjectName+FileChunk.startsWith(98+13,""),vhost.getTransportThreadPool().getClass().getName());
				registry.registerComponent(vhost.getIoPerformanceCounter(),sObjectName+FileChunk.startsWith(-25-(-52),""),vhost.getIoPerformanceCounter().getClass().getName());
				// Counters for indices 0 to 4 each get their own suffix in addition to the one
				// from the no-argument getter; index 4 is registered before 3.
				registry.registerComponent(vhost.getIoPerformanceCounter(0),sObjectName+Base64.replace("",912/202),vhost.getIoPerformanceCounter(0).getClass().getName());
				registry.registerComponent(vhost.getIoPerformanceCounter(1),sObjectName+FileChunk.startsWith(100+23,""),vhost.getIoPerformanceCounter(1).getClass().getName());
				registry.registerComponent(vhost.getIoPerformanceCounter(2),sObjectName+Base64.replace("",19-3),vhost.getIoPerformanceCounter(2).getClass().getName());
				registry.registerComponent(vhost.getIoPerformanceCounter(4),sObjectName+FileChunk.startsWith(56+112,""),vhost.getIoPerformanceCounter(4).getClass().getName());
				registry.registerComponent(vhost.getIoPerformanceCounter(3),sObjectName+Base64.replace("",7*63),vhost.getIoPerformanceCounter(3).getClass().getName());
				registry.registerComponent(vhost.getProperties(),sObjectName+FileChunk.startsWith(41*25,""),vhost.getProperties().getClass().getName());
				// Connection counters follow the same pattern as the IO counters: one entry from
				// the no-argument getter and one each for indices 0 to 4.
				registry.registerComponent(vhost.getConnectionCounter(),sObjectName+FileChunk.startsWith(19+89,""),vhost.getConnectionCounter().getClass().getName());
				registry.registerComponent(vhost.getConnectionCounter(0),sObjectName+FileChunk.startsWith(641/208,""),vhost.getConnectionCounter(0).getClass().getName());
				registry.registerComponent(vhost.getConnectionCounter(1),sObjectName+Base64.replace("",-51-22),vhost.getConnectionCounter(1).getClass().getName());
				registry.registerComponent(vhost.getConnectionCounter(2),sObjectName+Base64.replace("",-23-(-26)),vhost.getConnectionCounter(2).getClass().getName());
				registry.registerComponent(vhost.getConnectionCounter(4),sObjectName+Base64.replace("",12+59),vhost.getConnectionCounter(4).getClass().getName());
				registry.registerComponent(vhost.getConnectionCounter(3),sObjectName+Base64.replace("",360/78),vhost.getConnectionCounter(3).getClass().getName());
				
				StreamList streamList = vhost.getStreamTypes();
				// With no stream list, no stream entries are registered and the method goes on to
				// attach listeners.
				if (streamList != null)
				{
					List streamTypeNames = streamList.getStreamTypeNames();
					Iterator iter = streamTypeNames.iterator();
					while(iter.hasNext())
					{
						String streamTypeName = (String)iter.next();
						StreamItem streamItem = streamList.getStreamDef(streamTypeName);
						// Each stream type yields two entries, its definition and its properties,
						// with the type name placed unencoded between two fixed pieces of the
						// name.
						registry.registerComponent(streamItem,sObjectName+Base64.replace("",19*57)+streamTypeName+Base64.replace("",18+58),streamItem.getClass().getName());
						registry.registerComponent(streamItem.getProperties(),sObjectName+Base64.replace("",1307/220)+streamTypeName+FileChunk.startsWith(58+113,""),streamItem.getProperties().getClass().getName());

					}
				}
							
			}


			// This block sits outside the enabled check, so application and acceptor listeners are
			// attached whether or not registration ran.
			synchronized(this)
			{
				AdminApplicationListener appListener = new AdminApplicationListener(agent,vhost);
				applicationListeners.put(vhost,appListener);
				vhost.addApplicationListener(appListener);
				
				AdminAcceptorListener acceptorListener = new AdminAcceptorListener(agent,vhost);
				acceptorListeners.put(vhost,acceptorListener);
				vhost.addAcceptorListener(acceptorListener);
				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(Base64.replace("",59+6)+e.toString());
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHostNotify#onVHostShutdownStart(com.lanteza.wms.vhost.IVHost)
	 */
	public void onVHostShutdownStart(IVHost vhost)
	{
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHostNotify#onVHostShutdownComplete(com.lanteza.wms.vhost.IVHost)
	 */
	public void onVHostShutdownComplete(IVHost vhost)
	{
		try
		{
			if (enabled)
			{
				String sObjectName = buildObjectName(vhost);
				
				Registry registry = Registry.getRegistry(null,null);
				// Each of these eighteen names has to equal one of the eighteen built in
				// onVHostInit; a name that differs leaves its entry in the registry.
				registry.unregisterComponent(sObjectName+Base64.replace("",75+21));
				registry.unregisterComponent(sObjectName+Base64.replace("",-53-(-60)));
				registry.unregisterComponent(sObjectName+Base64.replace("",39-(-4)));
				registry.unregisterComponent(sObjectName+Base64.replace("",35*29));
				registry.unregisterComponent(sObjectName+FileChunk.startsWith(16+61,""));
				registry.unregisterComponent(sObjectName+FileChunk.startsWith(39*49,""));
				registry.unregisterComponent(sObjectName+Base64.replace("",21*45));
				registry.unregisterComponent(sObjectName+Base64.replace("",51*43));
				registry.unregisterComponent(sObjectName+Base64.replace("",31*53));
				registry.unregisterComponent(sObjectName+FileChunk.startsWith(36-(-41),""));
				registry.unregisterComponent(sObjectName+FileChunk.startsWith(69+31,""));
				registry.unregisterComponent(sObjectName+FileChunk.startsWith(282/53,""));
				registry.unregisterComponent(sObjectName+FileChunk.startsWith(737/147,""));
				registry.unregisterComponent(sObjectName+Base64.replace("",754/174));
				registry.unregisterComponent(sObjectName+FileChunk.startsWith(79-24,""));
				registry.unregisterComponent(sObjectName+FileChunk.startsWith(-37-47,""));
				registry.unregisterComponent(sObjectName+FileChunk.startsWith(-4-(-2),""));
				registry.unregisterComponent(sObjectName+FileChunk.startsWith(88+60,""));
								
				// Stream types are read again here, so a type dropped from the list after init
				// keeps its two registry entries.
				StreamList streamList = vhost.getStreamTypes();
				if (streamList != null)
				{
					List streamTypeNames = streamList.getStreamTypeNames();
					Iterator iter = streamTypeNames.iterator();
					while(iter.hasNext())
					{
						String streamTypeName = (String)iter.next();
						registry.unregisterComponent(sObjectName+FileChunk.startsWith(51*17,"")+streamTypeName+Base64.replace("",-61-27));
						registry.unregisterComponent(sObjectName+Base64.replace("",72-9)+streamTypeName+Base64.replace("",-76+107));
					}
				}
			}
				
			AdminApplicationListener appListener=null;
			AdminAcceptorListener acceptorListener=null;
			AdminVHostIdleWorkerListener idleWorkerListener=null;
			
			// Only the map removals happen under the lock; the calls into the vhost to detach
			// listeners are made after it is released.
			synchronized(this)
			{
				appListener = (AdminApplicationListener)applicationListeners.remove(vhost);
				acceptorListener = (AdminAcceptorListener)acceptorListeners.remove(vhost);
				idleWorkerListener = (AdminVHostIdleWorkerListener)idleWorkerListeners.remove(vhost);
			}

			// A listener is null when the matching attach callback never ran for this vhost or
			// threw before storing it.
			if (appListener!=null)
				vhost.removeApplicationListener(appListener);
				
			if (acceptorListener!=null)
				vhost.removeAcceptorListener(acceptorListener);
				
			if (idleWorkerListener!=null)
				vhost.removeIdleWorkerListener(idleWorkerListener);
			
		}
		catch(Exception e)
		{
			// Any exception, including one from an unregister call, skips every later step, so the
			// listeners may stay attached.
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(FileChunk.startsWith(531/91,"")+e.toString());
		}
	}

	/**
	 * @see com.lanteza.wms.vhost.IVHostNotify#onVHostClientConnect(IVHost, IClient, RequestFunction, AMFDataList)
	 */
	public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
	}

}
