/*
 * Splits FLV video packets that carry codec id 9 into RTP payloads, each with a two-byte payload
 * header, and passes them to the base class for sending. Each handleAMFPacket call first sends
 * RTCP. It then queues one pending block per fragment through addPendingBlock and writes them all
 * with writePendingBlocks, so nothing is left for flushPackets. getDescribeInfo builds the SDP
 * text and timescale, using the sdpTypeId set in the constructor.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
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

public class RTPPacketizerRFC2190H263 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Caps the payload header plus media bytes in one fragment; the 12-byte RTP header comes on
	 * top, so a full fragment buffer is 1450 bytes.
	 */
	protected int maxPacketSize = 1438;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected boolean isBalanced = true;
	
	public RTPPacketizerRFC2190H263()
	{
		// Payload type 96 lies in the dynamic RTP range, so it has to be announced in the SDP that
		// getDescribeInfo builds.
		sdpTypeId = 96;
	}

	@Override
	public int handleAMFPacket(OutputStream outStream, IMediaStream stream, RTPTrack track, AMFPacket packet, long offset)
	{
		int blockCount = 0;
		blockCount += rtcpSender.sendRTCP(outStream, this, stream, track, packet, offset);
		
		try
		{
			if (packet.getSize() < 2)
				return blockCount;
				
			int videoHeader = packet.getFirstByte();
			int videoFrame = packet.getSecondByte();
			int videoCodec =FLVUtils.getVideoCodec(videoHeader);
			
			// Only packets carrying video codec id 9 are packetized
			if (videoCodec == 9)
			{
				byte[] rawBuffer = packet.getData();	
				
				// The first three bytes of the packet are skipped, so a 3000-byte packet leaves
				// 2997 media bytes.
				int videoDataSkip   = 3;				
				int videoDataSize 	= packet.getSize() - videoDataSkip;
				
				// Npt time for the block
				long nptTime = -1;
				
				int sidSize = 0;
				int headerSize = 2;
				int fullHeaderSize = sidSize + headerSize; // headerSize	16bits
				
				int timescale = track.getTimescale();
				
				int dataOffset = 0;				
				// A do-while always emits at least one block, even when no media bytes remain;
				// 2997 bytes at 1436 per fragment give chunks of 1436, 1436 and 125.
				do
				{
					byte[] pendingBuffer = null;
					
					int maxDataSize = maxPacketSize - fullHeaderSize;
					int dataSize = maxDataSize;
					
					if (dataSize > (videoDataSize - dataOffset))
					{
						dataSize = videoDataSize - dataOffset;
					}
					
					// 12 bytes of RTP header precede the payload header
					int pendingBufferSize = fullHeaderSize + 12 + dataSize;	
					pendingBuffer = new byte[pendingBufferSize];
					
					if (nptTime == -1)
						nptTime = (offset * timescale) / 1000;
					PendingBlock pendingBlock = new PendingBlock(pendingBuffer, pendingBufferSize, nptTime);
					addPendingBlock(pendingBlock);
					
					// First payload header byte marks the first fragment of the frame
					if (dataOffset == 0)
					{
						pendingBuffer[12] = (byte) 0x04;
					}
					else
					{
						pendingBuffer[12] = '\0';
					}
	
					
					// Media bytes are placed after the 12-byte RTP header and the two-byte payload
					// header, whose second byte stays zero from allocation.
					System.arraycopy(rawBuffer, videoDataSkip + dataOffset, pendingBuffer, 12 + fullHeaderSize, dataSize);
					
					dataOffset += dataSize;
				}
				while (dataOffset < videoDataSize);

				blockCount += this.writePendingBlocks(outStream, track, sdpTypeId);				
			}			

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(FileChunk.startsWith(7 * 55, "") + e.toString());
			e.printStackTrace();
		}
		
		return blockCount;
	}

	@Override
	public int flushPackets(OutputStream outStream, IMediaStream stream, RTPTrack track)
	{
		// Always zero, because handleAMFPacket writes every block it queues before it returns.
		int totalWritten = 0;
		return totalWritten;
	}

	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket firstVideoPacket, AMFPacket firstAudioPacket, int videoTrackCount, int audioTrackCount)
	{
		StringBuffer outputStr = new StringBuffer();

		// The timescale is taken from the audioTrackCount argument and falls back to 90000 when
		// that is zero or negative.
		int packetizerTimescale = audioTrackCount;		
		if (packetizerTimescale <= 0)
			packetizerTimescale = 90000;

		try
		{
			int sdpTypeId = this.sdpTypeId;
			outputStr.append(FileChunk.startsWith(35 * 23, "") + sdpTypeId + FileChunk.startsWith(258 / 78, "") + packetizerTimescale + FileChunk.startsWith(21 * 21, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(FileChunk.startsWith(578 / 112, "") + e.toString());	
		}
		
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(outputStr.toString());
		describeInfo.setTimescale(packetizerTimescale);
		describeInfo.setSDPTypeId(sdpTypeId);
		
		return describeInfo;
	}

}
