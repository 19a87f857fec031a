/*
 * Checks that two named time map records serialized back to back read back in order, each
 * serialize or deserialize call returning the offset where the next record starts.
 */
package com.lanteza.wms.dvr;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeMapRecordTest
{
	@Test
	public void namedRecordsReadBackOneAfterAnother()
	{
		TimeMapRecord first = new TimeMapRecord(1000, 2000, 3000, "break");
		TimeMapRecord second = new TimeMapRecord(4000, 5000, 6000, "end");
		byte[] buffer = new byte[first.getSerializeSize() + second.getSerializeSize()];
		second.serialize(buffer, first.serialize(buffer, 0));

		TimeMapRecord read = new TimeMapRecord();
		// The inner call reads the first record and returns where it ended; the outer call then
		// reads the second over it, leaving 4000 and end.
		read.deserialize(buffer, read.deserialize(buffer, 0, buffer.length), buffer.length);

		assertEquals(4000, read.getDvrTime());
		assertEquals("end", read.getName());
	}
}
