package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.HTTPResponse;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;

// The HTTP streamers' response: can announce a body length without sending the body (HEAD requests).
public class HTTPStreamerResponse extends HTTPResponse
{
	private boolean sendBody = true;

	public HTTPStreamerResponse(RtmpResponseMessage message)
	{
		super(message);
	}

	public void setSendBody(boolean sendBody)
	{
		this.sendBody = sendBody;
	}

	public void setForcedContentLength(int contentLength)
	{
		setHeader("Content-Length", String.valueOf(contentLength));
	}

	public OutputStream getOutputStream()
	{
		if (sendBody)
			return super.getOutputStream();
		return new OutputStream()
		{
			public void write(int b)
			{
			}
		};
	}
}
