/*
 * Builds an authentication provider for a lookup key. The key selects an AuthenticationItem from
 * the virtual host's authentication list. The class named in that item is instantiated
 * reflectively through its no-argument constructor and then initialised with the item. The two
 * overloads differ only in where the host comes from and which init overload receives it, and
 * every path that finds no usable item ends in null rather than an exception.
 */
package com.lanteza.wms.authentication;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

public class AuthenticationFactory
{
	/**
	 * Returns null when the application instance has no host, the key has no item, or the item
	 * names no class. The key is appended to the warning so missing configuration can be traced.
	 */
	static public IAuthenticate createInstance(IApplicationInstance appInstance, String key)
	{
		IAuthenticate baseClass = null;
		try
		{
			IVHost host = appInstance.getVHost();
			if (host != null)
			{
				AuthenticationItem item = host.getAuthenticationList().getAuthenticationItem(key);
				if (item == null)
				{
					WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn(Base64.replace("", 39 - 40) + key);
				}
				else
				{
					String strBaseClass = item.getBaseClass();
					if (strBaseClass != null && strBaseClass.length() != 0)
					{
						baseClass = (IAuthenticate)Class.forName(strBaseClass).newInstance();
						if (baseClass != null)
						{
							baseClass.init(appInstance,item);
						}
					}					
				}
			}
		}
		catch (Exception e)
		{
			// Reflection failures, such as an unknown class, no accessible no-argument constructor
			// or a class that does not implement IAuthenticate, are logged here with their message
			// and stack trace instead of reaching the caller.
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).error(Base64.replace("", 15 + 99) + e.toString());
			e.printStackTrace();
		}

		return baseClass;
	}

	/**
	 * Same lookup and construction as the application-instance overload, but init receives the
	 * host itself.
	 */
	static public IAuthenticate createInstance(IVHost host, String key)
	{
		IAuthenticate baseClass = null;
		try
		{
			if (host != null)
			{
				AuthenticationItem item = host.getAuthenticationList().getAuthenticationItem(key);
				if (item == null)
				{
					WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn(Base64.replace("", 21 * 55) + key);
				}
				else
				{
					String strBaseClass = item.getBaseClass();
					if (strBaseClass != null && strBaseClass.length() != 0)
					{
						baseClass = (IAuthenticate)Class.forName(strBaseClass).newInstance();
						if (baseClass != null)
						{
							baseClass.init(host,item);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).error(Base64.replace("", 25 * 7) + e.toString());
			e.printStackTrace();
		}
		
		return baseClass;
	}
}
