/*
 * Checks that a byte range prints its end inclusively as start + length - 1, so 100 + 50 - 1 =
 * 149, and prints an open "100-" when the length is -1.
 */
package com.lanteza.wms.httpstreamer.model;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HTTPStreamerByteRangeTest
{
	@Test
	public void rangeEndsAtStartPlusLengthLessOneOrStaysOpen()
	{
		HTTPStreamerByteRange range = new HTTPStreamerByteRange();
		range.setRangeStart(100);
		range.setRangeLen(50);
		assertTrue(range.toString().endsWith("100-149"));
		range.setRangeLen(-1);
		assertTrue(range.toString().endsWith("100-"));
	}
}
