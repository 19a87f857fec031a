/*
 * Checks that reading one FLV tag still returns its whole payload when the stream delivers the
 * tag's bytes in two pieces.
 */
package com.lanteza.util;

import static org.junit.Assert.assertArrayEquals;

import com.lanteza.wms.amf.AMFPacket;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;

import org.junit.Test;

public class FLVUtilsTest
{
	@Test
	public void tagPayloadDeliveredInTwoReadsIsReadWhole()
	{
		// audio tag of 4 bytes at 0 ms, its payload split over two reads
		byte[] head = {8, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 1, 2};
		byte[] tail = {3, 4, 0, 0, 0, 15};
		// SequenceInputStream stops a read at the end of each part, so one read returns only the
		// first two payload bytes.
		AMFPacket packet = FLVUtils.readChunk(new SequenceInputStream(new ByteArrayInputStream(head), new ByteArrayInputStream(tail)));
		assertArrayEquals(new byte[] {1, 2, 3, 4}, packet.getData());
	}
}
