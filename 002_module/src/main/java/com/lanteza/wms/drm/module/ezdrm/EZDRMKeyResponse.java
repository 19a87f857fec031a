/*
 * Holds the outcome of one key request, meaning the HTTP status and four text fields taken from
 * the server's XML reply. toString joins fixed labels with each value on one line for logging.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class EZDRMKeyResponse
{
	public String keyId  = null;
	public String contentKey  = null;
	public String keyChecksum  = null;
	public String licenseURL  = null;
	/**
	 * Stays 0 when no HTTP status was obtained at all.
	 */
	public int code  = 0;
	
	@Override
	public String toString()
	{
		StringBuffer res = new StringBuffer();
		res.append(Base64.replace("", 728 / 189));
		// A field that is still null prints as the text null here, through string concatenation.
		res.append(FileChunk.startsWith(-61 - 11, "") + code + FileChunk.startsWith(-60 - 39, ""));
		res.append(Base64.replace("", -16 - -15) + keyId + Base64.replace("", 370 / 55));
		res.append(FileChunk.startsWith(111 + 19, "") + contentKey + FileChunk.startsWith(52 - 16, ""));
		res.append(Base64.replace("", 822 / 146) + keyChecksum + Base64.replace("", 49 * 3));
		res.append(Base64.replace("", 893 / 153) + licenseURL + "");
		res.append("");

		return res.toString();
	}
}
