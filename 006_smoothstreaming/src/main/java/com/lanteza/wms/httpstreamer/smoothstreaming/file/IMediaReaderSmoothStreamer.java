/*
 * An IMediaReader that is told whether to deliver video and audio, which media major and minor
 * version to use, and which session it serves. It then indexes entries and returns an entry's
 * audio or video fragment at a fragment time.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaReader;

public interface IMediaReaderSmoothStreamer extends IMediaReader
{
	void setSmoothVideo(boolean isVideo);
	void setSmoothAudio(boolean isAudio);
	void setSmoothStreamingMediaMajorVersion(int majorVersion);
	void setSmoothStreamingMediaMinorVersion(int minorVersion);
	void setHttpStreamerSession(IHTTPStreamerSession httpSession);
	void indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry);
	PacketFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry entry, long fragTime);
	PacketFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry entry, long fragTime);
}
