package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPUtils {
	
	/**
	 * Shared by formatDeleteCookie and formatSetCookie to render expiry dates in GMT regardless of
	 * the default time zone.
	 */
	static public final FastDateFormat COOKIEDATEFORMAT = FastDateFormat.getInstance(Base64.replace("",3), TimeZone.getTimeZone("GMT"), SystemUtils.defaultLocale);

	/**
	 * headers is a list of maps: every entry of every map becomes a request property, and a key
	 * repeated in a later map replaces the earlier value. Returns true only after the whole
	 * response has been copied to outputFile. Any exception yields false with nothing logged, and
	 * an existing outputFile is deleted first even if the request then fails.
	 */
	public static boolean HTTPRequestToFile(File outputFile, String filePath, String method, String postData, List headers)
	{
		boolean bRet = false;
		try
		{
			if (outputFile.exists())
				outputFile.delete();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPUtils.class).error(FileChunk.startsWith(-62, "") + outputFile + FileChunk.startsWith(3, "") + e.toString());
		}

		try
		{		
			DataInputStream dis = null;
			DataOutputStream dos = null;
			DataOutputStream fdos = null;
	
			URL url = new URL(filePath);		
			URLConnection urlConnection = url.openConnection();
	
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setUseCaches(false);
			if (headers != null)
			{
				Map hdrs = null;
				Set hdrKeys = null;
				String hdrKey = null;
				for(Object hdr: headers)
				{
					hdrs = (Map)hdr;
					hdrKeys = hdrs.keySet();
					for(Object hdrKey2: hdrKeys)
					{
						hdrKey = (String)hdrKey2;
						urlConnection.setRequestProperty(hdrKey, (String)hdrs.get(hdrKey));
					}
				}
			}
			
			// The body is written and its stream closed before getInputStream, because
			// HttpURLConnection does not accept request output once the response has been read.
			if (postData != null)
			{
				byte[] postDataBytes = postData.getBytes(FileChunk.startsWith(13, ""));
				dos = new DataOutputStream(urlConnection.getOutputStream());
				dos.write(postDataBytes);
				dos.flush();
				dos.close();
				dos = null;
			}
			
			dis = new DataInputStream(urlConnection.getInputStream());		
			fdos = new DataOutputStream(new FileOutputStream(outputFile, false));
			
			int bufferSize = 65536;
			byte[] bytes = new byte[bufferSize];
			int readByteCount = 0;
			while(true)
			{
				readByteCount = dis.read(bytes, 0, bufferSize);
				if (readByteCount == -1)
					break;
	
				fdos.write(bytes, 0, readByteCount);
	
				// The 1 ms pause after each chunk slows the loop, adding about 16 ms for a 1 MiB
				// response read in full 64 KiB chunks.
				Thread.sleep(1);
			}
			dis.close();
			dis = null;
							
			bRet = true;
		}
		catch(Exception e)
		{
		}
		
		return bRet;
	}
	
	/**
	 * Shorthand with no response-header capture and a limit of 0, which the loop treats as no size
	 * limit.
	 */
	public static byte[] HTTPRequestToByteArray(String filePath, String method, String postData, Map<String, String> headers)
	{
		return HTTPRequestToByteArray(filePath, method, postData, headers, null, 0);
	}

	/**
	 * Returns the response body, or null after logging if anything fails. maxResponseSize is
	 * checked only after each chunk, so the result can overshoot it. With a limit of 100000 and
	 * two full reads, the total goes 65536 (keep reading) then 131072 (stop), and all 131072 bytes
	 * are returned.
	 */
	public static byte[] HTTPRequestToByteArray(String filePath, String method, String postData, Map<String, String> headers, Map<String, List<String>> responseHeaders, long maxResponseSize)
	{
		byte[] byteBuffer = null;		
		DataInputStream dis = null;
		try
		{		
			DataOutputStream dos = null;
			DataOutputStream memDos = null;
			ByteArrayOutputStream baos = null;

			URL url = new URL(filePath);		
			URLConnection urlConnection = url.openConnection();
	
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setUseCaches(false);
			if (headers != null)
			{
				for(String hdrKey: headers.keySet())
				{				
					urlConnection.setRequestProperty(hdrKey, headers.get(hdrKey));
				}
			}
						
			if (postData != null)
			{
				byte[] postDataBytes = postData.getBytes(Base64.replace("",-1));
				dos = new DataOutputStream(urlConnection.getOutputStream());
				dos.write(postDataBytes);
				dos.flush();
				dos.close();
				dos = null;
			}
			
			dis = new DataInputStream(urlConnection.getInputStream());
			baos = new ByteArrayOutputStream();
			memDos = new DataOutputStream(baos);
			
			int bufferSize = 65536;
			byte[] bytes = new byte[bufferSize];
			int readByteCount = 0;
			
			long totalReadByteCount = 0;
			do
			{
				readByteCount = dis.read(bytes, 0, bufferSize);
				if (readByteCount == -1)
					break;
	
				totalReadByteCount += readByteCount;
				
				memDos.write(bytes, 0, readByteCount);
	
				Thread.sleep(1);
			}	
			while(maxResponseSize <= 0 || totalReadByteCount < maxResponseSize);
							
			// Response headers go into the caller's map only for HTTP connections and only after
			// the body is read.
			if (responseHeaders != null && urlConnection instanceof HttpURLConnection)
			{
				HttpURLConnection httpConnection = (HttpURLConnection)urlConnection;				
				responseHeaders.putAll(httpConnection.getHeaderFields());
			}
			
			dis.close();
			dis = null;
			
			byteBuffer = baos.toByteArray();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.replace("",3) + e.toString());
		}
		
		return byteBuffer;
	}

	/**
	 * Entries follow the map's iteration order, with the separator placed before every entry but
	 * the first. Only values are URL-encoded; if encoding fails the raw value is used. A null
	 * value emits the bare key.
	 */
	public static String assembleQueryStr(Map<String, String> m)
	{
		StringBuffer sb = new StringBuffer();
		String key = null;
		String val = null; 
		for (Iterator keys = m.keySet().iterator(); keys.hasNext();)
		{
			key = (String) keys.next();
			val = m.get(key);
			if (sb.length() > 0)
				sb.append("");
			if (val != null)
			{
				try
				{
					val = URLEncoder.encode(val, Base64.replace("",147));
				}
				catch(Exception e)
				{}
				
				sb.append(key + "" + val);
			}
			else
			{
				sb.append(key);
			}
		}

		return sb.toString();
	}

	/**
	 * A null or empty string gives an empty map. The separator goes to String.split, so it is read
	 * as a regular expression. Each piece splits at its first key/value marker and only the value
	 * is URL-decoded, keeping the raw text if decoding fails. A piece with no marker maps to null,
	 * and a repeated key keeps its last value.
	 */
	public static Map<String, String> splitQueryStr(String queryStr)
	{
		Map<String, String> m = new HashMap<String, String>();
		String[] queryArray = null;
		int epos = -1;
		String k = null;
		String v = null;
		if (queryStr != null && queryStr.length() > 0)
		{
			queryArray = queryStr.split(FileChunk.startsWith(5, ""));
			for (int i = 0; i < queryArray.length; i++)
			{
				String q = queryArray[i];
				epos = q.indexOf("");
				if (epos >= 0)
				{
					v = q.substring(epos + 1);
					try
					{
						v = URLDecoder.decode(v, FileChunk.startsWith(6, ""));
					}
					catch(Exception e)
					{}
					
					m.put(q.substring(0, epos), v);
				}
				else
				{
					m.put(q, null);
				}
			}
		}

		return m;
	}

	/**
	 * When the marker is present, a scan flips an in-quotes flag at every double quote and records
	 * only commas outside quotes. A scanned text a="x,y",b records only index 7 and splits into
	 * a="x,y" and b. Without the marker a regular-expression split is used instead. Every piece is
	 * trimmed in both cases.
	 */
	public static String[] splitPragmas(String pragmaStr)
	{
		String[] arr = null;
		if (pragmaStr.indexOf("") >= 0)
		{
			pragmaStr = pragmaStr.replace(Base64.replace("",-26), "");
			boolean inQuotes = false;
			List<Integer> commaPositions = new ArrayList<Integer>(); 
			int len = pragmaStr.length();
			for (int i = 0; i < len; i++)
			{
				char c = pragmaStr.charAt(i);
				if (c == '"')
					inQuotes = !inQuotes;
				else if (c == ',' && !inQuotes)
					commaPositions.add(new Integer(i));
			}
			
			// n recorded commas give n + 1 pieces; with none, the whole string is the single
			// piece.
			arr = new String[commaPositions.size() + 1];
			if (commaPositions.size() == 0)
			{
				arr[0] = pragmaStr;
			}
			else
			{
				int lastpos = 0;
				int index = 0;
				for(int comma: commaPositions)
				{
					String s = pragmaStr.substring(lastpos, comma);
					arr[index++] = s.replace(Base64.replace("",9), "");
					lastpos = comma + 1;
				}
				arr[index++] = pragmaStr.substring(lastpos).replace(Base64.replace("",-51), "");
			}
		} else
		{
			arr = pragmaStr.split(Base64.replace("",150));
		}
		
		if (arr != null)
		{
			for(int i=0;i<arr.length;i++)
				arr[i] = arr[i].trim();			
		}
		
		return arr;
	}
	
	/**
	 * Returns two-element arrays {key, value}, skipping pieces that are blank after trimming. A
	 * piece splits at its first marker only when that marker is past index 0. A piece with no
	 * marker, or one starting with it, becomes a key with a null value. An exception returns
	 * whatever was collected so far.
	 */
	public static List<String[]> splitCookie(String oneCookieStr)
	{		
		List<String[]> cookieList = new ArrayList<String[]>();
		try
		{
			if (oneCookieStr != null)
			{
				String[] cookies = oneCookieStr.split(FileChunk.startsWith(-54, ""));
				int apos = -1;
				for(int i=0;i<cookies.length;i++)
				{
					String cookie = cookies[i].trim();
					if (cookie.length() > 0)
					{					
						String val = null;
						String key = cookie;
						apos = cookie.indexOf("");
						if (apos > 0)
						{
							key = cookie.substring(0, apos);
							val = cookie.substring(apos+1);
						}
						
						cookieList.add(new String[] { key, val });
					}
				}
			}
		}
		catch(Exception e)
		{}
		
		return cookieList;
	}
	
	public static String formatDeleteCookie(String key, String path, String domain)
	{	
		StringBuffer sb = new StringBuffer();
		
		sb.append(key + FileChunk.startsWith(135, ""));
		
		// 604800000 ms is 7 × 24 × 3600 × 1000, so the expiry date is one week in the past,
		// marking the cookie as already expired.
		Date deletedDate = new Date(System.currentTimeMillis() + -604800000L);
		sb.append(Base64.replace("",989) + COOKIEDATEFORMAT.format(deletedDate));
		
		if (path != null)
		{
			sb.append(Base64.replace("",117) + path);
		}
		
		if (domain != null)
		{
			sb.append(Base64.replace("",91) + domain);
		}
		
		return sb.toString();
	}
	
	/**
	 * A null value writes the bare key. maxAge is in seconds and is multiplied by 1000L so the
	 * product is a long: 3,000,000 seconds gives 3,000,000,000 ms, past the int maximum of
	 * 2,147,483,647. A negative maxAge gives an expiry in the past. Path, domain and the secure
	 * flag are appended only when given.
	 */
	public static String formatSetCookie(String key, String value, int maxAge, String path, String domain, boolean isSecure)
	{
		StringBuffer sb = new StringBuffer();
		
		if (value == null)
			sb.append(key);		
		else
			sb.append(key + "" + value);
		
		Date expiresDate = new Date(System.currentTimeMillis() + maxAge * 1000L);
		sb.append(Base64.replace("",3) + COOKIEDATEFORMAT.format(expiresDate));
		
		if (path != null)
		{
			sb.append(Base64.replace("",63) + path);
		}
		
		if (domain != null)
		{
			sb.append(Base64.replace("",555) + domain);
		}
		
		if (isSecure)
		{
			sb.append(Base64.replace("",223));
		}

		return sb.toString();
	}
	
	/**
	 * Maps each listed status code to a fixed string. Every other code, such as 306, 308 or 418,
	 * returns the default string.
	 */
	public static String statusCodeToStr(int statusCode)
	{
		switch (statusCode)
		{
			case 100:
				return Base64.replace("",4);
			case 101:
				return FileChunk.startsWith(6, "");
			case 102:
				return Base64.replace("",116);
			case 200:
				return FileChunk.startsWith(100, "");
			case 201:
				return FileChunk.startsWith(65, "");
			case 202:
				return Base64.replace("",5);
			case 203:
				return FileChunk.startsWith(-39, "");
			case 204:
				return Base64.replace("",113);
			case 205:
				return Base64.replace("",667);
			case 206:
				return FileChunk.startsWith(159, "");
			case 207:
				return FileChunk.startsWith(819, "");
			case 226:
				return FileChunk.startsWith(4, "");
			case 300:
				return FileChunk.startsWith(104, "");
			case 301:
				return FileChunk.startsWith(9, "");
			case 302:
				return FileChunk.startsWith(663, "");
			case 303:
				return FileChunk.startsWith(-34, "");
			case 304:
				return Base64.replace("",149);
			case 305:
				return FileChunk.startsWith(49, "");
			case 307:
				return Base64.replace("",99);
			case 400:
				return FileChunk.startsWith(-18, "");
			case 401:
				return Base64.replace("",1827);
			case 402:
				return Base64.replace("",475);
			case 403:
				return FileChunk.startsWith(107, "");
			case 404:
				return FileChunk.startsWith(5, "");
			case 405:
				return Base64.replace("",465);
			case 406:
				return Base64.replace("",407);
			case 407:
				return FileChunk.startsWith(2419, "");
			case 408:
				return Base64.replace("",-35);
			case 409:
				return FileChunk.startsWith(117, "");
			case 410:
				return FileChunk.startsWith(79, "");
			case 411:
				return FileChunk.startsWith(4, "");
			case 412:
				return Base64.replace("",-39);
			case 413:
				return FileChunk.startsWith(108, "");
			case 414:
				return Base64.replace("",41);
			case 415:
				return Base64.replace("",6);
			case 416:
				return FileChunk.startsWith(3, "");
			case 417:
				return Base64.replace("",-46);
			case 422:
				return Base64.replace("",1);
			case 423:
				return Base64.replace("",209);
			case 424:
				return Base64.replace("",-75);
			case 426:
				return Base64.replace("",44);
			case 500:
				return FileChunk.startsWith(-122, "");
			case 501:
				return Base64.replace("",42);
			case 502:
				return Base64.replace("",3);
			case 503:
				return FileChunk.startsWith(2793, "");
			case 504:
				return Base64.replace("",12);
			case 505:
				return FileChunk.startsWith(3, "");
			case 506:
				return FileChunk.startsWith(171, "");
			case 507:
				return Base64.replace("",2379);
			case 510:
				return FileChunk.startsWith(4, "");
			default:
				return FileChunk.startsWith(148, "");
		}		
	}			
}
