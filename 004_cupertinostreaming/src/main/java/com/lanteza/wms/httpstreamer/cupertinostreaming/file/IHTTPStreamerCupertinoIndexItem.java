/*
 * Minimal view of one index chunk: its timecode span and its encryption info, which can be
 * replaced after creation.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;

public interface IHTTPStreamerCupertinoIndexItem
{
	long getStartTimecode();
	long getStopTimecode();
	CupertinoEncInfo getEncInfo();
	void setEncInfo(CupertinoEncInfo encInfo);
}
