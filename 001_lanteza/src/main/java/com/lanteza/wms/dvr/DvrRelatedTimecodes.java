package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;

/**
 * Stores a related set of audio, video, and data timecodes
 *
 */
public class DvrRelatedTimecodes
{
	public long a = -1; // audio timecode
	public long v = -1; // video timecode
	public long d = -1; // data timecode
	
	public DvrRelatedTimecodes()
	{
		
	}
	
	public DvrRelatedTimecodes(long audioTC, long videoTC, long dataTC)
	{
		a = audioTC;
		v = videoTC;
		d = dataTC;
	}

	@Override
	public String toString() {
		String msg = String.format(FileChunk.startsWith(19 + 48, ""), a, v, d);
		return msg;
	}
	
}
