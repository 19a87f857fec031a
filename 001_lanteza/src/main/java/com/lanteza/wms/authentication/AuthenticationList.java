/*
 * A map of authentication items keyed by name. Every method locks the list, so threads can look up
 * and register items at the same time. Putting a name that already exists replaces its item.
 */
package com.lanteza.wms.authentication;

import java.util.HashMap;
import java.util.Map;

public class AuthenticationList
{
	private Map<String, AuthenticationItem> items = new HashMap<String, AuthenticationItem>();

	public synchronized boolean exists(String name)
	{
		return items.containsKey(name);
	}

	public synchronized void put(String name, AuthenticationItem item)
	{
		items.put(name, item);
	}

	public synchronized AuthenticationItem getAuthenticationItem(String name)
	{
		return items.get(name);
	}
}
