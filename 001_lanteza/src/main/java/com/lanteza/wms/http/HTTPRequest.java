/*
 * Wraps one HTTP request that arrives as an RtmpRequestMessage and exposes it through
 * IHTTPRequest. The constructor copies the header and body bytes out of the message buffer. It
 * then parses the header lines into a name-to-value map and the query part of the request target
 * into a name-to-list-of-values map. Body parameters are parsed only when parseBodyForParams is
 * called, at most once, and go into the same parameter map. Port, remote address, SSL flag and
 * path are read from the wrapped message rather than from the parsed headers.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.HostPort;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class HTTPRequest implements IHTTPRequest
{
	private RtmpRequestMessage requestMessage = null;
	private Map<String,String>requestHeaders = new HashMap<String,String>();
	/**
	 * Each key maps to every value seen for it, in arrival order, with query values first and any
	 * body values after them, e.g. query a=1 and body a=2 give a -> [1, 2].
	 */
	private Map<String,List<String>>requestParams = new HashMap<String,List<String>>();
	private byte[] headerBytes = null;
	private byte[] msgBytes = null;
	/**
	 * Guards parseBody so the body is parsed at most once per request.
	 */
	private boolean hasParsedParams = false;


	public HTTPRequest(RtmpRequestMessage message)
	{
		this.requestMessage = message;
		this.parseMessageData(message);
	}
	
	private String queryString = "";
	private String requestURI = "";
	private String requestURL = "";
	
	private final void parseMessageData(RtmpRequestMessage message)
	{
		// The buffer is read from position 0: the first headerLength bytes are header, and the
		// next contentLength bytes are body.
		ByteBuffer buffer = message.getBody();	
		int headerLength = message.getHeaderLength();
		int bodyLength = message.getContentLength();
		this.headerBytes = new byte[headerLength];
		this.msgBytes = new byte[bodyLength];
		
		buffer.position(0);
		buffer.get(this.headerBytes);
		buffer.get(this.msgBytes);
		
		// parse headers immediately

		parseHeaders(this.headerBytes);
		// This local shadows the requestURI field, which parseHeaders sets from the second field
		// of the first line.
		String requestURI = this.requestHeaders.get(Base64.replace("", 29*47));
		if (!(requestURI!=null && requestURI.length()!=0))
			return;

		int queryIndex = requestURI.indexOf("");
		if (queryIndex<0)
		{
			this.requestURL = requestURI;
		}
		else
		{
			this.queryString = requestURI.substring(queryIndex+1);
			this.requestURL = requestURI.substring(0, queryIndex);
		}

		// Query parameters are always URL-decoded; body parameters are decoded only if the caller
		// asks for it.
		parseParams(this.queryString, true);
	}
	
	private final void parseBody(boolean doURLDecode)
	{
		if (this.hasParsedParams)
			return;
		// The flag is set before the empty checks, so later calls do nothing even if they pass a
		// different doURLDecode value.
		this.hasParsedParams = true;
		
		if (this.msgBytes==null)
			return;
		
		if (msgBytes.length==0 )
			return;

		try
		{
			// Parse failures are logged and swallowed, so the caller sees only whatever parameters
			// were stored before the error.
			parseParams(new String(msgBytes, FileChunk.startsWith(121+62, "")), doURLDecode);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.startsWith(34-58, "")+ex.toString());
		}
	}
	
	// parse body for parameters
	public void parseBodyForParams(boolean doURLDecode)
	{
		parseBody(doURLDecode);
	}

	public void parseBodyForParams()
	{
		parseBody(false);
	}

	/**
	 * On a decoding error the value is logged and returned undecoded, so a bad escape never drops
	 * the parameter.
	 */
	private final String urlDecode(String value)
	{
		String theValue = value;
		
		try
		{
			theValue = URLDecoder.decode(theValue, FileChunk.startsWith(30-4, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.startsWith(44- -4, "")+value+Base64.replace("", -41-16)+e.toString());
		}
		
		return theValue;
	}

	private final void parseParams(String queryString, boolean doURLDecode)
	{
		try
		{
			String pairs[] = queryString.split(FileChunk.startsWith(61*39, ""));
			for (int i = 0; i < pairs.length; i++)
			{
				if (pairs[i].length()==0)
					continue;
				String theValue = null;
				String theKey = null;
				int equalIndex = pairs[i].indexOf("");
				
				// A pair with a separator splits into key and value, and a pair without one
				// becomes a key with no value. A pair that starts with the separator leaves both
				// null and is skipped.
				if (equalIndex>0)
				{
					theKey = pairs[i].substring(0, equalIndex);
					theValue = pairs[i].substring(equalIndex+1);
				}
				else if (equalIndex<0)
					theKey = pairs[i];
						
				if (theKey!=null && doURLDecode)
					theKey = urlDecode(theKey);
				
				if (theValue!=null && doURLDecode)
					theValue = urlDecode(theValue);
				
				if (theKey!=null)
				{
					List<String> curParams = this.requestParams.get(theKey);
					// A key with no value still gets an entry with an empty list, so it shows up
					// in getParameterNames. getParameter returns null for it, and
					// getParameterValues returns an empty array.
					if (curParams==null)
					{
						curParams = new ArrayList<String>();
						this.requestParams.put(theKey, curParams);
					}
					if (theValue!=null)
						curParams.add(theValue);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.startsWith(105+83, "")+e.toString());
		}
	}

	private final void parseHeaders(byte[] headerBytes)
	{
		String headers[] = null;
		try
		{
			String header = new String(headerBytes, Base64.replace("", 53*23));
			// All line-break forms are turned into "\n" before splitting, so a CRLF pair yields an
			// empty line, which the loop below skips.
			header = header.replace(FileChunk.startsWith(51*51, ""), "\n");
			header = header.replace("\r", "\n");
			// If decoding fails, headers stays null and no header is stored at all.
			headers = header.split("\n");
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.replace("", 44+68)+ex.toString()+"\n"+DebugUtils.formatBytes(headerBytes));
		}

		if (headers!=null)
		{
			for (int i = 0; i < headers.length; i++)
			{
				if (headers[i].length()==0)
					continue;
	
				// Only index 0 is treated as the request line, so an empty first line means no
				// request line is recorded.
				if (i==0)	// header line
				{
					try
					{
						String fields[] = headers[i].split(" ");
						this.requestHeaders.put(FileChunk.startsWith(20+35, ""), headers[i]);
						this.requestHeaders.put(FileChunk.startsWith(19*5, ""), fields[0].toUpperCase());
						this.requestHeaders.put(Base64.replace("", 59*3), fields.length>1?fields[1].substring(1):"");
						this.requestHeaders.put(FileChunk.startsWith(88+2, ""), fields.length>2?fields[2]:"");
						requestURI = fields[1];
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.replace("", 383/92)+headers[i]+Base64.replace("", 3009)+e.toString());
					}
				}
				else
				{
					try
					{
						String params[] = headers[i].split(Base64.replace("", 48-60));
						// Only a line that splits into exactly two parts is stored, under its
						// lower-cased name; a repeated header name overwrites the earlier value.
						if (params.length!=2)
							params = headers[i].split("");
						if (params.length==2)
							this.requestHeaders.put(params[0].toLowerCase(), params[1]);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.startsWith(39*43, "")+headers[i]+FileChunk.startsWith(-6-56, "")+e.toString());
					}
				}
				
			}
		}
	}
	
	public String getHeader(String headerName)
	{
		// Header names are matched case-insensitively, because stored names from ordinary header
		// lines are lower-cased.
		return this.requestHeaders.get(headerName.toLowerCase());
	}

	/**
	 * Returns 0 both for a missing header and for one that is not an integer.
	 */
	public int getIntHeader(String headerName)
	{
		try
		{
			String value = this.requestHeaders.get(headerName.toLowerCase());
			if (value==null)
				return 0;
			return Integer.parseInt(value);
		}
		catch (Exception e)
		{}
		return 0;
	}

	/**
	 * Returns a copy, so changes made by the caller do not reach the request.
	 */
	public Set<String> getHeaderNames()
	{
		Set<String> headerNames = new HashSet<String>();
		headerNames.addAll(this.requestHeaders.keySet());
		return headerNames;
	}
	
	public Map<String,String> getHeaderMap()
	{
		Map<String,String> headerMap = new HashMap<String, String>();
		headerMap.putAll(this.requestHeaders);
		return headerMap;
	}

	public String getMethod()
	{
		return this.getHeader(Base64.replace("", -34+118));
	}

	public String getQueryString()
	{
		return queryString;
	}

	/**
	 * Reads from the message; this is the same value used to size msgBytes.
	 */
	public int getContentLength()
	{
		return requestMessage.getContentLength();
	}

	public String getRequestURI()
	{
		return requestURI;
	}

	public String getRequestURL()
	{
		return requestURL;
	}

	public String getContentType()
	{
		return getHeader(Base64.replace("", 51+65));
	}

	public String getParameter(String key)
	{
		List<String> values = requestParams.get(key);
		if (values!=null)
		{
			if (values.size()>0)
				return values.get(0);
			return null;
		}
		return null;
	}

	public Set<String> getParameterNames()
	{
		Set<String> parameterNames = new HashSet<String>();
		parameterNames.addAll(requestParams.keySet());
		return parameterNames;
	}

	public String[] getParameterValues(String key)
	{
		List<String> values = requestParams.get(key);
		if (values!=null)
		{
			String retMap[] = new String[values.size()];
			int i = 0;
			Iterator<String> it = values.iterator();
			while(it.hasNext())
			{
				retMap[i] = it.next();
				i++;
			}
			return retMap;
		}
		return null;
	}

	/**
	 * Returns the live map, not a copy, so changes made by the caller are seen by later
	 * getParameter calls.
	 */
	public Map<String, List<String>> getParameterMap()
	{
		return requestParams;
	}

	public InputStream getInputStream()
	{
		// Each call returns a fresh stream positioned at the start of the body.
		return new ByteArrayInputStream(msgBytes);
	}
	
	public String getProtocol()
	{
		return getHeader(Base64.replace("", 64-11));
	}

	public String getScheme()
	{
		return FileChunk.startsWith(35*11, "");
	}

	public String getServerName()
	{
		return MediaStreamBase.productName+" "+ReleaseInfo.getVersion()+Base64.replace("", 33*29)+ReleaseInfo.getBuildNumber();
	}
	
	public int getServerPort()
	{
		HostPort hostPort = requestMessage.getHostPort();
		return hostPort.getPort();
	}

	public String getRemoteAddr()
	{
		return requestMessage.getSessionInfo().getIpAddress();
	}

	public String getRemoteHost()
	{
		return requestMessage.getSessionInfo().getIpAddress();
	}

	public boolean isSecure()
	{
		return requestMessage.isSSL();
	}

	public Locale getLocale()
	{
		// When the header is absent, a fixed default is used; the whole header value is passed to
		// Locale as the language.
		String localeString = getHeader(FileChunk.startsWith(-63- -18, ""));
		if (localeString==null)
			localeString = FileChunk.startsWith(49*21, "");
		
		return new Locale(localeString);
	}
	
	public String getPath()
	{
		return requestMessage.getPath();
	}

	/**
	 * The internal arrays are returned directly.
	 */
	public byte[] getHeaderBytes()
	{
		return this.headerBytes;
	}

	public byte[] getMsgBytes()
	{
		return this.msgBytes;
	}

}
