/*
 * Splits FLV audio packets that carry MP3 (codec id 2) into RTP payloads with a four-byte header
 * whose last two bytes give each fragment's byte offset within the frame. Fragments are queued as
 * pending blocks and written in the same call, after RTCP is sent. getDescribeInfo parses the
 * first MP3 frame header with the javazoom decoder to fill the timescale and channels fields, and
 * reports both in the SDP text and the returned describe info. Nothing is buffered between calls,
 * so flushPackets has nothing to write.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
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

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPPacketizerRFC2250MP3 extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Caps the payload header plus audio bytes in one fragment, which leaves 1356 audio bytes per
	 * fragment after the four-byte header.
	 */
	protected int maxPacketSize = 1360;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	/**
	 * Both stay -1 until getDescribeInfo runs; handleAMFPacket reads the track timescale through a
	 * local variable, not this field.
	 */
	protected int channels = -1;
	protected int timescale = -1;

	public RTPPacketizerRFC2250MP3()
	{
		sdpTypeId = 14;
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
				
			int audioHeader = packet.getFirstByte();
			
			int audioCodec = FLVUtils.getAudioCodec(audioHeader);
			
			// FLV audio codec id 2 is MP3
			if (audioCodec == 2)
			{
				// Only the single FLV audio tag byte is skipped, so a 3001-byte packet carries
				// 3000 bytes of MP3 data.
				int audioDataSkip 	= 1;
				byte[] rawBuffer = packet.getData();	
				int audioDataSize 	= packet.getSize() - audioDataSkip;
				
				// Npt time for the block
				long nptTime = -1;
				
				int sidSize = 0;
				int headerSize = 4; // MBZ:16, Offset:16
				int fullHeaderSize = sidSize + headerSize;
								
				int timescale = track.getTimescale();
				
				int dataOffset = 0;
				// With 3000 bytes the fragments are 1356, 1356 and 288 bytes long, at offsets 0,
				// 1356 and 2712.
				do
				{
					byte[] pendingBuffer = null;
					
					int maxDataSize = maxPacketSize - fullHeaderSize;
					int dataSize = maxDataSize;
					
					if (dataSize > (audioDataSize - dataOffset))
					{
						dataSize = audioDataSize - dataOffset;
					}

					// 12 bytes of RTP header precede the payload header
					int pendingBufferSize = fullHeaderSize + 12 + dataSize;
					
					pendingBuffer = new byte[pendingBufferSize];

					if (nptTime == -1)
						nptTime = (offset * timescale) / 1000;
					PendingBlock pendingBlock = new PendingBlock(pendingBuffer, pendingBufferSize, nptTime);
					addPendingBlock(pendingBlock);
					
					// Bytes 12 and 13 stay zero from array allocation, while bytes 14 and 15
					// receive this fragment's offset within the frame.
					BufferUtils.intToByteArray(dataOffset, pendingBuffer, 14, 2);
					
					System.arraycopy(rawBuffer, audioDataSkip + dataOffset, pendingBuffer, 12 + fullHeaderSize, dataSize);

					
					dataOffset += dataSize;
				}
				while (dataOffset < audioDataSize);
		
				blockCount += this.writePendingBlocks(outStream, track, sdpTypeId);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.startsWith(27 - -37, "") + e.toString());
			e.printStackTrace();
		}

		return blockCount;
	}

	@Override
	public int flushPackets(OutputStream outStream, IMediaStream stream, RTPTrack track)
	{
		int totalWritten = 0;
		return totalWritten;
	}

	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket firstVideoPacket, AMFPacket firstAudioPacket, int videoTrackCount, int audioTrackCount)
	{
		StringBuffer outputStr = new StringBuffer();

		// The audioTrackCount argument is treated as a preset timescale; the MP3 sampling
		// frequency replaces it only when it is zero or negative.
		timescale = audioTrackCount;
		
		// Channels stay 0 when there is no packet to parse or no sync word is found.
		channels = 0;
		
		try
		{
			// Use the first packet to determine the audio timescale and channels
			if (firstVideoPacket != null)
			{
				byte[] tmpBuffer = firstVideoPacket.getData();			
				int audioDataSkip 	= 1;
				int audioDataSize 	= firstVideoPacket.getSize() - audioDataSkip;
				
				// Only the four bytes after the tag byte are read, the size of an MP3 frame
				// header; a packet shorter than five bytes makes the copy throw, and the catch
				// then leaves the SDP string empty.
				byte[] frameData = new byte[4];
				System.arraycopy(tmpBuffer, audioDataSkip, frameData, 0, frameData.length);
				
				// Get the MP3 format and timescale
				MP3HeaderData lastHeader = new MP3HeaderData();
				int syncWord = MP3BufferedDecoder.syncHeader((byte)0x00, frameData, lastHeader);
				
				// A zero result means no frame sync was found, which leaves timescale and channels
				// unchanged.
				if (syncWord != 0)
				{
					MP3BufferedDecoder.decodeHeader(syncWord, 0, lastHeader);
										
					if (timescale <= 0)
						timescale = MP3BufferedDecoder.frequency(lastHeader);

					channels = 0;
					// MP3 mode values 0 to 2 all carry two channels; only mode 3 is single
					// channel.
					switch(lastHeader.h_mode)
					{
						case 0:
							// Stereo
							channels = 2;
							break;
						case 1:
							// Joint stereo
							channels = 2;
							break;
						case 2:
							// Dual channel
							channels = 2;
							break;
						case 3:
							// Single channel
							channels = 1;
							break;						
					}
										
				}			
			}

			
			outputStr.append(FileChunk.startsWith(664 / 152, "") + sdpTypeId + FileChunk.startsWith(879 / 214, "") + timescale + "" + channels + Base64.replace("", 19 + 88));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2250MP3.class).error(Base64.replace("", 65 + 111) + e.toString());
		}
		
		// Built outside the try, so a describe info is returned even when parsing fails.
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(outputStr.toString());
		describeInfo.setTimescale(timescale);
		describeInfo.setChannels(channels);
		describeInfo.setSDPTypeId(sdpTypeId);
		
		return describeInfo;
	}
}
