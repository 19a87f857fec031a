/*
 * Long view whose generateIndex forwards to generateLongIndex in FastTypeBuffer.
 */
package com.lanteza.util;

/**
 * Long table that pages through a reader, a chunk at a time.
 */
public class FastLongBuffer extends FastTypeBuffer implements IFastLongBuffer
{
	public void generateIndex()
	{
		generateLongIndex();
	}
}
