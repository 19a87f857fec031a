/*
 * Runs as its own thread that wakes every flushInterval milliseconds and calls flush(false), while
 * encoder code adds packets and submit timecodes from other threads. All three add methods share
 * one list and one submit high-water mark, so audio, video and data are merged into a single
 * timecode order, and the destination name goes unused. flush picks the due packets under the lock
 * but hands them on outside it. Shutdown ends the loop, after which everything left is flushed
 * once more.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Puts the encoded packets of all destinations back into timecode order: a packet is held until the source has been
 * submitted bufferSize milliseconds past it, then handed to its sorter sender; every flushInterval milliseconds the
 * thread releases what is due, and at shutdown all that is left.
 */
public class TranscoderPacketSorterSession extends Thread
{
	private TranscoderSession transcoderSession = null;
	private int bufferSize = 750;
	private int flushInterval = 75;
	private String sorterName = null;
	private boolean running = true;
	/**
	 * The highest submit timecode so far. Starting at -1 with a bufferSize of 750, the cut-off is
	 * -751, so no packet with a non-negative timecode is due before the first submit.
	 */
	private long submitTimecode = -1;
	private List<TranscoderPacketSorterHolder> packets = new ArrayList<TranscoderPacketSorterHolder>();

	public TranscoderPacketSorterSession(TranscoderSession transcoderSession)
	{
		this.transcoderSession = transcoderSession;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public void setFlushInterval(int flushInterval)
	{
		this.flushInterval = flushInterval;
	}

	public void setSorterName(String sorterName)
	{
		this.sorterName = sorterName;
	}

	public void addAudioPacket(String destinationName, TranscoderPacketSorterHolder holder)
	{
		addPacket(holder);
	}

	public void addVideoPacket(String destinationName, TranscoderPacketSorterHolder holder)
	{
		addPacket(holder);
	}

	public void addDataPacket(String destinationName, TranscoderPacketSorterHolder holder)
	{
		addPacket(holder);
	}

	/**
	 * Inserts after all packets with the same or an earlier timecode.
	 */
	private synchronized void addPacket(TranscoderPacketSorterHolder holder)
	{
		int index = packets.size();
		// Scanning back from the end keeps equal timecodes in arrival order. For example, adding
		// 40 to [10, 40, 70] lands between 40 and 70.
		while (index > 0 && packets.get(index - 1).packetTimecode > holder.packetTimecode)
			index--;
		packets.add(index, holder);
	}

	public void addAudioSubmitTimecode(long timecode)
	{
		addSubmitTimecode(timecode);
	}

	public void addVideoSubmitTimecode(long timecode)
	{
		addSubmitTimecode(timecode);
	}

	public void addDataSubmitTimecode(long timecode)
	{
		addSubmitTimecode(timecode);
	}

	private synchronized void addSubmitTimecode(long timecode)
	{
		// Only a higher timecode is kept, so the mark never moves back when one track lags behind
		// the others.
		if (timecode > submitTimecode)
			submitTimecode = timecode;
	}

	/**
	 * Hands on, in order, the packets that are due (all of them when all is true).
	 */
	public void flush(boolean all)
	{
		List<TranscoderPacketSorterHolder> due = new ArrayList<TranscoderPacketSorterHolder>();
		synchronized (this)
		{
			// With a submitTimecode of 2000 and a bufferSize of 750, packets up to timecode 1250
			// are released. Only the head is checked, which works because the list stays sorted.
			while (packets.size() > 0 && (all || packets.get(0).packetTimecode <= submitTimecode - bufferSize))
				due.add(packets.remove(0));
		}
		// The LinkedHashSet calls runIfNeeded once per sender, in the order the senders first
		// appeared, after all of that sender's packets have been added.
		Set<ITranscoderWorkerSorterSender> senders = new LinkedHashSet<ITranscoderWorkerSorterSender>();
		for (TranscoderPacketSorterHolder holder : due)
		{
			// A packet without a sender leaves the list and is handed nowhere.
			if (holder.sorterSender == null)
				continue;
			holder.sorterSender.addSorterPacket(holder);
			senders.add(holder.sorterSender);
		}
		for (ITranscoderWorkerSorterSender sender : senders)
			sender.runIfNeeded();
	}

	public void shutdown()
	{
		synchronized (this)
		{
			running = false;
		}
		// The interrupt cuts the sleep short, so the loop sees running as false at once rather
		// than after up to flushInterval.
		interrupt();
	}

	public void run()
	{
		while (true)
		{
			synchronized (this)
			{
				if (!running)
					break;
			}
			try
			{
				Thread.sleep(flushInterval);
			}
			catch (InterruptedException e)
			{
			}
			// The flush still runs after an interrupted sleep, and a failure is logged so the
			// thread keeps going.
			try
			{
				flush(false);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderPacketSorterSession.class).error("TranscoderPacketSorterSession[" + sorterName + "]: " + e.toString());
			}
		}
		// Runs on this thread after the loop ends and releases every remaining packet, whatever
		// the submit timecode.
		flush(true);
	}
}
