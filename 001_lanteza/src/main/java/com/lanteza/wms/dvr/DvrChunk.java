/*
 * Holds one DVR media chunk: its media bytes, start times on several time scales, duration,
 * bitrate, optional audio and video codec info and an encryption holder. serialize writes these to
 * a versioned binary layout, and deserialize reads the same layout back field by field, so the two
 * must keep the same order. deepCopy duplicates another chunk, including its codec info, cloned
 * encryption entries and a separate byte array. equals and hashCode compare every field, bitrate
 * included.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * A DVR media chunk with its start times, duration, codec info and encryption info.
 * It can be serialized to and deserialized from bytes.
 */

public class DvrChunk
{
	private static final Class<DvrChunk> ownClass = DvrChunk.class;

	/** media bytes of the chunk */
	private byte[] bytes = null;

	// DVR time scale
	private long dvrStart = -1;	

	/** UTC based start time */
	private long utcStart = -1;
	/** packet start time */
	private long packetStart = -1;
	/** scaled packet start time */
	private long packetStart90 = -1;
	/**
	 * Written to the stream right after dvrStart, ahead of the other start times.
	 */
	private int duration = 0;
	/**
	 * Bitrate is kept in memory only: serialize never writes it and deserialize never reads it,
	 * yet equals and hashCode include it.
	 */
	private int bitrate = 0;

	/** video metadata. can be null */
	private MediaCodecInfoVideo mediaInfoVideo = null;
	/** audio metadata. can be null */
	private MediaCodecInfoAudio mediaInfoAudio = null;

	/** contains zero or more IDvrEncryptionInfo objects that comprise encryption for the source media chunk. */ 
	private DvrEncryptionInfoHolder encryptionHolder = new DvrEncryptionInfoHolder();

	public DvrChunk()
	{

	}

	public long getDvrStart() 
	{
		return dvrStart;
	}

	public void setDvrStart(long dvrStart) 
	{
		this.dvrStart = dvrStart;
	}

	public long getUtcStart() 
	{
		return utcStart;
	}

	public void setUtcStart(long utcStart) 
	{
		this.utcStart = utcStart;
	}
	
	
	public int getDuration() 
	{
		return duration;
	}

	public void setDuration(int duration) 
	{
		this.duration = duration;
	}


	public long getPacketStart() 
	{
		return packetStart;
	}

	public void setPacketStart(long packetStart) 
	{
		this.packetStart = packetStart;
	}

	public long getPacketStart90() 
	{
		return packetStart90;
	}

	public void setPacketStart90(long packetStart90) 
	{
		this.packetStart90 = packetStart90;
	}

	public byte[] getBytes() 
	{
		return bytes;
	}

	public void setBytes(byte[] bytes) 
	{
		this.bytes = bytes;
	}

	public MediaCodecInfoVideo getMediaInfoVideo() 
	{
		return this.mediaInfoVideo;
	}

	public void setMediaInfoVideo(MediaCodecInfoVideo mediaInfoVideo) 
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public MediaCodecInfoAudio getMediaInfoAudio() 
	{
		return this.mediaInfoAudio;
	}

	public void setMediaInfoAudio(MediaCodecInfoAudio mediaInfoAudio) 
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public int getBitrate()
	{
		return this.bitrate;
	}
	

	/**
	 * Replaces the holder outright; with null, serialize writes a zero encryption length and
	 * equals expects a null holder in the other chunk.
	 */
	public void setEncrypts(DvrEncryptionInfoHolder holder)
	{
		this.encryptionHolder = holder;
	}
	
	public DvrEncryptionInfoHolder getEncryptionHolder()
	{
		return encryptionHolder;
	}
	

