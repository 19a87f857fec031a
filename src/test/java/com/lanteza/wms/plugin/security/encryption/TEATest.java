/*
 * Checks TEA.decrypt on two fixed pairs, each a 16 character key and a hex cipher text.
 */
package com.lanteza.wms.plugin.security.encryption;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TEATest
{
	@Test
	public void knownVectorAndTextKey()
	{
		assertEquals("", TEA.decrypt("\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0", "41ea3a0a94baa940"));
		assertEquals("rtmp-key", TEA.decrypt("0123456789abcdef", "22ecdea030cd7419"));
	}
}
