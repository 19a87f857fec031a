/*
 * Keeps PlaylistNode entries in the order they were added; every method locks the Playlist itself,
 * so a size followed by a get are two separate locked calls.
 */
package com.lanteza.wms.stream.file;

import java.util.ArrayList;
import java.util.List;

/**
 * The items a file stream plays one after the other. get returns null for an index past either end.
 */
public class Playlist
{
	private List<PlaylistNode> nodes = new ArrayList<PlaylistNode>();

	public synchronized void add(PlaylistNode node)
	{
		nodes.add(node);
	}

	public synchronized PlaylistNode get(int index)
	{
		if (index < 0 || index >= nodes.size())
			return null;
		return nodes.get(index);
	}

	public synchronized int size()
	{
		return nodes.size();
	}

	public synchronized void clear()
	{
		nodes.clear();
	}
}
