/*
 * Keeps the 256-byte permutation and both indices between calls, so successive encrypt calls
 * continue one keystream. setKey must run first, and running it again restarts the stream.
 */
package com.lanteza.wms.request;

/**
 * The RC4 stream cipher; encrypting and decrypting are the same operation.
 */
public class RC4 implements IRTMPEncrypt
{
	private byte[] state = new byte[256];
	private int x = 0;
	private int y = 0;

	public void setKey(byte[] key, int offset, int len)
	{
		for (int i = 0; i < 256; i++)
			state[i] = (byte)i;
		x = 0;
		y = 0;
		int j = 0;
		for (int i = 0; i < 256; i++)
		{
			// Key bytes repeat cyclically: with len 5, i = 7 uses key[offset + 2]. len must be
			// positive, or i % len throws.
			j = (j + (state[i] & 0xFF) + (key[offset + (i % len)] & 0xFF)) & 0xFF;
			byte tmp = state[i];
			state[i] = state[j];
			state[j] = tmp;
		}
	}

	public void encrypt(byte[] buf, int offset, int len)
	{
		for (int i = offset; i < offset + len; i++)
		{
			x = (x + 1) & 0xFF;
			y = (y + (state[x] & 0xFF)) & 0xFF;
			byte tmp = state[x];
			state[x] = state[y];
			state[y] = tmp;
			buf[i] ^= state[((state[x] & 0xFF) + (state[y] & 0xFF)) & 0xFF];
		}
	}
}
