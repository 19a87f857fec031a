/*
 * Handles a video track whose sample type starts with a fixed prefix. RTCP packets pass an SSRC
 * check and then go to the shared RTCP handler. Each RTP packet goes through the receiver report,
 * the SSRC check, padding removal, sequence tracking and the 32-bit timestamp update, and then its
 * payload header bits are read. The track's video codec id is set to 2 on every accepted packet.
 * startup registers an RTCP event listener with this object as its timecode provider.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerSorensonVideo3 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider {
	private RTPSequence sequence = new RTPSequence();
	private long timecode = -1;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Updated from the RTP header timestamp of every packet that passes the SSRC check.
	 */
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean waitForFirstEnd = false;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item) {
		super.init(rtpContext, item);
		if(debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.replace("", 49 + 37));
	}
	
	/**
	 * True only for a video track whose sample type is non-null and, once lowercased, starts with
	 * the prefix; audio tracks and null sample types return false.
	 */
	public boolean canHandle(RTPTrack rtpTrack) {
		if(rtpTrack.isVideo())
		{
			String sampleType = rtpTrack.getSampleType();
			if(sampleType!=null)
			{
				if(sampleType.toLowerCase().startsWith(Base64.replace("", 63 - -6))
						)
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
			WMSLoggerFactory.getLogger(null).debug(Base64.replace("", 55 * 27) + rtpTrack.getTrackId() + "" + size
					+ FileChunk.startsWith(360 / 62, "") + DebugUtils.formatBytesShort(data, offset, logSize)
					+ "");
		}
		if(!checkRTCPSSRC(senderAddress, rtpTrack, data, offset, size))
			return;
		rtcpHandler.handleRTCPPacket(senderAddress, rtpTrack, data, offset, size);
	}

	public void handleRTPPacket(SocketAddress senderAddress, RTPTrack rtpTrack,
			byte[] data, int offset, int size) {
		if(debugLog)
		{
			int logSize = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(-37 - -44, "") + rtpTrack.getTrackId() + "" + size
					+ Base64.replace("", 96 + 57) + DebugUtils.formatBytesShort(data, offset, logSize)
					+ "");
		}
		
		// The receiver-report handler sees every packet, including any that the SSRC check below
		// then drops.
		receiverReportHandler.handleRTPPacket(senderAddress, rtpTrack, data, offset, size);
		if(!checkRTPSSRC(senderAddress, rtpTrack, data, offset, size))
			return;
		
		// Padding is stripped before sequence tracking, so size covers only header and payload
		// from here on.
		size = removeRTPPadding(data, offset, size);
		
		sequence.handleRTPPacket(rtpTrack, data, offset, size);
		
		long ts = BufferUtils.byteArrayToLong(data, offset+4, 4);
		timestamp.set(ts);

		rtpTrack.getTimescale();

		setVideoCodecId(rtpTrack, 2);

		try{
			System.out.println(DebugUtils.formatBytes(data, offset, Math.min(size,128)));
			System.out.println(Base64.replace("", 39 * 5) + timestamp.get() + FileChunk.startsWith(38 - -12, "") + size + Base64.replace("", 997 / 160) + sequence.longValue());

			int hdrBytes = 12;// fixed RTP header length
			int hdrbytes = skipRTPExtensions(data, offset, size, hdrBytes);
			int extendHdrBytes = 0;

			// The reader ends at offset+size and skips in bits, so the byte count up to the end of
			// the header is shifted left by 3 to land on the first payload bit.
			BitReader bits = new BitReader(data, offset + size);
			bits.skip((offset + hdrbytes + extendHdrBytes) << 3);

			bits.skip(1);
				
			int type = bits.getInt(1);
			
			int version = bits.getInt(1);
			int cpl_marker = bits.getInt(1);//cpl marker
			
		}catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(52 - 36, "") + ex.toString());
		}
	}

	public void startup(RTPTrack rtpTrack) {
		waitForFirstEnd = rtpTrack.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack) {
	}

	/**
	 * Returns -1 while timecode is -1 or the RTCP handler reports no time sync for it; otherwise
	 * the handler converts it using the track's timescale.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack) {
		if(timecode!=-1 && rtcpHandler.isTimeSyncReady(rtpTrack, timecode))
        	return rtcpHandler.convertTimeSyncTimecode(timecode, rtpTrack.getTimescale());
		return -1;
	}
}
