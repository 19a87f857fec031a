package com.lanteza.wms.mediareader.h264.hint;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * An RTP hint sample: entry count, then per packet its 12 byte head and data entries of 16 bytes each.
 */
public class QTHintEntriesTest
{
	@Test
	public void entriesAfterANoOpEntryAreReadInPlace()
	{
		byte[] sample = {
			0, 1, 0, 0,
			0, 0, 0, 0, 0x60, 0, 0, 7, 0, 0, 0, 2,
			// a no-op entry
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			// a sample entry: track 0, 500 bytes of sample 3 from offset 40
			2, 0, 0x01, (byte)0xF4, 0, 0, 0, 3, 0, 0, 0, 40, 0, 1, 0, 1
		};
		QTHintEntries entries = new QTHintEntries();
		entries.parseEntry(sample, 0, sample.length);

		assertEquals(1, entries.entryCount);
		QTHintDataEntry dataEntry = entries.hintEntries[0].dataEntries[1];
		assertEquals(QTHintEntry.DATAMODE_SAMPLE, dataEntry.dataSource);
		assertEquals(500, dataEntry.length);
		assertEquals(2, dataEntry.sampleNumber);
		assertEquals(40, dataEntry.offset);
	}
}
