/*
 * Encodes and decodes the AMF3 29-bit integer form and AMF3 strings. A string's header integer
 * gives either an inline UTF-8 length or an index into the context's string table. AMFData uses
 * these readers for AMF3 markers.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * AMF3 variable length integers (U29) and strings with their reference table.
 */
public class AMF3Utils
{
	static final Charset UTF8 = Charset.forName("UTF-8");

	public static int deserializeInt(ByteBuffer dis)
	{
		int value = 0;
		// Each of up to three bytes gives 7 bits, continuing while its top bit is set. For
		// example, 0x81 0x00 decodes to 128.
		for (int i = 0; i < 3; i++)
		{
			int b = dis.get() & 0xFF;
			value = (value << 7) | (b & 0x7F);
			if ((b & 0x80) == 0)
				return value;
		}
		// A fourth byte contributes all 8 bits, for 29 bits in total. The result is unsigned.
		return (value << 8) | (dis.get() & 0xFF);
	}

	public static void serializeInt(DataOutputStream dos, int value) throws IOException
	{
		// Only 29 bits are kept, so -1 becomes 0x1FFFFFFF and is written in four bytes.
		value &= 0x1FFFFFFF;
		if (value < 0x80)
			dos.write(value);
		else if (value < 0x4000)
		{
			// 300 is written as 0x82 0x2C: the high 7 bits with the continuation flag, then the
			// low 7 bits.
			dos.write((value >> 7) | 0x80);
			dos.write(value & 0x7F);
		}
		else if (value < 0x200000)
		{
			dos.write((value >> 14) | 0x80);
			dos.write(((value >> 7) & 0x7F) | 0x80);
			dos.write(value & 0x7F);
		}
		else
		{
			dos.write((value >> 22) | 0x80);
			dos.write(((value >> 15) & 0x7F) | 0x80);
			dos.write(((value >> 8) & 0x7F) | 0x80);
			dos.write(value & 0xFF);
		}
	}

	public static void serializeZeroLengthString(DataOutputStream dos) throws IOException
	{
		// Header 1 means an inline string of length 0.
		dos.write(0x01);
	}

	public static String deserializeString(ByteBuffer dis, AMFDataContextDeserialize ctx)
	{
		int header = deserializeInt(dis);
		// A low bit of 0 marks a reference, and header >> 1 is the string table index.
		if ((header & 1) == 0)
			return ctx.getString(header >> 1);
		String str = readUTF(dis, header >> 1);
		// Empty strings are never added to the table, so reference indexes count only non-empty
		// strings.
		if (str.length() > 0)
			ctx.addString(str);
		return str;
	}

	static String readUTF(ByteBuffer dis, int len)
	{
		// Throws BufferUnderflowException when fewer than len bytes remain.
		byte[] bytes = new byte[len];
		dis.get(bytes);
		return new String(bytes, UTF8);
	}
}
