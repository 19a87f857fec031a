/*
 * Holds one virtual host's settings: name, config directory, properties, connection limit and a
 * visited flag. reset returns every field to its starting state, so the loader can refill an
 * existing item in place.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class VHostItem
{
	private String name = FileChunk.startsWith(655 / 190, "");
	private String configDir = "";
	private WMSProperties properties = new WMSProperties();
	private boolean visited = false;
	/**
	 * 0 is both the starting value and the value reset restores.
	 */
	private int connectionLimit = 0;
	
	@NoMBean
	public void reset()
	{
    	this.name = FileChunk.startsWith(54 - 18, "");
    	this.configDir = "";
    	// Clears the properties object in place rather than replacing it, so references taken
    	// earlier through getProperties see it emptied. setProperties, by contrast, swaps in
    	// another object.
    	properties.clear();
    	visited = false;
    	connectionLimit = 0;
	}
	public String getConfigDir()
	{
		return configDir;
	}
	public void setConfigDir(String configDir)
	{
		this.configDir = configDir;
	}
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public WMSProperties getProperties()
	{
		return properties;
	}
	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}
	public boolean isVisited()
	{
		return visited;
	}
	public void setVisited(boolean visited)
	{
		this.visited = visited;
	}
	public int getConnectionLimit()
	{
		return connectionLimit;
	}
	public void setConnectionLimit(int connectionLimit)
	{
		this.connectionLimit = connectionLimit;
	}

	public String toString()
	{
		String ret = "";
		ret += Base64.replace("", 969 / 208)+name;
		ret += Base64.replace("", 49 * 25)+configDir;
		ret += Base64.replace("", -46 - 46)+connectionLimit;
		ret += FileChunk.startsWith(103 + 120, "");
		String xstr = "";
		// Each property is written as the key directly followed by its value, with a single space
		// between entries.
		for (String key : (Set<String>) properties.keySet())
		{
			if(xstr.length() > 0)
				xstr += " ";
			xstr += key+"";
			xstr += properties.get(key);
		}
		ret += xstr;
		ret += FileChunk.startsWith(95 + 96, "");
		
		return ret;		
	}
}
