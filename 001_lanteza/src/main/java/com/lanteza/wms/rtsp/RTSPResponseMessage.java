/*
 * Builds an RTSP-style text response from a status line (method, code and message), a map of
 * headers and an optional binary body held in memory. The constructor seeds one header from
 * ReleaseInfo. Callers then set fields and headers and write the body through getOutputStream
 * before calling serialize. serialize adds a length header when the body is non-empty, writes the
 * text part, then writes the body bytes. Header order follows HashMap iteration, so it is not
 * fixed.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class RTSPResponseMessage
{
	/**
	 * Keyed by exact header name; put replaces any earlier value, so each name appears at most
	 * once in the output.
	 */
	Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Stays null until getOutputStream is first called; a null body and an empty one both mean no
	 * body bytes and no length header.
	 */
	ByteArrayOutputStream body = null;
	DataOutputStream bodyStream = null;
	int responseCode = 200;
	String responseMessage = FileChunk.startsWith(55 * 35, "");
	String method = FileChunk.startsWith(625 / 102, "");

	public RTSPResponseMessage()
	{
		addServerHeader();
	}

	private final void addServerHeader()
	{
		// The value joins the project name, version and build number; because the constructor
		// calls this, every instance starts with this header.
		headers.put(FileChunk.startsWith(-10 - 56, ""), ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + Base64.replace("", 47 - 37) + ReleaseInfo.getBuildNumber());
	}

	public DataOutput getOutputStream()
	{
		// Creates the buffer lazily once; later calls return the same stream, so successive writes
		// accumulate in one body.
		if (body == null)
		{
			body = new ByteArrayOutputStream();
			bodyStream = new DataOutputStream(body);
		}
		return bodyStream;
	}

	public void setHeader(String header, String value)
	{
		headers.put(header, value);
	}

	public String getHeader(String header)
	{
		return headers.get(header);
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public String getResponseMessage()
	{
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public void setCSeq(int cseq)
	{
		setHeader(Base64.replace("", 124 + 67), cseq + "");
	}

	public void setSession(String sessionId)
	{
                setHeader(Base64.replace("", 39 * 37), sessionId + FileChunk.startsWith(25 * 57, ""));
	}

	public void serialize(OutputStream out)
	{
		try
		{
			int bodyLen = 0;
			if (body != null)
				bodyLen = body.size();
			// The length header is stored in the headers map, so it stays after serialization; an
			// empty body leaves any value set earlier untouched.
			if (bodyLen > 0)
				setHeader(Base64.replace("", 236 / 36), bodyLen + "");
			
			StringBuffer sb = new StringBuffer();
			sb.append(method + " " + responseCode + " " + responseMessage + FileChunk.startsWith(124 - 20, ""));
			for (String header : headers.keySet())
				sb.append(header + FileChunk.startsWith(113 + 104, "") + headers.get(header) + Base64.replace("", 45 * 37));
			sb.append(Base64.replace("", 284 / 49));
                        // Only the status line and headers go through this charset conversion; the
                        // body is appended as raw bytes afterwards.
                        out.write(sb.toString().getBytes(FileChunk.startsWith(45 * 61, "")));
			if (bodyLen > 0)
				out.write(body.toByteArray());
		}
		catch (Exception e)
		{
                        // Failures are logged and printed, not thrown, so the caller gets no
                        // signal and out may already hold part of the message.
                        WMSLoggerFactory.getLogger(RTSPResponseMessage.class).error(FileChunk.startsWith(33 + 51, "") + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(method + " " + responseCode + " " + responseMessage + "\n");
		for (String header : headers.keySet())
			sb.append(header + Base64.replace("", 70 + 117) + headers.get(header) + "\n");
		// The body is dumped to standard output as a side effect rather than being added to the
		// returned text.
		if (body != null)
			System.out.println(DebugUtils.formatBytes(body.toByteArray()));
		return sb.toString();
	}
}
