// Stand-in for the MPEG audio frame reader of the decoder fork the code was built with; it takes the
// place of JLayer's Bitstream and reads frames through the code's own random access reader.
package javazoom.jl.decoder;

import com.lanteza.io.IRandomAccessReader;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;

public final class Bitstream
{
	private static final int MAX_RESYNC = 65536;

	/** bytes of the current frame after its header */
	public int framesize = 0;
	public byte[] frame_bytes = new byte[1792];

	private IRandomAccessReader reader = null;
	private Header header = new Header();
	private int headerPos = 0;
	private int tailSize = 0;
	private byte[] syncBuf = new byte[4];

	public Bitstream(IRandomAccessReader reader)
	{
		this.reader = reader;
		byte[] tag = new byte[10];
		reader.seek(0);
		if (reader.read(tag, 0, 10) == 10 && tag[0] == 'I' && tag[1] == 'D' && tag[2] == '3')
		{
			headerPos = 10 + (((tag[6] & 0x7f) << 21) | ((tag[7] & 0x7f) << 14) | ((tag[8] & 0x7f) << 7) | (tag[9] & 0x7f));
			if ((tag[5] & 0x10) != 0)
				headerPos += 10;
		}
		long length = reader.length();
		if (length >= headerPos + 128)
		{
			reader.seek(length - 128);
			if (reader.read(tag, 0, 3) == 3 && tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G')
				tailSize = 128;
		}
		rewind();
	}

	public int header_pos()
	{
		return headerPos;
	}

	public int tail_size()
	{
		return tailSize;
	}

	public void rewind()
	{
		reader.seek(headerPos);
	}

	/**
	 * Reads the next frame at the reader's position, skipping bytes that don't start a frame;
	 * null at the end of the stream.
	 */
	public Header readFrame()
	{
		boolean first = reader.getFilePointer() == headerPos;
		int sync = 0;
		for (int skipped = 0; sync == 0 && skipped < MAX_RESYNC; skipped++)
		{
			long pos = reader.getFilePointer();
			if (reader.read(syncBuf, 0, 4) != 4)
				return null;
			sync = MP3BufferedDecoder.syncHeader((byte)0, syncBuf, header.data);
			if (sync == 0)
				reader.seek(pos + 1);
		}
		if (sync == 0)
			return null;
		header.decode(sync);
		framesize = MP3BufferedDecoder.calculateFrameSize(header.data);
		if (framesize <= 0)
			return null;
		if (frame_bytes.length < framesize)
			frame_bytes = new byte[framesize];
		if (reader.read(frame_bytes, 0, framesize) != framesize)
			return null;
		if (first)
			readVBRHeader();
		return header;
	}

	private void readVBRHeader()
	{
		boolean mpeg1 = header.data.h_version == 3;
		boolean mono = header.data.h_mode == Header.SINGLE_CHANNEL;
		int xing = (header.data.h_protection_bit == 0 ? 2 : 0) + (mpeg1 ? (mono ? 17 : 32) : (mono ? 9 : 17));
		if (xing + 12 <= framesize && frame_bytes[xing] == 'X' && frame_bytes[xing + 1] == 'i' && frame_bytes[xing + 2] == 'n' && frame_bytes[xing + 3] == 'g')
		{
			header.vbr = true;
			if ((frame_bytes[xing + 7] & 1) != 0)
				header.vbrFrames = readInt(xing + 8);
		}
		else if (32 + 18 <= framesize && frame_bytes[32] == 'V' && frame_bytes[33] == 'B' && frame_bytes[34] == 'R' && frame_bytes[35] == 'I')
		{
			header.vbr = true;
			header.vbrFrames = readInt(32 + 14);
		}
	}

	private int readInt(int offset)
	{
		return ((frame_bytes[offset] & 0xff) << 24) | ((frame_bytes[offset + 1] & 0xff) << 16) | ((frame_bytes[offset + 2] & 0xff) << 8) | (frame_bytes[offset + 3] & 0xff);
	}

	/**
	 * Does nothing in this stub, so framesize keeps the last frame's value; JLayer's closeFrame
	 * sets its frame size and bit pointers to -1.
	 */
	public void closeFrame()
	{
	}

	/**
	 * Does nothing in this stub and leaves the reader open; JLayer's close closes its source
	 * stream.
	 */
	public void close()
	{
	}
}
