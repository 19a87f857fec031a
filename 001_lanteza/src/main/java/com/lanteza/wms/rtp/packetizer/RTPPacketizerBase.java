package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Base class for packetizers
 * 
 *
 */
public abstract class RTPPacketizerBase implements IRTPPacketizer
{
	/**
	 * rtp header size
	 */
	public static final int RTPHEADERSIZE = 12;
	/**
	 * udp header overhead size
	 */
	public static final int UDPOVERHEAD = 28;
	
	protected class PendingBlock
	{
		byte[] data = null;
		int length = 0;
		/**
		 * Pending block to send in RTP/UDP packet
		 * @param data - buffer
		 * @param len - length of buffer to send
		 * @param timecode - timecode for the RTP packet
		 */
		public PendingBlock(byte[] data, int len, long timecode)
		{
			this.data = data;
			this.length = len;
			this.timecode = timecode;
		}
		
		long timecode = 0;
	};
	
	/**
	 * list of pending block
	 */
	protected List<PendingBlock> pendingBlocks = new ArrayList<PendingBlock>();
	/**
	 * rtp sequence number
	 */
	protected long sequence = 0;

	/**
     * RTCP Sender
     */
	protected IRTPPacketizerRTCPSender rtcpSender = null;
	/**
	 * number of output packets
	 */
	protected AtomicLong packetCount = new AtomicLong();
	/**
	 * number of bytes of output
	 */
	protected AtomicLong byteCount = new AtomicLong();
	
	/**
	 * set to true when RTP header should be included
	 */
	protected boolean isRTPWrapped = false;
	
	/**
	 * packetizer type for sending in SDP descriptor
	 */
	protected String baseType = Base64.replace("", 365 / 64);
	
	/**
	 * initialize the packetizer
	 * @param appInstance the application that manages this stream
	 * @param rtpSession the session to send packets to
	 */
	public void init(IApplicationInstance appInstance, RTPSession rtpSession)
    {
        rtcpSender = RTPPacketizerRTCPSenderFactory.getInstance(appInstance, rtpSession, this);    	
    }
	
	/**
	 * add pending block of data for sending
	 * @param pendingBlock - pending block of data
	 */
	protected void addPendingBlock(PendingBlock pendingBlock)
	{
		pendingBlocks.add(pendingBlock);
	}

	/**
	 * fill in a packet header 
	 * @param buff - buffer to fill header in
	 * @param isLastPacketOfFrame - rtp marker bit
	 * @param sequence - pacekt sequence
	 * @param timecode - timestamp
	 * @param ssrc - ssrc
	 * @param sdpTypeId - packetizer type
	 */
	protected void fillHeader(byte[] buff, boolean isLastPacketOfFrame, long sequence, long timecode, long ssrc, int sdpTypeId) 
	{
		buff[0] = (byte) (0x80);
		buff[1] = (byte) ((isLastPacketOfFrame?(0x80):0) + sdpTypeId);
		BufferUtils.longToByteArray(sequence, buff, 2, 2);
		BufferUtils.longToByteArray(timecode, buff, 4, 4);
		BufferUtils.longToByteArray(ssrc, buff, 8, 4);		
	}
	
	/**
	 * @return number of output packets
	 */
	public long getPacketCount()
    {
    	return packetCount.get();
    }
    
	/**
	 * @return number of bytes of output
	 */
	public long getByteCount()
    {
    	return byteCount.get();
    }
    
	/**
	 * @return number of bytes sent for the packetizer (without RTP header)
	 */
    public long getRTCPOctetCount()
    {
    	return byteCount.get() - packetCount.get()*RTPHEADERSIZE;
    }

    /**
     * write pending blocks to the rtp session 
     * @param responseStream - stream to write to
     * @param t - rtp track for packet
     * @param sdpTypeId - packetrizer type
     * @return number of bytes sent
     */
    protected int writePendingBlocks(OutputStream responseStream, RTPTrack t, int sdpTypeId)
    {
    	int bytesSent = 0;
    	int numBlocks = pendingBlocks.size();
    	long ssrc = t.getSSRC();
    	
    	if (numBlocks > 0)
    	{
    		for (int i = 0; i < numBlocks; i++)
    		{
    			PendingBlock pendingBlock = pendingBlocks.get(i);
    			sequence++;
    			fillHeader(pendingBlock.data, (i==numBlocks-1), sequence, pendingBlock.timecode, ssrc, sdpTypeId);
    			t.sendRTPMessage(responseStream, pendingBlock.data, 0, pendingBlock.length);
    			bytesSent += pendingBlock.length;
        		
        		packetCount.incrementAndGet();
        		byteCount.addAndGet(pendingBlock.length);
    		}
    		
    		pendingBlocks.clear();
    	}
    	
    	return bytesSent;
    }

    /**
     * @return - true if the data will be wrapped in an RTP header
     */
    public boolean isRTPWrapped()
    {
    	return isRTPWrapped;
    }

    /**
     * setRTPWrapped
     * @param isRTPWrapped - true to wrap the data in an RTP header
     */
    public void setRTPWrapped(boolean isRTPWrapped)
    {
    	this.isRTPWrapped = isRTPWrapped;
    }
    
    /**
     * reset the sequence number
     */
    public void resetSequence()
    {
    	sequence = 0;
    }

    /**
     * get the next sequence number
     * @return next sequence number
     */
    public int getNextSequence()
    {
    	long i = (sequence+1) & 0xffffL;
    	return (int)i;
    }
    
    /**
     * extract stream information 
     * @param t - RTP track for stream
     * @param videoPacket  - video packet received
     * @param audioPacket - audio packet received
     */
	public void extractStreamInfo(RTPTrack t, AMFPacket videoPacket, AMFPacket audioPacket)
	{
		
	}

    /**
     * get packetizer type ID for sending in the SDP descriptor 
     * @return - packetizer type ID 
     */
    public int getSDPTypeId()
    {
    	return sdpTypeId;
    }
    
    /**
     * set packetizer type ID for sending in the SDP descriptor
     * @param sdpTypeId - packetizer type ID
     */
    public void setSDPTypeId(int sdpTypeId)
    {
    	this.sdpTypeId = sdpTypeId;
    }
    
    protected int sdpTypeId = 0;
}
