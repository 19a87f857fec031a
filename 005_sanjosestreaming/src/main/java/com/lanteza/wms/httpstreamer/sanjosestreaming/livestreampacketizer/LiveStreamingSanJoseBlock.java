/*
 * Types an offset-and-length slice of a byte array as a live block; PacketFragment does the work.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.PacketFragment;

public class LiveStreamingSanJoseBlock extends PacketFragment
{
	public LiveStreamingSanJoseBlock(byte[] buffer, int offset, int len)
	{
		super(buffer, offset, len);
	}
}
