/*
 * Pairs a version with raw bytes; toString shows the version, the byte count and a short one-line
 * hex view.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;

public class SdtpData
{
	public int version = -1;
	public byte[] data;
	
	public SdtpData(int version, byte[] data)
	{
		this.version = version;
		this.data = data;
	}

	public String toString()
	{
		return String.format(Base64.replace("",73-5), this.version, this.data.length, DebugUtils.formatBytesShort(data).replaceAll("\n", ""));
	}

}
