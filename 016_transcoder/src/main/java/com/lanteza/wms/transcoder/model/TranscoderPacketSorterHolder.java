/*
 * Collects an encoded packet's bytes as fragments in the order added, with the packet's type,
 * timecode and target sender.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;

/**
 * An encoded packet (type 8, 9 or 18) waiting in the packet sorter, with the worker it goes to.
 */
public class TranscoderPacketSorterHolder
{
	public ITranscoderWorkerSorterSender sorterSender = null;
	public int packetType = 0;
	public long packetTimecode = 0;
	public PacketFragmentList fragmentList = new PacketFragmentList();

	public TranscoderPacketSorterHolder(ITranscoderWorkerSorterSender sorterSender, int packetType, long packetTimecode)
	{
		this.sorterSender = sorterSender;
		this.packetType = packetType;
		this.packetTimecode = packetTimecode;
	}

	/**
	 * Each call appends one fragment over offset and len of buffer, so a packet can be built from
	 * several pieces.
	 */
	public void addFragment(byte[] buffer, int offset, int len)
	{
		fragmentList.addPacketFragment(new PacketFragment(buffer, offset, len));
	}
}
