/*
 * Queues a live stream's packets and timecode resets for the stream's DVR recorders, and drains
 * the queue on the thread pool so the caller never waits on a recorder. queue appends under lock
 * and submits this runner only when no run is active. run takes one entry at a time under lock and
 * hands it to each named recorder outside the lock. Only one run is ever active, so entries reach
 * every recorder in the order they were queued.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Hands a live stream's packets and timecode resets, in order and on the handler thread pool, to
 * the DVR recorders the stream holds. A recorder that records another stream is started on this
 * one before it gets its first packet.
 */
public class LiveStreamDvrRunner implements Runnable
{
	private ThreadPool threadPool = null;
	private IMediaStream stream = null;
	/**
	 * Only recorder names are kept. run looks each recorder up on the stream for every entry, so a
	 * recorder that has left the stream is skipped rather than called.
	 */
	private List<String> dvrNames = new ArrayList<String>();
	private List<AMFPacket> packetQueue = new ArrayList<AMFPacket>();
	/**
	 * Guarded by lock. It is true while a run is scheduled or executing, and it keeps a second run
	 * from being submitted.
	 */
	private boolean running = false;
	private Object lock = new Object();
	/**
	 * Caps the entries one run drains before it gives the thread back. With 25 queued, a run
	 * passes on 20 and then resubmits itself for the other 5.
	 */
	private int maxCycleCount = 20;

	public LiveStreamDvrRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.stream = stream;
		this.threadPool = threadPool;
	}

	public void setLiveStreamDvrs(Map<String, ILiveStreamDvrRecorder> liveStreamDvrs)
	{
		// Replaces the names wholesale. Only the map's keys are taken; the recorder objects in it
		// are not held.
		dvrNames.clear();
		dvrNames.addAll(liveStreamDvrs.keySet());
	}

	public void handlePacket(AMFPacket packet)
	{
		queue(packet);
	}

	/**
	 * Queued as a null packet: each recorder resets its stream when it comes to it.
	 */
	public void resetTimecodes()
	{
		queue(null);
	}

	private final void queue(AMFPacket packet)
	{
		synchronized (lock)
		{
			// A null entry stands for a timecode reset and keeps its place among the packets
			// around it.
			packetQueue.add(packet);
			if (running)
				return;
			running = true;
		}
		// Submitted outside the lock. Because running is already true, a packet queued meanwhile
		// only joins the queue.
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
					// running stays true only when entries remain, and then the runner resubmits
					// itself, so the flag and the scheduled run always agree.
					running = packetQueue.size() > 0;
					if (running)
						threadPool.execute(this);
					return;
				}
				// Taken from the head so entries go out first in, first out.
				packet = packetQueue.remove(0);
			}

			for (String dvrName : dvrNames)
			{
				try
				{
					ILiveStreamDvrRecorder recorder = stream.getLiveStreamDvr(dvrName);
					if (recorder == null)
						continue;
					if (packet == null)
						recorder.resetStream(stream);
					else
					{
						if (recorder.getStream() != stream)
							recorder.startStream(stream);
						recorder.handlePacket(stream, packet);
					}
				}
				catch (Exception e)
				{
					// A recorder's failure is logged with its name, and the entry still goes on to
					// the remaining recorders.
					WMSLoggerFactory.getLogger(LiveStreamDvrRunner.class).error(dvrName + " " + e.toString());
				}
			}
		}
	}
}
