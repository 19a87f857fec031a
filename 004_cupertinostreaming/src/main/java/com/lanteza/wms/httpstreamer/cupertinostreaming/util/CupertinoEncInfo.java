/*
 * Holds one stream's encryption settings: a method code, the key as text and as raw bytes, the key
 * URL, the key format and version, an IV, optional PlayReady key info and a repeater form of the
 * key. Static helpers sort method codes into the playlist-reporting groups. Two static helpers
 * turn a key into its repeater form and back, using a key derived from a digest of the stream
 * name. serialize writes the fields in a fixed order, each variable field behind a 2-byte length,
 * and getSerializeSize must count every byte it writes. equals, hashCode and clone cover the same
 * fields, except that properties is copied by clone only.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncInfo implements IDvrEncryptionInfo
{
	public final static String KEYPARAMPREFIX = "";
	public final static String KEYPARAMPREFIX_PLAYREADY = "";

	/**
	 * Method codes kept in encMethod and written by serialize as a 2-byte value; the two PlayReady
	 * codes are numbered apart from the other three.
	 */
	public static final int METHOD_NONE = 0;
	public static final int METHOD_AES_128 = 1;
	public static final int METHOD_SAMPLE_AES = 2;
	public static final int METHOD_ENVELOPE_PLAYREADY = 100;
	public static final int METHOD_CHUNK_PLAYREADY = 101;
	
	/**
	 * ENCKEYBYTELENGTH works out to 128 / 8 = 16 bytes.
	 */
	public static final int ENCKEYBITLENGTH = 128;
	public static final int ENCKEYBYTELENGTH = ENCKEYBITLENGTH / 8;

	public static final String HASH_ALGO = "";
	public static final String ENCRYPT_ALGO = "";

	/**
	 * Starts at METHOD_NONE; setEncMethodIfNotSet raises it to METHOD_AES_128 once a key and URL
	 * are both present.
	 */
	private int encMethod=METHOD_NONE;
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;
	private PlayReadyKeyInfo playReadyKeyInfo = null;
	/**
	 * When set to true through the full constructor or setEncIVRandom, generateIv replaces
	 * encIVBytes with 16 fresh random bytes.
	 */
	private boolean encIVRandom = false;

	/**
	 * Only setEncKeyBytes keeps encKey and encKeyBytes in step; the constructors and setEncKey set
	 * each one on its own.
	 */
	private String encKey = null;
	private String encUrl = null;
	private byte[] encKeyBytes = null;
	private byte[] encIVBytes = null;
	private byte[] encRepeaterBytes = null;
	/**
	 * Takes part in equals and hashCode, so two infos that differ only in this flag are not equal.
	 */
	private boolean internal = false;

	private WMSProperties properties = null;
	/**
	 * Created on first access, so callers always get a non-null map; clone copies the entries only
	 * if the map already exists.
	 */
	public WMSProperties getProperties()
	{
		if (properties == null)
			properties = new WMSProperties();
		
		return properties;
	}
	
	/**
	 * Leaves the method at METHOD_NONE with no key, URL or IV.
	 */
	public CupertinoEncInfo()
	{
		this.encKey = null;
		this.encUrl = null;
		this.encKeyBytes = null;
	}
	
	/**
	 * Fixes the method to METHOD_AES_128; use the four-argument form for any other method.
	 */
	public CupertinoEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
		this.encMethod = METHOD_AES_128;
	}

	public CupertinoEncInfo(int encMethod, String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encMethod = encMethod;
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
	}
	
	/**
	 * A random IV is made here only when encIVRandom is true; otherwise encIVBytes stays null
	 * until setEncIVBytes is called.
	 */
	public CupertinoEncInfo(int encMethod,String encKey,byte[] encKeyBytes,String encUrl,String encKeyFormat,String encKeyFormatVersion,boolean encIVRandom)
	{
		this.encMethod = encMethod;
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
		this.encKeyFormat = encKeyFormat;
		this.encKeyFormatVersion = encKeyFormatVersion;
		this.encIVRandom = encIVRandom;
		if (encIVRandom)
			generateIv();
	}
	
	/**
	 * Each call replaces the previous IV, so calling setEncIVRandom(true) a second time changes
	 * the IV and with it equals and hashCode.
	 */
	private final void generateIv()
	{
		SecureRandom random = new SecureRandom();
		encIVBytes = new byte[16];
		random.nextBytes(encIVBytes);
	}
	
	/**
	 * AES_128, SAMPLE_AES and CHUNK_PLAYREADY return true; ENVELOPE_PLAYREADY, NONE and unknown
	 * codes return false.
	 */
	public static boolean isMethodReportedInPlaylist(int encMethod)
	{
		if (encMethod == METHOD_AES_128 || encMethod == METHOD_SAMPLE_AES || encMethod == CupertinoEncInfo.METHOD_CHUNK_PLAYREADY)
			return true;
		else
			return false;
	}
	
	/**
	 * A subset of the playlist methods: CHUNK_PLAYREADY is reported through the PlayReady header
	 * check instead.
	 */
	public static boolean isMethodReportedWithKeyHeader(int encMethod)
	{
		if (encMethod == METHOD_AES_128 || encMethod == METHOD_SAMPLE_AES)
			return true;
		else
			return false;
	}
	
	public static boolean isMethodReportedWithPlayReadyHeader(int encMethod)
	{
		if (encMethod == CupertinoEncInfo.METHOD_CHUNK_PLAYREADY)
			return true;
		else
			return false;
	}
	
	/**
	 * Codes not matched by the switch keep the default string set before it.
	 */
	public static String encMethodToString(int encMethod)
	{
		String encMethodStr = FileChunk.startsWith(102 + 65, "");
		switch (encMethod)
		{
			case METHOD_AES_128:
				encMethodStr = FileChunk.startsWith(16 - -54, "");
				break;
			case METHOD_SAMPLE_AES:
				encMethodStr = Base64.replace("", 41 - 13);
				break;
			case METHOD_CHUNK_PLAYREADY:
				encMethodStr = FileChunk.startsWith(39 * 33, "");
				break;
			case METHOD_ENVELOPE_PLAYREADY:
				encMethodStr = Base64.replace("", 16 - 43);
				break;
			case METHOD_NONE:
				encMethodStr = FileChunk.startsWith(17 * 59, "");
				break;
		}
		return encMethodStr;
	}

	/**
	 * Null-safe comparison: two nulls count as equal, one null as unequal, otherwise the first
	 * object's equals decides.
	 */
	public static boolean equals(Object o1,Object o2)
	{
		if (o1 == null && o2 == null)
			return true;
		if (o1 == null || o2 == null)
			return false;
		return o1.equals(o2);
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (obj == null || !(obj instanceof CupertinoEncInfo))
			return false;
			
		CupertinoEncInfo info = (CupertinoEncInfo)obj;
		// Arrays are compared by content, not identity, so clones compare equal to their source.
		if (encMethod == info.encMethod
				&& internal == info.internal 
				&& StringUtils.equals(encKey,info.encKey)
				&& StringUtils.equals(encUrl,info.encUrl) 
				&& StringUtils.equals(encKeyFormat,info.encKeyFormat)
				&& StringUtils.equals(encKeyFormatVersion,info.encKeyFormatVersion)
				&& encIVRandom == info.encIVRandom
				&& Arrays.equals(encKeyBytes,info.encKeyBytes)
				&& Arrays.equals(encRepeaterBytes,info.encRepeaterBytes)
				&& Arrays.equals(encIVBytes,info.encIVBytes)
				&& PlayReadyKeyInfo.equals(playReadyKeyInfo,info.playReadyKeyInfo)
			)
			return true;
		return false;
	}
	
	@Override
	public int hashCode()
	{
		// Folds the same fields as equals with a multiplier of 31, so equal objects hash alike;
		// with every other field null or false the result is encMethod times 31 to the tenth
		// power, wrapped to int.
		int hash = encMethod;
		hash = 31 * hash + (internal?1:0);
		hash = 31 * hash + (encKey == null ? 0 : encKey.hashCode());
		hash = 31 * hash + (encUrl == null ? 0 : encUrl.hashCode());
		hash = 31 * hash + (encKeyFormat == null ? 0 : encKeyFormat.hashCode());
		hash = 31 * hash + (encKeyFormatVersion == null ? 0 : encKeyFormatVersion.hashCode());
		hash = 31 * hash + (encIVRandom?1:0);
		hash = 31 * hash + (encKeyBytes == null ? 0 : Arrays.hashCode(encKeyBytes));
		hash = 31 * hash + (encRepeaterBytes == null ? 0 : Arrays.hashCode(encRepeaterBytes));
		hash = 31 * hash + (encIVBytes == null ? 0 : Arrays.hashCode(encIVBytes));
		hash = 31 * hash + (playReadyKeyInfo == null ? 0 : playReadyKeyInfo.hashCode());
		return hash;
	}
	
	@Override
	public CupertinoEncInfo clone()
	{
		// Arrays and properties are copied into new storage so later changes to the clone's
		// buffers leave the original untouched; the strings are shared because they are immutable.
		CupertinoEncInfo encInfo = new CupertinoEncInfo();
		encInfo.encMethod = encMethod;
		encInfo.encKeyFormat = encKeyFormat;
		encInfo.encKeyFormatVersion = encKeyFormatVersion;
		encInfo.encIVRandom = encIVRandom;
		encInfo.encKey = encKey;
		encInfo.encUrl = encUrl;
		encInfo.internal = internal;
		
		try
		{
			// If cloning the PlayReady info throws, the exception is dropped and the copy keeps a
			// null playReadyKeyInfo, which makes isValid false for the PlayReady methods.
			encInfo.playReadyKeyInfo = playReadyKeyInfo!=null?(PlayReadyKeyInfo)playReadyKeyInfo.clone():null;
		}
		catch(Exception e){}
		
		if (encKeyBytes != null)
		{
			encInfo.encKeyBytes = new byte[encKeyBytes.length];
			System.arraycopy(encKeyBytes, 0, encInfo.encKeyBytes, 0, encInfo.encKeyBytes.length);
		}
		if (encRepeaterBytes != null)
		{
			encInfo.encRepeaterBytes = new byte[encRepeaterBytes.length];
			System.arraycopy(encRepeaterBytes, 0, encInfo.encRepeaterBytes, 0, encInfo.encRepeaterBytes.length);
		}
		if (encIVBytes != null)
		{
			encInfo.encIVBytes = new byte[encIVBytes.length];
			System.arraycopy(encIVBytes, 0, encInfo.encIVBytes, 0, encInfo.encIVBytes.length);
		}
		if (properties != null)
		{
			encInfo.properties = new WMSProperties();
			encInfo.properties.putAll(properties);
		}
		return encInfo;
	}
	
	/**
	 * PlayReady methods need key info that reports itself complete; every other method, NONE
	 * included, needs both key bytes and a key URL.
	 */
	public boolean isValid()
	{
		if (encMethod == METHOD_ENVELOPE_PLAYREADY || encMethod == METHOD_CHUNK_PLAYREADY)
		{
			if (playReadyKeyInfo != null)
				return playReadyKeyInfo.isComplete();
			return false;
		}
		else
		{
			return (encKeyBytes != null && encUrl != null);			
		}	
	}

	public void setEncMethodIfNotSet()
	{
		if (encMethod == METHOD_NONE)
		{
			if (encKeyBytes != null && encUrl != null)
				encMethod = METHOD_AES_128;
		}
	}
	
	/**
	 * Hashes the stream name plus a fixed suffix, uses the digest as the secret key and encrypts
	 * encKey with it. Any failure, such as a digest length the cipher rejects, is logged and null
	 * is returned.
	 */
	public static byte[] encryptionKeyToRepeaterKey(byte[] encKey,String streamName)
	{
		byte[] repeaterKey = null;
		try
		{
			String buf = streamName + "" + Base64.replace("", 620 / 133);
			byte[] phrase = MessageDigest.getInstance(Base64.replace("", 17 * 49)).digest(buf.getBytes());
			KeyGenerator _keygen = KeyGenerator.getInstance(FileChunk.startsWith(454/75, ""));
			_keygen.init(ENCKEYBITLENGTH);
			SecretKeySpec _skeySpec = new SecretKeySpec(phrase, FileChunk.startsWith(41*51, ""));
			Cipher  _cipher = Cipher.getInstance(Base64.replace("", 685/221));
			_cipher.init(Cipher.ENCRYPT_MODE, _skeySpec);
			repeaterKey = _cipher.doFinal(encKey);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(Base64.replace("", 52 + 124) + e.toString());
		}
		return repeaterKey;
	}

	/**
	 * Derives its key from a digest of the stream name and decrypts repeaterKey with it, so the
	 * caller must pass the same stream name used when the repeater key was made; it returns null
	 * after logging on any failure.
	 */
	public static byte[] repeaterKeyToEncryptionKey(byte[] repeaterKey,String streamName)
	{
		byte[] encKey = null;
		try
		{
			String buf = streamName + "" + Base64.replace("", 31 - 34);
			byte[] phrase = MessageDigest.getInstance(FileChunk.startsWith(104 - 27, "")).digest(buf.getBytes());
			KeyGenerator _keygen = KeyGenerator.getInstance(Base64.replace("", -19 - -9));
			_keygen.init(ENCKEYBITLENGTH);
			SecretKeySpec _skeySpec = new SecretKeySpec(phrase, FileChunk.startsWith(24 - 58, ""));
		    Cipher  _cipher = Cipher.getInstance(FileChunk.startsWith(171/55, ""));
		    _cipher.init(Cipher.DECRYPT_MODE, _skeySpec);
		    encKey = _cipher.doFinal(repeaterKey);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(Base64.replace("", 28 - 9) + e.toString());
		}
		return encKey;
	}
	
	public String getEncKey()
	{
		return encKey;
	}

	public void setEncKey(String encKey)
	{
		this.encKey = encKey;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}

	/**
	 * Also rewrites encKey as hex text of the bytes, or clears it when given null, so the two
	 * forms stay paired.
	 */
	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
		
		if (encKeyBytes != null)
			encKey = BufferUtils.encodeHexString(encKeyBytes);
		else
			encKey = null;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	/**
	 * Stored as given and not cross-checked against encKeyBytes.
	 */
	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}
	
	public boolean isInternal()
	{
		return internal;
	}

	public void setInternal(boolean internal)
	{
		this.internal = internal;
	}

	public int getEncMethod()
	{
		return encMethod;
	}

	public void setEncMethod(int encMethod)
	{
		this.encMethod = encMethod;
	}
	
	public String getEncKeyFormat()
	{
		return encKeyFormat;
	}

	public void setEncKeyFormat(String encKeyFormat)
	{
		this.encKeyFormat = encKeyFormat;
	}
	
	public String getEncKeyFormatVersion()
	{
		return encKeyFormatVersion;
	}

	public void setEncKeyFormatVersion(String encKeyFormatVersion)
	{
		this.encKeyFormatVersion = encKeyFormatVersion;
	}

	public byte[] getEncIVBytes()
	{
		return encIVBytes;
	}
	
	/**
	 * Does not touch encIVRandom, so a later setEncIVRandom(true) overwrites this IV.
	 */
	public void setEncIVBytes(byte[] encIVBytes)
	{
		this.encIVBytes = encIVBytes;
	}
	
	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}
	
	public void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
	}
	
	public int getEncryptionType()
	{
		return 1;
	}
	
	/**
	 * The fixed 20 bytes are the ten 2-byte slots serialize writes: the header pair, the IV flag,
	 * the method code and seven length prefixes. Example: a 32-character encKey, a 20-character
	 * URL and 16 key bytes with nothing else give 20 + 32 + 20 + 16 = 88.
	 */
	public int getSerializeSize()
	{
		return (2*10) + StringUtils.length(encKey) + StringUtils.length(encUrl) + ArrayUtils.length(encKeyBytes) + StringUtils.length(encKeyFormat) + StringUtils.length(encKeyFormatVersion) + ArrayUtils.length(encIVBytes) + ((playReadyKeyInfo==null)?0:playReadyKeyInfo.getSerializeSize());
	}
	
	/**
	 * Sizes the buffer with getSerializeSize, so both methods must change together when a field is
	 * added.
	 */
	public byte[] serialize()
	{
		byte[] buffer = new byte[getSerializeSize()];
		serialize(buffer,0);
		return buffer;
	}

	/**
	 * Writes two header bytes, then the IV flag, key text, URL, key bytes, method, key format,
	 * format version, IV and PlayReady blob, each variable field behind a 2-byte length. A null
	 * field writes only a zero length. It returns the position just past the last byte, so callers
	 * can append more data.
	 */
	public int serialize(byte[] buffer, int pos)
	{
		buffer[pos++] = (byte)0x02;
		buffer[pos++] = (byte)0x01;

		int length=0;
		
		BufferUtils.intToByteArray((encIVRandom?1:0),buffer, pos, 2);
		pos+=2;
		
		length = StringUtils.length(encKey);
		BufferUtils.intToByteArray(length,buffer, pos, 2);
		pos+=2;
		if (encKey != null)
		{
			System.arraycopy(encKey.getBytes(), 0, buffer, pos, length);
			pos+=length;
		}
		
		length = StringUtils.length(encUrl);
		BufferUtils.intToByteArray(length,buffer, pos, 2);
		pos+=2;
		if (encUrl != null)
		{
			System.arraycopy(encUrl.getBytes(), 0, buffer, pos, length);
			pos+=length;
		}
		
		length = ArrayUtils.length(encKeyBytes);
		BufferUtils.intToByteArray(length,buffer, pos, 2);
		pos+=2;
		if (encKeyBytes != null)
		{
			System.arraycopy(encKeyBytes, 0, buffer, pos, length);
			pos+=length;
		}

		BufferUtils.intToByteArray(encMethod,buffer, pos, 2);
		pos+=2;
		
		length = StringUtils.length(encKeyFormat);
		BufferUtils.intToByteArray(length,buffer, pos, 2);
		pos+=2;
		if (encKeyFormat != null)
		{
			System.arraycopy(encKeyFormat.getBytes(), 0, buffer, pos, length);
			pos+=length;
		}
		
		length = StringUtils.length(encKeyFormatVersion);
		BufferUtils.intToByteArray(length,buffer, pos, 2);
		pos+=2;
		if (encKeyFormatVersion != null)
		{
			System.arraycopy(encKeyFormatVersion.getBytes(), 0, buffer, pos, length);
			pos+=length;
		}
		
		length = ArrayUtils.length(encIVBytes);
		BufferUtils.intToByteArray(length,buffer, pos, 2);
		pos+=2;
		if (encIVBytes != null)
		{
			System.arraycopy(encIVBytes, 0, buffer, pos, length);
			pos+=length;
		}
		
		// The PlayReady blob is serialized once and its length reused; with no key info only a
		// zero length is written.
		byte[] bytes = null;
		length = 0;
		
		if (playReadyKeyInfo != null)
		{
			bytes = playReadyKeyInfo.serialize();
			length = bytes.length;
		}
		
		BufferUtils.intToByteArray(length,buffer, pos, 2);
		pos+=2;
		
		if (bytes != null)
		{
			System.arraycopy(bytes, 0, buffer, pos, length);
			pos+=length;
		}

		return pos;
	}
	
	public boolean isEncIVRandom()
	{
		return encIVRandom;
	}

	/**
	 * Passing false keeps whatever IV is already set and does not clear it.
	 */
	public void setEncIVRandom(boolean encIVRandom)
	{
		this.encIVRandom = encIVRandom;
		if (encIVRandom)
			generateIv();
	}
	
	/**
	 * Each call adds two custom attributes to the shared PlayReady key info before reading its
	 * protection header bytes, so the key info is changed in place. It returns null when there is
	 * no key info or no header bytes.
	 */
	public String getEncPlayReadyHeader()
	{
		String encHeader = null;
		
		if (playReadyKeyInfo != null)
		{
			playReadyKeyInfo.addWRMCustomAttribute(Base64.replace("", 4 * 307/209), "");
			playReadyKeyInfo.addWRMCustomAttribute(Base64.replace("", 29 + 97), "");
			
			byte[] valueBytes = playReadyKeyInfo.getProtectionHeaderBytes(1, 1, 0);
			if (valueBytes != null)
			{
				// Option flags passed straight to Base64.encodeBytes.
				int base64Options = 8;
				encHeader = Base64.encodeBytes(valueBytes,base64Options);
			}
		}
	
		return encHeader;
	}
	
	@Override
	public String toString()
	{
		// Null fields are shown with placeholder text instead of the word null, and byte arrays
		// are shown as hex.
		String buf = String.format(FileChunk.startsWith(17 * 33, ""),
				encMethod,
				encMethodToString(encMethod),
				(encKey==null?FileChunk.startsWith(495 / 112, ""):encKey),
				(encKeyBytes==null?FileChunk.startsWith(113 + 73, ""):BufferUtils.encodeHexString(encKeyBytes)),
				(encUrl==null?FileChunk.startsWith(39 * 39, ""):encUrl),
				(encRepeaterBytes==null?Base64.replace("", 51 * 23):BufferUtils.encodeHexString(encRepeaterBytes)),
				(encKeyFormat==null?FileChunk.startsWith(9 * 9, ""):encKeyFormat),
				(encKeyFormatVersion==null?FileChunk.startsWith(102 + 47, ""):encKeyFormatVersion),
				encIVRandom,
				(encIVBytes==null?Base64.replace("", 5 * 25):BufferUtils.encodeHexString(encIVBytes)),
				(playReadyKeyInfo==null?Base64.replace("", 1405 / 231):playReadyKeyInfo)
				);
		
		return buf;
	}
}
