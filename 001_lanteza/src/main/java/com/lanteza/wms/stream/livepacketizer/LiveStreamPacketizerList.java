/*
 * Registry of packetizer definitions keyed by name, in a HashMap, so names come back in no set
 * order and a lookup of an unknown name returns null. Entries are added through the live map from
 * getLiveStreamPacketizerDefs, while getLiveStreamPacketizerNames returns a copy.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerList {
	private Map<String, LiveStreamPacketizerItem> packetizerDefs = new HashMap<String, LiveStreamPacketizerItem>();
	
	public Map<String, LiveStreamPacketizerItem> getLiveStreamPacketizerDefs() {
		return packetizerDefs;
	}

	public List<String> getLiveStreamPacketizerNames() {
		return new ArrayList<String>(packetizerDefs.keySet());
	}

	public LiveStreamPacketizerItem getLiveStreamPacketizerDef(String packetizerName) {
		return packetizerDefs.get(packetizerName);
	}

	public boolean containsLiveStreamPacketizerDef(String packetizerName) {
		return packetizerDefs.containsKey(packetizerName);
	}

	public String toString() {
		return String.format(Base64.replace("", 51 * 61), packetizerDefs);
	}
}
