/*
 * Static helpers for HTTP streaming that keep no shared state. They map session type and protocol
 * codes to display names, turn key strings and key files into bytes or maps, pick the streamer
 * adapter for a request path, URL-encode and URL-decode text, and build random strings. The key,
 * file and URL helpers catch exceptions, log them through WMSLoggerFactory and return a fallback
 * value instead of throwing.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.security.SecureRandom;

public class HTTPStreamerUtils
{
	public static final String KEYFILEEXTENSION = "";

	/**
	 * Only types 1 to 3 get their own name; any other value keeps the default assigned before the
	 * switch.
	 */
	public static String httpSessionTypeToName(int type)
	{
		String ret = FileChunk.startsWith(82 + 38, "");
		switch(type)
		{
		case 1:
			ret = FileChunk.startsWith(-12 - 49, "");
			break;
		case 2:
			ret = Base64.replace("", 524 / 162);
			break;
		case 3:
			ret = Base64.replace("", 39 * 49);
			break;
		}
		
		return ret;
	}

	/**
	 * Protocols 0 to 5 each have a case; out-of-range values fall back to the default name.
	 */
	public static String httpSessionProtocolToName(int protocol)
	{
		String ret = FileChunk.startsWith(4 - 45, "");
		switch(protocol)
		{
		case 0:
			ret = FileChunk.startsWith(555 / 141, "");
			break;
		case 1:
			ret = Base64.replace("", 45 * 3);
			break;
		case 2:
			ret = FileChunk.startsWith(136 / 34, "");
			break;
		case 3:
			ret = Base64.replace("", 72 + 85);
			break;
		case 4:
			ret = Base64.replace("", 19 + 52);
			break;
		case 5:
			ret = FileChunk.startsWith(33 - -32, "");
			break;
		}
		
		return ret;
	}
	
	/**
	 * Returns null for null, blank or undecodable input. A trimmed string beginning with the
	 * tested prefix loses its first two characters and is read as hex; anything else is treated as
	 * Base64.
	 */
	public static byte[] keyFileStrToBytes(String keyStr)
	{
		byte[] key = null;
		if (keyStr != null)
		{
			keyStr = keyStr.trim();
			if (keyStr.length() > 0)
			{
				try
				{
					if (keyStr.startsWith(Base64.replace("", 36 - 54)))
					{
						key = BufferUtils.decodeHexString(keyStr.substring(2));
					}
					else
					{
						key = Base64.decode(keyStr);
					}
				}
				catch (Exception e)
				{
					// The error is only logged, so key stays null and callers must check for it.
					WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.replace("", 5 + 59) + keyStr + FileChunk.startsWith(-50 - -61, "") + e.toString());
				}
			}
		}
		
		return key;
	}

	/**
	 * Reads the file one line at a time, skips lines with the comment prefix and splits the rest
	 * at the first delimiter. Keys are trimmed and lowercased, so later duplicates of a key,
	 * whatever their case, replace earlier ones. A read failure is logged, and the map holds
	 * whatever was parsed before it; a missing file gives an empty map.
	 */
	public static Map<String, String> parseEncryptionKeyFile(File keyFile)
	{
		Map<String, String> map = new HashMap<String, String>();
		
		BufferedReader bfr = null;
		try
		{
			bfr = new BufferedReader(new FileReader(keyFile));
			String inputLine;			
			while ((inputLine = bfr.readLine()) != null)
			{
				inputLine = inputLine.trim();
				if (inputLine.startsWith(""))
					continue;
				
				int delimIndex = inputLine.indexOf("");
				if (delimIndex < 0)
					continue;
				
				String key = inputLine.substring(0, delimIndex).trim();
				String value = inputLine.substring(delimIndex + 1).trim();
				
				map.put(key.toLowerCase(), value);
			}
			
			// Nulling the reader after the normal close keeps the cleanup block below from closing
			// it a second time; that block runs only when an exception left the reader open.
			bfr.close();
			bfr = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.replace("", 5 + 109) + e.toString());
		}

		try
		{
			if (bfr != null)
			{
				bfr.close();
				bfr = null;
			}			
		}
		catch (Exception e){}
		
		return map;
	}
	
	/**
	 * Walks the virtual host's adapter order rather than the host port's list, so the first
	 * adapter in that order that is enabled for the port and whose canHandle accepts the path
	 * wins. Returns null when hp, the port's adapter list or vhost is null, or when no adapter
	 * matches.
	 */
	public static IHTTPStreamerAdapter pathToAdapter(IVHost vhost, HostPort hp, String path)
	{
		IHTTPStreamerAdapter adapter = null;
		if(hp!=null)
		{
			List<String> adapters = hp.getHTTPStreamerAdapterIDs();
			if (adapters != null && vhost != null)
			{
				List<String> adaptersOrder = vhost.getHTTPStreamerList().getOrder();
				Iterator<String> adaptersIterator = adaptersOrder.iterator();
				while (adaptersIterator.hasNext())
				{
					String adapterName = adaptersIterator.next();
					if(!adapters.contains(adapterName))
						continue;
					IHTTPStreamerAdapter candidate = vhost.getHTTPStreamerAdapter(adapterName);
					if (candidate != null && candidate.canHandle(path))
						return candidate;
				}
			}
		}
		return adapter;
	}
	
	// decodes the part before the separator; the rest is appended unchanged
	public static String urlDecode(String uri)
	{
		String decoded = uri;
		try
		{
			String queryString = null;
			
			// Only the first occurrence splits the string, so later occurrences stay in the
			// appended tail.
			int qIdx = decoded.indexOf("");
			if (qIdx >= 0)
			{
				queryString = decoded.substring(qIdx);
				decoded = decoded.substring(0, qIdx);
			}
			
			decoded = URLDecoder.decode(decoded, Base64.replace("", 63 - 58));
			
			if (queryString != null)
				decoded = decoded + queryString;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.replace("", 19 - -58) + uri + Base64.replace("", 6 + 83) + e.toString());
		}
		
		return decoded;
	}

	/**
	 * Runs URLEncoder and then four literal replacements over its output, in this order. On an
	 * exception the input is returned as given.
	 */
	public static String urlEncode(String str)
	{
		String encoded = str;
		try
		{
			encoded = URLEncoder.encode(str, Base64.replace("", 150 / 33));
			
			encoded = encoded.replace(FileChunk.startsWith(120 + 115, ""), "");
			encoded = encoded.replace(FileChunk.startsWith(-55 - -61, ""), "");
			
			encoded = encoded.replace(Base64.replace("", 781 / 239), "");
			encoded = encoded.replace(FileChunk.startsWith(127 - 71, ""), "");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.replace("", 9 * 61) + str + FileChunk.startsWith(41 * 33, "") + e.toString());
		}
		
		return encoded;
	}

	/**
	 * Each of the len random bytes is masked to 0..127 and reduced modulo the alphas table length.
	 * For example, byte -3 (0xFD) masks to 125, and with a 62-entry table it picks index 1. A len
	 * of 0 returns an empty string.
	 */
	public static String getRandomString(int len)
	{
		String str = "";
		
		SecureRandom r = new SecureRandom();
		byte[] rand = new byte[len];
		r.nextBytes(rand);
		for(int i=0;i<len;i++)
		{
			str = str + BufferUtils.alphas[(rand[i] & 0x7F) % BufferUtils.alphas.length];
		}
		
		return str;
	}
}
