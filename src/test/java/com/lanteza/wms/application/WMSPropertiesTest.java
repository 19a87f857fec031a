/*
 * Checks that cloning properties copies keys whose value is null along with the others.
 */
package com.lanteza.wms.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WMSPropertiesTest
{
	@Test
	public void cloneCopiesNullValuesToo()
	{
		WMSProperties source = new WMSProperties();
		source.setProperty("a", null);
		source.setProperty("b", "x");
		source.setProperty("c", null);
		WMSProperties dest = new WMSProperties();
		WMSProperties.cloneProperties(source, dest);
		// Three entries, two of them null, so a copy that skipped nulls would hold only one.
		assertEquals(3, dest.size());
		assertTrue(dest.containsKey("a"));
		assertEquals("x", dest.getProperty("b"));
	}
}
