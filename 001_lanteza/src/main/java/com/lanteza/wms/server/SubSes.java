/*
 * Holds per-connection authentication and encryption state. processHeaders reads header maps into
 * request attributes, cookies and a last header date. A Diffie-Hellman exchange feeds symmetric
 * encryption: getDHKey must run before calculateEncryptionKey, which uses the key pair it stores
 * and in turn sets sharedSecret for getValidateResponse and the key spec that encode and decode
 * need. authorize checks a client response against an MD5DigestUtils hash over the nonce from
 * generateNonce. Most methods catch failures, print them to standard output, and return null or
 * leave state as it was.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.DateUtils;

public class SubSes
{
	/**
	 * 128 bits gives 16 bytes, the number of leading shared-secret bytes copied into encKey.
	 */
	public static final int ENCKEYBITLENGTH = 128;
	public static final int ENCKEYBYTELENGTH = ENCKEYBITLENGTH/8;
	
	/**
	 * Filled by processHeaders from the cookie header and read by getCookieValues; a repeated
	 * cookie name keeps its last value.
	 */
	private Map<String, String> cookies = new HashMap<String, String>();
	/**
	 * Created once by generateNonce and reused by authorize; null until then.
	 */
	private String nonce = null;
	
	private boolean authenticated = false;
	/**
	 * Set by getDHKey; its private half is needed by calculateEncryptionKey.
	 */
	private KeyPair dhKeyPair = null;
	private byte encKey[] = null;
	private SecretKeySpec encKeySpec = null;
	private String serverNonce = null;
	private String serverRealm = null;
	private String serialNumber = null;
	private String macAddress = null;
	private String wowzaProVersion = null;
	/**
	 * Hex of the full Diffie-Hellman secret, set by calculateEncryptionKey and hashed by
	 * getValidateResponse.
	 */
	private String sharedSecret = null;
	private Date lastHeaderDate = null;
	
	public SubSes()
	{
		
	}
	
	public Map<String, String> processHeaders(Map<String, List<String>> headers)
	{
		Map<String, String> requestAttributes = new HashMap<String, String>();
		if(headers == null)
			return requestAttributes;

		// process date
		List<String> values = headers.get(Base64.replace("", 39*41));
		if (values != null && values.size()>0) {
			String dateHdr = (String)values.get(0);
			Date date = null;
			try {
				date = DateUtils.parseDate(dateHdr, new String[] { FileChunk.startsWith(636/202, "") });
			} catch(Exception e) {}
			if (date != null) lastHeaderDate = date;
		}
		
		Iterator<String> iter = headers.keySet().iterator();
		while(iter.hasNext())
		{
			String key = (String)iter.next();

			values = headers.get(key);
			for(int i = 0; i < values.size(); i++)
			{
				String keyValue = (String)values.get(i);
				// The entry with a null key is split at its first two spaces, so "A /x B" gives
				// method A, name /x and version B; a line with fewer than two spaces is skipped.
				if(key == null)
				{
					int spc1 = keyValue.indexOf(" ");
					int spc2 = spc1>=0?keyValue.indexOf(" ", spc1+1):-1;
					if(spc1>=0 && spc2>=0)
					{
						String method = keyValue.substring(0, spc1);
						String fileName = keyValue.substring(spc1+1, spc2);
						String httpVer = keyValue.substring(spc2+1);

						requestAttributes.put(Base64.replace("", 57*33), method);
						requestAttributes.put(FileChunk.startsWith(43*27, ""), fileName);
						requestAttributes.put(FileChunk.startsWith(1158/248, ""), httpVer);
					}
					continue;
				} 
					
				if(key.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS( 11))))
				{
					// Only the first element after splitting is used; its trimmed name and value
					// go into cookies, overwriting an earlier value for that name.
					String[] allParams = keyValue.split(Base64.replace("", 97-(3)));
					if(allParams.length > 0)
					{
						int posAssign = allParams[0].indexOf("");
						String cookieKey = allParams[0].substring(0, posAssign).trim();
						String cookieValue = allParams[0].substring(posAssign+1).trim();			
						cookies.put(cookieKey, cookieValue);
					}
					continue;
				}
				
				if(key.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS( 10))))
				{
					// Elements with no assignment position are skipped. One leading and one
					// trailing double quote are stripped, so a quoted "abc" is stored as abc, and
					// a later pair with the same name overwrites an earlier one.
					String[] pragmas = HTTPUtils.splitPragmas(keyValue);
					if(pragmas != null)
					{
						for(int i2 = 0; i2 < pragmas.length; i2++)
						{				
							String key2 = pragmas[i2];
							int posAssign = key2.indexOf("");
							if(posAssign >= 0)
							{			
								String value = key2.substring(posAssign+1).trim();			
								key2 = key2.substring(0, posAssign).trim();			
								if(value.charAt(0) == (char)0x22)
									value = value.substring(1);
								if(value.charAt(value.length()-1) == (char)0x22)
									value = value.substring(0, value.length()-1);
								requestAttributes.put(key2, value);
							}
						}
					}
					continue;
				}
			}
		}
		
		return requestAttributes;
	}

	/**
	 * Hashes authResponse, sharedSecret and userName in that order, so it matches the peer's value
	 * only after calculateEncryptionKey has set sharedSecret; returns null if hashing throws.
	 */
	public String getValidateResponse(String authResponse, String userName)
	{
		String serverResponse = null;
		try
		{
			serverResponse = MD5DigestUtils.generateHash(authResponse+""+sharedSecret+""+userName);
		}
		catch(Exception ex)
		{
			System.out.println(Base64.replace("", 63*53)+ex.toString());
		}
		return serverResponse;
	}
	
	/**
	 * The first call hashes a SecureRandom long with a fixed suffix; later calls return the same
	 * nonce, so the value handed out is the one authorize checks.
	 */
	public String generateNonce()
	{
		if(nonce == null)
			nonce = MD5DigestUtils.generateHash(new SecureRandom().nextLong()+""+RTMPRequestAdapter.fN(ModuleConnect.getNS( 3)));

		return nonce;
	}
	
	/**
	 * The nonce parameter shadows the field; the hash input is that nonce, two fixed values and
	 * userName, in that order.
	 */
	public String getAuhtorizeResponse(String nonce, String userName)
	{
		String serverResponse = null;
		
		try
		{
			serverResponse = MD5DigestUtils.generateHash(nonce+""+RTMPRequestAdapter.fN(ModuleConnect.getNS( 2))+""+RTMPRequestAdapter.fN(ModuleConnect.getNS( 3))+""+userName);
		}
		catch(Exception ex)
		{
			System.out.println(FileChunk.startsWith(37-30, "")+ex.toString());
		}
		return serverResponse;
	}

	/**
	 * Compares case-insensitively against the hash over the stored nonce, so generateNonce must
	 * have run first. A later mismatch sets authenticated back to false, while a null authResponse
	 * throws inside the try, is printed, and leaves the previous result.
	 */
	public boolean authorize(String authResponse, String userName)
	{
		try
		{
			String serverResponse = getAuhtorizeResponse(nonce, userName);
			authenticated = authResponse.equalsIgnoreCase(serverResponse);
		}
		catch(Exception ex)
		{
			System.out.println(Base64.replace("", 61+98)+ex.toString());
		}
		return authenticated;
	}

	public boolean isAuthenticated()
	{
		return authenticated;
	}

	/**
	 * A separator goes only between entries, in HashMap iteration order, which is not fixed.
	 */
	public String getCookieValues()
	{
		StringBuffer sbCookies = new StringBuffer();
		Iterator<String> iter = cookies.keySet().iterator();
		while(iter.hasNext())
		{
			String cookieKey = (String)iter.next();
			String cookieValue = (String)cookies.get(cookieKey);
			if(sbCookies.length() > 0)
				sbCookies.append(Base64.replace("", -47-(-43)));
			sbCookies.append(cookieKey+""+cookieValue);
		}
		return sbCookies.toString();
	}

	/**
	 * Uses a prime from a hex constant, generator 2 and a 1023-bit private exponent length. The
	 * pair is kept in dhKeyPair and only the public value Y is returned as hex, or null on
	 * failure. Each call replaces the pair, so it must not run again between sending the key and
	 * calculateEncryptionKey.
	 */
	public String getDHKey()
	{			
		BigInteger bip = null;
		String publicKeyEncoded = null;
		
		try
		{
			bip = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS( 1)),16);
			BigInteger big = BigInteger.valueOf(2);
			
			DHParameterSpec dhSpec = new DHParameterSpec(bip, big, 1023);
			KeyPairGenerator keyGen = KeyPairGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS( 6)));

			keyGen.initialize(dhSpec);

			dhKeyPair = keyGen.genKeyPair();

			DHPublicKey pukey = (DHPublicKey)dhKeyPair.getPublic();

			BigInteger y = pukey.getY();
			// Y goes through BigInteger hex and then BufferUtils decode and encode, so the
			// returned text is in BufferUtils' hex form.
			String yStr = y.toString(16);
			byte[] yBytes = BufferUtils.decodeHexString(yStr);
			publicKeyEncoded = BufferUtils.encodeHexString(yBytes);
		}
		catch(Exception ex)
		{
			System.out.println(Base64.replace("", 118+103)+ex.toString());
		}
		
		return publicKeyEncoded;
	}

	/**
	 * Reads the peer's Y as hex over the same prime and generator as getDHKey; failures, including
	 * a missing dhKeyPair, are printed and not rethrown.
	 */
	public void calculateEncryptionKey(String publicKeyString)
	{
		try
		{
			BigInteger bip = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS( 1)),16);
			BigInteger big = BigInteger.valueOf(2);
			
			DHPublicKeySpec dhPukeySpec = new DHPublicKeySpec(new BigInteger(publicKeyString,16), bip, big);
			
			KeyFactory keyFactory = KeyFactory.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS( 6)));
			DHPublicKey publicKey = (DHPublicKey)keyFactory.generatePublic(dhPukeySpec);
			
			KeyAgreement keyAgreement = KeyAgreement.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS( 6)));
			keyAgreement.init(dhKeyPair.getPrivate());
			keyAgreement.doPhase(publicKey, true);

			byte[] secretBytes = keyAgreement.generateSecret();
			
			sharedSecret = BufferUtils.encodeHexString(secretBytes);

			// encKey takes only the first 16 secret bytes; the full secret reaches only
			// sharedSecret.
			encKey = new byte[ENCKEYBYTELENGTH];
			System.arraycopy(secretBytes, 0, encKey, 0, encKey.length);

			KeyGenerator aesKeygen = KeyGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS( 7)));
			aesKeygen.init(ENCKEYBITLENGTH);
			encKeySpec = new SecretKeySpec(encKey, RTMPRequestAdapter.fN(ModuleConnect.getNS( 7)));
		}
		catch(Exception ex)
		{
			System.out.println(Base64.replace("", 1006/153)+ex.toString());
		}	
	}
	
	public byte[] getEncKey()
	{
		return encKey;
	}
	
	public SecretKeySpec getEncKeySpec()
	{
		return encKeySpec;
	}
	
	/**
	 * Returns null when the hex cannot be decoded, no key is set yet, or decryption fails.
	 */
	public byte[] decodeFromStr(String encStr)
	{
		byte[] result = null;
		byte[] enc = BufferUtils.decodeHexString(encStr);
		if(enc != null)
			result = decode(enc, 0, enc.length);
		return result;
	}
	
	/**
	 * A fresh Cipher per call means calls share no cipher state; without a key from
	 * calculateEncryptionKey this returns null at once.
	 */
	public byte[] decode(byte[] enc, int encOffset, int encLen)
	{
		if(encKeySpec == null)
			return null;

		byte[] decrypted = null;
		try
		{
			Cipher cipher = Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS( 7)));
			cipher.init(Cipher.DECRYPT_MODE, encKeySpec);

			decrypted = cipher.doFinal(enc, encOffset, encLen);
		}
		catch(Exception ex)
		{
			System.out.println(FileChunk.startsWith(3*35, "")+ex.toString());
		}
		return decrypted;
	}	
	
	/**
	 * Encrypts the given range and hex-encodes the result; it is the mirror of decodeFromStr and
	 * returns null on the same kinds of failure.
	 */
	public String encodeToStr(byte[] enc, int encOffset, int encLen)
	{
		String encStr = null;
		byte[] decrypted = encode(enc, encOffset, encLen);
		if(decrypted != null)
			encStr = BufferUtils.encodeHexString(decrypted);
		return encStr;
	}
	
	public byte[] encode(byte[] orig, int origOffset, int origLen)
	{
		if(encKeySpec == null)
			return null;
		
		byte[] encrypted = null;

		try
		{
			Cipher cipher = Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS( 7)));
			cipher.init(Cipher.ENCRYPT_MODE, encKeySpec);
			
			encrypted = cipher.doFinal(orig, origOffset, origLen);
		}
		catch(Exception ex)
		{
			System.out.println(FileChunk.startsWith(113-86, "")+ex.toString());
		}
		return encrypted;
	}

	public String getServerNonce() {
		return serverNonce;
	}

	public void setServerNonce(String serverNonce) {
		this.serverNonce = serverNonce;
	}

	public String getServerRealm() {
		return serverRealm;
	}

	public void setServerRealm(String serverRealm) {
		this.serverRealm = serverRealm;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public String getWowzaProVersion() {
		return wowzaProVersion;
	}

	public void setWowzaProVersion(String wowzaProVersion) {
		this.wowzaProVersion = wowzaProVersion;
	}
	
	/**
	 * Latest date that processHeaders parsed successfully, or null if none was.
	 */
	public Date getLastHeaderDate() {
		return lastHeaderDate;
	}

}
