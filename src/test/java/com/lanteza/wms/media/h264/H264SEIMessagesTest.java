/*
 * Reads the SEI messages out of an FLV AVC packet, appends one, writes them back and reads them
 * again. It checks that the NAL unit after the SEI is left untouched and that a packet with no SEI
 * gives null. The 4 passed in matches the four-byte NAL unit lengths used in the data.
 */
package com.lanteza.wms.media.h264;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.amf.AMFPacket;

import java.util.Arrays;

import org.junit.Test;

public class H264SEIMessagesTest
{
	private static AMFPacket packet(byte[] data)
	{
		AMFPacket ret = new AMFPacket();
		ret.setDataBuffer(data);
		return ret;
	}

	@Test
	public void seiMessagesReadChangeAndWriteBack()
	{
		// FLV header, an SEI NAL unit (user data, 3 bytes), an IDR slice
		byte[] data = {0x17, 1, 0, 0, 0, 0, 0, 0, 7, 6, 5, 3, 'a', 'b', 'c', (byte)0x80, 0, 0, 0, 3, 0x65, 0x11, 0x22};
		AMFPacket packet = packet(data);

		H264SEIMessages msgs = H264SEIMessages.extractSEIMessages(packet, 4);
		assertEquals(1, msgs.getMessages().size());
		assertEquals(5, msgs.getMessages().get(0).payloadType);
		assertArrayEquals(new byte[]{'a', 'b', 'c'}, msgs.getMessages().get(0).payload);

		// Type 300 is above 255, so writing it needs an 0xFF extension byte (255 + 45). The
		// payload 0, 0, 1 needs an emulation prevention byte, and reading the same bytes back
		// shows both are undone.
		msgs.getMessages().add(new H264SEIMessages.Message(300, new byte[]{0, 0, 1}));
		msgs.setModified(true);
		msgs.injectSEIMessages(packet, 4);

		H264SEIMessages read = H264SEIMessages.extractSEIMessages(packet, 4);
		assertEquals(2, read.getMessages().size());
		assertEquals(300, read.getMessages().get(1).payloadType);
		assertArrayEquals(new byte[]{0, 0, 1}, read.getMessages().get(1).payload);
		byte[] out = packet.getData();
		// The last seven bytes must still be the slice's length and data, so rewriting the SEI
		// unit moved the slice but did not change it.
		assertArrayEquals(new byte[]{0, 0, 0, 3, 0x65, 0x11, 0x22}, Arrays.copyOfRange(out, out.length - 7, out.length));
		assertNull(H264SEIMessages.extractSEIMessages(packet(new byte[]{0x17, 1, 0, 0, 0, 0, 0, 0, 3, 0x65, 0x11, 0x22}), 4));
	}
}
