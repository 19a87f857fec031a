/*
 * Declares what a chunk writer must offer: flags for which streams it packetizes, chunk start, add
 * and end calls for raw packets and, separately, for ready TS holders with audio-only variants, TS
 * sorting and encryption hooks, codec info setters, and ID3 frame sets for chunk headers and
 * footers in full and audio-only form.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

public interface ICupertinoChunkWriter
{
	boolean isPacketizeAudio();
	boolean isPacketizeVideo();
	boolean isPacketizeData();
	void startChunk(int streamMode, int videoCodec, MediaCodecInfoVideo videoInfo, int audioCodec, MediaCodecInfoAudio audioInfo, long timecode, long timecode90);
	void endChunk(long timecode);
	void sortAudioTS(CupertinoTSHolder tsHolder, boolean flush);
	void sortTS(CupertinoTSHolder tsHolder, boolean flush);
	void encryptTS(CupertinoTSHolder tsHolder);
	void encryptAudioTS(CupertinoTSHolder tsHolder);
	void addToChunk(CupertinoPacketHolder packet);
	void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
	/**
	 * The parameters mirror a chunk-start event in CupertinoRepeaterHolder. fromRepeater tells
	 * whether the call comes from such an event.
	 */
	void startChunkAudioTS(int chunkIndex, boolean fromRepeater, int streamMode, int videoCodec, int audioCodec, long timecode, int encMethod, String encUrl, byte[] encRepeaterBytes, byte[] encIVBytes, String encKeyFormat, String encKeyFormatVersions, String encPlayReadyHeader);
	void startChunkTS(int chunkIndex, boolean fromRepeater, int streamMode, int videoCodec, int audioCodec, long timecode, int encMethod, String encUrl, byte[] encRepeaterBytes, byte[] encIVBytes, String encKeyFormat, String encKeyFormatVersions, String encPlayReadyHeader);
	void endChunkAudioTS(long timecode);
	void addToChunkAudioTS(CupertinoTSHolder tsHolder);
	void addToChunkTS(CupertinoTSHolder tsHolder);
	ID3Frames getID3FramesHeader();
	ID3Frames getID3FramesFooter();
	ID3Frames getID3FramesHeaderAudio();
	ID3Frames getID3FramesFooterAudio();
	ICupertinoChunkWriter getChunkWriter();
}
