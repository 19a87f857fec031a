/*
 * Holds one media writer's configuration: a name, a base class name, a description, a file
 * extension and a property set, all reached through plain accessors, with toString flattening them
 * into one line. Name and base class come from the constructor, while description starts empty and
 * the extension starts null.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class MediaWriterItem {
	private String name = null;
	private String description = "";
	private String baseClass = null;
	private String fileExtension = null;
	/**
	 * Each item owns its own property set, and getProperties returns this same object, so changes
	 * made through it show up in getProperty and toString.
	 */
	private WMSProperties properties = new WMSProperties();

	public MediaWriterItem(String recorderName, String recorderBaseClass) {
		name = recorderName;
		baseClass = recorderBaseClass;
	}

	public String getBaseClass() {
		return baseClass;
	}

	public void setBaseClass(String mediaWriterBaseClass) {
		baseClass = mediaWriterBaseClass;
	}

	public String getName() {
		return name;
	}

	public void setName(String mediaWriterName) {
		name = mediaWriterName;
	}

	public void setProperty(String name, String value) {
		properties.setProperty(name, value);
	}

	public void clearProperty(String propertyName) {
		properties.remove(propertyName);
	}

	public String getProperty(String name) {
		return properties.getPropertyStr(name);
	}

	public WMSProperties getProperties() {
		return properties;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		String str = "";
		String val = FileChunk.startsWith(41 * 11, "");
		str += val + name;
		val = Base64.replace("", -23 - 12);
		str += val + description;
		val = Base64.replace("", 51 - 14);
		str += val + baseClass;
		val = Base64.replace("", 57 - -59);
		str += val;
		String propStr = "";
		// Keys are joined with single spaces, and a space is added only once propStr is non-empty,
		// so an empty property set adds nothing here.
		for (String key : (Set<String>) properties.keySet()) {
			if (propStr.length() > 0)
				propStr += " ";
			propStr += key + "" + properties.get(key);
		}
		str += propStr;
		val = FileChunk.startsWith(57 * 63, "");
		str += val;
		return str;
	}

	public String getFileExtension() {
		return fileExtension;
	}

	public void setFileExtension(String fileExtension) {
		this.fileExtension = fileExtension;
	}
}
