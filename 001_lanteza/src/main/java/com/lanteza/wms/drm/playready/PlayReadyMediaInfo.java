/*
 * Holds the system id bytes and the header data as given; the setters keep the arrays they receive
 * rather than copying them.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.BufferUtils;

/**
 * The protection system header of a protected MP4 file: its system id and the header data
 */
public class PlayReadyMediaInfo
{
	private byte[] systemId = null;
	private byte[] extraData = null;

	public void setSystemId(byte[] systemId)
	{
		this.systemId = systemId;
	}

	// the system id as a GUID string (8-4-4-4-12 hex digits), null if it is not 16 bytes
	public String getSystemIdAsString()
	{
		if (systemId == null || systemId.length != 16)
			return null;
		// Sixteen bytes give 32 upper-case hex digits, which are cut at 8, 12, 16 and 20 into
		// groups of 8, 4, 4, 4 and 12.
		String hex = BufferUtils.encodeHexString(systemId).toUpperCase();
		return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-" + hex.substring(16, 20) + "-" + hex.substring(20);
	}

	public byte[] getExtraData()
	{
		return extraData;
	}

	public void setExtraData(byte[] extraData)
	{
		this.extraData = extraData;
	}
}
