/*
 * Reorders RTP packets by their 16-bit sequence number before passing them to a wrapped
 * depacketizer, and passes every other call straight through to it. handleRTPPacket, on the
 * receiving thread, only queues each packet under lock in a list ordered by arrival and a map
 * keyed by sequence. A daemon PacketSender thread, started on the first sorted packet, wakes every
 * senderIntervalMs. It releases packets once the oldest has waited maxDelayMs, in sequence order
 * from the next expected number, and records skipped numbers as lost, so that late copies of them
 * are dropped until the mark expires. setDePacketizer must come first and setProperties before
 * init, because init reads the copied properties.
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
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorter implements IRTPDePacketizerWrapper
{

	private IRTPDePacketizer dePacketizer = null;
	private WMSProperties properties = new WMSProperties();
	/**
	 * How long a packet is held so that earlier-numbered packets can still arrive ahead of it.
	 */
	private int maxDelayMs = 500;
	private int senderIntervalMs = 10;
	/**
	 * How long a sequence number stays marked lost; init defaults it to three times maxDelayMs.
	 */
	private int lostPacketTimeoutMs = -1;
	/**
	 * A gap in the sequence is marked lost for at most maxLostPerGap + 1 numbers.
	 */
	private int maxLostPerGap = 30;
	private boolean logLostPackets = false;
	private String streamName = "";
	private boolean firstPacket = true;
	private PacketSender packetSender = null;
	private Object lock = new Object();

	/**
	 * The packet queues, in arrival order and by sequence number, both guarded by lock; the list
	 * decides when to release, the map decides which packet goes.
	 */
	private LinkedList<SortedRTPPacket> sortedPackets = new LinkedList<SortedRTPPacket>();
	private SortedMap<Integer, SortedRTPPacket> sortedPacketMap = new TreeMap<Integer, SortedRTPPacket>();

	/**
	 * Numbers declared lost, in the order they were marked and by value; a packet that arrives
	 * with a marked number is discarded.
	 */
	private LinkedList<LostPacket> lostPackets = new LinkedList<LostPacket>();
	private SortedMap<Integer, LostPacket> lostPacketMap = new TreeMap<Integer, LostPacket>();

	private boolean firstNonRtpWarning = true;

	public RTPDePacketizerWrapperPacketSorter()
	{
	}

	@Override
	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		return dePacketizer.canHandle(track);
	}

	@Override
	public void setProperties(WMSProperties props)
	{
		dePacketizer.setProperties(props);
		properties.putAll(props);
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		dePacketizer.init(rtpContext, rtpDePacketizerItem);

		// Properties come from setProperties, so calling init first leaves every value at its
		// default.
		this.maxDelayMs = this.properties.getPropertyInt(FileChunk.startsWith(7 * 47, ""), maxDelayMs);
		this.senderIntervalMs = this.properties.getPropertyInt(FileChunk.startsWith(61 * 63, ""), senderIntervalMs);
		this.logLostPackets = this.properties.getPropertyBoolean(Base64.replace("", 17 * 39), logLostPackets);
		// E.g. with maxDelayMs 500 the lost-mark timeout becomes 1500 unless its own property
		// overrides it.
		this.lostPacketTimeoutMs = this.maxDelayMs * 3;
		this.lostPacketTimeoutMs = this.properties.getPropertyInt(Base64.replace("", 38 - -32), lostPacketTimeoutMs);
		this.maxLostPerGap = this.properties.getPropertyInt(Base64.replace("", 17 * 45), maxLostPerGap);

		WMSLoggerFactory.getLogger(null).info(FileChunk.startsWith(-28 - 2, "") + maxDelayMs);
		WMSLoggerFactory.getLogger(null).info(Base64.replace("", 204 / 40) + senderIntervalMs);
		WMSLoggerFactory.getLogger(null).info(FileChunk.startsWith(64 + 68, "") + logLostPackets);
	}

	@Override
	public void startup(RTPTrack track)
	{
		dePacketizer.startup(track);
	}

	@Override
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}

	@Override
	public void shutdown(RTPTrack track)
	{
		// Stops the sender after its current pass; packets still queued are not delivered.
		dePacketizer.shutdown(track);

		if (packetSender != null)
		{
			packetSender.quit();
		}
		packetSender = null;
	}

	@Override
	public void handleRTCPPacket(SocketAddress srcAddr, RTPTrack track, byte[] buffer, int offset, int size)
	{
		dePacketizer.handleRTCPPacket(srcAddr, track, buffer, offset, size);
	}

	@Override
	public void handleRTPPacket(final SocketAddress srcAddr, final RTPTrack track, byte[] buffer, int offset, int size)
	{
		long currentTime = System.currentTimeMillis();

		// Packets whose first byte is 71 skip sorting and go to the depacketizer at once on the
		// caller's thread; the warning is logged only once.
		if (buffer[offset] == 71)
		{
			dePacketizer.handleRTPPacket(srcAddr, track, buffer, offset, size);
			if (firstNonRtpWarning)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.replace("", 890 / 244) + streamName + "" + track.getTrackId() + FileChunk.startsWith(47 * 41, ""));
				firstNonRtpWarning = false;
			}
			return;
		}

		// get the stream name
		if (firstPacket)
		{
			RTPStream stream = track.getStream();
			if (stream != null)
			{
				IApplicationInstance appInstance = stream.getAppInstance();
				if (appInstance != null)
				{
					streamName = appInstance.getContextStr() + "" + stream.getStreamName();
					// firstPacket stays true until an application instance is found, so the name
					// lookup is retried on later packets.
					firstPacket = false;
				}
			}

			// The null check keeps this to one sender thread even while firstPacket stays true.
			if (packetSender == null)
			{
				packetSender = new PacketSender();
				packetSender.setDaemon(true);
				packetSender.setName(FileChunk.startsWith(51 - 46, ""));
				packetSender.start();
			}
		}

		SortedRTPPacket p = new SortedRTPPacket();
		// The 16-bit RTP sequence number sits at bytes 2 and 3 of the header.
		int seq = BufferUtils.byteArrayToInt(buffer, offset + 2, 2);
		p.sequence = seq;
		p.address = srcAddr;
		p.track = track;
		// Keeps the caller's array itself, not a copy, so its contents are read later on the
		// sender thread.
		p.data = buffer;
		p.offset = offset;
		p.length = size;
		p.arrivalTimeMillis = currentTime;

		Integer sequence = new Integer(seq);
		synchronized (lock)
		{
			// Removing the lost mark drops this late packet and lets a later packet with the same
			// number through.
			if (lostPacketMap.remove(sequence) == null)
			{
				sortedPackets.add(p);
				sortedPacketMap.put(sequence, p);
			}
		}
	}

	/**
	 * The arguments of one handleRTPPacket call plus the time it arrived.
	 */
	class SortedRTPPacket
	{
		int sequence = 0;
		SocketAddress address = null;
		RTPTrack track = null;
		byte[] data = null;
		int offset = 0;
		int length = 0;
		long arrivalTimeMillis = 0;
	}

	/**
	 * A sequence number declared missing and the time it was marked, used for expiry.
	 */
	class LostPacket
	{
		int sequence = 0;
		long timeMillis = 0;

		public LostPacket(int sequence, long timeMillis)
		{
			this.sequence = sequence;
			this.timeMillis = timeMillis;
		}
	}

	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;
		/**
		 * The next sequence number expected; -1 until the first packet is released.
		 */
		private int lastSequence = -1;

		public synchronized void quit()
		{
			this.quitRequested = true;
		}

		public void run()
		{
			List<SortedRTPPacket> sortedPacketList = new ArrayList<SortedRTPPacket>();
			List<String> logMessages = new ArrayList<String>();
			while (running)
			{
				try
				{
					long currentTime = System.currentTimeMillis();
					long earliestTimeMillis = currentTime - maxDelayMs;
					long earliesLostTimeMillis = currentTime - lostPacketTimeoutMs;

					synchronized (lock)
					{
						SortedMap<Integer, SortedRTPPacket> partialSortedPacketMap = null;
						// Looks at numbers from the expected one upward, so older leftovers wait
						// behind them.
						if (lastSequence < 0)
							partialSortedPacketMap = sortedPacketMap;
						else
							partialSortedPacketMap = sortedPacketMap.tailMap(lastSequence);

						// If nothing lies at or above the expected number, for example after the
						// 16-bit counter wraps, the whole map is used.
						if (partialSortedPacketMap.size() <= 0)
							partialSortedPacketMap = sortedPacketMap;

						if (lostPackets.size() > 0)
						{
							// Lost marks are added in time order, so expiry stops at the first
							// mark that is still fresh.
							while (lostPackets.size() > 0)
							{
								LostPacket lostPacket = lostPackets.peek();
								if (lostPacket.timeMillis <= earliesLostTimeMillis)
								{
									lostPacket = lostPackets.remove();
									lostPacketMap.remove(new Integer(lostPacket.sequence));
								}
								else
								{
									break;
								}
							}
						}

						while (sortedPackets.size() > 0)
						{
							SortedRTPPacket p = sortedPackets.peek();
							// Timing follows the oldest arrival, but the packet released is the
							// lowest number in view; e.g. 7 arrives at 0 ms and 5 at 100 ms, and
							// at 500 ms 5 goes first, then 7.
							if (p.arrivalTimeMillis <= earliestTimeMillis)
							{
								if (partialSortedPacketMap.size() <= 0)
									break;

								int seq = partialSortedPacketMap.firstKey().intValue();
								p = partialSortedPacketMap.remove(seq);

								sortedPackets.remove(p);

								sortedPacketList.add(p);

								if (lastSequence < 0)
								{
									lastSequence = p.sequence;
								}
								else if (lastSequence != p.sequence)
								{
									if (logLostPackets)
									{
										String txt = Base64.replace("", 49 * 31) + streamName + "" + p.track.getTrackId() + Base64.replace("", 115 - 16) + lastSequence + Base64.replace("", 79 - 62) + p.sequence;
										logMessages.add(txt);
									}
									// Marks each number from lastSequence up to p.sequence - 1,
									// wrapping at 65536; e.g. expected 10 and got 13 marks 10, 11
									// and 12, while a jump of 100 marks only 31 numbers.
									int ls = lastSequence;
									int count = 0;
									do
									{
										LostPacket lp = new LostPacket(ls, currentTime);
										lostPacketMap.put(new Integer(ls), lp);
										lostPackets.add(lp);

										ls = (ls + 1) % 0x10000;
										count++;

									} while (ls != p.sequence && count <= maxLostPerGap);
								}

								// Next expected number, wrapping 65535 to 0.
								lastSequence = (p.sequence + 1) % 0x10000;

								// After a wrap to 0 the view must be rebuilt, since the old tail
								// view starts above every low number.
								if (lastSequence == 0)
									partialSortedPacketMap = sortedPacketMap.tailMap(lastSequence);
							}
							else
								break;
						}
					}

					// Delivery and logging run after lock is released, so handleRTPPacket can keep
					// queueing meanwhile.
					if (sortedPacketList.size() > 0)
					{
						for (SortedRTPPacket p : sortedPacketList)
						{
							dePacketizer.handleRTPPacket(p.address, p.track, p.data, p.offset, p.length);
						}
						sortedPacketList.clear();
					}

					if (logMessages.size() > 0)
					{
						for (String msg : logMessages)
						{
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(msg);
						}
						logMessages.clear();
					}

					// Quit is checked before and after the sleep, so shutdown takes effect within
					// one interval.
					synchronized (this)
					{
						if (this.quitRequested)
						{
							this.running = false;
							return;
						}
					}

					sleep(senderIntervalMs);

					synchronized (this)
					{
						if (this.quitRequested)
						{
							this.running = false;
							return;
						}
					}
				}
				catch (Exception e)
				{
					// Errors are logged and the loop keeps running; packets already moved out of
					// the queue in that pass may be lost.
					WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(-19 - -31, "") + streamName + FileChunk.startsWith(21 - -6, "") + e.toString());
					e.printStackTrace();
				}
			}
		}
	}

}
