// Stand-in for jid3lib's frame body (no served artifact holds org.farng.mp3): decodes the text of
// text, comment and URL frames and the parts of an attached picture.
package org.farng.mp3;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Decodes text (T…), URL (W…), COMM and APIC bodies by frame id in one concrete class, where
 * jid3lib's class is abstract with one subclass per frame type; in this stub, other ids and any
 * body whose first byte is above 3 keep a null description and no objects.
 */
public class AbstractMP3FragmentBody
{
	public static final String TEXT_ENCODING = "TextEncoding";
	public static final String PICTURE_TYPE = "PictureType";
	public static final String MIME_TYPE = "MIMEType";
	public static final String DESCRIPTION = "Description";
	public static final String PICTURE_DATA = "PictureData";

	private static final Charset[] CHARSETS = {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16, StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};

	private String briefDescription = null;
	private Map<String, Object> objects = new HashMap<String, Object>();

	public AbstractMP3FragmentBody(String id, byte[] body)
	{
		if (id.startsWith("W") && !id.equals("WXXX"))
		{
			briefDescription = new String(body, StandardCharsets.ISO_8859_1).trim();
			return;
		}
		if (body.length < 1 || (body[0] & 0xff) > 3)
			return;
		int encoding = body[0];
		Charset charset = CHARSETS[encoding];
		int width = (encoding == 1 || encoding == 2) ? 2 : 1;
		if (id.startsWith("T"))
			briefDescription = text(body, 1, body.length, charset);
		else if (id.equals("COMM") && body.length >= 4)
		{
			int end = end(body, 4, width);
			briefDescription = text(body, Math.min(end + width, body.length), body.length, charset);
		}
		else if (id.equals("APIC"))
		{
			int mimeEnd = end(body, 1, 1);
			if (mimeEnd + 1 >= body.length)
				return;
			int descEnd = end(body, mimeEnd + 2, width);
			objects.put(TEXT_ENCODING, Long.valueOf(encoding));
			objects.put(MIME_TYPE, text(body, 1, mimeEnd, StandardCharsets.ISO_8859_1));
			objects.put(PICTURE_TYPE, Long.valueOf(body[mimeEnd + 1] & 0xff));
			briefDescription = text(body, mimeEnd + 2, descEnd, charset);
			objects.put(DESCRIPTION, briefDescription);
			int dataStart = Math.min(descEnd + width, body.length);
			byte[] data = new byte[body.length - dataStart];
			System.arraycopy(body, dataStart, data, 0, data.length);
			objects.put(PICTURE_DATA, data);
		}
	}

	/**
	 * Position of the terminating zero (of the given width) from offset, or the end of the body.
	 */
	private static int end(byte[] body, int offset, int width)
	{
		for (int i = offset; i + width <= body.length; i += width)
		{
			if (body[i] == 0 && body[i + width - 1] == 0)
				return i;
		}
		return body.length;
	}

	private static String text(byte[] body, int start, int end, Charset charset)
	{
		if (start >= end)
			return "";
		String s = new String(body, start, end - start, charset);
		int zero = s.indexOf('\0');
		return zero >= 0 ? s.substring(0, zero) : s;
	}

	public String getBriefDescription()
	{
		return briefDescription;
	}

	public Object getObject(String name)
	{
		return objects.get(name);
	}
}
