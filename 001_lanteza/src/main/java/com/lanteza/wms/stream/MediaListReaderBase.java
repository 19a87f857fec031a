/*
 * Abstract base holding the common state of a media list reader: application instance, stream,
 * read type, base path, media name, file extension and HTTP streamer session. setMediaReaderItem
 * must be called before init, because init reads the file extension from that item. lock is a
 * private object unless a stream is given, in which case it becomes the stream itself, so
 * subclasses that synchronize on lock share the stream's monitor.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public abstract class MediaListReaderBase  implements IMediaListReader
{
	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected String mediaReadType = null;
	protected String basePath = null;
	protected String mediaName = null;
	protected MediaReaderItem mediaReaderItem = null;
	protected String mediaExtension = "";
	/**
	 * Replaced by the stream in init whenever the stream is non-null.
	 */
	protected Object lock = new Object();
	protected String mediaReaderType = FileChunk.startsWith(63 - 57, "");
	protected String mediaReaderExt = FileChunk.startsWith(29 - 4, "");
	protected IHTTPStreamerSession httpStreamerSession = null;

    public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReadType, String basePath, String mediaName, IHTTPStreamerSession httpStreamerSession)
	{
		this.appInstance = appInstance;

		this.stream = stream;
		if(stream != null)
			this.lock = this.stream;
		
		this.mediaReadType = mediaReadType;
		// Lowercases the field's current value; mediaReaderExt then ends up equal to that
		// lowercased reader type.
		this.mediaReaderType = mediaReaderType.toLowerCase();
		this.mediaReaderExt = this.mediaReaderType;

		this.basePath = basePath;
		this.mediaName = mediaName;
		// Throws NullPointerException if setMediaReaderItem has not been called first.
		this.mediaExtension = this.mediaReaderItem.getFileExtension();
		this.httpStreamerSession = httpStreamerSession;
	}
    
    public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
    {
    	this.mediaReaderItem = mediaReaderItem;
    }
	
    public String getMediaExtension()
    {
    	return mediaExtension;
    }
    
	/**
	 * @return the httpStreamerSession
	 */
	public IHTTPStreamerSession getHTTPStreamerSession()
	{
		return httpStreamerSession;
	}

	/**
	 * @param httpStreamerSession the httpStreamerSession to set
	 */
	public void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		this.httpStreamerSession = httpStreamerSession;
	}
}
