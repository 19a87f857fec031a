/*
 * packets and clockTimes are parallel lists kept aligned by index; both methods that change them
 * are synchronized, and the three add methods differ only in name.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts the packets of a live stream back in timecode order. Each packet waits in the buffer, kept
 * sorted by timecode (packets of one timecode in the order they came), until it has been there for
 * the sort time; then it is handed on together with all packets before it.
 */
public class LiveReceiverPacketSorter
{
	private List<AMFPacket> packets = new ArrayList<AMFPacket>();
	private List<Long> clockTimes = new ArrayList<Long>();

	public synchronized void addPacket(AMFPacket packet, long clockTime)
	{
		int index = packets.size();
		// Scans back from the end past packets with later timecodes, so equal timecodes keep their
		// arrival order; adding 25 to 10, 20, 30 gives 10, 20, 25, 30.
		while (index > 0 && packets.get(index - 1).getAbsTimecode() > packet.getAbsTimecode())
			index--;
		packets.add(index, packet);
		clockTimes.add(index, new Long(clockTime));
	}

	public void addAudio(AMFPacket packet, long clockTime)
	{
		addPacket(packet, clockTime);
	}

	public void addVideo(AMFPacket packet, long clockTime)
	{
		addPacket(packet, clockTime);
	}

	public void addData(AMFPacket packet, long clockTime)
	{
		addPacket(packet, clockTime);
	}

	/**
	 * Returns, in timecode order, the packets up to the last one that has waited the sort time.
	 */
	public synchronized List<AMFPacket> getPackets(long clockTime, long sortTime)
	{
		int count = 0;
		for (int i = 0; i < clockTimes.size(); i++)
		{
			// With sortTime 100 at clock 500 and arrival times 450, 380, 470, only the second has
			// waited, so count is 2 and the first leaves with it.
			if (clockTimes.get(i).longValue() + sortTime <= clockTime)
				count = i + 1;
		}

		// Copied before the clear, since subList is a view of the list.
		List<AMFPacket> ret = new ArrayList<AMFPacket>(packets.subList(0, count));
		packets.subList(0, count).clear();
		clockTimes.subList(0, count).clear();
		return ret;
	}
}
