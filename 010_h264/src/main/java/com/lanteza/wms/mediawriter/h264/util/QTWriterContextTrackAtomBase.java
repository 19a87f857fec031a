/*
 * Builds a table of fixed-size rows, one block at a time, for a track's sample-table atoms.
 * Subclasses fill block row by row. When a block is full, flushBlock appends it to the context's
 * shared temporary file behind an 8-byte header of a 4-byte type and a 4-byte size. It then
 * records where the data lies, and getBlock later reads saved blocks back in order, followed by
 * the partly filled in-memory block. Every access to the shared temporary file is synchronized on
 * it, because all tracks write to the same file.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class QTWriterContextTrackAtomBase
{
	protected List<QTWriterTmpItem> savedBlocks = new ArrayList<QTWriterTmpItem>();
	protected QTWriterContextTrack track = null;
	protected int rowsPerBlock = 0;
	protected int bytesPerRow = 0;
	protected byte[] block = null;
	protected int currRow = 0;
	protected int count = 0;
	protected int appendCount = 0;
	protected int appendBlockCount = 0;
	
	public QTWriterContextTrackAtomBase(QTWriterContextTrack track, int rowsPerBlock, int bytesPerRow)
	{
		this.track = track;
		this.rowsPerBlock = rowsPerBlock;
		this.bytesPerRow = bytesPerRow;
		// For example, 4096 rows of 8 bytes give a 32768-byte block.
		this.block = new byte[this.rowsPerBlock*this.bytesPerRow];
	}
	
	public void insertBlock(int pos, String type, long offset, int size)
	{
		QTWriterTmpItem tmpItem = new QTWriterTmpItem(type, offset, size);
		// Adds a record at the given position, shifting later blocks up by one index.
		savedBlocks.add(pos, tmpItem);
	}
	
	protected void flushBlock(byte[] data, String type, int size)
	{
		try
		{
			byte[] buffer = new byte[8];
			// Only the first 4 bytes of the type's default-charset bytes are used. A shorter type
			// makes the copy throw, and the error is logged with no block saved.
			System.arraycopy(type.getBytes(),0, buffer, 0, 4);
	    	BufferUtils.intToByteArray(size, buffer, 4, 4);

	    	long pos = 0;
	    	RandomAccessFile tmpOut = track.getContext().getTmpOut();
	    	synchronized(tmpOut)
	    	{
		    	// Always writes at the end of the file, whatever position another user left.
		    	tmpOut.seek(tmpOut.length());
				tmpOut.write(buffer);
				// The recorded offset points past the 8-byte header, at the row data itself.
				pos = tmpOut.getFilePointer();
				tmpOut.write(data, 0, size);
				// Forces the bytes to disk before the block is recorded.
				tmpOut.getFD().sync();
	    	}
	    	
	    	QTWriterTmpItem tmpItem = new QTWriterTmpItem(type, pos, size);
			savedBlocks.add(tmpItem);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(Base64.replace("",	9-(-20))+e.toString());
		}
	}

	protected byte[] getSavedBlock(int pos)
	{
		byte[] buffer = null;
		
		if (pos < savedBlocks.size())
		{
			QTWriterTmpItem tmpItem = savedBlocks.get(pos);
			try
			{
				// If the read fails, the error is logged and the allocated buffer is still
				// returned, possibly incomplete. An index past the saved blocks returns null.
				buffer = new byte[tmpItem.getSize()];
		    	RandomAccessFile tmpOut = track.getContext().getTmpOut();
		    	synchronized(tmpOut)
		    	{
		    		tmpOut.seek(tmpItem.getOffset());
					tmpOut.readFully(buffer);
		    	}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(FileChunk.startsWith(13-41,"")+e.toString());;
			}
		}
		
		return buffer;
	}
	
	public byte[] getBlock(int pos)
	{	
		byte[] buffer = null;

		// Saved blocks come first by index; the index just after them returns a copy of the rows
		// filled so far, or null if there are none.
		if (pos < savedBlocks.size())
			return getSavedBlock(pos);
		
		if (currRow > 0)
		{
			buffer = new byte[currRow*bytesPerRow];
			System.arraycopy(block, 0, buffer, 0, currRow*bytesPerRow);
		}
		
		return buffer;
	}
	
	public int getBlockCount()
	{
		// For example, two saved blocks and 10 filled rows give 3 blocks.
		return (currRow > 0 ? 1:0)+savedBlocks.size();
	}
	
	public int getItemCount()
	{
		return count;
	}

	/**
	 * Does nothing here; subclasses override it to write out pending rows.
	 */
	public void flush()
	{
	}

	public int getAppendCount()
	{
		return appendCount;
	}

	public void setAppendCount(int appendCount)
	{
		this.appendCount = appendCount;
	}

	public int getAppendBlockCount()
	{
		return appendBlockCount;
	}

	public void setAppendBlockCount(int appendBlockCount)
	{
		this.appendBlockCount = appendBlockCount;
	}

}
