package com.lanteza.wms.request;

import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

/**
 * Answers the tunnelled protocol's fcs requests (ident), which this server does not serve, with 404: the client then opens the tunnel.
 */
public class FCSRequestAdapter
{
	public static void service(RtmpRequestMessage request, RtmpResponseMessage response)
	{
		response.setResponseCode(404);
	}
}
