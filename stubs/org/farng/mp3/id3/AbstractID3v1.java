// Stand-in for jid3lib's ID3v1 tag (no served artifact holds org.farng.mp3): the fields of the
// 128-byte tag at the end of an MP3 file; the genre is given as its number.
package org.farng.mp3.id3;

import java.nio.charset.StandardCharsets;

public class AbstractID3v1
{
	private byte[] tag = null;

	public AbstractID3v1(byte[] tag)
	{
		this.tag = tag;
	}

	private String field(int offset, int length)
	{
		String s = new String(tag, offset, length, StandardCharsets.ISO_8859_1);
		int zero = s.indexOf('\0');
		return (zero >= 0 ? s.substring(0, zero) : s).trim();
	}

	public String getSongTitle()
	{
		return field(3, 30);
	}

	public String getLeadArtist()
	{
		return field(33, 30);
	}

	public String getAlbumTitle()
	{
		return field(63, 30);
	}

	public String getYearReleased()
	{
		return field(93, 4);
	}

	public String getSongComment()
	{
		return field(97, tag[125] == 0 ? 28 : 30);
	}

	public String getTrackNumberOnAlbum()
	{
		return tag[125] == 0 && tag[126] != 0 ? String.valueOf(tag[126] & 0xff) : "";
	}

	public String getSongGenre()
	{
		return (tag[127] & 0xff) == 0xff ? "" : String.valueOf(tag[127] & 0xff);
	}
}
