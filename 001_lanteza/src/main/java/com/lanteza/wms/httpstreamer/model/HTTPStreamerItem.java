/*
 * Configuration record for one HTTP streamer. It holds the name, description, base and application
 * context class names, request filter, live packetizer and repeater names, idle frequency and a
 * property set. Apart from toString, the methods only get or set fields. toString joins labelled
 * fields with the properties.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class HTTPStreamerItem
{
	private String name = null;
	private String description = "";
	private WMSProperties properties = new WMSProperties();

	private String baseClass = "";
	private String applicationContextClass = "";
	
	private String requestFilter = "";
	private String liveStreamPacketizer = "";
	private String liveStreamRepeater = "";
	
	/**
	 * Defaults to 250; nothing in this class uses the value.
	 */
	private int idleFrequency = 250;
	
	/**
	 * All string fields except name start as empty strings, not null. name is null only if passed
	 * as null.
	 */
	public HTTPStreamerItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;		
	}
	
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
	
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setProperties(WMSProperties properties)
	{
		// Replaces the property object itself. HTTPStreamerApplicationContextBase.init copies
		// entries out of getProperties, so a context that is already initialized does not see a
		// later replacement.
		this.properties = properties;
	}
	
	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}
	
	public String getRequestFilter()
	{
		return requestFilter;
	}

	public void setRequestFilter(String requestFilter)
	{
		this.requestFilter = requestFilter;
	}
	
	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}
	
	public String getApplicationContextClass()
	{
		return this.applicationContextClass;
	}

	public void setApplicationContextClass(String applicationContextClass)
	{
		this.applicationContextClass = applicationContextClass;
	}

	
	@Override
	public String toString() {
		String contents = "" + Base64.replace("", -56 - -40) + name;
		contents += Base64.replace("", 33 * 61) + description;
		contents += Base64.replace("", 160 / 31) + baseClass;
		contents += FileChunk.startsWith(178 / 39, "") + applicationContextClass;
		contents += Base64.replace("", 5 * 9) + idleFrequency;
		contents += FileChunk.startsWith(272 / 89, "") + requestFilter;
		contents += FileChunk.startsWith(-5 - -15, "") + liveStreamPacketizer;
		contents += Base64.replace("", 19 * 29) + liveStreamRepeater;
		contents += Base64.replace("", 23 * 19);
		String propStr = "";
		// Entries are joined by single spaces, and each key is written directly before its value.
		// For example, a=1 and b=2 give "a1 b2" in the key set's iteration order.
		for(String key : (Set<String>) properties.keySet())
		{
			if(propStr.length() > 0)
				propStr += " ";
			propStr += key + "" + properties.get(key);
		}
		contents += propStr + FileChunk.startsWith(1040 / 157, "");
		
		return contents;
	}
}
