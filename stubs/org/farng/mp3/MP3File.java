// Stand-in for jid3lib's MP3File as the code's fork of it was called (no served artifact holds
// org.farng.mp3): reads the ID3v2 frames and the ID3v1 tag of an MP3 file through the code's own
// random access reader.
package org.farng.mp3;

import com.lanteza.io.IRandomAccessReader;

import java.util.ArrayList;
import java.util.List;

import org.farng.mp3.id3.AbstractID3v1;
import org.farng.mp3.id3.AbstractID3v2Frame;

/**
 * This stub reads only an ID3v2 tag at offset 0 and an ID3v1 tag in the last 128 bytes, never
 * writes and ignores writeable; its getID3v2Tag gives a plain list of frames, where jid3lib's
 * MP3File gives an AbstractID3v2 tag object.
 */
public class MP3File
{
	private List<AbstractID3v2Frame> id3v2Frames = null;
	private AbstractID3v1 id3v1 = null;

	public MP3File(IRandomAccessReader reader, boolean writeable)
	{
		byte[] header = new byte[10];
		reader.seek(0);
		if (reader.read(header, 0, 10) == 10 && header[0] == 'I' && header[1] == 'D' && header[2] == '3')
		{
			byte[] tag = new byte[syncSafe(header, 6)];
			reader.read(tag, 0, tag.length);
			readID3v2(header[3], (header[5] & 0x40) != 0, tag);
		}
		long length = reader.length();
		if (length >= 128)
		{
			byte[] tag = new byte[128];
			reader.seek(length - 128);
			if (reader.read(tag, 0, 128) == 128 && tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G')
				id3v1 = new AbstractID3v1(tag);
		}
	}

	private void readID3v2(int major, boolean extendedHeader, byte[] tag)
	{
		id3v2Frames = new ArrayList<AbstractID3v2Frame>();
		int idLen = major == 2 ? 3 : 4;
		int headerLen = major == 2 ? 6 : 10;
		int pos = 0;
		if (extendedHeader && tag.length >= 4)
			pos = major == 4 ? syncSafe(tag, 0) : 4 + ((tag[0] & 0xff) << 24 | (tag[1] & 0xff) << 16 | (tag[2] & 0xff) << 8 | (tag[3] & 0xff));
		while (pos >= 0 && pos + headerLen <= tag.length && tag[pos] != 0)
		{
			String id = new String(tag, pos, idLen, java.nio.charset.StandardCharsets.ISO_8859_1);
			int size = 0;
			for (int i = 0; i < idLen; i++)
				size = (size << (major == 4 ? 7 : 8)) | (tag[pos + idLen + i] & (major == 4 ? 0x7f : 0xff));
			pos += headerLen;
			if (size < 0 || pos + size > tag.length)
				break;
			byte[] body = new byte[size];
			System.arraycopy(tag, pos, body, 0, size);
			id3v2Frames.add(new AbstractID3v2Frame(id, new AbstractMP3FragmentBody(id, body)));
			pos += size;
		}
	}

	private static int syncSafe(byte[] b, int offset)
	{
		return ((b[offset] & 0x7f) << 21) | ((b[offset + 1] & 0x7f) << 14) | ((b[offset + 2] & 0x7f) << 7) | (b[offset + 3] & 0x7f);
	}

	public boolean hasID3v2Tag()
	{
		return id3v2Frames != null;
	}

	public List<AbstractID3v2Frame> getID3v2Tag()
	{
		return id3v2Frames;
	}

	public boolean hasID3v1Tag()
	{
		return id3v1 != null;
	}

	public AbstractID3v1 getID3v1Tag()
	{
		return id3v1;
	}
}
