/*
 * Reassembles frames from the RTP packets of a video track with a matching sample type. Each
 * in-order packet skips its first payload byte and appends the rest to a lazily created RTPPacket;
 * the RTP marker bit closes the frame and passes it to the base class's sendPacket. lastSequence
 * and outOfOrderCount track sequence gaps. A forward gap, or more than 30 consecutive out-of-order
 * packets, discards the partial frame and enters a resync state that drops packets up to and
 * including the next marker packet.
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
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerVP8 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider {

	public static final int FLAGS_ISFIRST = 0x80;
	public static final int FLAGS_ISLAST = 0x40;
	public static final int FLAGS_ISKEY = 0x01;

	private RTPSequence sequence = new RTPSequence();
	private RTPPacket packet = null;
	
	private byte[] configBuffer = null;
    private byte[] frameBuffer = null;
    private Object lock = new Object();
	private long timecode = -1;

	private long lastSequence = -1;
	private boolean waitingForResync = false;
	private int frameCount = 0;
	private boolean keyFrameSeen = false;
	private int pendingCount = 0;
	private byte pendingBuffer[] = null;
	
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean initialized = false;
	private long lastTimecode = -1;
	private long lastAdjTimecode = -1;
	
	private RTPPacket pendingPacket = null;

	private int outOfOrderCount = 0;
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item) {
		super.init(rtpContext, item);
		if(debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.replace("", 6 - 47));
	}
	
	public boolean canHandle(RTPTrack rtpTrack) {
		if(rtpTrack.isVideo())
		{
			String sampleType = rtpTrack.getSampleType();
			if(sampleType!=null)
			{
				if(sampleType.toLowerCase().startsWith(FileChunk.startsWith(113 + 82, "")))
					return true;
			}			
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress senderAddress, RTPTrack rtpTrack,
			byte[] data, int offset, int size) {
		if(debugLog)
		{
			int logSize = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(70 + 112, "") + rtpTrack.getTrackId() + "" + size
					+ Base64.replace("", 99 + 92) + DebugUtils.formatBytesShort(data, offset, logSize)
					+ "");
		}
		if(!checkRTCPSSRC(senderAddress, rtpTrack, data, offset, size))
			return;
		rtcpHandler.handleRTCPPacket(senderAddress, rtpTrack, data, offset, size);
	}

	/**
	 * Creates the frame on its first fragment with type 9, codec 8 and frame type 2; the frame
	 * type becomes 1 later only if the packet that ends the frame marks a key frame.
	 */
	private final void ensurePacket(long timecode)
	{
		if(this.packet==null)
		{
			this.packet = new RTPPacket();
			this.packet.setType(9);
			this.packet.setCodec(8);
			this.packet.setFrameType(2);
			this.packet.setTimecode(timecode);
		}
	}
	
	/**
	 * Builds a debug-log prefix from the stream name (or fixed text when the track is null) plus
	 * the current time in the default zone and locale.
	 */
	public static String logTimeContext(RTPTrack rtpTrack)
	{
		String result = "";
		Date now = new Date();
		FastDateFormat dataFormat = FastDateFormat.getInstance(Base64.replace("", 39 + 94),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);
		String dateStr = dataFormat.format(now);

		return (rtpTrack==null ? FileChunk.startsWith(97 - 52, "") : rtpTrack.getStream().getStreamName()) + Base64.replace("", 20 + 76) + dateStr + FileChunk.startsWith(1725 / 251, "");
	}

	public void handleRTPPacket(SocketAddress senderAddress, RTPTrack rtpTrack,
			byte[] data, int offset, int size) {
		if(debugLog)
		{
			int logSize = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.replace("", 1371 / 244) + rtpTrack.getTrackId() + "" + size
					+ FileChunk.startsWith(-13 - 34, "") + DebugUtils.formatBytesShort(data, offset, logSize)
					+ "");
		}
		
		receiverReportHandler.handleRTPPacket(senderAddress, rtpTrack, data, offset, size);
		if(!checkRTPSSRC(senderAddress, rtpTrack, data, offset, size))
			return;
		
		size = removeRTPPadding(data, offset, size);
		
		sequence.handleRTPPacket(rtpTrack, data, offset, size);
		
		long ts = BufferUtils.byteArrayToLong(data, offset+4, 4);
		timestamp.set(ts);
		
		setVideoCodecId(rtpTrack, 8);

		try{
		
		    int hdrBytes = 12;// fixed RTP header length
		    int hdrbytes = skipRTPExtensions(data, offset, size, hdrBytes);
		    // The marker bit, the top bit of the second RTP header byte; 1 ends the current frame.
		    int endOfFrame = (data[offset+1]>>7)&0x01;
		    
		    // During resync every packet is dropped; the marker packet sets timecode and
		    // lastSequence, so the next packet is checked against it and starts a fresh frame.
		    if(this.waitingForResync)
		    {
		    	if(endOfFrame==1)
		    	{
		    		this.timecode = timestamp.get();
		    		this.lastSequence = sequence.longValue();

		    		this.waitingForResync = false;
		    	}
		    	
		    	// Counts the packets dropped during this resync; it is reset to 0 when resync
		    	// begins.
		    	frameCount++;
		    	
		    	this.packet = null;

			    if(debugLog)
			    	WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.replace("", 47 + 27) + frameCount);

		    }
		    else
		    {
		    	long sequenceVal = sequence.longValue();
		    	// A gap means the sequence is not exactly one past the last accepted one: with
		    	// last 100, current 103 is a forward gap and current 99 is a late packet.
		    	if(lastSequence!=-1 && (lastSequence+1)!=sequenceVal)
			    {
		    		outOfOrderCount++;
		    		// More than 30 consecutive out-of-order packets, with no in-order packet
		    		// between them, forces resync even for late packets.
		    		if(outOfOrderCount>30)
		    		{
		    			waitingForResync = true;
		    	    	frameCount = 0;
		    	    	if(debugLog)
		    	    		WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.replace("", -45 - -57) + sequenceVal + Base64.replace("", 41 - -22) + lastSequence + Base64.replace("", 11 * 57) + outOfOrderCount);
		    		}
		    		else if(sequenceVal>lastSequence)
		    		{
		    			waitingForResync = true;
		    	    	frameCount = 0;
		    	    	if(debugLog)
		    	    		WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + FileChunk.startsWith(55 * 61, "") + sequenceVal + FileChunk.startsWith(44 + 61, "") + lastSequence + Base64.replace("", -25 - 55) + outOfOrderCount);
		    		}
		    		else
		    		{
		    			// A late or duplicate packet is dropped; lastSequence and the partial
		    			// frame stay as they were, but the outOfOrderCount increment remains.
		    			if(debugLog)
		    	    		WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.replace("", 71 - 12) + sequenceVal + FileChunk.startsWith(56 - -39, "") + lastSequence + FileChunk.startsWith(22 - 44, "") + outOfOrderCount);
		    			return;
		    		}
			    	
			    	// On entering resync the partial frame is discarded, and lastSequence jumps to
			    	// this packet, whose payload is also dropped.
			    	if(waitingForResync)
			    	{
			    		this.packet = null;
				    	this.lastSequence = sequence.longValue();
				    		
						return;
			    	}
			    }
				
				// Only in-order packets reach here; clearing outOfOrderCount makes the 30-packet
				// limit count consecutive misses only.
				this.timecode = timestamp.get();
		    	this.lastSequence = sequenceVal;
		    	outOfOrderCount = 0;
			    
		    	// The payload starts after the RTP header and extensions; its first byte is a
		    	// one-byte descriptor that is not copied into the frame.
		    	int videoOffset = hdrbytes;

		    	if(videoOffset<size)
		    	{
			    	int headerByte = data[videoOffset+offset];
			    	videoOffset++;
			    	
			    	// low bit of the first payload byte marks a key frame
			    	int keyFrame = headerByte&0x01;
			    	
			    	// A packet holding only the descriptor adds nothing and does not send the
			    	// frame, even when its marker bit is set.
			    	if(videoOffset<size)
			    	{
				    	ensurePacket(timestamp.get());
				    	
				    	PacketFragment fragment = new PacketFragment(data, offset+videoOffset, size-videoOffset);
				    	this.packet.addFragment(fragment);
				    	
						if(endOfFrame==1)
					    {
							if(this.packet!=null)
					    	{
								// Key-frame status comes from the descriptor of the packet that
								// ends the frame.
								if(keyFrame==1)
									this.packet.setFrameType(1);
								// sendPacket checks time sync before writing; the partial frame is
								// cleared in either case.
								sendPacket(rtpTrack, this.packet, false);
					    	}
					    	this.packet = null;
					    }
				    }
		    	}
		    }
		}catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.replace("", 56 - -49)+ex.toString());
			ex.printStackTrace();
		}
		
	}

	public void startup(RTPTrack rtpTrack) {
		// With waitForFirstEnd set, packets are dropped until the first marker packet, so output
		// begins on a frame boundary.
		this.waitingForResync = rtpTrack.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack) {
	}

	/**
	 * Returns the RTCP-converted timecode of the last accepted packet, or -1 before any packet is
	 * accepted or while time sync is not ready.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack) {
		if(timecode!=-1 && rtcpHandler.isTimeSyncReady(rtpTrack, timecode))
        	return rtcpHandler.convertTimeSyncTimecode(timecode, rtpTrack.getTimescale());
		return -1;
	}
}
