/*
 * Exposes the start and stop timecodes that bound one index item.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

public interface IHTTPStreamerSanJoseIndexItem
{
	long getStartTimecode();
	long getStopTimecode();
}
