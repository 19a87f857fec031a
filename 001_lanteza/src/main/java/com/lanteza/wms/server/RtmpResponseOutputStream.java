/*
 * A ByteArrayOutputStream for response bodies that remembers, in encrypted, how many leading bytes
 * have already gone through an encrypter. Each encrypt call processes only the bytes written since
 * the previous call, in place in the internal buffer. It also offers a write that cuts data at a
 * length limit and pads with zeros where the limit is reached.
 */
package com.lanteza.wms.server;

import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.wms.request.IRTMPEncrypt;

import java.io.ByteArrayOutputStream;

/**
 * The body of a response as it is written, with in-place encryption of what was written since the last call.
 */
public class RtmpResponseOutputStream extends ByteArrayOutputStream implements IFasterByteArrayOutputStream, IFasterByteArrayWriteReference
{
	private int encrypted = 0;

	public void write(byte[] buf, int offset, int len, boolean byReference)
	{
		// The by-reference flag has no effect here: the bytes are copied like an ordinary write.
		write(buf, offset, len);
	}

	/**
	 * Writes the part of buf that lies below truncLen (counted from offset), then paddingLen zero bytes once truncLen is reached.
	 */
	public int write(byte[] buf, int pos, int len, int offset, int truncLen, int paddingLen)
	{
		// With len 100, offset 50 and truncLen 120, min(100, 70) gives 70 bytes; with offset 130
		// the difference is -10, so max gives 0 and nothing is written.
		int writeLen = truncLen > 0 ? Math.max(0, Math.min(len, truncLen - offset)) : len;
		write(buf, pos, writeLen);
		// Padding is added only on the write that reaches or crosses truncLen: in the example 50 +
		// 100 >= 120, so paddingLen zero bytes follow once, and later writes with offset at or
		// past 120 add none. The return value does not count the padding.
		if (truncLen > 0 && offset < truncLen && offset + len >= truncLen && paddingLen > 0)
			write(new byte[paddingLen], 0, paddingLen);
		return writeLen;
	}

	public synchronized void encrypt(IRTMPEncrypt encrypt, boolean wroteData)
	{
		if (encrypt != null && count > encrypted)
			encrypt.encrypt(buf, encrypted, count - encrypted);
		// The mark moves even when no encrypter is given, so those bytes are never encrypted by a
		// later call.
		encrypted = count;
	}

	public synchronized void reset()
	{
		super.reset();
		// Keeps the mark in step with the emptied buffer so the next encryption starts at 0.
		encrypted = 0;
	}
}
