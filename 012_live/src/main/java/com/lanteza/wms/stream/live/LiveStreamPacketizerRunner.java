/*
 * Feeds a live stream's packets and timecode resets to its live packetizers through a queue
 * drained on the thread pool, one run at a time. queue appends under lock and schedules a run only
 * when none is active. run pops one entry per pass and walks every packetizer name outside the
 * lock. A packetizer is fetched from the stream map by stream name and packetizer name for each
 * entry, and it is checked and started before both packets and resets.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Hands a live stream's packets and timecode resets, in order and on the handler thread pool, to
 * the stream's live packetizers. A packetizer is looked up by name each time, created if it is
 * gone, and started before it gets the first packet of this stream.
 */
public class LiveStreamPacketizerRunner implements Runnable
{
	private ThreadPool threadPool = null;
	private IMediaStream stream = null;
	/**
	 * Keys captured at the last setLiveStreamPacketizers call. The packetizer objects are looked
	 * up again for each entry.
	 */
	private List<String> packetizerNames = new ArrayList<String>();
	private List<AMFPacket> packetQueue = new ArrayList<AMFPacket>();
	private boolean running = false;
	private Object lock = new Object();
	/**
	 * At most 20 entries per run. After that, the run resubmits itself if entries remain, which
	 * lets other pool tasks in between.
	 */
	private int maxCycleCount = 20;

	public LiveStreamPacketizerRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.stream = stream;
		this.threadPool = threadPool;
	}

	public void setLiveStreamPacketizers(Map<String, ILiveStreamPacketizer> liveStreamPacketizers)
	{
		packetizerNames.clear();
		packetizerNames.addAll(liveStreamPacketizers.keySet());
	}

	public void handlePacket(AMFPacket packet)
	{
		queue(packet);
	}

	/**
	 * Queued as a null packet: each packetizer resets its stream when it comes to it.
	 */
	public void resetTimecodes()
	{
		queue(null);
	}

	private final void queue(AMFPacket packet)
	{
		synchronized (lock)
		{
			// null marks a timecode reset and is ordered with the packets around it.
			packetQueue.add(packet);
			if (running)
				return;
			running = true;
		}
		threadPool.execute(this);
	}

	public void run()
	{
		int cycleCount = 0;
		while (true)
		{
			AMFPacket packet = null;
			synchronized (lock)
			{
				if (packetQueue.size() == 0 || cycleCount++ >= maxCycleCount)
				{
					// running is cleared only on an empty queue. Otherwise the run reschedules
					// itself and running stays true.
					running = packetQueue.size() > 0;
					if (running)
						threadPool.execute(this);
					return;
				}
				packet = packetQueue.remove(0);
			}

			for (String packetizerName : packetizerNames)
			{
				try
				{
					// A null result skips this name for this entry only; the next entry looks it
					// up again.
					ILiveStreamPacketizer packetizer = stream.getStreams().getLiveStreamPacketizer(stream.getName(), packetizerName, true);
					if (packetizer == null)
						continue;
					// startStream is called whenever the returned stream is not this one. This
					// check comes before the reset branch, so a reset entry can also start the
					// packetizer.
					if (packetizer.getAndSetStartStream(stream) != stream)
						packetizer.startStream(stream);
					if (packet == null)
						packetizer.resetStream(stream);
					else
						packetizer.handlePacket(stream, packet);
				}
				catch (Exception e)
				{
					// A failing packetizer is logged with its name, and the others still get the
					// entry.
					WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(packetizerName + " " + e.toString());
				}
			}
		}
	}
}
