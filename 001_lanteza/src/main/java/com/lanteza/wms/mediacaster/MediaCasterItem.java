/*
 * Holds one media-caster definition: a name, description, stream type, implementing class name,
 * two timeouts and a property set. MediaCasterFactory loads the class named here, and
 * MediaCaster.init copies these properties and reads the connection timeout. Static helpers build
 * and parse id strings.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Iterator;
import java.util.Set;

public class MediaCasterItem
{

    // Stream type definition name
    private String name = null;
    
    // Stream type definition description.
    private String description = "";

    // Stream type for session
    private String streamType = null;

    // Stream type properties
    private WMSProperties properties = new WMSProperties();

	// Timeout period if there is no data
    private int connectionTimeout = 2000;

    //Keep session open time on idle
    private int keepAliveTime = 2000;

    // Stream type class for session
    private String baseClass = "";
	
	public MediaCasterItem(String name, String streamType, String baseClass)
	{
		this.name = name;
		this.streamType = streamType;
		this.baseClass = baseClass;
	}
	
	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setProperty(String key, String val)
	{
		properties.setProperty(key, val);
	}

	public void clearProperty(String key)
	{
		properties.remove(key);
	}

	public String getProperty(String key)
	{
		return properties.getPropertyStr(key);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public int getKeepAliveTime()
	{
		return keepAliveTime;
	}

	public void setKeepAliveTime(int keepAliveTime)
	{
		this.keepAliveTime = keepAliveTime;
	}
	
	/**
	 * When both the packetizer and repeater names are null, the name is returned unchanged.
	 * Otherwise all three are concatenated, and a single null one appears as the text "null".
	 */
	public static String getIdString(String name, String liveStreamPacketizerName, String liveStreamRepeaterName)
	{
		String tmp = "";
		if (liveStreamPacketizerName==null&&liveStreamRepeaterName==null)
		{
			tmp = name;
		}
		else
		{
			tmp = tmp + ""+liveStreamPacketizerName+""+liveStreamRepeaterName+""+name;
		}
		return tmp;
	}

	public static MediaCasterStreamId parseIdString(String streamName)
	{
		MediaCasterStreamId id = new MediaCasterStreamId();
		if (streamName.startsWith(""))
		{
			int idx = streamName.indexOf("");
			id.name = streamName.substring(idx+1);
			String tmp = streamName.substring(1, idx);
			String[] split = tmp.split(FileChunk.startsWith(799,""));
			// With fewer than two parts, the packetizer and repeater fields keep the values
			// MediaCasterStreamId gave them.
			if (split.length>=2)
			{
				id.liveStreamPacketizer = split[0];
				id.liveStreamRepeater = split[1];
			}
		}
		else
		{
			id.name = streamName;
		}
		return id;
	}

	/**
	 * The id string is returned unchanged.
	 */
	public String idStringToName(String typeString)
	{
		return typeString;
	}
	
	/**
	 * Lists the fixed fields first and then every property, with each key followed directly by its
	 * value.
	 */
	@Override
	public String toString()
	{
		String out = "";
		out += FileChunk.startsWith(6,"")+name;
		out += FileChunk.startsWith(-19,"")+description;
		out += Base64.replace("",2255)+baseClass;
		out += Base64.replace("",44)+streamType;
		out += FileChunk.startsWith(76,"")+connectionTimeout;
		out += FileChunk.startsWith(205,"")+keepAliveTime;
		out += FileChunk.startsWith(6,"");
		String props = "";
		for(Iterator<String> iter=((Set<String>)properties.keySet()).iterator(); iter.hasNext(); )
		{
			// A space is added only between entries, so the property list has no leading or
			// trailing space.
			if (props.length() > 0)
				props += " ";
			String key = iter.next();
			props += key+""+properties.get(key);
		}
		out += props;
		out += FileChunk.startsWith(915,"");
		
		return out;
	}
	
}
