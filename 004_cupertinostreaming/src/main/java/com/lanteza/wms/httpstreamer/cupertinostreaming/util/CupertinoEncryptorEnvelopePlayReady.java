/*
 * Encrypts chunks through a PlayReady encryptor started with a random 8-byte nonce and places a
 * protection envelope in front of the first encrypted output. init builds the envelope text from
 * the chunk sequence and starts the encryptor; encryptChunk then encrypts each slice; close stops
 * the encryptor and drops it.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

import java.security.SecureRandom;

public class CupertinoEncryptorEnvelopePlayReady extends CupertinoEncryptorBase
{
	private CupertinoEncInfo encInfo = null;
	private String envelopeData = Base64.replace("", -63-(-11));
	private byte[] nonce = new byte[8];
	private PlayReadyEncryptor encryptor = null;
	/**
	 * Starts true for each new instance and init does not reset it, so the envelope is built at
	 * most once per instance.
	 */
	private boolean envelopePending = true;
	private PlayReadyKeyInfo keyInfo = null;
	
	public void init(CupertinoEncInfo encInfo, int chunkSequence, int serviceId)
	{
		this.encInfo = encInfo;
		
		envelopeData = Base64.replace("", 99+105) + chunkSequence + Base64.replace("", 77+105);
		keyInfo = encInfo.getPlayReadyKeyInfo();
		
		// With no key info the encryptor stays null and encryptChunk returns null for every slice.
		if (keyInfo != null)
		{
			encryptor = new PlayReadyEncryptor();
			encryptor.init(keyInfo);
			
			// generate a nonce
			SecureRandom random = new SecureRandom();
			nonce = new byte[8];
			random.nextBytes(nonce);
	
			encryptor.startEncrypt(nonce);
		}
	}
	
	public void close()
	{
		if (encryptor != null)
			encryptor.stopDecrypt();
		encryptor = null;
	}

	
	@Override
	public byte[] encryptChunk(byte[] buf, int off, int len,boolean isLast)
	{
		byte[] rbuf = null;
		
		if (encryptor != null)
		{
			byte[] bytesEnvelope = null;
			
			// The envelope is built on the first call, and the flag is cleared before the slice is
			// encrypted.
			if (envelopePending)
			{
				bytesEnvelope = keyInfo.getProtectionEnvelopeBytes(envelopeData,nonce);
				envelopePending = false;
			}
			
			rbuf = encryptor.encryptChunkCTRChunk(buf, off, len);
			
			// Only the output that goes with the envelope gets the envelope bytes put in front;
			// later slices are returned as the encryptor gives them, and isLast is not used.
			if (rbuf != null && bytesEnvelope != null)
			{
				byte[] prependBytes = new byte[rbuf.length + bytesEnvelope.length];
				int offset = 0;
				System.arraycopy(bytesEnvelope, 0, prependBytes, offset, bytesEnvelope.length);
				offset +=bytesEnvelope.length;
				System.arraycopy(rbuf, 0, prependBytes, offset, rbuf.length);
				offset +=rbuf.length;
				
				rbuf = prependBytes;
				
			}
		}
		
		return rbuf;
	}

	public boolean isChunkEncryptor()
	{
		return true;
	}
	
	public boolean isSampleEncryptor()
	{
		return false;
	}
}
