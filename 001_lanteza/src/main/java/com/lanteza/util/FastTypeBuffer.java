/*
 * Holds a table of fixed-size entries, each holding one or more big-endian integers. The table is
 * either fully in memory through setData or paged from an IRandomAccessReader into one reused
 * chunk buffer. An entry is entrySize bytes long and is split into segments of dataSize bytes, and
 * the getters read one segment of one entry. In reader mode, setTotalSize, the start position and
 * allocateBuffer must come before any read, and generate*Index must run before a search. Chunk
 * loads and index building hold the shared lock, which becomes the reader itself.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

import java.util.SortedMap;
import java.util.TreeMap;

public class FastTypeBuffer
{
	public static final int DEFAULT_BUFFER_SIZE = 16384;
	
	/**
	 * Holds the whole table in memory mode, or only the chunk currently loaded in reader mode.
	 */
	protected byte[] data = null;
	protected int entrySize = 4;
	protected int dataSize = 4;
	protected int totalSize = -1;

	/**
	 * Byte offset within the reader where entry 0 begins.
	 */
	protected long randomAccessReaderStartPos = -1;
	protected IRandomAccessReader randomAccessReader = null;
	
	protected int bufferSize = DEFAULT_BUFFER_SIZE;
	/**
	 * Set only by allocateBuffer. Chunk math divides by it, so reader-mode reads need
	 * allocateBuffer first.
	 */
	protected int entriesPerBuffer = 0;
	/**
	 * -1 means no chunk is loaded yet, so the first read always triggers a load.
	 */
	protected int currChunk = -1;
	
	/**
	 * Maps the search value in the last entry of each chunk to the index of that chunk's first
	 * entry.
	 */
	protected SortedMap searchIndex = null;
	
	protected Object lock = new Object();
	
	protected String name = Base64.replace("sicge|b", 387 / 64);
	
	public byte[] getData()
	{
		return data;
	}

	/**
	 * totalSize is taken from the array length, so a null array throws here.
	 */
	public void setData(byte[] data)
	{
		this.data = data;
		totalSize = data.length;
	}
	
	
	public int getEntrySize()
	{
		return entrySize;
	}

	public void setEntrySize(int entrySize)
	{
		this.entrySize = entrySize;
	}
	
	public int getDataSize()
	{
		return dataSize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}
	
	public long getLong(int i)
	{
		return getLong(i, 0);
	}
	
	/**
	 * Reads size bytes, most significant first; 00 00 00 00 00 00 01 02 gives 258. The 8-byte case
	 * is written out, and other sizes go to BufferUtils.
	 */
	private final long bytesToLong(byte[] pData, int offset, int size)
	{
		if(size==8)
		{
			// unroll loop
			long lLong1 = 0;
		
			lLong1 = (lLong1 | (pData[offset+0] & 0xff)) << 8;
			lLong1 = (lLong1 | (pData[offset+1] & 0xff)) << 8;
			lLong1 = (lLong1 | (pData[offset+2] & 0xff)) << 8;
			lLong1 = (lLong1 | (pData[offset+3] & 0xff)) << 8;
			lLong1 = (lLong1 | (pData[offset+4] & 0xff)) << 8;
			lLong1 = (lLong1 | (pData[offset+5] & 0xff)) << 8;
			lLong1 = (lLong1 | (pData[offset+6] & 0xff)) << 8;
			lLong1 = (lLong1 | (pData[offset+7] & 0xff));
			
			return lLong1;
		}
		
		return BufferUtils.byteArrayToLong(pData, offset, size);
	}
	
	/**
	 * The byte offset is i*entrySize + segment*dataSize; for example, entrySize 12, dataSize 4, i
	 * 2 and segment 1 give offset 28. In reader mode, i is first turned into an index within the
	 * loaded chunk. With no data, the result is 0.
	 */
	public long getLong(int i, int segment)
	{
		long value = 0;
		
		if(data != null)
		{
			if(randomAccessReader != null)
			{
				synchronized(lock)
				{
					i = loadChunkForIndex(i);
					value = bytesToLong(data, i*entrySize + segment*dataSize, dataSize);
				}
			}
			else
			{
				value = bytesToLong(data, i*entrySize + segment*dataSize, dataSize);
			}
		}
		
		return value;
	}
	
	public int getInt(int i)
	{
		return getInt(i,0);	
	}

	/**
	 * Same big-endian decoding as bytesToLong, with the 4-byte case written out.
	 */
	private final int bytesToInt(byte[] pData, int offset, int size)
	{
		if(size==4)
		{
			// unroll loop
			int lInt1 = 0;
			
			lInt1 = (lInt1 | (pData[offset+0] & 0xff)) << 8;
			lInt1 = (lInt1 | (pData[offset+1] & 0xff)) << 8;
			lInt1 = (lInt1 | (pData[offset+2] & 0xff)) << 8;
			lInt1 = (lInt1 | (pData[offset+3] & 0xff));
						
			return lInt1;
		}
		
		return BufferUtils.byteArrayToInt(pData, offset, size);
	}
	
	public int getInt(int i, int segment)
	{
		int value = 0;
		
		if(data != null)
		{
			if(randomAccessReader != null)
			{
				synchronized(lock)
				{
					i = loadChunkForIndex(i);
					value = bytesToInt(data, i*entrySize + segment*dataSize, dataSize);
				}
			}
			else
			{
				value = bytesToInt(data, i*entrySize + segment*dataSize, dataSize);
			}
		}
		
		return value;
	}

	public long getRandomAccessReaderStartPos()
	{
		return randomAccessReaderStartPos;
	}

	public void setRandomAccessReaderStartPos(long randomAccessReaderStartPos)
	{
		this.randomAccessReaderStartPos = randomAccessReaderStartPos;
	}

	public int length()
	{
		return totalSize/entrySize;
	}

	public int binarySearchInt(int value)
	{
		return binarySearchInt(value, 0);
	}

	/**
	 * Expects the entries to be sorted in ascending order by this segment. It returns the entry
	 * index on a match, or -(insertion point + 1) otherwise. With an index, tailMap finds the
	 * first chunk whose last value is at least the target; only that chunk is loaded and searched,
	 * and results are offset by iBufPos. If no such chunk exists, the result is -(length()+1).
	 */
	public int binarySearchInt(int value, int segment)
	{
		int iMax = length()-1;
		int iMin = 0;
		int iBufPos = 0;
		
		synchronized(lock)
		{
			if(searchIndex != null)
			{		
				SortedMap tailMap = searchIndex.tailMap(new Integer(value));
				if(tailMap.isEmpty())
					return -(length()+1);
				
				iBufPos = ((Integer)tailMap.get((Integer)tailMap.firstKey())).intValue();	
				loadChunkForIndex(iBufPos);
				
				iMax = entriesPerBuffer-1;
				if(iBufPos+iMax >= length())
					iMax = length()-iBufPos-1;
			}
			
			while (iMin <= iMax)
			{
				int iMid = (iMin+iMax)/2;
				int iRand = BufferUtils.byteArrayToInt(data, iMid*entrySize + segment*dataSize, dataSize);
				
				if(value < iRand)
				{
					iMax = iMid-1;
					if(iMax < iMin)
						return -(iBufPos+iMid+1);
				}
				else if(value > iRand)
				{
					iMin = iMid+1;
					if(iMin > iMax)
						return -(iBufPos+iMid+2);
				}
				else
				{
					return iBufPos+iMid;
				}
			}

			// Reached only when the range starts out empty, for example with no entries.
			return -1;
		}
	}
	
	public int binarySearchLong(long value)
	{
		return binarySearchLong(value, 0);
	}

	/**
	 * Long version of binarySearchInt, with the same chunk lookup and negative encoding.
	 */
	public int binarySearchLong(long value, int segment)
	{
		int iMax = length()-1;
		int iMin = 0;
		int iBufPos = 0;

		synchronized(lock)
		{
			if(searchIndex != null)
			{		
				SortedMap tailMap = searchIndex.tailMap(new Long(value));
				if(tailMap.isEmpty())
					return -(length()+1);
				
				iBufPos = ((Integer)tailMap.get((Long)tailMap.firstKey())).intValue();	
				loadChunkForIndex(iBufPos);
				
				iMax = entriesPerBuffer-1;
				if(iBufPos+iMax >= length())
					iMax = length()-iBufPos-1;
				
			}
			
			while (iMin <= iMax)
			{
				int iMid = (iMin+iMax)/2;
				long iRand = BufferUtils.byteArrayToLong(data, iMid*entrySize + segment*dataSize, dataSize);
				
				if(value < iRand)
				{
					iMax = iMid-1;
					if(iMax < iMin)
						return -(iBufPos+iMid+1);
				}
				else if(value > iRand)
				{
					iMin = iMid+1;
					if(iMin > iMax)
						return -(iBufPos+iMid+2);
				}
				else
				{
					return iBufPos+iMid;
				}
			}
			
			return -1;
		}
	}
	
	public IRandomAccessReader getRandomAccessReader()
	{
		return randomAccessReader;
	}

	public void setRandomAccessReader(IRandomAccessReader randomAccessReader)
	{
		// Setting a non-null reader makes it the lock, so every buffer that shares a reader
		// serializes its seek and read pairs. Passing null keeps the previous lock.
		this.randomAccessReader = randomAccessReader;
		if(this.randomAccessReader != null)
			this.lock = this.randomAccessReader;
	}

	public int getBufferSize()
	{
		return bufferSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public void generateIntIndex()
	{
		generateIntIndex(0);
	}
	
	/**
	 * For each chunk, it seeks to the chunk's last entry, reads it into the front of data and
	 * records that value against the chunk's first index. With 4096 entries per buffer and 10000
	 * entries, it reads entries 4095, 8191 and 9999. The do-while runs at least once, and it needs
	 * both a reader and allocateBuffer.
	 */
	public void generateIntIndex(int segment)
	{
		searchIndex = new TreeMap();

		int dataOffset = 0;
		int currEntry = 0;
		int dataLength = length();

		synchronized(lock)
		{
			do 
			{
				int lastEntry = entriesPerBuffer-1;
				if(currEntry+lastEntry >= dataLength)
					lastEntry = dataLength-currEntry-1;
				
				randomAccessReader.seek(randomAccessReaderStartPos+dataOffset+lastEntry*entrySize);
				randomAccessReader.read(data, 0, entrySize);
			
				int value = BufferUtils.byteArrayToInt(data, segment*dataSize, dataSize);
				searchIndex.put(new Integer(value), new Integer(currEntry));
				
				currEntry += entriesPerBuffer;
				dataOffset += data.length;
				
			}while(dataOffset < totalSize);
		}
	}

	public void generateLongIndex()
	{
		generateLongIndex(0);
	}
	
	public void generateLongIndex(int segment)
	{
		searchIndex = new TreeMap();
		
		int dataOffset = 0;
		int currEntry = 0;
		int dataLength = length();
		
		synchronized(lock)
		{
			do 
			{
				int lastEntry = entriesPerBuffer-1;
				if(currEntry+lastEntry >= dataLength)
					lastEntry = dataLength-currEntry-1;
				
				randomAccessReader.seek(randomAccessReaderStartPos+dataOffset+lastEntry*entrySize);
				randomAccessReader.read(data, 0, entrySize);
			
				long value = BufferUtils.byteArrayToLong(data, segment*dataSize, dataSize);
				searchIndex.put(new Long(value), new Integer(currEntry));
				
				currEntry += entriesPerBuffer;
				dataOffset += data.length;
				
			}while(dataOffset < totalSize);
		}
	}

	public int getTotalSize()
	{
		return totalSize;
	}

	public void setTotalSize(int totalSize)
	{
		this.totalSize = totalSize;
	}

	/**
	 * Entries per chunk when a buffer exists, otherwise the entry count of the whole table.
	 */
	public int itemsPerChunk()
	{
		if(data != null)
			return data.length/entrySize;
		
		return totalSize/entrySize;
	}
	
	/**
	 * Rounds up: 40000 bytes of 4-byte entries make 10000 entries, which gives 2 full chunks of
	 * 4096 plus 1808 left over, so 3.
	 */
	public int chunkCount()
	{
		int chunkCount = totalSize/entrySize/entriesPerBuffer;

		int r = (totalSize/entrySize) % entriesPerBuffer;
		if(r>0)
			chunkCount += 1;
		
		return chunkCount;
	}	
	
	/**
	 * Turns a global index into a chunk number and a local index; with 4096 per chunk, index 5000
	 * becomes chunk 1, local 904. It reads from the reader only when the chunk changes, and it
	 * shortens the last chunk to the bytes that remain. Without a reader, i comes back unchanged.
	 */
	private final int loadChunkForIndex(int i)
	{
		if(randomAccessReader != null)
		{
			int nextChunk = i/entriesPerBuffer;
			i = i%entriesPerBuffer;
			if(currChunk != nextChunk)
			{
				int len = data.length;
				if((nextChunk*data.length)+len > totalSize)
					len = totalSize - (nextChunk*data.length);
				
				randomAccessReader.seek(randomAccessReaderStartPos + nextChunk*data.length);
				randomAccessReader.read(data, 0, len);
				currChunk = nextChunk;
			}
		}
		
		return i;
	}
	
	/**
	 * With bufferSize 16384 and entrySize 12, this gives 1365 entries in a 16380-byte buffer,
	 * capped at totalSize. totalSize must be set first, since its initial -1 would make the array
	 * size negative.
	 */
	public void allocateBuffer()
	{
		// make sure the buffer is even in byte size of entry size
		int bufSize = (bufferSize/entrySize)*entrySize;
		if(bufSize > totalSize)
			bufSize = totalSize;
		
		data = new byte[bufSize];
		
		entriesPerBuffer = bufSize/entrySize;
	}
	
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
}
