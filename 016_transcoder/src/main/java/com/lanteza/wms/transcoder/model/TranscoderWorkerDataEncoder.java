/*
 * Queues pass-through data packets and onMetadata updates for one named destination and delivers
 * them later on this worker's run. The add methods append to a FIFO under the session data lock
 * and call runIfNeeded. run removes frames under that lock and sends each one outside it. A data
 * packet goes to the session packet sorter when there is one, or straight to the destination
 * publisher when there is not. Metadata goes through the session destination. init must run first,
 * because it resolves the destination, session objects, sorter sender and lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.LinkedList;
import java.util.List;

public class TranscoderWorkerDataEncoder extends TranscoderWorkerBase
{
	private String name = null;
	private TranscoderStreamDestinationData	destinationData = null;
	private TranscoderSessionData sessionData = null;
	private TranscoderSessionDestination sessionDestination = null;
	private long lastTimecode = -1;
	/**
	 * FIFO guarded by lock: the add methods append at the tail and run removes from the head, so
	 * frames leave in arrival order.
	 */
	private List<TranscoderEncodeFrameHolder> frameQueue = new LinkedList<TranscoderEncodeFrameHolder>();
	private boolean passThrough = true;
	private ITranscoderWorkerSorterSender sorterSender = null;

	public TranscoderWorkerDataEncoder()
	{
		super();
	}
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationData destinationData)
	{
		super.init(liveStreamTranscoder);

		this.name = destinationData.getDestination().getName();
		this.sessionData = transcodingSession.getSessionData();
		this.sessionDestination = transcodingSession.getSessionDestination(this.name);
		this.sorterSender = transcodingSession.getSortAdderWorker(this.name);
		
		// This is the session data lock, the same monitor TranscoderWorkerSortAdder takes for this
		// session, so both workers' queues share one monitor.
		this.lock = sessionData.getLock();
		this.passThrough = destinationData.isPassThrough();
		this.destinationData = destinationData;
	}

	public void addPassThroughOnMetadataPacket(AMFPacket onMetadataPacket, long timecode, boolean isSetDataFrame)
	{
		synchronized(lock)
		{
			this.frameQueue.add(new TranscoderEncodeFrameHolder(onMetadataPacket, timecode, isSetDataFrame));
			runIfNeeded();
		}
	}

	public void addPassThroughOnMetadataUpdate(AMFPacket onMetadataPacket)
	{
		synchronized(lock)
		{
			this.frameQueue.add(new TranscoderEncodeFrameHolder(onMetadataPacket));
			runIfNeeded();
		}
	}

	public void addPassThroughPacket(AMFPacket packet)
	{
		// onMetadata packets are dropped here, so metadata enters the queue only through the two
		// addPassThroughOnMetadata methods.
		if (FLVUtils.isOnMetadataPacket(packet))
			return;

		synchronized(lock)
		{
			this.frameQueue.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}

	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			// While inactive the worker reports no work, even if frames are queued.
			if (!active)
				return false;

			return this.frameQueue.size() > 0;
		}
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public boolean sendPassThroughOnMetadataPacket(AMFPacket onMetadataPacket, long timecode, boolean isSetDataFrame)
	{
		// Failures are logged and reported as false rather than rethrown, so one bad metadata
		// packet does not end run.
		boolean res = false;

		try
		{
			sessionDestination.updateOnMetadata(onMetadataPacket, timecode, isSetDataFrame);
			res = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.startsWith(56 + 22, "") + this.name + Base64.replace("", 562 / 140) + e.toString());
			e.printStackTrace();
		}

		return res;
	}

	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean res = false;

		try
		{
			TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
			// With a sorter, the packet is wrapped as a type-18 holder stamped with its absolute
			// timecode, and its whole payload is copied as a single fragment. It is then handed to
			// the sorter under this destination's name, with sorterSender as the worker that will
			// publish it.
			if (packetSorter != null)
			{
				// 18 is the FLV data packet type
				TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(sorterSender, 18, packet.getAbsTimecode());
				sorterHolder.addFragment(packet.getData(), 0, packet.getSize());
				packetSorter.addDataPacket(name, sorterHolder);
			}
			else
			{
				// Without a sorter, the packet is written directly under the destination lock. If
				// no publisher exists it is dropped, and the method still returns true.
				synchronized(sessionDestination.getLock())
				{
					Publisher publisher = this.sessionDestination.getPublisher();
					if (publisher != null)
					{              
						publisher.addDataData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
					}
				}
			}

			res = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.startsWith(67 + 84, "") + this.name + FileChunk.startsWith(90 + 24, "") + e.toString());
			e.printStackTrace();
		}

		return res;
	}
	
	public void run()
	{
		// Counts frames in this run. Because the check is processedCount > maxCycleCount, a limit
		// of 10 lets 11 frames through before the run stops with frames possibly still queued.
		int processedCount=0;
		
		while(true)
		{
			try
			{
				TranscoderEncodeFrameHolder encodeFrame = null;
				
				synchronized(lock)
				{
					boolean doStop = false;
					
					if (!active || processedCount > maxCycleCount)
					{
						doStop = true;
					}		
					else if (this.frameQueue.size() > 0)
					{
						encodeFrame = this.frameQueue.remove(0);
						processedCount++;
					}
					else
					{
						doStop = true;
					}
					
					if (doStop)
					{
						// isRunning is cleared before runIfNeeded, inside the same lock, so a
						// queue that still holds frames can start a fresh run instead of looking
						// already busy.
						isRunning = false;
						runIfNeeded();
						return;
					}
				}

				// Sending happens outside the queue lock so producers can keep adding. A holder's
				// packet and its metadata are each sent only if non-null.
				if (encodeFrame.packet != null)
					sendPassThroughPacket(encodeFrame.packet);
				if (encodeFrame.onMetadataPacket != null)
					sendPassThroughOnMetadataPacket(encodeFrame.onMetadataPacket, encodeFrame.timecode, encodeFrame.isSetDataFrame);
				
				// The destination is asked for a metadata update after every frame, whatever kind
				// the frame was.
				sessionDestination.sendOnMetadataUpdate();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.startsWith(-18 - -4, "")+e.toString());
				e.printStackTrace();
			}					
		}
	}

	public boolean isPassThrough()
	{
		return passThrough;
	}
}
