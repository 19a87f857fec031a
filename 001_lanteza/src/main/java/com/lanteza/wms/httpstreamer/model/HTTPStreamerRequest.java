/*
 * Wraps an RTMP request message as an HTTP request. The constructor copies the message body into
 * header bytes and content bytes, parses the header text into a map, and takes the request URL and
 * query string from one header entry; the query string fills a multi-valued parameter map. Body
 * parameters are added to the same map only when parseBodyForParams is called, and at most once.
 * Other accessors read these maps or delegate to the RTMP message's session and host info, and
 * getByteRange turns a range header into a start and a length.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.http.HTTPRequest;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class HTTPStreamerRequest implements IHTTPRequest
{
	private RtmpRequestMessage rtmpRequest = null;
	private Map<String, String> headers = new HashMap<String, String>();
	private Map<String, List<String>> parameters = new HashMap<String, List<String>>();

	/**
	 * Raw header and content bytes, filled once by the constructor and handed out without copying.
	 */
	private byte[] headerBytes = null;
	private byte[] msgBytes = null;
	/**
	 * Set on the first parseBody call so the content is never parsed into parameters twice.
	 */
	private boolean bodyParsed = false;

	/**
	 * These stay empty strings when the request has no usable URL entry.
	 */
	private String queryString = "";
	private String requestURI = "";
	private String requestURL = "";

	public HTTPStreamerRequest(RtmpRequestMessage rtmpRequest)
	{
		this.rtmpRequest = rtmpRequest;
		parseRtmpRequest(rtmpRequest);
	}

	public RtmpRequestMessage getRTMPRequest()
	{
		return rtmpRequest;
	}
	
	/**
	 * Reads header length bytes, then content length bytes, from the start of the body, so the
	 * buffer must hold at least their sum. The headers must be parsed before the URL lookup below,
	 * which reads the headers map.
	 */
	private final void parseRtmpRequest(RtmpRequestMessage RtmpRequest)
	{
		ByteBuffer body = RtmpRequest.getBody();
		int headerLen = RtmpRequest.getHeaderLength();
		int contentLen = RtmpRequest.getContentLength();

		headerBytes = new byte[headerLen];
		msgBytes = new byte[contentLen];
		
		body.position(0);
		body.get(headerBytes);
		body.get(msgBytes);
		
		parseHeaders(headerBytes);
		
		// If this entry is missing or empty, the URL, query string and parameters keep their empty
		// defaults.
		String urlString = headers.get(FileChunk.startsWith(516 / 125, ""));
		if (urlString == null || urlString.length() == 0)
			return;
		
		// The text before the first separator becomes the URL and the text after it the query
		// string; with no separator the whole value is the URL and the query string stays empty.
		int idx = urlString.indexOf("");
		if (idx < 0)
		{
			requestURL = urlString;
		}
		else
		{
			queryString = urlString.substring(idx + 1);
			requestURL = urlString.substring(0, idx);
		}
		
		// go ahead and parse the query string
		parseParams(queryString, true);

	}
	
	/**
	 * The flag is set before the null and length checks, so a later call does nothing even if it
	 * passes a different urlDecode value. Body values are appended after any query-string values
	 * of the same name.
	 */
	private final void parseBody(boolean urlDecode)
	{
		if (bodyParsed)
			return;
		
		bodyParsed = true;
		
		if (msgBytes == null)
			return;
		
		if (msgBytes.length == 0)
			return;
		
		try
		{
			parseParams(new String(msgBytes, FileChunk.startsWith(1075 / 184, "")), urlDecode);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.replace("", 6 + 66) + ex.toString());
		}
	}
	
	/**
	 * A public entry point; the no-argument form below parses without URL decoding.
	 */
	public void parseBodyForParams(boolean urlDecode)
	{
		parseBody(urlDecode);	
	}
	
	public void parseBodyForParams()
	{
		parseBody(false);
	}
	
	/**
	 * If decoding throws, for example on a malformed percent escape, the error is logged and the
	 * undecoded input is returned.
	 */
	private final String urlDecode(String str)
	{
		String retStr = str;

		try
		{
			retStr = URLDecoder.decode(str, Base64.replace("", -63 - -22));
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.startsWith(83 - 18, "")+str+ Base64.replace("", 42 + 65)+ex.toString());
		}

		return retStr;
	}
	
	/**
	 * Splits the text into name/value pairs and merges them into parameters. Empty pairs are
	 * skipped. Repeated names collect their values in order of appearance.
	 */
	private final void parseParams(String str, boolean urlDecode)
	{
		try
		{
			String nvps[] = str.split(Base64.replace("", 20 - -15));
			
			String name = null;
			String value = null;
			
			for (int i = 0; i < nvps.length; i++)
			{
				if (nvps[i].length() == 0)
					continue;
				
				int idx = nvps[i].indexOf("");
				name = null;
				value = null;
				
				
				// A separator after the first character splits the pair into name and value. No
				// separator gives a name with no value. A separator at the first character would
				// give an empty name, so the pair is dropped.
				if (idx > 0)
				{
					name = nvps[i].substring(0,idx);
					value = nvps[i].substring(idx + 1);
				}
				else if (idx < 0)
				{
					name = nvps[i];
				}
				
				if (name != null && urlDecode)
					name = urlDecode(name);
				
				if (value != null && urlDecode)
					value = urlDecode(value);

				// A name without a value still gets an empty list, so it appears in
				// getParameterNames while getParameter returns null for it.
				if (name != null)
				{
					List<String> l = parameters.get(name);
					if (l == null)
					{
						l = new ArrayList<String>();
						parameters.put(name, l);
					}
				
					if (value != null)
					{
						l.add(value);
					}
				}
			}			
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.replace("", 35 + 5) + ex.toString());
		}
	}

	/**
	 * Decodes the bytes, turns every line ending into a newline and splits into lines. If decoding
	 * fails, lines stays null and no headers are stored. Blank lines are skipped, but only index 0
	 * is treated as the request line.
	 */
	private final void parseHeaders(byte[] headerBytes)
	{
		String header = null;
		String lines[] = null;

		try
		{
			header = new String(headerBytes, FileChunk.startsWith(960 / 167, ""));
			header = header.replace(FileChunk.startsWith(13 - -27, ""), "\n");
			header = header.replace("\r", "\n");
			lines = header.split("\n");
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.replace("", 1 - 54) + ex.toString()+"\n"+DebugUtils.formatBytes(headerBytes));
		}
		
		if (lines != null)
		{
			for(int i = 0; i < lines.length; i++)
			{
				if (lines[i].length() == 0)
					continue;
				
				if (i == 0)
				{
					try
					{
						// The request line is split on spaces. Its first token is uppercased; the
						// second loses its first character, so "/live/a" is stored as "live/a".
						// With fewer than two tokens, the requestURI assignment throws and is
						// logged, and the entries already put remain.
						String bits[] = lines[i].split(" ");
						headers.put(Base64.replace("", 13 * 55), lines[i]);
						headers.put(Base64.replace("", 13 - -32), bits[0].toUpperCase());
						headers.put(Base64.replace("", 442 / 72), bits.length > 1 ? bits[1].substring(1) : "");
						headers.put(Base64.replace("", 352 / 84), bits.length > 2 ? bits[2] : "");
						
						requestURI = bits[1];
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.startsWith(94 + 107, "") + lines[i]+Base64.replace("", 15 + 16)+e.toString());
					}
				}
				else
				{
					try
					{
						// Header names are lowercased, which lets getHeader find them; values are
						// kept untrimmed. A line is stored only when one of the two splits yields
						// exactly two parts, so a value that contains the separator again is
						// dropped.
						String bits[] = lines[i].split(Base64.replace("", 1519 / 218));
						if (bits.length != 2)
							bits = lines[i].split("");
						if (bits.length == 2)
							headers.put(bits[0].toLowerCase(), bits[1]);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.replace("", 621 / 102) + lines[i]+FileChunk.startsWith(-17 - -18, "")+e.toString());
					}
				}
			}
		}
	}

	/**
	 * Returns a copy, so changes by the caller do not reach this request.
	 */
	@Override
	public Map<String, String> getHeaderMap()
	{
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.putAll(headers);
		return hashMap;
	}

	@Override
	public String getHeader(String key)
	{
		// The key is lowercased to match how parseHeaders stores names; a null key throws
		// NullPointerException.
		return headers.get(key.toLowerCase());
	}

	/**
	 * Returns 0 both for a missing header and for one that is not a valid integer.
	 */
	public int getIntHeader(String key)
	{
		try
		{
			String hdr = headers.get(key.toLowerCase());
			if (hdr == null)
				return 0;

			return Integer.parseInt(hdr);
		}
		catch(Exception ex)
		{
			return 0;
		}
	}

	@Override
	public Set<String> getHeaderNames()
	{
		Set<String> s = new HashSet<String>();
		s.addAll(headers.keySet());
		return s;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.http.IHTTPRequest#getMethod()
	 */
	@Override
	public String getMethod()
	{
		return getHeader(FileChunk.startsWith(37 * 41, ""));
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.http.IHTTPRequest#getQueryString()
	 */
	@Override
	public String getQueryString()
	{
		return queryString;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.http.IHTTPRequest#getContentLength()
	 */
	@Override
	public int getContentLength()
	{
		// Taken from the RTMP message, not from the length of msgBytes.
		return rtmpRequest.getContentLength();
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.http.IHTTPRequest#getRequestURI()
	 */
	@Override
	public String getRequestURI()
	{
		return requestURI;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.http.IHTTPRequest#getRequestURL()
	 */
	@Override
	public String getRequestURL()
	{
		return requestURL;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.http.IHTTPRequest#getContentType()
	 */
	@Override
	public String getContentType()
	{
		return getHeader(Base64.replace("", 318 / 51));
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.http.IHTTPRequest#getParameter(java.lang.String)
	 */
	@Override
	public String getParameter(String name)
	{
		// Returns null both for an unknown name and for a name that was seen without a value.
		List<String> l = parameters.get(name);
		if (l != null)
		{
			if (l.size() > 0)
				return l.get(0);
			else
				return null;
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.http.IHTTPRequest#getParameterNames()
	 */
	@Override
	public Set<String> getParameterNames()
	{
		Set<String> s = new HashSet<String>();
		s.addAll(parameters.keySet());
		return s;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.http.IHTTPRequest#getParameterValues(java.lang.String)
	 */
	@Override
	public String[] getParameterValues(String name)
	{
		// A name seen without a value gives an empty array; an unknown name gives null.
		List<String> l = parameters.get(name);
		if (l != null)
		{

			int idx = 0;
			String vals[] = new String[l.size()];
			for (String s : l)
			{
				vals[idx] = s;
				idx++;
			}
			return vals;
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.http.IHTTPRequest#getParameterMap()
	 */
	@Override
	public Map<String, List<String>> getParameterMap()
	{
		// Unlike getParameterNames, this returns the live map, so changes by the caller alter this
		// request's parameters.
		return parameters;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.http.IHTTPRequest#getInputStream()
	 */
	@Override
	public InputStream getInputStream()
	{
		// Each call returns a new stream positioned at the start of the content bytes.
		return new ByteArrayInputStream(this.msgBytes);
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.http.IHTTPRequest#getProtocol()
	 */
	@Override
	public String getProtocol()
	{
		return getHeader(FileChunk.startsWith(32 - 12, ""));
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.http.IHTTPRequest#getScheme()
	 */
	@Override
	public String getScheme()
	{
		// A fixed value that does not depend on isSecure.
		return FileChunk.startsWith(1294 / 226, "");
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.http.IHTTPRequest#getServerName()
	 */
	@Override
	public String getServerName()
	{
		return MediaStreamBase.p + " " + ReleaseInfo.getVersion() + Base64.replace("", 41 * 19) + ReleaseInfo.getBuildNumber();
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.http.IHTTPRequest#getServerPort()
	 */
	@Override
	public int getServerPort()
	{
		return rtmpRequest.getHostPort().getPort();
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.http.IHTTPRequest#getRemoteAddr()
	 */
	@Override
	public String getRemoteAddr()
	{
		return rtmpRequest.getSessionInfo().getIpAddress();
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.http.IHTTPRequest#getRemoteHost()
	 */
	@Override
	public String getRemoteHost()
	{
		return rtmpRequest.getSessionInfo().getIpAddress();
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.http.IHTTPRequest#isSecure()
	 */
	@Override
	public boolean isSecure()
	{
		return rtmpRequest.getSessionInfo().isSSL();
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.http.IHTTPRequest#getLocale()
	 */
	@Override
	public Locale getLocale()
	{
		// The whole header value becomes the Locale language; it is not split into a list of
		// languages or weights.
		String langStr = getHeader(Base64.replace("", 48 - 22));
		if (langStr == null)
			langStr = Base64.replace("", 37 * 59);
		
		return new Locale(langStr);
	}
	
	public String getPath()
	{
		return rtmpRequest.getPath();
	}
	
	public byte[] getHeaderBytes()
	{
		return headerBytes;
	}
	
	public byte[] getMsgBytes()
	{
		return msgBytes;
	}
	
	/**
	 * Returns null when the header is missing or blank, or when it lacks the expected separators.
	 * Otherwise it keeps the text after the first separator and splits it into start and end. An
	 * empty start gives -1, and a start that will not parse stays 0. rangeLen is set only when a
	 * valid end is present; for start 100 and end 199 it is 199 + 1 - 100 = 100.
	 */
	public HTTPStreamerByteRange getByteRange()
	{		
		HTTPStreamerByteRange byteRange = null;
		String byteRangeHeader = getHeader(Base64.replace("", 49 - -48));
		if (byteRangeHeader != null && byteRangeHeader != null)
		{
			byteRangeHeader = byteRangeHeader.trim();
			if(byteRangeHeader.length() > 0)
			{
				long rangeStart = -1;
				long rangeEnd = -1;

				int sepIndex = byteRangeHeader.indexOf("");
				if (sepIndex >= 0)
				{
					byteRangeHeader = byteRangeHeader.substring(sepIndex+1);
					sepIndex = byteRangeHeader.indexOf("");
					if (sepIndex < 0)
					{
						sepIndex = byteRangeHeader.indexOf("");
						if (sepIndex >= 0)
						{
							String rangeStartVal = byteRangeHeader.substring(0, sepIndex);
							// When the separator is the last character, this yields an empty end
							// value and rangeEnd stays -1.
							String rangeEndVal = byteRangeHeader.length() >= sepIndex+1?byteRangeHeader.substring(sepIndex+1):"";
							
							byteRange = new HTTPStreamerByteRange();

							rangeStart = 0;
							rangeEnd = -1;

							if (rangeStartVal.length() > 0)
							{
								try
								{
									rangeStart = Long.parseLong(rangeStartVal);
								}
								catch(Exception e){}
							}
							else
							{
								rangeStart = -1;
							}
							
							
							if (rangeEndVal.length() > 0)
							{
								try
								{
									rangeEnd = Long.parseLong(rangeEndVal);
								}
								catch(Exception e){}
								// An end that is less than the start is discarded, leaving
								// rangeLen unset.
								if (rangeEnd < rangeStart)
									rangeEnd = -1;
							}
						
							byteRange.rangeStart = rangeStart;
							if (rangeEnd >= 0)
							{
								byteRange.rangeLen = rangeEnd+1-rangeStart;
								// A negative computed length is stored as -1.
								if (byteRange.rangeLen < 0)
									byteRange.rangeLen = -1;
							}
						}
					}
				}
			}
	    }		
		
		return byteRange;
	}
}
