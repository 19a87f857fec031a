/*
 * Fetches a key twice over HTTP GET from a local DRMKeyServer and checks that it is a good key,
 * equal to the server's own key for that path and the same both times. After the server stops, the
 * same request gives a response that is not a good key and has code 0.
 */
package com.lanteza.wms.drm.module.verimatrix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import drmkeyserver.DRMKeyServer;

import org.junit.Test;

public class VerimatrixKeyRequestTest
{
	/**
	 * Puts the status code and body of a plain GET into a VerimatrixKeyResponse, so isGoodKey
	 * judges them as it would judge a key response.
	 */
	private static VerimatrixKeyResponse request(String url)
	{
		VerimatrixUtils.HTTPInternalResponse res = VerimatrixUtils.httpRequest(url, "GET", 2000, null, null, 1024 * 1024);
		VerimatrixKeyResponse vki = new VerimatrixKeyResponse();
		vki.code = res.code;
		vki.key = res.body;
		return vki;
	}

	@Test
	public void keyFromTheKeyServerIsGoodAndStable() throws Exception
	{
		DRMKeyServer server = new DRMKeyServer(0);
		// The URL is built from getPort, the port the server is actually listening on.
		String base = "http://localhost:" + server.getPort();
		VerimatrixKeyResponse first = request(base + "/key/7/0");
		VerimatrixKeyResponse again = request(base + "/key/7/0");
		server.stop();
		assertTrue(first.isGoodKey());
		assertArrayEquals(server.getKey("/key/7/0"), first.key);
		assertArrayEquals(first.key, again.key);
		VerimatrixKeyResponse down = request(base + "/key/7/0");
		assertFalse(down.isGoodKey());
		// With no server listening, no response arrives and the code stays 0.
		assertEquals(0, down.code);
	}
}
