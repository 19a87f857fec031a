/*
 * Contract for a reader that exposes a MediaList for a media name under a base path. It takes its
 * reader item and properties through setters. init also supplies the application instance, stream,
 * read type and HTTP streamer session, and open, close and isOpen manage its open state.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.medialist.MediaList;

public interface IMediaListReader
{
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);
	public void setProperties(WMSProperties properties);
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReadType, String basePath, String mediaName, IHTTPStreamerSession httpStreamerSession);
	public void open(String basePath, String mediaName);
	public void close();
	public boolean isOpen();
	public MediaList getMediaList();
}
