/*
 * startChunk opens a chunk with its index, codecs and timecode, addToChunk fills it from packet
 * holders, and endChunk closes it with the audio and video timecodes. Codec info and onMetadata
 * are passed in alongside, and the canRecord checks report which media are written.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface IDvrPacketWriter
{
	public void addToChunk(DvrPacketHolder packetHolder);
	public void endChunk(long audioTimecode, long videoTimecode);
	public void sendOnMetadata(long timecode, AMFPacket amfPacket);
	public void setCodecInfoAudio(MediaCodecInfoAudio info);
	public void setCodecInfoVideo(MediaCodecInfoVideo info);
	public void startChunk(int chunkIndex, int videoCodec, int audioCodec, long timecode, long timecodeDiff);
	public boolean canRecordAudio();
	public boolean canRecordVideo();
	public boolean canRecordData();
}
