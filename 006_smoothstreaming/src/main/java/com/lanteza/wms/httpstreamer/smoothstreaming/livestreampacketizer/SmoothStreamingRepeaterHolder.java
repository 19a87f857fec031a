/*
 * Turns one step of a live fragment into bytes and back. serialize writes a block of common
 * fields, then fields that depend on the repeater type, into a header array; it then patches the
 * header length into the first two bytes and returns the header with a separate data array.
 * deserialize reverses this from one array that holds header and data side by side. The stream has
 * no field tags, so each case in deserialize must read exactly the fields, in exactly the order,
 * that the same case in serialize writes. A holder that fails to decode comes back as null.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// One step of a live fragment sent from origin to edge: repeater type 1 start, 2 media packet, 3 header, 4 end,
// 5 clear, 6 PlayReady key, 100 message; type 8 audio or 9 video. Times in 100ns units.
// Wire form: 2-byte header length, header fields, then the data bytes (packet or fragment header).
public class SmoothStreamingRepeaterHolder
{
	private int type = 0;
	private int repeaterType = 0;
	private long sequence = 0;
	private long fragmentId = 0;
	private long startTime = 0;
	private long endTime = 0;
	private SmoothStreamingMediaPacket mediaPacket = null;
	private SmoothStreamingFragmentHeader fragmentHeader = null;
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	private PlayReadyKeyInfo playReadyKeyInfo = null;
	private String repeaterMessage = null;

	/**
	 * Builds a holder of repeater type 100 that carries only a text message; every other field
	 * keeps its 0 or null default, so sequence, times and type are all serialized as 0.
	 */
	public static SmoothStreamingRepeaterHolder createRepeaterMessage(String message)
	{
		SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
		holder.repeaterType = 100;
		holder.repeaterMessage = message;
		return holder;
	}

	/**
	 * Writes a length-prefixed array; null is written as length -1 with no bytes, so readBytes can
	 * return null rather than an empty array.
	 */
	private static void writeBytes(DataOutputStream dos, byte[] b) throws IOException
	{
		dos.writeInt(b == null ? -1 : b.length);
		if (b != null)
			dos.write(b);
	}

	/**
	 * Reads what writeBytes wrote: a negative length means null, and readFully throws EOFException
	 * if fewer than len bytes remain.
	 */
	private static byte[] readBytes(DataInputStream dis) throws IOException
	{
		int len = dis.readInt();
		if (len < 0)
			return null;
		byte[] b = new byte[len];
		dis.readFully(b);
		return b;
	}

	/**
	 * A presence flag goes first because writeUTF cannot take null; readStr reads the same flag
	 * before deciding to read the string.
	 */
	private static void writeStr(DataOutputStream dos, String str) throws IOException
	{
		dos.writeBoolean(str != null);
		if (str != null)
			dos.writeUTF(str);
	}

	private static String readStr(DataInputStream dis) throws IOException
	{
		return dis.readBoolean() ? dis.readUTF() : null;
	}

	/**
	 * Copies only the fragment's window, getLen() bytes from getOffset(), out of its backing
	 * buffer into a new array.
	 */
	private static byte[] toBytes(IPacketFragment fragment)
	{
		byte[] b = new byte[fragment.getLen()];
		System.arraycopy(fragment.getBuffer(), fragment.getOffset(), b, 0, b.length);
		return b;
	}

	public SmoothStreamingRepeaterHolderSerialized serialize()
	{
		byte[] data = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try
		{
			DataOutputStream dos = new DataOutputStream(baos);
			// Placeholder for the header length, which is known only once every header field is
			// written; it is overwritten after the try block.
			dos.writeShort(0);
			// writeByte keeps only the low 8 bits and deserialize reads the bytes back signed, so
			// repeater type and type come back unchanged only for values 0 to 127.
			dos.writeByte(repeaterType);
			dos.writeByte(type);
			dos.writeLong(sequence);
			dos.writeLong(fragmentId);
			dos.writeLong(startTime);
			dos.writeLong(endTime);
			switch (repeaterType)
			{
			// Media packet: the packet's own fields go in the header, and all of its buffer
			// fragments are joined into one data array, so the receiver gets the payload as a
			// single fragment.
			case 2:
				dos.writeByte(mediaPacket.getType());
				dos.writeLong(mediaPacket.getTimecode());
				dos.writeInt(mediaPacket.getCTTS());
				dos.writeInt(mediaPacket.getFrameType());
				ByteArrayOutputStream packetBytes = new ByteArrayOutputStream();
				for (IPacketFragment fragment : mediaPacket.getFragmentList().getFragments())
					packetBytes.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
				data = packetBytes.toByteArray();
				break;
			// Fragment header: each optional media info block is preceded by a presence flag, and
			// the fragment header bytes travel as the data part.
			case 3:
				dos.writeBoolean(mediaInfoAudio != null);
				if (mediaInfoAudio != null)
				{
					dos.writeInt(mediaInfoAudio.getAudioBitrate());
					dos.writeInt(mediaInfoAudio.getAudioBitsPerSample());
					dos.writeInt(mediaInfoAudio.getAudioChannels());
					writeStr(dos, mediaInfoAudio.getAudioFourCC());
					dos.writeInt(mediaInfoAudio.getAudioPacketSize());
					dos.writeInt(mediaInfoAudio.getAudioSamplingRate());
					writeStr(dos, mediaInfoAudio.getAudioTag());
					writeBytes(dos, mediaInfoAudio.getAudioWaveFormatEx());
				}
				dos.writeBoolean(mediaInfoVideo != null);
				if (mediaInfoVideo != null)
				{
					dos.writeInt(mediaInfoVideo.getVideoBitrate());
					writeStr(dos, mediaInfoVideo.getVideoFourCC());
					dos.writeInt(mediaInfoVideo.getVideoWidth());
					dos.writeInt(mediaInfoVideo.getVideoHeight());
					dos.writeInt(mediaInfoVideo.getDisplayWidth());
					dos.writeInt(mediaInfoVideo.getDisplayHeight());
					writeBytes(dos, mediaInfoVideo.getVideoCodecPrivateData());
				}
				data = toBytes(fragmentHeader.getHeaderData());
				break;
			// Key info has no data part; all of its fields are in the header.
			case 6:
				dos.writeInt(playReadyKeyInfo.getAlgorithmId());
				writeBytes(dos, playReadyKeyInfo.getKeyId());
				writeBytes(dos, playReadyKeyInfo.getSeed());
				writeBytes(dos, playReadyKeyInfo.getContentKey());
				writeBytes(dos, playReadyKeyInfo.getChecksum());
				writeStr(dos, playReadyKeyInfo.getLicenseURL());
				dos.writeInt(playReadyKeyInfo.getIvLen());
				break;
			// writeUTF allows at most 65535 encoded bytes; a longer message throws
			// UTFDataFormatException, an IOException that is logged below.
			case 100:
				dos.writeUTF(repeaterMessage);
				break;
			}
		}
		catch (IOException e)
		{
			// On a write error the method still goes on and returns whatever bytes were written
			// before the failure.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error("SmoothStreamingRepeaterHolder.serialize: " + e.toString());
		}
		byte[] header = baos.toByteArray();
		// The stored length excludes the two length bytes themselves. Example: a type 4 holder
		// writes 1 + 1 + 4 × 8 = 34 header bytes, so the array is 36 long and 34 is stored.
		BufferUtils.intToByteArray(header.length - 2, header, 0, 2);
		// The timecode is the start time in milliseconds: at 10000 units of 100ns per ms,
		// 25,000,000 becomes 2500.
		return new SmoothStreamingRepeaterHolderSerialized(header, data, startTime / 10000);
	}

	/**
	 * Rebuilds a holder from len bytes of b starting at offset; any exception gives null. The data
	 * part is not read through the stream; it is handed to a PacketFragment as a position and
	 * length within b.
	 */
	public static SmoothStreamingRepeaterHolder deserialize(byte[] b, int offset, int len)
	{
		SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
		try
		{
			// hlen counts the header bytes after the 2-byte length field; the data part starts
			// right after them and runs to the end of len. Example: len 100 and hlen 34 give data
			// at offset + 36, 64 bytes long.
			int hlen = BufferUtils.byteArrayToInt(b, offset, 2);
			int dataPos = offset + 2 + hlen;
			int dataLen = len - 2 - hlen;
			// A negative data length means the stated header runs past len, so the input is
			// rejected as truncated.
			if (dataLen < 0)
				throw new IOException("short holder");
			// The stream is bounded to the hlen header bytes, so reading past a short header
			// raises EOFException, which the catch turns into null.
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b, offset + 2, hlen));
			holder.repeaterType = dis.readByte();
			holder.type = dis.readByte();
			holder.sequence = dis.readLong();
			holder.fragmentId = dis.readLong();
			holder.startTime = dis.readLong();
			holder.endTime = dis.readLong();
			// Repeater types other than 2, 3, 6 and 100 carry only the common fields, so they need
			// no case here or in serialize.
			switch (holder.repeaterType)
			{
			case 2:
				holder.mediaPacket = new SmoothStreamingMediaPacket();
				holder.mediaPacket.setType(dis.readByte());
				holder.mediaPacket.setTimecode(dis.readLong());
				holder.mediaPacket.setCTTS(dis.readInt());
				holder.mediaPacket.setFrameType(dis.readInt());
				// The whole data part becomes the packet's single fragment, matching the joined
				// bytes serialize wrote.
				holder.mediaPacket.getFragmentList().addPacketFragment(new PacketFragment(b, dataPos, dataLen));
				break;
			case 3:
				if (dis.readBoolean())
				{
					SmoothStreamingMediaInfoAudio audio = new SmoothStreamingMediaInfoAudio();
					audio.setAudioBitrate(dis.readInt());
					audio.setAudioBitsPerSample(dis.readInt());
					audio.setAudioChannels(dis.readInt());
					audio.setAudioFourCC(readStr(dis));
					audio.setAudioPacketSize(dis.readInt());
					audio.setAudioSamplingRate(dis.readInt());
					audio.setAudioTag(readStr(dis));
					audio.setAudioWaveFormatEx(readBytes(dis));
					holder.mediaInfoAudio = audio;
				}
				if (dis.readBoolean())
				{
					SmoothStreamingMediaInfoVideo video = new SmoothStreamingMediaInfoVideo();
					video.setVideoBitrate(dis.readInt());
					video.setVideoFourCC(readStr(dis));
					video.setVideoWidth(dis.readInt());
					video.setVideoHeight(dis.readInt());
					video.setDisplayWidth(dis.readInt());
					video.setDisplayHeight(dis.readInt());
					video.setVideoCodecPrivateData(readBytes(dis));
					holder.mediaInfoVideo = video;
				}
				holder.fragmentHeader = new SmoothStreamingFragmentHeader();
				holder.fragmentHeader.setHeaderData(new PacketFragment(b, dataPos, dataLen));
				break;
			case 6:
				PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
				keyInfo.setAlgorithmId(dis.readInt());
				keyInfo.setKeyId(readBytes(dis));
				keyInfo.setSeed(readBytes(dis));
				keyInfo.setContentKey(readBytes(dis));
				keyInfo.setChecksum(readBytes(dis));
				keyInfo.setLicenseURL(readStr(dis));
				keyInfo.setIvLen(dis.readInt());
				holder.playReadyKeyInfo = keyInfo;
				break;
			case 100:
				holder.repeaterMessage = dis.readUTF();
				break;
			}
		}
		catch (Exception e)
		{
			// Catches Exception rather than only IOException, so errors from bad offsets or
			// lengths also give null instead of propagating.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error("SmoothStreamingRepeaterHolder.deserialize: " + e.toString());
			holder = null;
		}
		return holder;
	}

	/**
	 * The start time in milliseconds, the same value serialize stores as the serialized timecode.
	 */
	public long getTimecode()
	{
		return startTime / 10000;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	public SmoothStreamingMediaPacket getMediaPacket()
	{
		return mediaPacket;
	}

	public void setMediaPacket(SmoothStreamingMediaPacket mediaPacket)
	{
		this.mediaPacket = mediaPacket;
	}

	public SmoothStreamingFragmentHeader getFragmentHeader()
	{
		return fragmentHeader;
	}

	public void setFragmentHeader(SmoothStreamingFragmentHeader fragmentHeader)
	{
		this.fragmentHeader = fragmentHeader;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}
}
