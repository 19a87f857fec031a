/*
 * Wraps a javax.crypto Cipher so that chunk data can be encrypted in pieces. init adds the Bouncy
 * Castle provider once per JVM through the static flag, builds the IV from the sequence number,
 * and sets up the cipher for encryption with the key bytes from the SanJoseEncInfo. encryptChunk
 * then pushes each piece through update, or through doFinal for the last piece, and close drops
 * the key and cipher. init must run before encryptChunk.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncryptor
{
	/**
	 * Shared by all instances. It is cleared after the first init even when adding the provider
	 * throws, so that attempt happens only once.
	 */
	static public boolean initProvider = true;
	
	SecretKeySpec keySpec = null;
	Cipher cipher = null;
	
	public void init(SanJoseEncInfo encInfo, int seq)
	{
		if(initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.startsWith(4 - 52, "")+e.toString());
			}
			
			initProvider = false;
		}
		
		// the sequence number fills the last 8 bytes of the IV
		byte[] iv = new byte[16];
		BufferUtils.longToByteArray(seq, iv, 8, 8);
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		
		try
		{
			keySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.replace("", 109 + 24));
			cipher = Cipher.getInstance(Base64.replace("", 45 - 21), "");
			// Failures here are logged rather than thrown, so the caller gets no signal from init.
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.startsWith(1180 / 183, "")+e.toString());
		}
	}
	
	public void close()
	{
		keySpec = null;
		cipher = null;
	}
	
	/**
	 * update may return fewer bytes than it was given, or null, while the cipher holds back a
	 * partial block. doFinal outputs whatever remains and ends the operation, so isFinal should be
	 * true only on the last piece. An exception is logged and gives null.
	 */
	public byte[] encryptChunk(byte[] srcData, int srcOffset, int srcLen, boolean isFinal)
	{
		byte[] encData = null;
		
		try
		{
			if(isFinal)
				encData = cipher.doFinal(srcData, srcOffset, srcLen);
			else
				encData = cipher.update(srcData, srcOffset, srcLen);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.replace("", 31 - 8)+e.toString());
		}
		
		return encData;
	}
}
