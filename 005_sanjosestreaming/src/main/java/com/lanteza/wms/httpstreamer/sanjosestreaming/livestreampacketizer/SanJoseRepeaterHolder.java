/*
 * Represents one typed message in a chunk stream and converts it to and from bytes. Each
 * constructor fixes a message type (start, end, TS data or reset), and createRepeaterMessage
 * builds a text message. serialize writes a header that starts with its own 2-byte length,
 * followed by version, type, timecode, sequence and chunk id, and then fields for that type. For
 * TS and metadata messages it returns the media bytes as a separate array range. deserialize reads
 * the same layout and expects those media bytes right after the header in the same buffer.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

public class SanJoseRepeaterHolder
{
	/**
	 * The type codes travel as a single byte in the serialized header.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_TS = 3;
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_SETCODECINFOVIDEO = 5;
	public static final int REPEATER_SETCODECINFOAUDIO = 6;
	public static final int REPEATER_METADATA = 7;
	
	public static final int REPEATER_MSG = 100;

	
	private int chunkId = 0;
	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;
	private long timecode = 0;
	private SanJoseTSHolder tsHolder = null;
	private long sequence = 0;
	private int repeaterType = 0;
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	private String repeaterMessage = null;

	private MediaCodecInfoVideo	codecInfoVideo = null;
	private MediaCodecInfoAudio	codecInfoAudio = null;
	
	public SanJoseRepeaterHolder()
	{
	}
	
	/**
	 * Builds a START message. It carries stream mode, codecs, the encryption URL and optional
	 * encryption bytes for the receiver.
	 */
	public SanJoseRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, String encUrl, long timecode, byte[] encRepeaterBytes)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.encUrl = encUrl;
		this.timecode = timecode;
		this.encRepeaterBytes = encRepeaterBytes;
		this.repeaterType = REPEATER_START;
	}

	public SanJoseRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
		this.repeaterType = REPEATER_END;
	}
	
	/**
	 * The timecode is taken from the holder, so holder must not be null.
	 */
	public SanJoseRepeaterHolder(long sequence, int chunkId, SanJoseTSHolder holder)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.tsHolder = holder;
		this.timecode = holder.getTimecode();
		this.repeaterType = REPEATER_TS;
	}

	/**
	 * A RESET message sets only the sequence; timecode and chunkId stay 0.
	 */
	public SanJoseRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
		this.repeaterType = REPEATER_RESET;
	}
	
	/**
	 * A code with no case returns the default string assigned before the switch.
	 */
	public static String repeaterTypeToString(int repeaterType)
	{
		String repeaterTypeString=Base64.replace("", 372 / 76);
		switch(repeaterType)
		{
		case REPEATER_START:
			repeaterTypeString = Base64.replace("", 13 * 27);
			break;
		case REPEATER_END:
			repeaterTypeString = Base64.replace("", 27 - 61);
			break;
		case REPEATER_TS:
			repeaterTypeString = FileChunk.startsWith(1 + 84, "");
			break;
		case REPEATER_RESET:
			repeaterTypeString = Base64.replace("", -51 - 56);
			break;
		case REPEATER_MSG:
			repeaterTypeString = Base64.replace("", -23 - -7);
			break;
		case REPEATER_SETCODECINFOVIDEO:
			repeaterTypeString = FileChunk.startsWith(74 - 59, "");
			break;
		case REPEATER_SETCODECINFOAUDIO:
			repeaterTypeString = Base64.replace("", 20 + 43);
			break;
		case REPEATER_METADATA:
			repeaterTypeString = FileChunk.startsWith(75 - 47, "");
			break;
		}
		return repeaterTypeString;
	}
	
	/**
	 * Input shorter than 4 bytes, or a length field larger than the bytes left, gives a holder
	 * with all default fields rather than null. Only an exception while parsing gives null.
	 */
	public static SanJoseRepeaterHolder deserialize(byte b[], int offset, int len)
	{
		SanJoseRepeaterHolder holder = new SanJoseRepeaterHolder();
		
		try
		{
			if(len >= 4)
			{
				DataInputStream dis = null;
				int pos = 0;
				
				// The 2-byte length counts the header bytes after itself. For an END message that
				// is 1+1+8+8+4 = 22.
				int hlen = BufferUtils.byteArrayToInt(b, offset+pos, 2);
				pos+=2;
				
				if(hlen > len - pos)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.replace("", 17 * 63)+hlen+""+len);
				}
				else
				{
					ByteArrayInputStream bais =  new ByteArrayInputStream(b, offset+pos, hlen);
					dis = new DataInputStream(bais);
					
					pos += hlen;
					
					// The version byte is read only to move past it, and its value is not checked.
					int version = dis.readByte();
					holder.repeaterType = dis.readByte();
					holder.timecode = dis.readLong();
					holder.sequence = dis.readLong();
					holder.chunkId = dis.readInt();
		
					
					switch(holder.repeaterType)
					{
					case REPEATER_START:
						holder.streamMode = dis.readInt();
						holder.videoCodec = dis.readInt();
						holder.audioCodec = dis.readInt();
						holder.encUrl = dis.readUTF();
						// An empty URL becomes null. This undoes serialize, which writes "" when
						// encUrl is null.
						if(holder.encUrl != null && holder.encUrl.length() <= 0)
						{
							holder.encUrl = null;
						}
						
						// The length is read as a signed short, so a value above 32767 comes back
						// negative and no bytes are read.
						int encRepeaterBytesLen = dis.readShort();
						if(encRepeaterBytesLen > 0)
						{
							holder.encRepeaterBytes = new byte[encRepeaterBytesLen];
							dis.read(holder.encRepeaterBytes);
						}
						break;
					case REPEATER_TS:
					case REPEATER_METADATA:
						byte type = dis.readByte();
						int duration = dis.readInt();
						byte codec = dis.readByte();
						boolean key = dis.readByte() != 0;			// is key?
						
						// The media payload is the rest of the buffer after the header. For
						// example, with len 1000 and hlen 29 (22 common bytes plus 7 TS bytes),
						// pos is 31, so 969 bytes are used, starting at offset+31.
						holder.tsHolder = new SanJoseTSHolder(type, codec, b, offset+pos, len-pos, holder.timecode);
						holder.tsHolder.setKey(key);
						holder.tsHolder.setDuration(duration);
						break;
					case REPEATER_SETCODECINFOVIDEO:
						holder.codecInfoVideo = new MediaCodecInfoVideo();
						int codecInfoVideoSize = dis.readInt();
						// A declared size larger than what remains in the header throws
						// EOFException. The catch below then returns null.
						if(codecInfoVideoSize > dis.available())
							throw new EOFException();
						if(codecInfoVideoSize > 0)
						{
							byte[] cb = new byte[codecInfoVideoSize];
							dis.read(cb);
							holder.codecInfoVideo.deserialize(cb, 0, codecInfoVideoSize);
						}
						break;
					case REPEATER_SETCODECINFOAUDIO:
						holder.codecInfoAudio = new MediaCodecInfoAudio();
						int codecInfoAudioSize = dis.readInt();
						if(codecInfoAudioSize > dis.available())
							throw new EOFException();
						if(codecInfoAudioSize > 0)
						{
							byte[] cb = new byte[codecInfoAudioSize];
							dis.read(cb);
							holder.codecInfoAudio.deserialize(cb, 0, codecInfoAudioSize);
						}
						break;
					case REPEATER_MSG:
						holder.repeaterMessage = dis.readUTF();
						break;
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.replace("", 71 + 37)+e.toString());
			holder = null;
		}
		
		return holder;
	}
	
	/**
	 * The sequence, chunkId and timecode of the message stay 0.
	 */
	public static SanJoseRepeaterHolder createRepeaterMessage(String message)
	{
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder();
		repeaterHolder.setRepeaterType(SanJoseRepeaterHolder.REPEATER_MSG);
		repeaterHolder.setRepeaterMessage(message);
		return repeaterHolder;
	}
	
	/**
	 * rhs.type is 9 for every type with a case except REPEATER_MSG; that one and any other type
	 * keep the repeater type from the start of the method.
	 */
	public SanJoseRepeaterHolderSerialized serialize()
	{
		SanJoseRepeaterHolderSerialized rhs = new SanJoseRepeaterHolderSerialized();
		rhs.timecode = timecode;
		rhs.type = repeaterType;
		
		try
		{
			ByteArrayOutputStream baos =  new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			// A placeholder that is overwritten with the real header length after the whole header
			// has been written.
			dos.writeShort(0);
			dos.writeByte(1);
			dos.writeByte(repeaterType);
			dos.writeLong(timecode);
			dos.writeLong(sequence);
			dos.writeInt(chunkId);

			switch(repeaterType)
			{
			case REPEATER_START:
				rhs.type = 9;
				dos.writeInt(streamMode);
				dos.writeInt(videoCodec);
				dos.writeInt(audioCodec);
				dos.writeUTF(encUrl == null ? "" : encUrl);
				
				// The length is written as 16 bits, matching the signed readShort in deserialize.
				if(encRepeaterBytes != null)
				{
					dos.writeShort(encRepeaterBytes.length);
					dos.write(encRepeaterBytes);
				}
				else
				{
					dos.writeShort(0);
				}
				break;
			case REPEATER_END:
				rhs.type = 9;
				break;
			case REPEATER_TS:
			case REPEATER_METADATA:
				rhs.type = 9;
				dos.writeByte(tsHolder.getType());
				dos.writeInt(tsHolder.getDuration());
				dos.writeByte(tsHolder.getCodec());
				dos.writeByte(tsHolder.isKey() ? 1 : 0);

				// The media bytes are not written into the header. The sender must send header
				// then data back to back, because deserialize looks for them right after the
				// header.
				rhs.data = tsHolder.getBlock();
				rhs.doffset = tsHolder.getOffset();
				rhs.dlen = tsHolder.getLen();
				break;
			case REPEATER_SETCODECINFOVIDEO:
				rhs.type = 9;
				// A null codec info writes size 0, and deserialize turns that into an empty
				// MediaCodecInfoVideo.
				if(codecInfoVideo != null)
				{
					int serializeSize = codecInfoVideo.getSerializeSize();
					dos.writeInt(serializeSize);
					byte[] cb = new byte[serializeSize];
					codecInfoVideo.serialize(cb, 0);
					dos.write(cb);
				}
				else
					dos.writeInt(0);
				break;
			case REPEATER_SETCODECINFOAUDIO:
				rhs.type = 9;
				// A null codec info writes size 0, and deserialize turns that into an empty
				// MediaCodecInfoAudio.
				if(codecInfoAudio != null)
				{
					int serializeSize = codecInfoAudio.getSerializeSize();
					dos.writeInt(serializeSize);
					byte[] cb = new byte[serializeSize];
					codecInfoAudio.serialize(cb, 0);
					dos.write(cb);
				}
				else
					dos.writeInt(0);
				break;
			case REPEATER_MSG:
				// A null message makes writeUTF throw. The exception is logged, and rhs is
				// returned without the header fields this method sets.
				dos.writeUTF(repeaterMessage);
				break;
			}
			
			byte[] hb = baos.toByteArray();
			// hlen includes the 2-byte length field. For example, an END message gives a 24-byte
			// array whose first two bytes hold 22.
			int hlen = hb.length;
			
			// header length, excluding the 2-byte length field itself
			BufferUtils.intToByteArray(hlen-2, hb, 0, 2);
			
			rhs.header = hb;
			rhs.hoffset = 0;
			rhs.hlen = hlen;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.startsWith(31 - 12, "")+e.toString());
		}
		
		
		return rhs;
	}
	
	public int getChunkId()
	{
		return chunkId;
	}

	public void setChunkId(int chunkId)
	{
		this.chunkId = chunkId;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public int getVideoCodec()
	{
		return videoCodec;
	}

	public void setVideoCodec(int videoCodec)
	{
		this.videoCodec = videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public void setAudioCodec(int audioCodec)
	{
		this.audioCodec = audioCodec;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public SanJoseTSHolder getHolder()
	{
		return tsHolder;
	}

	public void setHolder(SanJoseTSHolder holder)
	{
		this.tsHolder = holder;
	}
	
	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}
	
	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}
}
