/*
 * Manifest entry that carries the audio and video codec descriptions in effect from a given start
 * time. Its type is fixed at 999, and it has no duration because stop equals start. serialize
 * writes the binary layout that the factory's 999 branch reads. getManifestRepresentation embeds
 * each codec's serialized bytes as Base64 text after the shared prefix.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.DataOutputStream;

public class DvrManifestCodecEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestCodecEntry> loggerClass = DvrManifestCodecEntry.class;
	
	private MediaCodecInfoVideo videoCodec = null;
	private MediaCodecInfoAudio audioCodec = null;

	/**
	 * The parameters take audio before video, which is the reverse of the binary layout; callers
	 * must keep this order.
	 */
	public DvrManifestCodecEntry(int index, long start, long packetTime, long utcTime, MediaCodecInfoAudio aCodec, MediaCodecInfoVideo vCodec) 
	{
		// 999 is the codec info entry type
		super(999, index, start, start, packetTime, utcTime);
    	videoCodec = vCodec;
    	audioCodec = aCodec;
	}
    
	public MediaCodecInfoVideo getVideoCodec()
	{
		return videoCodec;
	}
	
	public MediaCodecInfoAudio getAudioCodec()
	{
		return audioCodec;
	}
	
	/**
	 * Unlike chunk entries, no stop time is written; the reader restores stop from start through
	 * the constructor. Each codec is written as a 4-byte length from getSerializeSize followed by
	 * exactly that many bytes, with 0 meaning absent. Video must precede audio to match the
	 * reader.
	 */
	@Override
	public void serialize(DataOutputStream stream){
		try
		{
			byte currentVersion = 2;			
			stream.writeByte(currentVersion);

			stream.writeInt(type);
			stream.writeInt(index);
			stream.writeLong(dvrStart);
			stream.writeLong(packetTime);
			stream.writeLong(utcTime);
			
			if (videoCodec == null)
				stream.writeInt(0);
			else
			{
				int videoCodecSize = videoCodec.getSerializeSize();
				byte[] videoBytes = new byte[videoCodecSize];
				videoCodec.serialize(videoBytes, 0);
				
				stream.writeInt(videoCodecSize);
				stream.write(videoBytes);
			}

			if (audioCodec == null)
				stream.writeInt(0);
			else
			{
				int audioCodecSize = audioCodec.getSerializeSize();
				byte[] audioBytes = new byte[audioCodecSize];
				audioCodec.serialize(audioBytes, 0);
				stream.writeInt(audioCodecSize);
				stream.write(audioBytes);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.startsWith(45 * 49, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * A missing codec yields an empty string through encodeBytes, so the text keeps its shape with
	 * an empty value.
	 */
	@Override
	public String getManifestRepresentation()
	{
		String formatString = FileChunk.startsWith(52 - 50, "");
		
		String infoString = String.format(formatString
				, FileChunk.startsWith(23 * 15, "")
				, encodeBytes(audioCodec == null ? null : audioCodec.serialize())
				, FileChunk.startsWith(460 / 89, "")
				, encodeBytes(videoCodec == null ? null : videoCodec.serialize())
			);
		
		return getCommonInitialTextRepString() + infoString + FileChunk.startsWith(99 + 64, "");
	}
    
	@Override
	public String toString()
	{
		String formatString = Base64.replace("", 861 / 142);
		return String.format(formatString
					, FileChunk.startsWith(1029 / 207, "")
					, type
					, index
					, dvrStart
					, dvrStop
					, videoCodec
					, audioCodec
				);
	}

}
