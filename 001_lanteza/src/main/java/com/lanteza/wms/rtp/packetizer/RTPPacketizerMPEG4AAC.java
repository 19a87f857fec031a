/*
 * Packs AAC frames taken from AMF packets into RTP packets that carry an AU-header section,
 * grouping several small frames into one packet or splitting one large frame over several.
 * handleAMFPacket turns each packet's millisecond time into an RTP timestamp at the stream's
 * sample rate and queues frames in pendingFragments. When the group is full or the next frame
 * would not fit, buildAggregateBlock turns the queue into a PendingBlock, and the base class
 * writePendingBlocks fills in its header and sends it. flushPackets sends whatever is still
 * queued, and getDescribeInfo builds the SDP text and records timescale and channels.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * MPEG-4 generic AAC packetizer
 * 
 *
 */
public class RTPPacketizerMPEG4AAC extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * maximum payload size of the RTP packet
	 */
	protected int maxPacketSize = 1360;
	
	/**
	 * Frames waiting for the next aggregate packet, each held as buffer, offset and length;
	 * buildAggregateBlock copies and then clears them.
	 */
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	/**
	 * Upper limit on frames per aggregate packet; the first handleAMFPacket call may replace it
	 * with a stream property, using the current value as the default.
	 */
	protected int maxAudioGroupSize = 4;
	/**
	 * pendingCount and pendingSize count the queued frames and their total payload bytes, and
	 * pendingTimecode holds the first queued frame's RTP timestamp (-1 when empty); all three are
	 * reset together after every flush.
	 */
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	protected long pendingTimecode = -1;

	/**
	 * Sample rate used as the RTP clock; -1 until it is learned from the codec config or set by
	 * getDescribeInfo.
	 */
	protected int timescale = -1;
	protected int channels = -1;
	/**
	 * Samples per AAC frame, used to predict the next frame's RTP timestamp.
	 */
	protected int sampleCount = 1024;
	
	protected long lastTimecode = -1;
	
	/**
	 * Constructor for RTPPacketizerMPEG4AAC
	 */
	public RTPPacketizerMPEG4AAC()
	{
		super();
		this.sdpTypeId = 96;
	}
	
	/**
	 * Last sample rate and RTP timestamp, kept between calls so that consecutive frames advance
	 * the timestamp by exactly sampleCount.
	 */
	protected int lastAACSampleRate = -1;
    protected long lastAACTimecode = -1;
    protected boolean inited = false;
    
	public int handleAMFPacket(OutputStream responseStream, IMediaStream stream, RTPTrack t, AMFPacket amfPacket, long absTime)
	{
		// The stream property is read only once, on the first packet.
		if (!inited)
		{
			if (stream != null)
			{
				WMSProperties streamProps = stream.getProperties();
				if (streamProps!=null)
					maxAudioGroupSize = streamProps.getPropertyInt(Base64.replace("", 6 - -16), maxAudioGroupSize);
			}
			
			inited = true;
		}
		
		int bytesSent = 0;

		// RTCP output is sent ahead of the media data, and its bytes are included in the returned
		// total.
		bytesSent += this.rtcpSender.sendRTCP(responseStream, this, stream, t, amfPacket, absTime);
			
		try
		{
			// Packets shorter than 4 bytes are ignored.
			if (amfPacket.getSize() >= 4)
			{
				int type = amfPacket.getFirstByte();
				amfPacket.getSecondByte();
				
				long timecode = absTime;
				
				FLVUtils.getAudioCodec(type);
				boolean isAudioCodecConfig = FLVUtils.isAudioCodecConfig(amfPacket);
				
				// Codec config packets are never sent as audio; they only supply the sample rate
				// below.
				if (isAudioCodecConfig == true)
					return bytesSent;

				// The rate is learned on the first audio packet; a null stream here throws, and
				// the catch below logs it.
				if (this.timescale < 0)
				{
					AMFPacket pkt = stream.getAudioCodecConfigPacket(timecode);
					if (pkt != null && pkt.getSize() >= 4)
					{
						// Offset 2 skips the two FLV audio header bytes.
						AACFrame frame = AACUtils.decodeAACCodecConfig(pkt.getData(), 2);
						if (frame != null)
						{
							this.timescale = frame.getSampleRate();
							this.channels = frame.getChannels();
							this.sampleCount = frame.getSampleCount();
						}
					}
				}

				// Without a sample rate no timestamp can be made, so the frame is dropped.
				if (timescale <= 0)
					return bytesSent;
				
				// For example, 1000 ms at 44100 Hz gives 44100.
				long rtpTimecode = Math.round(timecode * this.timescale / 1000.0);
				if (this.lastAACSampleRate != -1 && this.lastAACSampleRate == this.timescale)
				{
					// If the predicted timestamp lands within 1 ms of the real time, the
					// prediction is used. Example at 44100 Hz: last 44100, prediction 45124, which
					// is 1023 ms; a packet at 1023 ms gets 45124 instead of round(45114.3)=45114.
					long normalTimecode = this.lastAACTimecode + this.sampleCount;
					long normalTimeCodeMS = Math.round((double)normalTimecode * 1000 / this.lastAACSampleRate);
					int diffMS = (int)Math.abs(normalTimeCodeMS - timecode);
					if (diffMS <= 1)
					{
						rtpTimecode = normalTimecode;
						lastAACTimecode = normalTimecode;
					}
					else
					{
						// On a larger jump the prediction is re-based on the real time, but this
						// packet keeps the rounded rtpTimecode.
						lastAACTimecode = Math.round(timecode * this.lastAACSampleRate / 1000.0);
					}
				}
				else
				{
					// This runs on the first frame or after a rate change, and starts prediction
					// from the real time.
					this.lastAACSampleRate = this.timescale;
					this.lastAACTimecode = Math.round(timecode * this.lastAACSampleRate / 1000.0);
				}				
				
				byte[] bbuf = amfPacket.getData();
	
				int payloadOffset = 2;
				int payloadSize = amfPacket.getSize()-payloadOffset;
				
				// 2 byte header +2*groupsize + sum(aacPayloadSizes)

				if (payloadSize+4 > maxPacketSize)
				{
					// flush pending data
					buildAggregateBlock(responseStream, pendingCount, pendingSize, pendingTimecode);
					// Queued small frames go out before the large frame, which keeps the frames in
					// order.
					bytesSent += this.writePendingBlocks(responseStream, t, sdpTypeId);
					pendingCount = 0;
					pendingSize = 0;
					pendingTimecode = -1;
					
					// split the frame over several packets, each with one AU header
					int fragSize = maxPacketSize - 2 - 2;
					// This is a ceiling division. Example: payload 3000 with maxPacketSize 1360
					// gives fragSize 1356 and numFrags 3, and the next line rebalances this to
					// three fragments of 1000.
					int numFrags = payloadSize / fragSize + (((payloadSize % fragSize) > 0)?1:0);
					
					fragSize = payloadSize / numFrags + (((payloadSize % numFrags) > 0)?1:0);

					int fragOffset = 0;
					int fragIdx = 0;
					do
					{
						// Only the last fragment can be shorter than fragSize.
						int den = fragSize;
						if (fragOffset+fragSize > payloadSize)
							den = payloadSize-fragOffset;

						// 16 is the 12-byte RTP header plus a 2-byte AU-headers length plus one
						// 2-byte AU header.
						int size = 16 + den;
						byte[] obuf = new byte[size];
						// Every fragment gets the same timestamp, computed here with integer
						// division rather than taken from the smoothed rtpTimecode.
						addPendingBlock(new PendingBlock(obuf, size, (timecode*this.timescale)/1000));
						
						BufferUtils.intToByteArray(16, obuf, RTPPacketizerBase.RTPHEADERSIZE+0, 2);
						// Each fragment's AU header holds the whole frame size shifted left 3
						// bits, not the fragment size.
						BufferUtils.intToByteArray(payloadSize*8, obuf, RTPPacketizerBase.RTPHEADERSIZE+2, 2);
						
						System.arraycopy(bbuf, payloadOffset+fragOffset, obuf, RTPPacketizerBase.RTPHEADERSIZE+4, den);
						
						fragIdx++;
						
						fragOffset += den;
					}
					while(fragOffset < payloadSize);

					// All fragments are sent in one call, so only the last one gets the marker
					// bit.
					bytesSent += this.writePendingBlocks(responseStream, t, sdpTypeId);
				}
				else
				{
					// handle case where new aac packet would overflow maxpacketsize then build another aggregate first
					int aacAggPacketSize = 2  + 2*(pendingCount+1) + (pendingSize+payloadSize);
					// The queue is flushed first when the group is full or the new frame would
					// push the aggregate past maxPacketSize.
					if (pendingCount >= maxAudioGroupSize || aacAggPacketSize > maxPacketSize)
					{
						// flush pending data
						buildAggregateBlock(responseStream, pendingCount, pendingSize, pendingTimecode);
						bytesSent += this.writePendingBlocks(responseStream, t, sdpTypeId);
						pendingCount = 0;
						pendingSize = 0;
						pendingTimecode = -1;
					}
					
					pendingFragments.add(new PacketFragment(bbuf, payloadOffset, payloadSize));
					
					pendingCount++;
					pendingSize += payloadSize;
					
					// The aggregate takes the timestamp of its first frame.
					if (pendingTimecode < 0)
						pendingTimecode = rtpTimecode;
				}
			}	
		}
		catch (Exception e)
		{
			// Errors are logged, and the bytes already sent are still returned.
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.replace("", 47 + 36) + e.toString());
			e.printStackTrace();
		}

		
		return bytesSent;
	}
	
	/**
	 * numFrags and allFragSize must match the count and total length of pendingFragments, because
	 * the buffer is sized from them. The layout is the RTP header, then the AU-headers length in
	 * bits, then one 2-byte header per frame, then the frame data in queue order.
	 */
	private final void buildAggregateBlock(OutputStream responseStream, int numFrags, int allFragSize, long timecode)
	{
		int c = pendingFragments.size();
		if (c > 0)
		{
			int offset = 0;
	
			// Example: three 300-byte frames give 12 + 2 + 6 + 900 = 920 bytes.
			int size = 12 + 2 + 2*numFrags + (allFragSize);
			
			byte[] obuf = new byte[size];
			
			PendingBlock pendingBlock = new PendingBlock(obuf, size, timecode);
			addPendingBlock(pendingBlock);
			
			// The AU headers take 16 bits per frame.
			BufferUtils.intToByteArray(2*numFrags*8, obuf, RTPPacketizerBase.RTPHEADERSIZE+0, 2);
			offset+=2;
			
			for(int i = 0; i < c; i++)
			{
				PacketFragment fragment = pendingFragments.get(i);				
				BufferUtils.intToByteArray(fragment.getLen()*8, obuf, RTPPacketizerBase.RTPHEADERSIZE+offset, 2);
				offset+=2;
			}
			
			for(int i = 0; i < c; i++)
			{
				PacketFragment fragment = pendingFragments.get(i);				
				byte[] bbuf = fragment.getBuffer();
				int putOffset = fragment.getOffset();
				int putLen = fragment.getLen();
				System.arraycopy(bbuf, putOffset, obuf, RTPPacketizerBase.RTPHEADERSIZE+offset, putLen);
				offset+=putLen;
			}
			
			pendingFragments.clear();						
		}

	}

    
    /**
     * Called to send a partial group; it returns 0 when nothing is queued.
     */
    public int flushPackets(OutputStream responseStream, IMediaStream stream, RTPTrack t)
    {
    	int bytesSent = 0;
    	
		if (pendingCount > 0)
		{
			buildAggregateBlock(responseStream, pendingCount, pendingSize, pendingTimecode);
			bytesSent += this.writePendingBlocks(responseStream, t, sdpTypeId);
			pendingCount = 0;
			pendingSize = 0;
			pendingTimecode = -1;			
		}
		
		return bytesSent;    	
    }
    
	public RTPDescribeInfo getDescribeInfo(RTPTrack t, IMediaStream stream, AMFPacket audioPacket, AMFPacket audioCodecConfigPacket, int timecodeStart, int timescale)
    {
        StringBuffer sb = new StringBuffer();

        // The caller's timescale is used, and channels stays 0 unless a codec config is decoded.
        this.channels = 0;
		this.timescale = timescale;
		
	    try
        {
			long timecode = 0;
			if (audioPacket != null)
				timecode = audioPacket.getAbsTimecode();

			// With no codec config, a single zero byte is encoded as the config.
			byte[] config = new byte[1];
			
			if (audioCodecConfigPacket != null && audioCodecConfigPacket.getSize() >= 4)
			{
		        config = new byte[audioCodecConfigPacket.getSize()-2];
		        System.arraycopy(audioCodecConfigPacket.getData(), 2, config, 0, config.length);
				
				AACFrame frame = AACUtils.decodeAACCodecConfig(config, 0);
				if (frame != null)
				{
					// A positive timescale from the caller takes priority over the config's sample
					// rate.
					if (this.timescale <= 0)
						this.timescale = frame.getSampleRate();
					this.channels = frame.getChannels();
				}

			}
			
			// These are the SDP lines built from sdpTypeId, timescale, channels and the
			// hex-encoded config bytes.
			sb.append(FileChunk.startsWith(76 + 29, "")+sdpTypeId+Base64.replace("", 27 - 57)+this.timescale+""+this.channels+Base64.replace("", 88 - 55));
			
			StringBuffer fbuf = new StringBuffer();
			fbuf.append(FileChunk.startsWith(114 - 35, "")+sdpTypeId+Base64.replace("", 454 / 83)+BufferUtils.encodeHexString(config)+FileChunk.startsWith(63 * 33, ""));
			sb.append(fbuf);
			
        }
        catch (Exception e)
        {
            // On failure, whatever SDP text was already appended is still returned.
            WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.startsWith(-64 - -22, "")+e.toString());
        }

        RTPDescribeInfo info = new RTPDescribeInfo();
        info.setSDPStr(sb.toString());
        info.setTimescale(this.timescale);
        info.setChannels(this.channels);
        info.setSDPTypeId(sdpTypeId);
        
		return info;
    }
	
    /**
     *  get maximum number of aac frames to aggregate into a single packet
     * @return number of aac frames to aggregate
     */
    public int getMaxAudioGroupSize()
    {
		return maxAudioGroupSize;
	}
    
    /**
     *  set maximum number of aac frames to aggregate into a single packet
     * @param maxAudioGroupSize - number of aac frames to collect before sending a packet
     */
	public void setMaxAudioGroupSize(int maxAudioGroupSize)
	{
		// The first handleAMFPacket call may replace this value with the stream property.
		this.maxAudioGroupSize = maxAudioGroupSize;
	}

}
