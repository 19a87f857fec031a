/*
 * Reassembles MPEG audio frames carried over RTP into RTPPacket objects and writes each whole
 * frame to the track. Each payload starts with four bytes: two zero bytes, then a fragment offset.
 * An offset of zero starts a frame; its MP3 header is decoded to learn the frame length. Later
 * fragments are appended only while sequence numbers stay consecutive. A frame is written once its
 * bytes reach that length and RTCP time sync is ready. startup hands this object to rtcpHandler's
 * listener as its timecode provider.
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

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPDePacketizerRFC2250MP3 extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();

	/**
	 * getAdjTimecode returns -1 while this holds -1.
	 */
	private long timecode = -1L;
	private RolloverLong rtpTimestamp = new RolloverLong(32);

	/**
	 * Frame being assembled, or null between frames; getOrCreatePacket fills it lazily and each
	 * write or reset clears it.
	 */
	private RTPPacket currentPacket = null;
	/**
	 * Sequence number of the previous packet handled, compared against the current one to detect a
	 * gap inside a frame.
	 */
	private long lastSequenceNumber = -1L;
	/**
	 * While true, continuation fragments (offset above zero) are ignored; it is set again on a
	 * sequence gap and cleared by the next offset-zero packet.
	 */
	private boolean awaitingHeader = true;
	/**
	 * Byte count at which the frame in progress is complete, or -1 when no header has been decoded
	 * for it.
	 */
	private int expectedFrameSize = -1;

	@Override
	public void init(RTPContext context, RTPDePacketizerItem item)
	{
		super.init(context, item);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(1058 / 169, ""));
	}

	/**
	 * Accepts only audio tracks whose lowercased sample type has the required prefix and whose RTP
	 * map type is 14, the static payload type for MPEG audio.
	 */
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.replace("", -10 - -45)))
			{
				if (track.getRTPMapType() == 14)
					return true;
			}
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress addr, RTPTrack track, byte[] buf, int offset, int len)
	{
		if (debugLog)
		{
			int dumpLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.replace("", 414 / 138) + track.getTrackId() + "" + len + Base64.replace("", 24 - 45) + DebugUtils.formatBytesShort(buf, offset, dumpLen) + "");
		}

		if (!checkRTCPSSRC(addr, track, buf, offset, len))
			return;

		rtcpHandler.handleRTCPPacket(addr, track, buf, offset, len);

	}
	
	/**
	 * An existing packet keeps the timecode it was created with, so every fragment of a frame
	 * carries the timestamp of the frame's first packet.
	 */
	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(8);
			currentPacket.setCodec(2);
			currentPacket.setFrameType(15);
			currentPacket.setTimecode(timecode);
		}		
		
		return currentPacket;
	}

	public void handleRTPPacket(SocketAddress addr, RTPTrack track, byte[] buf, int offset, int len)
	{
		if (debugLog)
		{
			int dumpLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).info(FileChunk.startsWith(16 + 34, "") + track.getTrackId() + "" + len + Base64.replace("", 990 / 196) + DebugUtils.formatBytesShort(buf, offset, dumpLen) + "");
		}

		// Runs before the SSRC check, so packets rejected below are still seen by the receiver
		// report handler.
		receiverReportHandler.handleRTPPacket(addr, track, buf, offset, len);

		if (!checkRTPSSRC(addr, track, buf, offset, len))
			return;

		len = removeRTPPadding(buf, offset, len);

		rtpSequence.handleRTPPacket(track, buf, offset, len);

		// Bytes 4 to 7 of the fixed RTP header hold the 32-bit RTP timestamp.
		long timestamp = BufferUtils.byteArrayToLong(buf, offset + 4, 4);
		rtpTimestamp.set(timestamp);

		int timescale = track.getTimescale();

		setAudioCodecId(track, 2);

		try
		{
			int frameOffset = 0;
			int headerOffset = 0;
			// The payload begins after the 12-byte fixed header plus any header extension that
			// skipRTPExtensions steps over.
			headerOffset += skipRTPExtensions(buf, offset, len, 12);
			headerOffset += 2; // MBZ

			int fragmentOffset = BufferUtils.byteArrayToInt(buf, offset + headerOffset, 2);
			headerOffset += 2; // fragment offset

			RTPPacket packet = null;

			// Example: a frame spread over packets 100, 101 and 102 has offset zero only in 100;
			// 101 and 102 are appended because each follows the last by one. If 101 is lost, 102
			// sets awaitingHeader and nothing more is appended until the next offset-zero packet
			// replaces the partial frame.
			if (fragmentOffset > 0)
			{
				// if we had a previous packet continue building the frame
				if (!awaitingHeader)
				{
					// if missing packet clear all
					if (rtpSequence.longValue() != lastSequenceNumber + 1L)
					{
						// missing packet, dropping frame
						awaitingHeader = true;					
					}
					else
					{
						packet = getOrCreatePacket(rtpTimestamp.get());
						packet.addFragment(new PacketFragment(buf, offset + headerOffset + frameOffset, len - (headerOffset + frameOffset)));						
					}
				}
			}				
			else
			{
				// A zero offset always starts a new frame, so any unfinished earlier frame is
				// discarded here.
				awaitingHeader = false;
				
				expectedFrameSize = -1;
				currentPacket = null;
									
				// found a new header see if we have to sync the frame header
				byte[] headerBuffer = new byte[4];
				System.arraycopy(buf, offset + headerOffset + frameOffset, headerBuffer, 0, headerBuffer.length);
	
				MP3HeaderData headerData = new MP3HeaderData();
				// A result of 0 means the four bytes did not sync as a header; no packet is
				// started and expectedFrameSize stays -1.
				int header = MP3BufferedDecoder.syncHeader((byte)0, headerBuffer, headerData);
				
				if (header != 0)
				{
					MP3BufferedDecoder.decodeHeader(header, 0, headerData);
					// The frame is complete when the bytes collected reach the decoder's computed
					// frame size plus four.
					expectedFrameSize = MP3BufferedDecoder.calculateFrameSize(headerData) + 4;
					
					packet = getOrCreatePacket(rtpTimestamp.get());
					packet.addFragment(new PacketFragment(buf, offset + headerOffset + frameOffset, len - (headerOffset + frameOffset)));
				}					
			}
			
			// Both conditions hold only when this call added a fragment to a frame whose header
			// was decoded.
			if (packet != null && expectedFrameSize != -1)
			{
				// validate if we have the information to create an RTP packet; if no RTCP time sync is available this will reset(clear) the currentPacket
				boolean ready  = rtcpHandler.isTimeSyncReady(track,currentPacket.getTimecode());
				// Without time sync the partial frame is thrown away, not held, so output begins
				// with the first whole frame after sync.
				if (!ready)
				{
					currentPacket = null;
					expectedFrameSize = -1;
					if (!ready)
						checkRTCPMissingWarning();
				}
				else if (packet.getSize() >= expectedFrameSize)
				{
					long convertedTimecode = rtcpHandler.convertTimeSyncTimecode(rtpTimestamp.get(), timescale);
					if (debugLog)
						packet.setDebugLog(true);
					packet.write(track, convertedTimecode);
					currentPacket = null;
					expectedFrameSize = -1;
				}
			}
			
			// Updated even when a frame was dropped, so the next gap check compares against this
			// packet; an exception above skips it.
			lastSequenceNumber = rtpSequence.longValue();
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(751 / 188, "") + e.toString());
		}
	}
	
	public void startup(RTPTrack track)
	{
		// The listener gets this object as its timecode provider before it is added to
		// rtcpHandler.
		rtcpEventListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventListener);

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
	
	public void shutdown(RTPTrack track)
	{
		
	}

	/**
	 * Converts the stored timecode through RTCP time sync, or returns -1 when none is stored or
	 * sync is not ready.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (timecode != -1L && rtcpHandler.isTimeSyncReady(track,timecode))
			return rtcpHandler.convertTimeSyncTimecode(timecode, track.getTimescale());
		return -1L;
	}
	
}
