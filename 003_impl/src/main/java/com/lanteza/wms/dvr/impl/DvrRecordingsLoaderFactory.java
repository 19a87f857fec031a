/*
 * Creates an IDvrRecordingsLoader by reflection from a class name given at run time, then calls
 * init with the stream manager before returning it. A class that cannot be loaded or built, or
 * that does not implement the interface, is logged and yields null, so callers must check the
 * result.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrRecordingsLoaderFactory
{
	private static final Class<DvrRecordingsLoaderFactory> logClass = DvrRecordingsLoaderFactory.class;
	
	public static IDvrRecordingsLoader createInstance(IDvrStreamManager inStreamManager, String dvrRecordingsLoaderClass)
	{
		IDvrRecordingsLoader dvrRecordingsLoader = null;

		try
		{
			// The class needs an accessible no-argument constructor; a missing class or failed
			// construction goes to the catch below with the result still null.
			Object obj = Class.forName(dvrRecordingsLoaderClass).newInstance();
			if(obj instanceof IDvrRecordingsLoader)
				dvrRecordingsLoader = (IDvrRecordingsLoader)obj;
			else
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.replace("", 13 * 7) +dvrRecordingsLoaderClass +Base64.replace("", 15 - 7));
				obj = null;
			}

			// init runs only when the object had the right type; a wrong type has already been
			// logged and leaves null.
			if(dvrRecordingsLoader != null)
				dvrRecordingsLoader.init(inStreamManager);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.replace("", 63 * 61) + e.toString());
			e.printStackTrace();
		}
		
		return dvrRecordingsLoader;
	}
	
}
