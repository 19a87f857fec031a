/*
 * A plain holder for an SDP string, a timescale, a channel count and an SDP type id. Setters fill
 * it in and getters read the values back.
 */
package com.lanteza.wms.rtp.model;

// the SDP media attributes a packetizer gives for its track
public class RTPDescribeInfo
{
	/**
	 * Starts as an empty string rather than null.
	 */
	private String sdpStr = "";
	/**
	 * Defaults to 90000 until it is set.
	 */
	private int timescale = 90000;
	/**
	 * Defaults to one channel.
	 */
	private int channels = 1;
	private int sdpTypeId = 0;

	public String getSDPStr()
	{
		return sdpStr;
	}

	public void setSDPStr(String sdpStr)
	{
		this.sdpStr = sdpStr;
	}

	public int getTimescale()
	{
		return timescale;
	}

	public void setTimescale(int timescale)
	{
		this.timescale = timescale;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}

	public int getSDPTypeId()
	{
		return sdpTypeId;
	}

	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}
}
