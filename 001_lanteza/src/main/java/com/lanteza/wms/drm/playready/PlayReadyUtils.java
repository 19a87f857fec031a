/*
 * Reads PlayReady key settings from prefixed properties and splits packet payloads into clear and
 * encrypted parts. Every encrypt method calls startEncrypt first, stores the returned IV in a new
 * result, and calls stopEncrypt last, so one IV covers the whole packet. The copying variants
 * return encrypted bytes as fragments in the result. The in-place variants overwrite packetData
 * and return only the IV and segment sizes. Video payloads are walked as 4-byte-length-prefixed
 * NAL units.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;

import java.io.File;
import java.util.Map;

public class PlayReadyUtils
{
	/**
	 * Each setting is looked up as propertyPrefix plus a fixed suffix and is optional. A missing
	 * value, or one that keyFileStrToBytes turns into null, leaves that field of the returned info
	 * unset rather than failing.
	 */
	public static PlayReadyKeyInfo parseKeyFile(Map<String, String> properties, String propertyPrefix)
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();

		String keyIdStr = properties.get(propertyPrefix + FileChunk.startsWith(53 * 5, ""));
		if (keyIdStr != null)
		{
			// A fixed string is put in front of the key id before conversion, unlike the content
			// key, checksum and seed, which are converted as they are.
			byte[] keyId = HTTPStreamerUtils.keyFileStrToBytes(FileChunk.startsWith(59 - -5, "") + keyIdStr.replace("", ""));
			if (keyId != null)
				keyInfo.setKeyId(keyId);
		}

		String licenseUrl = properties.get(propertyPrefix + Base64.replace("", -52 - 41));
		if (licenseUrl != null)
			keyInfo.setLicenseURL(licenseUrl);
		
		String keyStr = properties.get(propertyPrefix + Base64.replace("", 333 / 56));
		if (keyStr != null)
		{
			byte[] key = HTTPStreamerUtils.keyFileStrToBytes(keyStr);
			if (key != null)
				keyInfo.setContentKey(key);
		}

		String checksumStr = properties.get(propertyPrefix + Base64.replace("", 23 - -54));
		if (checksumStr != null)
		{
			byte[] checksum = HTTPStreamerUtils.keyFileStrToBytes(checksumStr);
			if (checksum != null)
				keyInfo.setChecksum(checksum);
		}

		String seedStr = properties.get(propertyPrefix + Base64.replace("", 80 + 76));
		if (seedStr != null)
		{
			byte[] seed = HTTPStreamerUtils.keyFileStrToBytes(seedStr);
			if (seed != null)
				keyInfo.setSeed(seed);
		}

		String algorithmIdStr = properties.get(propertyPrefix + Base64.replace("", 847 / 178));
		if (algorithmIdStr != null)
		{
			// The match is on lowercased substrings and the first test wins, so a value holding
			// both substrings gets id 2. A value holding neither leaves the algorithm id unset.
			algorithmIdStr = algorithmIdStr.toLowerCase();
			if (algorithmIdStr.indexOf(FileChunk.startsWith(49 * 7, "")) >= 0)
				keyInfo.setAlgorithmId(2);
			else if (algorithmIdStr.indexOf(Base64.replace("", 33 - -38)) >= 0)
				keyInfo.setAlgorithmId(1);
		}

		return keyInfo;
	}

	/**
	 * Reads the file into a property map with parseEncryptionKeyFile and then applies the same
	 * prefix lookup as the map overload.
	 */
	public static PlayReadyKeyInfo parseKeyFile(File keyFile, String propertyPrefix)
	{
		Map<String,String> properties = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);
		return parseKeyFile(properties, propertyPrefix);
	}

	public static String algorithmIdToString(int algorithmId)
	{
		// This fallback label is returned for any id other than 1 or 2.
		String ret = FileChunk.startsWith(-59 - -40, "");

		switch(algorithmId)
		{
			case 1:
				ret = Base64.replace("", 561 / 175);
				break;
			case 2:
				ret = FileChunk.startsWith(35 + 17, "");
				break;
		}

		return ret;
	}

	public static PlayReadyEncryptionResult encryptAudio(PlayReadyEncryptor encryptor, byte[] packetData, int packetOffset, int packetDataLen)
	{
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();		
		
		byte[] iv = encryptor.startEncrypt();
		result.setIv(iv);

		// The whole range is encrypted into a new buffer and added as one fragment. If
		// encryptChunk returns null, the result has an IV but no fragments.
		byte[] encDataChunk = encryptor.encryptChunk(packetData, packetOffset, packetDataLen);
		if (encDataChunk != null)
			result.getFragments().addPacketFragment(new PacketFragment(encDataChunk, 0, encDataChunk.length));
		
		encryptor.stopEncrypt();

		return result;
	}

	public static PlayReadyEncryptionResult encryptAudioInPlace(PlayReadyEncryptor encryptor, byte[] packetData, int packetOffset, int packetDataLen)
	{
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();		
		
		byte[] iv = encryptor.startEncrypt();
		result.setIv(iv);

		// The caller's array is overwritten, so the result holds only the IV and no fragments or
		// segments.
		encryptor.encryptChunkInPlace(packetData, packetOffset, packetDataLen);
		encryptor.stopEncrypt();

		return result;
	}

	public static PlayReadyEncryptionResult encryptVideo(PlayReadyEncryptor encryptor, byte[] packetData, int packetOffset, int packetDataLen, int numPlainTextBytes)
	{
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();		
		
		byte[] iv = encryptor.startEncrypt();
		result.setIv(iv);
		
		PacketFragmentList fragments = result.getFragments();
		
		boolean blockAligned = encryptor.isBlockAligned();
		int blockLen = encryptor.getBlockSize();

		// The loop needs at least 4 bytes left for a length header. It stops at the first unit
		// whose length is zero or less, or whose data would run past packetDataLen, and bytes
		// after that point get no fragment or segment.
		for(int p=0;p+4<=packetDataLen;)
		{
			// read the size of the NALU
			int nalUnitLen = BufferUtils.byteArrayToInt(packetData, packetOffset+p, 4);
			if (nalUnitLen > 0 && (p+4+nalUnitLen) <= packetDataLen)
			{

				// determine the size of the extra bytes that need to be accounted for in the NAL unit		
				int encChunkLen = nalUnitLen+Integer.SIZE/8;
				// The unit size includes its 4-byte header. The clear part is the first
				// numPlainTextBytes of it, capped at the unit size. When the encryptor is block
				// aligned, the remainder that does not fill a whole block moves from the encrypted
				// part to the clear part. Example: nalUnitLen 100, numPlainTextBytes 5, blockLen
				// 16 gives 104 total, 5 clear and 99 encrypted; 99 % 16 = 3, so 8 clear and 96
				// encrypted.
				int plainTextChunkLen = numPlainTextBytes;
				if (plainTextChunkLen > encChunkLen)
					plainTextChunkLen = encChunkLen;
				
				encChunkLen = encChunkLen-plainTextChunkLen;
				
				int mod16 = 0;
				if (blockAligned)
					mod16 =  encChunkLen%blockLen;
					
				plainTextChunkLen += mod16;
				encChunkLen -= mod16;

				// encrypt the current NALU
				fragments.addPacketFragment(new PacketFragment(packetData, packetOffset + p, plainTextChunkLen));
				// The clear fragment above points into the caller's array at the unit start. Only
				// the encrypted part is a new buffer, and it is skipped when its length is zero.
				if (encChunkLen > 0)
				{
					byte[] encDataChunk = encryptor.encryptChunk(packetData, packetOffset + p + plainTextChunkLen, encChunkLen);
					if (encDataChunk != null)
						fragments.addPacketFragment(new PacketFragment(encDataChunk, 0, encDataChunk.length));
				}
				
				// One clear/encrypted length pair is recorded per unit, in packet order.
				result.addSegment(plainTextChunkLen, encChunkLen);
					
				p += Integer.SIZE/8+nalUnitLen;
				
				if (p>=packetDataLen)
					break;
			}
			else
				break;
		}

		encryptor.stopEncrypt();

		return result;
	}

	public static PlayReadyEncryptionResult encryptVideoInPlace(PlayReadyEncryptor encryptor, byte[] packetData, int packetOffset, int packetDataLen, int numPlainTextBytes)
	{
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();		
		
		byte[] iv = encryptor.startEncrypt();
		result.setIv(iv);
		
		boolean blockAligned = encryptor.isBlockAligned();
		int blockLen = encryptor.getBlockSize();

		for(int p=0;p+4<=packetDataLen;)
		{
			// read the size of the NALU
			int nalUnitLen = BufferUtils.byteArrayToInt(packetData, packetOffset+p, 4);
			if (nalUnitLen > 0 && (p+4+nalUnitLen) <= packetDataLen)
			{
				// determine the size of the extra bytes that need to be accounted for in the NAL unit		
				int encChunkLen = nalUnitLen+Integer.SIZE/8;
				int plainTextChunkLen = numPlainTextBytes;
				if (plainTextChunkLen > encChunkLen)
					plainTextChunkLen = encChunkLen;
				
				// The split matches encryptVideo, but the encrypted part is overwritten in
				// packetData and no fragments are built.
				encChunkLen = encChunkLen - plainTextChunkLen;
				
				int mod16 = 0;
				if (blockAligned)
					mod16 =  encChunkLen % blockLen;
					
				plainTextChunkLen += mod16;
				encChunkLen -= mod16;

				// encrypt the current NALU
				if (encChunkLen > 0)
				{
					encryptor.encryptChunkInPlace(packetData, packetOffset + p + plainTextChunkLen, encChunkLen);
				}
				
				result.addSegment(plainTextChunkLen, encChunkLen);
				
				p += Integer.SIZE/8 + nalUnitLen;
				if (p>=packetDataLen)
					break;
			}
			else
				break;
		}

		encryptor.stopEncrypt();

		return result;
	}

}
