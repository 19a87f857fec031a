/*
 * Base for audio depacketizers: sendPacket converts a packet's RTP timecode onto the RTCP sync
 * clock at the track's timescale and writes it. Subclasses supply the parsing and must check time
 * sync readiness themselves before calling it.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

public abstract class RTPDePacketizerAudioBase extends RTPDePacketizerBase
{
	
	public RTPDePacketizerAudioBase()
	{
		
	}
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
	}
	
	/**
	 * newFrame is passed through to the packet write; any failure is logged and printed rather
	 * than thrown, so the caller's receive loop continues.
	 */
	protected void sendPacket(RTPTrack rtpTrack, RTPPacket packet, boolean newFrame)
	{
		try
		{
			int timescale = rtpTrack.getTimescale();
			
			long newTimestamp = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timescale);
			if (debugLog)
				packet.setDebugLog(true);
			packet.write(rtpTrack, newTimestamp, newFrame);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.startsWith(772 / 190, "")+e.toString());	
			e.printStackTrace();			
		}
	}
	
}
