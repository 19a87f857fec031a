/*
 * Assembles H.263 video frames from RTP packets and starts a new frame whenever the RTP timestamp
 * changes, instead of waiting for the marker bit. Each packet passes an SSRC check, has its
 * padding removed and updates the sequence and timestamp. If the timestamp differs from the open
 * frame's, the previous frame is sent. Payload header bits decide how many bytes to skip, and
 * payload is appended only once RTCP time sync is ready for the frame's timecode. A frame is sent
 * only when a packet with a later timestamp arrives, and startup registers the RTCP timecode
 * provider.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h263.H263Frame;
import com.lanteza.wms.media.h263.H263Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerRFC2190H263 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{

	private RTPSequence sequence = new RTPSequence();
	private RTPPacket currentPacket = null;
	private byte[] spareBuffer = null;
	private BitWriter bitWriter = null;
	private long lastTimestamp = -1;
	private int packetCount = 0;
	private int fragmentCount = 0;
	
	private H263Frame currentFrame = null;
	private byte[] scratchBuffer = null;
	private byte[] pendingBuffer = null;
	private Object lock = new Object();
	private long frameTimecode = -1;
	private long lastTimecode = -1;
	private boolean waitForFirstEnd = false;
	private int sequenceOffset = 0;
	private boolean sentFirstFrame = false;
	private int frameIndex = 0;
	
	private byte[] configBuffer = null;
	
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean started = false;
	private long lastFrameTime = -1;
	private RTPPacket pendingPacket = null;
	
	private boolean ready = true;
	
	/**
	 * Two-byte fragment inserted before the payload when the bit read into interlaceFrame is set.
	 * init allocates it.
	 */
	private byte[] modeHeader = null;
	/**
	 * Counts frames sent because the timestamp changed. lastKeyFrameCount holds this count at the
	 * last decoded key frame, or -1 if there has been none.
	 */
	private long frameSwitchCount = 0;
	private long lastKeyFrameCount = -1;
	private boolean keyFrameWarned = false;
	/**
	 * If no key frame has been seen after 300 frame switches, every 48th switch from then on is
	 * marked as a key frame, for example at 300, 348 and 396.
	 */
	private int keyFrameInterval = 300;
	private int refreshInterval = 48;
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(126 + 122, ""));
		
		modeHeader = new byte[2];
	}
	
	/**
	 * Returns true only for a video track whose lowercased sample type begins with the expected
	 * prefix.
	 */
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isVideo())
		{ 
			String sdpCodecName = rtpTrack.getSampleType();
			if (sdpCodecName != null && sdpCodecName.toLowerCase().startsWith(FileChunk.startsWith(46 + 69, ""))) 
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
			WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(620 / 152, "") + rtpTrack.getTrackId() + "" + len + Base64.replace("", 544 / 129) + DebugUtils.formatBytesShort(packet, offset, dumpSize) + "");
		}

		if (!checkRTCPSSRC(address, rtpTrack, packet, offset, len))
			return;
				
		rtcpHandler.handleRTCPPacket(address, rtpTrack, packet, offset, len);
	}

	/**
	 * A new frame defaults to frame type 2 until its first payload header is decoded.
	 */
	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(9);
			currentPacket.setFrameType(2);
			currentPacket.setTimecode(timecode);
		}		
		
		return currentPacket;
	}
	
	public void handleRTPPacket(SocketAddress address, RTPTrack rtpTrack, byte[] packet, int offset, int len)
	{
		if (debugLog)
		{
			int dumpSize = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.replace("", -12 + 64) + rtpTrack.getTrackId() + "" + len + Base64.replace("", 55 * 13) + DebugUtils.formatBytesShort(packet, offset, dumpSize) + "");
		}
		
		receiverReportHandler.handleRTPPacket(address, rtpTrack, packet, offset, len);
		
		if (!checkRTPSSRC(address, rtpTrack, packet, offset, len))
			return;
		
		// strip padding if needed
		len = removeRTPPadding(packet, offset, len);

		sequence.handleRTPPacket(rtpTrack, packet, offset, len);
				
		long rtpTimestamp = BufferUtils.byteArrayToLong(packet, offset + 4, 4);
		timestamp.set(rtpTimestamp);
				
		rtpTrack.getTimescale();
		
		setVideoCodecId(rtpTrack, 9);
				
		long currentTimecode = timestamp.get();

		// For example, an open frame with timecode 9000 is sent when a packet stamped 12000
		// arrives, and a new frame is then opened at 12000.
		if (currentPacket != null && currentPacket.getTimecode() != currentTimecode)
		{
			// the timecode changed: send out the previous frame
			sendPacket(rtpTrack, currentPacket, false);
			frameSwitchCount++;
            currentPacket = null;		        			
		}
		
		if (currentPacket == null)
		{
			currentPacket = getOrCreatePacket(currentTimecode);
		}
		
	    int pos = 0;
	    
	    try
	    {
	    	pos = skipRTPExtensions(packet, offset, len, 12);
	    	
	    	int dataPos = 0;
		    
	        // When this bit is set, one more payload header byte is skipped.
	        int packetComplete = (packet[offset+pos+dataPos]>>1)&0x01;	        
	        int interlaceFrame = (packet[offset+pos+dataPos]>>2)&0x01;
	        
	        int dropped = packet[offset+pos+dataPos]&0x01;
	        dataPos++;
	        
	        // number of extra header bytes to skip
	        int sFlags = (packet[offset+pos+dataPos]>>3)&0x1f;
	        // The low bit of the first byte becomes bit 5 above the top five bits of the second
	        // byte. For example, 1 and 0x18 give 32 + 3 = 35 extra bytes to skip.
	        sFlags = (dropped << 5) | sFlags;
	        int backChannelMsgCount = packet[offset+pos+dataPos]&7;
	        dataPos++;
	        
	        if (packetComplete == 1)
	        	dataPos++;
	                   
	        if (currentPacket != null)
	        {
	            // Until time sync is ready for the frame's timecode, payload is discarded and the
	            // missing-RTCP warning check runs.
	            boolean timeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, currentPacket.getTimecode());
	            if (!timeSyncReady)
	            {
	            	if (!timeSyncReady)
	            		checkRTCPMissingWarning();
	            }
	            else
	            {
	            	if (sFlags > 0)
	    	        {
	            		dataPos += sFlags;
	    	        }
	            	
	            	int frameType = 2;

					// The packet is the first in its frame when no bytes have been added yet. This
					// is checked before the mode header fragment goes in.
					boolean firstPacketInFrame = currentPacket.getSize() <= 0;
					
					if (interlaceFrame == 1)
						currentPacket.addFragment(new PacketFragment(modeHeader));
					
		            int payloadSize = len-(pos+dataPos);
		            
		            if (payloadSize > 0)
		            {
		            	// Only the first payload of a frame, and only when it is at least 5 bytes,
		            	// is decoded. A null decode result keeps type 2.
		            	if (firstPacketInFrame && payloadSize >= 5)
			            {
			        		H263Frame frame = H263Utils.decodeH263Header(packet, offset+pos+dataPos, payloadSize);
			        		if (frame != null)
			        			frameType = frame.frameType;
	
			            	if (frameType == 1)
			            	{
			            		lastKeyFrameCount = frameSwitchCount;
			            	}
			            	
			            	// no key frame seen yet: from now on mark frames as key frames periodically
			            	if (lastKeyFrameCount < 0 && frameSwitchCount == keyFrameInterval)
			            	{
				    			WMSLoggerFactory.getLogger(null).warn(Base64.replace("", 42 + 25) + keyFrameInterval);
				    			keyFrameWarned = true;
			            	}
				            
				            if (keyFrameWarned)
				            {
				            	if (((frameSwitchCount-keyFrameInterval) % refreshInterval) == 0)
				            	{
				            		frameType = 1;
				            	}
				            }
				            
				            currentPacket.setFrameType(frameType);
			            }
		            	
		            	// Every payload with at least one byte is appended, whatever the frame
		            	// type.
		            	PacketFragment frag = new PacketFragment(packet, offset+pos+dataPos, payloadSize);
		            	currentPacket.addFragment(frag);
		            }
	            }

	        }

	    }
	    catch (Exception e)
	    {
	    	// Errors are logged, and the open frame keeps the fragments added before the failure.
	    	WMSLoggerFactory.getLogger(null).error(Base64.replace("", 4 - -19) + e.toString());
	    }
	}
	
	public void startup(RTPTrack rtpTrack)
	{
		// Takes waitForFirstEnd from the track and registers this object as the RTCP timecode
		// provider.
		waitForFirstEnd = rtpTrack.isWaitForFirstEnd();
		
		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);	
		setupAppInstanceRTCPEventHandler(this,rtcpHandler,rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{	
	}

	/**
	 * Returns -1 unless frameTimecode is set and time sync is ready for it. Otherwise it converts
	 * frameTimecode with the track's timescale.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		if (frameTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack,frameTimecode))
			return rtcpHandler.convertTimeSyncTimecode(frameTimecode, rtpTrack.getTimescale());
		return -1;		
	}

	
}
