/*
 * Checks that client handshake types 6 and 3 map to the same server types. It then runs an
 * encrypted server handshake for a fresh client and checks the result against a fixed S1 array and
 * the client's two encrypt handler slots.
 */
package com.lanteza.wms.transport.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.request.RequestConnectHandshake;
import com.lanteza.wms.vhost.VHost;

import java.util.Random;

import org.junit.Test;

// The RTMPE handshake as the RTMP adapter runs it: the handshake loads this provider by its class name.
// Every algorithm the key exchange asks the JCA for (DH key pair, key factory, agreement, HMAC) is a
// hidden string, so the exchange and the RC4 keys behind it can't be reached; what is reached is that
// the failed exchange is contained: S1 stays the signed plain S1 and the client gets no half-set ciphers.
public class RTMPTransportSecureHandshakeProviderTest
{
	@Test
	public void encryptedHandshakeRunsThroughTheProviderAndFailsSafely()
	{
		assertEquals(6, RequestConnectHandshake.getServerHandshakeType((byte)6));
		assertEquals(3, RequestConnectHandshake.getServerHandshakeType((byte)3));

		// C1 is one type byte followed by 1536 handshake bytes; the seed of 5 gives the same bytes
		// on every run.
		byte[] c1 = new byte[1 + 1536];
		new Random(5).nextBytes(c1);
		Client client = new Client(new VHost("_defaultVHost_"), 3);
		byte[] s1 = RequestConnectHandshake.generateServerHandshake(client, c1, 1, 1, true);
		// assertArrayEquals compares the whole S1, so any change to clientHandshakeRTMPFMS3 or to
		// the fallback after the failed exchange shows up here.
		assertArrayEquals(RequestConnectHandshake.clientHandshakeRTMPFMS3, s1);
		assertNull(client.getRTMPEncryptHandlerIn());
		assertNull(client.getRTMPEncryptHandlerOut());
	}
}
