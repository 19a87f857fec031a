/*
 * Describes a stream type by name, description, base class name and play class name, plus
 * free-form properties kept in a WMSProperties. The property methods pass straight through to that
 * object. toString renders every field and property on one line.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class StreamItem
{
	private String name = null;
	private String description = "";
	private String baseClass = null;
	private String playClass = null;
	/**
	 * Created with the item and never replaced, so getProperties returns the same live object that
	 * setProperty and clearProperty change.
	 */
	private WMSProperties properties = new WMSProperties();
			
	public StreamItem(String name, String baseClass, String playClass)
	{
		super();
		this.name = name;
		this.baseClass = baseClass;
		this.playClass = playClass;
	}
	public String getBaseClass()
	{
		return baseClass;
	}
	public void setBaseClass(String baseClass)
	{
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
	public String getPlayClass()
	{
		return playClass;
	}
	public void setPlayClass(String playClass)
	{
		this.playClass = playClass;
	}
	
	public void setProperty(String key, String value)
	{
		properties.setProperty(key, value);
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
		return this.properties;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String toString()
	{
		String ret = "";
		ret += Base64.replace("", 7 + 42)+name;
		ret += Base64.replace("", 40 - 24)+description;
		ret += Base64.replace("", 53 * 55)+baseClass;
		ret += Base64.replace("", 125 + 104)+playClass;
		ret += Base64.replace("", 31 * 59);
		String xstr = "";
		// The key set is cast to Set<String>. Each entry is written as the key directly followed
		// by its value, with one space between entries, so two properties give key1value1
		// key2value2.
		for (String key : (Set<String>) properties.keySet())
		{
			if(xstr.length() > 0)
				xstr += " ";
			xstr += key+"";
			xstr += properties.get(key);
		}
		ret += xstr;
		ret += Base64.replace("", -51 - 50);
		
		return ret;
	}

}
