/*
 * Measures how a client's responses pass through the network write queue. A tracker from
 * getPendingTracker collects every write queued until onResponseWriteStop clears it. Each queued
 * write adds its byte size and one packet to the tracker and is remembered by write id. Bytes are
 * subtracted as writes are sent, and when the tracker's last packet completes, any leftover is
 * drained and a completion time is set. Writes stamped with another client's id are ignored.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseEncoder;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;

public class ClientWriteListener implements IWriteListener, IResponseListener
{
	private IClient client = null;
	/**
	 * Tracker for writes queued now; while it is null, queued writes are not tracked.
	 */
	private ClientResponseTracker pendingTracker = null;
	/**
	 * Most recent tracker that had bytes sent, returned by getLastTracker.
	 */
	private ClientResponseTracker lastTracker = null;
	/**
	 * Lets the send and completion callbacks, which only have the write request, find the tracker
	 * its bytes belong to. Entries are removed on completion.
	 */
	private Map<Long, ClientResponseTracker> trackersByWriteId = new HashMap<Long, ClientResponseTracker>(); 
	/**
	 * Limits the client-mismatch debug message to one per listener.
	 */
	private boolean mismatchLogged = false;
	
	public ClientWriteListener(IClient client)
	{
		this.client = client;
	}

	/* (non-Javadoc)
	 * @see org.apache.mina.common.support.IWriteListener#onQueWriteRequest(org.apache.mina.common.IoFilter.WriteRequest)
	 * This is called when a writeRequest has been que'd.
	 */
	public synchronized void onQueWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		if (pendingTracker == null)
			return;
		
		boolean valid = true;
		
		int dataSize = 0;
		Object msg = writeRequest.getMessage();
		if (msg instanceof ByteBuffer)
		{
			// For a raw buffer the limit is taken as the byte count to be written.
			dataSize = ((ByteBuffer)msg).limit();
		}
		else if (msg instanceof RtmpResponseMessage)
		{
			RtmpResponseMessage rtmpMsg = (RtmpResponseMessage)msg;
			// Passing null asks the encoder only for the header size, so the queued size is header
			// plus body.
			int headerSize = RtmpResponseEncoder.outputHeader(rtmpMsg, null);
			dataSize = headerSize + rtmpMsg.getBodyLength();
			
			// Messages that belong to another client are skipped
			if (rtmpMsg.getClientId() == client.getClientId())
			{
				// Stamping the client id lets the later send and completion callbacks check
				// ownership.
				writeRequest.setClientId(client.getClientId());	
			}
			else
			{
				valid = false;
				if (!mismatchLogged)
				{
					WMSLoggerFactory.getLogger(ClientWriteListener.class).debug(Base64.replace("", 74 + 22)+rtmpMsg.getClientId()+Base64.replace("", 197 / 61)+client.getClientId()+Base64.replace("", 21 * 43)+client.getProtocol());
					mismatchLogged = true;
				}
			}
		}
		else
		{
			// Other message types are still counted, as zero bytes and one packet.
			WMSLoggerFactory.getLogger(ClientWriteListener.class).warn(FileChunk.startsWith(-57 - -34, ""));
		}
		
		if (valid)
		{
			long remaining = pendingTracker.incTotalSize(dataSize);
			pendingTracker.incPacketCount();
			
			// When the returned remaining count equals this write's own size, no earlier bytes of
			// the tracker are outstanding, so this write marks the send time.
			if(remaining == dataSize)
			{
				pendingTracker.setSendTime(System.currentTimeMillis());
			}
			trackersByWriteId.put(new Long(writeRequest.getWriteId()), pendingTracker);
		}
	}

	/* (non-Javadoc)
	 * @see org.apache.mina.common.support.IWriteListener#onWriteWriteRequest(org.apache.mina.common.IoFilter.WriteRequest, long)
	 * This is called when a writeRequest is being sent. 
	 */
	public void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long data_size)
	{
		long id = writeRequest.getWriteId();
		if (id < 0)
			return;
		
		int wrClientId = writeRequest.getClientId();
		// A negative client id passes as well as this client's id, so only writes stamped for a
		// different client are skipped.
		if (wrClientId < 0 || wrClientId == client.getClientId())
		{
			ClientResponseTracker tracker = trackersByWriteId.get(new Long(id));
			if (tracker != null)
			{
				// Subtracts the bytes reported for this send from the tracker the write was queued
				// under.
				tracker.decRemaingSize(data_size);
				lastTracker = tracker;
			}
		}
	}

	/* (non-Javadoc)
	 * @see org.apache.mina.common.support.IWriteListener#onCompleteWriteRequest(org.apache.mina.common.IoFilter.WriteRequest)
	 * This is called when a writeRequest has been completely sent. 
	 */
	public synchronized void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		long id = writeRequest.getWriteId();
		if (id < 0)
			return;
		
		int wrClientId = writeRequest.getClientId();
		if (wrClientId < 0 || wrClientId == client.getClientId())
		{
			Object objTracker = trackersByWriteId.remove(new Long(id));
			if (objTracker != null)
			{
				ClientResponseTracker tracker = (ClientResponseTracker)objTracker;
				// A tracker spans several writes, so only the completion that brings its packet
				// count to zero finishes it.
				tracker.decPacketCount();
				
				if (tracker.getPacketCount() == 0)
				{
					long remaining = tracker.getRemaining();
					if (remaining != 0)
					{
						// Bytes not reported through onWriteWriteRequest are drained so the
						// tracker ends with zero remaining.
						tracker.decRemaingSize(remaining);
					}
					
					tracker.setCompleteTime(System.currentTimeMillis());
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.server.IResponseListener#onResponseWriteStart(com.lanteza.wms.server.RtmpResponseMessage)
	 */
	public synchronized void onResponseWriteStart(RtmpResponseMessage response)
	{		
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.server.IResponseListener#onResponseWriteStop(com.lanteza.wms.server.RtmpResponseMessage)
	 */
	public synchronized void onResponseWriteStop(RtmpResponseMessage response)
	{
		// Ends the current response: the next getPendingTracker call creates a fresh tracker,
		// while writes already mapped keep the old one.
		pendingTracker = null;
	}
	
	public synchronized ClientResponseTracker getLastTracker()
	{
		return lastTracker;
	}
	
	/**
	 * Creates the tracker lazily, so repeated calls during one response return the same instance,
	 * and onQueWriteRequest counts nothing until the first call.
	 */
	public synchronized ClientResponseTracker getPendingTracker()
	{
		if (pendingTracker == null)
		{
			pendingTracker = new ClientResponseTracker();
		}
		
		return pendingTracker;
	}
}
