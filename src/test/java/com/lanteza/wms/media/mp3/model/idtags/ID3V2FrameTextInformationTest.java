package com.lanteza.wms.media.mp3.model.idtags;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ID3V2FrameTextInformationTest
{
	@Test
	public void textIsDecodedWithTheFramesEncoding()
	{
		// UTF-16 with a little-endian byte-order mark: "Hé" and its two-byte terminator
		byte[] utf16 = {1, (byte)0xFF, (byte)0xFE, 'H', 0, (byte)0xE9, 0, 0, 0};
		ID3V2FrameTextInformation frame = new ID3V2FrameTextInformation("TIT2");
		frame.deserializeBody(utf16, 0, utf16.length);
		assertEquals("H\u00e9", frame.getValue());

		// UTF-8: "Hé"
		byte[] utf8 = {3, 'H', (byte)0xC3, (byte)0xA9};
		frame.deserializeBody(utf8, 0, utf8.length);
		assertEquals("H\u00e9", frame.getValue());
	}
}
