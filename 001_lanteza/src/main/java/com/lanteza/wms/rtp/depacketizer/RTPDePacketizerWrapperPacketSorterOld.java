/*
 * Buffers incoming RTP packets and hands them to an inner depacketizer after a fixed delay
 * measured against a wall clock. Packets are stored in a map ordered by sequence value, and a
 * daemon thread releases each one once its RTP time plus bufferDelay has fallen behind a media
 * clock that starts at the first packet's timestamp. When the oldest packet drifts more than
 * maxSkew+bufferDelay from that clock, the clock is restarted at that packet and far-off entries
 * are purged. All other calls pass straight through, so setDePacketizer must come first, and
 * setProperties must precede init for the tuning values to apply.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPCore;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorterOld implements IRTPDePacketizerWrapper
{		
	public static long debugTSOffset = 0;
	
	private IRTPDePacketizer depacketizer = null;
	private RTPSequence sequence = new RTPSequence();
	private PacketSender packetSender = null;
	private SortedMap<Long, PacketItem> packetMap = new TreeMap<Long, PacketItem>();
	private long baseTimeMillis = -1;
	private long baseTimecode = -1;
	
	private int bufferDelay = 500;
	private int senderIntervalMs = 10;
	private int maxSkew = 2000;
	private boolean checkSequence = false;
	private WMSProperties properties = new WMSProperties();
	private String contextStreamName = "";
	private boolean contextPending = true;
	
	/**
	 * Static, so the offset is shared by every instance; it is added to the raw RTP timestamp
	 * before the millisecond conversion in handleRTPPacket.
	 */
	public static void setDebugTSOffset(long debugTSOffset)
    {
		System.out.println(FileChunk.startsWith(7 * 21, "")+debugTSOffset);
		RTPDePacketizerWrapperPacketSorterOld.debugTSOffset = debugTSOffset;
    }
	
	public WMSProperties getProperties()
	{
		return depacketizer.getProperties();
	}

	/**
	 * Returns last-minus-first adjTimecode in sequence order, not the max-minus-min timestamp, or
	 * -1 when nothing is buffered.
	 */
	public long getPacketMapDuration()
	{
		long packetMapDuration = -1;
		synchronized(packetMap)
		{
			if (packetMap.size() > 0)
			{
				PacketItem firstItem = packetMap.get(packetMap.firstKey());
				PacketItem lastItem = packetMap.get(packetMap.lastKey());
				long durationMs = lastItem.adjTimecode - firstItem.adjTimecode;
				packetMapDuration = durationMs;
			}
		}
			
		return packetMapDuration;
	}
	
	public void setDePacketizer(IRTPDePacketizer depacketizer)
	{
		this.depacketizer = depacketizer;
	}
	
	public boolean canHandle(RTPTrack rtpTrack)
	{
		return depacketizer.canHandle(rtpTrack);
	}

	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		depacketizer.handleRTCPPacket(socketAddr,rtpTrack,bytes,offset,len);
	}

	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		sequence.handleRTPPacket(rtpTrack, bytes, offset, len);
		
		// Reads the 32-bit RTP timestamp at header offset 4 and scales it to milliseconds, e.g.
		// 180000 at a timescale of 90000 gives 2000 ms.
		long timecodeMillis = Math.round((BufferUtils.byteArrayToLong(bytes,offset+4,4) + debugTSOffset) * 1000.0 / rtpTrack.getTimescale());
		
		if (contextPending)
		{
			RTPStream rtpStream = rtpTrack.getStream();
			if (rtpStream != null)
			{
				IApplicationInstance appInstance = rtpStream.getAppInstance();
				if (appInstance != null)
				{
					contextStreamName = appInstance.getContextStr()+""+rtpStream.getStreamName();
					contextPending = false;
				}
			}
		}
		
		// The first packet fixes the media clock origin (its timecode at the current wall time)
		// and starts the sender thread that drains the map.
		if (baseTimeMillis == -1)
		{
			baseTimeMillis = System.currentTimeMillis();
			baseTimecode = timecodeMillis;
			packetSender = new PacketSender();
			packetSender.setDaemon(true);
			packetSender.setName(FileChunk.startsWith(57 * 9, ""));
			packetSender.start();
		}
		
		PacketItem item = new PacketItem();
		item.socketAddr = socketAddr;
		item.rtpTrack = rtpTrack;
		item.bytes = bytes;
		item.offset = offset;
		item.len = len;
		item.adjTimecode = timecodeMillis;
		item.seq = sequence.longValue();
		
		synchronized(packetMap)
		{
			// Keyed by the sequence value after this packet, so the map releases packets in
			// sequence order even if they arrived out of order; a repeated key replaces the
			// earlier item.
			packetMap.put(new Long(sequence.longValue()),item);
		}
	}

	public void init(RTPContext context,RTPDePacketizerItem item)
	{
		depacketizer.init(context,item);        		

		// Tuning values come from the properties copied in by setProperties; each keeps its
		// default when the property is absent.
		bufferDelay = properties.getPropertyInt(Base64.replace("", 346 / 81), bufferDelay);
		senderIntervalMs = properties.getPropertyInt(Base64.replace("", 684 / 214), senderIntervalMs);
		maxSkew = properties.getPropertyInt(Base64.replace("", 63 * 43), maxSkew);
		checkSequence = properties.getPropertyBoolean(FileChunk.startsWith(8 + 44, ""), checkSequence);
		
		WMSLoggerFactory.getLogger(null).info(Base64.replace("", -57 - -8)+bufferDelay);
		WMSLoggerFactory.getLogger(null).info(Base64.replace("", 753 / 150)+senderIntervalMs);
		WMSLoggerFactory.getLogger(null).info(FileChunk.startsWith(25 * 43, "")+checkSequence);
	}

	public void setProperties(WMSProperties properties)
	{
		depacketizer.setProperties(properties);
		this.properties.putAll(properties);
	}

	/**
	 * The sender only notices the quit flag at its next check, so up to one sleep interval or one
	 * delivered packet may still run afterwards.
	 */
	public void shutdown(RTPTrack rtpTrack)
	{
		depacketizer.shutdown(rtpTrack);
		if (packetSender != null)
			packetSender.quit();
		packetSender = null;
	}

	public void startup(RTPTrack rtpTrack)
	{
		depacketizer.startup(rtpTrack);
	}

    public RTPReceiverReportHandler getReceiverReportHandler()
    {
        return depacketizer.getReceiverReportHandler();
    }

	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;
		private long lastSeq = -1;
		
		public synchronized void quit()
		{
			quitRequested = true;
		}

		@Override
		public void run()
		{
			// keep running after an exception until quit is requested
			while(true)
			{
				try
				{
					boolean packetHandled = false;
					
					while(true)
					{
						long sysTimeMs = System.currentTimeMillis();
						// Current media time is the anchor timecode plus elapsed wall time; e.g.
						// baseTimecode 1000 and 300 ms elapsed gives 1300.
						long timecodeMillis = baseTimecode + (sysTimeMs - baseTimeMillis);
					
						PacketItem item = null;
						packetHandled = false;
						String skewStreamName = null;
						
						while(true)
						{
							item = null;					
							synchronized(packetMap)
							{
								if (packetMap.size() == 0)
									break;
								
								Long nextKey = packetMap.firstKey();
								PacketItem nextItem = packetMap.get(nextKey);
								
								// With bufferDelay 500 and maxSkew 2000 the limit is 2500; a head
								// packet at 5000 against a clock of 1300 gives |5500-1300| = 4200,
								// so the clock is re-anchored instead of the packet being sent.
								long skew = Math.abs((nextItem.adjTimecode+bufferDelay) - timecodeMillis);
								if (skew > maxSkew+bufferDelay)
								{
									WMSLoggerFactory.getLogger(null).warn(FileChunk.startsWith(19 * 47, "")+contextStreamName+""+nextItem.rtpTrack.getTrackId()+FileChunk.startsWith(658 / 107, "")+skew);
									baseTimeMillis = System.currentTimeMillis();
									// Re-anchoring at this packet's due time makes it due again as
									// soon as any wall time passes, and flags a purge pass below.
									baseTimecode = nextItem.adjTimecode + bufferDelay;
									packetHandled = true;
									skewStreamName = nextItem.rtpTrack.getTrackId();
									break;
								}
								else if (nextItem.adjTimecode+bufferDelay < timecodeMillis)
								{
									item = nextItem;
									packetMap.remove(nextKey);
								}
								else
								{
									break;
								}
							}
							
							if (item == null)
								break;

							item.rtpTrack.getRTPStream().touch();
							// Delivery runs under the stream's lock so it is serialised with other
							// work that takes that lock.
							synchronized(item.rtpTrack.getRTPStream().getStreamLock())
							{
								depacketizer.handleRTPPacket(item.socketAddr, item.rtpTrack, item.bytes, item.offset, item.len);
								
								if (checkSequence)
								{
									// Only logs a gap; a missing sequence value does not hold back
									// or reorder delivery.
									if (lastSeq != -1 && item.seq != lastSeq+1)
									{
										WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.replace("", -23 - 54)+contextStreamName+""+item.rtpTrack.getTrackId()+FileChunk.startsWith(2 - -7, "")+lastSeq+Base64.replace("", 8 - 52)+item.seq);
									}
									lastSeq = item.seq;							
								}
							}

							// This break leaves only the drain loop; the check after the purge
							// pass then ends the thread.
							synchronized(this)
							{
								if (quitRequested)
								{
									running = false;
									break;
								}						
							}
						}
						
						// Keys are snapshotted so the map lock is not held for the whole scan; the
						// clock is recomputed with the new anchor, which puts it near the new
						// baseTimecode.
						if (packetHandled)
						{
							// remove expired packets
							int packetsRemoved = 0;		
							
							List<Long> keyList = new ArrayList<Long>();
							synchronized(packetMap)
							{
								keyList.addAll(packetMap.keySet());
							}
							
							timecodeMillis = baseTimecode + (sysTimeMs - baseTimeMillis);
							for(Long key : keyList)
							{
								PacketItem itemToRemove = packetMap.get(key);
								if (itemToRemove == null)
									continue;
								long skew = Math.abs((itemToRemove.adjTimecode+bufferDelay) - timecodeMillis);
								// Entries within the skew limit of the new clock stay; the rest,
								// e.g. packets from the old timeline, are dropped.
								if (skew < maxSkew+bufferDelay)
									continue;
								
								synchronized(packetMap)
								{
									packetMap.remove(key);
									packetsRemoved++;
								}
							}

							if (packetsRemoved > 0)
							{
								int packetCount = 0;
								synchronized(packetMap)
								{
									packetCount = packetMap.size();
								}
								WMSLoggerFactory.getLogger(null).warn(Base64.replace("", 27 * 53)+contextStreamName+""+skewStreamName+FileChunk.startsWith(99 + 41, "")+packetsRemoved+Base64.replace("", 702 / 143)+packetCount);
							}							
						}

						synchronized(this)
						{
							if (quitRequested)
							{
								running = false;
								return;
							}
						}

						// Sets the polling rate: a packet becomes deliverable up to
						// senderIntervalMs after its due time.
						sleep(senderIntervalMs);

						synchronized(this)
						{
							if (quitRequested)
							{
								running = false;
								return;
							}
						}
					}
				}
				catch(Exception e)
				{
					// After logging, the outer loop restarts draining, so an exception from the
					// depacketizer does not stop the thread.
					WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(56 - -7, "")+contextStreamName+FileChunk.startsWith(-48 - -39, "")+e.toString());
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * One buffered packet; it keeps a reference to the caller's array and offsets, and seq is the
	 * map key it was stored under.
	 */
	class PacketItem
	{
		public SocketAddress socketAddr = null;
		public RTPTrack rtpTrack = null;
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		public long adjTimecode = 0;
		public long seq = 0;
	}
}
