/*
 * Exposes decoder specific bytes through a public field and a getter; the field stays null until
 * it is assigned.
 */
package com.lanteza.wms.mediareader.h264.atom;

/**
 * The esds box of an MPEG-4 sample description: its DecoderSpecificInfo
 */
public class ESDSData
{
	public byte[] specData = null;

	public byte[] getSpecData()
	{
		return specData;
	}
}
