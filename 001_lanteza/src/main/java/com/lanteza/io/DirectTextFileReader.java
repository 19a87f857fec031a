/*
 * Reads characters from the file at basePath/mediaName through a FileReader, which decodes with
 * the platform default charset. init must run first to fix the File. open creates the reader,
 * replacing any earlier one, and read, ready and close share one lock with it. The metadata
 * methods query the File directly and do not need the reader to be open.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class DirectTextFileReader implements ITextReader
{
	private static final Class<DirectTextFileReader> CLASS = DirectTextFileReader.class;
	/**
	 * Kept from init but not used by the methods here.
	 */
	protected IApplicationInstance appInstance;
	protected IMediaStream stream;
	protected String basePath;
	protected String mediaName;
	protected File file;
	protected String fullPath;
	
	protected Object fileLock = new Object();
	protected FileReader fileReader = null;
	
	public DirectTextFileReader()
	{
		super();
	}
	
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName) {
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaName = mediaName;
		// Unlike the random-access classes, the path is joined straight from basePath and
		// mediaName without going through the stream.
		this.file = new File(basePath, mediaName);
		this.fullPath = file.getAbsolutePath();
		
	}
	
	@Override
	public void open() throws IOException
	{
		synchronized (fileLock)
		{
			if (this.fileReader != null)
				close();

			this.fileReader = new FileReader(file);
		}
	}
	
	@Override
	public int read(char[] cbuf, int offset, int len) throws IOException
	{
		synchronized (fileLock)
		{
			// Returns 0 when not open, while an open reader at end of file passes through
			// FileReader's -1.
			if (fileReader == null)
				return 0;
			
			return this.fileReader.read(cbuf, offset, len);
		}
	}
	
	@Override
	public boolean ready() throws IOException
	{
		synchronized (fileLock)
		{
			// A closed reader reports not ready instead of throwing.
			if (fileReader == null)
				return false;
			return this.fileReader.ready();
		}
	}

	@Override
	public void close() throws IOException
	{
		synchronized (fileLock)
		{
			if (this.fileReader != null)
				this.fileReader.close();
			// Skipped if the FileReader's close throws, leaving isOpen true.
			this.fileReader = null;
		}
	}
	
	@Override
	public boolean isOpen()
	{
		synchronized (fileLock)
		{
			return (fileReader != null);
		}
	}
	
	@Override
	public String getBasePath()
	{
		return basePath;
	}
	
	@Override
	public String getMediaName()
	{
		return mediaName;
	}
	
	@Override
	public boolean exists()
	{
		return (file.exists());
	}
	
	@Override
	public long lastModified()
	{
		try
		{
			return file.lastModified();
		}
		catch(Exception e)
		{
			// Failures are logged and reported as 0.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.replace("", 1034 / 200) + e.toString());
		}
		return 0;
	}
	
	@Override
	public long length()
	{
		try
		{
			return file.length();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.replace("", 59 * 3) + e.toString());
		}
		return 0;
	}
	
	@Override
	public String getPath()
	{
		return fullPath;
	}
}
