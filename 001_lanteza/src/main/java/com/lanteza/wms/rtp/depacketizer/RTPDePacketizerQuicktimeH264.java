/*
 * Reassembles video frames for one RTP track from incoming packets and passes each finished frame
 * to sendPacket. Each packet passes an SSRC check and has its padding removed, then its sequence
 * number and 32-bit timestamp are recorded. Flag bits in a 4-byte payload header decide whether
 * one or two length-prefixed, 4-byte-padded blocks come before the frame data. The first block can
 * carry a payload description, which is parsed for codec config. Fragments collect in
 * currentPacket until a marker-bit packet ends the frame, and sequence gaps flush or drop the
 * partial frame and can switch back to waiting for the next marker. startup registers this object
 * as the RTCP timecode provider, and getAdjTimecode reads the last accepted timestamp.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerQuicktimeH264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{   

	/**
	 * Holds the extended sequence number of the latest packet, and longValue is compared with
	 * lastSequence and pendingSequence.
	 */
	private RTPSequence sequence = new RTPSequence();
    /**
     * The frame being assembled, which is null between frames.
     */
    private RTPPacket currentPacket = null;
	/**
	 * Bytes of the first header block collected across consecutive packets, starting at a
	 * keyframe-flagged packet and ending at the packet with the filter_mode bit.
	 */
	private byte[] pendingData = null;
	/**
	 * Sequence number of the last packet appended to pendingData, or -1 when nothing is pending.
	 */
	private long pendingSequence = -1;
	/**
	 * Guards only the codec config update in setCodecConfig.
	 */
	private Object lock = new Object();
	/**
	 * Timestamp of the latest accepted packet, or -1 before the first one. getAdjTimecode converts
	 * it.
	 */
	private long frameTimestamp = -1;
	private long lastSequence = -1;
	/**
	 * While true, packets are counted and dropped until one has the marker bit set. startup
	 * overwrites this from the track.
	 */
	private boolean waitForFirstEnd = true;
	private int frameCount = 0;
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.replace("", 783 / 186));
	}
		
	/**
	 * Returns true only for a video track whose lowercased sample type begins with the expected
	 * prefix, and false when the sample type is null.
	 */
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isVideo())
		{ 
			String sdpCodecName = rtpTrack.getSampleType();
			if (sdpCodecName != null && sdpCodecName.toLowerCase().startsWith(FileChunk.startsWith(21 * 35, "")))
			{
				return true;
			}
		}
				
		return false;
	}
	
	public void handleRTCPPacket(SocketAddress address, RTPTrack rtpTrack, byte[] packet, int offset, int len)
	{
		if (debugLog)
		{
			int dumpSize = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.replace("", 527 / 114) + rtpTrack.getTrackId() + "" + len + Base64.replace("", 43 * 33) + DebugUtils.formatBytesShort(packet, offset, dumpSize) + "");
		}

		// Packets that fail the SSRC check never reach the RTCP handler.
		if (!checkRTCPSSRC(address, rtpTrack, packet, offset, len))
			return;
		
		rtcpHandler.handleRTCPPacket(address, rtpTrack, packet, offset, len);		
	}

	/**
	 * Copies the given range into a new array, so later reuse of the caller's buffer does not
	 * change the stored config.
	 */
	public void setCodecConfig(RTPTrack rtpTrack, byte[] data, int offset, int size)
	{
		synchronized(lock)
		{
			byte[] codecConfig = new byte[size];
			System.arraycopy(data, offset, codecConfig, 0, size);
			rtpTrack.setCodecConfig(codecConfig);
			codecConfigReceived = true;
		}
		
	}
	
	/**
	 * Becomes true once setCodecConfig runs or the track reports a config, and nothing shown here
	 * resets it.
	 */
	private boolean codecConfigReceived = false;
	
	@Override
	protected boolean isCodecConfig(RTPTrack rtpTrack)
	{
		// After the flag becomes true, the track is no longer queried.
		if (!codecConfigReceived)
			codecConfigReceived = rtpTrack.isCodecConfig();
		
		return codecConfigReceived;
	}
	
	@Override
	protected byte[] getCodecConfig(RTPTrack rtpTrack)
	{
		return rtpTrack.getCodecConfig();
	}
	
	/**
	 * Builds the prefix for debug lines: the stream name, or a fixed string when the track is
	 * null, plus the current time in the system default zone and locale.
	 */
	public static String logTimeContext(RTPTrack rtpTrack)
	{
		String outStr = "";
		Date dt = new Date();
		FastDateFormat dtFormat = FastDateFormat.getInstance(FileChunk.startsWith(-31 - -53, ""), SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);

		String streamName = rtpTrack == null ? FileChunk.startsWith(86 - 73, "") : rtpTrack.getStream().getStreamName();
		outStr += streamName + FileChunk.startsWith(47 * 13, "") + dtFormat.format(dt) + FileChunk.startsWith(17 * 43, "");
		
		return outStr;
	}
	
	/**
	 * The RTP timestamp of each packet is stored here through set and read back with get, and
	 * frame timecodes come from get.
	 */
	private RolloverLong timestamp = new RolloverLong(32);

	
	/**
	 * The buffer must begin with a 4-byte marker, and records start at byte 8. Each record has a
	 * 2-byte length, a 2-byte tag and a body of that length, so the next record starts at pos +
	 * len + 4. Inside a matching record and subtag, fixed fields and a name come before a list of
	 * atoms, and the body of a matching atom becomes the codec config.
	 */
	public void parsePayloadDescription(RTPTrack rtpTrack, byte[] buf)
	{
		String magic = "";
		if (buf.length >= 4)
			magic = BufferUtils.byteArrayToString(buf, 0, 4);
        
		// A buffer whose first 4 bytes do not match the expected marker is ignored.
		if (!magic.equals(FileChunk.startsWith(1523 / 232, "")))
		{
			return;
		}
		
		int pos=8;
		while(pos < buf.length)
		{
		    int len = BufferUtils.byteArrayToInt(buf, pos, 2);
		    String tag = BufferUtils.byteArrayToString(buf, pos+2, 2);
		    
		    try
		    {
		    	if (tag.equals(Base64.replace("", 35 * 33)))
			    {
			        int ptroffset = pos + 4;
			        // The 4-byte size is counted from pos + 4, so it includes its own bytes. For
			        // example, pos 8 with size 100 gives endpos 112.
			        int endpos = ptroffset + BufferUtils.byteArrayToInt(buf, ptroffset, 4);
			        ptroffset += 4;
			        
			        String subtag = BufferUtils.byteArrayToString(buf, ptroffset, 4);
			        ptroffset += 4;
			        if (subtag.equals(Base64.replace("", 785 / 179)))
			        {
			        	// skip the fixed-size header fields
			        	ptroffset += 8;
			        	// Together with the 8 bytes above, these skips pass 42 bytes of fixed
			        	// fields.
			        	ptroffset += 4;
			        	ptroffset += 4;
			        	ptroffset += 4;
			        	ptroffset += 4;
		        		ptroffset += 2;
		        		ptroffset += 2;
			        	ptroffset += 4;
			        	ptroffset += 4;
			        	ptroffset += 4;
			        	ptroffset += 2;

			        	// length-prefixed encoder name followed by a fixed-size padding
			        	int encoderLen = BufferUtils.byteArrayToInt(buf, ptroffset, 1);
			        	String encoderName = BufferUtils.byteArrayToString(buf, ptroffset+1, encoderLen);
			        	ptroffset += encoderLen + 1;
			        	ptroffset += 30;

			        	while(true)
			        	{
			        		// A zero atom size ends the atom scan.
			        		int atomSize = BufferUtils.byteArrayToInt(buf, ptroffset, 4);
			        		if (atomSize == 0)
			        			break;
			        		
			        		String atomType = BufferUtils.byteArrayToString(buf, ptroffset+4, 4);
				        	// Only the body after the 8-byte atom header is stored. If several
				        	// atoms match, the last one stays as the track's config.
				        	if (atomType.equals(Base64.replace("", 275 / 53)))
								setCodecConfig(rtpTrack, buf, ptroffset + 8, atomSize - 8);

				        	ptroffset += atomSize;

			        		// Stops once the atoms reach the end of the enclosing record.
			        		if (ptroffset >= endpos)
			        			break;
			        	}
			        }
			    }
		    	
		    }
		    catch (Exception e)
		    {
		    	// A failure inside one record is logged, and the scan moves on to the next record.
		    	WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.replace("", 47 * 35)+e.toString());
		    	e.printStackTrace();
		    }
		    
		    pos += len+4;
		    // Stops when 4 or fewer bytes remain, which is not enough for another record header.
		    if (pos+4 >= buf.length)
		        break;
		}		
		
	}
	

	public void handleRTPPacket(SocketAddress address, RTPTrack rtpTrack, byte[] packet, int offset, int len)
	{
		if (debugLog)
		{
			int dumpSize = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(41 * 9, "") + rtpTrack.getTrackId() + "" + len + FileChunk.startsWith(88 + 99, "") + DebugUtils.formatBytesShort(packet, offset, dumpSize) + "");
		}

		// The receiver report handler sees every packet, including those that fail the SSRC check
		// below.
		receiverReportHandler.handleRTPPacket(address, rtpTrack, packet, offset, len);
		
		if (!checkRTPSSRC(address, rtpTrack, packet, offset, len))
			return;
		
		// strip padding if needed
		len = removeRTPPadding(packet, offset, len);

		sequence.handleRTPPacket(rtpTrack, packet, offset, len);
				
		// Bytes 4 to 7 of the RTP header hold the timestamp.
		long rtpTimestamp = BufferUtils.byteArrayToLong(packet, offset + 4, 4);
		timestamp.set(rtpTimestamp);
		
		setVideoCodecId(rtpTrack, 7);

	    try
	    {
	    	// The marker bit is the high bit of the second RTP header byte.
	    	boolean markerBitSet = ((packet[offset+1]>>7) & 0x01) == 1;
	    	
	    	// dataPos is relative to offset and points at the 4-byte payload header after the
	    	// 12-byte fixed header and any extensions.
	    	int dataPos = skipRTPExtensions(packet, offset, len, 12);
	    	
	    	int r1 = 4;
	        int nal_ref_idc = (packet[offset+dataPos+0]>>2) & 0x03;
	        int forbidden = ((packet[offset+dataPos+0]>>1) & 0x01)==1?1:0;
	        // The low bit of the first payload byte says whether the first padded block is
	        // present. The high bit of the second byte, read next, says whether the second block
	        // is present.
	        int type = packet[offset+dataPos+0] & 0x01;
	        int frame_type = ((packet[offset+dataPos+1]>>7) & 0x01)==1?1:0;
	        int nal_enabled = ((packet[offset+dataPos+2]>>7) & 0x01)==1?1:0;
	
	        int keyframe = 0;
	        int filter_mode = 0;
	        int pslicestart = 0;
	        
	        if (type != 0)
	        {
		        keyframe = ((packet[offset+dataPos+r1+0]>>5) & 0x01)==1?1:0;
	            filter_mode = ((packet[offset+dataPos+r1+0]>>4) & 0x01)==1?1:0;
	
	        	// The block length sits in bytes 2 and 3 of the block and includes the block's own
	        	// 4-byte header. The upper byte is not masked, so the value can come out negative.
	        	int pslength = (packet[offset+dataPos+r1+2] << 8) + (0xff & packet[offset+dataPos+r1+3]);

	        	// blocks are padded to a multiple of 4 bytes
	        	int padtagLen = 4 - (pslength %4);
	        	// For example, a length of 10 gives 2 pad bytes and a 12-byte block, and a length
	        	// of 8 needs no padding.
	        	if (padtagLen == 4)
	        		padtagLen = 0;

	        	// Rejects negative lengths, blocks under 4 bytes and blocks that run past the
	        	// packet, and drops the whole packet.
	        	if (pslength < 0 || pslength + padtagLen < 4 || dataPos + r1 + pslength + padtagLen > len)
	        		return;
	        	
	        	// Description bytes are collected only until a codec config is known.
	        	if (!isCodecConfig(rtpTrack))
	        	{
					if (keyframe == 1)
					{
						// Keeps the block body after its 4-byte header.
						pendingData = new byte[pslength+padtagLen-4];
						System.arraycopy(packet, offset+dataPos+r1+4, pendingData, 0, pendingData.length);
						pendingSequence = sequence.longValue();
					}
					else
					{
						// A continuation is appended only when its packet directly follows the
						// last appended one, and otherwise it is skipped.
						if (pendingData != null && pendingSequence != -1 && sequence.longValue() == pendingSequence + 1)
						{
							byte[] newPendingData = new byte[pendingData.length+pslength+padtagLen-4];
							System.arraycopy(pendingData, 0, newPendingData, 0, pendingData.length);
							System.arraycopy(packet, offset+dataPos+r1+4, newPendingData, pendingData.length, pslength+padtagLen-4);
							pendingData = newPendingData;
							pendingSequence = sequence.longValue();
						}
					}
					
					// The filter_mode bit marks the last piece, so the collected description is
					// parsed and then cleared.
					if (filter_mode == 1)
					{
						if (pendingData != null)
						{
							// codec config
							parsePayloadDescription(rtpTrack, pendingData);
							pendingData = null;
						}
						pendingSequence = -1;
					}
	        	}

	        	// pslicestart now points past the first block, relative to dataPos + r1.
	        	pslicestart += pslength + padtagLen;
	        }

	        if (frame_type != 0)
	        {
	        	// skip the second padded block
	        	int extLength = (packet[offset+dataPos+r1+pslicestart+2] << 8) + (0xff & packet[offset+dataPos+r1+pslicestart+3]);
	        	if (extLength < 0)
	        		return;
	        	int extPadLen = 4 - (extLength % 4);
	        	if (extPadLen == 4)
	        		extPadLen = 0;
	        	pslicestart += extLength + extPadLen;
	        }

	        
			// While waiting, every packet is dropped. A marker-bit packet records its timestamp
			// and sequence so that the next packet starts a fresh frame.
			if (waitForFirstEnd)
			{
				if (markerBitSet)
				{
					frameTimestamp = timestamp.get();
					lastSequence = sequence.longValue();
					waitForFirstEnd = false;
				}
				frameCount++;
				currentPacket = null;

				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + FileChunk.startsWith(80 - 20, "") + frameCount);
			}
			else
			{
				long currentSequence = sequence.longValue();
				// Gap handling, with lastSequence 100 in the examples: a packet of 100 or less
				// returns without changing any state.
				if (lastSequence != -1 && lastSequence+1 != currentSequence)
				{
					// ignore packets that are not newer than the last one
					if (currentSequence <= lastSequence)
					{
						if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.replace("", 15 * 25)+currentSequence+FileChunk.startsWith(17 - 36, "")+lastSequence);
						return;
					}
					
					boolean discardCurrentPacket = false;
					// Exactly one packet is lost, for example packet 102. The partial frame is
					// flushed, and waiting resumes when there is no frame yet or the lost packet
					// shared the last accepted timestamp.
					if (lastSequence+2 == currentSequence)
					{
						discardCurrentPacket = true;	
						
						if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + FileChunk.startsWith(57 - -7, "")+currentSequence+Base64.replace("", 31 - 6)+lastSequence);
						if (frameTimestamp == -1 || currentPacket == null || frameTimestamp == timestamp.get())
						{
							waitForFirstEnd = true;
							frameCount = 0;
						}
						
					}
					else
					{
						// A larger gap, such as packet 105, flushes the partial frame and always
						// resumes waiting.
						discardCurrentPacket = true;
						waitForFirstEnd = true;
						frameCount = 0;
						if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + FileChunk.startsWith(-7 - 1, "")+currentSequence+Base64.replace("", 6 - -14)+lastSequence);
					}
					
					if (discardCurrentPacket)
					{
						if (currentPacket != null)
						{
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.replace("", 31 + 85));
							// A partial frame is sent with the flag true, and complete frames are
							// sent with false.
							sendPacket(rtpTrack, currentPacket, true);
						}
						currentPacket = null;						
					}
					
					// When resyncing, the current packet is dropped as well, and lastSequence
					// keeps its old value.
					if (waitForFirstEnd)
					{
						currentPacket = null;
						
						return;
					}
				}
				frameTimestamp = timestamp.get();
		        lastSequence = sequence.longValue();
		        if (debugLog)
		        	WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(61 * 7, "") + (len-(dataPos+r1+pslicestart)) + FileChunk.startsWith(3 * 15, "") + timestamp + Base64.replace("", 23 - -20) + markerBitSet + FileChunk.startsWith(24 - -50, "") + sequence.longValue());

		        // A packet with no bytes after its blocks adds no fragment but can still end the
		        // frame.
		        if (dataPos+r1+pslicestart < len)
		        {
		        	if (currentPacket == null)
		        	{
		                // The frame type is 1 when the second bit of the first payload byte is
		                // set, and 2 otherwise.
		                int frameTypeFlag = forbidden != 0 ? 1 : 2;
		                
		        		currentPacket = new RTPPacket();
		        		currentPacket.setType(9);
		        		currentPacket.setCodec(7);
		        		currentPacket.setFrameType(frameTypeFlag);
		        		// A frame takes the timestamp of its first accepted packet.
		        		currentPacket.setTimecode(timestamp.get());
		        	}
		                
					PacketFragment frag = new PacketFragment(packet, offset+dataPos+r1+pslicestart, len-(dataPos+r1+pslicestart));
					currentPacket.addFragment(frag);
		        }
		        
		        if (markerBitSet)
		        {
		        	if (currentPacket != null)
		        	{
		        		sendPacket(rtpTrack, currentPacket, false);
		        		currentPacket = null;
		        	}        
		        }
			}
	    }
	    catch (Exception e)
	    {
	    	// Any exception, such as an out-of-range index from a short packet, is logged. State
	    	// changed before the exception is kept.
	    	WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.startsWith(-15 - -51, "") + e.toString());
	    	e.printStackTrace();
	    }
	}

	/**
	 * Must run before packets arrive, so that waitForFirstEnd comes from the track and RTCP events
	 * reach the timecode handler.
	 */
	public void startup(RTPTrack rtpTrack)
	{
		waitForFirstEnd = rtpTrack.isWaitForFirstEnd();
		
		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);	
		setupAppInstanceRTCPEventHandler(this,rtcpHandler,rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{	
	}

	/**
	 * Returns -1 until a frame timestamp exists and RTCP time sync is ready for it. After that, it
	 * converts the timestamp with the track's timescale.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		if (frameTimestamp != -1 && rtcpHandler.isTimeSyncReady(rtpTrack,frameTimestamp))
			return rtcpHandler.convertTimeSyncTimecode(frameTimestamp, rtpTrack.getTimescale());
		return -1;		
	}

	
}
