/*
 * Listener for a media reader's lifecycle: creation, init, open, metadata extraction and close.
 * Every step except creation is reported with the stream involved.
 */
package com.lanteza.wms.stream;

public interface IMediaReaderActionNotify
{
	public void onMediaReaderCreate(IMediaReader mediaReader);
	public void onMediaReaderInit(IMediaReader mediaReader, IMediaStream stream);
	public void onMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream);
	public void onMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream);
	public void onMediaReaderClose(IMediaReader mediaReader, IMediaStream stream);
}
