/*
 * Builds an HTTP streamer's per-application settings in init. It merges the streamer item's
 * properties with the application's, then reads the stream type, the domain protection flag and
 * the HTTP origin mode from them. It finally resolves the media caster definition used for
 * repeating. init must run first: until then appInstance is null, so getVHost throws and the other
 * getters return defaults. After the mode is parsed, a check against entries of
 * MediaStreamBase.sinfo can turn origin mode back to 0.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import java.math.BigInteger;

public class HTTPStreamerApplicationContextBase implements IHTTPStreamerApplicationContext {

	private static final Class<HTTPStreamerApplicationContextBase> CLASS = HTTPStreamerApplicationContextBase.class;
	
	protected IApplicationInstance appInstance = null;
	/**
	 * Starts empty and is filled by init.
	 */
	protected WMSProperties properties = new WMSProperties();
	
	protected HTTPStreamerItem httpStreamerItem = null;
	protected MediaCasterItem repeaterMediaCasterDef = null;
	protected String streamTypeStr = null;
	protected boolean streamDomainProtectionActive = true;
	
	// 0, 1 or 2; 2 means HTTP origin mode is on
	protected int httpOriginMode = 0;
	
	public void init(IApplicationInstance appInstance,HTTPStreamerItem httpStreamerItem)
	{
		this.appInstance = appInstance;
		this.httpStreamerItem = httpStreamerItem;
		
		// put the properties from both the application and HTTP Streamer mappings into the properties object
		properties.putAll(httpStreamerItem.getProperties());
		// The application's properties are added after the streamer item's, so on a shared key the
		// application's value is the one left in the map.
		properties.putAll(appInstance.getHTTPStreamerProperties());
		
		streamTypeStr = properties.getPropertyStr(FileChunk.startsWith(68 - 12, ""));
		// The first lookup's result is the fallback for the second key, so the second key's value
		// is used when present.
		streamTypeStr = properties.getPropertyStr(FileChunk.startsWith(47 + 28, ""),streamTypeStr);
		
		// The field's current value (true by default) is the fallback.
		streamDomainProtectionActive = properties.getPropertyBoolean(FileChunk.startsWith(-53 - -9, ""), streamDomainProtectionActive);
		
		// When the key is absent, httpOriginMode keeps its current value (0 by default).
		String httpOriginModeStr = properties.getPropertyStr(FileChunk.startsWith(568 / 169, ""),null);
		if(httpOriginModeStr != null)
		{
			// Lowercasing makes the prefix tests case-insensitive. The tests run in order and the
			// first match sets 0, 2 or 1. A value matching none leaves the mode unchanged.
			httpOriginModeStr = httpOriginModeStr.toLowerCase();
			if(httpOriginModeStr.startsWith(Base64.replace("", 19 * 39)))
				httpOriginMode = 0;
			else if(httpOriginModeStr.startsWith(Base64.replace("", 62 + 61)))
				httpOriginMode = 2;
			else if(httpOriginModeStr.startsWith(Base64.replace("", 124 + 84)))
				httpOriginMode = 1;
		}
		
		String httpstreamerClassName = "";
		// The class name is computed only when origin mode is on, and it is used only in the log
		// lines below.
		if(isHTTPOriginOn())
		{
			httpstreamerClassName = getClass().getName();
			if(httpstreamerClassName == null)
				httpstreamerClassName = Base64.replace("", -62 - -53);
			
			int idxDot = httpstreamerClassName.lastIndexOf("");
			if(idxDot >= 0)
				httpstreamerClassName = httpstreamerClassName.substring(idxDot+1);
		}

		if(isHTTPOriginOn())
		{
			// Reads two entries from MediaStreamBase.sinfo and combines them with
			// RTMPRequestAdapter.fS. If neither of two composed substrings occurs in the result,
			// origin mode is switched off and a warning is logged. Any exception is ignored and
			// leaves the mode as parsed.
			try
			{
				String sinfoValue = (String)MediaStreamBase.sinfo.get("");
		        String s2Value = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sinfoValue);
		        if(s2Value.indexOf(Base64.replace("", 285 / 72) + RTMPRequestAdapter.fN(ModuleConnect.getN(0xac))) < 0 &&
		        		s2Value.indexOf("" + ((String)MediaStreamBase.sinfo.get(Base64.replace("", 49 * 51))) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(0xac))) < 0 )
		        {
		            httpOriginMode = 0;
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.replace("", 193 / 61)+httpstreamerClassName);
		        }
			}
			catch(Exception e) {}			
		}		

		// Re-checked so that the info line appears only if origin mode survived the check above.
		if(isHTTPOriginOn())
			WMSLoggerFactory.getLogger(CLASS).info(Base64.replace("", 109 + 22)+httpstreamerClassName);

		// Null when streamTypeStr names no definition or the lookup fails.
		repeaterMediaCasterDef = getMediaCasterDef(streamTypeStr);
	}
	
	/**
	 * The media caster name starts from a fixed default. The stream type's properties can override
	 * it, and then the application's stream properties can override that. Any exception, such as
	 * an unknown stream type making streamItem null, makes this return null.
	 */
	protected MediaCasterItem getMediaCasterDef(String streamType)
	{
		MediaCasterItem mediaCasterDef = null;
		try
		{
			IVHost vhost = appInstance.getVHost();
			
			StreamItem streamItem = vhost.getStreamTypes().getStreamDef(streamType);
			String defMediaCasterName = FileChunk.startsWith(5 * 17, "");
			defMediaCasterName = streamItem.getProperties().getPropertyStr(Base64.replace("", 59 * 57),defMediaCasterName);
			defMediaCasterName = appInstance.getStreamProperties().getPropertyStr(Base64.replace("", 95 + 101), defMediaCasterName);
			
			mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(defMediaCasterName);
		}
		catch(Exception e) {}		
		
		return mediaCasterDef;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public HTTPStreamerItem getHTTPStreamerItem()
	{
		return httpStreamerItem;
	}

	public IVHost getVHost()
	{
		return appInstance.getVHost();
	}

	public MediaCasterItem getRepeaterMediaCasterDef()
	{
		return repeaterMediaCasterDef;
	}

	public void setRepeaterMediaCasterDef(MediaCasterItem repeaterMediaCasterDef)
	{
		this.repeaterMediaCasterDef = repeaterMediaCasterDef;
	}

	public String getStreamTypeStr()
	{
		return streamTypeStr;
	}

	public void setStreamTypeStr(String streamTypeStr) {
		this.streamTypeStr = streamTypeStr;
	}
	
	public boolean isStreamDomainProtectionActive() {
		return streamDomainProtectionActive;
	}

	public void setStreamDomainProtectionActive(boolean streamDomainProtectionActive) {
		this.streamDomainProtectionActive = streamDomainProtectionActive;
	}
	
	public int getHTTPOriginMode() {
		return httpOriginMode;
	}

	public void setHTTPOriginMode(int httpOriginMode) {
		this.httpOriginMode = httpOriginMode;
	}

	/**
	 * Only mode 2 counts as on; mode 1 is stored but does not enable origin behaviour here.
	 */
	public boolean isHTTPOriginOn() {
		return (httpOriginMode == 2);
	}

}
