/*
 * Creates a chunk UTC delegate by reflection from a class name, through its no-argument
 * constructor. A failure to load or construct logs the exception text, a class of the wrong type
 * logs its name, and both return null, so callers must handle null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrChunkUtcDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkUtcDelegateFactory
{
	private static final Class<DvrChunkUtcDelegateFactory> logClass = DvrChunkUtcDelegateFactory.class;

	public static IDvrChunkUtcDelegate createInstance(DvrStreamStoreBase streamStore, String delegateClass)
	{
		try
		{
			Object instance = Class.forName(delegateClass).newInstance();
			if (instance instanceof IDvrChunkUtcDelegate)
				return (IDvrChunkUtcDelegate)instance;
			// The class loaded but does not implement the delegate interface.
			WMSLoggerFactory.getLogger(logClass).error(delegateClass);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(e.toString());
		}
		return null;
	}
}
