package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.amf.AMFPacket;

public class MediaReaderH264Packet
{
	private int packetType = 0;
	private AMFPacket packet = null;
	private long timecodeAlt = 0;

	// timecodeAlt: the packet time in 90kHz units
	public MediaReaderH264Packet(int packetType, AMFPacket packet, long timecodeAlt)
	{
		this.packetType = packetType;
		this.packet = packet;
		this.timecodeAlt = timecodeAlt;
	}

	public int getPacketType()
	{
		return packetType;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public long getTimecodeAlt()
	{
		return timecodeAlt;
	}
}
