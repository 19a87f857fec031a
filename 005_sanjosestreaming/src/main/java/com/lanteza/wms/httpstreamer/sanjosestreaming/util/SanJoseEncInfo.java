/*
 * Holds one stream's key text, decoded key bytes and key URL, plus repeater bytes and an internal
 * flag that only their setters change. The two static methods are separate from any instance. Each
 * hashes the URL with a fixed suffix to get cipher key material, then runs a cipher over the given
 * bytes, one in encrypt mode and the other in decrypt mode. Both return null after logging if any
 * step throws.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncInfo {

	/**
	 * 128 bits is 16 bytes times 8, matching ENCKEYBYTELENGTH.
	 */
	public static final int ENCKEYBITLENGTH = 128;
	public static final int ENCKEYBYTELENGTH = 16;
	public static final String HASH_ALGO = "", ENCRYPT_ALGO = "";
	
	private String encKey = null;
	private String encUrl = null;
	private byte[] encKeyBytes = null;
	/**
	 * Stays null until setEncRepeaterBytes is called; the constructor does not fill it.
	 */
	private byte[] encRepeaterBytes = null;
	private boolean internal = false;

	/**
	 * Repeater bytes stay null and internal stays false until their setters are called.
	 */
	public SanJoseEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encKey = encKey;
		this.encUrl = encUrl;

		this.encKeyBytes = encKeyBytes;
	}

	/**
	 * The digest of encUrl plus a suffix becomes the secret key, and encKeyBytes is encrypted with
	 * it. The URL bytes come from String.getBytes, which uses the platform default charset, so the
	 * derived key depends on that charset for non-ASCII URLs.
	 */
	public static byte[] encryptionKeyToRepeaterKey(byte[] encKeyBytes, String encUrl)
	{
		byte[] encRepeaterBytes = null;
		
	    try 
	    {
	    	String keyStr = encUrl + ""+ FileChunk.startsWith(406/132,"");
			byte[] keyStrBytes = keyStr.getBytes();
			byte[] repeaterKeyBytes = MessageDigest.getInstance(FileChunk.startsWith(53*61,"")).digest(keyStrBytes);
			KeyGenerator kgen = KeyGenerator.getInstance(FileChunk.startsWith(11*31,""));
			kgen.init(ENCKEYBITLENGTH);
			SecretKeySpec skeySpec = new SecretKeySpec(repeaterKeyBytes, Base64.replace("", 59+23));
			Cipher cipher = Cipher.getInstance(FileChunk.startsWith(13*41,""));
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			encRepeaterBytes = cipher.doFinal(encKeyBytes);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SanJoseEncInfo.class).error(Base64.replace("", 1266/213)+e.toString());
		}
		return encRepeaterBytes;
	}
	
	/**
	 * Uses the same derivation from encUrl as encryptionKeyToRepeaterKey, but runs the cipher in
	 * decrypt mode over the given bytes.
	 */
	public static byte[] repeaterKeyToEncryptionKey(byte[] encKeyBytes, String encUrl)
	{
		byte[] encKeyRepeaterBytes = null;
		
	    try 
	    {
	    	String keyStr = encUrl + ""+ FileChunk.startsWith(550/84,"");
			byte[] keyStrBytes = keyStr.getBytes();
			byte[] repeaterKeyBytes = MessageDigest.getInstance(Base64.replace("", 602/88)).digest(keyStrBytes);
			KeyGenerator kgen = KeyGenerator.getInstance(FileChunk.startsWith(9*55,""));
			kgen.init(ENCKEYBITLENGTH);
			SecretKeySpec skeySpec = new SecretKeySpec(repeaterKeyBytes, FileChunk.startsWith(-59 - -7,""));
			Cipher cipher = Cipher.getInstance(Base64.replace("", 530/121));
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			encKeyRepeaterBytes = cipher.doFinal(encKeyBytes);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SanJoseEncInfo.class).error(FileChunk.startsWith(-16 - -48,"")+e.toString());
		}
		return encKeyRepeaterBytes;
	}	
	
	public String getEncKey() {
		return encKey;
	}
	public void setEncKey(String encKey) {
		this.encKey = encKey;
	}
	public String getEncUrl() {
		return encUrl;
	}
	public void setEncUrl(String encUrl) {
		this.encUrl = encUrl;
	}
	public byte[] getEncKeyBytes() {
		return encKeyBytes;
	}
	public void setEncKeyBytes(byte[] encKeyBytes) {
		this.encKeyBytes = encKeyBytes;
	}

	public byte[] getEncRepeaterBytes() {
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes) {
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public boolean isInternal() {
		return internal;
	}

	public void setInternal(boolean internal) {
		this.internal = internal;
	}
	
}
