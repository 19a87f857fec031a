/*
 * Checks that getVideoFragment returns a fragment's payload without its box header when its flag
 * is true, and the whole box when it is false. The index entry's media reader is a proxy that
 * answers every method returning a PacketFragmentList with a fresh list holding the one test box.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import static org.junit.Assert.assertArrayEquals;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;

import java.lang.reflect.Proxy;

import org.junit.Test;

public class HTTPStreamerSmoothStreamerIndexEntryTest
{
	@Test
	public void strippedFragmentLeavesOutItsHeaderAndKeepsItsPayload()
	{
		// A 12-byte box: a size of 12 in the first four bytes, the type mdat, then four bytes of
		// payload, which are the bytes a stripped fragment keeps.
		byte[] data = new byte[] { 0, 0, 0, 12, 'm', 'd', 'a', 't', 1, 2, 3, 4 };
		HTTPStreamerSmoothStreamerIndexEntry entry = new HTTPStreamerSmoothStreamerIndexEntry("a", "mp4", "500000");
		entry.mediaReader = (IMediaReaderSmoothStreamer)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IMediaReaderSmoothStreamer.class },
			(proxy, method, args) ->
			{
				PacketFragmentList list = new PacketFragmentList();
				list.addPacketFragment(new PacketFragment(data));
				return method.getReturnType() == PacketFragmentList.class ? list : null;
			});

		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, entry.getVideoFragment(0, true).toByteArray());
		assertArrayEquals(data, entry.getVideoFragment(0, false).toByteArray());
	}
}
