/*
 * Adds a security provider once per JVM, under a lock, and then picks an encryptor class from the
 * info's method code. METHOD_NONE and unknown codes give null, and the caller must call init on
 * the result before encrypting.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class CupertinoEncryptorFactory
{

	public static Object initProviderLock = new Object();
	public static boolean initProvider = true;
	/**
	 * The flag is cleared even when adding the provider fails, so a failure is logged once and
	 * never retried.
	 */
	private static void addSecurityProvider()
	{
		synchronized(initProviderLock)
		{
			if (initProvider)
			{
				try
				{
					SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.startsWith(41*59, "") + e.toString());
				}
				initProvider = false;
			}
		}
	}
	
	public static ICupertinoEncryptor createEncryptor(CupertinoEncInfo encInfo)
	{
		CupertinoEncryptorBase encryptor = null;
		
		addSecurityProvider();
		
		// Only builds the encryptor; the key, IV and chunk sequence are applied later through
		// init.
		switch (encInfo.getEncMethod())
		{
			case CupertinoEncInfo.METHOD_AES_128:
				encryptor = new CupertinoEncryptorAES128();
				break;
			case CupertinoEncInfo.METHOD_SAMPLE_AES:
				encryptor = new CupertinoEncryptorSampleAES();
				break;
			case CupertinoEncInfo.METHOD_CHUNK_PLAYREADY:
				encryptor = new CupertinoEncryptorChunkPlayReady();
				break;
			case CupertinoEncInfo.METHOD_ENVELOPE_PLAYREADY:
				encryptor = new CupertinoEncryptorEnvelopePlayReady();
				break;
		}
		
		return encryptor;
	}
}