	/**
	 * Writes version byte 1, then dvrStart, duration, utcStart, packetStart and packetStart90.
	 * Four length-prefixed blocks follow: audio info, video info, encryption and media bytes, each
	 * with length 0 when absent. A chunk with none of the optional parts takes 53 bytes: 1 + 8 + 4
	 * + 8 + 8 + 8 + 4×4.
	 */
	public void serialize(DataOutputStream os, boolean serializeBytes)
	{
		byte[] data;

		try 
		{
			// version number
			os.writeByte(1);

			os.writeLong(dvrStart);

			// (bitrate is always transient)

			// duration
			os.writeInt(duration);

			// UTC start time
			os.writeLong(utcStart);

			// packet start time
			os.writeLong(packetStart);

			// scaled packet start time
			os.writeLong(packetStart90);

			// audio media info
			if(mediaInfoAudio != null) 
			{
				data = mediaInfoAudio.serialize();
			} 
			else 
			{
				data = null;
			}
			
			if(data != null) 
			{
				os.writeInt(data.length);
				os.write(data);
			} 
			else 
			{
				os.writeInt(0);
			}

			// video media info
			if(mediaInfoVideo != null) 
			{
				data = mediaInfoVideo.serialize();
			} 
			else 
			{
				data = null;
			}
			
			if(data != null) 
			{
				os.writeInt(data.length);
				os.write(data);
			} 
			else 
			{
				os.writeInt(0);
			}

			//encryption data
			if(this.encryptionHolder != null && serializeBytes)
			{
				data = encryptionHolder.serialize();
			}
			else
			{
				data = null;
			}
			
			// serializeBytes governs only the encryption block: when it is false, or the holder
			// serializes to nothing, a zero length is written even if the holder has entries.
			if(data != null && data.length > 0)
			{
				os.writeInt(data.length);
				os.write(data);
			}
			else
			{
				os.writeInt(0);
			}

			
			// Media bytes are written whenever present, independent of serializeBytes.
			if(bytes != null) 
			{
				os.writeInt(bytes.length);
				os.write(this.bytes);
			} 
			else 
			{
				os.writeInt(0);
			}

		} catch (Exception e) {
			// Failures are logged and swallowed, so the stream may hold a partial chunk and
			// callers get no exception.
			WMSLoggerFactory.getLogger(ownClass).error(Base64.replace("", 1544 / 234) + e.toString());
			e.printStackTrace();
		}

	}

	public byte[] serialize(boolean serializeBytes)
	{
		// The DataOutputStream writes into memory; the returned array holds whatever serialize
		// wrote, which is only a prefix if it failed.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(baos);
		serialize(os, serializeBytes);
		return baos.toByteArray();
	}

	public void deserialize(byte[] data) 
	{		
		deserialize(ByteBuffer.wrap(data));
	}

	
	public void deserialize(ByteBuffer buff)
	{
		try 
		{
			// version number
			buff.get();
			// The version byte is read only to advance the position; every version is parsed with
			// the same layout.
			this.dvrStart = buff.getLong();

			this.duration = buff.getInt();
			this.utcStart = buff.getLong();
			this.packetStart = buff.getLong();
			this.packetStart90 = buff.getLong();

			// A length of 0 skips a block and keeps whatever value this object already had, so
			// deserializing into a reused chunk can retain old codec info, encryption or bytes.
			int length = buff.getInt();
			byte[] data = null;
			if(length > 0) 
			{
				data = new byte[length];
				buff.get(data, 0, length);
				mediaInfoAudio = new MediaCodecInfoAudio();
				mediaInfoAudio.deserialize(data, 0, data.length);
			}

			length = buff.getInt();
			if(length > 0) 
			{
				byte[] videoData = new byte[length];
				buff.get(videoData, 0, length);
				mediaInfoVideo = new MediaCodecInfoVideo();
				mediaInfoVideo.deserialize(videoData, 0, videoData.length);
			}


			length = buff.getInt();
			if(length > 0)
			{
				byte[] encData = new byte[length];
				buff.get(encData, 0, length);

				// A new holder replaces the existing one only when encryption data is present.
				this.encryptionHolder = new DvrEncryptionInfoHolder();
				this.encryptionHolder.deserialize(encData);
			}

			length = buff.getInt();
			if(length > 0) 
			{
				byte [] sourceData = new byte[length];
				buff.get(sourceData, 0, length);
				this.bytes = sourceData;
			}
		
		} catch (Exception e) {
			// Errors such as a buffer underflow are logged with the buffer's capacity and position
			// and then swallowed; fields read before the failure stay assigned.
			WMSLoggerFactory.getLogger(ownClass).error(Base64.replace("", 30 - -42) + buff.capacity() + "" + buff.position() + FileChunk.startsWith(103 + 2, "") + e.toString());
			e.printStackTrace();
		}
	}
		
