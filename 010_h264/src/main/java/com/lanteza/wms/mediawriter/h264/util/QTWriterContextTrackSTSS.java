/*
 * Stores sync sample numbers as 4-byte rows in a 4096-row block. The block goes to flushBlock when
 * full and is then reused from row 0.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

/*
 * Sample Table Sync Sample Atom
 */
public class QTWriterContextTrackSTSS extends QTWriterContextTrackAtomBase 
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 4;
	public static final String TYPESTR = "";
	
	public QTWriterContextTrackSTSS(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}

	public void addSyncSample(long s)
	{
		// Each sample number occupies exactly bytesPerRow (4) bytes, so row n starts at byte n*4.
		BufferUtils.longToByteArray(s, block, currRow*bytesPerRow, bytesPerRow);
		currRow++;
		count++;
		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, Base64.replace("", -58 - 57), currRow*bytesPerRow);
			currRow = 0;
		}
	}
}
