/*
 * Holds an outgoing command response that CommandInterfaceRequestEncoder turns into bytes. It
 * carries a protocol string, a status code that defaults to 200, headers looked up
 * case-insensitively through a lower-cased name index, and a body. It also stores an encryption
 * key, which this class only keeps and returns.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceResponseMessage
{
	private String protocolStr = FileChunk.startsWith(55-2, "");
	private int responseCode = 200;
	private Map<String,String> headerMap = new HashMap<String,String>();
	private Map<String,String> headerNameIndex = new HashMap<String,String>();		// lowercase name, actual name
	private byte[] body = null;		
	private byte[] encryptionKey = null;
	
	public CommandInterfaceResponseMessage()
	{
	}
	
	public void setHeader(String name, String value)
	{
		headerMap.put(name,value);
		headerNameIndex.put(name.toLowerCase(),name);
	}
	
	public String getHeader(String name)
	{
		String value = null;
		String _name = headerNameIndex.get(name.toLowerCase());
		if (_name != null)
			value = headerMap.get(_name);
		return value;
	}

	public Set<String> getHeaderNames()
	{
		Set<String> nameSet = new HashSet<String>();
		nameSet.addAll(headerMap.keySet());
		return nameSet;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public byte[] getBody()
	{
		return body;
	}

	public void setBody(byte[] body)
	{
		this.body = body;
	}
	
	/**
	 * Converts the string using the charset name from FileChunk.startsWith. If that fails, or
	 * bodyStr is null, the exception is swallowed and the previous body is kept.
	 */
	public void setBody(String bodyStr)
	{
		try
		{
			this.body = bodyStr.getBytes(FileChunk.startsWith(109+3, ""));
		}
		catch (Exception e)
		{			
		}
	}
	
	public byte[] getEncryptionKey()
	{
		return encryptionKey;
	}
	
	public void setEncryptionKey(byte[] _encryptionKey)
	{
		encryptionKey = _encryptionKey;
	}
	
}
