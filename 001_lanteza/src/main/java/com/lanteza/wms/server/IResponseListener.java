/*
 * Two callbacks, each handed the RtmpResponseMessage concerned. The interface fixes no threading.
 */
package com.lanteza.wms.server;

/**
 * Told when a response starts and stops being written.
 */
public interface IResponseListener
{
	public void onResponseWriteStart(RtmpResponseMessage response);

	public void onResponseWriteStop(RtmpResponseMessage response);
}
