/*
 * Checks that a clone of an AES-128 encryption info, repeater bytes included, equals the original
 * and is found in a HashSet holding the original, which needs matching hash codes as well as
 * equals.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class CupertinoEncInfoTest
{
	@Test
	public void cloneIsFoundInAHashSetOfTheOriginal()
	{
		CupertinoEncInfo info = new CupertinoEncInfo(CupertinoEncInfo.METHOD_AES_128, null, "0123456789abcdef".getBytes(), "key.bin", null, null, true);
		info.setEncRepeaterBytes(new byte[]{1, 2, 3});
		CupertinoEncInfo copy = info.clone();
		assertEquals(info, copy);

		Set<CupertinoEncInfo> set = new HashSet<CupertinoEncInfo>();
		set.add(info);
		assertTrue(set.contains(copy));
	}
}
