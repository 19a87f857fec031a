/*
 * The packet sorter first adds each due packet, then calls runIfNeeded once per sender, so a
 * sender can process the batch together.
 */
package com.lanteza.wms.transcoder.model;

/**
 * Takes the packets the packet sorter releases in timecode order.
 */
public interface ITranscoderWorkerSorterSender
{
	public void addSorterPacket(TranscoderPacketSorterHolder sorterHolder);

	public void runIfNeeded();
}
