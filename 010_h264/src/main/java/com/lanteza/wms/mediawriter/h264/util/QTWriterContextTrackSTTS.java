/*
 * Run-length encodes sample durations, turning consecutive equal durations into one (count,
 * duration) row of two 4-byte fields. The open run waits in currentCount and currentDuration until
 * a different duration arrives or flush is called. For durations 3000, 3000, 3000, 1500, the row
 * (3, 3000) is written when 1500 arrives, and (1, 1500) stays pending until flush.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

/*
 * Sample Table Time To Sample Atom
 */
public class QTWriterContextTrackSTTS extends QTWriterContextTrackAtomBase 
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 8;
	public static final String TYPESTR = "";
	
	private boolean firstEntry = true;
	private long currentDuration = 0;
	private long currentCount = 0;     
	
	public QTWriterContextTrackSTTS(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}

	@Override
	public void flush()
	{
		BufferUtils.longToByteArray(currentCount, block, currRow*bytesPerRow+0, 4);
		BufferUtils.longToByteArray(currentDuration, block, currRow*bytesPerRow+4, 4);
		currRow++;
		count++;
		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, Base64.replace("", 84 - 78), currRow*bytesPerRow);
			currRow = 0;
		}
		firstEntry = true;
	}
	
	public void addDuration(long d)
	{	
		if (firstEntry)
		{
			currentDuration = d;
			currentCount = 1;
			firstEntry = false;
		}
		else if (d != currentDuration)
		{
			// A different duration closes the current run, and its row is written before the new
			// run starts with count 1.
			BufferUtils.longToByteArray(currentCount, block, currRow*bytesPerRow+0, 4);
			BufferUtils.longToByteArray(currentDuration, block, currRow*bytesPerRow+4, 4);
			currRow++;
			count++;
			if (currRow >= rowsPerBlock)
			{
				flushBlock(block, Base64.replace("", 40 + 69), currRow*bytesPerRow);
				currRow = 0;
			}
			currentDuration = d;
			currentCount = 1;
		}
		else
		{
			currentCount++;
		}
	}
}
