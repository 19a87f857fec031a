package com.lanteza.wms.media.mp3.model.idtags;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ID3V2FrameSynchronizedTextTest
{
	@Test
	public void lastTextWhoseTimecodeEndsTheBodyIsKept()
	{
		// Latin-1, "eng", milliseconds, lyrics, then "a" at 1000 ms and "b" at 2000 ms
		byte[] body = {0, 'e', 'n', 'g', 2, 1, 'a', 0, 0, 0, 3, (byte)0xE8, 'b', 0, 0, 0, 7, (byte)0xD0};
		ID3V2FrameSynchronizedText frame = new ID3V2FrameSynchronizedText();
		frame.deserializeBody(body, 0, body.length);
		assertEquals(2, frame.getContentDescriptors().size());
		assertEquals(2000, frame.getContentDescriptors().get(1).getTimecode());
	}
}
