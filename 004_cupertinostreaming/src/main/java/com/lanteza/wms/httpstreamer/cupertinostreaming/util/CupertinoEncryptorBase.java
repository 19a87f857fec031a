/*
 * Supplies do-nothing encryption methods for ICupertinoEncryptor, so a subclass overrides only the
 * level it works at. It must still provide init, close and the two is-encryptor checks.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

// An encryptor works either on whole chunks or on samples: the level it does not handle returns null, which callers take as "left in the clear".
public abstract class CupertinoEncryptorBase implements ICupertinoEncryptor
{
	public byte[] encryptChunk(byte[] buf, int off, int len, boolean isLast)
	{
		return null;
	}

	public byte[] encryptVideoNALUnit(byte[] dataIn, int dataPos, int dataLen)
	{
		return null;
	}

	public byte[] encryptAudioFrame(int codecId, byte[] dataIn, int dataPos, int dataLen, int tagSize)
	{
		return null;
	}
}
