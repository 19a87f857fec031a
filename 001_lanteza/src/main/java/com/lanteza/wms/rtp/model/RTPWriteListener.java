/*
 * Tracks the bytes and packets of each RTP response as MINA processes its write requests. A caller
 * gets or creates the pending tracker through getPendingTracker. Each write queued after that is
 * charged to the tracker and indexed by its write id. Bytes written reduce the tracker's remaining
 * size, and once its last packet completes, the tracker gets a completion time.
 * onResponseWriteStop detaches the pending tracker, so later writes are not counted. unhook drops
 * all state.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;

public class RTPWriteListener implements IWriteListener, IResponseListener
{
	private RTPSession session = null;
	private RTPResponseTracker pendingTracker = null;
	private RTPResponseTracker lastTracker = null;
	private Map<Long, RTPResponseTracker> trackersByWriteId = new HashMap<Long,RTPResponseTracker>();
	private boolean enabled = false;

	public RTPWriteListener(RTPSession session)
	{
		this.session = session;
	}
	
	public synchronized void unhook()
	{
		// Once everything is cleared, queued writes are ignored and completions find no tracker,
		// so late MINA callbacks have no effect.
		session = null;
		pendingTracker = null;
		lastTracker = null;
		trackersByWriteId.clear();
	}

	public synchronized void onQueWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		// Writes queued while no tracker is pending are not tracked at all.
		if (pendingTracker == null)
			return;
		
		int msgSize = 0;
		boolean count = true;
		
		Object message = writeRequest.getMessage();
		// A message that is not a ByteBuffer is still counted as a packet, but it adds zero bytes.
		if (message instanceof ByteBuffer)
			msgSize = ((ByteBuffer)message).limit();
		else
			WMSLoggerFactory.getLogger(null).warn(FileChunk.startsWith(117 - 34, ""));
		
		if (count)
		{
			long queSize = pendingTracker.incTotalSize(msgSize);
			pendingTracker.incPacketCount();
			// The send time is set only when incTotalSize returns this message's own size. For
			// example, a first queued message of 1200 bytes returns 1200.
			if (queSize == msgSize)
				pendingTracker.setSendTime(System.currentTimeMillis());
			trackersByWriteId.put(new Long(writeRequest.getWriteId()), pendingTracker);
		}
	}

	public synchronized void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long bytesWritten)
	{
		long writeId = writeRequest.getWriteId();
		// Negative write ids are never indexed, so they are skipped.
		if (writeId < 0)
			return;

		RTPResponseTracker tracker = trackersByWriteId.get(new Long(writeId));
		if (tracker != null)
		{
			tracker.decRemaingSize(bytesWritten);
			// lastTracker follows whichever tracker most recently had bytes written.
			lastTracker = tracker;
		}
	}

	public synchronized void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		long writeId = writeRequest.getWriteId();
		if (writeId < 0)
			return;

		// The mapping is removed as each request completes, so the map holds only writes that are
		// still in flight.
		RTPResponseTracker tracker = trackersByWriteId.remove(new Long(writeId));
		if (tracker != null)
		{
			tracker.decPacketCount();
			if (tracker.getPacketCount() == 0)
			{
				// Any remaining count still left when the last packet completes is passed to
				// decRemaingSize before the completion time is stamped.
				long r = tracker.getRemaining();
				if (r != 0)
					tracker.decRemaingSize(r);
				
				tracker.setCompleteTime(System.currentTimeMillis());
			}
		}

		return;
	}

	public synchronized void onResponseWriteStart(RtmpResponseMessage responseMessage)
	{
	}

	public synchronized void onResponseWriteStop(RtmpResponseMessage responseMessage)
	{
		pendingTracker = null;
	}

	public synchronized RTPResponseTracker getLastTracker()
	{
		return lastTracker;
	}

	public synchronized RTPResponseTracker getPendingTracker()
	{
		// Created lazily, so every response after onResponseWriteStop starts a fresh tracker.
		if (pendingTracker == null)
			pendingTracker = new RTPResponseTracker();

		return pendingTracker;
	}
}
