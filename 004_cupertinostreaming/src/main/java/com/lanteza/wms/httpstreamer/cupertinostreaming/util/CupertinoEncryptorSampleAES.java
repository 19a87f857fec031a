/*
 * Encrypts single media samples on copies of their bytes. H.264 NAL units keep a 32-byte clear
 * head, then one in every ten 16-byte blocks is encrypted. Audio frames for codec ids 1 and 10
 * have every whole block encrypted after a clear lead-in. init must run first: it builds the key,
 * IV and cipher, and each encrypt call re-initialises the cipher with them. Samples that are too
 * small, or use other codecs, yield null.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptorSampleAES extends CupertinoEncryptorBase
{
	public static final int BLOCKSIZE = 16;
	
	/**
	 * Only blocks 0, 10, 20 and so on of a NAL unit's body are encrypted.
	 */
	public static final int VIDEO_ENC_INTERVAL = 10;
	public static final int VIDEO_MIN_NALUNIT_SIZE = 48;
	public static final int VIDEO_SKIPHEADER_SIZE = 32;
	
	public static final int AUDIO_AAC_SKIPHEADER_SIZE = 23;
	/**
	 * Clear header plus one full block: 23 + 16 = 39 bytes.
	 */
	public static final int AUDIO_AAC_MIN_FRAME_SIZE = BLOCKSIZE + AUDIO_AAC_SKIPHEADER_SIZE;

	public static final int AUDIO_AC3_SKIPHEADER_SIZE = 16;
	public static final int AUDIO_AC3_MIN_FRAME_SIZE = BLOCKSIZE + AUDIO_AC3_SKIPHEADER_SIZE;
	
	private CupertinoEncInfo encInfo = null;
	private SecretKeySpec keySpec = null;
	private Cipher cipher = null;
	/**
	 * Zero-filled, so an IV built from the chunk number sets only bytes 8 to 15.
	 */
	private byte[] ivBytes = new byte[BLOCKSIZE];
	private IvParameterSpec ivSpec = null;

	public void init(CupertinoEncInfo encInfo, int chunkNum, int trackIndex)
	{
		this.encInfo = encInfo;
		keySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), FileChunk.startsWith(-36-(-59), ""));
		// A supplied IV is copied, cut to 16 bytes, or left zero-padded if shorter; otherwise the
		// chunk number fills the second half.
		if (encInfo.getEncIVBytes() != null)
			System.arraycopy(encInfo.getEncIVBytes(), 0, ivBytes, 0, Math.min(encInfo.getEncIVBytes().length, ivBytes.length));
		else
			BufferUtils.longToByteArray((long)chunkNum, ivBytes, 8, 8);
		ivSpec = new IvParameterSpec(ivBytes);
		
		try
		{
			// On failure the error is logged and the cipher may stay null or uninitialised.
			cipher = Cipher.getInstance(Base64.replace("", 14-(-21)), "");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.replace("", 4-(50)) + e.toString());
		}
	}

	public void close()
	{
		keySpec = null;
		cipher = null;
	}

	public boolean isChunkEncryptor()
	{
		return false;
	}

	public boolean isSampleEncryptor()
	{
		return true;
	}
	
	@Override
	public byte[] encryptVideoNALUnit(byte[] dataIn, int dataPos, int dataLen)
    {
		byte[] nalUnitBytesEnc = null;
		if (dataLen > VIDEO_MIN_NALUNIT_SIZE)
		{
			nalUnitBytesEnc = new byte[dataLen];
			System.arraycopy(dataIn, dataPos, nalUnitBytesEnc, 0, dataLen);
			int encPos = VIDEO_SKIPHEADER_SIZE;
			// Example: dataLen 100 leaves 68 body bytes, so 4 blocks; dataLen 112 leaves 80, so 5
			// blocks, minus 1 because the body ends exactly on a block boundary.
			int blocks = ((dataLen - VIDEO_SKIPHEADER_SIZE)/BLOCKSIZE);
			if (((dataLen - VIDEO_SKIPHEADER_SIZE)% 16) == 0)
				blocks--;
			
			try
			{
				// Resetting to the same key and IV makes each NAL unit's encryption independent of
				// earlier ones.
				cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
				// only the first block of every VIDEO_ENC_INTERVAL blocks is encrypted
				for(int i = 0; i < blocks; i++)
				{
					if(i % VIDEO_ENC_INTERVAL == 0)
						cipher.update(nalUnitBytesEnc, encPos, BLOCKSIZE, nalUnitBytesEnc, encPos);
					encPos += BLOCKSIZE;
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.replace("", -42-(-21)) + e.toString());

			}
			// Ciphertext can form start-code-like byte runs, so escaping runs after encryption and
			// may lengthen the array.
			if (H264Utils.needsNALEscape(nalUnitBytesEnc, 0, nalUnitBytesEnc.length))
				nalUnitBytesEnc = H264Utils.nalEscape(nalUnitBytesEnc, 0, nalUnitBytesEnc.length);
		}
		return nalUnitBytesEnc;
	}
	
	@Override
	public byte[] encryptAudioFrame(int codecId, byte[] dataIn, int dataPos, int dataLen, int tagSize)
	{
		byte[] audioPacketBytesEnc = null;
		switch(codecId)
		{
			case 1:
			{
				// The size check counts tagSize together with dataLen.
				if(dataLen + tagSize >= AUDIO_AC3_MIN_FRAME_SIZE)
				{
					audioPacketBytesEnc = new byte[dataLen];
					System.arraycopy(dataIn, dataPos, audioPacketBytesEnc, 0, dataLen);
					// Example: tagSize 7 gives encPos 9; with dataLen 50, (50 - 9) / 16 = 2
					// blocks, so bytes 9 to 40 are encrypted and the last 9 bytes stay clear.
					int encPos = (BLOCKSIZE - tagSize);
					int blocks = ((dataLen - encPos)/BLOCKSIZE);
					try
					{
						cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
						for(int i = 0; i < blocks; i++)
						{
							cipher.update(audioPacketBytesEnc, encPos, BLOCKSIZE, audioPacketBytesEnc, encPos);
							encPos += BLOCKSIZE;
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.startsWith(43*21, "") + e.toString());
					}
				}
			}
			break;
			case 10:
			{
				if(dataLen + tagSize >= AUDIO_AAC_MIN_FRAME_SIZE)
				{
					audioPacketBytesEnc = new byte[dataLen];
					System.arraycopy(dataIn, dataPos, audioPacketBytesEnc, 0, dataLen);
					// Example: tagSize 7 gives encPos 16; with dataLen 40, one block covers bytes
					// 16 to 31.
					int encPos = (AUDIO_AAC_SKIPHEADER_SIZE - tagSize);
					int blocks = ((dataLen - encPos)/BLOCKSIZE);
					try
					{
						cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
						for(int i = 0; i < blocks; i++)
						{
							cipher.update(audioPacketBytesEnc, encPos, BLOCKSIZE, audioPacketBytesEnc, encPos);
							encPos += BLOCKSIZE;
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.replace("", 36+121) + e.toString());
					}
				}
			}
			break;
			default:
				break;
		}
		// null for other codec ids or undersized frames.
		return(audioPacketBytesEnc);
	}
}
