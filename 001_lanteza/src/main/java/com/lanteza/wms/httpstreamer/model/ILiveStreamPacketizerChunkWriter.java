package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ILiveStreamPacketizerChunkWriter
{
	void startChunk(int streamMode, int videoCodec, int audioCodec, long timecode);
	void endChunk(long timecode);
	void addToChunk(LiveStreamPacketizerPacketHolder holder);
	void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
	boolean isPacketizeAudio();
	boolean isPacketizeVideo();
	boolean isPacketizeData();
	boolean isValidAudioCodec(int audioCodecId);
	boolean isValidVideoCodec(int videoCodecId);
}
