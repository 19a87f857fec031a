/*
 * Collects one response as handlers build it: status code and protocol string, headers in the
 * order they were set, and a body that handlers fill through getOutputStream. RtmpResponseEncoder
 * later reads these back to write the bytes. The message also carries per-response flags (client
 * id, close, immediate idle) and listeners that are told when writing starts and stops.
 */
package com.lanteza.wms.server;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

/**
 * The answer to one request: raw bytes for RTMP, an HTTP response (status, headers, body) for the tunnelled and HTTP protocols.
 */
public class RtmpResponseMessage
{
	private String vhostName = null;
	private String protocolStr = "HTTP/1.1";
	private int responseCode = 200;
	private boolean responseCodeSet = false;
	/**
	 * LinkedHashMap keeps insertion order, so headers go out in the order they were set; setting
	 * an existing name replaces the value but keeps its first position, and names are
	 * case-sensitive.
	 */
	private Map<String, String> headers = new LinkedHashMap<String, String>();
	private RtmpResponseOutputStream body = new RtmpResponseOutputStream();
	private int clientId = -1;
	private boolean didClose = false;
	private boolean immediateIdle = false;
	private List<IResponseListener> listeners = new ArrayList<IResponseListener>();

	public RtmpResponseMessage(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public OutputStream getOutputStream()
	{
		return body;
	}

	public int getContentLength()
	{
		// Gives the same value as getBodyLength: the bytes written to the body so far.
		return body.size();
	}

	public int getBodyLength()
	{
		return body.size();
	}

	public ByteBuffer getBody()
	{
		// toByteArray copies the body, so bytes written after this call do not show in the
		// returned buffer.
		return ByteBuffer.wrap(body.toByteArray());
	}

	public List<ByteBuffer> getBodyList()
	{
		List<ByteBuffer> list = new ArrayList<ByteBuffer>();
		// An empty body gives an empty list, not a list holding an empty buffer.
		if (body.size() > 0)
			list.add(getBody());
		return list;
	}

	public void clearBody()
	{
		// The stream's reset also clears its encryption mark, so a new body starts unencrypted
		// from byte 0.
		body.reset();
	}

	public void setHeader(String name, String value)
	{
		headers.put(name, value);
	}

	public void removeHeader(String name)
	{
		headers.remove(name);
	}

	public String getHeader(String name)
	{
		return headers.get(name);
	}

	public Set<String> getHeaderNames()
	{
		return headers.keySet();
	}

	public int getHeaderSize()
	{
		// Passing no buffer only measures; the count includes the Content-Length line that is
		// added when no header of that name exists.
		return RtmpResponseEncoder.outputHeader(this, null);
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
		// The flag lets isResponseValid count an explicit 200 as a response even though 200 is
		// also the default.
		responseCodeSet = true;
	}

	/**
	 * True when something was set or written, so there is a response to send.
	 */
	public boolean isResponseValid()
	{
		// A new message with no code, header or body bytes gives false; setting only
		// setResponseCode(200) gives true.
		return responseCodeSet || headers.size() > 0 || body.size() > 0;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		// A null or empty value is ignored and the current protocol string, HTTP/1.1 by default,
		// stays.
		if (protocolStr != null && protocolStr.length() > 0)
			this.protocolStr = protocolStr;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public boolean isDidClose()
	{
		return didClose;
	}

	public void setDidClose(boolean didClose)
	{
		this.didClose = didClose;
	}

	public boolean isImmediateIdle()
	{
		return immediateIdle;
	}

	public void setImmediateIdle(boolean immediateIdle)
	{
		this.immediateIdle = immediateIdle;
	}

	public void addResponseListener(IResponseListener listener)
	{
		// Null and already registered listeners are skipped, so each listener is notified at most
		// once per event.
		if (listener != null && !listeners.contains(listener))
			listeners.add(listener);
	}

	public void notifyResponseStart()
	{
		// Listeners run in registration order; an exception from one is not caught here, so the
		// remaining listeners are then not notified.
		for (IResponseListener listener : listeners)
			listener.onResponseWriteStart(this);
	}

	public void notifyResponseStop()
	{
		for (IResponseListener listener : listeners)
			listener.onResponseWriteStop(this);
	}
}
