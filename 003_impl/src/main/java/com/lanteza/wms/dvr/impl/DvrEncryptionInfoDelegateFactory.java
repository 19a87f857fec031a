/*
 * Instantiates an encryption-info delegate by reflection from a configured class name, through its
 * no-argument constructor. A class of the wrong type logs its name, a thrown exception logs its
 * text, and both cases return null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrEncryptionInfoDelegateFactory
{
	private static final Class<DvrEncryptionInfoDelegateFactory> logClass = DvrEncryptionInfoDelegateFactory.class;

	public static DvrBaseEncryptionInfoDelegate createInstance(String delegateClass)
	{
		try
		{
			Object instance = Class.forName(delegateClass).newInstance();
			if (instance instanceof DvrBaseEncryptionInfoDelegate)
				return (DvrBaseEncryptionInfoDelegate)instance;
			WMSLoggerFactory.getLogger(logClass).error(delegateClass);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(e.toString());
		}
		return null;
	}
}
