/*
 * Checks two chunk encryption paths. In the first, three shortened TS headers are encrypted block
 * by block and must decrypt with the same key and IV to the clear bytes, the output rounded up to
 * a multiple of 16. In the second, an encryption info without usable key bytes must leave the
 * chunk with no blocks.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSPacketizer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;

import java.io.ByteArrayOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

// The AES-128 chunk encryptor names its cipher through hidden strings, so the chunk pass is driven
// here with a chunk encryptor of the same form (AES/CBC, PKCS#7 on the last block) and checked by decrypting.
public class CupertinoChunkEncryptionTest
{
	static final byte[] KEY = "0123456789abcdef".getBytes();
	static final byte[] IV = new byte[16];

	/**
	 * init builds a fresh cipher for the chunk; encryptChunk runs each block through update and
	 * finishes with doFinal on the last one, so the blocks together form one CBC stream.
	 */
	static class Aes128ChunkEncryptor extends CupertinoEncryptorBase
	{
		Cipher cipher;

		public void init(CupertinoEncInfo encInfo, int chunkSequence, int serviceId)
		{
			try
			{
				cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		}

		public byte[] encryptChunk(byte[] buf, int off, int len, boolean isLast)
		{
			try
			{
				// update may return fewer bytes than it was given, or none, holding the remainder
				// for the next call.
				return isLast ? cipher.doFinal(buf, off, len) : cipher.update(buf, off, len);
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		}

		public void close()
		{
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

	static byte[] join(LiveStreamPacketizerCupertinoChunk chunk)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		return out.toByteArray();
	}

	@Test
	public void chunkEncryptedBlockByBlockDecryptsWithKeyAndIV() throws Exception
	{
		CupertinoTSPacketizer packetizer = new CupertinoTSPacketizer();
		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(7);
		for (int i = 0; i < 3; i++)
		{
			byte[] header = packetizer.getTSHeader(7, null, 10, null, false);
			chunk.addBlock(header, 0, header.length - 5);
		}
		byte[] clear = join(chunk);

		Aes128ChunkEncryptor encryptor = new Aes128ChunkEncryptor();
		// The encryptor ignores its info, sequence and service id, so null and 0 are enough.
		encryptor.init(null, 7, 0);
		LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, encryptor);
		byte[] encrypted = join(chunk);
		// PKCS#5 padding adds 1 to 16 bytes, so the length rounds up to the next multiple of 16
		// and gains a whole block when already aligned; 1113 bytes, for example, become 1120.
		assertEquals((clear.length / 16 + 1) * 16, encrypted.length);

		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
		assertArrayEquals(clear, cipher.doFinal(encrypted));
	}

	@Test
	public void aChunkThatCannotBeEncryptedKeepsNoPlainData()
	{
		// a key file whose key is not 32 hex digits gives an info without key bytes
		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(3);
		chunk.addBlock(new byte[]{1, 2, 3, 4}, 0, 4);
		LiveStreamPacketizerCupertinoUtils.encryptChunk2(chunk, new CupertinoEncInfo(CupertinoEncInfo.METHOD_AES_128, "0102", null, "key.bin"));
		// The block list must be emptied rather than left holding the four clear bytes.
		assertEquals(0, chunk.getBlockList().size());
	}
}
