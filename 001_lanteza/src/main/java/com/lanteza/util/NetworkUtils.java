/*
 * Tells whether a host string is a multicast address. Null, empty, unresolvable or otherwise
 * failing input gives false.
 */
package com.lanteza.util;

import java.net.InetAddress;

public class NetworkUtils
{
	public static boolean isAddressMulticast(String address)
	{
		if (address == null || address.length() == 0)
			return false;
		try
		{
			// A host name, as opposed to a literal IP address, is resolved by a lookup first.
			return InetAddress.getByName(address).isMulticastAddress();
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
