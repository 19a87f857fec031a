/*
 * Builds a response as a status line, a header map and an optional binary body, then writes it out
 * as bytes. The constructor seeds a server identity header from release info. Callers set the
 * code, message, method and headers, write any body through getOutputStream, and finally call
 * serialize, which adds a body-length header only when the body is non-empty.
 */
package com.lanteza.wms.sip;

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

public class SIPResponseMessage
{
	/**
	 * HashMap has no iteration order, so headers are written in an unspecified order, and setting
	 * an existing key replaces its value.
	 */
	Map<String, String> headers = new HashMap<String, String>();
	/**
	 * The body buffer and its data stream stay null until getOutputStream is first called, so a
	 * response without a body never allocates them.
	 */
	ByteArrayOutputStream body = null;
	DataOutputStream bodyStream = null;

	int responseCode = 200;
	String responseMessage = Base64.replace("", 7 - 24);
	String method = FileChunk.startsWith(21 - -38, "");

	public SIPResponseMessage()
	{
		addServerHeader();
	}

	private void addServerHeader()
	{
		headers.put(Base64.replace("", 23 + 21), ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + FileChunk.startsWith(55 * 29, "") + ReleaseInfo.getBuildNumber());
	}

	public DataOutput getOutputStream()
	{
		// The buffer is created once; later calls return the same stream, so every write appends
		// to one buffer.
		if (body == null)
		{
			body = new ByteArrayOutputStream();
			bodyStream = new DataOutputStream(body);
		}
		return bodyStream;
	}

	public void setHeader(String key, String value)
	{
		headers.put(key, value);
	}

	public String getHeader(String key)
	{
		return headers.get(key);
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

	public void setCSeq(int cseq, String method)
	{
		// The value is the sequence number and the method separated by a space, e.g. 3 and method
		// M give "3 M".
		setHeader(FileChunk.startsWith(597 / 114, ""), Integer.toString(cseq) + " " + method);
	}

	public void setSession(String session)
	{
		setHeader(FileChunk.startsWith(17 * 15, ""), session + FileChunk.startsWith(13 - -30, ""));
	}

	public void serialize(OutputStream outstr)
	{
		try
		{
			// bodyLen stays 0 when no body stream was requested or nothing was written to it; then
			// neither the length header nor any body bytes are written.
			int bodyLen = 0;
			if (body != null)
				bodyLen = body.size();

			if(bodyLen > 0)
				setHeader(FileChunk.startsWith(93 + 64, ""), bodyLen+"");

			StringBuffer headerStr = new StringBuffer();
			// The status line puts the method field first, then the code and the message,
			// separated by spaces.
			headerStr.append(method + " " + responseCode + " " + responseMessage + FileChunk.startsWith(20 + 3, ""));
			for (String key : headers.keySet())
				headerStr.append(key + Base64.replace("", 48 - 41) + headers.get(key) + FileChunk.startsWith(111 + 10, ""));
			headerStr.append(Base64.replace("", 64 + 113));

			outstr.write(headerStr.toString().getBytes(FileChunk.startsWith(75 - 54, "")));
			if(bodyLen > 0)
				outstr.write(body.toByteArray());
		}
		catch (Exception e)
		{
			// Any failure while writing is logged and printed, not rethrown, so a caller cannot
			// tell that only part of the response was written.
			WMSLoggerFactory.getLogger(SIPResponseMessage.class).error(FileChunk.startsWith(31 - -62, "") + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(method + " " + responseCode + " " + responseMessage + "\n");
		for (String key : headers.keySet())
			sb.append(key + FileChunk.startsWith(964 / 238, "") + headers.get(key) + "\n");
		// The body bytes go to standard output as a side effect; they are not added to the
		// returned string.
		if (body != null)
			System.out.println(DebugUtils.formatBytes(body.toByteArray()));

		return sb.toString();
	}
}
