/*
 * Adds double buffering in front of a reader. Callers copy from buffer, which holds bufferLength
 * bytes starting at bufferPos, while one FileChunk is filled on an IOScheduler pool thread through
 * an IORequest whose work lands in executeIORequest. When a read leaves the buffered range,
 * fetchChunk waits for any request in flight, then takes the ready chunk if it covers the
 * position, or else schedules a read there and waits once more; it then swaps byte arrays between
 * chunk and buffer so no data is copied. After each read or write, scheduleReadAhead queues the
 * next window in the current direction once the pointer passes the trigger offset. Waiting and
 * state checks use ioRequest's monitor, and the scheduler is found only through a non-null stream.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public class ScheduledRandomAccessReaderWrapper implements IIOTarget, IRandomAccessReader, IRandomAccessWriter
{
	public static final int DEFAULT_BUFFERSIZE = 64*1024;
	public static final int DEFAULT_READAHEADTRIGGER = 32*1024;
	public static final int BUFFERPADDING = 0;
		
	private long filePointer = 0;
	private int bufferSize = DEFAULT_BUFFERSIZE;
	private int readAheadTrigger = DEFAULT_READAHEADTRIGGER;
	private int direction = 1;
	
	private IRandomAccessReader reader = null;
	private IMediaStream stream = null;
	private long mediaLength = 0;
	
	private IORequest ioRequest = null;
	private FileChunk chunk = null;
	private byte[] buffer = null;
	private int bufferLength = 0;
	/**
	 * A value of -1 means nothing is buffered yet, so read and write first wait for the fetch that
	 * open started.
	 */
	private long bufferPos = -1;
	private boolean readAheadPending = false;
	private FileChunk pendingChunk = null;
	/**
	 * Set by the pool thread only when a read returned bytes, then consumed and cleared by
	 * fetchChunk.
	 */
	private FileChunk readyChunk = null;
	private IOScheduler ioScheduler = null;
	private boolean open = false;
	
	
	public ScheduledRandomAccessReaderWrapper(IMediaStream stream, IRandomAccessReader reader, int bufferSize, int readAheadTrigger)
	{
		this.reader = reader;
		this.stream = stream;
		// The length is captured once, and read and write bound themselves by this value.
		mediaLength = reader.length();

		ioRequest = new IORequest(this);
		
		if (stream != null)
			ioScheduler = stream.getStreams().getVHost().getIOScheduler();
		
		this.bufferSize = bufferSize;
		this.readAheadTrigger = readAheadTrigger;
		
		// Two arrays of bufferSize exist: the chunk's array is filled in the background and buffer
		// serves callers; fetchChunk trades them.
		chunk = new FileChunk(0, this.bufferSize);
		chunk.allocate();
		
		buffer = new byte[this.bufferSize];
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, String inPath, String targetPath, String extension) 
	{
	}

	public void open() throws IOException
	{
		open=true;
		
		// Waits out any earlier request before starting the first window at position 0.
		prepareChunk(-1);
		chunk.setPos(0);
		pendingChunk = chunk;
		
		ioScheduler.execute(ioRequest);
	}
	
	public void close()
	{
		boolean scheduled = false;
		// If the state is anything but 2, open is cleared at once, so a request that has not yet
		// run returns without reading. At state 2 the method instead waits for completion before
		// clearing open.
		synchronized (ioRequest)
		{
			if (ioRequest.getState() != 2)
			{
				open=false;
				scheduled = true;
			}
		}
		
		if (!scheduled)
		{
			prepareChunk(-1);
			
			synchronized (ioRequest)
			{
				open=false;
			}
		}
	}
	
	public void executeIORequest()
	{
		// Runs on a pool thread and does nothing once close has cleared open.
		if (!open)
			return;
		
		IRandomAccessReader readerRef = reader;
		if (readerRef == null)
			return;
		
		FileChunk thisChunk = pendingChunk;
		if (thisChunk != null)
		{
			int bytesRead = 0;
		
			byte[] readBuffer = thisChunk.getBuffer();
			if (readBuffer != null)
			{
				int length = readBuffer.length;
				
				try
				{
					readerRef.seek(thisChunk.getPos());
					bytesRead = readerRef.read(readBuffer, 0, length);
					thisChunk.setLength(bytesRead);
				}
				catch (Exception e)
		        {
					WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(FileChunk.startsWith(19 * 31, "")+e.toString());
					e.printStackTrace();
		        }
			}
			
			// When zero bytes are read or an exception occurs, readyChunk stays unset, which makes
			// fetchChunk's second pass fail.
			if (bytesRead > 0)
				readyChunk = thisChunk;
		}
	}
	
	private final boolean prepareChunk(long pos)
	{
		// If a request is still queued (state 1), its chunk is re-aimed at pos and true is
		// returned. Otherwise the method waits for any request in flight and returns false, so the
		// caller must schedule a new one.
		if (pos >= 0)
		{
			synchronized (ioRequest)
			{
				if (ioRequest.getState() == 1 && pendingChunk != null)
				{
					pendingChunk.setPos(pos);
					return true;
				}
			}
		}
		
		try
		{
			synchronized (ioRequest)
			{
				// The calling thread blocks here until the monitor is notified; the client is
				// touched and its waiting-for-I/O count raised around the wait.
				if (ioRequest.getState() != 0)	// wait if we are pending completion of an I/O Task.
				{
					Client client = null;
					IMediaStream streamRef = stream;
					if (streamRef != null)
					{
						client = (Client)streamRef.getClient();
					}
					
					if (client != null)
					{
						client.touch();
						client.incWaitingForIOCount();
					}
					
					try
					{
						ioRequest.wait();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(FileChunk.startsWith(63 * 63, "")+e.toString());
					}
					
					if (client != null)
					{
						client.touch();
						client.decWaitingForIOCount();
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(Base64.replace("", 57 * 53)+e.toString());
		}	
		
		return false;
	}

	/**
	 * This loop makes at most two passes: it first takes the ready chunk if that chunk covers pos,
	 * then schedules one read, and fails with a log message if that read does not cover pos
	 * either.
	 */
	private final boolean fetchChunk(long pos, int length)
	{
		long curPos = 0;
		
		boolean newChunk = false;
		
		FileChunk fchunk = null;
		while (true)
		{			
			prepareChunk(-1);			
			
			fchunk = readyChunk;
			
			if (fchunk != null)
			{
				curPos = fchunk.getPos();
				long nextPos = fchunk.getLength(); 
				// The chunk's length is the byte count it read, so it covers [curPos,
				// curPos+length).
				if (pos < curPos || pos >= (curPos+nextPos))
					fchunk = null;
				
				// The ready chunk is dropped even when it misses pos.
				readyChunk = null;
			}
			
			if (fchunk != null)
				break;
			
			if (newChunk)
			{
				WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(FileChunk.startsWith(30 - -25, "")+reader.getMediaName()+Base64.replace("", 37 * 37)+pos+""+length);
				return false;
			}
			newChunk = true;
			
			long prevPos = pos;
			long chunkPos;
			
			// This picks the next window from where the buffer is. With bufferSize 65536 and
			// bufferPos 131072, pos 100000 gives 65536; pos 200000 gives 196608; and pos 400000 is
			// at least 262144, so the window starts at pos itself.
			if (prevPos < bufferPos)
			{
				chunkPos = bufferPos-bufferSize;
				if (prevPos < chunkPos)
					chunkPos = prevPos;
			}
			else
			{
				chunkPos = bufferPos+bufferSize;
				if (prevPos >= (chunkPos + bufferSize))
					chunkPos = prevPos;
			}
			
			
			if (chunkPos < 0)
				chunkPos = 0;
			
			// The window is pulled back so that it ends at mediaLength; for example, mediaLength
			// 100000 caps chunkPos at 34464.
			if ((chunkPos + bufferSize) > mediaLength)
				chunkPos = mediaLength - bufferSize;
			
			chunk.setPos(chunkPos);
			pendingChunk = chunk;
			
			ioScheduler.execute(ioRequest);
		}
		
		// The swap hands the filled array to callers and returns the old one to the chunk for the
		// next background read. It is only safe because prepareChunk has waited until no request
		// is in flight.
		bufferLength = fchunk.getLength();
		bufferPos = fchunk.getPos();
		byte[] sbuffer = buffer;
		buffer = fchunk.getBuffer();
		fchunk.setBuffer(sbuffer);
		
		// Clearing this flag lets the next read or write schedule a read-ahead from the new
		// window.
		readAheadPending = false;
		
		return true;
	}

	
	public long getFilePointer()
	{
		return filePointer;
	}

	private final void scheduleReadAhead(long pos)
	{
		long readAhead = -1;
		
		if (direction == 1)
		{ 
			// With a 64K buffer, a 32K trigger and bufferPos 0, a pointer of 40000 passes 32768,
			// so the window at 65536 is requested.
			if (pos > (bufferPos + readAheadTrigger))
				readAhead = ((bufferPos+bufferSize)-BUFFERPADDING);
		}
		else
		{
			if (pos < (bufferPos + readAheadTrigger))
				readAhead = (bufferPos-bufferSize)+BUFFERPADDING;
		}
		
		if (readAhead != -1)
		{
			if (readAhead < 0)
				readAhead = 0;
				
			if ((readAhead + bufferSize) > mediaLength)
				readAhead = mediaLength - bufferSize;
				
			if (readAhead < 0)
				readAhead = 0;
				
			// Skipped when clamping lands back on the current window; a true result from
			// prepareChunk means a queued request was re-aimed, so nothing new is queued.
			if (readAhead != bufferPos && !prepareChunk(readAhead))
			{
				chunk.setPos(readAhead);
				pendingChunk = chunk;
				ioScheduler.execute(ioRequest);
			}
			// Set even when nothing was queued, so no further read-ahead is tried until the next
			// fetchChunk.
			readAheadPending = true;
		}		
	}
	
	public int getDirecton()
	{
		return direction;
	}
	
	public void setDirecton(int direction)
	{
		boolean changed = direction != this.direction;
		this.direction = direction;
		
		// A change of direction cancels the pending flag, so a read-ahead in the new direction is
		// scheduled at once from filePointer.
		if (changed) 
			readAheadPending = false;
				
		if (!readAheadPending)
			scheduleReadAhead(filePointer);
	}
	
	public void seek(long pos)
	{
		// This only moves the pointer; I/O happens on the next read or write.
		this.filePointer = pos;
	}
	
	public int write(IFasterByteArrayOutputStream bufOut, int offset, int length, int truncLen, int paddingLen) 
	{	
		if (reader == null || mediaLength <= 0 || filePointer >= mediaLength ) 
			return -1;
		
		if (length == 0)
			return 0;
			
		if ((filePointer + length) > mediaLength)
			length = (int)(mediaLength-filePointer);
		
		int total = 0;
		
		if (bufferPos < 0)
			prepareChunk(-1);
		
		while (true)
		{
			int readLen = 0;
			// If the whole request lies inside the buffer it takes one copy. If only the first
			// byte does, the buffer's tail is copied and the loop goes on; otherwise a fetch is
			// needed.
			if (bufferPos >= 0 && filePointer >= bufferPos && (filePointer + length) <= (bufferPos + bufferLength))
			{
				readLen = length;
				int pos = (int)(filePointer-bufferPos);
				total += bufOut.write(buffer, pos, readLen, offset, truncLen, paddingLen);
				filePointer += readLen;
				offset += readLen;
				break;
			}
			else if (filePointer >= bufferPos && (filePointer+1) <= (bufferPos + bufferLength))
			{
				readLen = (int)(bufferLength-(filePointer-bufferPos));
				int pos = (int)(filePointer-bufferPos);
				total += bufOut.write(buffer, pos, readLen, offset, truncLen, paddingLen);
				filePointer += readLen;
				length -= readLen;
				offset += readLen;
			}
			else
			{
				if (!fetchChunk(filePointer, length))
				{
					// Returns -1 only when nothing was transferred; otherwise the partial count is
					// returned.
					if (total == 0)
						total = -1;
					break;
				}
			}
		}
		
		if (!readAheadPending)
			scheduleReadAhead(filePointer);
		
		return total;
	}

	public int read(byte[] targetBuffer, int offset, int length) 
	{	
		if (reader == null || mediaLength <= 0 || filePointer >= mediaLength ) 
			return -1;
		
		if (length == 0)
			return 0;
			
		if ((filePointer + length) > mediaLength)
			length = (int)(mediaLength-filePointer);
		
		int total = 0;
		
		if (bufferPos < 0)
			prepareChunk(-1);
		
		while (true)
		{
			int readLen = 0;
			if (bufferPos >= 0 && filePointer >= bufferPos && (filePointer + length) <= (bufferPos + bufferLength))
			{
				readLen = length;
				int pos = (int)(filePointer-bufferPos);
				System.arraycopy(buffer, pos, targetBuffer, offset, readLen);
				filePointer += readLen;
				offset += readLen;
				// Unlike write, which adds bufOut.write's return value, read counts the bytes it
				// copied.
				total += length;
				break;
			}
			else if (filePointer >= bufferPos && (filePointer+1) <= (bufferPos + bufferLength))
			{
				readLen = (int)(bufferLength-(filePointer-bufferPos));
				int pos = (int)(filePointer-bufferPos);
				System.arraycopy(buffer, pos, targetBuffer, offset, readLen);
				filePointer += readLen;
				length -= readLen;
				offset += readLen;
				total += readLen;
			}
			else
			{
				if (!fetchChunk(filePointer, length))
				{
					if (total == 0)
						total = -1;
					break;
				}
			}
		}
		
		if (!readAheadPending)
			scheduleReadAhead(filePointer);
		
		return total;
	}

	public boolean exists() 
	{
		return reader.exists();
	}

	public String getBasePath() 
	{
		return reader.getBasePath();
	}

	public String getMediaExtension() 
	{
		return reader.getMediaExtension();
	}

	public String getMediaName() 
	{
		return reader.getMediaName();
	}

	public String getPath() 
	{
		return reader.getPath();
	}

	public boolean isOpen() 
	{
		return reader.isOpen();
	}

	/**
	 * This asks the reader each time, while read and write stay bounded by the mediaLength taken
	 * at construction.
	 */
	public long length() 
	{
		return reader.length(); 
	}

	public long lastModified() 
	{
		return reader.lastModified();
	}

}
