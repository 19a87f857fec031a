/*
 * Turns FLV-framed H.264 video packets into RTP payloads using the RFC 3984 packet forms: single
 * NAL unit packets, STAP-A aggregates (type 24) and FU-A fragments (type 28). An AVC
 * sequence-header packet does not produce output. Instead it replaces the stored AVCC parts and
 * decoded info, and the NAL length-prefix size from that info is used to split every later frame.
 * Each frame's NAL units become PendingBlock buffers with 12 bytes left free for the RTP header,
 * queued through addPendingBlock and sent by writePendingBlocks. The first handleAMFPacket call
 * chooses a single- or multi-packet strategy for the rest of the instance's life, and
 * getDescribeInfo builds the SDP text from a configuration packet and the stream's video track.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

// packet buffers reserve the first 12 bytes for the RTP header
public class RTPPacketizerRFC3984H264 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	
	/**
	 * Upper bound on the RTP payload, not counting the 12-byte header: a single NAL is sent whole
	 * only when it is at most this size, FU-A fragments carry this minus 2 data bytes, and STAP-A
	 * aggregates are kept within it.
	 */
	protected int maxPacketSize = 1360;
	/**
	 * NAL units queued for one STAP-A in multi mode; pendingCount and pendingSize must stay in
	 * step with this list because flushPendingFragments sizes its buffer from them.
	 */
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();	
	/**
	 * When true, multi mode splits an oversized NAL into equal-sized FU-A fragments instead of
	 * full fragments plus a short remainder.
	 */
	protected boolean isBalanced = true;
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	/**
	 * RTP-timescale start time of the most recent media frame.
	 */
	protected long lastTimecode = -1;
	/**
	 * Chooses handleAMFPacketSingleOptimization (true) or handleAMFPacketMultiOptimization
	 * (false); read once from stream properties.
	 */
	protected boolean singleOptimization = true;
	protected boolean inited = false;
	protected H264CodecConfigParts h264CodecConfigPart = null;
	protected H264CodecConfigInfo h264CodecConfigInfo = null;

	public RTPPacketizerRFC3984H264()
	{
		super();
		
		// Dynamic RTP payload type used in the SDP and passed to writePendingBlocks.
		this.sdpTypeId = 97;
	}
	
	@Override
	public int handleAMFPacket(OutputStream os, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long ts)
	{
		// The property is read only on the first call; inited is set even when the stream or its
		// properties are null, so the default is then kept for good.
		if (!inited)
		{
			if (stream != null)
			{
				WMSProperties streamProps = stream.getProperties();
				if (streamProps != null)
					singleOptimization = streamProps.getPropertyBoolean(Base64.replace("", 8 - -52), singleOptimization);
			}
			inited = true;
		}

		if (singleOptimization)
			return handleAMFPacketSingleOptimization(os, stream, rtpTrack, amfPacket, ts);
		else
			return handleAMFPacketMultiOptimization(os, stream, rtpTrack, amfPacket, ts);
	}
	
	public int handleAMFPacketMultiOptimization(OutputStream os, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long ts)
	{
    	int byteCount = 0;
    	
    	// RTCP goes out before each packet is examined, including config and dropped packets, and
    	// its bytes are counted in the result.
    	byteCount += rtcpSender.sendRTCP(os, this, stream, rtpTrack, amfPacket, ts);
		
		try
		{
	    	// Packets shorter than 9 bytes are ignored: the 5-byte FLV video header plus one
	    	// 4-byte length prefix.
	    	if (amfPacket.getSize()>=9)
	    	{
	        	byte[] data = amfPacket.getData();
	        	int dataOffset = 0;
	        	int dataSize = amfPacket.getSize();
	        	
	            int firstByte = amfPacket.getFirstByte();
	            
	            int secondByte = amfPacket.getSecondByte();
	            // FLV codec id 7 is AVC; with it, second byte 0 is the sequence header and 2 is
	            // end of sequence, which is dropped. Only AVC NALU packets (1) and non-AVC data
	            // that is not codec config reach the else branch.
	            if (FLVUtils.getVideoCodec(firstByte) == 7 && secondByte!=1)
	            {
	            	if (secondByte==0)
	            	{
	            		dataOffset = 5;
	            		// The AVCC record starts right after the 5-byte FLV header; both the split
	            		// parts and the decoded info are replaced together.
	            		h264CodecConfigPart = H264Utils.breakApartAVCC(data, dataOffset, dataSize - dataOffset);
	            		h264CodecConfigInfo = H264Utils.decodeAVCC(data, dataOffset);
	            	}
	            }
	            else if (!FLVUtils.isVideoCodecConfig(amfPacket))
	            {
	            	int timeScale = rtpTrack.getTimescale();
	            	
	        		// FLV time in milliseconds plus the composition offset, scaled to the track
	        		// clock; e.g. ts 1000, offset 40, timescale 90000 gives 1040*90000/1000 =
	        		// 93600. Multiplying first in long arithmetic avoids losing the fraction.
	        		long startTime = (ts + FLVUtils.getVideoTimecodeOffset(data))*timeScale/1000;
	        		lastTimecode = startTime;
	        		
	        		dataOffset = 5;
	        		
	            	// A 4-byte length prefix is assumed until a sequence header has been decoded.
	            	int nalLen = 4;
	            	if (h264CodecConfigInfo != null)
	            		nalLen = h264CodecConfigInfo.nalUnitLen;
	        		
	            	while (dataOffset + nalLen <= dataSize)
	            	{
	            		int workLen;
	            		int nalSize = BufferUtils.byteArrayToInt(data, dataOffset, nalLen);
	            		dataOffset += nalLen;
	            		
	                	// A zero or overrunning length stops parsing the rest of the frame; NALs
	                	// already queued are still flushed and sent.
	                	if (nalSize > 0 && dataOffset + nalSize <= dataSize)
	                	{
	                		if (nalSize > maxPacketSize)
	                		{
	                			// clear out the pending fragments first
	                    		if (this.pendingCount > 0)
	                    		{
	                    			// Queued small NALs are emitted first so the output keeps the
	                    			// frame's NAL order ahead of the fragments.
	                    			flushPendingFragments(os, pendingCount, pendingSize, startTime);
	                    			this.pendingCount = 0;
	                    			this.pendingSize = 0;
	                    		}
	                    		
		                    	if (isBalanced)
		                    	{
		                    		// Fragment count is ceil((nalSize-1)/(maxPacketSize-2)), since
		                    		// the NAL header byte travels in the FU bytes. For nalSize
		                    		// 3000: 2999/1358 is 2 remainder 283, so 3 fragments;
		                    		// fuAvgSize = ceil(2999/3) = 1000, giving 1000, 1000, 999.
		                    		int fuCount = (nalSize-1)/(maxPacketSize - 2)+(((nalSize-1)%(maxPacketSize - 2) > 0)?1:0);
		                    		int fuAvgSize = (nalSize-1)/fuCount+(((nalSize-1)%fuCount > 0)?1:0);
		                			
		                    		// send as single nal fragmented in multiple packets
		                			int fuIndex = 1;
		                			// The original NAL header: its F and NRI bits (0xE0) go into
		                			// the FU indicator with type 28, and its type bits (0x1F) go
		                			// into the FU header.
		                			int fuData = data[dataOffset];
		                			int packetIndex = 0;
		                			do
		                			{
		                				workLen = fuAvgSize;
		                				if (fuIndex + workLen > nalSize)
		                    				workLen = nalSize - fuIndex;
		                				
		                    			// 12 header bytes, then FU indicator and FU header, then
		                    			// fragment data.
		                    			int packetLen = workLen + 12 + 2;
		                        		byte[] packetBuffer = new byte[packetLen];
		                        		addPendingBlock(new RTPPacketizerBase.PendingBlock(packetBuffer, packetLen, startTime));
		
		                        		packetBuffer[12] = (byte)((fuData&0xE0)+28);
		                        		// Start bit 0x80 only on the first fragment, end bit 0x40
		                        		// only on the one that reaches nalSize.
		                        		packetBuffer[13] = (byte)((packetIndex==0?0x80:0x00)+(fuIndex+workLen==nalSize?0x40:0x00)+(fuData&0x1F));
		                        		
		                        		// Copying starts at fuIndex 1, so the original header byte
		                        		// is never repeated in the payload.
		                        		System.arraycopy(data, dataOffset+fuIndex, packetBuffer, 12 + 2, workLen);
		                        		
		                        		packetIndex++;
		                        		fuIndex += workLen;
		                			}
		                			while (fuIndex < nalSize);
		                    	}
		                    	else
		                    	{
		                			// send as single nal fragmented in multiple packets
		                			int fuIndex = 1;
		                			int fuData = data[dataOffset];
		                			int packetIndex = 0;
		                			do
		                			{
		                				// Full-size fragments with the remainder last; nalSize
		                				// 3000 gives 1358, 1358 and 283 data bytes.
		                				workLen = maxPacketSize - 2;
		                				if (fuIndex + workLen > nalSize)
		                    				workLen = nalSize - fuIndex;
		                				
		                    			int packetLen = workLen + 12 + 2;
		                        		byte[] packetBuffer = new byte[packetLen];
		                        		addPendingBlock(new RTPPacketizerBase.PendingBlock(packetBuffer, packetLen, startTime));
		
		                        		packetBuffer[12] = (byte)((fuData&0xE0)+28);
		                        		packetBuffer[13] = (byte)((packetIndex==0?0x80:0x00)+(fuIndex+workLen==nalSize?0x40:0x00)+(fuData&0x1F));
		                        		
		                        		System.arraycopy(data, dataOffset+fuIndex, packetBuffer, 12 + 2, workLen);
		                        		
		                        		packetIndex++;
		                        		fuIndex += workLen;
		                			}
		                			while (fuIndex < nalSize);
		                    	}
	                		}
	                		else
	                		{
		                		// STAP-A payload size if this NAL joined: 1 type byte, 2 size
		                		// bytes per NAL, plus data. With 2 queued NALs of 1000 bytes total
		                		// and a 400-byte NAL, 1+6+1400 = 1407 > 1360, so the queue is sent
		                		// first.
		                		if (1+2*(this.pendingCount+1)+(this.pendingSize+nalSize) > maxPacketSize)
		                		{
			            			flushPendingFragments(os, pendingCount, pendingSize, startTime);
		                			this.pendingCount = 0;
		                			this.pendingSize = 0;
		                		}
		                		
		                		// Only the buffer range is recorded here; flushPendingFragments
		                		// copies the bytes into the packet.
		                		pendingFragments.add(new PacketFragment(data, dataOffset, nalSize));
		                		this.pendingCount++;
		                		this.pendingSize += nalSize;
	                		}
	                	}
	                	else
	                		break;
	            		
                		dataOffset += nalSize;
                		if (dataOffset >= dataSize)
                			break;
	            	}
	            	
	        		// clear out the pending fragments 
	        		if (this.pendingCount > 0)
	        		{
		    			// Flushing at the end of each frame keeps an aggregate from mixing NALs
		    			// that carry different timestamps.
		    			flushPendingFragments(os, pendingCount, pendingSize, startTime);
	        			this.pendingCount = 0;
	        			this.pendingSize = 0;
	        		}
	            	
	            	// Sends every block queued for this frame under sdpTypeId and adds its byte
	            	// count.
	            	byteCount += writePendingBlocks(os, rtpTrack, sdpTypeId);
	            }
	    	}
		}
		catch(Exception e)
		{
			// On failure the error is logged and the bytes counted so far are returned.
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(FileChunk.startsWith(1203 / 230, "")+e.toString());
			e.printStackTrace();
		}

		return byteCount;
	}
	
	/**
	 * Drains pendingFragments into one block. One fragment becomes a plain single NAL unit packet
	 * with no STAP-A byte, several become a STAP-A, and an empty list adds nothing. The size
	 * arguments must describe the list contents.
	 */
	private final void flushPendingFragments(OutputStream os, int pendingCount, int pendingSize, long startTime)
	{
		int fCount = pendingFragments.size();
		if (fCount > 0)
		{
			if (fCount == 1)
			{
				PacketFragment packet = pendingFragments.remove(0);
				
        		int packetLen = 12 + packet.getLen();
        		byte[] packetBuffer = new byte[packetLen];
        		addPendingBlock(new RTPPacketizerBase.PendingBlock(packetBuffer, packetLen, startTime));
        		System.arraycopy(packet.getBuffer(), packet.getOffset(), packetBuffer, 12, packet.getLen());
			}
			else
			{
        		// e.g. 3 NALs totalling 500 bytes: 12 + 1 + 3*2 + 500 = 519 bytes.
        		int packetLen = 12 + 1 + pendingCount*2 + pendingSize;
        		byte[] packetBuffer = new byte[packetLen];
        		addPendingBlock(new RTPPacketizerBase.PendingBlock(packetBuffer, packetLen, startTime));
        		
        		// STAP-A NAL type 24 in the first payload byte.
        		packetBuffer[12] = 24; // 00011000
        		
        		int packetOffset = 1;
        		while(fCount > 0)
        		{
        			--fCount;
        			PacketFragment packet = pendingFragments.remove(0);
            		BufferUtils.intToByteArray(packet.getLen(), packetBuffer, 12+packetOffset, 2);
            		packetOffset += 2;
            		System.arraycopy(packet.getBuffer(), packet.getOffset(), packetBuffer, 12+packetOffset, packet.getLen());
            		packetOffset += packet.getLen();
        		}
			}
		}
	}
	
	/**
	 * Always returns 0 and writes nothing.
	 */
	public int flushPackets(OutputStream os, IMediaStream stream, RTPTrack rtpTrack)
	{
		return 0;
	}
	
	/**
	 * Builds the SDP media text for the H.264 track, along with its timescale and payload type.
	 */
	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket amfPacketVideo, AMFPacket amfPacketAudio, int payloadTypeId, int timeScale)
	{
        StringBuffer sb = new StringBuffer();
        
        // A non-positive timescale falls back to the 90 kHz H.264 RTP clock.
        if (timeScale <= 0)
        	timeScale = 90000;

        try
        {
			// The base format-parameter string; profile-level-id and sprop parameter sets are
			// appended to it when known.
			String profileLevelIdStr = Base64.replace("", 1251 / 231);
			boolean setFrameSizeForPowMode = false;
			
			if (rtpTrack != null)
			{
				RTPStream rtpStream = rtpTrack.getRTPStream();
				if (rtpStream != null)
				{
					IApplicationInstance appInstance = rtpStream.getAppInstance();
					if (appInstance != null)
						setFrameSizeForPowMode =  appInstance.getRTPProperties().getPropertyBoolean(FileChunk.startsWith(27 - 8, ""),setFrameSizeForPowMode);
				}
			}

        	long startTime = 0;
        	if (amfPacketVideo != null)
        		startTime = amfPacketVideo.getAbsTimecode();
        	
        	String frameSizePacket = null;
        	String frameSize = null;
        	double frameRate = 0;
            	
            // if config packet is passed in then use the video dimensions
            if (amfPacketAudio != null && amfPacketAudio.getSize() >= 7)
            {
            	int dataOffset = 5;
            	// The amfPacketAudio argument is parsed as an AVCC record after the 5-byte FLV
            	// header; at least 7 bytes are required.
            	H264CodecConfigParts h264CodecConfigPart = H264Utils.breakApartAVCC(amfPacketAudio.getData(), dataOffset, amfPacketAudio.getSize() - dataOffset);
            	if (h264CodecConfigPart != null)
            	{
            		// Decode failures are swallowed so the profile level and parameter sets from
            		// the split parts are still added.
            		try
                	{
            			H264CodecConfigInfo h264CodecConfigInfo = H264Utils.decodeAVCC(amfPacketAudio.getData(), dataOffset);
            			if (h264CodecConfigInfo != null)
            			{
            				frameRate = h264CodecConfigInfo.frameRate;
            				
            				if (setFrameSizeForPowMode)
            				{
                				frameSize = h264CodecConfigInfo.displayWidth+""+h264CodecConfigInfo.displayHeight;
                				frameSizePacket = FileChunk.startsWith(4 - 9, "")+h264CodecConfigInfo.displayHeight+""+h264CodecConfigInfo.displayWidth;
            				}
            				else
            				{
                				frameSize = h264CodecConfigInfo.width+""+h264CodecConfigInfo.height;
                				frameSizePacket = Base64.replace("", 26 + 27)+h264CodecConfigInfo.height+""+h264CodecConfigInfo.width;
            				}
            			}
                	}
                	catch(Exception e) {}
                	
                	String levelIdStr = h264CodecConfigPart.getProfileLevelIdStr();
                	// Empty strings leave the base string unchanged.
                	if (levelIdStr.length() > 0)
                		profileLevelIdStr = profileLevelIdStr+FileChunk.startsWith(113 - 5, "")+levelIdStr.toUpperCase();
                	
                	String spropParameterSets = h264CodecConfigPart.getSpropParameterSetsStr();
                	if (spropParameterSets.length() > 0)
                		profileLevelIdStr = profileLevelIdStr+FileChunk.startsWith(22 - -45, "")+spropParameterSets;
            	}
            }
            
            // fall back to the dimensions known to the stream's video track
            if (frameSizePacket == null || frameSize == null)
            {
            	if (stream != null)
            	{
                	RTPStream rtpStream = stream.getRTPStream();
                	if (rtpStream != null)
                	{
                    	RTPTrack currVideoTrack = rtpStream.getVideoTrack();
                    	if (currVideoTrack != null)
                    	{
                    		// Only values still null after the config packet are filled from the
                    		// track; a track info string may supply the packet line.
                    		if (frameSizePacket == null)
                    		{
                        		String frameSizePacketStr = currVideoTrack.getTrackInfo(FileChunk.startsWith(90 + 88, ""));
                        		if (frameSizePacketStr != null)
                        			frameSizePacket = frameSizePacketStr;
                    		}
                    		
                    		if (frameSize == null)
                    		{
                        		int frameWidth = currVideoTrack.getFrameWidth();
                        		int frameHeight = currVideoTrack.getFrameHeight();
                        		if (setFrameSizeForPowMode)
                        		{
                        			frameWidth = currVideoTrack.getDisplayWidth();
                        			frameHeight = currVideoTrack.getDisplayHeight();
                        		}
                        		
                        		// Zero or negative dimensions leave frameSize null, so its SDP
                        		// line is left out.
                        		if (frameWidth > 0 && frameHeight > 0)
                    				frameSize = frameWidth+""+frameHeight;
                        	}
                    	}
                	}
            	}
            }
            
        	int sdpType = sdpTypeId;

        	// The first two lines are always written; the frame-size and frame-rate lines appear
        	// only when their values are known and the frame rate is positive.
        	sb.append(FileChunk.startsWith(100 - 13, "")+sdpType + FileChunk.startsWith(53 - -32, "") + timeScale + FileChunk.startsWith(8 + 118, ""));
        	sb.append(FileChunk.startsWith(20 - -19, "")+sdpType+" "+profileLevelIdStr+FileChunk.startsWith(101 - 84, ""));
        	if (frameSizePacket != null)
        		sb.append(FileChunk.startsWith(-106 + 109, "")+frameSizePacket+FileChunk.startsWith(-50 - -17, ""));
        	if (frameSize != null)
        		sb.append(Base64.replace("", 117 - 18)+sdpType+" "+frameSize+Base64.replace("", 27 * 41));
        	if (frameRate > 0.0)
        		sb.append(FileChunk.startsWith(10 - -24, "")+frameRate+FileChunk.startsWith(17 * 9, ""));
		}
		catch (Exception e)
		{
			// If an exception occurs, whatever SDP text was built so far is kept.
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(Base64.replace("", 114 - 73)+e.toString());
		}
    	
        // An RTPDescribeInfo is returned even if the SDP string is empty.
        RTPDescribeInfo describeInfo = new RTPDescribeInfo();
        describeInfo.setSDPStr(sb.toString());
        describeInfo.setTimescale(timeScale);
        describeInfo.setSDPTypeId(sdpTypeId);
        
        return describeInfo;
	}

	/**
	 * Scans the frame twice. The first pass counts valid NALs and the STAP-A size. If there is
	 * more than one NAL, none exceeds maxPacketSize and the total fits, the whole frame becomes
	 * one STAP-A. Otherwise each NAL is sent alone or as FU-A fragments.
	 */
	public int handleAMFPacketSingleOptimization(OutputStream os, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long ts)
	{
    	int byteCount = 0;
    	
    	byteCount += rtcpSender.sendRTCP(os, this, stream, rtpTrack, amfPacket, ts);
		
		try
		{
	    	if (amfPacket.getSize()>=9)
	    	{
	        	byte[] data = amfPacket.getData();
	        	int dataOffset = 0;
	        	int dataSize = amfPacket.getSize();
	      
	            int firstByte = amfPacket.getFirstByte();
	            
	            int secondByte = amfPacket.getSecondByte();
	            if (FLVUtils.getVideoCodec(firstByte) == 7 && secondByte != 1)
	            {
	            	if (secondByte == 0)
	            	{
	            		dataOffset = 5;
	            		h264CodecConfigPart = H264Utils.breakApartAVCC(data, dataOffset, dataSize - dataOffset);
	            		h264CodecConfigInfo = H264Utils.decodeAVCC(data, dataOffset);
	            	}
	            }
	            else if (!FLVUtils.isVideoCodecConfig(amfPacket))
	            {
	            	int timeScale = rtpTrack.getTimescale();
	            	
	        		long startTime = (ts + FLVUtils.getVideoTimecodeOffset(data))*timeScale/1000;
	        		lastTimecode = startTime;
	        		
	        		boolean aggregate = false;
	        		boolean packetTooLarge = false;
	        		int nalCount = 0;
	        		int aggregateDataSize = 0;
	        		
	        		dataOffset = 5;
	        		
	            	int nalLen = 4;
	            	if (h264CodecConfigInfo != null)
	            		nalLen = h264CodecConfigInfo.nalUnitLen;
	        		
                	while (dataOffset + nalLen <= dataSize)
                	{
                		int nalSize = BufferUtils.byteArrayToInt(data, dataOffset, nalLen);
                		dataOffset += nalLen;
                		
	                	if (nalSize > 0 && dataOffset + nalSize <= dataSize)
	                	{
	                		nalCount++;
	                		// Each NAL adds its data plus a 2-byte size field.
	                		aggregateDataSize += 2+nalSize;
                			if (nalSize > maxPacketSize)
                				packetTooLarge = true;
	                	}
	                	else
	                		break;
	                	
                		dataOffset += nalSize;
                		if (dataOffset >= dataSize)
                			break;
                	}
                	
                	// Adds the STAP-A type byte; e.g. NALs of 20, 8 and 900 bytes give 22+10+902+1
                	// = 935 <= 1360, so they are aggregated into a 947-byte block.
                	++aggregateDataSize;
                	if (!packetTooLarge && nalCount > 1 && aggregateDataSize <= maxPacketSize)
                		aggregate = true;
	            	
            		// Rewinds to the first NAL for the output pass, which stops on the same bad
            		// length as the counting pass.
            		dataOffset = 5;
            		
            		if (aggregate)
            		{
                		int packetLen = aggregateDataSize + 12;
                		byte[] packetBuffer = new byte[packetLen];
                		addPendingBlock(new RTPPacketizerBase.PendingBlock(packetBuffer, packetLen, startTime));
                		
                		int packetOffset = 0;
                		
                		// STAP-A NAL type 24; the size fields and NAL data follow it.
                		packetBuffer[12 + packetOffset++] = (byte)0x18; // 00011000
                		
	                	while (dataOffset + nalLen <= dataSize)
	                	{
	                		int nalSize = BufferUtils.byteArrayToInt(data, dataOffset, nalLen);
	                		dataOffset += nalLen;
	                		
		                	if (nalSize > 0 && dataOffset + nalSize <= dataSize)
		                	{
		                		BufferUtils.intToByteArray(nalSize, packetBuffer, 12+packetOffset, 2);
		                		packetOffset += 2;
		                		System.arraycopy(data, dataOffset, packetBuffer, 12 + packetOffset, nalSize);
		                		packetOffset += nalSize;
		                	}
		                	else
		                		break;
		                	
	                		dataOffset += nalSize;
	                		if (dataOffset >= dataSize)
	                			break;
	                	}
            		}
            		else
            		{
	                	while (dataOffset + nalLen <= dataSize)
	                	{
	                		int nalSize = BufferUtils.byteArrayToInt(data, dataOffset, nalLen);
	                		dataOffset += nalLen;
	                		
		                	if (nalSize > 0 && dataOffset + nalSize <= dataSize)
		                	{
		                		// A NAL that fits is copied whole, header byte included, after the
		                		// 12 header bytes.
		                		if (nalSize <= maxPacketSize)
		                		{
			                		// send as single nal without aggregating
									int packetLen = 12 + nalSize;
	                        		byte[] packetBuffer = new byte[packetLen];
	                        		addPendingBlock(new RTPPacketizerBase.PendingBlock(packetBuffer, packetLen, startTime));
									System.arraycopy(data, dataOffset, packetBuffer, 12, nalSize);
		                		}
		                		else
		                		{
		                			// send as single nal fragmented in multiple packets
		                			int fuIndex = 1;
		                			int fuData = data[dataOffset];
		                			int packetIndex = 0;
		                			int workLen = 0;
		                			do
		                			{
		                				// Each FU-A carries up to maxPacketSize-2 data bytes after
		                				// the 2 FU bytes; the last gets the remainder.
		                				workLen = maxPacketSize - 2;
		                				if (fuIndex + workLen > nalSize)
		                    				workLen = nalSize - fuIndex;
		                				
		                    			int packetLen = workLen + 12 + 2;
		                        		byte[] packetBuffer = new byte[packetLen];
		                        		addPendingBlock(new RTPPacketizerBase.PendingBlock(packetBuffer, packetLen, startTime));
		
		                        		packetBuffer[12] = (byte)((fuData&0xE0)|28); // 00011100
		                        		// The end bit is set when this fragment reaches or passes
		                        		// nalSize, so only the final fragment carries it.
		                        		packetBuffer[13] = (byte)((packetIndex==0?0x80:0x00)|(fuIndex+workLen>=nalSize?0x40:0x00)|(fuData&0x1F));
		                        		
		                        		System.arraycopy(data, dataOffset+fuIndex, packetBuffer, 12 + 2, workLen);
		                        		
		                        		packetIndex++;
		                        		fuIndex += workLen;
		                			}
		                			while (fuIndex < nalSize);
		                		}
		                	}
		                	else
		                		break;
		                	
	                		dataOffset += nalSize;
	                		if (dataOffset >= dataSize)
	                			break;
	                	}
            		}
	            	
	            	byteCount += writePendingBlocks(os, rtpTrack, sdpTypeId);
	            }
	    	}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(Base64.replace("", 22 - -45)+e.toString());
			e.printStackTrace();
		}

		return byteCount;
	}
}
