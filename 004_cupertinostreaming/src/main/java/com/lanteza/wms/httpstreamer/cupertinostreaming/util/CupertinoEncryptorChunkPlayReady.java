/*
 * Encrypts whole chunks like the AES-128 path, but takes its key from the PlayReady content key
 * instead of the info's key bytes. init must run before encryptChunk, and the slices of one chunk
 * share one cipher instance that is finished on the last slice.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptorChunkPlayReady extends CupertinoEncryptorBase
{	
	private SecretKeySpec secretKey = null;
	private Cipher cipher = null;
	private PlayReadyKeyInfo playReadyKeyInfo = null;
	
	public void init(CupertinoEncInfo encInfo, int chunkSequence, int serviceId)
	{
		playReadyKeyInfo = encInfo.getPlayReadyKeyInfo();
		// Without PlayReady key info no cipher is built, so every encryptChunk call logs an error
		// and returns null.
		if (playReadyKeyInfo != null)
		{
			secretKey = new SecretKeySpec(playReadyKeyInfo.getContentKey(), Base64.replace("", 10 + 93));
			
			// The same IV rule as the AES-128 encryptor applies: an explicit IV is copied and
			// padded or cut to 16 bytes, otherwise the chunk sequence fills the last 8 bytes.
			byte[] ivs = new byte[16];
			if(encInfo.getEncIVBytes() != null)
				System.arraycopy(encInfo.getEncIVBytes(), 0, ivs, 0, Math.min(encInfo.getEncIVBytes().length, ivs.length));
			else
				BufferUtils.longToByteArray((long)chunkSequence, ivs, 8, 8);
			IvParameterSpec ivSpec = new IvParameterSpec(ivs);
			
			try {
				cipher = Cipher.getInstance(Base64.replace("", 63 * 61), "");
				cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.replace("", 926/159) + e.toString());
			}
		}
	}

	public void close()
	{
		secretKey = null;
		cipher = null;
	}

	@Override
	public byte[] encryptChunk(byte[] buf, int off, int len,boolean isLast)
	{
		byte[] encBuf = null;
		try
		{
			// update may hold back a partial block; doFinal on the last slice emits it. A null
			// cipher or a crypto error is caught, logged, and turned into a null result.
			if (isLast)
				encBuf = cipher.doFinal(buf, off, len);
			else
				encBuf = cipher.update(buf, off, len);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.startsWith(61 - 32, "") + e.toString());
		}
		return encBuf;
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
