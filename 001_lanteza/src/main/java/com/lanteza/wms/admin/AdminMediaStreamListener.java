/*
 * Registers each media stream of one application instance with the default commons-modeler
 * registry. Its media I/O performance object, its properties and, when present, its player are
 * registered with it. A flag fixed in the constructor from the server's admin interface object
 * list switches both callbacks on or off. buildStreamPrefix derives the name prefix from the
 * vhost, the URL-encoded application and instance names, and a key made of the owning client id
 * and the stream source. Create registers under that prefix plus per-object suffixes, and destroy
 * recomputes it to unregister.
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
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

import org.apache.commons.modeler.Registry;

public class AdminMediaStreamListener implements IMediaStreamNotify
{
	public static final String MEDIASTREAM_OBJECTNAME = "";
	public static final String MEDIASTREAM_FILTERNAME = "";
	
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;	    
    private boolean enabled = true;

	public AdminMediaStreamListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;				
        List objList = Server.getInstance().getAdminInterfaceObjectList();
        if(objList.contains(Base64.replace("", 1035/167).toLowerCase()))
            enabled = true;
        else
            enabled =false;
	}

	/**
	 * String concatenation turns the source value into text, and a null reference becomes "null".
	 * With an owning client, its id is put directly in front, so client 12 and source 3 yield the
	 * key 123. A stream without a client uses its source alone.
	 */
	private final String buildStreamPrefix(IMediaStream mediaStream)
	{
		String streamSrc = mediaStream.getSrc()+"";
		IClient client = mediaStream.getClient();
		if(client != null)
			streamSrc = client.getClientId()+""+streamSrc;

		String vhostName = vhost.getName();
		String appName = application.getName();		
		String appInstanceName = applicationInstance.getName();

		// Only the application and instance names are URL-encoded here. The vhost name and the
		// stream key go in as they are.
		return FileChunk.startsWith(1458/215, "")+vhostName+
			""+Base64.replace("", 1211/237)+URLUtils.encodeValue(appName)+
			""+FileChunk.startsWith(45+90, "")+URLUtils.encodeValue(appInstanceName)+
			""+Base64.replace("", 281/65)+streamSrc;
	}
	
	public void onMediaStreamCreate(IMediaStream mediaStream)
	{
		try
		{
            if(enabled)
            {
                // The prefix is computed once here and shared by every registration below.
                String streamPrefix = buildStreamPrefix(mediaStream);
                            
                Registry.getRegistry(null, null).registerComponent(mediaStream, streamPrefix + FileChunk.startsWith(53*61, ""), mediaStream.getClass().getName());
                
                Registry.getRegistry(null, null).registerComponent(mediaStream.getMediaIOPerformance(), streamPrefix + FileChunk.startsWith(104+40, ""), mediaStream.getMediaIOPerformance().getClass().getName());
                
                Registry.getRegistry(null, null).registerComponent(mediaStream.getProperties(), streamPrefix + FileChunk.startsWith(100-87, ""), mediaStream.getProperties().getClass().getName());
        		
                // The player is optional, and a stream without one gets only the first three
                // entries.
                IMediaStreamPlay mediaStreamPlay = mediaStream.getPlayer();
        		if(mediaStreamPlay != null)
        		{
                   Registry.getRegistry(null, null).registerComponent(mediaStreamPlay, streamPrefix + FileChunk.startsWith(-51-24, ""), mediaStreamPlay.getClass().getName());
        		}
            }
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(Base64.replace("", 110+54) + e.toString());
		}		
	}
	
	public void onMediaStreamDestroy(IMediaStream mediaStream)
	{
		try
		{
            if(enabled)
            {
                // Destroy must rebuild the same prefix as create. It therefore depends on the
                // stream keeping the same source and owning client between the two calls.
                String streamPrefix = buildStreamPrefix(mediaStream);
                    
                Registry.getRegistry(null, null).unregisterComponent(streamPrefix + FileChunk.startsWith(33*7, ""));
                
                Registry.getRegistry(null, null).unregisterComponent(streamPrefix + FileChunk.startsWith(237/52, ""));
                
                Registry.getRegistry(null, null).unregisterComponent(streamPrefix + FileChunk.startsWith(54-(-35), ""));
        		
                // Whether the player entry is unregistered depends on the player present at
                // destroy time, not on what create registered.
                if(mediaStream.getPlayer() != null)
                {
                    Registry.getRegistry(null, null).unregisterComponent(streamPrefix + Base64.replace("", 39*59));
                }            
            }
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(FileChunk.startsWith(76+108, "") + e.toString());
		}		
	}	
}
