package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class IndexRange
{
	
	private static final Class<IndexRange> loggerClass = IndexRange.class;
	
	private int				startIndex	= -1;
	private int				endIndex	= -1;
	
	
	public IndexRange()
	{
		startIndex = -1;
		endIndex = -1;
	}
	
	
	/**
	 * 
	 * @param index - index to test
	 * @return boolean indicating whether that index is within the range, inclusive
	 */
	public boolean isInRange(int index)
	{
		if (this.isEmpty())
		{
			return false;
		}
		
		if (index < startIndex || index > endIndex)
		{
			return false;
		}
		
		return true;
	}
	
	
	
	/**
	 * 
	 * @param start - the start index of this range
	 * @param end - the end index of this range
	 */
	public IndexRange(int start, int end)
	{
		startIndex = start;
		if (end < start)
			end = start;
		endIndex = end;
	}
	
	
	public static IndexRange intersection(IndexRange r1, IndexRange r2)
	{
		if (r1.isEmpty() || r2.isEmpty())
		{
			return new IndexRange();
		}
		
		int tmpStart = Math.max(r1.getStartIndex(), r2.getStartIndex());
		int tmpEnd = Math.min(r1.getEndIndex(), r2.getEndIndex());
		
		return new IndexRange(tmpStart, tmpEnd);
	}

	
	public boolean isEmpty()
	{
		return (startIndex < 0 || startIndex > endIndex );
	}
	
	public int getStartIndex()
	{
		return startIndex;
	}

	public int getEndIndex()
	{
		return endIndex;
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.replace("", 617 / 162), FileChunk.startsWith(33 * 33, ""), startIndex, endIndex);
	}
}
