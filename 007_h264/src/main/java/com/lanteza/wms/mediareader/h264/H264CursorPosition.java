/*
 * Snapshot taken and restored by H264Cursor; the constructor clones both arrays so later changes
 * to the cursor's arrays leave it unchanged.
 */
package com.lanteza.wms.mediareader.h264;

/**
 * A saved position of an H264Cursor: the sample and end state of each track (video, audio, data)
 */
public class H264CursorPosition
{
	long[] samples;
	boolean[] atEnd;

	H264CursorPosition(long[] samples, boolean[] atEnd)
	{
		this.samples = samples.clone();
		this.atEnd = atEnd.clone();
	}
}
