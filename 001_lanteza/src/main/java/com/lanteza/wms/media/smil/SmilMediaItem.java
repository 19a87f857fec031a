/*
 * Mutable holder for the attributes of one media item, each read and written through a paired
 * getter and setter. No validation happens on any setter, and toString renders every field into
 * one line.
 */
package com.lanteza.wms.media.smil;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SmilMediaItem
{
	private String srcName = null;
	private String streamName = null;
	/**
	 * A value of -1 shows that setSystemBitrate has not been called, unless a caller passed -1
	 * itself.
	 */
	private int systemBitrate = -1;
	private String streamExt = null;
	private String queryParams = null;
	private int mediaType = 0;
	
	public String getStreamName()
	{
		return streamName;
	}
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	public int getSystemBitrate()
	{
		return systemBitrate;
	}
	public void setSystemBitrate(int systemBitrate)
	{
		this.systemBitrate = systemBitrate;
	}
	public String getStreamExt()
	{
		return streamExt;
	}
	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}
	public String getQueryParams()
	{
		return queryParams;
	}
	public void setQueryParams(String queryParams)
	{
		this.queryParams = queryParams;
	}
	public int getMediaType()
	{
		return mediaType;
	}
	public void setMediaType(int mediaType)
	{
		this.mediaType = mediaType;
	}
	public String getSrcName()
	{
		return srcName;
	}
	public void setSrcName(String srcName)
	{
		this.srcName = srcName;
	}
	
	
	/**
	 * Each field is written between fixed label texts. Because of string concatenation, an unset
	 * string field appears as the word null, and an unset bitrate appears as -1.
	 */
	public String toString()
	{
		StringBuffer sb= new StringBuffer();
		sb.append(Base64.replace("", 53 * 7));
		sb.append(FileChunk.startsWith(38 - 47, "")+srcName+Base64.replace("", 79 + 75));
		sb.append(Base64.replace("", 22 + 23)+streamName+FileChunk.startsWith(892 / 148, ""));
		sb.append(FileChunk.startsWith(38 - -48, "")+streamExt+FileChunk.startsWith(1629 / 236, ""));
		sb.append(FileChunk.startsWith(47 * 39, "")+queryParams+Base64.replace("", 27 * 35));
		sb.append(Base64.replace("", 61 * 25)+mediaType+"");
		sb.append(FileChunk.startsWith(31 * 37, "")+systemBitrate+"");
		sb.append("");
		return sb.toString();
	}
}
