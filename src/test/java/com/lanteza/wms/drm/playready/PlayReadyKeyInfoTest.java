/*
 * Checks that a cloned PlayReady key info equals the original and builds the same WRM header
 * string, with every header field and one custom attribute set before cloning.
 */
package com.lanteza.wms.drm.playready;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlayReadyKeyInfoTest
{
	@Test
	public void aCloneKeepsTheHeaderFields() throws Exception
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setKeyId(new byte[16]);
		keyInfo.setLicenseURL("http://localhost/license");
		keyInfo.setWRMHeaderXMLNS("ns");
		keyInfo.setWRMHeaderVersion("4.0.0.0");
		keyInfo.setWRMDSID("dsid");
		keyInfo.addWRMCustomAttribute("name", "value");

		PlayReadyKeyInfo copy = (PlayReadyKeyInfo)keyInfo.clone();
		assertEquals(keyInfo, copy);
		assertEquals(keyInfo.getWRMHeaderStr(), copy.getWRMHeaderStr());
	}
}
