/*
 * Checks that the buffer RTPUtils builds from one SPS and one PPS is recognised by FLVUtils as a
 * video codec-config packet.
 */
package com.lanteza.wms.util;

import static org.junit.Assert.assertTrue;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;

import java.util.Arrays;

import org.junit.Test;

public class RTPUtilsTest
{
	@Test
	public void h264CodecConfigPacketIsASequenceHeader()
	{
		byte[] sps = { 0x67, 0x42, (byte)0xc0, 0x1e, (byte)0x95 };
		byte[] pps = { 0x68, (byte)0xce, 0x3c, (byte)0x80 };
		AMFPacket packet = new AMFPacket(9, 1, 0);
		// Passes the PPS as a one-item list and null as the third argument.
		packet.setDataBuffer(RTPUtils.formatH264CodecConfigPacket(sps, Arrays.asList(pps), null));

		assertTrue(FLVUtils.isVideoCodecConfig(packet));
	}
}
