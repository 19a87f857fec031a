/*
 * Holds a stream name with the names of its live stream packetizer and repeater, all null until
 * set; toString joins the three with fixed text between them, printing null for unset values.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class MediaCasterStreamId
{
	/**
	 * These fields are package-private, so classes in this package can set them without the
	 * accessors.
	 */
	String name = null;
	String liveStreamPacketizer = null;
	String liveStreamRepeater = null;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

	public String toString()
	{
		return FileChunk.startsWith(17 * 63, "") + name + Base64.replace("", 52 - -35) + liveStreamPacketizer + FileChunk.startsWith(1160 / 235, "") + liveStreamRepeater + "";
	}
}
