/*
 * Contract for an HLS index over a VOD source, either a single file or a playlist.
 * HTTPStreamerSessionCupertino calls init, open and then indexFile, caches the result, and calls
 * close when the session shuts down or the build fails. Chunks are then served through getChunk or
 * fillChunk. The isWOWZDRM flag is passed to the playlist, chunk and ID3 bitrate calls so each can
 * depend on it.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.List;

public interface IHTTPStreamerCupertinoIndex
{
	/**
	 * playStart and playDuration are part of the session's cache key, so each distinct play range
	 * gets its own index.
	 */
	void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String streamFileName, String streamExt, String streamName, long playStart, long playDuration);
	void close();
	void open();
	void indexFile(IHTTPStreamerSession httpSession);
	void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isWOWZDRM);
	int getID3Bitrate(boolean isWOWZDRM);
	ID3Frames getID3FramesHeader();
	List<String> getStreamNamesRaw();
	List<String> getStreamNames();
	List<Long> getStreamBitrates();
	String getStreamNameByBitrate(long bitrate);
	String getPlaylistStr(boolean isWOWZDRM);
	int addIndexItem(IHTTPStreamerCupertinoIndexItem indexItem);
	IHTTPStreamerApplicationContext getApplicationContext();
	int getAudioBitrate();
	LiveStreamPacketizerCupertinoChunk getChunk(String filename, boolean isWOWZDRM);
	MediaCodecInfoAudio getCodecInfoAudio();
	MediaCodecInfoVideo getCodecInfoVideo();
	String getCodecsAudioStr();
	String getCodecsStr();
	CupertinoEncInfo getEncInfo();
	IHTTPStreamerSession getHttpStreamerSession();
	long getPlayDuration();
	long getPlayStart();
	WMSProperties getProperties();
	String getResolutionStr();
	String getStreamName();
	int getVideoBitrate();
	void setAudioBitrate(int audioBitrate);
	void setAudioCodec(int audioCodec);
	void setDuration(double duration);
	void setStreamMode(int streamMode);
	void setVideoBitrate(int videoBitrate);
}
