/*
 * Rebuilds encryption records stored in DVR chunks as objects. A record starts with a version byte
 * and a type byte, plus a 2-byte flags field from version 2 on. Type 1 yields a CupertinoEncInfo,
 * type 2 a PlayReadyKeyInfo, and any other type null. Variable fields are each a 2-byte length
 * followed by that many bytes, read in a fixed order from the buffer's current position, which
 * advances as fields are consumed. Any exception while reading is logged and turned into null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;

public class DvrEncryptionInfoFactory
{
	/**
	 * Used only as the logger key in the error path.
	 */
	private static final Class<DvrEncryptionInfoFactory> thisClass = DvrEncryptionInfoFactory.class;
	
	public static IDvrEncryptionInfo deserialize(byte[] data)
	{
		// ByteBuffer.wrap starts at position 0 in big-endian order, so every multi-byte field is
		// read big-endian.
		return deserialize(ByteBuffer.wrap(data));
	}
	
	
	public static IDvrEncryptionInfo deserialize(ByteBuffer data)
	{
		try
		{
			byte version = data.get();
			byte type = data.get();
			short flags = 0;
			// Older records have no flags field, so reading it for them would shift every later
			// field.
			if(version >= 2)
				flags = data.getShort();
			
			switch(type)
			{
				case 1:
					CupertinoEncInfo info = null;
					
					short keyUriLen = data.getShort();
					String keyUri = null;
					// A zero or negative length leaves the field null. Strings use the platform
					// default charset through new String(byte[]).
					if(keyUriLen>0)
					{
						byte[] keyUriBytes = new byte[keyUriLen];
						data.get(keyUriBytes,0,keyUriLen);
						keyUri = new String(keyUriBytes);
					}
					short ivLen = data.getShort();
					String iv = null;
					if(ivLen>0)
					{
						byte[] ivBytes = new byte[ivLen];
						data.get(ivBytes,0,ivLen);
						iv = new String(ivBytes);
					}
					
					short seedLen = data.getShort();
					byte[] seed = null;
					if(seedLen>0)
					{
						seed = new byte[seedLen];
						data.get(seed,0,seedLen);
					}

					// Version 1 records end after the seed. Later versions go on with encFlags,
					// encryptor, encryption URI, encryption IV and a nested PlayReady record.
					if(version < 2)
					{
						info = new CupertinoEncInfo(keyUri, seed, iv);
					}
					else
					{
						// Only bit 0 of the header flags is read; it selects per-chunk encryption.
						boolean perChunkEnc = (flags & 1) == 1;
						
						short encFlags = data.getShort();
						
						short encryptorLen = data.getShort();
						String encryptor = null;
						if(encryptorLen>0)
						{
							byte[] encryptorBytes = new byte[encryptorLen];
							data.get(encryptorBytes,0,encryptorLen);
							encryptor = new String(encryptorBytes);
						}
						
						short encUriLen = data.getShort();
						String encUri = null;
						if(encUriLen>0)
						{
							byte[] encUriBytes = new byte[encUriLen];
							data.get(encUriBytes,0,encUriLen);
							encUri = new String(encUriBytes);
						}

						short encIVLen = data.getShort();
						byte[] encIV = null;
						if(encIVLen>0)
						{
							encIV = new byte[encIVLen];
							data.get(encIV,0,encIVLen);
						}
						
						PlayReadyKeyInfo prki = null;
						short prkiLen = data.getShort();
						if(prkiLen>0)
						{
							byte[] prkiBytes = new byte[prkiLen];
							data.get(prkiBytes,0,prkiLen);
							
							// The nested bytes form a full record with their own version and type,
							// parsed recursively through the array overload. A result that is not
							// a PlayReadyKeyInfo is dropped.
							IDvrEncryptionInfo prkiInfo = deserialize(prkiBytes);
							if(prkiInfo!=null && prkiInfo instanceof PlayReadyKeyInfo)
								prki = (PlayReadyKeyInfo)prkiInfo;
						}
						// The IV and PlayReady info are attached after construction and only when
						// present.
						info = new CupertinoEncInfo(encFlags, keyUri, seed, iv,encryptor,encUri,perChunkEnc);
						if(prki!=null)
							info.setPlayReadyKeyInfo(prki);
						if(encIV!=null)
							info.setEncIVBytes(encIV);
					}
					return info;
				case 2:
					PlayReadyKeyInfo prkInfo = new PlayReadyKeyInfo();
					// Algorithm id and IV length are 4-byte ints. Key id, seed, content key,
					// checksum and license URL follow as length-prefixed fields.
					int algorithmID = data.getInt();
					int ivLenPR = data.getInt();
					
					short keyIdLen = data.getShort();
					byte[] keyId = null;
					if(keyIdLen>0)
					{
						keyId = new byte[keyIdLen];
						data.get(keyId,0,keyIdLen);
					}
					short seedLenPR = data.getShort();
					byte[] seedPR = null;
					if(seedLenPR>0)
					{
						seedPR = new byte[seedLenPR];
						data.get(seedPR,0,seedLenPR);
					}
					short contentKeyLen = data.getShort();
					byte[] contentKey = null;
					if(contentKeyLen>0)
					{
						contentKey = new byte[contentKeyLen];
						data.get(contentKey,0,contentKeyLen);
					}
					short checksumLen = data.getShort();
					byte[] checksum = null;
					if(checksumLen>0)
					{
						checksum = new byte[checksumLen];
						data.get(checksum,0,checksumLen);
					}
					short licenseURLLen = data.getShort();
					String licenseURL = null;
					if(licenseURLLen>0)
					{
						byte[] licenseURLBytes = new byte[licenseURLLen];
						data.get(licenseURLBytes,0,licenseURLLen);
						licenseURL = new String(licenseURLBytes);
					}
					
					prkInfo.setAlgorithmId(algorithmID);
					prkInfo.setIvLen(ivLenPR);
					prkInfo.setKeyId(keyId);
					prkInfo.setSeed(seedPR);
					prkInfo.setContentKey(contentKey);
					prkInfo.setChecksum(checksum);
					prkInfo.setLicenseURL(licenseURL);
					return prkInfo;
				default:
					return null;
			}
		}
		catch(Exception e)
		{
			// Truncated input makes ByteBuffer throw BufferUnderflowException, which ends up here.
			// The error is logged with a stack trace and null is returned, just as for an unknown
			// type.
			WMSLoggerFactory.getLogger(thisClass).error(Base64.replace("", 26 - -50)+e.toString());
			e.printStackTrace();
		}
		
		return null;
	}
}
