/*
 * Holds one command request: method, path, protocol string, content length, headers, body and the
 * MINA session it arrived on. Headers and query parameters are each kept in a map under their
 * original name, plus an index from the lower-cased name to that original, so lookups ignore case.
 * The query maps are filled only when decodeMessage is called after setPath. The name getters
 * return fresh copies, while getHeaderMap returns the live map.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.HTTPUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

public class CommandInterfaceRequestMessage
{
	private String path = "";
	private String method = "";
	private String protocolStr = FileChunk.startsWith(55-6, "");
	private int contentLength = 0;
	private Map<String,String> headerMap = new HashMap<String,String>();
	private Map<String,String> headerNameIndex = new HashMap<String,String>();		// lowercase name, actual name
	private Map<String,String> queryParams = new HashMap<String,String>();
	private Map<String,String> queryNameIndex = new HashMap<String,String>();		// lowercase name, actual name
	private byte[] body = null;
	private IoSession ioSession = null;
	
	public CommandInterfaceRequestMessage()
	{
	}
	
	/**
	 * Parses everything after the first '?' in path with HTTPUtils.splitQueryStr. A path without
	 * '?', or a null result, leaves the maps untouched. Any exception is swallowed, so a failed
	 * parse looks like a request with no query parameters. Path itself keeps its query part, and
	 * calling this again only overwrites the same entries.
	 */
	public void decodeMessage()
	{
		try
		{
			if (path != null)
			{
				int qmarkLoc = path.indexOf("?");
				if (qmarkLoc >= 0)
				{
					String queryStr = path.substring(qmarkLoc+1);
					Map queryMap = HTTPUtils.splitQueryStr(queryStr);
					if (queryMap != null)
					{
						Iterator iterator = queryMap.keySet().iterator();
						while(iterator.hasNext())
						{
							String name = (String)iterator.next();
							String value = (String)queryMap.get(name);
							
							queryParams.put(name, value);
							queryNameIndex.put(name.toLowerCase(), name);
						}
					}					
				}
			}
			
		}
		catch (Exception e)
		{			
		}
	}
	
	public void setHeader(String name, String value)
	{
		headerMap.put(name,value);
		// Names differing only in case are stored twice. For example, setHeader("Host","a") then
		// setHeader("HOST","b") makes getHeader("host") return "b" while getHeaderNames lists
		// both.
		headerNameIndex.put(name.toLowerCase(),name);
	}
	
	public String getHeader(String name)
	{
		String value = null;
		// Lower-casing the argument lets getHeader("CONTENT-TYPE") find a header that was set as
		// "Content-Type".
		String _name = headerNameIndex.get(name.toLowerCase());
		if (_name != null)
			value = headerMap.get(_name);
		return value;
	}
	
	public String getQueryParam(String name)
	{
		String value = null;
		String _name = queryNameIndex.get(name.toLowerCase());
		if (_name != null)
			value = queryParams.get(_name);
		return value;
	}
	
	public Set<String> getQueryNames()
	{
		// A copy, so callers can change the returned set without touching the stored parameters.
		Set<String> nameSet = new HashSet<String>();
		nameSet.addAll(queryParams.keySet());
		return nameSet;
	}

	public Set<String> getHeaderNames()
	{
		Set<String> nameSet = new HashSet<String>();
		nameSet.addAll(headerMap.keySet());
		return nameSet;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}

	/**
	 * Returns the live map; entries put into it directly skip headerNameIndex, so getHeader will
	 * not find them.
	 */
	public Map<String, String> getHeaderMap()
	{
		return headerMap;
	}

	public byte[] getBody()
	{
		return body;
	}

	public void setBody(byte[] body)
	{
		this.body = body;
	}

	public IoSession getIoSession()
	{
		return ioSession;
	}

	public void setIoSession(IoSession _ioSession)
	{
		ioSession = _ioSession;
	}
	
	
}
