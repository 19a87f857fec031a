/*
 * Publishes each media caster of one application instance, its stream item and its current source
 * stream to the default commons-modeler registry. As in the other admin listeners, a flag set once
 * in the constructor from the server's admin interface object list gates every callback. The
 * casterStreams map remembers which source stream is registered for each caster. onSetSourceStream
 * replaces that entry together with its registration. onMediaCasterDestroy removes the entry, so
 * the stream registration is undone only when one was recorded. Player register and unregister
 * events are ignored.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminMediaCasterListener implements IMediaCasterNotify
{
	public static final String MEDIACASTERLISTENER_OBJECTNAME = "";
	public static final String MEDIACASTERLISTENER_FILTERNAME = "";
	
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean enabled = true;
	
    /**
     * Keyed by caster, with the source stream last registered for it as the value. It is filled
     * only while the listener is enabled, so a disabled listener never holds entries.
     */
    private Map casterStreams = new HashMap();
    
	public AdminMediaCasterListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;		
	 
		List objList = Server.getInstance().getAdminInterfaceObjectList();
		
        if(objList.contains(FileChunk.startsWith(69+5, "").toLowerCase()))
            enabled = true;
        else
            enabled = false;
	}

	/**
	 * The caster id is URL-encoded here along with the application and instance names, while the
	 * vhost name goes in unencoded. Each callback rebuilds this text, so it depends on those names
	 * and the caster id staying fixed.
	 */
	private final String buildCasterPrefix(IMediaCaster mediaCaster)
	{
		return FileChunk.startsWith(1267/240, "")+vhost.getName()+
			""+FileChunk.startsWith(1295/221, "")+URLUtils.encodeValue(application.getName())+
			""+Base64.replace("", 3*5)+URLUtils.encodeValue(applicationInstance.getName())+
			""+Base64.replace("", 35*3)+URLUtils.encodeValue(mediaCaster.getMediaCasterId());
	}
	
	public void onMediaCasterCreate(IMediaCaster mediaCaster)
	{
		try
		{
            if(enabled)
            {
                // The caster and its stream item share one prefix with different suffixes. If the
                // first call throws, the stream item is not registered and the error is only
                // logged.
                Registry.getRegistry(null, null).registerComponent(mediaCaster, buildCasterPrefix(mediaCaster) + Base64.replace("", 1549/238), mediaCaster.getClass().getName());

                Registry.getRegistry(null, null).registerComponent(mediaCaster.getMediaCasterStreamItem(), buildCasterPrefix(mediaCaster) + Base64.replace("", 33*5), mediaCaster.getMediaCasterStreamItem().getClass().getName());      
            }
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.replace("", 20-55) + e.toString());
		}
	}
	
	public void onMediaCasterDestroy(IMediaCaster mediaCaster)
	{
	       try
	        {
	           if(enabled)
	           {
                    Registry.getRegistry(null, null).unregisterComponent(buildCasterPrefix(mediaCaster) + FileChunk.startsWith(-1-18, ""));
                    Registry.getRegistry(null, null).unregisterComponent(buildCasterPrefix(mediaCaster) + FileChunk.startsWith(53*45, ""));  
	            
        	        // Removing the entry here both frees the map slot and tells whether a source
        	        // stream was registered. No stream unregister is attempted for a caster that
        	        // never got one.
        	        IMediaStream mediaStream = (IMediaStream)casterStreams.remove(mediaCaster);
        	        if(mediaStream != null)
        	        {
        	            Registry.getRegistry(null, null).unregisterComponent(buildCasterPrefix(mediaCaster) + Base64.replace("", 571/93));
        	        } 
	           }
	        }
	        catch (Exception e)
	        {
	            WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(FileChunk.startsWith(169/32, "") + e.toString());
	        }		
	}
	
	public void onRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay mediaStreamPlay)
	{
	}
	
	public void onSetSourceStream(IMediaCaster mediaCaster, IMediaStream mediaStream)
	{
        try
        {
            if(enabled)
            {
               // Any earlier stream entry for this caster is dropped first. For example, switching
               // from stream A to stream B removes A's registration and map entry, then registers
               // B and records it.
               IMediaStream prevMediaStream = (IMediaStream)casterStreams.remove(mediaCaster);
               if(prevMediaStream!= null)
                {
                    Registry.getRegistry(null, null).unregisterComponent(buildCasterPrefix(mediaCaster) + Base64.replace("", 34-(-34)));
                }
                
    	        // A null stream only clears the caster's entry, leaving nothing registered for its
    	        // source.
    	        if(mediaStream != null)
    	        {
                   Registry.getRegistry(null, null).registerComponent(mediaStream, buildCasterPrefix(mediaCaster) + FileChunk.startsWith(59*37, ""), mediaStream.getClass().getName());     
            
                   casterStreams.put(mediaCaster, mediaStream);
    	        }
            }
        }
        catch (Exception e)
        {
    		WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.replace("", -43-12) + e.toString());
        }
	}
	
	public void onUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay mediaStreamPlay)
	{
	}
}
