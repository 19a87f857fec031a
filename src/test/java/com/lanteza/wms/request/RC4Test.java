/*
 * Checks RC4 against fixed hex cipher texts, encrypting in place over two calls split after 3
 * bytes. The keystream position must therefore carry over from one call to the next.
 */
package com.lanteza.wms.request;

import static org.junit.Assert.assertArrayEquals;

import com.lanteza.util.BufferUtils;

import org.junit.Test;

public class RC4Test
{
	private static byte[] rc4(String key, String text)
	{
		byte[] buf = text.getBytes();
		RC4 rc4 = new RC4();
		rc4.setKey(key.getBytes(), 0, key.length());
		rc4.encrypt(buf, 0, 3);
		rc4.encrypt(buf, 3, buf.length - 3);
		return buf;
	}

	@Test
	public void knownVectorsAcrossCalls()
	{
		assertArrayEquals(BufferUtils.decodeHexString("BBF316E8D940AF0AD3"), rc4("Key", "Plaintext"));
		assertArrayEquals(BufferUtils.decodeHexString("459448701A190F4FA514250A38D4"), rc4("Secret", "Attack at dawn"));
	}
}
