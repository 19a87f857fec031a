/*
 * Each packet's sequence field at bytes 2-3 is fed into a 16-bit RolloverLong, and longValue
 * reports the value it currently holds.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.rtp.model.RTPTrack;

// the 16 bit RTP sequence number unwrapped into an ever growing count
public class RTPSequence
{
	private RolloverLong sequence = new RolloverLong(16);

	public void handleRTPPacket(RTPTrack rtpTrack, byte[] data, int offset, int len)
	{
		// At least 4 bytes are needed for the sequence field to be present. Shorter packets leave
		// the value unchanged.
		if (len >= 4)
			sequence.set(BufferUtils.byteArrayToInt(data, offset + 2, 2));
	}

	public long longValue()
	{
		return sequence.get();
	}
}
