/*
 * Holds the listener that WebMReaderParser.parseTracks fetches for each TrackEntry; with none set,
 * tracks are still parsed but nothing is told.
 */
package com.lanteza.wms.mediareader.webm;

/**
 * State of one WebMReaderParser run: the listener told of what it finds
 */
public class WebMReaderContext
{
	private WebMReaderParserNotifyBase parserListener = null;

	public WebMReaderParserNotifyBase getParserListener()
	{
		return parserListener;
	}

	public void setParserListener(WebMReaderParserNotifyBase parserListener)
	{
		this.parserListener = parserListener;
	}
}
