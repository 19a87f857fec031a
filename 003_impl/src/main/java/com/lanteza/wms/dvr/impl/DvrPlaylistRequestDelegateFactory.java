/*
 * Builds a playlist request delegate by reflection from a class name, through its no-argument
 * constructor. A wrong type logs the class name, an exception logs its text, and either way null
 * comes back.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrPlaylistRequestDelegateFactory
{
	private static final Class<DvrPlaylistRequestDelegateFactory> logClass = DvrPlaylistRequestDelegateFactory.class;

	public static DvrBasePlaylistRequestDelegate createInstance(String delegateClass)
	{
		try
		{
			Object instance = Class.forName(delegateClass).newInstance();
			if (instance instanceof DvrBasePlaylistRequestDelegate)
				return (DvrBasePlaylistRequestDelegate)instance;
			WMSLoggerFactory.getLogger(logClass).error(delegateClass);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(e.toString());
		}
		return null;
	}
}
