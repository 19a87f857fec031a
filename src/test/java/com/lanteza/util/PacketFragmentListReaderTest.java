/*
 * Builds a fragment list over slices of one shared array, including an empty fragment, and checks
 * that the list, a sequential reader over its fragments and trim all treat the bytes as one run in
 * the order the fragments were added.
 */
package com.lanteza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PacketFragmentListReaderTest
{
	/**
	 * Each fragment is (array, offset, length), giving 1 2 3, then nothing, then 4 5, then a whole
	 * one-byte array holding 6; the 9s lie outside every slice.
	 */
	private static PacketFragmentList fragments()
	{
		byte[] data = {9, 1, 2, 3, 9, 9, 4, 5};
		PacketFragmentList list = new PacketFragmentList();
		list.addPacketFragment(new PacketFragment(data, 1, 3));
		list.addPacketFragment(new PacketFragment(data, 4, 0));
		list.addPacketFragment(new PacketFragment(data, 6, 2));
		list.addPacketFragment(new PacketFragment(new byte[] {6}));
		return list;
	}

	@Test
	public void readsTheFragmentsBackInOrder()
	{
		PacketFragmentList list = fragments();
		assertEquals(6, list.size());
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, list.toByteArray());

		PacketFragmentListReader reader = new PacketFragmentListReader(list.getFragments(), list.size());
		byte[] out = new byte[6];
		reader.get(out);
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, out);
		assertEquals(0, reader.remaining());
	}

	@Test
	public void skipsAcrossFragments()
	{
		PacketFragmentList list = fragments();
		PacketFragmentListReader reader = new PacketFragmentListReader(list.getFragments(), list.size());
		// Skipping four bytes passes through the first fragment and the empty one and stops one
		// byte into the third, so the next byte is 5.
		reader.skip(4);
		assertEquals(5, reader.getByte());
		assertEquals(1, reader.remaining());
	}

	@Test
	public void trimCutsTheListToALength()
	{
		PacketFragmentList list = fragments();
		// Trimming to 4 keeps 1 2 3 and only the first byte of the third fragment, so nothing of 5
		// or 6 remains in the list.
		PacketFragmentListReader.trim(list.getFragments(), 4);
		assertEquals(4, list.size());
		assertArrayEquals(new byte[] {1, 2, 3, 4}, list.toByteArray());
	}
}
