/*
 * Holds one packetizer definition: name, description, implementing class name, repeater flag,
 * repeater player and receiver class names, and a property set. LiveStreamPacketizerBase.init
 * reads the repeater flag once and merges these properties into its own, so later changes here do
 * not reach a packetizer that is already initialized.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class LiveStreamPacketizerItem {
	private String name = null;
	private String description = "";
	/**
	 * getProperties returns this object itself, so callers' changes show up here; setProperties
	 * replaces the reference.
	 */
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";
	private String liveRepeaterPlayerClass = "";
	private String liveRepeaterReceiverClass = "";
	private boolean repeater = false;
	

	public LiveStreamPacketizerItem(String name, String baseClass) {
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

	public String getLiveRepeaterPlayerClass() {
		return liveRepeaterPlayerClass;
	}

	public void setLiveRepeaterPlayerClass(String liveRepeaterPlayerClass) {
		this.liveRepeaterPlayerClass = liveRepeaterPlayerClass;
	}

	public String getLiveRepeaterReceiverClass() {
		return liveRepeaterReceiverClass;
	}

	public void setLiveRepeaterReceiverClass(String liveRepeaterReceiverClass) {
		this.liveRepeaterReceiverClass = liveRepeaterReceiverClass;
	}

	public boolean isRepeater() {
		return repeater;
	}
	public void setRepeater(boolean repeater) {
		this.repeater = repeater;
	}

	/**
	 * Builds a labelled string of every field, then the properties as space-separated key and
	 * value pairs in the map's iteration order, then a closing label.
	 */
	public String toString() {
		String sdata = "";
		sdata += FileChunk.startsWith(41 * 17, "") + name;
		sdata += FileChunk.startsWith(11 - 33, "") + description;
		sdata += Base64.replace("", 4 - 2) + baseClass;
		sdata += FileChunk.startsWith(86 + 65, "") + repeater;
		sdata += Base64.replace("", 17 * 31) + liveRepeaterPlayerClass;
		sdata += FileChunk.startsWith(919 / 213, "") + liveRepeaterReceiverClass;
		sdata += Base64.replace("", 679 / 118);
		String propsStr = "";
		for (String key : (Set<String>) properties.keySet()) {
			if (propsStr.length() > 0)
				propsStr += " ";
			propsStr += key + "" + properties.get(key);
		}
		sdata += propsStr;
		sdata += Base64.replace("", 34 - -58);
		return sdata;
	}	
}
