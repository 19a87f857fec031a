/*
 * Wraps java.util.Base64 so that callers pass an options flag rather than choosing encoders
 * themselves.
 */
package com.lanteza.util;

/**
 * Base64 of data. Options: 8 writes one line; without it a line break follows every 76 characters.
 * Decoding skips line breaks and other characters outside the alphabet.
 */
public class Base64
{
	public static final int DONT_BREAK_LINES = 8;

	public static String encodeBytes(byte[] source)
	{
		// A null source throws NullPointerException, because source.length is read first.
		return encodeBytes(source, 0, source.length, 0);
	}

	public static String encodeBytes(byte[] source, int options)
	{
		return encodeBytes(source, 0, source.length, options);
	}

	public static String encodeBytes(byte[] source, int off, int len, int options)
	{
		// The slice is copied first because the java.util encoders take whole arrays. off and len
		// must lie within source, or arraycopy throws.
		byte[] data = new byte[len];
		System.arraycopy(source, off, data, 0, len);
		if ((options & DONT_BREAK_LINES) != 0)
			return java.util.Base64.getEncoder().encodeToString(data);
		// Option bits other than 8 have no effect. Lines are separated by a bare newline, and the
		// last line gets none.
		return java.util.Base64.getMimeEncoder(76, new byte[] {'\n'}).encodeToString(data);
	}

	public static byte[] decode(String s)
	{
		// The MIME decoder is used for both forms, so single-line and line-broken output decode
		// the same way.
		return java.util.Base64.getMimeDecoder().decode(s);
	}

	/**
	 * One of the code's string-hiding calls: returns the text it is given.
	 */
	public static String replace(String text, int key)
	{
		return text;
	}
}
