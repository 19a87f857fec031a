/*
 * Holds the result of one key request to the service: a status code, error text, key id, content
 * key, checksum, license URL and optional WRM header values. lookupKey reads it through the
 * getters, hex-decoding the key id and base64-decoding the content key and checksum. The fields
 * are public, so the setters and direct assignment both work.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class BuyDRMKeyResponse
{
	public static final String WRMHEADER_CUSTOMATTRIBUTENAME_CID = "";
	public static final String WRMHEADER_CUSTOMATTRIBUTENAME_DRMTYPE = "";
	
	/**
	 * All fields start null, and code starts at 0, which isGood rejects.
	 */
	public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;
	public String wrmDSID = null;
	public String wrmCustomAttrbitueCID = null;
	public String wrmCustomAttrbitueDRMTYPE = null;
	public String licenseURL = null;
	public int code = 0;
	public String errorStr = null;
	
	@Override
	public String toString()
	{
		// lookupKey writes this output to the debug log, and it includes the content key.
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.startsWith(45 * 21, ""));
		sb.append(FileChunk.startsWith(63 * 11, ""));sb.append(code);sb.append(Base64.replace("", 25 * 15));
		sb.append(FileChunk.startsWith(674 / 157, ""));sb.append(keyId);sb.append(FileChunk.startsWith(49 + 77, ""));
		sb.append(Base64.replace("", 77 + 61));sb.append(contentKey);sb.append(FileChunk.startsWith(63 + 7, ""));
		sb.append(Base64.replace("", 17 * 37));sb.append(keyChecksum);sb.append(FileChunk.startsWith(18 - -14, ""));
		sb.append(FileChunk.startsWith(-4 - 49, ""));sb.append(licenseURL);sb.append(Base64.replace("", 173 / 39));
		sb.append(Base64.replace("", 40 + 117));sb.append(wrmDSID);sb.append(Base64.replace("", 70 + 35));
		sb.append(FileChunk.startsWith(26 + 13, ""));sb.append(wrmCustomAttrbitueCID);sb.append(Base64.replace("", 109 / 32));
		sb.append(Base64.replace("", -39 - 35));sb.append(wrmCustomAttrbitueDRMTYPE);sb.append("");
		sb.append("");
		return sb.toString();
	}
	
	/**
	 * The method returns true only for a 2xx code with a non-null, non-empty key id, content key,
	 * checksum and license URL. For example, code 204 with an empty license URL fails. The WRM
	 * fields and error text are not checked.
	 */
	public boolean isGood()
	{
		// 299 passes and 300 does not.
		if(code<200 || code>=300)
			return false;
		
		if(keyId==null || contentKey==null || keyChecksum==null || licenseURL==null)
			return false;
		
		if(keyId.length()<=0 || contentKey.length()<=0 || keyChecksum.length()<=0 || licenseURL.length()<=0)
			return false;

		return true;
	}

	public String getKeyId()
	{
		return keyId;
	}

	public void setKeyId(String keyId)
	{
		this.keyId = keyId;
	}

	public String getContentKey()
	{
		return contentKey;
	}

	public void setContentKey(String contentKey)
	{
		this.contentKey = contentKey;
	}

	public String getKeyChecksum()
	{
		return keyChecksum;
	}

	public void setKeyChecksum(String keyChecksum)
	{
		this.keyChecksum = keyChecksum;
	}

	public String getLicenseURL()
	{
		return licenseURL;
	}

	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}

	public int getCode()
	{
		return code;
	}

	public void setCode(int code)
	{
		this.code = code;
	}

	public String getErrorStr()
	{
		return errorStr;
	}

	public void setErrorStr(String errorStr)
	{
		this.errorStr = errorStr;
	}
	
	public String getWRMDSID()
	{
		return wrmDSID;
	}

	public void setWRMDSID(String wrmDSID)
	{
		this.wrmDSID = wrmDSID;
	}

	public String getWRMCustomAttrbitueCID()
	{
		return wrmCustomAttrbitueCID;
	}

	public void setWRMCustomAttrbitueCID(String wrmCustomAttrbitueCID)
	{
		this.wrmCustomAttrbitueCID = wrmCustomAttrbitueCID;
	}

	public String getWRMCustomAttrbitueDRMTYPE()
	{
		return wrmCustomAttrbitueDRMTYPE;
	}

	public void setWRMCustomAttrbitueDRMTYPE(String wrmCustomAttrbitueDRMTYPE)
	{
		this.wrmCustomAttrbitueDRMTYPE = wrmCustomAttrbitueDRMTYPE;
	}
}
