/*
 * Receives AMF data packets through onFillChunkDataPacket.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;

public interface IHTTPStreamerSmoothLivePacketizerDataHandler
{
	void onFillChunkDataPacket(AMFPacket packet);
}