	/**
	 * Copies all fields of src into this chunk.
	 * @param src
	 */
	public void deepCopy(DvrChunk src)
	{
		if (src == null)
		{
			return;
		}
		
		dvrStart = src.dvrStart;
		utcStart = src.utcStart;
		packetStart = src.packetStart;
		packetStart90 = src.packetStart90;
		duration = src.duration;
		bitrate = src.bitrate;
		
		// Codec info is copied into fresh objects through their own deepCopy. When the source has
		// none, this chunk's existing value is kept, not cleared.
		if (src.mediaInfoVideo != null)
		{
			mediaInfoVideo = new MediaCodecInfoVideo();
			mediaInfoVideo.deepCopy(src.mediaInfoVideo);
		}
		
		if (src.mediaInfoAudio != null)
		{
			mediaInfoAudio = new MediaCodecInfoAudio();
			mediaInfoAudio.deepCopy(src.mediaInfoAudio);
		}
		
		DvrEncryptionInfoHolder encHolder = src.getEncryptionHolder();
		if (encHolder != null)
		{
			// A non-null source holder always produces a new holder here, even when the source has
			// no entries.
			encryptionHolder = new DvrEncryptionInfoHolder();
			List<IDvrEncryptionInfo> encList = encHolder.getEncrypts();
			if (!CollectionUtils.isEmpty(encList))
			{
				for (IDvrEncryptionInfo enc : encList)
				{
					try
					{
						IDvrEncryptionInfo encCopy = (IDvrEncryptionInfo) enc.clone();
						encryptionHolder.addEncryption(encCopy);
					}
					catch (CloneNotSupportedException notSupported)
					{
						// An entry whose clone fails is skipped, so the copy may hold fewer
						// encryption entries than the source.
						notSupported.printStackTrace();
					}
				}
			}
			
		}
		
		// copy the bytes by value
		if (src.bytes != null)
		{
			bytes = new byte[src.bytes.length];
			System.arraycopy(src.bytes, 0, bytes, 0, bytes.length);
		}
	}


	@Override
	public boolean equals(Object obj)
	{
		if(obj == null || !(obj instanceof DvrChunk)) 
		{
			return false;
		}

		DvrChunk that = (DvrChunk) obj;

		// Codec info and the encryption holder are compared with their own equals, and bytes by
		// content through Arrays.equals.
		return (this.dvrStart == that.dvrStart
				&& this.duration == that.duration 
				&& this.packetStart == that.packetStart 
				&& this.packetStart90 == that.packetStart90 
				&& this.utcStart == that.utcStart 
				&& this.bitrate == that.bitrate
				&& (this.mediaInfoAudio == null ? that.mediaInfoAudio == null : this.mediaInfoAudio.equals(that.mediaInfoAudio))
				&& (this.mediaInfoVideo == null ? that.mediaInfoVideo == null : this.mediaInfoVideo.equals(that.mediaInfoVideo))
				&& (this.encryptionHolder == null ? that.encryptionHolder == null : this.encryptionHolder.equals(that.encryptionHolder))
				&& Arrays.equals(bytes, that.bytes)
				);
	}

	@Override
	public int hashCode() 
	{
		int result = 17;

		// Casting a long to int keeps only its low 32 bits, so timestamps that differ only above
		// them hash alike. Equal chunks still share a hash because the same fields as equals are
		// used.
		result = 31 * result + (int) dvrStart;
		result = 31 * result + duration;
		result = 31 * result + (int) packetStart;
		result = 31 * result + (int) packetStart90;
		result = 31 * result + (int) utcStart;
		result = 31 * result + bitrate;
		result = 31 * result + (mediaInfoAudio == null ? 0 : mediaInfoAudio.hashCode());
		result = 31 * result + (mediaInfoVideo == null ? 0 : mediaInfoVideo.hashCode());
		result = 31 * result + (encryptionHolder == null ? 0 : encryptionHolder.hashCode());
		result = 31 * result + Arrays.hashCode(bytes);

		return result;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.replace("", 19 - 30)
				, dvrStart
				, duration
				, packetStart
				, packetStart90
				, utcStart
				, bitrate
				, bytes == null ? 0 : bytes.length
				, mediaInfoAudio
				, mediaInfoVideo
				, encryptionHolder.size()
				);
	}



}
