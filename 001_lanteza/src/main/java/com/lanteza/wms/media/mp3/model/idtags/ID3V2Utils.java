/*
 * Converts between ints and ID3v2 sync-safe bytes, with the most significant group first; each
 * method undoes the other.
 */
package com.lanteza.wms.media.mp3.model.idtags;

/**
 * ID3v2 sync-safe integers: 7 bits a byte, the high bit of each byte clear
 */
public class ID3V2Utils
{
	public static void intToByteArraySafeSync(int value, byte[] buf, int offset, int len)
	{
		// Fills from the last byte backward, seven bits at a time: 200 in two bytes gives {1, 72}.
		// Bits above 7 * len are dropped.
		for (int i = len - 1; i >= 0; i--)
		{
			buf[offset + i] = (byte)(value & 0x7f);
			value >>= 7;
		}
	}

	public static int byteArrayToIntSafeSync(byte[] buf, int offset, int len)
	{
		int value = 0;
		// The high bit of each byte is ignored, so {1, 72} becomes (1 << 7) | 72 = 200.
		for (int i = 0; i < len; i++)
			value = (value << 7) | (buf[offset + i] & 0x7f);
		return value;
	}
}
