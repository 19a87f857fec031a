/*
 * Int view whose get forwards the index and segment to getInt in FastTypeBuffer.
 */
package com.lanteza.util;

/**
 * Int table that pages through a reader, a chunk at a time.
 */
public class FastIntBuffer extends FastTypeBuffer implements IFastIntBuffer
{
	public int get(int i, int segment)
	{
		return getInt(i, segment);
	}
}
