package com.lanteza.wms.plugin.security.encryption;

import com.lanteza.util.BufferUtils;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * The Tiny Encryption Algorithm (64-bit blocks, 128-bit key, 32 cycles). Text is hex encoded, the key is the first 16
 * bytes of the key string (zero padded) and the plain text is padded with zero bytes to whole blocks.
 */
public class TEA
{
	private static final int DELTA = 0x9E3779B9;
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private static int[] toKey(String key)
	{
		byte[] bytes = Arrays.copyOf(key.getBytes(UTF8), 16);
		int[] k = new int[4];
		for (int i = 0; i < 4; i++)
			k[i] = BufferUtils.byteArrayToInt(bytes, i * 4, 4, false);
		return k;
	}

	/**
	 * Decrypts a hex string with the key; the trailing zero padding is dropped.
	 */
	public static String decrypt(String key, String hexText)
	{
		int[] k = toKey(key);
		byte[] data = BufferUtils.decodeHexString(hexText);
		for (int pos = 0; pos + 8 <= data.length; pos += 8)
		{
			int v0 = BufferUtils.byteArrayToInt(data, pos, 4, false);
			int v1 = BufferUtils.byteArrayToInt(data, pos + 4, 4, false);
			int sum = DELTA * 32;
			for (int i = 0; i < 32; i++)
			{
				v1 -= ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
				v0 -= ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
				sum -= DELTA;
			}
			for (int i = 0; i < 4; i++)
			{
				data[pos + i] = (byte)(v0 >>> (24 - 8 * i));
				data[pos + 4 + i] = (byte)(v1 >>> (24 - 8 * i));
			}
		}
		int len = data.length;
		while (len > 0 && data[len - 1] == 0)
			len--;
		return new String(data, 0, len, UTF8);
	}
}
