/*
 * Indexes a stream's bitrate renditions. init binds it to the application context, session,
 * protocol, extension, stream name and play start and duration, and open, indexFile and close act
 * on it. Callers map a bitrate string to a stream name, read the playlist text, fetch a chunk by
 * bandwidth and chunk id, and read the ABST bytes for a bitrate.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;

import java.util.List;

public interface IHTTPStreamerSanJoseIndex
{
	void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String protocol, String streamExt, String streamName, long playStart, long playDuration);
	IHTTPStreamerSession getHttpStreamerSession();
	void open();
	void close();
	void indexFile(IHTTPStreamerSession httpSession);
	List<String> getStreamNames();
	List<Long> getBitrates();
	String bitrateStrToStreamName(String bitrateStr);
	String getPlaylistStr();
	LiveStreamPacketizerSanJoseChunk getChunk(int bandWidth, long chunkId);
	byte[] getABSTData(String bitrateStr);
}
