/*
 * Encrypts media either per whole chunk or per video NAL unit and audio frame, as isChunkEncryptor
 * and isSampleEncryptor report. init takes the encryption info, chunk sequence and service id.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

public interface ICupertinoEncryptor
{
	void init(CupertinoEncInfo encInfo, int chunkSequence, int serviceId);
	void close();
	boolean isChunkEncryptor();
	boolean isSampleEncryptor();
	byte[] encryptChunk(byte[] buf, int off, int len, boolean isLast);
	byte[] encryptVideoNALUnit(byte[] dataIn, int dataPos, int dataLen);
	byte[] encryptAudioFrame(int codecId, byte[] dataIn, int dataPos, int dataLen, int tagSize);
}
