/*
 * Overrides publish and trim with empty bodies, so calling either on this kind of stream has no
 * effect.
 */
package com.lanteza.wms.stream;

/**
 * A stream with no client and no player: it carries a name, its properties and the stream map, for
 * code that reads or indexes media outside a connection.
 */
public class MediaStreamDisconnected extends MediaStream
{
	public void publish()
	{
	}

	public void trim()
	{
	}
}
