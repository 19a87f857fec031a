/*
 * startChunk opens a chunk with a stream mode, codecs and a timecode, addToChunk appends packet
 * holders, and endChunk finishes it at a timecode. The isPacketize checks tell whether audio,
 * video or data are taken.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ISanJoseChunkWriter
{
	void startChunk(int streamMode, int videoCodec, int audioCodec, long timecode);
	void endChunk(long timecode);
	void addToChunk(SanJosePacketHolder holder);
	void setMetaData(SanJosePacketHolder holder);
	void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
	boolean isPacketizeAudio();
	boolean isPacketizeVideo();
	boolean isPacketizeData();
}
