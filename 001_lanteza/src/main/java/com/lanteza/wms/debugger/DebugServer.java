/*
 * One WMSProperties object is made with the instance, and getProperties always returns that same
 * object, which callers fill in place.
 */
package com.lanteza.wms.debugger;

import com.lanteza.wms.application.WMSProperties;

/**
 * Holds the debugger settings that DebuggerUtils loads from its config file.
 */
public class DebugServer
{
	private WMSProperties properties = new WMSProperties();

	public WMSProperties getProperties()
	{
		return properties;
	}
}
