/*
 * Tests that the live packetizer's handler holds packets for its sort time and releases them in
 * timecode order. A subclass sets packetSortTime to 50 ms and records the timecodes passed to
 * handlePacketSorted. Packets that arrive out of order produce nothing at first, and a later
 * packet, once the time has passed, releases the held ones sorted.
 */
package com.lanteza.wms.stream.live;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHandler;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LiveReceiverPacketSorterTest
{
	private static AMFPacket packet(long timecode)
	{
		AMFPacket packet = new AMFPacket(9, 1, 0);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	@Test
	public void packetHandlerHandsPacketsOnInTimecodeOrder() throws Exception
	{
		final List<Long> handed = new ArrayList<Long>();
		LiveStreamPacketizerPacketHandler handler = new LiveStreamPacketizerPacketHandler()
		{
			{
				// The instance initializer sets the inherited sort window before any packet
				// arrives.
				packetSortTime = 50;
			}

			public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
			{
				handed.add(packet.getAbsTimecode());
			}
		};

		handler.handlePacket(null, packet(30));
		handler.handlePacket(null, packet(10));
		handler.handlePacket(null, packet(20));
		// Within the 50 ms window nothing is released, so the out-of-order arrivals 30, 10 and 20
		// are still held.
		assertEquals(0, handed.size());

		// After sleeping 80 ms, past the 50 ms window, the arrival of packet 40 releases 10, 20
		// and 30 in order. Packet 40 itself stays held because it has only just arrived.
		Thread.sleep(80);
		handler.handlePacket(null, packet(40));

		List<Long> expected = new ArrayList<Long>();
		expected.add(10L);
		expected.add(20L);
		expected.add(30L);
		assertEquals(expected, handed);
	}
}
