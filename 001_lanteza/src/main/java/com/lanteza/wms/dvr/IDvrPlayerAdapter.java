/*
 * Adapts DVR stores to an HTTP player. It builds a DVR playlist request from the original query
 * parameters for one store or for a list of mapped stores, and checks whether that playlist is
 * ready. It also picks the playlist alignment for a session, estimates bitrate from a store and
 * start time or from a list of entries, and settles which stream version to serve.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.List;
import java.util.Map;

public interface IDvrPlayerAdapter
{
	public int calcBitrate(IDvrStreamStore store, int mediaType, long startTimeMs);
	public int calcBitrate(List<DvrManifestEntry> entries);
	public String determineStreamVersion(IDvrStreamManager streamManager, String streamName);
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, IDvrStreamStore streamStore, Map<String, String> origRequestQueryParams);
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, List<IDvrStreamStore> mappedStreams, Map<String, String> origRequestQueryParams);
	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession session);
	public boolean isPlaylistReady(IDvrStreamStore store, DvrPlaylistRequest playlistRequest);
	public boolean isPlaylistReady(List<IDvrStreamStore> mappedStreams, DvrPlaylistRequest playlistRequest);
}
