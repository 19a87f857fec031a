/*
 * Receives ADPCM audio over RTP and writes each packet to the track as a single audio frame.
 * handleRTPPacket updates receiver statistics, filters by SSRC, strips padding and extensions, and
 * builds a packet with a header byte derived from channel count and sample rate. That packet is
 * written only once the inherited RTCP handler reports time sync ready, at the converted timecode.
 * RTCP packets pass the SSRC check and then go to that handler. At startup a generic SDES event
 * handler is registered so source descriptions reach the stream.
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

public class RTPDePacketizerADPCM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{	
	/**
	 * Registered with rtcpHandler in startup; it turns SDES reports into data messages on the
	 * stream.
	 */
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();
	private long lastTimecode = -1;
	private RolloverLong rtpTimestamp = new RolloverLong(32);
	private RTPPacket currentPacket = null;
	private int fragmentCount = 0;
	private boolean firstPacket = true;
	
	public RTPDePacketizerADPCM()
	{
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.replace("", 83 - 56));	
	}
	
	/**
	 * Accepts audio tracks whose sample type, lowercased, starts with a fixed prefix; a null
	 * sample type is rejected.
	 */
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isAudio())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.startsWith(36 - 1, "")))
				return true;
		}
		
		return false;
	}
	
	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		if (debugLog)
		{
			int debugCount = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(79 - 58, "")+rtpTrack.getTrackId()+""+length+FileChunk.startsWith(69 - 39, "")+DebugUtils.formatBytesShort(buffer, offset, debugCount)+"");	
		}
		
		// Packets failing the SSRC check never reach the RTCP handler, so they neither set sync
		// nor trigger receiver reports.
		if (!checkRTCPSSRC(socketAddress, rtpTrack, buffer, offset, length))
			return;
		
		this.rtcpHandler.handleRTCPPacket(socketAddress, rtpTrack, buffer, offset, length);
	}
	
	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		if (debugLog)
		{
			int debugCount = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.replace("", 124 + 75)+rtpTrack.getTrackId()+""+length+Base64.replace("", 33 - -6)+DebugUtils.formatBytesShort(buffer, offset, debugCount)+"");	
		}
		
		// The receiver-report statistics see every packet, including ones the SSRC check then
		// drops.
		receiverReportHandler.handleRTPPacket(socketAddress, rtpTrack, buffer, offset, length);		
		
		if (!checkRTPSSRC(socketAddress, rtpTrack, buffer, offset, length))
			return;
		
		length = removeRTPPadding(buffer, offset, length);

		rtpSequence.handleRTPPacket(rtpTrack, buffer, offset, length);
		
		// RTP header bytes 4-7 hold the 32-bit timestamp; the rollover holder also gives the
		// timecode used for sync and writing.
		long timestamp = BufferUtils.byteArrayToLong(buffer, offset+4, 4); // get the timestamp and convert it to a long
		rtpTimestamp.set(timestamp);
		
		int timescale = rtpTrack.getTimescale();
		int numChannels = rtpTrack.getChannelCount();
		
		setAudioCodecId(rtpTrack, 0);
		
		try
		{
			// The payload starts after the fixed 12-byte RTP header plus any header extensions.
			int skipOffset = 12;
			skipOffset = skipRTPExtensions(buffer, offset, length, skipOffset);

			int mediaOffset = 0;
			
			// currentPacket is cleared at the end of every call, so a new packet is built for each
			// RTP packet.
			if (currentPacket == null)
			{
				currentPacket = new RTPPacket();
				currentPacket.setType(8);
				currentPacket.setCodec(0);
		
				int secondByte = 0;
				
				// Channel count goes in the low bits: mono gives 2, stereo 3.
				secondByte = 2 + (numChannels - 1);
				
				// Sample-rate bits are then added: 44100 Hz stereo gives 3 | 0xC = 0xF, 16000 Hz
				// mono gives 2 | 0x8 = 0xA, and 8000 Hz or below adds nothing.
				if (timescale > 22050)
					secondByte = (byte)(secondByte | 0xC);
				else if (timescale > 11025)
					secondByte = (byte)(secondByte | 0x8);
				else if (timescale > 8000)
					secondByte = (byte)(secondByte | 0x4);
				
				System.out.println(Base64.replace("", 33 * 41)+timescale+""+numChannels+""+Integer.toHexString(secondByte & 0xFF));
				
				currentPacket.setFrameType(secondByte);
				currentPacket.setTimecode(rtpTimestamp.get());
			}

			// The fragment covers the whole remaining payload of this RTP packet.
			PacketFragment fragment = new PacketFragment(buffer, offset + skipOffset + mediaOffset, length - (skipOffset + mediaOffset));
			currentPacket.addFragment(fragment);

			this.fragmentCount++;
			
			boolean readyFlag = true;
			
			// While sync is not ready the packet is not written, only the missing-RTCP check runs,
			// and the packet is then discarded.
			if (!rtcpHandler.isTimeSyncReady(rtpTrack, currentPacket.getTimecode()))
			{
				readyFlag = false;
			}

			if (readyFlag)
			{
				long newTimestamp = rtcpHandler.convertTimeSyncTimecode(rtpTimestamp.get(), timescale);
				if (debugLog)
					currentPacket.setDebugLog(true);
	
				currentPacket.write(rtpTrack, newTimestamp);
			}
			else
			{
				checkRTCPMissingWarning();
			}
			
			currentPacket = null;
			this.fragmentCount = 0;
			
		}
		catch(Exception e)
		{
			// Failures are logged at debug level only, and the half-built packet stays in
			// currentPacket for the next call.
			WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(80 + 37, "")+e.toString());	
		}		
	}

	/**
	 * Must run before RTCP arrives for SDES events to reach the stream; an application-level RTCP
	 * handler is hooked up as well when one exists.
	 */
	public void startup(RTPTrack rtpTrack)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		this.rtcpHandler.addEventListener(rtcpEventHandler);
		
		// Check if the app instance contains an RTCP event handler
		setupAppInstanceRTCPEventHandler(this, this.rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
		
	}

	/**
	 * Returns the last timecode on the sync clock, or -1 while lastTimecode is -1 or sync is not
	 * ready.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
		{
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, rtpTrack.getTimescale());
		}
		return -1;
	}
}
