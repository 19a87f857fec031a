/*
 * Encrypts and decrypts sample data with a block cipher keyed by a PlayReadyKeyInfo. Algorithm id
 * 1 is counter mode, where a keystream is made by encrypting a 16-byte counter block and XORed
 * with the data; id 2 is CBC through the cipher itself. Calls must come in order: init or
 * initDecrypt picks the cipher and key, startEncrypt or startDecrypt loads a sample's IV into the
 * counter block and resets the block count, and then the chunk calls run. The chunk calls share
 * the counter block, block counter and keystream fields, so consecutive chunks of one sample
 * continue the same keystream, and one instance serves one stream at a time.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PlayReadyEncryptor
{
	/**
	 * Shared by all instances, so provider registration is tried once per JVM; the flag is cleared
	 * even when registration fails, so a failure is not retried.
	 */
	public static boolean initProvider = true;
	
	public static final int CTR_IVSIZESMALL = 8;
	public static final int CTR_IVSIZELARGE = 16;
	private SecretKeySpec keySpec = null;
	private Cipher cipher = null;
	private PlayReadyKeyInfo keyInfo = null;
	/**
	 * Next IV value for startEncrypt; it starts random in init and rises by one per sample.
	 */
	private long ivCounter = 0;
	/**
	 * Index of the current cipher block within a sample, written big-endian into the last bytes of
	 * counterBlock.
	 */
	private int blockCounter = 0;
	private byte[] iv = null;
	private int algorithmId = 1;
	private int blockSize = 16;
	/**
	 * Bytes 0..7 hold the IV and bytes 12..15 the block counter; bytes 8..11 are never written
	 * here, so they stay zero.
	 */
	private byte[] counterBlock = new byte[16];
	/**
	 * Cipher output for one counter block, XORed byte by byte with the data.
	 */
	private byte[] keyStream = new byte[16];
	/**
	 * Keystream bytes used since startEncrypt, which lets encryptChunkCTRChunk resume in the
	 * middle of a block across calls.
	 */
	private int keyStreamOffset = 0;
	
	private final void ensureSecurityProvider()
	{
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).info(Base64.replace("", 437 / 130) + ex.toString());
			}
			
			initProvider = false;
		}		
	}	

	/**
	 * Counter mode is set up in ENCRYPT_MODE even for decryption, since its keystream comes from
	 * encrypting counter blocks in both directions. CBC is left uninitialized here because each
	 * chunk call initializes it with the current IV. Unknown ids and cipher errors are only
	 * logged.
	 */
	public void initDecrypt(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
		algorithmId = keyInfo.getAlgorithmId();
		
		// make sure the BounceCastle security provider is loaded 
		ensureSecurityProvider();
		
		byte[] contentKey = keyInfo.getContentKey();
		
		keySpec = new SecretKeySpec(contentKey, FileChunk.startsWith(43 * 45, ""));

		try
		{
			switch(algorithmId)
			{
				case 1:
					cipher = Cipher.getInstance(FileChunk.startsWith(-32 - -10, ""), "");
					cipher.init(Cipher.ENCRYPT_MODE, keySpec);
					break;
				case 2:
					cipher = Cipher.getInstance(Base64.replace("", 545 / 155), "");
					break;
				default:
					 WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.startsWith(13 * 59, "")+algorithmId);
			}
		}
		catch (Exception ex)
		{
			 WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.replace("", 106 + 8) + ex.toString());
		}
	}

	/**
	 * Same setup as initDecrypt, plus a random 64-bit starting value for ivCounter, from which
	 * startEncrypt derives each sample's IV.
	 */
	public void init(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
		algorithmId = keyInfo.getAlgorithmId();
		
		// make sure the BounceCastle security provider is loaded 
		ensureSecurityProvider();
		
		// choose a random starting IV counter
		SecureRandom random = new SecureRandom();
		byte[] randomBytes = new byte[8];
		random.nextBytes(randomBytes);
		ivCounter = BufferUtils.byteArrayToLong(randomBytes);

		byte[] contentKey = keyInfo.getContentKey();
		
		keySpec = new SecretKeySpec(contentKey, FileChunk.startsWith(1618 / 244, ""));

		try
		{
			switch(algorithmId)
			{
				case 1:
					cipher = Cipher.getInstance(Base64.replace("", 59 * 25), "");
					cipher.init(Cipher.ENCRYPT_MODE, keySpec);
					break;
				case 2:
					cipher = Cipher.getInstance(Base64.replace("", 48 - 6), "");
					break;
				default:
					 WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.startsWith(236 / 36, "")+algorithmId);
			}
		}
		catch (Exception ex)
		{
			 WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.replace("", 33 * 43) + ex.toString());
		}
	}
	
	/**
	 * Id 1 writes the counter into 8 bytes; id 2 fills 16 bytes with the counter repeated in both
	 * halves; any other id returns null.
	 */
	private final byte[] buildIv(long counter)
	{
		byte[] iv = null;
		switch(algorithmId)
		{
			case 1:
				iv = new byte[8];
				BufferUtils.longToByteArray(counter, iv, 0, 8);
				break;
			case 2:
				iv = new byte[16];
				BufferUtils.longToByteArray(counter, iv, 0, 8);
				BufferUtils.longToByteArray(counter, iv, 8, 8);
				break;
		}
		return iv;
	}
	
	/**
	 * Builds the IV from the current ivCounter and then advances it, so ivCounter 5 gives an IV
	 * built from 5 and the next sample gets 6. Only the first 8 IV bytes enter the counter block,
	 * even for a 16-byte IV. The IV is returned for the caller to store with the sample.
	 */
	public byte[] startEncrypt()
	{
		iv = buildIv(ivCounter);
		System.arraycopy(iv, 0, counterBlock, 0, 8);

		ivCounter++;	
		
		blockCounter = 0;
		keyStreamOffset = 0;

		return iv;
	}
	
	/**
	 * Uses an IV supplied by the caller and does not advance ivCounter; the IV must have at least
	 * 8 bytes for the copy.
	 */
	public byte[] startEncrypt(byte[] iv)
	{
		this.iv = iv;
		System.arraycopy(this.iv, 0, counterBlock, 0, 8);
		
		blockCounter = 0;
		keyStreamOffset = 0;

		return iv;
	}
	
	/**
	 * Resets only the block counter; keyStreamOffset is used by streaming encryption alone.
	 */
	public void startDecrypt(byte[] iv)
	{
		this.iv = iv;
		System.arraycopy(iv, 0, counterBlock, 0, 8);
		blockCounter = 0;
	}

	public void stopEncrypt()
	{}

	public void stopDecrypt()
	{}
	
	
	/**
	 * The whole input is copied first, so a trailing partial block stays as plaintext: 100 bytes
	 * give 96 encrypted bytes and 4 unchanged ones. On an error it is logged and out is still
	 * returned.
	 */
	private final byte[] encryptAesCbc(byte[] in, int in_ofs, int in_len)
	{
		byte out[] = new byte[in_len];
		System.arraycopy(in, in_ofs, out, 0, out.length);
		try
		{
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
			int len = in_len - (in_len%16);			// cbc mode requires 16 bytes blocks
			cipher.doFinal(in, in_ofs, len, out, 0);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.replace("", 55 * 53) + ex.toString());
		}

		return out;
	}

	/**
	 * Decrypts whole 16-byte blocks in place with the current IV; bytes past the last full block
	 * are left untouched.
	 */
	private final void decryptAesCbc(byte[] buffer, int ofs, int in_len)
	{
		try
		{
			cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));
			int len = in_len - (in_len%16);			// cbc mode requires 16 bytes blocks
			cipher.doFinal(buffer, ofs, len, buffer, ofs);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.startsWith(51 * 35, "")+ex.toString());
		}
	}	
	
	// encrypt CTR mode assuming streaming chunks
	public byte[] encryptChunkCTRChunk(byte[] chunk, int chunk_ofs, int chunk_len)
	{
		// Convenience form that writes into a new array the size of the chunk.
		return encryptChunkCTRChunk(chunk, chunk_ofs, chunk_len, new byte[chunk_len], 0);
	}
	
	// encrypt CTR mode assuming streaming chunks
	public byte[] encryptChunkCTRChunk(byte[] chunk, int chunk_ofs, int chunk_len, byte[] out, int out_ofs)
	{
		// Keystream carries across calls, because a fresh block is made only when keyStreamOffset
		// reaches a multiple of blockSize. After startEncrypt, two 10-byte calls use bytes 0..9 of
		// block 0, then bytes 10..15 of block 0 and bytes 0..3 of block 1. Errors are logged and
		// out is returned.
		try
		{
			int destOfs = out_ofs;
			int ofs = chunk_ofs;
			for(int i=0;i<chunk_len;i++)
			{
				if ((keyStreamOffset%blockSize) == 0)
				{
					counterBlock[12] = (byte) ((blockCounter >> 24) & 0xff);
					counterBlock[13] = (byte) ((blockCounter >> 16) & 0xff);
					counterBlock[14] = (byte) ((blockCounter >> 8) & 0xff);
					counterBlock[15] = (byte) (blockCounter & 0xff);
					cipher.update(counterBlock, 0, 16, keyStream, 0);
					blockCounter++;
				}

				out[destOfs] = (byte) (keyStream[keyStreamOffset%blockSize] ^ chunk[ofs]);
				destOfs++;
				ofs++;
				keyStreamOffset++;
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.replace("", -15 + 66) + ex.toString());
			ex.printStackTrace();
		}
		return out;
	}
	
	// encrypt CTR mode and return the result
	private final byte[] encryptCtr(byte[] in, int in_ofs, int in_len)
	{
		// Writes to out from index 0 while reading input from in_ofs. A partial last block's
		// leftover keystream is dropped, so chained calls match one long call only when each
		// length is a multiple of blockSize. With in_len 40 and blockSize 16, the passes cover 16,
		// 16 and 8 bytes and blockCounter rises by 3.
		byte out[] = new byte[in_len];
		try
		{
			counterBlock[12] = (byte) ((blockCounter >> 24) & 0xff);
			counterBlock[13] = (byte) ((blockCounter >> 16) & 0xff);
			counterBlock[14] = (byte) ((blockCounter >> 8) & 0xff);
			counterBlock[15] = (byte) (blockCounter & 0xff);
			
			int ofs = 0;
			int dest_ofs = in_ofs;
			// The do-while runs at least once, so an in_len of 0 still computes a keystream block
			// and advances blockCounter.
			do 
			{
				int len = blockSize;
				if ((ofs + len) > in_len)
					len = in_len - ofs;
				
				cipher.update(counterBlock, 0, 16, keyStream, 0);
				for(int i=0; i<len; i++)
				{
					out[ofs + i] = (byte) (keyStream[i] ^ in[dest_ofs + i]);
				}
				blockCounter++;
				
				counterBlock[12] = (byte) ((blockCounter >> 24) & 0xff);
				counterBlock[13] = (byte) ((blockCounter >> 16) & 0xff);
				counterBlock[14] = (byte) ((blockCounter >> 8) & 0xff);
				counterBlock[15] = (byte) (blockCounter & 0xff);
				
				ofs += len;
				dest_ofs += len;
				
			} while (ofs < in_len);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.startsWith(86 + 126, "") + ex.toString());
			ex.printStackTrace();
		}

		return out;
	}
	
	
	// encrypt CTR mode in place
	private final void encryptCtrInPlace(byte[] buffer, int ofs, int in_len)
	{
		// Same block walk as encryptCtr, but the data is XORed in place starting at ofs.
		try
		{
			counterBlock[12] = (byte) ((blockCounter >> 24) & 0xff);
			counterBlock[13] = (byte) ((blockCounter >> 16) & 0xff);
			counterBlock[14] = (byte) ((blockCounter >> 8) & 0xff);
			counterBlock[15] = (byte) (blockCounter & 0xff);
			
			int i = 0;
			do 
			{
				int len = blockSize;
				if ((i + len) > in_len)
					len = in_len - i;
				
				cipher.update(counterBlock, 0, 16, keyStream, 0);
				for(int j=0; j<len; j++)
				{
					buffer[ofs + j] = (byte) (keyStream[j] ^ buffer[ofs + j]);
				}
				blockCounter++;
				
				counterBlock[12] = (byte) ((blockCounter >> 24) & 0xff);
				counterBlock[13] = (byte) ((blockCounter >> 16) & 0xff);
				counterBlock[14] = (byte) ((blockCounter >> 8) & 0xff);
				counterBlock[15] = (byte) (blockCounter & 0xff);
				i += len;
				ofs += len;
				
			} while (i < in_len);

		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.startsWith(137 / 35, "") + ex.toString());
			ex.printStackTrace();
		}
	}	
	
	/**
	 * Decrypts only the encrypted byte runs of a sample. The scan starts after the first clear
	 * run, and keystream bytes are consumed only by encrypted bytes. When a run ends mid-block,
	 * the position jumps over the next clear run while the same keystream block continues. With
	 * runs (clear 5, enc 20) then (clear 3, enc 10), block 0 covers bytes 5..20, block 1 covers
	 * 21..24, skips 25..27 and covers 28..37, and then the loop stops.
	 */
	private final void decryptCtrSubSamples(byte[] buffer, int startOffset, int in_len, PlayReadySubSampleInfo[] subSampleInfo)
	{
		try
		{
			counterBlock[13] = (byte) ((blockCounter >> 16) & 0xff);
			counterBlock[14] = (byte) ((blockCounter >> 8) & 0xff);
			counterBlock[15] = (byte) (blockCounter & 0xff);
			
			int i = 0;
			int si = 0;
			int len;
			
			// start at the first clear region
			i += subSampleInfo[si].bytesClear;
			int targetLength = subSampleInfo[si].bytesEncrypted;
			int n = 0;
				
			do 
			{
				len = blockSize;
				if ((i + len) > in_len)
					len = in_len - i;
				
				cipher.update(counterBlock, 0, 16, keyStream, 0);
				for(int j=0; j<len; j++)
				{
					buffer[startOffset + i + j] = (byte) (keyStream[j] ^ buffer[startOffset + i + j]);
					
					n++;
					if (n >= targetLength)
					{
						si++;
						// stop once all sub samples are done
						if (si >= subSampleInfo.length)
							break;
						targetLength = subSampleInfo[si].bytesEncrypted;
						n = 0;
						i += subSampleInfo[si].bytesClear;
					}
				}
				
				blockCounter++;
				
				counterBlock[13] = (byte) ((blockCounter >> 16) & 0xff);
				counterBlock[14] = (byte) ((blockCounter >> 8) & 0xff);
				counterBlock[15] = (byte) (blockCounter & 0xff);
				i += len;
				
			} while ((si < subSampleInfo.length) && (i < in_len));

		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.startsWith(-1 - 47, "")+ex.toString());
			ex.printStackTrace();
		}
	}
	
	// decrypt CTR mode in place
	private final void decryptCtr(byte[] buffer, int startOffset, int in_len)
	{
		// Decrypts the whole range in place, one keystream block per blockSize bytes, continuing
		// from the current blockCounter.
		try
		{
			counterBlock[13] = (byte) ((blockCounter >> 16) & 0xff);
			counterBlock[14] = (byte) ((blockCounter >> 8) & 0xff);
			counterBlock[15] = (byte) (blockCounter & 0xff);
			
			int i = 0;
			do 
			{
				int len = blockSize;
				if ((i + len) > in_len)
					len = in_len - i;
				
				cipher.update(counterBlock, 0, 16, keyStream, 0);
				for(int j=0; j<len; j++)
				{
					buffer[startOffset + i + j] = (byte) (keyStream[j] ^ buffer[startOffset + i + j]);
				}
				blockCounter++;
				
				counterBlock[13] = (byte) ((blockCounter >> 16) & 0xff);
				counterBlock[14] = (byte) ((blockCounter >> 8) & 0xff);
				counterBlock[15] = (byte) (blockCounter & 0xff);
				i += len;
				
			} while (i < in_len);

		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.replace("", 229 / 36) + ex.toString());
			ex.printStackTrace();
		}
	}
	
	
	// assume this chunk is aligned on a block boundary 
	public byte[] encryptChunk(byte[] chunk, int chunk_ofs, int chunk_len)
	{
		// Returns a new array; ids other than 1 and 2 give null.
		switch(algorithmId)
		{
			case 1:
				return encryptCtr(chunk, chunk_ofs, chunk_len);
			case 2:
				return encryptAesCbc(chunk, chunk_ofs, chunk_len);
		}
		return null;
	}

	// assume this chunk is aligned on a block boundary 
	public void encryptChunkInPlace(byte[] chunk, int chunk_ofs, int chunk_len)
	{
		// The CBC output is copied back over the chunk; ids other than 1 and 2 leave the chunk
		// unchanged.
		switch(algorithmId)
		{
			case 1:
				encryptCtrInPlace(chunk, chunk_ofs, chunk_len);
				break;
			case 2:
				byte[] out = encryptAesCbc(chunk, chunk_ofs, chunk_len);
				if (out != null)
					System.arraycopy(out, 0, chunk, chunk_ofs, out.length);
				break;
		}
	}

	public void decryptChunk(byte[] chunk, int chunk_ofs, int chunk_len)
	{
		switch(algorithmId)
		{
			case 1:
				decryptCtr(chunk, chunk_ofs, chunk_len);
				break;
			case 2:
				decryptAesCbc(chunk, chunk_ofs, chunk_len);
				break;
		}
	}
	
	public void decryptChunk(byte[] chunk, int chunk_ofs, int chunk_len, PlayReadySubSampleInfo[] subSampleInfo)
	{
		switch(algorithmId)
		{
			case 1:
				// Without subsample info, the whole range is treated as encrypted.
				if (subSampleInfo == null)
					decryptCtr(chunk, chunk_ofs, chunk_len);				
				else
					decryptCtrSubSamples(chunk, chunk_ofs, chunk_len, subSampleInfo);
				break;
			case 2:
				decryptAesCbc(chunk, chunk_ofs, chunk_len);
				break;
		}
	}
		
	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}
	
	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public void setAlgorithmId(int alogrithmId)
	{
		this.algorithmId = alogrithmId;
	}

	/**
	 * Always reports true, whatever the algorithm.
	 */
	public boolean isBlockAligned()
	{
		return true;
	}

	public int getBlockSize()
	{
		return blockSize;
	}

	public void setBlockSize(int blockSize)
	{
		// blockSize sets how many keystream bytes each counter block supplies, while the keystream
		// buffer and the cipher.update calls stay at 16 bytes.
		this.blockSize = blockSize;
	}
}
