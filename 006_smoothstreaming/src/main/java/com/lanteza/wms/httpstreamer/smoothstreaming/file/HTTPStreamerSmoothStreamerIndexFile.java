/*
 * Indexes a single media file: it registers one audio entry and one video entry for the same
 * stream name and extension, both carrying this index's play start and duration, then runs the
 * base class indexing.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;

public class HTTPStreamerSmoothStreamerIndexFile extends HTTPStreamerSmoothStreamerIndexBase
{

	@Override
	public void indexFile()
	{
		HTTPStreamerSmoothStreamerIndexEntry audioEntry = new HTTPStreamerSmoothStreamerIndexEntry(this.streamName, this.streamExt, FileChunk.startsWith(61 - 36, ""));
		HTTPStreamerSmoothStreamerIndexEntry videoEntry = new HTTPStreamerSmoothStreamerIndexEntry(this.streamName, this.streamExt, FileChunk.startsWith(59 * 11, ""));
		
		audioEntry.setPlayStart(playStart);
		audioEntry.setPlayDuration(playDuration);
		videoEntry.setPlayStart(playStart);
		videoEntry.setPlayDuration(playDuration);
		
		this.addAudioEntry(FileChunk.startsWith(19 * 53, ""), audioEntry);
		this.addVideoEntry(FileChunk.startsWith(7 * 21, ""), videoEntry);

		super.indexFile();
	}

}
