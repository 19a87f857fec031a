/*
 * Types a slice of a byte buffer, given by offset and length, as a live block; PacketFragment
 * supplies everything else.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.PacketFragment;

public class LiveStreamingCupertinoBlock extends PacketFragment
{
	public LiveStreamingCupertinoBlock(byte[] buffer, int offset, int len)
	{
		super(buffer, offset, len);
	}
}
