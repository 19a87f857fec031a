/*
 * Holds one DVR recorder's configuration: its name, a description, the class to create for it, and
 * a set of extra properties. The factory reads the name and class to build a recorder, and the
 * recorder's init merges these properties into its own settings.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class DvrRecorderItem {
	private String name = null;
	private String description = "";
	/**
	 * Starts empty, so getProperties never returns null unless setProperties is given null.
	 */
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";

	public DvrRecorderItem(String name, String baseClass) {
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public WMSProperties getProperties() {
		return properties;
	}

	public void setProperties(WMSProperties properties) {
		this.properties = properties;
	}

	public String getBaseClass() {
		return baseClass;
	}

	public void setBaseClass(String baseClass) {
		this.baseClass = baseClass;
	}

	@Override
	public String toString() {
		// Builds the text by appending fixed pieces around name, description and baseClass, then
		// each property key with its value, with a single space between entries.
		String str = "";
		
		str += FileChunk.startsWith(-28 - 36, "");
		str += name;
		str += Base64.replace("", 67 - 43);
		str += description;
		str += FileChunk.startsWith(17 * 63, "");
		str += baseClass;
		str += FileChunk.startsWith(15 + 71, "");
		
		String props = "";
		Set<String> propKeys = (Set<String>) properties.keySet();
		for (String key : propKeys) {
			// The space goes in only after the first entry, so the joined list has no leading
			// space.
			if(props.length()>0)
				props += " ";
			
			props += key + "" + properties.get(key);
		}			
		str += props;
		str += Base64.replace("", 1567 / 231);
		
		return str;
	}
}
