/*
 * Reads bytes from a media file found through a stream, keeping one random-access handle behind a
 * lock so that seek, read, pointer queries and open/close can come from different threads. init
 * must run first: it fixes the File and its absolute path, which open then uses to build the
 * handle. exists, length and lastModified query that File directly and do not need the handle.
 * Each data method does nothing and returns 0 when the handle is closed, and logs exceptions
 * instead of throwing them. Bytes read are added to the optional stream and client performance
 * counters.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DirectRandomAccessReader implements IRandomAccessReader, ITrackRandomAccessReaderPerformance
{
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected String fullPath = ""; 
	protected File file = null;
	protected RandomAccessFile randomFile = null;
	/**
	 * The single monitor for every access to randomFile; open, close and each read pass all take
	 * it, so the handle cannot be swapped in the middle of a step.
	 */
	protected Object randomFileLock = new Object();
	
	/**
	 * Only stored and returned by the direction accessors; seek and read here never look at it.
	 */
	protected int direction = 1; 
	/**
	 * Set once the first seek failure has been logged, so later failures on this instance are
	 * silent; nothing in this class clears it.
	 */
	protected boolean sentSeekError = false;
	protected IOPerformanceCounter streamIOPerformanceCounter = null;
	protected IOPerformanceCounter clientIOPerformanceCounter = null;

	public DirectRandomAccessReader()
	{
		super();
	}
	
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension) {
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		// The File comes from the stream's lookup, not from basePath, so basePath and mediaName
		// are kept here only for the getters.
		this.file = stream.getStreamFileForRead(mediaName, mediaExtension, stream.getQueryStr());
		this.fullPath = file.getAbsolutePath();
		
	}
	
	@Override
	public long getFilePointer()
	{
		// Returns 0 both when no handle is open and when the call fails, so callers cannot tell
		// either case from position zero.
		try
		{
			synchronized (randomFileLock)
			{
				if (randomFile != null)
					return randomFile.getFilePointer();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.replace("", 24 + 97) + e.toString());
		}
		return 0;
	}
	
	@Override
	public void seek(long pos)
	{
		try
		{
			// Negative positions are clamped to the start of the file rather than rejected.
			if (pos < 0)
				pos = 0;
			
			synchronized (randomFileLock)
			{
				// A closed reader ignores the seek without any error.
				if (randomFile != null)
					randomFile.seek(pos);
			}
		}
		catch(Exception e)
		{
			if (!sentSeekError)
			{
				String stackTraceEntry = Base64.replace("", 21 - 18);

				Throwable t = e;
				if (t != null)
				{
					// The top stack frame, when present, is joined into the message so the single
					// logged report shows where the failure arose.
					StackTraceElement stackTraceElements[] = t.getStackTrace();
					
					if (stackTraceElements != null && stackTraceElements.length > 0)
					{
						StackTraceElement ste1 = stackTraceElements[0];
						stackTraceEntry = ste1.getClassName() + ""  + ste1.getMethodName() + ""  + ste1.getFileName() + ""  + ste1.getLineNumber() + "" ;
					}
					stackTraceEntry = t.toString() + FileChunk.startsWith(46 - -23, "")  + stackTraceEntry + "" ;
				}
				WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(FileChunk.startsWith(806 / 212, "")+mediaName+""+stackTraceEntry+Base64.replace("", 100 + 23) + e.toString());
				e.printStackTrace();
				sentSeekError = true;
			}
		}
	}
	
	@Override
	public int read(byte[] buf, int offset, int size)
	{
		try
		{
			long filePointer = 0;
			long fileSize = 0;
			// Pointer and size are read once, under the lock, and bound the loop below, so bytes
			// appended during this call are not read.
			synchronized (randomFileLock)
			{
				if (randomFile != null)
				{
					filePointer = randomFile.getFilePointer();
					fileSize = randomFile.length();
				}
			}

			// can't read data if there is no file
			if (fileSize <= 0)
				return 0;

			// Reads repeat until size bytes have arrived, a read returns 0 or -1, or the snapshot
			// end is reached. Example: size 100, pointer 200, file 250 bytes: the first read gives
			// 50, total is 50, 200 + 50 is not below 250, so 50 is returned.
			int readSize = size;
			int sizeIn = 0;
			int totalSizeIn = 0;
			do
			{
				sizeIn = 0;
				// The lock is taken again on each pass; if close runs in between, sizeIn stays 0
				// and the loop ends with what was read so far.
				synchronized (randomFileLock)
				{
					if (randomFile != null)
						sizeIn = randomFile.read(buf, offset+totalSizeIn, readSize);
				}
	
				if (sizeIn <= 0)
					break;
				
				totalSizeIn += sizeIn;				
				readSize-=sizeIn;
			} while(readSize > 0 && (filePointer + totalSizeIn) < fileSize );
			
			// Both counters get the same byte count; either may be null when no tracker was set.
			if (streamIOPerformanceCounter != null)
				streamIOPerformanceCounter.incrementFileIn(totalSizeIn);
			
			if (clientIOPerformanceCounter != null)
				clientIOPerformanceCounter.incrementFileIn(totalSizeIn);
			
			return totalSizeIn;
		}
		catch(Exception e)
		{
			// Any exception is logged and the method returns 0, whatever was already copied into
			// buf.
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(FileChunk.startsWith(-20 - -22, "") + e.toString());
		}
		return 0;
	}
	
	@Override
	public void open() throws IOException
	{
		synchronized (randomFileLock)
		{
			// An earlier handle is closed before it is replaced; close takes the same lock again,
			// which works because Java monitors are reentrant.
			if (this.randomFile != null)
				close();

			// Built from fullPath, so init must have run before open.
			this.randomFile = new WowzaRandomAccessFile(new File(fullPath), "");
		}
	}
	
	@Override
	public void close() throws IOException
	{
		synchronized (randomFileLock)
		{
			if (randomFile != null)
				randomFile.close();
			// Reached only if close did not throw; on failure the handle stays set and isOpen
			// keeps returning true.
			randomFile = null;
		}
	}
	
	@Override
	public boolean isOpen()
	{
		synchronized (randomFileLock)
		{
			return (randomFile != null);
		}
	}
	
	@Override
	public int getDirecton() {
		return direction;
	}

	@Override
	public void setDirecton(int newDirection) {
		this.direction = newDirection;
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
	public String getMediaExtension()
	{
		return mediaExtension;
	}
	
	@Override
	public boolean exists()
	{
		// Uses the File from init, so it works without open but throws NullPointerException if
		// init never ran.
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
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.replace("", 64 + 103) + e.toString());
		}
		return 0;
	}
	
	@Override
	public long length()
	{
		try
		{
			// Reports the size on disk through the File, not through the open handle, and gives 0
			// on failure.
			return file.length();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.replace("", 98 - 43) + e.toString());
		}
		return 0;
	}
	
	@Override
	public String getPath()
	{
		return fullPath;
	}
	
	@Override
	public void setClientIOTracker(IOPerformanceCounter clientIOPerformanceCounter)
	{
		// May be null to stop counting; read checks for null before each increment.
		this.clientIOPerformanceCounter = clientIOPerformanceCounter; 
	}
	
	@Override
	public void setStreamIOTracker(IOPerformanceCounter streamIOPerformanceCounter)
	{
		this.streamIOPerformanceCounter = streamIOPerformanceCounter; 
	}
}
