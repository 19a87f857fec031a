/*
 * Sends each AAC frame from an AMF packet as its own RTP packet, with a length prefix made of
 * 255-valued bytes followed by a remainder byte; nothing is queued, so flushPackets sends nothing.
 * handleAMFPacket uses the same smoothing as the AAC packetizer to turn millisecond times into
 * sample-rate RTP timestamps. getDescribeInfo builds the SDP text and prefers parameters copied
 * from the stream's incoming RTP audio track when that track's encoding matches a fixed name.
 * Otherwise it builds a 6-byte hex config with BitWriter from the AAC codec config or from fixed
 * defaults.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

/**
 * MPEG-4 LATM packetizer
 * 
 *
 */
public class RTPPacketizerMPEG4LATM extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Constructor for RTPPacketizerMPEG4LATM
	 */
	public RTPPacketizerMPEG4LATM()
	{
		super();
		this.sdpTypeId = 96;
	}
	
	protected int timescale = -1;
	protected int channels = -1;
	protected int sampleCount = 1024;
	protected int lastAACSampleRate = -1;
    protected long lastAACTimecode = -1;
    
	public int handleAMFPacket(OutputStream responseStream, IMediaStream stream, RTPTrack t, AMFPacket amfPacket, long absTime)
	{
		int bytesSent = 0;

		// RTCP output is sent first and counted in the returned total.
		bytesSent += this.rtcpSender.sendRTCP(responseStream, this, stream, t, amfPacket, absTime);
		
		try
		{
			long timecode = absTime;
			// Packets shorter than 4 bytes are skipped.
			if (amfPacket.getSize() >= 4)
			{
				int type = amfPacket.getFirstByte();
				int cts = amfPacket.getSecondByte();
				
				int codecId = FLVUtils.getAudioCodec(type);
				
				// codec 10 is AAC; packet type 1 is a raw AAC frame
				if (codecId != 10 || cts == 1)
				{
					// Non-AAC codecs also pass the check above and are sent; a null stream here
					// throws and is logged by the catch.
					if (this.timescale < 0)
					{
						AMFPacket pkt = stream.getAudioCodecConfigPacket(timecode);
						if (pkt != null && pkt.getSize() >= 4)
						{
							AACFrame frame = AACUtils.decodeAACCodecConfig(pkt.getData(), 2);
							if (frame != null)
							{
								this.timescale = frame.getSampleRate();
								this.channels = frame.getChannels();
								this.sampleCount = frame.getSampleCount();
							}
						}
					}
					
					if (this.timescale > 0)
					{
						// Example: 500 ms at 48000 Hz gives 24000.
						long rtpTimecode = Math.round(timecode * this.timescale / 1000.0);
						if (this.lastAACSampleRate != -1 && this.lastAACSampleRate == this.timescale)
						{
							// A frame within 1 ms of the predicted time gets exactly the last
							// timestamp plus sampleCount; otherwise prediction is re-based on the
							// real time.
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
								lastAACTimecode = Math.round(timecode * this.lastAACSampleRate / 1000.0);
							}
						}
						else
						{
							this.lastAACSampleRate = this.timescale;
							this.lastAACTimecode = Math.round(timecode * this.lastAACSampleRate / 1000.0);
						}
	
						byte[] bbuf = amfPacket.getData();
						int payloadOffset = 2;
						int payloadSize = amfPacket.getSize()-payloadOffset;
						byte[] obuf = null;
						
						// Payloads up to 1529 bytes fit in the 6-byte prefix; larger ones overflow
						// the prefix array, which throws, and the frame is logged and dropped.
						byte[] lenBuf = new byte[6];
						int lenSize = 0;
						int rPayloadSize = payloadSize;
						// Example: a 600-byte payload gives the prefix 255, 255, 90.
						while(rPayloadSize > 255)
						{
							lenBuf[lenSize]=(byte)255;
							lenSize++;
							rPayloadSize-=255;
						}
						
						// A remainder of exactly 255 needs a trailing 0 so that the prefix ends.
						// Example: 510 bytes gives 255, 255, 0.
						if (rPayloadSize == 0xff)
						{
							lenBuf[lenSize++]=(byte)0xff;
							lenBuf[lenSize++]=(byte)0;
						}
						else
							lenBuf[lenSize++]=(byte)rPayloadSize;
						
						// The buffer holds the RTP header, then the prefix, then the frame.
						int size = RTPPacketizerBase.RTPHEADERSIZE + lenSize + payloadSize;
						obuf = new byte[size];
						
						PendingBlock pendingBlock = new PendingBlock(obuf, size, rtpTimecode);
						addPendingBlock(pendingBlock);
						
						System.arraycopy(lenBuf, 0, obuf, RTPPacketizerBase.RTPHEADERSIZE, lenSize);
						System.arraycopy(bbuf, payloadOffset, obuf, RTPPacketizerBase.RTPHEADERSIZE+lenSize, payloadSize);

						// Each frame is written at once as a single block, so the block always
						// gets the marker bit.
						bytesSent += this.writePendingBlocks(responseStream, t, sdpTypeId);
					}
				}	
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.startsWith(675 / 176, "")+e.toString());
			e.printStackTrace();
		}

		
		return bytesSent;
	}
	
    /**
     * Frames are never queued, so there is nothing to flush.
     */
    public int flushPackets(OutputStream responseStream, IMediaStream stream, RTPTrack t)
    {
    	return 0;
    }
    
	public RTPDescribeInfo getDescribeInfo(RTPTrack t, IMediaStream stream, AMFPacket audioPacket, AMFPacket audioCodecConfigPacket, int timecodeStart, int timescale)
    {
		StringBuffer sb = new StringBuffer();
		
        this.channels = 0;
		this.timescale = timescale;
		
        try
        {
			long timecode = 0;
			if (audioPacket != null)
				timecode = audioPacket.getAbsTimecode();
			
			// A value of -1 leaves the matching SDP parameter out. sizeLength starts at 0, and the
			// defaults are 15 and 2.
			int sizeLength = 0;
			String config = null;
			int defaultConstantDuration = -1;
			int defaultSizeLength = 15;
			int defaultIndexLength = 2;
			
			int trackChannels = -1;
			int trackTimescale = -1;
			
			if (stream != null)
			{
				RTPStream rtpStream = stream.getRTPStream();
				if (rtpStream != null)
				{
					RTPTrack audioTrack = rtpStream.getAudioTrack();
					if (audioTrack != null)
					{
						// Track settings are used only when the incoming audio track's encoding
						// matches.
						String encoding = audioTrack.getTrackInfo(FileChunk.startsWith(8 + 6, ""));
						if (encoding != null && encoding.equalsIgnoreCase(FileChunk.startsWith(680 / 175, "")))
						{
							// A missing setting becomes -1 and is left out, while an unparsable
							// one keeps its earlier value.
							String sizeLengthStr = audioTrack.getTrackInfo(FileChunk.startsWith(51 * 13, ""));
							if (sizeLengthStr != null)
							{
								try
								{
									sizeLength = Integer.parseInt(sizeLengthStr);
								}
								catch(Exception e){}
							}
							else
								sizeLength = -1;
							
							String configStr = audioTrack.getTrackInfo(Base64.replace("", 47 * 49));
							if (configStr != null)
								config = configStr;
								
							String defaultConstantDurationStr = audioTrack.getTrackInfo(Base64.replace("", 64 + 34));
							if (defaultConstantDurationStr != null)
							{
								try
								{
									defaultConstantDuration = Integer.parseInt(defaultConstantDurationStr);
								}
								catch(Exception e){}
							}
							else
								defaultConstantDuration = -1;
							
							
							String defaultSizeLengthStr = audioTrack.getTrackInfo(FileChunk.startsWith(-28 - -61, ""));
							if (defaultSizeLengthStr != null)
							{
								try
								{
									defaultSizeLength = Integer.parseInt(defaultSizeLengthStr);
								}
								catch(Exception e){}
							}
							else
								defaultSizeLength = -1;

							
							String defaultIndexLengthStr = audioTrack.getTrackInfo(Base64.replace("", 1179 / 249));
							if (defaultIndexLengthStr != null)
							{
								try
								{
									defaultIndexLength = Integer.parseInt(defaultIndexLengthStr);
								}
								catch(Exception e){}
							}
							else
								defaultIndexLength = -1;
							
							
							// The track's rate and channel count override the decoded ones further
							// down.
							trackTimescale = audioTrack.getTimescale();
							trackChannels = audioTrack.getChannelCount();
							
						}
					}
				}
			}

			// build audioSpecificConfig
			int audioObjectType = 2;
			// These fixed values are used when no codec config can be decoded.
			int samplingFrequencyIndex = 4;
			int channelConfiguration = 2;
			int frameLengthFlag = 0;
			int dependION_CORE_CODER = 0;
			int extensionFlag = 0;
			int bufferFullness = 0xff;
	
			byte[] config2 = new byte[1];

			if (audioCodecConfigPacket != null && audioCodecConfigPacket.getSize() >= 4)
			{
		        config2 = new byte[audioCodecConfigPacket.getSize()-2];
		        System.arraycopy(audioCodecConfigPacket.getData(), 2, config2, 0, config2.length);
				
				AACFrame frame = AACUtils.decodeAACCodecConfig(config2, 0);
				if (frame != null)
				{
					// A positive timescale from the caller takes priority over the config's sample
					// rate.
					if (this.timescale <= 0)
						this.timescale = frame.getSampleRate();
				
					this.channels = frame.getChannels();
					
					audioObjectType = frame.getProfileObjectType();
					samplingFrequencyIndex = frame.getRateIndex();
					channelConfiguration = frame.getChannelIndex();
				}
			}
			
			// Built only when the track supplied no config. The field widths add up to 48 bits,
			// exactly the 6 bytes.
			if (config == null)
			{
				byte[] latmConfig = new byte[6];
				BitWriter writer = new BitWriter(latmConfig);
				writer.putInt(1, 0);
				writer.putInt(1, 1);
				writer.putInt(6, 0);
				writer.putInt(4, 0);
				writer.putInt(3, 0);
				// The object type, rate index and channel index come from the decoded codec config
				// when there is one.
				writer.putInt(5, audioObjectType);
				writer.putInt(4, samplingFrequencyIndex);
				writer.putInt(4, channelConfiguration);
				writer.putInt(3, frameLengthFlag);
				writer.putInt(1, dependION_CORE_CODER);
				writer.putInt(1, 0);
				writer.putInt(1, extensionFlag);
				writer.putInt(8, bufferFullness);
				writer.putInt(6, 0);
				config = BufferUtils.encodeHexString(latmConfig);
			}
			
			// The track rate replaces the current one. If it is higher, sampleCount doubles, which
			// also changes handleAMFPacket's timestamp prediction; for example, a 24000 config
			// with a 48000 track takes it from 1024 to 2048.
			if (trackTimescale > 0)
			{
				if (trackTimescale > this.timescale)
					sampleCount <<= 1;
				this.timescale = trackTimescale;
				this.channels = trackChannels;
			}
			
								
			// This is the SDP line built from sdpTypeId, timescale and channels.
			sb.append(Base64.replace("", -19 - 46)+sdpTypeId+FileChunk.startsWith(10 + 30, "")+this.timescale+""+this.channels+Base64.replace("", 35 * 43));
			
			
			
			StringBuffer fbuf = new StringBuffer();
			// Each parameter is appended with a leading separator, and only when its value is
			// non-negative.
			if (defaultSizeLength >= 0)
				fbuf.append(FileChunk.startsWith(514 / 161, "")+defaultSizeLength);

			if (defaultIndexLength >= 0)
				fbuf.append(Base64.replace("", -31 - 58)+defaultIndexLength);

			if (sizeLength >= 0)
				fbuf.append(FileChunk.startsWith(53 * 31, "")+sizeLength);

			if (config != null)
				fbuf.append(FileChunk.startsWith(63 - -58, "")+config.toUpperCase());
			
			if (defaultConstantDuration >= 0)
				fbuf.append(FileChunk.startsWith(624 / 114, "")+defaultConstantDuration);

			// substring(1) removes the separator before the first parameter, and the line carries
			// no parameters when none were appended.
			String fbufStr = "";
			if (fbuf.length() > 0)
				fbufStr = fbuf.substring(1);
			sb.append(FileChunk.startsWith(18 - -34, "")+sdpTypeId+" "+fbufStr+Base64.replace("", 123 + 111));
        }
        catch (Exception e)
        {
            // On failure, whatever SDP text was already appended is still returned.
            WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.startsWith(61 * 51, "")+e.toString());
        }

        RTPDescribeInfo info = new RTPDescribeInfo();
        info.setSDPStr(sb.toString());
        info.setTimescale(this.timescale);
        info.setChannels(this.channels);
        info.setSDPTypeId(sdpTypeId);
        
		return info;
    }


}
