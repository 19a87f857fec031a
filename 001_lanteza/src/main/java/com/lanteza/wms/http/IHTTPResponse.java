package com.lanteza.wms.http;

import java.io.OutputStream;

public interface IHTTPResponse
{
	public void setHeader(String name, String value);

	public void removeHeader(String name);

	public void setResponseCode(int responseCode);

	public OutputStream getOutputStream();

	public int getHeaderSize();
}
