package com.lanteza.wms.request;

/**
 * A stream cipher applied in place to RTMPE traffic.
 */
public interface IRTMPEncrypt
{
	public void setKey(byte[] key, int offset, int len);

	public void encrypt(byte[] buf, int offset, int len);
}
