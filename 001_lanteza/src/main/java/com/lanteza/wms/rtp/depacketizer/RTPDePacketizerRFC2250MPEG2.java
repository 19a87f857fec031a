/*
 * Collects RTP payloads that share a timestamp into one MPEG-2 video RTPPacket and writes it when
 * a packet with a new timestamp arrives. The first such group is always discarded. The MPEG
 * video-specific header is parsed for the picture type, which becomes the frame type. Payload
 * bytes after this header are appended only once RTCP time sync is ready. Codec config bytes are
 * pulled from the first written picture that yields them and sent to the track once. With
 * dumpToFile set, each written frame's bytes are also appended to a local file.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerRFC2250MPEG2 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * Picture being collected; every packet whose timestamp matches its timecode adds to it.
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
	 * True until the first timestamp change; that first group is dropped because it may have
	 * started mid-picture.
	 */
	private boolean firstFrame = true;
	/**
	 * Set once from the first finished picture that yields config bytes and then kept for every
	 * later picture.
	 */
	private byte[] codecConfig = null;
	/**
	 * Cleared after the config is sent, so the track receives it only once.
	 */
	private boolean codecConfigPending = true;
	private String dumpFilePath = Base64.replace("", 24 + 60);
	/**
	 * When true, init deletes the dump file and each written picture's fragments are appended to
	 * it.
	 */
	private boolean dumpToFile = false;

	@Override
	public void init(RTPContext context, RTPDePacketizerItem item)
	{
		super.init(context, item);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.replace("", 860 / 142));
		
		if (dumpToFile)
		{
			try
			{
				// Deleting any earlier file means the dump holds only this session's frames;
				// failures are ignored.
				File dumpFile = new File(dumpFilePath);
				if (dumpFile.exists())
					dumpFile.delete(); 
			}
			catch (Exception ex)
			{
			}
		}
		
	}

	/**
	 * Accepts any video track whose lowercased sample type has the required prefix; no payload
	 * type is checked.
	 */
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.replace("", 1220 / 251)))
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
			WMSLoggerFactory.getLogger(null).debug(Base64.replace("", 531 / 154) + track.getTrackId() + "" + len + Base64.replace("", 55 - 28) + DebugUtils.formatBytesShort(buf, offset, dumpLen) + "");
		}

		if (!checkRTCPSSRC(addr, track, buf, offset, len))
			return;

		rtcpHandler.handleRTCPPacket(addr, track, buf, offset, len);

	}
	
	/**
	 * An existing packet keeps its creation timecode, which the timestamp-change test in
	 * handleRTPPacket compares against.
	 */
	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(11);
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
			WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(-46 - -35, "") + track.getTrackId() + "" + len + Base64.replace("", 9 * 61) + DebugUtils.formatBytesShort(buf, offset, dumpLen) + "");
		}

		// Runs before the SSRC check, so packets rejected below still reach the receiver report
		// handler.
		receiverReportHandler.handleRTPPacket(addr, track, buf, offset, len);

		if (!checkRTPSSRC(addr, track, buf, offset, len))
			return;

		len = removeRTPPadding(buf, offset, len);

		rtpSequence.handleRTPPacket(track, buf, offset, len);

		// Bytes 4 to 7 of the fixed RTP header hold the 32-bit timestamp.
		long timestamp = BufferUtils.byteArrayToLong(buf, offset + 4, 4);
		rtpTimestamp.set(timestamp);

		int timescale = track.getTimescale();

		setVideoCodecId(track, 11);
		
		long curTimecode = rtpTimestamp.get();
		
		// Example: packets stamped 9000, 9000, 12000 arrive; the third finds currentPacket stamped
		// 9000 and finishes it before starting a new packet at 12000. The finished picture is
		// written only if it is not the first group, formatPacket succeeds and codec config is
		// known.
		if (currentPacket != null && currentPacket.getTimecode() != curTimecode)
		{
			if (!firstFrame)
			{
				// The finished picture's own timecode is converted, not the new packet's.
				long convertedTimecode = rtcpHandler.convertTimeSyncTimecode(currentPacket.getTimecode(), timescale);

				// pull codec config bytes from the packet
				if (codecConfig == null)
				{
    				codecConfig = MPEG2Utils.extractCodecBytes(currentPacket);
    				if (codecConfig != null)
    				{
    					MPEG2CodecConfigInfo info = MPEG2Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
    					if (info != null)
    						WMSLoggerFactory.getLogger(null).info(Base64.replace("", 59 * 31) + info.toString());
    				}
				}

				if (codecConfig != null && codecConfigPending)
				{
					track.setCodecConfig(codecConfig);
					track.getStream().resetSentMetadataFlag();
					// The config goes out with the same converted timecode as the picture that
					// follows it.
					RTPUtils.writeCodecConfig(track, 11, convertedTimecode, codecConfig);
					codecConfigPending = false;
				}
		
    			// format the packet as an RTMP packet if codec config is available. 
				boolean ready = MPEG2Utils.formatPacket(currentPacket, codecConfig);
				if (codecConfig != null && ready)
				{
					
					currentPacket.write(track, convertedTimecode);
					
					if (dumpToFile)
					{
						try
						{
							File dumpFile = new File(dumpFilePath);
							// The file is reopened for each frame and positioned at its end, so
							// frames are appended in write order.
							RandomAccessFile r = new RandomAccessFile(dumpFile, FileChunk.startsWith(61 * 25, ""));
							r.seek(r.length());
							for(IPacketFragment fragment : currentPacket.getFragments())
							{
								r.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
							}
							r.close();
						}
						catch (Exception ex)
						{
						}
					}

				}
			}
			
			// Runs whether or not the picture was written, so a failed format or missing config
			// drops that picture.
			firstFrame = false;
			currentPacket = null;
		}

		// A new packet is created for the current timestamp before parsing, so even a packet with
		// a short header leaves an empty picture.
		if (currentPacket == null)
			currentPacket = getOrCreatePacket(curTimecode);		
		
		try
		{
			// parse the MPEG video-specific header
			int payloadOffset = skipRTPExtensions(buf, offset, len, 12);
			int headerOffset = 0;

			// T flag of the first byte, then skip the temporal reference byte
			int tFlag = (buf[offset + payloadOffset + headerOffset] >> 2 & 0x01) == 1 ? 1 : 0; headerOffset += 1;
			headerOffset += 1;
			
			// make sure we get one more byte
			if (payloadOffset + headerOffset >= len)
				return;
			
			// read the next 8 bits
			int N = (buf[offset + payloadOffset + headerOffset] >> 7 & 0x01) == 1 ? 1 : 0;
			int S2 = (buf[offset + payloadOffset + headerOffset] >> 6 & 0x01) == 1 ? 1 : 0;
			int B = (buf[offset + payloadOffset + headerOffset] >> 5 & 0x01) == 1 ? 1 : 0;
			int E = (buf[offset + payloadOffset + headerOffset] >> 4 & 0x01) == 1 ? 1 : 0;
			int P = (buf[offset + payloadOffset + headerOffset] >> 3 & 0x01) == 1 ? 1 : 0;
			// The low three bits give the MPEG picture coding type used below for the frame type.
			int pictureType = buf[offset + payloadOffset + headerOffset] & 0x07;
			
			// make sure we get another byte
			if (payloadOffset + ++headerOffset >= len)
				return;
			
			int backwardFullPelVector = (buf[offset + payloadOffset + headerOffset] >> 7 & 0x01) == 1 ? 1 : 0;
			int backwardForwardRef = buf[offset + payloadOffset + headerOffset] >> 4 & 0x07;
			int fullPelVector = (buf[offset + payloadOffset + headerOffset] >> 3 & 0x01) == 1 ? 1 : 0;
			int forwardForwardRef = buf[offset + payloadOffset + headerOffset] & 0x07;

			// make sure the next position is valid
			if (payloadOffset + ++headerOffset >= len)
				return;
			
			if (tFlag != 0)
			{
				int T = (buf[offset + payloadOffset + headerOffset + 0] >> 6 & 0x01) == 1 ? 1 : 0;
				int Q = (buf[offset + payloadOffset + headerOffset + 3] >> 6 & 0x01) == 1 ? 1 : 0;
				// The T flag consumes four bytes; Q and T inside it may each extend the header
				// further.
				headerOffset += 4;
				
				// make sure there is space to read more
				if (payloadOffset + headerOffset >= len)
					return;
				
				if (Q != 0)
				{
					headerOffset += 4;
					// make sure there is space to read more
					if (payloadOffset + headerOffset >= len)
						return;
					
				}
				if (T != 0)
				{
					// The byte at the current position, multiplied by four, is the number of extra
					// bytes to skip; for example, 3 skips 12 bytes.
					int length = buf[offset + payloadOffset + headerOffset] & 0xff;
					length <<= 2;
					headerOffset += length;

					// make sure there is space to read more
					if (payloadOffset + headerOffset >= len)
						return;
					
				}
			}

			if (currentPacket != null)
			{
				// Picture type 1 (intra) maps to frame type 1, types 3 and 4 map to 3, and every
				// other value, including 2, leaves 2.
				int videoFrameType = 2;
				if (pictureType == 0x01)
					videoFrameType = 1;
				else if (pictureType == 0x03 || pictureType == 0x04)
					videoFrameType = 3;
				currentPacket.setFrameType(videoFrameType);

				// only add the payload once RTCP time sync is available
				boolean ready  = rtcpHandler.isTimeSyncReady(track,currentPacket.getTimecode());
				if (!ready)
				{
					if (!ready)
						checkRTCPMissingWarning();
				}
				else
				{
					// Only bytes after the full parsed header are kept; a payload with none left
					// adds no fragment.
					int dataLen = len - (payloadOffset + headerOffset);
					if (dataLen > 0)
						currentPacket.addFragment(new PacketFragment(buf, offset + payloadOffset + headerOffset, dataLen));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.replace("", -21 + 43) + e.toString());
		}
	}
	
	public void startup(RTPTrack track)
	{
		// Read from the track on startup.
		waitForFirstEnd = track.isWaitForFirstEnd();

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
