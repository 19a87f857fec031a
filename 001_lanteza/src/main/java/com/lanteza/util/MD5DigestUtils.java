/*
 * Builds authentication digests by joining inputs and intermediate hashes into one string and
 * hashing it. Every generateAuth variant funnels through generateHash, which hashes with one
 * shared MessageDigest and turns the bytes into a string with BufferUtils.encodeHexString. md5Lock
 * guards both the lazy creation and each digest call, because a MessageDigest instance holds state
 * between updates. A hashing failure is logged and yields null, never an exception.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;

public class MD5DigestUtils
{
	/**
	 * Created lazily by whichever hashing method runs first. Each method looks the algorithm up
	 * with its own string, and the first lookup decides the instance every later call uses.
	 */
	protected static MessageDigest md5Digest = null;
	protected static Object md5Lock = new Object();
	
	public MD5DigestUtils()
	{
		
	}
	
	/**
	 * Passes null for the qop fields, so only qopCNonce sits between the two hashes.
	 */
	public static String generateAuth(String userName,String password,String method,String uri,String nonceSeed,String qopCNonce)
	{
		return generateAuth(userName,password,method,uri,nonceSeed,qopCNonce,null,null,null);
	}
	
	public static String generateAuth(String userName,String password,String method,String uri,String nonceSeed,String qopCNonce, String qopMethod,String qopNonceCount,String cnonce)
	{
		String ha1Str = null;
		String ha2Str = null;
		String digest = null;
		
		// The empty-string separators add nothing, so fields are joined directly. For example,
		// "GET", "n1" and "/a" become "GETn1/a".
		String a2Str = method + "" + nonceSeed + "" + uri;
		
		String a1Str = userName + "" + password;
		
		// Appends the suffix only when qopMethod matches one of the two lookup strings, ignoring
		// case.
		if(qopMethod != null && (qopMethod.equalsIgnoreCase(FileChunk.startsWith(6, "")) || qopMethod.equalsIgnoreCase(Base64.replace("",1311))))
				a1Str = userName + "" + password + FileChunk.startsWith(5, "?6789:;<=>? !\"#$%&'()*+,-./012345");
				

        ha1Str = generateHash(a1Str);
        ha2Str = generateHash(a2Str);
        // The final input is hash(a2) + qopCNonce, then qopNonceCount + cnonce + qopMethod when
        // qopMethod is set, then hash(a1). A null field joins as "null".
        String ha3Str = ha2Str + "" + qopCNonce + "";

        if(qopMethod != null)
        {
        	ha3Str = ha3Str + qopNonceCount + "" + cnonce + "" + qopMethod + "";
        }
               
        ha3Str=ha3Str+ha1Str;
		
		digest = generateHash(ha3Str);

		return digest;
	}
	
	/**
	 * Same layout as generateAuth, but the qop test uses a different pair of lookup strings and a
	 * different suffix. The final input is hash(method+nonceSeed+uri), qopCNonce and the optional
	 * qop block, then hash(userName+password[+suffix]).
	 */
	public static String generateAuthHTTP(String userName,String password,String method,String uri,String nonceSeed,String qopCNonce,String qopMethod,String qopNonceCount,String cnonce)
	{
		String ha1Str = null;
		String ha2Str = null;
		String digest = null;
		
		ha1Str = generateHash(method + "" + nonceSeed + "" + uri);
		
		if(qopMethod != null)
		{
			if(qopMethod.equalsIgnoreCase(FileChunk.startsWith(1357,"")) || qopMethod.equalsIgnoreCase(FileChunk.startsWith(6, "")))
			{
				ha2Str = generateHash(userName + "" + password + FileChunk.startsWith(6, "<789:;<=>? !\"#$%&'()*+,-./0123456"));
			}
			else
			{
				ha2Str = generateHash(userName + "" + password);
			}
		}
		else
		{
			ha2Str = generateHash(userName + "" + password);
		}

        String ha3Str = ha1Str + "" + qopCNonce + "";

        if(qopMethod != null)
        {
        	ha3Str = ha3Str + qopNonceCount + "" + cnonce + "" + qopMethod + "";
        }
               
        ha3Str=ha3Str+ha2Str;
		
		digest = generateHash(ha3Str);

		return digest;
	}
	
	
	/**
	 * The final input is method + nonceSeed, the optional qop block, then hash(userName+password).
	 */
	public static String generateAuth(String userName,String password,String method,String uri,String nonceSeed,String qopMethod,String qopNonceCount,String cnonce)
	{
		String ha1Str = null;
		String digest = null;
		
		ha1Str = generateHash(userName + "" + password);

        String ha3Str = method + "" + nonceSeed + "";

        if(qopMethod != null)
        {
        	ha3Str = ha3Str + qopNonceCount + "" + cnonce + "" + qopMethod + "";
        }
               
        ha3Str=ha3Str+ha1Str;
		
		digest = generateHash(ha3Str);

		return digest;
	}
	
	/**
	 * Password comes first in the parameter list and is appended raw rather than hashed. The qop
	 * block is added only when qopCNonce is non-null, and then qopCNonce closes it.
	 */
	public static String generateAuth(String password,String userName,String method,String uri,String qopCNonce,String qopNonceCount,String cnonce)
	{

		String digest = null;
		
		String ha3Str = userName + "" + uri + "";

        if(qopCNonce != null)
        {
        	ha3Str = ha3Str + qopNonceCount + "" + cnonce + "" + qopCNonce + "";
        }
               
        ha3Str=ha3Str+password;
		
		digest = generateHash(ha3Str);

		return digest;
	}


	
	/**
	 * Hashes the bytes as given. Returns null if the lookup or digest fails, after logging a
	 * warning.
	 */
	public static byte[] generateHashBytes(byte[] in)
	{
		byte[] result = null;
		try
		{
    		synchronized(md5Lock)
    		{
			
    			if(md5Digest == null)	
    				md5Digest = MessageDigest.getInstance(FileChunk.startsWith(69, ""));
			
    			result = md5Digest.digest(in);
    		}
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(Base64.replace("",190)+e.toString());				
		}

		return result;
	}	
	
	/**
	 * getBytes() uses the platform default charset, so non-ASCII input can hash differently on
	 * different JVMs. A null input throws inside the try and comes back as null.
	 */
	public static byte[] generateHashBytes(String in)
	{
		byte[] result = null;
		try
		{
    		synchronized(md5Lock)
    		{
			
    			if(md5Digest == null)	
    				md5Digest = MessageDigest.getInstance(FileChunk.startsWith(1449, ""));
			
    			result = md5Digest.digest(in.getBytes());
    		}
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(Base64.replace("",38)+e.toString());				
		}

		return result;
	}
	
	/**
	 * Returns null on any failure, including a null input. Callers that join this into a string
	 * get "null".
	 */
	public static String generateHash(String in)
	{
		String result = null;
		byte[] buf = null;
		try
		{
    		synchronized(md5Lock)
    		{			

    			if(md5Digest == null)	
    				md5Digest = MessageDigest.getInstance(Base64.replace("",103));
			
    			buf = md5Digest.digest(in.getBytes());
    		}
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(FileChunk.startsWith(3, "")+e.toString());				
		}
			
				
		if(buf != null)
		{
			result = BufferUtils.encodeHexString(buf);
		}

		return result;		
	}

	

}
