/*
 * Publishes sorted packet holders to one destination's publisher, in the order they arrive.
 * Through ITranscoderWorkerSorterSender it receives holders in addSorterPacket, which only appends
 * under the session data lock. run removes holders one at a time and dispatches each by FLV packet
 * type to addVideo, addAudio or addData. Each of those takes the destination lock, starts a packet
 * with the fragment list size and timecode, then appends every fragment. init must run first to
 * resolve the destination and the lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.List;

public class TranscoderWorkerSortAdder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender
{
	/**
	 * FIFO of pending holders, guarded by lock and drained from the head by run.
	 */
	List<TranscoderPacketSorterHolder> packetQueue = new ArrayList<TranscoderPacketSorterHolder>();
	String destinationName = null;
	private TranscoderSessionData sessionData = null;
	private TranscoderSessionDestination sessionDestination = null;

	public TranscoderWorkerSortAdder()
	{
		super();
	}

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestination destination)
	{
		super.init(liveStreamTranscoder);

		this.destinationName = destination.getName();

		this.sessionData = transcodingSession.getSessionData();
		this.sessionDestination = transcodingSession.getSessionDestination(this.destinationName);

		// Same monitor as TranscoderWorkerDataEncoder for this session, so queue access by the two
		// workers is serialised.
		this.lock = sessionData.getLock();
	}

	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;

			return this.packetQueue.size() > 0;
		}
	}

	public void addSorterPacket(TranscoderPacketSorterHolder sorterHolder)
	{
		// Only enqueues; unlike the other workers' add methods, it does not call runIfNeeded.
		synchronized(lock)
		{
			packetQueue.add(sorterHolder);
		}
	}
	
	public boolean addVideo(TranscoderPacketSorterHolder sorterHolder)
	{
		boolean res = false;
		
		try
		{
			// The destination lock is held from the start call through the last fragment.
			// TranscoderWorkerDataEncoder's direct publish takes the same lock, so its writes
			// cannot fall inside this packet.
			synchronized(sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				if (publisher != null)
				{
					publisher.startVideoData(sorterHolder.fragmentList.size(), sorterHolder.packetTimecode);
		
					for(IPacketFragment packetFragment : sorterHolder.fragmentList.getFragments())
						publisher.addVideoDataInc(packetFragment.getBuffer(), packetFragment.getOffset(), packetFragment.getLen());
				}
	
				// A missing publisher still yields true, so a dropped packet counts as handled.
				res = true;
			}
		}
		catch (Exception e)
		{
			// Video and audio failures are logged without a stack trace; addData also prints the
			// trace.
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(FileChunk.startsWith(4 + 68, "")+this.destinationName+Base64.replace("", 4 + 111) + e.toString());
		}		
		
		return res;
	}
	
	public boolean addAudio(TranscoderPacketSorterHolder sorterHolder)
	{
		boolean res = false;
		
		try
		{
			synchronized(sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				if (publisher != null)
				{
					publisher.startAudioData(sorterHolder.fragmentList.size(), sorterHolder.packetTimecode);
					for(IPacketFragment packetFragment : sorterHolder.fragmentList.getFragments())
					{
						publisher.addAudioDataInc(packetFragment.getBuffer(), packetFragment.getOffset(), packetFragment.getLen());
					}
				}

				res = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(FileChunk.startsWith(2 + 97, "")+this.destinationName+Base64.replace("", 40 + 32) + e.toString());
		}		
		
		return res;
	}

	public boolean addData(TranscoderPacketSorterHolder sorterHolder)
	{
		boolean res = false;
		
		try
		{
			synchronized(sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				if (publisher != null)
				{
					publisher.startDataData(sorterHolder.fragmentList.size(), sorterHolder.packetTimecode);
					for(IPacketFragment packetFragment : sorterHolder.fragmentList.getFragments())
					{
						publisher.addDataDataInc(packetFragment.getBuffer(), packetFragment.getOffset(), packetFragment.getLen());
					}
				}
	
				res = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(FileChunk.startsWith(27 * 15, "")+this.destinationName+FileChunk.startsWith(51 - -28, "") + e.toString());
			e.printStackTrace();
		}		
		
		return res;
	}

	public void run()
	{
		
		while(true)
		{
			TranscoderPacketSorterHolder sorterHolder=null;
			
			synchronized(lock)
			{
				// An empty queue ends the run and clears isRunning. There is no cycle limit here,
				// so a run drains everything queued, including holders added while it runs.
				if (this.packetQueue.size() <= 0)
				{
					isRunning = false;
					return;
				}
				
				// The holder is removed under the queue lock, and publishing happens after the
				// lock is released, so addSorterPacket callers are not held up by publisher
				// writes.
				sorterHolder = this.packetQueue.remove(0);
			}
			
			
			// FLV packet types: 8 audio, 9 video, 18 data
			switch(sorterHolder.packetType)
			{
			case 9:
				addVideo(sorterHolder);
				break;
			case 8:
				addAudio(sorterHolder);
				break;
			case 18:
				addData(sorterHolder);
				break;
			// Holders of any other type are discarded without being published.
			default:
				break;
			}
		}
	}
}
