/*
 * Indexes a file into an HTTPStreamerSanJoseIndexItem and fills a LiveStreamPacketizerSanJoseChunk
 * for one sub-item's start-to-stop span.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;

public interface IMediaReaderSanJose
{
	void indexFile(HTTPStreamerSanJoseIndexItem indexItem);
	void fillChunk(HTTPStreamerSanJoseIndexItem indexItem, IHTTPStreamerSanJoseIndexItem indexSubItem, LiveStreamPacketizerSanJoseChunk chunk);
	void close();
}
