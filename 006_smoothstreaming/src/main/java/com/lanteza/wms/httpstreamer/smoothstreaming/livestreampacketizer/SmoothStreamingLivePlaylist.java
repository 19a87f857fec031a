/*
 * Keeps entries in a LinkedHashMap keyed by bitrate string and renumbers every entry's index after
 * each put or remap. An entry's index therefore always matches its position, and get(int) finds it
 * there. The audio-only stream name and bitrate are stored beside the map.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// The renditions of a live multi-bitrate stream, keyed by bitrate in the order they were added.
public class SmoothStreamingLivePlaylist
{
	private Map<String, SmoothStreamingLivePlaylistEntry> entries = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
	private String audioStreamName = null;
	private String audioBitrate = null;
	private int entryBitrateTotal = 0;
	private int entryBitrateAudio = 0;
	private int entryBitrateVideo = 0;
	private int entryType = 0;

	public void put(String bitrate, SmoothStreamingLivePlaylistEntry entry)
	{
		// Removing first moves a replaced bitrate to the end of the order; a plain put on an
		// existing key would keep its old place.
		entries.remove(bitrate);
		entries.put(bitrate, entry);
		reindex();
	}

	private final void reindex()
	{
		int index = 0;
		for (SmoothStreamingLivePlaylistEntry entry : entries.values())
			entry.setIndex(index++);
	}

	public boolean contains(String bitrate)
	{
		return entries.containsKey(bitrate);
	}

	public SmoothStreamingLivePlaylistEntry get(String bitrate)
	{
		return entries.get(bitrate);
	}

	public SmoothStreamingLivePlaylistEntry get(int index)
	{
		// Copies the values on every call, so a lookup by index is linear in the entry count; an
		// index out of range gives null.
		List<SmoothStreamingLivePlaylistEntry> list = new ArrayList<SmoothStreamingLivePlaylistEntry>(entries.values());
		return index >= 0 && index < list.size() ? list.get(index) : null;
	}

	public List<String> getBitrates()
	{
		return new ArrayList<String>(entries.keySet());
	}

	// stream names of all renditions, the audio-only one included
	public List<String> getStreamNames()
	{
		List<String> names = new ArrayList<String>();
		for (SmoothStreamingLivePlaylistEntry entry : entries.values())
		{
			// Several bitrates may share a stream name; it is listed once, in the order first
			// seen.
			if (!names.contains(entry.getStreamName()))
				names.add(entry.getStreamName());
		}
		if (audioStreamName != null && !names.contains(audioStreamName))
			names.add(audioStreamName);
		return names;
	}

	// re-keys entries from their bitrate to the mapped one, keeping their order
	public void remapBitrates(Map<String, String> bitrateMap)
	{
		Map<String, SmoothStreamingLivePlaylistEntry> remapped = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
		for (Map.Entry<String, SmoothStreamingLivePlaylistEntry> item : entries.entrySet())
		{
			// A bitrate with no mapping keeps its key. If two bitrates map to the same new key,
			// the later entry replaces the earlier one but takes the earlier one's position.
			String bitrate = bitrateMap.get(item.getKey());
			if (bitrate == null)
				bitrate = item.getKey();
			// The entry's own bitrate is updated as well, so it matches its new key.
			item.getValue().setBitrate(bitrate);
			remapped.put(bitrate, item.getValue());
		}
		entries = remapped;
		reindex();
	}

	public String getAudioStreamName()
	{
		return audioStreamName;
	}

	public void setAudioStreamName(String audioStreamName)
	{
		this.audioStreamName = audioStreamName;
	}

	public String getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(String audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}
}
