/*
 * Hook that takes packet data, a packet type byte and a timecode, and returns a ByteBuffer.
 */
package com.lanteza.util;

import java.nio.ByteBuffer;

public interface IFLVWriterAdjustTimecode
{
	public ByteBuffer adjustDataTimecode(ByteBuffer data, byte packetType, long timecode);
}
