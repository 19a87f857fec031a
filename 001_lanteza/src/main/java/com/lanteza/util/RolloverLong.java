/*
 * Keeps the last unwrapped value. Each set moves it by the shortest signed step between the old
 * and new wrapped values.
 */
package com.lanteza.util;

/**
 * Unwraps a counter that rolls over after the given number of bits (an RTP timestamp, an MPEG-TS
 * clock) into an ever growing long.
 */
public class RolloverLong
{
	private long mask = 0;
	private long value = 0;
	private boolean isSet = false;

	public RolloverLong(int bits)
	{
		this.mask = bits >= 64 ? -1L : (1L << bits) - 1;
	}

	public void set(long wrapped)
	{
		wrapped &= mask;
		if (!isSet)
		{
			// The first sample is taken as it is, since there is no earlier value to step from.
			value = wrapped;
			isSet = true;
			return;
		}
		// With 32 bits, value 0xFFFFFFF0 followed by 0x10 gives delta 0x20 and value 0x100000010.
		// Going from 0x10 to 0x8 gives a delta above half the range, which becomes -8.
		long delta = (wrapped - value) & mask;
		if (delta > (mask >>> 1))
			delta -= mask + 1;
		value += delta;
	}

	public void setAbs(long value)
	{
		// Sets the unwrapped value directly. Later set calls step from it, because only its low
		// bits enter the delta.
		this.value = value;
		this.isSet = true;
	}

	public long get()
	{
		return value;
	}
}
