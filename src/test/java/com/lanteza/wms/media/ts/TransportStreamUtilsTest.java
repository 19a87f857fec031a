/*
 * Builds a PAT packet and a PMT packet with TransportStreamUtils and compares them byte for byte,
 * including the CRC.
 */
package com.lanteza.wms.media.ts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class TransportStreamUtilsTest
{
	@Test
	public void patPointsAtThePmtWithItsCrc()
	{
		byte[] block = new byte[12 + 188];

		// The PAT is written 12 bytes into the block; 3 ends up as the continuity counter in the
		// low nibble of byte 3 (0x13).
		TransportStreamUtils.fillPAT(block, 12, 3);

		byte[] expected = {0x47, 0x40, 0x00, 0x13, 0x00, 0x00, (byte)0xB0, 0x0D, 0x00, 0x01, (byte)0xC1, 0x00, 0x00, 0x00, 0x01, (byte)0xF0, 0x00, 0x2A, (byte)0xB1, 0x04, (byte)0xB2, (byte)0xFF};
		assertArrayEquals(expected, Arrays.copyOfRange(block, 12, 12 + expected.length));
		// The rest of the 188-byte packet is 0xFF stuffing.
		assertEquals((byte)0xFF, block[12 + 187]);
	}

	@Test
	public void pmtListsTheStreamsAndCarriesPcrOnVideo()
	{
		byte[] block = new byte[188];

		TransportStreamUtils.fillPMT(block, 0, 0, 0x100, 0x101, TransportStreamUtils.videoCodecToStreamType(7), TransportStreamUtils.audioCodecToStreamType(10, 2));

		byte[] expected = {0x02, (byte)0xB0, 0x17, 0x00, 0x01, (byte)0xC1, 0x00, 0x00, (byte)0xE1, 0x00, (byte)0xF0, 0x00, 0x1B, (byte)0xE1, 0x00, (byte)0xF0, 0x00, 0x0F, (byte)0xE1, 0x01, (byte)0xF0, 0x00};
		// Offset 5 skips the 4-byte TS header and the pointer field. The PCR PID 0x100 is the
		// video PID; codec 7 maps to stream type 0x1B and codec 10 to 0x0F.
		assertArrayEquals(expected, Arrays.copyOfRange(block, 5, 5 + expected.length));
		// a section followed by its CRC checks to zero
		assertEquals(0, TransportStreamUtils.crc32(block, 5, expected.length + 4));
	}
}
