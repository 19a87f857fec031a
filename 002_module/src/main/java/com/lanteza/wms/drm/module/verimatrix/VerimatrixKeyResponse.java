/*
 * Plain result object with public fields. isGoodKey is its only check, so callers test it before
 * relying on key.
 */
package com.lanteza.wms.drm.module.verimatrix;

/**
 * The key server's answer to a key request: HTTP code, the key and where it is served to players.
 */
public class VerimatrixKeyResponse
{
	public int code = 0;
	public byte[] key = null;
	public String location = null;
	public String locationBase = null;

	/**
	 * A 16-byte (AES-128) key that came back with 200.
	 */
	public boolean isGoodKey()
	{
		return code == 200 && key != null && key.length == 16;
	}
}
