/*
 * Hands out sequential int ids starting from a chosen value.
 */
package com.lanteza.wms.mediacaster;

// the counter the virtual host numbers its media casters with
public class MediaCasterID
{
	private int mediaCasterID = 0;

	public MediaCasterID(int start)
	{
		this.mediaCasterID = start;
	}

	/**
	 * Returns the current value and then advances it: a start of 5 yields 5, then 6.
	 */
	public int incMediaCasterID()
	{
		return mediaCasterID++;
	}
}
