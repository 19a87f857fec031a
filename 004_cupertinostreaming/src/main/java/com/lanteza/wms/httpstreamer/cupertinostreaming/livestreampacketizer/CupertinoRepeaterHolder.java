/*
 * Carries one event of a chunked stream between packetizers: a stream reset (type 4), a chunk
 * start (1) with codec and encryption settings, a chunk end (2), a TS block added to a chunk (3),
 * video or audio codec info (5, 6) or a text message (100). The constructors build events locally,
 * each one fixing its type. deserialize rebuilds an event from a byte buffer and reads types 11
 * and 13 exactly like 1 and 3. Getters expose the fields, and only the fields that the event's
 * type carries are set; the rest keep their zero or null defaults.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;

public class CupertinoRepeaterHolder
{
	private int chunkId = 0;
	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;
	private long timecode = 0;
	/**
	 * Set only for packet events (types 3 and 13). It points into the buffer the event came from.
	 */
	private CupertinoTSHolder tsHolder = null;
	private long sequence = 0;
	/**
	 * Event code that deserialize switches on. Unknown codes keep only the common fields:
	 * timecode, sequence and chunk id.
	 */
	private int repeaterType = 0;
	private int encMethod = 0;
	private String encUrl = null;
	private byte[] encRepeaterBytes = null;
	private byte[] encIVBytes = null;
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;
	private String encPlayReadyHeader = null;
	private String repeaterMessage = null;

	/**
	 * Filled only for types 5 and 6 by deserialize, or through the setters.
	 */
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;

	public CupertinoRepeaterHolder()
	{
	}

	// stream reset
	public CupertinoRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
		// A reset carries only its sequence; every other field keeps its default.
		this.repeaterType = 4;
	}

	// start of a chunk
	public CupertinoRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, long timecode, int encMethod, String encUrl, byte[] encRepeaterBytes, byte[] encIVBytes, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.timecode = timecode;
		this.encMethod = encMethod;
		this.encUrl = encUrl;
		this.encRepeaterBytes = encRepeaterBytes;
		this.encIVBytes = encIVBytes;
		this.encKeyFormat = encKeyFormat;
		this.encKeyFormatVersion = encKeyFormatVersion;
		this.encPlayReadyHeader = encPlayReadyHeader;
		// Chunk start carries the codec and encryption settings that the receiving side needs to
		// open the chunk.
		this.repeaterType = 1;
	}

	// end of a chunk
	public CupertinoRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
		// Chunk end needs only the chunk id and the closing timecode.
		this.repeaterType = 2;
	}

	// packet added to a chunk
	public CupertinoRepeaterHolder(long sequence, int chunkId, CupertinoTSHolder holder)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.tsHolder = holder;
		// The event timecode is taken from the TS holder, so holder must not be null.
		this.timecode = holder.getTimecode();
		this.repeaterType = 3;
	}

	/**
	 * readUTF reads a 2-byte length followed by the text. An empty string comes back as null, so
	 * fields written empty read back as absent.
	 */
	private static String readStr(DataInputStream dis) throws Exception
	{
		String str = dis.readUTF();
		return str.length() <= 0 ? null : str;
	}

	/**
	 * The length is a signed short. If it exceeds the header bytes left, EOFException is thrown
	 * and deserialize turns it into null. A length of zero or less returns null without reading.
	 */
	private static byte[] readBytes(DataInputStream dis) throws Exception
	{
		int len = dis.readShort();
		if (len > dis.available())
			throw new EOFException();
		byte[] b = null;
		if (len > 0)
		{
			b = new byte[len];
			dis.readFully(b);
		}
		return b;
	}

	// layout: 2-byte header length, header (version, type, timecode, sequence, chunk id, type fields), then the TS block
	public static CupertinoRepeaterHolder deserialize(byte b[], int offset, int len)
	{
		// The holder is created first and replaced by null if any step throws.
		CupertinoRepeaterHolder holder = new CupertinoRepeaterHolder();
		try
		{
			// Inputs shorter than 4 bytes return null without logging.
			if (len < 4)
				return null;
			int pos = 0;
			// Worked example: for len 100 and hlen 40, the header covers bytes offset+2 to
			// offset+41 and the TS block starts at pos 42 with 58 bytes.
			int hlen = BufferUtils.byteArrayToInt(b, offset + pos, 2);
			pos += 2;
			// A header length that claims more bytes than remain makes the event unreadable.
			if (hlen > len - pos)
				throw new EOFException();

			// The stream is bounded to the header, so reading too far throws EOFException instead
			// of running into the TS block.
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b, offset + pos, hlen));
			pos += hlen;

			// The leading version byte is read and ignored.
			dis.readByte();
			holder.repeaterType = dis.readByte();
			holder.timecode = dis.readLong();
			holder.sequence = dis.readLong();
			holder.chunkId = dis.readInt();

			switch (holder.repeaterType)
			{
			case 1:
			case 11:
				holder.streamMode = dis.readInt();
				holder.videoCodec = dis.readInt();
				holder.audioCodec = dis.readInt();
				holder.encMethod = dis.readInt();
				holder.encUrl = readStr(dis);
				holder.encRepeaterBytes = readBytes(dis);
				holder.encIVBytes = readBytes(dis);
				holder.encKeyFormat = readStr(dis);
				holder.encKeyFormatVersion = readStr(dis);
				holder.encPlayReadyHeader = readStr(dis);
				break;
			case 3:
			case 13:
				int type = dis.readByte();
				int codec = dis.readByte();
				boolean key = dis.readByte() != 0;
				// The TS holder references b without copying, so the caller must not reuse b while
				// the event is alive. The second timestamp is timecode times 90; for example, 1000
				// gives 90000.
				holder.tsHolder = new CupertinoTSHolder(type, codec, b, offset + pos, len - pos, holder.timecode, holder.timecode * 90);
				holder.tsHolder.setKey(key);
				break;
			case 5:
			case 6:
				// Length-prefixed codec info. Size 0 leaves a default-constructed info object. A
				// negative size fails at allocation, and the event becomes null like any other
				// error.
				int size = dis.readInt();
				if (size > dis.available())
					throw new EOFException();
				byte[] cb = new byte[size];
				dis.readFully(cb);
				if (holder.repeaterType == 5)
				{
					holder.codecInfoVideo = new MediaCodecInfoVideo();
					if (size > 0)
						holder.codecInfoVideo.deserialize(cb, 0, size);
				}
				else
				{
					holder.codecInfoAudio = new MediaCodecInfoAudio();
					if (size > 0)
						holder.codecInfoAudio.deserialize(cb, 0, size);
				}
				break;
			case 100:
				holder.repeaterMessage = dis.readUTF();
				break;
			}
		}
		catch (Exception e)
		{
			// Every failure is logged under the LiveStreamPacketizerCupertino logger, and the
			// caller receives null.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error("CupertinoRepeaterHolder.deserialize: " + e.toString());
			holder = null;
		}
		return holder;
	}

	public int getChunkId()
	{
		return chunkId;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public int getVideoCodec()
	{
		return videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public CupertinoTSHolder getHolder()
	{
		return tsHolder;
	}

	public long getSequence()
	{
		return sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public int getEncMethod()
	{
		return encMethod;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public byte[] getEncIVBytes()
	{
		return encIVBytes;
	}

	public String getEncKeyFormat()
	{
		return encKeyFormat;
	}

	public String getEncKeyFormatVersion()
	{
		return encKeyFormatVersion;
	}

	public String getEncPlayReadyHeader()
	{
		return encPlayReadyHeader;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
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
