/*
 * Keeps a vhost's transcoder definitions in a map keyed by name, together with a limit on
 * concurrent transcodes. The map itself is handed out, so definitions are added and removed
 * through getLiveStreamTranscoderDefs, and lookups are exact, case-sensitive key matches.
 */
package com.lanteza.wms.stream.livetranscoder;

import java.util.HashMap;
import java.util.Map;

/**
 * A vhost's transcoder definitions by name and its limit of concurrent transcodes (0: none).
 */
public class LiveStreamTranscoderList
{
	private Map<String, LiveStreamTranscoderItem> liveStreamTranscoderDefs = new HashMap<String, LiveStreamTranscoderItem>();
	private int maximumConcurrentTranscodes = 0;

	public Map<String, LiveStreamTranscoderItem> getLiveStreamTranscoderDefs()
	{
		return liveStreamTranscoderDefs;
	}

	public boolean containsLiveStreamTranscoderDef(String name)
	{
		return liveStreamTranscoderDefs.containsKey(name);
	}

	public LiveStreamTranscoderItem getLiveStreamTranscoderDef(String name)
	{
		// Returns null for an unknown name; containsLiveStreamTranscoderDef tells that apart from
		// a name mapped to null.
		return liveStreamTranscoderDefs.get(name);
	}

	public int getMaximumConcurrentTranscodes()
	{
		return maximumConcurrentTranscodes;
	}

	public void setMaximumConcurrentTranscodes(int maximumConcurrentTranscodes)
	{
		this.maximumConcurrentTranscodes = maximumConcurrentTranscodes;
	}
}
