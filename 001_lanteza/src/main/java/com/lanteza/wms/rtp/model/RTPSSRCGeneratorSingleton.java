/*
 * A single shared instance draws random values in getNextSSRC. The method is synchronized, so
 * concurrent callers never interleave their draws.
 */
package com.lanteza.wms.rtp.model;

import java.util.Random;

// hands out random 32 bit synchronization source identifiers (RFC 3550 8.1)
public class RTPSSRCGeneratorSingleton
{
	private static RTPSSRCGeneratorSingleton instance = new RTPSSRCGeneratorSingleton();

	private Random random = new Random();
	private long lastSSRC = 0;

	public static RTPSSRCGeneratorSingleton getInstance()
	{
		return instance;
	}

	public synchronized long getNextSSRC()
	{
		long ssrc;
		do
		{
			// The mask turns the signed int into an unsigned 32-bit value. For example, -1 becomes
			// 4294967295.
			ssrc = random.nextInt() & 0xffffffffL;
		}
		while (ssrc == 0 || ssrc == lastSSRC);
		lastSSRC = ssrc;
		return ssrc;
	}
}
