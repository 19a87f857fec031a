/*
 * Holds one queued piece of RTMP input as public fields, all set by the constructor: the buffer,
 * src, an AMF type and a list of response objects.
 */
package com.lanteza.wms.request;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Incoming RTMP data queued for a client's worker.
 */
public class RequestData
{
	public ByteBuffer buffer = null;
	public int src = 0;
	public int amfType = 0;
	public List respAMFObjs = null;

	public RequestData(ByteBuffer buffer, int src, int amfType, List respAMFObjs)
	{
		this.buffer = buffer;
		this.src = src;
		this.amfType = amfType;
		this.respAMFObjs = respAMFObjs;
	}
}
