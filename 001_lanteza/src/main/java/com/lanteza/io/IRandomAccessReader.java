/*
 * Reads bytes at a chosen position from media named by the base path, name and extension given to
 * init. Callers open before reading and close after. seek moves the position that getFilePointer
 * reports, and exists, lastModified and length describe the source.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public interface IRandomAccessReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension);
	public void open() throws IOException;
	public void close() throws IOException;
	public boolean isOpen();
	public long getFilePointer();
	public void seek(long pos);
	public int read(byte[] buf, int offset, int size);
	public int getDirecton();
	public void setDirecton(int direction);
	public String getBasePath();
	public String getMediaName();
	public String getMediaExtension();
	public String getPath();
	public boolean exists();
	public long lastModified();
	public long length();
}
