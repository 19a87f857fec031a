/*
 * Writes a chunk file's bytes into a DVR file system. init binds the app, stream and file name,
 * after which the file is opened, written from buffers and closed.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public interface IDvrChunkWriter
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String fileName);
	public void open() throws IOException;
	public void write(byte[] buffer, int offset, int length) throws IOException;
	public void close() throws IOException;
}
