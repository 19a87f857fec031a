/*
 * Reads a text file on the DVR file system as chars. init names the file, exists and length
 * describe it, and open, read and close access its contents.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public interface IDvrTextReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String fileName);
	public boolean exists();
	public void open() throws IOException;
	public long length();
	public int read(char[] buffer, int offset, int length) throws IOException;
	public void close() throws IOException;
}
