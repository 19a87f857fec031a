/*
 * Describes one rendition of a live playlist: its position, its bitrate key and playlist bitrate
 * strings, stream name and extension, and numeric bitrate and type values. All fields are zero or
 * null until set.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

public class SmoothStreamingLivePlaylistEntry
{
	/**
	 * Stays 0 until the entry is put into a SmoothStreamingLivePlaylist. From then on it is
	 * rewritten to the entry's position on every put or remap, so a value set directly does not
	 * last.
	 */
	private int index = 0;
	private String bitrate = null;
	private String playlistBitrate = null;
	private String streamName = null;
	private String streamExt = null;
	private int bitrateNum = 0;
	private int entryBitrateTotal = 0;
	private int entryBitrateAudio = 0;
	private int entryBitrateVideo = 0;
	private int entryType = 0;

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public void setBitrate(String bitrate)
	{
		this.bitrate = bitrate;
	}

	public void setPlaylistBitrate(String playlistBitrate)
	{
		this.playlistBitrate = playlistBitrate;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public void setBitrateNum(int bitrateNum)
	{
		this.bitrateNum = bitrateNum;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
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
