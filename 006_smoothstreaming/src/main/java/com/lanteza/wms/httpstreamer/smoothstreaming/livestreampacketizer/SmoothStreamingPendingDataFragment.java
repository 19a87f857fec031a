/*
 * Holds one pending data fragment: its start time, duration and text payload.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

public class SmoothStreamingPendingDataFragment
{
	public long startTime = 0;
	public long duration = 0;
	public String dataPayload = null;
}
