/*
 * A mutable holder for a byte range (buffer, offset and length) that is empty by default.
 */
package com.lanteza.wms.server;

/**
 * Bytes of an incomplete message kept until the rest arrives.
 */
public class RtmpLeftover
{
	public byte[] buffer = null;
	public int offset = 0;
	public int len = 0;
}
