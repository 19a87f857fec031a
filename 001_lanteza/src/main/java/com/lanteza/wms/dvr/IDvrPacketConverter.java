/*
 * Turns held video, audio or data packets into DVR chunks at a DVR timecode, chunk index and
 * duration. onMetadata chunks instead come from a single AMF packet with an absolute timecode.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

public interface IDvrPacketConverter
{
	public DvrChunk createDvrVideoChunk(long dvrTimecode, int chunkIndex, int duration, DvrPacketHolder holder);
	public DvrChunk createDvrAudioChunk(long dvrTimecode, int chunkIndex, int duration, DvrPacketHolder holder);
	public DvrChunk createDvrDataChunk(long dvrTimecode, int chunkIndex, int duration, DvrPacketHolder holder);
	public DvrChunk createDvrOnMetadataChunk(long dvrTimecode, long absTimecode, AMFPacket amfPacket);
}
