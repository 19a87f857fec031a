/*
 * The arrival time is System.currentTimeMillis, taken in the constructor, not a time carried by
 * the packet.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;

/**
 * A source packet waiting for its decoder, with the time it arrived.
 */
public class TranscoderAMFPacketHolder
{
	public AMFPacket packet = null;
	public long systime = 0;

	public TranscoderAMFPacketHolder(AMFPacket packet)
	{
		this.packet = packet;
		this.systime = System.currentTimeMillis();
	}
}
