/*
 * Reads one manifest entry from binary data and returns the matching subclass, chosen by the type
 * int that follows a leading version byte. Chunk types 8, 9 and 18, metadata type 0, time map type
 * 998 and codec type 999 each have their own field order, which must mirror the matching serialize
 * method. Version 1 data lacks the packet and UTC times, and the time map's chunk index; these are
 * then left at 0. Unknown types, parse failures and metadata entries with no payload all return
 * null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.nio.ByteBuffer;

public class DvrManifestEntryFactory
{
	private static final Class<DvrManifestEntryFactory> loggerClass = DvrManifestEntryFactory.class;
	
	
	public static DvrManifestEntry deserialize(byte[] data)
	{
		ByteBuffer buffer = ByteBuffer.wrap(data);
		return deserialize(buffer);
	}
	
	/**
	 * Reads from the buffer's current position and, on success, advances it past the entry, so a
	 * caller can read consecutive entries from one buffer. On failure the position is left
	 * wherever reading stopped.
	 */
	public static DvrManifestEntry deserialize(ByteBuffer buffer)
	{
		long packetTime = 0;
		long utcTime = 0;
		String container = null;
		String artifactFile = null;
		int size = 0;
		
		try
		{
			int type = -1;
			int index = -1;
			long dvrStart = -1;
			long dvrStop = -1;
			byte version = 0;
			
			version = buffer.get();
			
			type = buffer.getInt();
			
			switch(type)
			{
				// chunk entry types
				case 8:
				case 9:
				case 18:
					
					index  = buffer.getInt();
					dvrStart = buffer.getLong();
					dvrStop = buffer.getLong();
					
					// Packet and UTC times exist only from version 2 on; for version 1 data they
					// stay 0.
					if (version > 1)
					{
						packetTime = buffer.getLong();			
						utcTime = buffer.getLong();					
					}
					
					int containerLength = buffer.getInt();
					
					if (containerLength>0)
					{
						byte containerData[] = new byte[containerLength];
						buffer.get(containerData, 0, containerLength);
						container = new String(containerData);
					}
					
					int artifactLenght = buffer.getInt();
					
					if (artifactLenght>0)
					{
						byte artifactData[] = new byte[artifactLenght];
						buffer.get(artifactData, 0, artifactLenght);
						artifactFile = new String(artifactData);	

					}
					
					size = buffer.getInt();
					
					DvrChunkArtifact artifact = null;
									
					// An artifact is built only when both strings had a positive length. A missing
					// container or name drops the artifact even if size is nonzero.
					if (container!=null && artifactFile!=null)
						artifact = new DvrChunkArtifact(container, artifactFile, size);

					DvrEncryptionInfoHolder encryption = null;
					
					int encryptionSize = buffer.getInt();
					
					if (encryptionSize > 0)
					{
						byte encryptionData[] = new byte[encryptionSize];
						buffer.get(encryptionData, 0, encryptionSize);
						encryption = new DvrEncryptionInfoHolder();
						// The holder parses only this copied slice, so its reads cannot run into
						// the next entry's bytes. The holder logs its own errors, so the chunk
						// entry is still returned.
						encryption.deserialize(encryptionData);
					}
					
						
					return new DvrManifestChunkEntry(type, index, dvrStart, dvrStop, packetTime, utcTime, artifact, encryption);	
					
				// stream metadata entry
				case 0:
					
					index  = buffer.getInt();
					dvrStart = buffer.getLong();
									
					if (version > 1)
					{
						packetTime  = buffer.getLong();			
						utcTime = buffer.getLong();			
					}
					
					// containerLength, artifactLenght and artifact were declared in the chunk case
					// above. A switch body is one scope, so this case reuses them by assignment.
					containerLength = buffer.getInt();
					
					if (containerLength>0)
					{
						byte containerData[] = new byte[containerLength];
						buffer.get(containerData, 0, containerLength);
						container = new String(containerData);
					}
					
					artifactLenght = buffer.getInt();
					
					if (artifactLenght>0)
					{
						byte artifactData[] = new byte[artifactLenght];
						buffer.get(artifactData, 0, artifactLenght);
						artifactFile = new String(artifactData);	

					}
					
					size = buffer.getInt();
					
					artifact = null;
									
					if (container!=null && artifactFile!=null)
						artifact = new DvrChunkArtifact(container, artifactFile, size);

					int metadataSize = buffer.getInt();
					byte[] metadataBytes;
					
					// A metadata entry without payload bytes yields null rather than an entry,
					// even though the preceding fields were consumed.
					if (metadataSize > 0)
					{
						metadataBytes = new byte[metadataSize];
						buffer.get(metadataBytes, 0, metadataSize);
						return new DvrManifestOnMetadataEntry(index, dvrStart, packetTime, utcTime, artifact, metadataBytes);
					}
					
					return null;
					
					
				// codec info entry
				case 999:
					
					index  = buffer.getInt();
					dvrStart  = buffer.getLong();
									
					if (version > 1)
					{
						packetTime  = buffer.getLong();			
						utcTime = buffer.getLong();
					}
					
					// Video is read before audio, matching DvrManifestCodecEntry.serialize. A
					// length of 0 leaves that codec null.
					int videoSize = buffer.getInt();
					MediaCodecInfoVideo videoCodec = null;
					
					if (videoSize > 0)
					{
						byte[] videoData = new byte[videoSize];
						buffer.get(videoData, 0, videoSize);
						videoCodec = new MediaCodecInfoVideo();
						videoCodec.deserialize(videoData, 0, videoSize);
					}
					
					int audioSize = buffer.getInt();
					MediaCodecInfoAudio audioCodec = null;
					
					if (audioSize > 0)
					{
						byte[] audioData = new byte[audioSize];
						buffer.get(audioData, 0, audioSize);
						audioCodec = new MediaCodecInfoAudio();
						audioCodec.deserialize(audioData, 0, audioSize);
					}

					return new DvrManifestCodecEntry(index, dvrStart, packetTime, utcTime, audioCodec, videoCodec);	
					

				// time map entry
				case 998:
					
					index  = buffer.getInt();
					dvrStart  = buffer.getLong();
					int chunkIndexInt = 0;
					if (version > 1)
					{
						// In version 2 data the chunk index sits before the two times. Version 1
						// data has no chunk index, so chunkIndexInt stays 0.
						chunkIndexInt = buffer.getInt();
						packetTime  = buffer.getLong();			
						utcTime = buffer.getLong();
					}
					
					int timemapSize = buffer.getInt();
					TimeMapRecord timemapRec = null;
					
					if (timemapSize > 0)
					{
						byte[] timemapData = new byte[timemapSize];
						buffer.get(timemapData, 0, timemapSize);
						timemapRec = new TimeMapRecord();
						timemapRec.deserialize(timemapData, 0, timemapSize);
					}
					
					return new DvrManifestTimeMapEntry(index, chunkIndexInt, dvrStart, packetTime, utcTime, timemapRec);	

			}
			
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.replace("", 33 * 55) + e.toString());
			e.printStackTrace();
		}
		
		// Reached for types not listed in the switch and after a caught exception.
		return null;
	}
	
}
