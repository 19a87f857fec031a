/*
 * Start and end timecodes of one fragment; the end defaults to -1.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

public class SmoothStreamerIndexBaseFrag
{
	public long timecode = 0;
	public long endTimecode = -1;
}
