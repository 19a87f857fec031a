package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.IPacketFragment;

public class SmoothStreamingFragmentHeader
{
	private IPacketFragment headerData = null;

	public IPacketFragment getHeaderData()
	{
		return headerData;
	}

	public void setHeaderData(IPacketFragment headerData)
	{
		this.headerData = headerData;
	}
}
