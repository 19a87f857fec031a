/*
 * Null-tolerant collection and map helpers: a null argument counts as empty, has size 0 and yields
 * no floor key or value.
 */
package com.lanteza.util;

import java.util.Collection;
import java.util.Map;
import java.util.NavigableMap;

public class CollectionUtils
{
	public static boolean isEmpty(Collection<?> c)
	{
		return c == null || c.isEmpty();
	}

	public static boolean isEmpty(Map<?, ?> m)
	{
		return m == null || m.isEmpty();
	}

	public static int size(Collection<?> c)
	{
		return c == null ? 0 : c.size();
	}

	public static <K, V> K floorKey(NavigableMap<K, V> map, K key)
	{
		// Returns the greatest key not above key, or null when there is none. With keys 10 and 20,
		// key 15 gives 10.
		return map == null ? null : map.floorKey(key);
	}

	public static <K, V> V floorValue(NavigableMap<K, V> map, K key)
	{
		Map.Entry<K, V> entry = map == null ? null : map.floorEntry(key);
		return entry == null ? null : entry.getValue();
	}
}
