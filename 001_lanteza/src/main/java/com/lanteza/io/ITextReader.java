/*
 * Character reader over media named by a base path and media name given to init. Callers open it,
 * read into char array slices and close it, while exists, lastModified and length describe the
 * source.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public interface ITextReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName);
	public void open() throws IOException;
	public void close() throws IOException;
	public boolean isOpen();
	public int read(char[] cbuf, int offset, int len) throws IOException;
	public boolean ready() throws IOException;
	public String getBasePath();
	public String getMediaName();
	public String getPath();
	public boolean exists();
	public long lastModified();
	public long length();
}
