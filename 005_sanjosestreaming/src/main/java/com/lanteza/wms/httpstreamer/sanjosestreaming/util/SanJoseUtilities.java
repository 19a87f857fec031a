/*
 * Static helpers that size bootstrap strings and turn a packet holder into one FLV tag.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;

public class SanJoseUtilities
{
	// bytes of a null-terminated string in a bootstrap box
	public static int getABSTStringLength(String str)
	{
		// getBytes uses the platform default charset; a null string still counts its terminating
		// zero, giving 1.
		return (str == null ? 0 : str.getBytes().length) + 1;
	}

	// one FLV tag: 11-byte tag header, the packet body, the 4-byte previous tag size
	public static byte[] holderToRTMPBlock(SanJosePacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		if (packet == null)
			return null;
		int size = packet.getSize();
		long timecode = holder.getTimecode();
		byte[] b = new byte[11 + size + 4];
		b[0] = (byte)holder.getType();
		// Body size as a 24-bit big-endian field; bits above 24 are dropped.
		b[1] = (byte)(size >> 16);
		b[2] = (byte)(size >> 8);
		b[3] = (byte)size;
		b[4] = (byte)(timecode >> 16);
		b[5] = (byte)(timecode >> 8);
		b[6] = (byte)timecode;
		// The low 24 bits of the timestamp come first and the high byte follows as an extra byte;
		// bytes 8 to 10 stay zero.
		b[7] = (byte)(timecode >> 24);
		System.arraycopy(packet.getData(), 0, b, 11, size);
		// The trailing size counts header and body, so a 100-byte body gives 111.
		int tagSize = 11 + size;
		b[11 + size] = (byte)(tagSize >> 24);
		b[12 + size] = (byte)(tagSize >> 16);
		b[13 + size] = (byte)(tagSize >> 8);
		b[14 + size] = (byte)tagSize;
		return b;
	}
}
