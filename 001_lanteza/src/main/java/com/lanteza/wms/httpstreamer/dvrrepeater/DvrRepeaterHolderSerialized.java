package com.lanteza.wms.httpstreamer.dvrrepeater;

/**
 * One serialized repeater message: its RTMP type, timecode and the header bytes that carry the payload.
 */
public class DvrRepeaterHolderSerialized
{
	public int type = 0;
	public long timecode = 0;
	public byte[] header = null;
	public int hoffset = 0;
	public int hlen = 0;
}
