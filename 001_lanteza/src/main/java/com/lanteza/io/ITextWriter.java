/*
 * Text output to media named by a base path and media name given to init. The writes accept bytes,
 * chars or strings, either whole or as an offset and size slice, and isAppend and setAppend hold
 * an append flag. Callers open before writing and close after.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public interface ITextWriter
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName);
	public void open() throws IOException;
	public void close() throws IOException;
	public boolean isOpen();
	public void write(byte[] buf, int offset, int size);
	public void write(char[] cbuf) throws IOException;
	public void write(char[] cbuf, int offset, int size) throws IOException;
	public void write(String cbuf) throws IOException;
	public void write(String cbuf, int offset, int size) throws IOException;
	public boolean isAppend();
	public void setAppend(boolean append);
	public String getBasePath();
	public String getMediaName();
	public String getPath();
	public boolean exists();
	public long lastModified();
	public long length();
}
