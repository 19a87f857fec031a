/*
 * Callback given the packet holder, the data packet and an ID3Frames instance while a chunk is
 * being filled.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

public interface IHTTPStreamerCupertinoLivePacketizerDataHandler
{
	void onFillChunkDataPacket(CupertinoPacketHolder holder, AMFPacket packet, ID3Frames id3Frames);
}
