/*
 * Builds RTCP sender reports from a track's SSRC, NTP and RTP timestamps and its counters;
 * wall-clock milliseconds are converted to NTP time through SystemUtils.
 */
package com.lanteza.wms.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rtp.model.RTPTrack;

public class RTCPUtils
{
	public static long toNtpTime(long utcMillis)
	{
		return SystemUtils.toNTPTime(utcMillis);
	}

	/**
	 * An RTCP sender report (RFC 3550 6.4.1) with no report blocks.
	 */
	public static byte[] createSenderReport(RTPTrack rtpTrack, long ntpTime, long rtpTime, long packetCount, long octetCount)
	{
		byte[] b = new byte[28];
		// Version 2, no padding, report count 0.
		b[0] = (byte)0x80;
		b[1] = (byte)200;
		// The length is in 32-bit words minus one: 28 bytes are 7 words, so 6.
		BufferUtils.intToByteArray(6, b, 2, 2);
		BufferUtils.longToByteArray(rtpTrack.getSSRC(), b, 4, 4);
		BufferUtils.longToByteArray(ntpTime, b, 8, 8);
		BufferUtils.longToByteArray(rtpTime, b, 16, 4);
		BufferUtils.longToByteArray(packetCount, b, 20, 4);
		BufferUtils.longToByteArray(octetCount, b, 24, 4);
		return b;
	}
}
