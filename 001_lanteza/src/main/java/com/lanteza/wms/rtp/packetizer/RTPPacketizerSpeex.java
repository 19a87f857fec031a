/*
 * Packs Speex audio from FLV-style AMF packets into RTP payload blocks and builds the SDP
 * description for the track. handleAMFPacket first sends any due RTCP through rtcpSender. It then
 * cuts the audio after the leading FLV tag byte into blocks of at most maxPacketSize bytes, each
 * padded to a multiple of 4 and preceded by 12 header bytes, queues them as pending blocks and
 * writes them out in the same call. getDescribeInfo sets the timescale and channels fields from
 * the clock rate and audio header. Packet timestamps use the track's own timescale, not those
 * fields.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerSpeex extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Caps the payload bytes per block; the 12 header bytes and up to 3 padding bytes come on top,
	 * so a full block is 1452 bytes.
	 */
	protected int maxPacketSize = 1438;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	/**
	 * Stays -1 until getDescribeInfo runs, which sets it again on every call.
	 */
	protected int timescale = -1;
	protected int channels = -1;
	
	public RTPPacketizerSpeex()
	{
		// 96 is the first RTP dynamic payload type, so the SDP must map it to Speex.
		this.sdpTypeId = 96;
	}

	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long timecode)
	{
		int bytesWritten = 0;
		
		bytesWritten += rtcpSender.sendRTCP(outputStream, this, stream, track, amfPacket, timecode);
		
		try
		{
			// One byte is only the FLV audio tag byte with no audio behind it, so such packets
			// send only RTCP and return.
			if (amfPacket.getSize() >= 2)
			{
				int soundCodecId = FLVUtils.getAudioCodec(amfPacket.getFirstByte());
				// 11 is the FLV sound format id for Speex
				if (soundCodecId == 11)
				{
					int timeScale = track.getTimescale();
					
					byte[] amfData = amfPacket.getData();
					// Skips the FLV audio tag byte; everything after it is the Speex payload.
					int amfOfs = 1;
					int amfLen = amfPacket.getSize()-amfOfs;
					int ofs = 0;
					// Example: amfLen 3000 gives payloads of 1438, 1438 and 124 bytes. 1438 % 4 =
					// 2 adds 2 padding bytes, and 124 needs none.
					do
					{
						int payloadLen = maxPacketSize;
						if (payloadLen > amfLen - ofs)
							payloadLen = amfLen - ofs;

						int paddingLen = 0;
						if ((payloadLen % 4) > 0)
							paddingLen = 4 - (payloadLen % 4);
						
						int msgLen = 12 + payloadLen + paddingLen;
						byte[] msgBuffer = new byte[msgLen];
						// Turns the millisecond timecode into track clock units: 2000 ms at 16000
						// Hz gives 32000. Every fragment of one packet gets the same timestamp.
						RTPPacketizerBase.PendingBlock pendingBlock = new RTPPacketizerBase.PendingBlock(msgBuffer, msgLen, (timecode * timeScale) / 1000L);
						addPendingBlock(pendingBlock);

						// The payload starts at byte 12, leaving the first 12 bytes free for the
						// RTP header.
						System.arraycopy(amfData, amfOfs + ofs, msgBuffer, 12, payloadLen);
						
						for(int i=0;i<paddingLen;i++)
						{
							// The first padding byte is 0x7f and any later ones are 0xff.
							msgBuffer[12 + payloadLen + i] = (byte)(i==0?0x7f:0xff);
						}

						ofs+=payloadLen;
					}
					while(ofs<amfLen);
					
					// Sends every block queued above in one call; its byte count is added to the
					// RTCP bytes.
					bytesWritten += writePendingBlocks(outputStream, track, this.sdpTypeId);
				}
			}
		}
		catch(Exception e)
		{
			// On failure the error is logged, and the bytes counted so far, including RTCP, are
			// still returned.
			WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(Base64.replace("", 47 + 110)+e.toString());
			e.printStackTrace();
		}

		return bytesWritten;
	}

	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack track)
	{
		// Does nothing, because handleAMFPacket writes its blocks before it returns.
		return 0;
	}
	
	public RTPDescribeInfo getDescribeInfo(RTPTrack trackInfo, IMediaStream stream, AMFPacket audioHeader, AMFPacket videoHeader, int defaultChannels, int defaultClockRate)
	{
		StringBuffer sdp = new StringBuffer();
		
		// Resets to mono and the caller's clock rate on every call, so results from an earlier
		// description never carry over.
		channels = 1;
		timescale = defaultClockRate;		// default clock rate for speex audio
		
		try
		{
			if (audioHeader != null)
			{
				byte[] audioHeaderBytes = audioHeader.getData();
				int audioOfs = 1;
				int audioLen = audioHeader.getSize()-audioOfs;
	
				// A clock rate of zero or below becomes 16000 only when a header is present;
				// without a header a non-positive rate stays in the result.
				if (timescale <= 0)
					timescale = 16000;
	
				byte modeFlags = audioHeaderBytes[0];
				// Bit 0 of the FLV audio tag byte is the sound type: 0 means mono and 1 means
				// stereo.
				int mode = modeFlags & 0x01;
				if (mode == 0)
					channels = 1;
				else if (mode == 1)
					channels = 2;
			}
			
			sdp.append(FileChunk.startsWith(41 * 15, "")+sdpTypeId+Base64.replace("", 636 / 125)+timescale+""+channels+FileChunk.startsWith(1060 / 245, ""));		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(FileChunk.startsWith(61 * 43, "")+e.toString());
		}
		
		// Built even after an exception, so the SDP string may then be empty while timescale and
		// channels keep their last values.
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdp.toString());
		describeInfo.setTimescale(timescale);
		describeInfo.setChannels(channels);
		describeInfo.setSDPTypeId(sdpTypeId);
		
		return describeInfo;
	}
	
}
