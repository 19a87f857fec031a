/*
 * The same settings as IFastIntBuffer, for a long table; it ends with generateIndex instead of an
 * entry getter.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

public interface IFastLongBuffer
{
	public void setName(String name);
	public void setEntrySize(int entrySize);
	public void setDataSize(int dataSize);
	public void setBufferSize(int bufferSize);
	public void setTotalSize(int totalSize);
	public void setData(byte[] data);
	public void setRandomAccessReader(IRandomAccessReader randomAccessReader);
	public void setRandomAccessReaderStartPos(long randomAccessReaderStartPos);
	public void allocateBuffer();
	public void generateIndex();
}
