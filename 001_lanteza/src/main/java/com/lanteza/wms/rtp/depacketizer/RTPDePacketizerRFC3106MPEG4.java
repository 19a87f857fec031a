/*
 * Groups RTP payloads that share a timestamp into one MPEG-4 video RTPPacket and writes it when a
 * packet with a new timestamp arrives. The first group is discarded. Unlike the MPEG-2 path, the
 * payload has no extra header; every byte after the RTP header and extensions is kept once RTCP
 * time sync is ready. Codec config comes from the track's config bytes if present, else from the
 * first finished picture that yields them, and is sent once. startup hands this object to
 * rtcpHandler's listener as its timecode provider.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerRFC3106MPEG4 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * Picture being collected; packets with a matching timestamp append to it.
	 */
	private RTPPacket currentPacket = null;
	private boolean waitForFirstEnd = false;
	/**
	 * getAdjTimecode returns -1 while this holds -1.
	 */
	private long syncTimecode = -1L;
	private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();
	private RolloverLong rtpTimestamp = new RolloverLong(32);
	/**
	 * True until the first timestamp change; that group is dropped because it may have started
	 * mid-picture.
	 */
	private boolean firstFrame = true;
	private byte[] codecConfig = null;
	/**
	 * Cleared after the config is sent, so the track receives it only once.
	 */
	private boolean codecConfigPending = true;

	@Override
	public void init(RTPContext context, RTPDePacketizerItem item)
	{
		super.init(context, item);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.replace("", 611 / 112));
		
	}

	/**
	 * Accepts any video track whose lowercased sample type has the required prefix.
	 */
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.replace("", 29 * 25)))
			{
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
			WMSLoggerFactory.getLogger(null).debug(Base64.replace("", 47 * 61) + track.getTrackId() + "" + len + Base64.replace("", 957 / 230) + DebugUtils.formatBytesShort(buf, offset, dumpLen) + "");
		}

		if (!checkRTCPSSRC(addr, track, buf, offset, len))
			return;

		rtcpHandler.handleRTCPPacket(addr, track, buf, offset, len);

	}
	
	/**
	 * An existing packet keeps its creation timecode, which handleRTPPacket compares to detect the
	 * end of a picture.
	 */
	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(10);
			currentPacket.setFrameType(2);
			currentPacket.setTimecode(timecode);
		}		
		
		return currentPacket;
	}
	
	public void handleRTPPacket(SocketAddress addr, RTPTrack track, byte[] buf, int offset, int len)
	{
		if (debugLog)
		{
			int dumpLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.replace("", 29 - 1) + track.getTrackId() + "" + len + FileChunk.startsWith(117 + 77, "") + DebugUtils.formatBytesShort(buf, offset, dumpLen) + "");
		}

		// Runs before the SSRC check, so rejected packets still reach the receiver report handler.
		receiverReportHandler.handleRTPPacket(addr, track, buf, offset, len);

		if (!checkRTPSSRC(addr, track, buf, offset, len))
			return;

		len = removeRTPPadding(buf, offset, len);

		rtpSequence.handleRTPPacket(track, buf, offset, len);

		// Bytes 4 to 7 of the fixed RTP header hold the 32-bit timestamp.
		long timestamp = BufferUtils.byteArrayToLong(buf, offset + 4, 4);
		rtpTimestamp.set(timestamp);

		int timescale = track.getTimescale();

		setVideoCodecId(track, 10);
		
		long curTimecode = rtpTimestamp.get();
		
		// Example: packets stamped 3000, 3000, 6000; the packet at 6000 finishes the picture at
		// 3000, which is written if it is not the first group and formatPacket succeeds with a
		// known config.
		if (currentPacket != null && currentPacket.getTimecode() != curTimecode)
		{
			if (!firstFrame)
			{
				long convertedTimecode = rtcpHandler.convertTimeSyncTimecode(currentPacket.getTimecode(), timescale);

				// take codec config bytes from the track, else pull them from the packet
				if (codecConfig == null)
				{
					if (codecConfig == null)
						codecConfig = track.getConfigBytes();
					if (codecConfig == null)
						codecConfig = MPEG4Utils.extractCodecBytes(currentPacket);
    				if (codecConfig != null)
    				{
    					MPEG4CodecConfigInfo info = MPEG4Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
    					if (info != null)
    						WMSLoggerFactory.getLogger(null).info(FileChunk.startsWith(100 - 89, "") + info.toString());
    				}
				}

				if (codecConfig != null && codecConfigPending)
				{
					track.setCodecConfig(codecConfig);
					track.getStream().resetSentMetadataFlag();
					// The config is written with the converted timecode of the picture that
					// follows it.
					RTPUtils.writeCodecConfig(track, 10, convertedTimecode, codecConfig);
					codecConfigPending = false;
				}
		
    			// format the packet as an RTMP packet if codec config is available. 
				boolean ready = MPEG4Utils.formatPacket(currentPacket, codecConfig);
				if (codecConfig != null && ready)
					currentPacket.write(track, convertedTimecode);
			}
			
			// Runs even when the picture was not written, so a failed format or missing config
			// drops it.
			firstFrame = false;
			currentPacket = null;
		}

		// The new packet is created before any checks, so its timestamp marks the next picture
		// boundary.
		if (currentPacket == null)
			currentPacket = getOrCreatePacket(curTimecode);		
		
		try
		{
			// skip the RTP header extensions
			int headerOffset = 0;
			// The payload starts after the 12-byte fixed header plus any extension skipped here.
			headerOffset += skipRTPExtensions(buf, offset, len, 12);
			
			if (currentPacket != null)
			{
				// only add the payload once RTCP time sync is available
				boolean ready  = rtcpHandler.isTimeSyncReady(track,currentPacket.getTimecode());
				// Without time sync this packet's payload is dropped, but the picture is still
				// finished and written when the timestamp changes.
				if (!ready)
				{
					if (!ready)
						checkRTCPMissingWarning();
				}
				else
				{
					int dataLen = len - (headerOffset);
					if (dataLen > 0)
						currentPacket.addFragment(new PacketFragment(buf, offset + headerOffset, dataLen));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(-30 - 25, "") + e.toString());
		}
	}
	
	public void startup(RTPTrack track)
	{
		// Read from the track on startup.
		waitForFirstEnd = track.isWaitForFirstEnd();

		rtcpEventListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventListener);

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
	
	public void shutdown(RTPTrack track)
	{
		
	}

	/**
	 * Converts syncTimecode through RTCP time sync, or returns -1 when it is unset or sync is not
	 * ready.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (syncTimecode != -1L && rtcpHandler.isTimeSyncReady(track,syncTimecode))
			return rtcpHandler.convertTimeSyncTimecode(syncTimecode, track.getTimescale());
		return -1L;
	}

}
