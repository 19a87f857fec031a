/*
 * Stores the byte array reference it is given, without copying it.
 */
package com.lanteza.wms.mediacaster;

// the raw bytes the media caster decoder hands on
public class MediaCasterMessage
{
	private byte[] message = null;

	public void setMessage(byte[] message)
	{
		this.message = message;
	}
}
