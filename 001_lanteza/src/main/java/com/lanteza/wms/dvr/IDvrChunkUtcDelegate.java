/*
 * Chooses a chunk's UTC time from a base time plus audio and video candidate times and packets.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

public interface IDvrChunkUtcDelegate
{
	public long determineUtcTime(long utcBaseTime, long audioUtcTime, long audioAMFUtcTime, AMFPacket audioPacket, long videoUtcTime, long videoAMFUtcTime, AMFPacket videoPacket);
}
