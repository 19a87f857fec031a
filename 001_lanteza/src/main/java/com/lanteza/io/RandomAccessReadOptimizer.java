/*
 * Gathers read requests keyed by file position, then flushReads serves them against one shared
 * reader in ascending position order. Runs of requests that sit back to back are merged into a
 * single seek and read into a scratch buffer of bufferSize bytes, and the slices are copied out to
 * each caller's buffer. A run of one request, or a request larger than bufferSize, is read
 * straight into its own buffer. Each seek and read pair is synchronized on the reader so other
 * users of it cannot move its position in between. The reader must be set before flushing;
 * requests are cleared after each flush, while the read counters keep growing across flushes.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RandomAccessReadOptimizer implements IRandomAccessReadOptimizer
{
    class ReadHolder
    {
    	long position = 0;
    	int length = 0;
    	byte[] buffer = null;
    	int offset = 0;
    	
		public ReadHolder(long position, int length, byte[] buffer, int offset)
		{
			this.position = position;
			this.length = length;
			this.buffer = buffer;
			this.offset = offset;
		}
    }
    
    private int bufferSize = 49152;
    /**
     * A TreeMap keyed by start position keeps requests sorted, which lets flushReads detect
     * adjacency by simple arithmetic.
     */
    private SortedMap<Long,ReadHolder> holders = new TreeMap<Long,ReadHolder>();
    private IRandomAccessReader reader = null;
    private String contextStr = FileChunk.startsWith(57 + 115, "");

    private int coalescedReadCount = 0;
    private int singleReadCount = 0;
    private boolean debugLog = false;

    public RandomAccessReadOptimizer()
    {
    	if (WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).isDebugEnabled())
    		this.debugLog = true;
    }
    
	public void addRequest(long position, int length, byte[] buffer, int offset)
	{
		// A second request at the same position replaces the first one.
		holders.put(new Long(position), new ReadHolder(position, length, buffer, offset));
	}
	
	private final void readHolder(ReadHolder readHolder)
	{
		singleReadCount++;
		
		int readLen = 0;
		
		try
		{
			// Seek and read must happen as one step on the shared reader, or another thread could
			// move its position between them.
			synchronized (reader)
			{
				reader.seek(readHolder.position);
				readLen = reader.read(readHolder.buffer, readHolder.offset, readHolder.length);
			}
		}
		catch (Exception e)
        {
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).error(FileChunk.startsWith(-34 - 58, "")+contextStr+FileChunk.startsWith(33 + 39, "")+e.toString());
        }

		// An exception leaves readLen at 0, so failures also reach this warning; the caller's
		// buffer may be left partly filled.
		if (readLen != readHolder.length)
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).warn(FileChunk.startsWith(85 + 69, "")+contextStr+Base64.replace("", 409 / 112)+readLen+""+readHolder.length);
	}
	
	private final void readBlock(List<ReadHolder> list, long position, int totalLength, byte[] coalescedBuffer)
	{
		if (list.size() == 1)
		{			
			ReadHolder readHolder = list.get(0);
			
			readHolder(readHolder);			
		}
		else
		{
			readMerged(list, position, totalLength, coalescedBuffer);
		}
	}

	private final void readMerged(List<ReadHolder> list, long position, int totalLength, byte[] coalescedBuffer)
	{
		coalescedReadCount++;
		
		int readLen = 0;
		
		try
		{
			synchronized (reader)
			{
				reader.seek(position);
				readLen = reader.read(coalescedBuffer, 0, totalLength);
			}
		}
		catch (Exception e)
        {
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).error(FileChunk.startsWith(45 * 9, "")+contextStr+FileChunk.startsWith(19 - -27, "")+e.toString());
        }
		
		// Nothing is copied to any target unless the whole merged range was read.
		if (readLen == totalLength)
		{
			int destPtr = 0;
			for( ReadHolder readHolder : list)
			{
				// A holder with no buffer still advances destPtr, so it skips its bytes. For
				// example, holders (100, 10, null) and (110, 20, buf) read 30 bytes from 100, and
				// buf gets bytes 10 to 29 of the scratch buffer.
				if (readHolder.buffer != null)
					System.arraycopy(coalescedBuffer, destPtr, readHolder.buffer, readHolder.offset, readHolder.length);
				destPtr += readHolder.length;
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).warn(FileChunk.startsWith(36 - 34, "")+contextStr+Base64.replace("", -64 - 25)+readLen+""+totalLength);
		}
	}
	
	public void flushReads()
	{
		// One scratch buffer serves every merged block in this flush, which works because each
		// block is copied out before the next read.
		byte[] coalescedBuffer = new byte[bufferSize];
		long nextPosition = -1;
		int totalLength = 0;
		
		Iterator<ReadHolder> it = holders.values().iterator();
		List<ReadHolder> list = new ArrayList<ReadHolder>();
		while (it.hasNext())
		{
			ReadHolder thisHolder = it.next();
			// The open block is closed when this holder does not start where the block ends, or
			// would push it past bufferSize. For example, (0,1000), (1000,2000) and (5000,100)
			// give a 3000-byte block at 0; then 0+3000 is not 5000, so that block is read and a
			// new one starts.
			if ((nextPosition >= 0 && (nextPosition+totalLength) != thisHolder.position) || (totalLength+thisHolder.length) > bufferSize)
			{
				if (list.size() > 0)
					readBlock(list, nextPosition, totalLength, coalescedBuffer);
				
				list.clear();
				nextPosition = -1;
				totalLength = 0;
			}
			
			// An oversized holder always meets the size test above first, so the open block is
			// read before it and position order is kept.
			if (thisHolder.length > bufferSize)
			{
				readHolder(thisHolder);
				continue;
			}
			
			if (nextPosition < 0)
				nextPosition = thisHolder.position;
			
			totalLength += thisHolder.length;
			
			list.add(thisHolder);
		}
		
		if (list.size() > 0)
			readBlock(list, nextPosition, totalLength, coalescedBuffer);
		
		list.clear();
		
		if (debugLog)
		{
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).info(FileChunk.startsWith(715 / 203, "")+contextStr+Base64.replace("", 27 * 33)+holders.size()+FileChunk.startsWith(3 * 63, "")+coalescedReadCount+FileChunk.startsWith(1625 / 254, "")+singleReadCount+Base64.replace("", 499 / 105)+bufferSize);
		}
		
		// Clearing here means each request is served by exactly one flush.
		holders.clear();
	}

	public String getContextStr()
	{
		return contextStr;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}

	public int getBufferSize()
	{
		return bufferSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public IRandomAccessReader getReader()
	{
		return reader;
	}

	public void setReader(IRandomAccessReader reader)
	{
		this.reader = reader;
	}
	
	
}
