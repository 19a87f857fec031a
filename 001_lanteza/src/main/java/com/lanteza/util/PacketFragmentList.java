/*
 * Builds a packet from slices without copying any bytes until toByteArray joins them.
 */
package com.lanteza.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragments in the order they were added, and the sum of their lengths.
 */
public class PacketFragmentList
{
	private List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();

	public void addPacketFragment(IPacketFragment fragment)
	{
		fragments.add(fragment);
	}

	public void addPacketFragments(PacketFragmentList list)
	{
		// Adds the same fragment objects, so both lists share them.
		for (IPacketFragment fragment : list.getFragments())
			addPacketFragment(fragment);
	}

	public List<IPacketFragment> getFragments()
	{
		// Returns the live list, so changes made through it affect size and toByteArray.
		return fragments;
	}

	public int size()
	{
		// Summed on every call rather than cached, so it follows later setLen changes.
		int size = 0;
		for (IPacketFragment fragment : fragments)
			size += fragment.getLen();
		return size;
	}

	/**
	 * The fragments' bytes joined in order.
	 */
	public byte[] toByteArray()
	{
		byte[] bytes = new byte[size()];
		int pos = 0;
		for (IPacketFragment fragment : fragments)
		{
			// Fragments of length 3 and 2 fill positions 0 to 2 and 3 to 4 of a 5-byte array.
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), bytes, pos, fragment.getLen());
			pos += fragment.getLen();
		}
		return bytes;
	}
}
