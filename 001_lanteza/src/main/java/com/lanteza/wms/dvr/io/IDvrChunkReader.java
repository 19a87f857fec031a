/*
 * Reads a chunk file's bytes from a DVR file system. init binds the app, stream and file name;
 * open, read into a buffer and close follow, and length gives the size.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public interface IDvrChunkReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String fileName);
	public String getMediaName();
	public void open() throws IOException;
	public long length();
	public int read(byte[] buffer, int offset, int length) throws IOException;
	public void close() throws IOException;
}
