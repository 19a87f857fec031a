/*
 * A 188-byte array, one transport-stream packet long, filled with 0xFF once when the class loads.
 */
package com.lanteza.wms.rtp.packetizer;

import java.util.Arrays;

// MPEG-TS stuffing bytes (0xFF) for adaptation fields
public class RTPMPEGTSFill
{
	public static final byte[] FILL = new byte[188];

	static
	{
		Arrays.fill(FILL, (byte) 0xff);
	}
}
