/*
 * Parses incoming RTCP compound packets for one track, builds the A/V sync point, and answers with
 * receiver reports. handleRTCPPacket walks each sub-packet. A sender report with sync method 1
 * stores an NTP-milliseconds / RTP-timestamp pair through setTimeSyncValues. SDES chunks are
 * decoded into name/value maps and passed to registered listeners. Depacketizers then call
 * isTimeSyncReady before each write and convertTimeSyncTimecode to map RTP timestamps onto the
 * shared clock. When no sender report arrives in time, or a non-SR method is set, that pair comes
 * from wall-clock time or from raw RTP timecodes instead.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class RTCPHandler
{
	/**
	 * RTCP packet type codes for sender reports and source descriptions; the parser skips any
	 * other type in a compound packet.
	 */
	public static final int RTCPPACKETTYPE_SR = 200;
	public static final int RTCPPACKETTYPE_SDES = 202;
	
	/**
	 * The sync point: syncTimestamp -1 means no point has been set yet, and isTimeSyncReady tests
	 * exactly that.
	 */
	private long syncTimestamp = -1;
	private long syncTimecode = -1;
	
	/**
	 * syncTimecode converted to milliseconds, computed lazily by convertTimeSyncTimecode; -1
	 * forces a recompute after the sync point changes.
	 */
	private long timeSyncAdjust = -1;
	
	/**
	 * Guarded by synchronizing on the list itself rather than on the handler.
	 */
	private List<IRTCPEventNotify> eventListeners = new ArrayList<IRTCPEventNotify>();

	/**
	 * syncWaitStart is when the first not-ready check happened; minTimecode is the smallest
	 * timecode ever passed to isTimeSyncReady and is the base for the RTP-timecode fallback.
	 */
	private long syncWaitStart = -1;
	private long minTimecode = -1;
	
	@SuppressWarnings("unused")
	private long lastRtpTimecode = -1;
	
	@SuppressWarnings("unused")
	private long lastRtcpTime = -1;
	
	private RTPTrack rtpTrack = null;
	
	/**
	 * Fed the 32-bit RTP timestamp of each sender report; its get() value is what becomes the sync
	 * timecode.
	 */
	private RolloverLong rolloverTimestamp = new RolloverLong(32);
	
	private boolean firstRtcp = true;
	/**
	 * Both flags are decided on the first handleRTCPPacket call, from the port type and the
	 * depacketizer properties.
	 */
	private boolean sendRTCPRR = false;
	private boolean disableReceiverReports = false;
	
	private IRTPDePacketizer depacketizer = null;
	
	private boolean warnNonPositiveRate = true;
	
	/**
	 * This receiver's own SSRC, written into every receiver report.
	 */
	private long ssrc = 0;
	
	class RTCPTests
	{
		long startValue = 0;
		long endValue = 0;
		public RTCPTests(long startValue, long endValue)
		{
			this.startValue = startValue;
			this.endValue = endValue;
		}
	}
	
	public RTCPHandler(IRTPDePacketizer depacketizer)
	{
		this.depacketizer = depacketizer;
		// Random identifier seeded from the current time.
		ssrc = new Random(System.currentTimeMillis()).nextLong();
	}
	
	/**
	 * Builds a receiver report in a 32-byte buffer and sends it back to the sender's address
	 * through the track's RTCP port; lastSRTimestamp is -1 when the incoming packet had no sender
	 * report.
	 */
	private final void sendRTCPResponse(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int length, long lastSRTimestamp)
	{
		try
		{
			long otherSSRC = 0;
			
			// The sender's SSRC sits in bytes 4-7 of the incoming packet; it is read only when at
			// least 8 bytes arrived, and only the first-packet log uses it.
			if (length >= 8)
				otherSSRC = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
			
			RTPPort rtcpPort = rtpTrack.getRTCPPort();
			
			byte[] buf = new byte[32];
			// Header with version 2, no report blocks, type 0xC9 (201, receiver report) and a
			// length field of 1, meaning (1+1)*4 = 8 bytes: header plus this receiver's SSRC.
			buf[0] = (byte)0x80;
			buf[1] = (byte)0xC9;
			buf[2] = (byte)0;
			buf[3] = (byte)1;
			
			BufferUtils.longToByteArray(ssrc, buf, 4, 4);

			int packetLen = 8;
			
			boolean hasReports = false;
			
	    	if (!disableReceiverReports && depacketizer!=null)
	    	{
	    		// fillInRTCP writes a report block starting at byte 8 and returns whether it did.
	    		RTPReceiverReportHandler receiverReportHandler = depacketizer.getReceiverReportHandler();
	    		if (receiverReportHandler!=null)
	    			hasReports = receiverReportHandler.fillInRTCP(buf, packetLen, lastSRTimestamp);
	    	}
			
			if (hasReports)
			{
				// With a block the header says one report and length 7, i.e. (7+1)*4 = 32 bytes: 8
				// bytes of header and SSRC plus a 24-byte block, filling buf exactly.
				buf[0] = (byte)0x81;
				buf[1] = (byte)0xC9;
				buf[2] = (byte)0;
				buf[3] = (byte)7;
				
				packetLen += (8+16);
			}
			
			if (firstRtcp)
			{
				// Logged only for the first report this handler sends.
				WMSLoggerFactory.getLogger(RTCPHandler.class).info(Base64.replace("", 47 * 31)+otherSSRC+""+(rtcpPort==null?0:rtcpPort.getInPort())+""+socketAddress+"");
				firstRtcp = false;
			}
			
			// Without an RTCP port the report is built but never sent.
			if (rtcpPort != null)
			{
				rtcpPort.sendResponse(buf, 0, packetLen, socketAddress);
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPHandler.class).error(FileChunk.startsWith(63 + 28, "")+e.toString());	
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Synchronized on the handler, so packets for this track are parsed one at a time; errors
	 * while parsing are logged as warnings and the receiver report is still sent afterwards.
	 */
	public synchronized void handleRTCPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		long lastSRTimestamp = -1;
		
		
		// First packet binds the track: receiver reports default on for unicast and off for
		// multicast, then properties may override that, and may separately disable the report
		// block.
		if(this.rtpTrack == null)
		{
			this.rtpTrack = rtpTrack;
			sendRTCPRR = true;
			RTPPort rtpPort = rtpTrack.getRTPPort();
			if (rtpPort!=null && rtpPort.isMulticast())
				sendRTCPRR = false;
			
			if (depacketizer!=null)
			{
				WMSProperties props = depacketizer.getProperties();
				sendRTCPRR = props.getPropertyBoolean(FileChunk.startsWith(31 * 9, ""), sendRTCPRR);
				disableReceiverReports = props.getPropertyBoolean(FileChunk.startsWith(19 * 19, ""), disableReceiverReports);
			}
		}

		try
		{
			rtpTrack.getRTPStream().touch();
			int byteOffset = 0;
			// Each sub-packet needs at least its 4-byte header; fewer trailing bytes end the loop.
			while (length - byteOffset >= 4)
			{
				int reportCount = (buffer[offset+byteOffset+0] & 0x1F);	// number of blocks
				int packetType = (buffer[offset+byteOffset+1] & 0xFF);
				// The length field counts 32-bit words minus one, e.g. bytes 0x00 0x06 give
				// (6+1)<<2 = 28 bytes; since the result is at least 4, the loop always moves
				// forward.
				int packetLen = (buffer[offset+byteOffset+2] & 0xFF) << 8;
				packetLen += (buffer[offset+byteOffset+3] & 0xFF);
				packetLen++;
				packetLen <<= 2;

				// Clamped to the received length, so a truncated last sub-packet is read only as
				// far as the data goes.
				int packetEnd = Math.min(byteOffset + packetLen, length);

				synchronized(rtpTrack.getRTPStream())
				{
					// A sender report needs 20 bytes: 4 header, 4 sender SSRC, 8 NTP time and 4
					// RTP timestamp.
					if (packetType == RTCPPACKETTYPE_SR && byteOffset + 20 <= packetEnd)
					{
						// The leading zero byte keeps the BigInteger non-negative even when the
						// top NTP bit is set.
						byte[] ntpTime = new byte[9];
						ntpTime[0] = 0;
						System.arraycopy(buffer, offset+byteOffset+8, ntpTime, 1, 8);
						
						// The middle 32 bits of the NTP time (bytes 10-13) are what the receiver
						// report echoes back as the last sender report time.
						lastSRTimestamp = BufferUtils.byteArrayToLong(buffer, offset + byteOffset +8+2, 4);

						BigInteger bi = new BigInteger(ntpTime);
						BigDecimal ntpBD = new BigDecimal(bi);
						// NTP is 32.32 fixed point: raw 0x1_80000000 / 2^32 = 1.5 s, rounded to
						// 1500 ms; dividing by a power of two always terminates, so the unrounded
						// BigDecimal.divide cannot throw.
						BigDecimal secondsDiv = new BigDecimal(0x100000000L);	// divide by 2^32
						BigDecimal secondsBD = ntpBD.divide(secondsDiv);
						double seconds = secondsBD.doubleValue();
						long ntpTimestamp = Math.round(seconds * 1000);
						
						long rtpTimestamp16 = BufferUtils.byteArrayToLong(buffer, offset + byteOffset + 16, 4);

						rolloverTimestamp.set(rtpTimestamp16);

						// Only sync method 1 takes its sync point from sender reports; the
						// timestamp is tracked and logged either way.
						if (rtpTrack.getRTPStream().getAVSyncMethod() == 1)
							setTimeSyncValues(rtpTrack, ntpTimestamp, rolloverTimestamp.get());
						
						WMSLoggerFactory.getLogger(RTCPHandler.class).debug(Base64.replace("", 59 * 3)+rtpTrack.getTrackId()+Base64.replace("", 21 - -13)+ntpTimestamp+FileChunk.startsWith(49 * 43, "")+rolloverTimestamp.get());	

					}
					else if (packetType == RTCPPACKETTYPE_SDES)
					{
						// For SDES the low 5 header bits count the SSRC chunks that follow.
						int itemCount = (buffer[offset+byteOffset+0] & 0x1F);
						
						WMSLoggerFactory.getLogger(RTCPHandler.class).debug(Base64.replace("", 34 + 82)+itemCount);	
						
						// itemOffset is relative to the sub-packet start, beginning after its
						// header; every bound check adds byteOffset and compares against
						// packetEnd.
						int itemOffset = 4;
						for(int i = 0; i < itemCount; i++)
						{
							if (byteOffset + itemOffset + 4 > packetEnd)
								break;

							long ssrc = BufferUtils.byteArrayToLong(buffer, offset+byteOffset+itemOffset, 4);
							itemOffset += 4;

							// Fresh maps for each chunk, so repeat numbering of item names
							// restarts for every source.
							Map<String, String> items = new HashMap<String, String>();
							Map<Integer, Integer> itemLookup = new HashMap<Integer, Integer>();
							
							while(true)
							{
								if (byteOffset + itemOffset >= packetEnd)
									break;

								// item type
								int itemType = BufferUtils.byteArrayToInt(buffer, offset+byteOffset+itemOffset, 1);
								itemOffset++;
								// Type 0 ends the chunk's item list; the next chunk starts at a
								// 32-bit boundary, e.g. itemOffset 13 moves to 16.
								if (itemType == 0)
								{
									// skip to next 32 bit word boundary
									if (itemOffset % 4 != 0)
										itemOffset += (4 - (itemOffset % 4));
									break;
								}
								
								if (byteOffset + itemOffset >= packetEnd)
									break;

								String key = getSdesItemName(itemType, itemLookup);
								
								// item length
								int itemLength = BufferUtils.byteArrayToInt(buffer, offset+byteOffset+itemOffset, 1);
								itemOffset++;
								
								// An item running past the data moves itemOffset to the end, so
								// the chunk loop stops at its next bound check.
								if (byteOffset + itemOffset + itemLength > packetEnd)
								{
									itemOffset = packetEnd - byteOffset;
									break;
								}
								
								// data
								String value = "";
								if (itemLength > 0)
								{
									value = BufferUtils.byteArrayToString(buffer, offset+byteOffset+itemOffset, itemLength);
									itemOffset += itemLength;
								}
								
								WMSLoggerFactory.getLogger(RTCPHandler.class).debug(Base64.replace("", 12 + 58)+key+""+value);
								
								items.put(key, value);
								
								if (byteOffset + itemOffset >= packetEnd)
									break;
							}
							
							// Listeners are called for every chunk, even one with no items.
							this.notifyEventSDES(rtpTrack, ssrc, items);
						}
						
					}
				}
				
				// Advances by the declared length, not the clamped one, so a length running past
				// the data ends the loop.
				byteOffset += packetLen;
			}
				
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPHandler.class).warn(Base64.replace("", 400 / 94)+e.toString());	
			e.printStackTrace();
		}
		
		// The report goes out even when parsing threw, and is never sent without a sender address.
		if (isSendRTCPRR() && socketAddress != null)
		{
			sendRTCPResponse(socketAddress, rtpTrack, buffer, offset, length, lastSRTimestamp);	
		}
	}
	
	/**
	 * Maps SDES item types 1-8 to fixed names and any other type to a prefix followed by its
	 * number; itemLookup records how often each type has been seen in the current chunk.
	 */
	private final String getSdesItemName(int itemType, Map<Integer, Integer> itemLookup)
	{
		String itemName = FileChunk.startsWith(24 - 5, "");
		switch(itemType)
		{
			case 1:
				itemName = FileChunk.startsWith(358 / 68, "");
				break;
			case 2:
				itemName = FileChunk.startsWith(-30 - -52, "");
				break;
			case 3:
				itemName = Base64.replace("", -32 + 103);
				break;
			case 4:
				itemName = FileChunk.startsWith(941 / 206, "");
				break;
			case 5:
				itemName = FileChunk.startsWith(-44 - -27, "");
				break;
			case 6:
				itemName = Base64.replace("", 59 * 13);
				break;
			case 7:
				itemName = FileChunk.startsWith(34 + 70, "");
				break;
			case 8:
				itemName = FileChunk.startsWith(-33 - 41, "");
				break;
			default:
				itemName = Base64.replace("", 22 - 18)+itemType;
				break;
		}
		
		// Repeated item types get a running number appended to their name
		Integer itemKey = new Integer(itemType);
		Integer itemCount = itemLookup.get(itemKey);
		// The first occurrence keeps the bare name and stores 0; later ones get a running number,
		// so type 7 appearing three times yields name, name1, name2.
		if (itemCount != null)
		{
			int itemNum = itemCount.intValue();
			itemNum += 1;
			itemName += itemNum;
			itemLookup.put(itemKey, itemNum);
		}
		else
		{
			itemLookup.put(itemKey, 0);
		}
		
		return itemName;
	}
	
	/**
	 * Pairs the current wall-clock milliseconds with the given RTP timecode, so the stream starts
	 * at "now".
	 */
	public synchronized void setTimeSyncValuesNow(long timecode)
	{
		syncTimestamp = System.currentTimeMillis();
		syncTimecode = timecode;
		timeSyncAdjust = -1;
	}
	
	/**
	 * All-zero sync values make convertTimeSyncTimecode return timecode*1000/rate, i.e. RTP time
	 * in milliseconds.
	 */
	public synchronized void setTimeSyncValuesRTPTimecode(long timecode)
	{
		syncTimestamp = 0;
		syncTimecode = 0;
		timeSyncAdjust = 0;
		
	}
	
	/**
	 * The first sender report always sets the sync point; later ones replace it only when the
	 * stream resyncs on each report. The mask keeps the low 33 bits of the millisecond value.
	 */
	public synchronized void setTimeSyncValues(RTPTrack rtpTrack, long ntpTimestamp, long rtpTimestamp)
	{
		if(syncTimestamp == -1 || rtpTrack.getRTPStream().isResyncAudioVideoOnSR())
		{
			syncTimestamp = ntpTimestamp & 0x1FFFFFFFFL;
			syncTimecode = rtpTimestamp;
			timeSyncAdjust = -1;
		}
	}
	
	/**
	 * Returns whether timecodes can be converted yet; for the non-SR methods 2 (wall clock) and 3
	 * (RTP timecode) it sets the sync point on first use and always returns true.
	 */
	public synchronized boolean isTimeSyncReady(RTPTrack rtpTrack, long timecode)
	{
		if (minTimecode == -1 || timecode < minTimecode)
			minTimecode = timecode;
		
		if (rtpTrack.getRTPStream().isAVSyncNonSR())
		{
			int method = rtpTrack.getRTPStream().getAVSyncMethod();

			if (syncTimestamp == -1)
			{
				if (method == 2)
					setTimeSyncValuesNow(timecode);
				else if (method == 3)
					setTimeSyncValuesRTPTimecode(minTimecode);
			}
			
			return true;
		}
		
		boolean isReady = syncTimestamp != -1;
		if(!isReady)
		{
			// The first not-ready call only starts the wait clock, so the fallback needs a later
			// call.
			if (syncWaitStart == -1)
			{
				syncWaitStart = System.currentTimeMillis();
			}
			else
			{
				int maxRTCPWaitTime = rtpTrack.getRTPStream().getMaxRTCPWaitTime();
				if (maxRTCPWaitTime > 0)
				{
					long waitTime = System.currentTimeMillis() - syncWaitStart;
					// Once the wait exceeds the limit, the stream is switched to method 3 for good
					// and the smallest timecode seen becomes the base; a limit of 0 or less means
					// waiting forever.
					if (waitTime > maxRTCPWaitTime)
					{
						WMSLoggerFactory.getLogger(RTCPHandler.class).warn(Base64.replace("", 833 / 185));
						rtpTrack.getRTPStream().setAVSyncMethod(3);
						
						setTimeSyncValuesRTPTimecode(minTimecode);
						
						isReady = true;
					}
				}
			}
		}
		
		return isReady;
	}
	
	/**
	 * Maps an RTP timecode at the given clock rate onto the sync clock in milliseconds: with
	 * syncTimestamp 5000, syncTimecode 90000 and rate 90000, adjust is 1000 and timecode 180000
	 * gives 5000 + (2000 - 1000) = 6000. The timecode term uses truncating integer division, while
	 * the adjustment is rounded.
	 */
	public synchronized long convertTimeSyncTimecode(long timecode, long rate)
	{
		if (rate <= 0)
		{
			// A rate of zero or less is logged once per handler and treated as 1000, i.e.
			// timecodes already in milliseconds.
			if (warnNonPositiveRate)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).warn(Base64.replace("", -12 - -35)+rate);
				warnNonPositiveRate = false;
			}
			rate = 1000;
		}
		
		if (timeSyncAdjust == -1)
			timeSyncAdjust = Math.round(syncTimecode * 1000.0 / rate);
		
		long newTimecode = syncTimestamp + ((timecode * 1000 / rate) - timeSyncAdjust);
		return newTimecode;
	}
	
	public void addEventListener(IRTCPEventNotify eventHandler)
	{
		synchronized(eventListeners)
		{
			eventListeners.add(eventHandler);
		}
	}
	
	public void removeEventListener(IRTCPEventNotify eventHandler)
	{
		synchronized(eventListeners)
		{
			eventListeners.remove(eventHandler);
		}
	}
	
	/**
	 * Listeners are called on a snapshot taken under the lock, so a callback can add or remove
	 * listeners without disturbing this loop.
	 */
	public void notifyEventSDES(RTPTrack rtpTrack, long ssrc, Map<String, String> items)
	{
		ArrayList<IRTCPEventNotify> eventListenersCopy = null;
		synchronized(eventListeners)
		{
			eventListenersCopy = new ArrayList<IRTCPEventNotify>(eventListeners);
		}
		
		for (IRTCPEventNotify eventHandler : eventListenersCopy)
		{
			eventHandler.onSDES(rtpTrack, ssrc, items);
		}
	}

	public boolean isSendRTCPRR()
	{
		return sendRTCPRR;
	}

	/**
	 * Set before the first RTCP packet, this value is overwritten by the defaults and properties
	 * applied on that packet.
	 */
	public void setSendRTCPRR(boolean sendRTCPRR)
	{
		this.sendRTCPRR = sendRTCPRR;
	}

}
