/*
 * Converts between numbers and big- or little-endian byte runs of up to 8 bytes, and between bytes
 * and strings or hex text. Every int and short path goes through the two long loops, so the length
 * and order rules are the same everywhere. No method checks bounds, so out-of-range offsets throw
 * ArrayIndexOutOfBoundsException.
 */
package com.lanteza.util;

import java.nio.ByteBuffer;

/**
 * Byte order helpers: numbers are big-endian unless a call asks for little-endian.
 */
public class BufferUtils
{
	/**
	 * The 26 lowercase ASCII letters followed by the 26 uppercase ones.
	 */
	public static final char[] alphas = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public static byte[] intToByteArray(int value)
	{
		return intToByteArray(value, 4);
	}

	public static byte[] intToByteArray(int value, int len)
	{
		byte[] b = new byte[len];
		intToByteArray(value, b, 0, len);
		return b;
	}

	public static void intToByteArray(int value, byte[] buf, int offset, int len)
	{
		longToByteArray(value, buf, offset, len, false);
	}

	public static void intToByteArray(int value, byte[] buf, int offset, int len, boolean littleEndian)
	{
		longToByteArray(value, buf, offset, len, littleEndian);
	}

	public static byte[] longToByteArray(long value)
	{
		return longToByteArray(value, 8);
	}

	public static byte[] longToByteArray(long value, int len)
	{
		byte[] b = new byte[len];
		longToByteArray(value, b, 0, len);
		return b;
	}

	public static void longToByteArray(long value, byte[] buf, int offset, int len)
	{
		longToByteArray(value, buf, offset, len, false);
	}

	public static void longToByteArray(long value, byte[] buf, int offset, int len, boolean littleEndian)
	{
		for (int i = 0; i < len; i++)
		{
			// Big-endian takes bits from the top down and little-endian from the bottom up. For
			// example, 0x0102 with len 2 gives 01 02, or 02 01 little-endian. A len under 8 keeps
			// only the low bytes, so 0x10203 with len 2 gives 02 03.
			int shift = 8 * (littleEndian ? i : (len - 1 - i));
			buf[offset + i] = (byte)(value >>> shift);
		}
	}

	public static int byteArrayToInt(byte[] buf)
	{
		// The int cast keeps the low 32 bits, so ff ff ff ff gives -1 even though the long value
		// was 4294967295.
		return (int)byteArrayToLong(buf, 0, 4, false);
	}

	public static int byteArrayToInt(byte[] buf, int offset)
	{
		return (int)byteArrayToLong(buf, offset, 4, false);
	}

	public static int byteArrayToInt(byte[] buf, int offset, int len)
	{
		return (int)byteArrayToLong(buf, offset, len, false);
	}

	public static int byteArrayToInt(byte[] buf, int offset, int len, boolean littleEndian)
	{
		return (int)byteArrayToLong(buf, offset, len, littleEndian);
	}

	public static short byteArrayToShort(byte[] buf, int offset, int len)
	{
		// The short cast brings back the sign for two bytes, so ff fe gives -2.
		return (short)byteArrayToLong(buf, offset, len, false);
	}

	public static long byteArrayToLong(byte[] buf)
	{
		return byteArrayToLong(buf, 0, 8, false);
	}

	public static long byteArrayToLong(byte[] buf, int offset, int len)
	{
		return byteArrayToLong(buf, offset, len, false);
	}

	public static long byteArrayToLong(byte[] buf, int offset, int len, boolean littleEndian)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 8) | (buf[offset + (littleEndian ? (len - 1 - i) : i)] & 0xff);
		return value;
	}

	public static int getUnsignedShort(ByteBuffer buf)
	{
		// The mask turns the signed short into a value from 0 to 65535. The read advances the
		// buffer position by 2.
		return buf.getShort() & 0xffff;
	}

	public static String byteArrayToString(byte[] buf)
	{
		return byteArrayToString(buf, 0, buf.length);
	}

	public static String byteArrayToString(byte[] buf, int offset, int len)
	{
		char[] chars = new char[len];
		for (int i = 0; i < len; i++)
			chars[i] = (char)(buf[offset + i] & 0xff);
		return new String(chars);
	}

	public static boolean startsWith(byte[] data, byte[] prefix)
	{
		// Null data or prefix, or a prefix longer than data, gives false. An empty prefix matches
		// any non-null data.
		if (data == null || prefix == null || data.length < prefix.length)
			return false;
		for (int i = 0; i < prefix.length; i++)
		{
			if (data[i] != prefix[i])
				return false;
		}
		return true;
	}

	public static String encodeHexString(byte[] buf)
	{
		return encodeHexString(buf, 0, buf.length);
	}

	public static String encodeHexString(byte[] buf, int offset, int len)
	{
		// len is cut down to the bytes left after offset, so asking for too many gives a shorter
		// string instead of an exception.
		len = Math.min(len, buf.length - offset);
		char[] chars = new char[len * 2];
		for (int i = 0; i < len; i++)
		{
			// The high nibble comes first, in lowercase digits, so 0xAB gives "ab".
			chars[i * 2] = HEX[(buf[offset + i] >> 4) & 0x0f];
			chars[i * 2 + 1] = HEX[buf[offset + i] & 0x0f];
		}
		return new String(chars);
	}

	public static byte[] decodeHexString(String str)
	{
		if ((str.length() % 2) != 0)
			str = "0" + str;
		byte[] b = new byte[str.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte)Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
		return b;
	}
}
