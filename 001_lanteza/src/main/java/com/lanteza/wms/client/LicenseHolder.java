/*
 * grabConnection counts the item once and stores whether it was accepted. Later grabs fail until
 * releaseConnection, which returns the previous counted and accepted flags and clears both, so
 * isValid turns false.
 */
package com.lanteza.wms.client;

/**
 * Marks one licensed item as counted; it is valid only while a license counter has accepted it.
 */
public class LicenseHolder
{
	private boolean counted = false;
	private boolean accepted = false;

	public synchronized boolean isValid()
	{
		return counted && accepted;
	}

	public synchronized boolean grabConnection(boolean accepted)
	{
		if (counted)
			return false;
		counted = true;
		this.accepted = accepted;
		return true;
	}

	public synchronized boolean[] releaseConnection()
	{
		boolean[] result = new boolean[]{counted, accepted};
		counted = false;
		accepted = false;
		return result;
	}
}
