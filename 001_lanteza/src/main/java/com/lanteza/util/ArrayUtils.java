/*
 * Null-tolerant array checks: a null array counts as empty and has length 0.
 */
package com.lanteza.util;

public class ArrayUtils
{
	public static int length(byte[] a)
	{
		return a == null ? 0 : a.length;
	}

	public static boolean isEmpty(byte[] a)
	{
		return a == null || a.length == 0;
	}

	public static boolean isEmpty(Object[] a)
	{
		return a == null || a.length == 0;
	}
}
