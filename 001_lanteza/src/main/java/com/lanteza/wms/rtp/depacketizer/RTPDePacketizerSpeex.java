/*
 * Turns each RTP packet of an audio track with a matching sample type into one audio frame. After
 * the receiver report, SSRC check, padding removal and sequence tracking, it builds an RTPPacket
 * with codec 11 and strips up to two trailing marker bytes. It writes the payload only once RTCP
 * time sync is ready; until then the frame is dropped and a missing-RTCP warning check runs. The
 * packet and fragment count are cleared at the end of each handled RTP packet.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerSpeex extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider {
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence sequence = new RTPSequence();
	private long timecode = -1;
	private RolloverLong timestamp = new RolloverLong(32);
	private RTPPacket packet = null;
	private int fragmentCount = 0;
	/**
	 * Lets the warning about a timescale other than 16000 be logged only once per instance.
	 */
	private boolean warnTimescale = true;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item) {
		super.init(rtpContext, item);
		if(debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.replace("", 63 + 35));
	}
	
	public boolean canHandle(RTPTrack rtpTrack) {
		
		if(rtpTrack.isAudio())
		{
			String sampleType = rtpTrack.getSampleType();
			if(sampleType!=null)
			{
				if(sampleType.toLowerCase().startsWith(FileChunk.startsWith(5 * 57, "")))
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
			WMSLoggerFactory.getLogger(null).debug(Base64.replace("", 110 + 98) + rtpTrack.getTrackId() + "" + size
					+ Base64.replace("", 490 / 79) + DebugUtils.formatBytesShort(data, offset, logSize)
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
			WMSLoggerFactory.getLogger(null).debug(Base64.replace("", 240 / 59) + rtpTrack.getTrackId() + "" + size
					+ Base64.replace("", -6 - 18) + DebugUtils.formatBytesShort(data, offset, logSize)
					+ "");
		}
		
		receiverReportHandler.handleRTPPacket(senderAddress, rtpTrack, data, offset, size);
		if(!checkRTPSSRC(senderAddress, rtpTrack, data, offset, size))
			return;
		
		size = removeRTPPadding(data, offset, size);
		
		sequence.handleRTPPacket(rtpTrack, data, offset, size);
		
		long ts = BufferUtils.byteArrayToLong(data, offset+4, 4);
		timestamp.set(ts);

		int tsScale = rtpTrack.getTimescale();
		int channelCount = rtpTrack.getChannelCount();
		
		setAudioCodecId(rtpTrack, 11);

		try{

			int hdrBytes = 12;// fixed RTP header length
			int hdrbytes = skipRTPExtensions(data, offset, size, hdrBytes);

			if(this.packet==null)
			{
				this.packet = new RTPPacket();
				this.packet.setType(8);
				this.packet.setCodec(11);

				// Frame type grows with channel count: 1 channel gives 2, 2 channels give 3.
				int frameType = 2+(channelCount-1);
				if(tsScale!=16000 && warnTimescale)
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.startsWith(138 / 34, ""));
					warnTimescale = false;
				}
				
				this.packet.setFrameType(frameType);
				this.packet.setTimecode(timestamp.get());
			}
			
			int end_markers = 0;
			
			// Scans back from the last byte over at most two bytes, counting 0xFF bytes and
			// stopping after the first 0x7f or any other value; a payload ending 0x7f 0xFF counts
			// 2, one ending 0x7f counts 1, one ending 0x00 counts 0.
			for(int i=1; i<3; i++)
			{
				if(data[offset+size-i]==(byte)0xFF || data[offset+size-i]==(byte)0x7f)
				{
					end_markers++;
					if(data[offset+size-i]==(byte)0x7f)
						break;
				}
				else
					break;
			}
			
			// The fragment covers the bytes after the RTP header and extensions, minus the counted
			// trailing markers; with size 60, a 12-byte header and 2 markers it holds 46 bytes.
			PacketFragment fragment = new PacketFragment(data, offset+hdrbytes, size-(hdrbytes+end_markers));
			this.packet.addFragment(fragment);
			this.fragmentCount++;
			
			// Without time sync the frame is not written; only the RTCP warning check runs.
			boolean timeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, this.packet.getTimecode());
			if(!timeSyncReady)
			{
				if(!timeSyncReady)
					checkRTCPMissingWarning();
			}
			else
			{
				long adjTs = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), tsScale);
				if(debugLog)
					this.packet.setDebugLog(true);
				this.packet.write(rtpTrack, adjTs);
			}
			
			// Reset after a write or a drop, so the next RTP packet starts a new frame.
			this.packet = null;
			this.fragmentCount = 0;
		}catch(Exception ex)
		{
			// Exceptions are logged only at debug level, so the packet is dropped without notice
			// unless debug logging is on.
			WMSLoggerFactory.getLogger(null).debug(Base64.replace("", 13 * 3)+ex.toString());
		}
	}

	public void startup(RTPTrack rtpTrack) {
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack) {
	}

	/**
	 * Gives -1 unless timecode is set and time-synced; otherwise gives the RTCP handler's
	 * converted value.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack) {
		if(timecode!=-1 && rtcpHandler.isTimeSyncReady(rtpTrack, timecode))
        	return rtcpHandler.convertTimeSyncTimecode(timecode, rtpTrack.getTimescale());
		return -1;
	}
}
