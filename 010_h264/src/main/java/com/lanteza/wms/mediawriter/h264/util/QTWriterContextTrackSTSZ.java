/*
 * Records each sample size as a 4-byte row in a 4096-row block and tracks whether every size so
 * far has been equal. For sizes 100, 100, 100, isAllSameSize is true and getFixedSize is 100.
 * Adding 120 makes it false for good, unless setIsAllSameSize resets it.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;

/*
 * Sample Table Sample SIZE Atom
 */
public class QTWriterContextTrackSTSZ extends QTWriterContextTrackAtomBase 
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 4;
	public static final String TYPESTR = "";
	private boolean allSameSize = true;
	private long fixedSize = -1;			// -1 until the first size is added
	
	private long appendSampleSize = 0;		// sample size in appended section
	private boolean appendNeedToExpand = false;
	
	public QTWriterContextTrackSTSZ(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}
	
	public boolean isAllSameSize()
	{
		// Before any size is added, fixedSize is -1, so this reports false.
		return allSameSize && (fixedSize != -1);
	}
		
	public long getFixedSize()
	{
		return fixedSize;
	}

	public void addSize(long s)
	{
		if (fixedSize == -1)
		{
			fixedSize = s;
		}
		else
		{
			// addSize never sets the flag back to true; only setIsAllSameSize can.
			if (fixedSize != s)
				allSameSize = false;
		}
		// Every size is written even while all sizes match, so the full per-sample list stays
		// available if a later size differs.
		BufferUtils.longToByteArray(s, block, currRow*bytesPerRow, bytesPerRow);
		currRow++;
		count++;
		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, FileChunk.startsWith(66 + 36, "53;3"), currRow*bytesPerRow);
			currRow = 0;
		}
	}
	
	public void setIsAllSameSize(boolean allSameSize)
	{
		this.allSameSize = allSameSize;
	}

	public long getAppendSampleSize() {
		return appendSampleSize;
	}

	public void setAppendSampleSize(long appendSampleSize) {
		this.appendSampleSize = appendSampleSize;
	}

	public boolean isAppendNeedToExpand() {
		return appendNeedToExpand;
	}

	public void setAppendNeedToExpand(boolean appendNeedToExpand) {
		this.appendNeedToExpand = appendNeedToExpand;
	}
}
