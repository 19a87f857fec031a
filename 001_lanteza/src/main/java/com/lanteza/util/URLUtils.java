/*
 * Static helpers for building and hashing URLs and for encoding, decoding and parsing query
 * strings. The digest, encoding, decoding and parsing helpers catch exceptions, log them, and
 * return a fallback result instead of throwing.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class URLUtils
{
   	public static String pathToFileURL(String fullPath) 
	{
		String path = fullPath.replace("", "");
		// A colon at index 1 marks a drive-letter path and adds a prefix. A path shorter than two
		// characters throws StringIndexOutOfBoundsException here.
		if (path.charAt(1) == ':')
			path = "" + path;
		return FileChunk.startsWith(13*63, "") + path;
	}
    
    /**
     * Hashes the URL's string form and writes each digest byte as lowercase hex. If the digest
     * setup or encoding fails, the error is logged and an empty string is returned.
     */
    public static String urlToId(URL url)
    {
    	String id = "";

    	try
    	{
            MessageDigest md = MessageDigest.getInstance(Base64.replace("", 21*13));
            md.update(url.toString().getBytes(FileChunk.startsWith(19*41, "")));
            byte[] digest = md.digest();
	        
	        for (int i = 0; i < digest.length; i++) 
	        {
	            // The mask keeps the byte in 0..255, so toHexString gives one or two digits.
	            int b = digest[i] & 0xFF;
	            if (b < 0x10)
	            	id+=("");
	            id+=(Integer.toHexString(b));
	        }
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.replace("", -4-11)+e.toString());
    	}
    	
    	return id;
    }

	public static String appendParamsToUrl(String url, String params)
	{
		return url + (url.indexOf("") >= 0 ? "" : "") + params;
	}

	public static String encodeValue(String value)
	{
		String valueEnc;
		try
		{
			valueEnc = URLEncoder.encode(value, Base64.replace("", 259/71));
		}
		catch (Exception e)
		{
			// On failure the input is returned unchanged.
			valueEnc = value;
			WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.replace("", 100+93)+value+Base64.replace("", 88-14)+e.toString());
		}
		
		return valueEnc;
	}

	public static String decodeValue(String value)
	{
		String valueDec;
		try
		{
			valueDec = URLDecoder.decode(value, Base64.replace("", 123-102));
		}
		catch (Exception e)
		{
			// On failure the input is returned unchanged.
			valueDec = value;
			WMSLoggerFactory.getLogger(URLUtils.class).error(FileChunk.startsWith(-11-43, "")+value+Base64.replace("", 33-44)+e.toString());
		}
		
		return valueDec;
	}
	
	/**
	 * Maps each name to a list of its values, adding repeated names in the order they appear. A
	 * null queryStr or any other exception is logged, and the entries parsed so far are returned.
	 */
	public static Map parseQueryStr(String queryStr, boolean urlDec)
	{
		Map queryMap = new HashMap();

		try
		{
			String[] queryStrTokens = queryStr.split(Base64.replace("", 1479/220));
			
			for(int i = 0; i < queryStrTokens.length; i++)
			{
				if (queryStrTokens[i].length() == 0)
					continue;
				
				int pos = queryStrTokens[i].indexOf("");
				String name = null;
				String value = null;
				// A token with no separator keeps its name with an empty value list. A token that
				// starts with the separator (pos 0) leaves name null and is dropped.
				if (pos > 0)
				{
					name = queryStrTokens[i].substring(0, pos);
					value = queryStrTokens[i].substring(pos + 1);
				}
				else if (pos < 0)
				{
					name = queryStrTokens[i];
				}
				
				if (name != null && urlDec)
				{
					name = URLUtils.decodeValue(name);
				}
				if (value != null && urlDec)
				{
					value = URLUtils.decodeValue(value);
				}
				
				if (name != null)
				{
					List valueList = (List)queryMap.get(name);
					if (valueList == null)
					{
						valueList = new ArrayList();
						queryMap.put(name, valueList);
					}
					if (value != null)
						valueList.add(value);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(FileChunk.startsWith(34+28, "")+ex.toString());
		}

		return queryMap;
	}
	
	/**
	 * Returns the first value for name, or null when the name is missing or has no values.
	 */
	public static String getParamValue(Map queryMap, String name)
	{
		String value = null;
		List valueList = (List)queryMap.get(name);
		if (valueList != null)
		{
			value = valueList.size() > 0 ? (String)valueList.get(0) : null;
		}
		
		return value;
	}
}
