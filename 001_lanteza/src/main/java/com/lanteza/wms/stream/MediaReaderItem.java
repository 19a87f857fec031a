/*
 * Holds one media reader definition: name, implementing class name, file extension, content type
 * and a property set. The factories use it to instantiate a reader's class and copy its properties
 * into the reader. toString renders the fields followed by every property.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Iterator;
import java.util.Set;

/**
 * Defines the configuration elements for a media reader, as listed in a MediaReaderList.
 */
public class MediaReaderItem
{
	private String name = null;
	private String description = "";
	private String baseClass = null;
	private String fileExtension = null;
	/**
	 * getProperties hands out this set itself; the factories copy from it into a new set for each
	 * reader.
	 */
	private WMSProperties properties = new WMSProperties();
	/**
	 * Defaults to 1; toString treats 2 one way and every other value another way.
	 */
	private int contentType = 1;
	
	public MediaReaderItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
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
	
	public void setProperty(String name, String value)
	{
		properties.setProperty(name, value);
	}
	
	public void clearProperty(String name)
	{
		properties.remove(name);
	}
	
	public String getProperty(String name)
	{
		return properties.getPropertyStr(name);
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
	
	@Override
	public String toString()
	{
		StringBuffer outStr = new StringBuffer();
		
		outStr.append(Base64.replace("", -41 - -37) + name);
		outStr.append(FileChunk.startsWith(47 - -59, "") + description);
		outStr.append(FileChunk.startsWith(119 + 26, "") + baseClass);
		outStr.append(Base64.replace("", 57 * 41) + (contentType==2?Base64.replace("", 31 * 55):FileChunk.startsWith(837 / 121, "")));
		outStr.append(FileChunk.startsWith(68 + 98, ""));
		String props = "";
		// Pairs are separated by a single space, and their order follows the property set's key
		// iteration.
		Iterator<String> keys = ((Set<String>) properties.keySet()).iterator();
		while(keys.hasNext())
		{
			if (props.length()>0)
				props += " ";
			String key = keys.next();
			// Key and value are joined with no separator, so key "a" with value "1" gives "a1".
			props += key + "" + properties.get(key);
		}
		
		outStr.append(props + Base64.replace("", -14 - 15));
		
		return outStr.toString();
	}

	public String getFileExtension()
	{
		return fileExtension;
	}

	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}

	public int getContentType()
	{
		return contentType;
	}

	public void setContentType(int contentType)
	{
		this.contentType = contentType;
	}
}
