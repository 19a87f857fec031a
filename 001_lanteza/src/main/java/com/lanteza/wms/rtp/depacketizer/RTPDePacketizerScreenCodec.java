/*
 * Reassembles a video payload in which each RTP payload begins with a 2-byte header whose first
 * byte carries a key-frame flag (0x40), an end-of-frame flag (0x20), a 2-bit frame type (bits 3-4)
 * and a 2-bit codec selector (bits 1-2). handleRTPPacket appends payload bytes to currentPacket
 * until the end flag, then writes the frame to the track at an RTCP-synchronised timecode. After
 * the first packet or any sequence gap, data is dropped until a key-frame packet arrives.
 * canHandle limits it to video tracks with a matching sample type prefix.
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

public class RTPDePacketizerScreenCodec extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	private long syncTimecode = -1;
	private RTCPEventHandlerGeneric timecodeHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean waitForFirstEnd = false;
	/**
	 * Frame being built, null between frames; its timecode is the RTP timestamp of its first
	 * packet.
	 */
	private RTPPacket currentPacket = null;
	private long lastSequence = -1;
	/**
	 * True until a key-frame packet arrives in an unbroken sequence; while true, incoming data and
	 * any partial frame are discarded.
	 */
	private boolean needFrameStart = true;
	
	public RTPDePacketizerScreenCodec()
	{
	}
	
	@Override
	public void init(RTPContext connCtx, RTPDePacketizerItem dePacketizerItem)
	{
		super.init(connCtx, dePacketizerItem);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(5 - 35, ""));
	}
	
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			// The match ignores case because the sample type is lowercased before the prefix test.
			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.startsWith(33 * 31, "")))
				return true;
		}
		
		return false;
	}
	    
	public void handleRTCPPacket(SocketAddress inAddress, RTPTrack track, byte[] data, int offset, int length)
	{
		if (debugLog)
		{
			int debugLen = Math.min(length, 16);		
			WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(22 - 15, "") + track.getTrackId() + "" + length + Base64.replace("", 34 - 59) + DebugUtils.formatBytesShort(data, offset, debugLen) + "");
		}
		
		if (!checkRTCPSSRC(inAddress, track, data, offset, length))
			return;
		
		// The RTCP handler receiving these packets supplies the time sync used when frames are
		// written.
		rtcpHandler.handleRTCPPacket(inAddress, track, data, offset, length);
	}

	private final void clearPacket()
	{
		currentPacket = null;
	}

	/**
	 * Creates a frame only when none is open; codec selector 0 maps to codec id 3 and any other
	 * value to 6, as in setVideoCodecId.
	 */
	private final RTPPacket getOrCreatePacket(long timecode, int codec, int frameType)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec((codec == 0)?3:6);
			currentPacket.setFrameType(frameType);
			currentPacket.setTimecode(timecode);
		}

		return currentPacket;
	}
	
	public void handleRTPPacket(SocketAddress inAddress, RTPTrack track, byte[] data, int offset, int length)
	{
		if (debugLog)
		{
			int debugLen = Math.min(length, 16);			
			WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(102 + 68, "") + track.getTrackId() + "" + length + FileChunk.startsWith(595 / 136, "") + DebugUtils.formatBytesShort(data, offset, debugLen) + "");
		}

		// Receiver-report handling sees every packet, before SSRC filtering.
		receiverReportHandler.handleRTPPacket(inAddress, track, data, offset, length);

		if (!checkRTPSSRC(inAddress, track, data, offset, length))
			return;

		int payloadlen = this.removeRTPPadding(data, offset, length);

		sequence.handleRTPPacket(track, data, offset, payloadlen);

		long ts = BufferUtils.byteArrayToLong(data, offset + 4, 4); // timestamp
		timestamp.set(ts);

		int timescale = track.getTimescale();
		
		try
		{
			int rtpHeaderLength = 12;
			int rtpOffset = skipRTPExtensions(data, offset, payloadlen, rtpHeaderLength);
			
			int offsetSize = 0;
			
			boolean keyFrame = ((data[offset + rtpOffset + offsetSize] & 0x40) == 0x40);
			boolean marker = ((data[offset + rtpOffset + offsetSize] & 0x20) == 0x20);
			int frameType = (((data[offset + rtpOffset + offsetSize] >> 3) & 0x03));
			int codec = (((data[offset + rtpOffset + offsetSize] >> 1) & 0x03));
			// Payload data starts after both header bytes; the second byte is not read.
			offsetSize++;
			offsetSize++;
			
			setVideoCodecId(track, (codec == 0)?3:6);

			RTPPacket packet = null;
			
			// The first packet or a break in sequence, e.g. 41 after 39, forces a wait for a key
			// frame; the key-frame packet that clears the wait is itself kept.
			if (lastSequence == -1 || (lastSequence + 1) != sequence.longValue())
				needFrameStart = true;
			
			if (needFrameStart && keyFrame)
				needFrameStart = false;
				
			if (needFrameStart)
			{
				clearPacket();
			}
			else
			{
				packet = getOrCreatePacket(timestamp.get(), codec, frameType);
				packet.addFragment(new PacketFragment(data, offset + rtpOffset + offsetSize, payloadlen - (rtpOffset + offsetSize)));
			}
			
			if (packet != null)
			{
				if (marker)
				{
					boolean debug = debugLog;
					
					// The sync check uses the frame's first timestamp, while the write uses this
					// end packet's timestamp. Without sync the whole frame is discarded and a
					// missing-RTCP warning may be raised.
					boolean syncTimeReady = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
					
					if (!syncTimeReady)
					{
						clearPacket();
						if (!syncTimeReady) // check to see if we have still not synchronized
							checkRTCPMissingWarning(); // send warning if needed
					}
					else
					{
						long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timescale);

						if (debug)		
							packet.setDebugLog(true);						

						packet.write(track, adjTimecode);
						clearPacket();
					}
				}
			}

			// Set only when no exception occurred, so a failing packet makes the next one look
			// like a gap.
			lastSequence = sequence.longValue();
		}
		catch (Exception e)
		{
			// Any exception, such as a payload shorter than its header, is logged and the packet
			// dropped.
			WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(29 + 6, "") + e.toString());
		}
	}

	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();
		
		// Makes this object the timecode provider for RTCP events and sets up the application
		// instance's RTCP handler.
		this.timecodeHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}
	
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 unless syncTimecode is set and RTCP time sync is ready for it.
		if (syncTimecode != -1)
		{
			if (rtcpHandler.isTimeSyncReady(track, syncTimecode))
			{
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(syncTimecode, track.getTimescale());
				return adjTimecode;
			}
		}

		return -1;
	}	
}
