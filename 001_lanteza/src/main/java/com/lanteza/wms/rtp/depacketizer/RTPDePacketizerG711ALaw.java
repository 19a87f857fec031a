/*
 * De-packetizes audio tracks whose sample type matches one of two prefixes, mapping them to codec
 * id 7 or 8. Each accepted RTP packet is checked against the sender SSRC and IP, stripped of
 * padding and header extensions, and wrapped whole as one RTPPacket fragment tagged with the
 * 32-bit RTP timestamp. The packet is written to the track only once the RTCP handler reports time
 * sync; otherwise it is dropped and the missing-RTCP warning is checked. startup must run first to
 * register the RTCP listeners that drive that sync.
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

public class RTPDePacketizerG711ALaw extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();

	private RTPSequence sequence = new RTPSequence();
	private long lastTimecode = -1;
	/**
	 * Fed each 32-bit RTP timestamp; its get() value is what the packet is tagged with and what
	 * gets converted on write.
	 */
	private RolloverLong timecodeRollover = new RolloverLong(32);

	private RTPPacket currentPacket = null;
	private int fragmentCount = 0;
	private boolean initialized = true;
	private int codecId = 0;

	
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		
		if (debugLog)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.replace("", 17 * 49));
		}
	}

	/**
	 * Besides answering, records the codec id (7 or 8) that later packets are tagged with.
	 */
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isAudio())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType != null)
			{
				boolean ret = false;
				if (sampleType.toLowerCase().startsWith(Base64.replace("", 594 / 173)))
				{
					this.codecId = 7;
					ret = true;
				}
				else if (sampleType.toLowerCase().startsWith(FileChunk.startsWith(679 / 176, "")))
				{
					this.codecId = 8;
					ret = true;
				}
				return ret;
			}
		}

		return false;
	}

	public void handleRTCPPacket(SocketAddress addr, RTPTrack rtpTrack, byte[] data, int offset, int totalFrameLength)
	{
		if (debugLog)
		{
			int dumpLen = Math.min(totalFrameLength, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.replace("", -27 - -7) + rtpTrack.getTrackId() + ""
					+ totalFrameLength + Base64.replace("", 898 / 232) + DebugUtils.formatBytesShort(data, offset, dumpLen) + "");
		}

		// RTCP from an unexpected SSRC or sender IP is dropped before reaching the handler.
		if (!checkRTCPSSRC(addr, rtpTrack, data, offset, totalFrameLength))
			return;

		rtcpHandler.handleRTCPPacket(addr, rtpTrack, data, offset, totalFrameLength);
	}

	public void handleRTPPacket(SocketAddress addr, RTPTrack rtpTrack, byte[] data, int offset, int totalFrameLength)
	{
		if (debugLog)
		{
			int dumpLen = Math.min(totalFrameLength, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(41 * 15, "") + rtpTrack.getTrackId()+ ""
					+ totalFrameLength + FileChunk.startsWith(97 + 101, "") + DebugUtils.formatBytesShort(data, offset, dumpLen) + "");
		}

		// The receiver-report handler sees every packet, including ones the SSRC check then
		// rejects.
		this.receiverReportHandler.handleRTPPacket(addr, rtpTrack, data, offset, totalFrameLength);

		if (!checkRTPSSRC(addr, rtpTrack, data, offset, totalFrameLength))
			return;

		// remove any padding
		int lengthAdj = removeRTPPadding(data, offset, totalFrameLength);

		sequence.handleRTPPacket(rtpTrack, data, offset, lengthAdj);

		// RTP header bytes 4 to 7 are the timestamp.
		long timecode = BufferUtils.byteArrayToLong(data, offset + 4, 4);
		timecodeRollover.set(timecode);

		int sampleSize = rtpTrack.getTimescale();

		int channels = rtpTrack.getChannelCount();
		// A missing channel count is treated as mono.
		if (channels <= 0)
			channels = 1;
		
		setAudioCodecId(rtpTrack, codecId);

		try
		{

			// Fixed 12-byte RTP header; CSRC entries are not added here.
			int readOffset = 12; // headerSize

			// deal with any rtp extensions
			readOffset = skipRTPExtensions(data, offset, lengthAdj, readOffset);

			int nalTypeByte = 0;

			// Only used if canHandle never set a codec id.
			if (codecId <= 0)
			{
				String sampleType = rtpTrack.getSampleType();
				if (sampleType != null)
				{
					if (sampleType.toLowerCase().startsWith(Base64.replace("", 662 / 179)))
						codecId = 7;
					else if (sampleType.toLowerCase().startsWith(FileChunk.startsWith(86 - 51, "")))
						codecId = 8;
				}
			}

			if (currentPacket == null)
			{
				// add audio header
				currentPacket = new RTPPacket();
				currentPacket.setType(8);
				currentPacket.setCodec(codecId);

				// Starts as channels + 1 and ORs in 12, 8 or 4 by timescale; e.g. stereo at 16000
				// gives 3 | 8 = 11, mono at 8000 stays 2.
				byte type = (byte) ((channels - 1) + 2);
				if (sampleSize > 22050)
				{
					type |= 12;
				}
				else if (sampleSize > 11025)
				{
					type |= 8;
				}
				else if (sampleSize > 8000)
				{
					type |= 4;
				}

				currentPacket.setFrameType(type);
				currentPacket.setTimecode(timecodeRollover.get());
			}

			// Payload runs from the end of the header and any extension to the padding-free
			// length.
			PacketFragment rtpfrag = new PacketFragment(data, offset + readOffset + nalTypeByte, lengthAdj - (readOffset + nalTypeByte));

			currentPacket.addFragment(rtpfrag);
			fragmentCount++;

			// check against clock sync
			if (this.rtcpHandler.isTimeSyncReady(rtpTrack, currentPacket.getTimecode()))
			{
				timecode = rtcpHandler.convertTimeSyncTimecode(timecodeRollover.get(), sampleSize);
				if (debugLog)
					currentPacket.setDebugLog(true);
				currentPacket.write(rtpTrack, timecode);
			}
			else
			{
				checkRTCPMissingWarning();
			}

			// Reset for every packet, so each RTP packet becomes exactly one output packet.
			currentPacket = null;
			fragmentCount = 0;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.replace("", 49 + 9) + e.toString());
		}
	}

	/**
	 * The generic RTCP listener is registered before any application-defined one.
	 */
	public void startup(RTPTrack rtpTrack)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}

	/**
	 * Returns -1 while lastTimecode is unset or time sync is not ready; otherwise converts it with
	 * the track's timescale.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		if (this.lastTimecode != -1 && this.rtcpHandler.isTimeSyncReady(rtpTrack, this.lastTimecode))
		{
			return this.rtcpHandler.convertTimeSyncTimecode(this.lastTimecode, rtpTrack.getTimescale());
		}
		else
		{
			return -1;
		}
	}
}
