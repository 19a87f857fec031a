package com.lanteza.wms.rtp.model;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

// hands out random 32 bit synchronization source identifiers, each one once
public class RTPSSRCGeneratorSingleton
{
	private static RTPSSRCGeneratorSingleton instance = new RTPSSRCGeneratorSingleton();

	private Random random = new Random();
	private Set<Long> used = new HashSet<Long>();

	public static RTPSSRCGeneratorSingleton getInstance()
	{
		return instance;
	}

	public synchronized long getNextSSRC()
	{
		long ssrc;
		do
		{
			ssrc = random.nextInt() & 0xffffffffL;
		}
		while (ssrc == 0 || !used.add(ssrc));
		return ssrc;
	}
}
