/*
 * Keeps a session's data encodes by destination name, in insertion order; adding a name twice
 * replaces the earlier encode. The methods take no lock; getLock() provides one for callers.
 */
package com.lanteza.wms.transcoder.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The data side of a transcoding session: the destinations' data encodes.
 */
public class TranscoderSessionData
{
	private Object lock = new Object();
	private Map<String, TranscoderSessionDataEncode> encodes = new LinkedHashMap<String, TranscoderSessionDataEncode>();

	public Object getLock()
	{
		return lock;
	}

	public TranscoderSessionDataEncode addEncodeSession(String name)
	{
		TranscoderSessionDataEncode encode = new TranscoderSessionDataEncode(name);
		encodes.put(name, encode);
		return encode;
	}

	public TranscoderSessionDataEncode getEncode(String name)
	{
		return encodes.get(name);
	}
}
