package com.lanteza.wms.http;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;

/**
 * The response that an HTTP provider writes, kept in the server's response message.
 */
public class HTTPResponse implements IHTTPResponse
{
	private RtmpResponseMessage message = null;

	public HTTPResponse(RtmpResponseMessage message)
	{
		this.message = message;
	}

	public void setHeader(String name, String value)
	{
		message.setHeader(name, value);
	}

	public void removeHeader(String name)
	{
		message.removeHeader(name);
	}

	public void setResponseCode(int responseCode)
	{
		message.setResponseCode(responseCode);
	}

	public OutputStream getOutputStream()
	{
		return message.getOutputStream();
	}

	public int getHeaderSize()
	{
		return message.getHeaderSize();
	}
}
