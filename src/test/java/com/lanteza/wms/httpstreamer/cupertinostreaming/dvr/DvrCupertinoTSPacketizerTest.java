/*
 * Converts the same three-frame DVR video sequence to TS twice, once in clear and once through a
 * chunk encryptor backed by one AES/CBC cipher, then checks that decrypting the second output
 * gives the first. The middle frame converts to no bytes, so the cipher's update and final calls
 * must still chain across it.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import static org.junit.Assert.assertArrayEquals;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorBase;

import java.io.ByteArrayOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

// A DVR chunk converted to TS the way DvrPlayerAdapterCupertino drives the packetizer.
public class DvrCupertinoTSPacketizerTest
{
	/**
	 * Encryption and decryption use the same key and IV, which the round trip needs.
	 */
	static final SecretKeySpec KEY = new SecretKeySpec("0123456789abcdef".getBytes(), "AES");
	static final IvParameterSpec IV = new IvParameterSpec(new byte[16]);

	/**
	 * When the body is longer than nine bytes, byte 8 holds size - 9, the length of the NAL unit
	 * that starts at byte 9; for size 200 that is 191. A 5-byte body has no NAL unit.
	 */
	static CupertinoPacketHolder video(long timecode, int size)
	{
		byte[] body = new byte[size];
		body[0] = 0x27;
		body[1] = 1;
		if (size > 9)
		{
			body[8] = (byte)(size - 9);
			body[9] = 0x41;
		}
		AMFPacket packet = new AMFPacket(9, 0, size);
		packet.addDataEx(body, 0, 0, size);
		// The 90 kHz timestamp is the millisecond timecode times 90.
		return new CupertinoPacketHolder(packet, 9, 7, false, timecode, timecode * 90);
	}

	static byte[] convert(final Cipher cipher)
	{
		DvrCupertinoTSPacketizer packetizer = new DvrCupertinoTSPacketizer();
		// With no cipher, no encryptor is set, and the output is the clear chunk.
		if (cipher != null)
		{
			packetizer.setEncryptor(new CupertinoEncryptorBase()
			{
				public void init(CupertinoEncInfo encInfo, int chunkSequence, int serviceId)
				{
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

				public byte[] encryptChunk(byte[] buf, int off, int len, boolean isLast)
				{
					try
					{
						// update returns whatever whole blocks it can and holds back the rest;
						// doFinal on the last call pads and flushes.
						return isLast ? cipher.doFinal(buf, off, len) : cipher.update(buf, off, len);
					}
					catch (Exception e)
					{
						throw new RuntimeException(e);
					}
				}
			});
		}
		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(1);
		packetizer.init(chunk, null, 1, 7, null, 10, null, 1000);
		packetizer.addToChunk(video(1000, 200), 1);
		// a frame with no NAL units converts to no bytes
		packetizer.addToChunk(video(1040, 5), 1);
		packetizer.addToChunk(video(1080, 200), 1);
		packetizer.replaceHolder(null, true);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The chunk's blocks are joined in order into one byte array.
		for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		return out.toByteArray();
	}

	@Test
	public void chunkEncryptedAcrossAnEmptyFrameDecryptsToTheClearChunk() throws Exception
	{
		byte[] clear = convert(null);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, KEY, IV);
		byte[] encrypted = convert(cipher);

		// Re-initialising with the same key and IV resets the cipher to decrypt the whole joined
		// output.
		cipher.init(Cipher.DECRYPT_MODE, KEY, IV);
		assertArrayEquals(clear, cipher.doFinal(encrypted));
	}
}
