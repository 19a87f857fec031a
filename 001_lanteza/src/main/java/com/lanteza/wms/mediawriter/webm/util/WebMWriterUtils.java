/*
 * Builds EBML into a WebMWriterOutputStream: each writer puts in the id using as many bytes as its
 * value needs, then the data size, then the data. A master element either takes a size given up
 * front (writeGroupStart), or reserves 8 bytes with pushGroupStart. popGroupStart fills those
 * bytes once the children are written. Since that fill measures up to the current position, nested
 * groups must be popped in reverse order of pushing.
 */
package com.lanteza.wms.mediawriter.webm.util;

import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;

import java.security.SecureRandom;

/**
 * Writes EBML (Matroska/WebM) elements: the id with its marker bits, the data size as a variable length integer, the data
 */
public class WebMWriterUtils
{
	private static final SecureRandom random = new SecureRandom();

	/**
	 * The fewest bytes, 1 to 8, that hold value: 0 and 255 need 1, 256 needs 2.
	 */
	private static int byteLength(long value)
	{
		int len = 1;
		while (len < 8 && (value >>> (8 * len)) != 0)
			len++;
		return len;
	}

	/**
	 * The id already carries its marker bits, so it is written as is.
	 */
	private static void writeId(WebMWriterOutputStream out, long id)
	{
		out.putValue(out.getPosition(), id, byteLength(id));
	}

	// the shortest variable length integer for the size (a length of n bytes holds 7n bits, all ones is reserved)
	private static void writeSize(WebMWriterOutputStream out, long size)
	{
		int len = 1;
		// 126 fits one byte as 0xFE; 127 would be all ones, so it takes two bytes, 0x407F.
		while (len < 8 && size >= (1L << (7 * len)) - 1)
			len++;
		out.putValue(out.getPosition(), size | (1L << (7 * len)), len);
	}

	public static WebMWriterGroupItem pushGroupStart(WebMWriterOutputStream out, long id)
	{
		writeId(out, id);
		int sizePosition = out.getPosition();
		// Eight zero bytes hold the place of the size until popGroupStart.
		out.putValue(sizePosition, 0, 8);
		return new WebMWriterGroupItem(id, sizePosition, out.getPosition());
	}

	// fills in the size of the group, as an 8 byte variable length integer
	public static void popGroupStart(WebMWriterOutputStream out, WebMWriterGroupItem group)
	{
		int end = out.getPosition();
		// Size of the data only, with the 8 byte length marker: 300 bytes become 01 00 00 00 00 00
		// 01 2C.
		out.putValue(group.sizePosition, (end - group.dataPosition) | (1L << 56), 8);
		out.setPosition(end);
	}

	// a master element start with the given size written as an 8 byte variable length integer (all ones: unknown size)
	public static void writeGroupStart(WebMWriterOutputStream out, long id, long size)
	{
		writeId(out, id);
		out.putValue(out.getPosition(), size | (1L << 56), 8);
	}

	public static void writeBytes(WebMWriterOutputStream out, int id, byte[] data)
	{
		writeId(out, id);
		writeSize(out, data.length);
		out.write(data, 0, data.length);
	}

	public static void writeString(WebMWriterOutputStream out, int id, String value)
	{
		// String.getBytes uses the platform's default charset.
		writeBytes(out, id, value.getBytes());
	}

	public static void writeUnsignedLong(WebMWriterOutputStream out, int id, long value)
	{
		// Zero is still written as one byte; 300 gives a size byte of 0x82 and data 01 2C.
		int len = byteLength(value);
		writeId(out, id);
		writeSize(out, len);
		out.putValue(out.getPosition(), value, len);
	}

	public static void writeUnsignedInt(WebMWriterOutputStream out, int id, int value)
	{
		// The mask reads the int as unsigned, so -1 is written as four 0xFF bytes rather than
		// eight.
		writeUnsignedLong(out, id, value & 0xffffffffL);
	}

	public static void writeDouble(WebMWriterOutputStream out, int id, double value)
	{
		writeId(out, id);
		// Always 8 bytes, so the size is the single byte 0x88.
		writeSize(out, 8);
		out.putValue(out.getPosition(), Double.doubleToLongBits(value), 8);
	}

	// a random unique id, 8 bytes long
	public static byte[] generateUUID()
	{
		return generateUUID(8);
	}

	public static byte[] generateUUID(int len)
	{
		// len must be at least 1 for the first byte to be set below.
		byte[] ret = new byte[len];
		random.nextBytes(ret);
		ret[0] |= 0x01; // never zero
		return ret;
	}
}
