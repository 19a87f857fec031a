/*
 * Indexes a Smooth Streaming stream. init takes the session, application context, extension,
 * stream name and play start and duration. Callers then read stream names, playlist and title
 * text, and a fragment by track type, track id and timecode, live or not.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.List;

public interface IHTTPStreamerSmoothStreamerIndex
{
	void init(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName, long playStart, long playDuration);
	void open();
	void close();
	void indexFile();
	List<String> getStreamNames();
	String getPlaylistStr();
	String getTitleStr();
	PacketFragmentList getFragment(int trackType, int trackId, long timecode, boolean isLive);
}
