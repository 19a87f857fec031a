/*
 * Output calls: plain writes, a write with offset, truncation and padding lengths, and encryption
 * through an IRTMPEncrypt.
 */
package com.lanteza.util;

import com.lanteza.wms.request.IRTMPEncrypt;

import java.io.IOException;

public interface IFasterByteArrayOutputStream
{
	public void write(byte[] buf) throws IOException;
	public int write(byte[] buf, int pos, int len, int offset, int truncLen, int paddingLen);
	public void encrypt(IRTMPEncrypt encrypt, boolean wroteData);
}
