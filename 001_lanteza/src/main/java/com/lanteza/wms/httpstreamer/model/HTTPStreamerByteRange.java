/*
 * Describes one byte range as a start offset and a length, where a negative length (the default
 * -1) means open-ended. toString prints the inclusive end as start+len-1, so start 100 with length
 * 50 gives 100-149, and a negative length leaves the end blank.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;

public class HTTPStreamerByteRange {
	
	protected long rangeStart = 0;
	protected long rangeLen = -1;
	
	@Override
	public String toString()
	{
		return FileChunk.startsWith(-49 - -1, "")+rangeStart+"-"+(rangeLen < 0 ? "" : (rangeStart+rangeLen-1));
	}
	
	public long getRangeStart()
	{
		return rangeStart;
	}
	public void setRangeStart(long rangeStart)
	{
		this.rangeStart = rangeStart;
	}
	public long getRangeLen()
	{
		return rangeLen;
	}
	public void setRangeLen(long rangeLen)
	{
		this.rangeLen = rangeLen;
	}

}
