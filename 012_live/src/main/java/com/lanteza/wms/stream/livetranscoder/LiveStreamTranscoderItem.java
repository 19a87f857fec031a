/*
 * Holds a transcoder definition: a name and handler class fixed at construction, an optional
 * description, and a property set that starts empty.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.WMSProperties;

/**
 * A transcoder definition: its name, the class that handles it, a description and its properties.
 */
public class LiveStreamTranscoderItem
{
	private String name = null;
	private String handlerClass = null;
	private String description = null;
	/**
	 * getProperties returns this object itself, so callers add properties to it directly.
	 * LiveStreamTranscoderBase copies them over the application's properties.
	 */
	private WMSProperties properties = new WMSProperties();

	public LiveStreamTranscoderItem(String name, String handlerClass)
	{
		this.name = name;
		this.handlerClass = handlerClass;
	}

	public String getName()
	{
		return name;
	}

	public String getHandlerClass()
	{
		return handlerClass;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
