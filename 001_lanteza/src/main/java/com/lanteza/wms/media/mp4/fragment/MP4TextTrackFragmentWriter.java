/*
 * Writes the boxes specific to a text track fragment that carries one sample: a byte-size estimate
 * for the whole fragment, a trun that declares a sample count of one, and an sdtp with a single
 * dependency byte. The box writers build on startAtom and stopAtom from MP4FragmentWriter and
 * return the advanced buffer offset.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

/**
 * Support for writing quicktime and .mp4 file media
 */
public class MP4TextTrackFragmentWriter extends MP4FragmentWriter
{
	/**
	 * The fixed box sizes add up to 121, then 29 plus 16 per read-ahead entry, then 8 because
	 * movoffset stays 0; with no read-ahead entries the size is 158, and with two it is 190.
	 */
	public static int getFragmentSize(MP4FragmentWriterMedia media)
	{
		int fragmentsize = 0;
		int movoffset = 0;
	
		fragmentsize += 8;
		fragmentsize += 16;
		fragmentsize += 8;
		fragmentsize += 16;
		fragmentsize += 16;
		fragmentsize += 13;
		fragmentsize += 44;
		
		// 16 bytes for each read-ahead entry
		return fragmentsize + (29 + (media.readAheadDurations.length << 4)) + (8 + movoffset);
	}

	public static int writeAtomTRUN(byte[] outBuffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		// A failure is printed rather than thrown, and the offset reached so far is returned.
		try
		{
			offset = startAtom(outBuffer, offset, context);
			int lastOffset = offset;
			outBuffer[offset++] = (byte)0; // version
			BufferUtils.intToByteArray(0,outBuffer, offset, 3); // flags
			offset += 3;
			BufferUtils.intToByteArray(1, outBuffer, offset, 4); // sample count
			offset += 4;
			stopAtom(outBuffer,offset,context,FileChunk.startsWith(30 - 20,""), lastOffset);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.startsWith(1 + 71,"")+e.toString());
		}
		
		return offset;
	}

	public static int writeAtomSDTP(byte[] outBuffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			offset = startAtom(outBuffer, offset, context);
			int lastOffset = offset;
			outBuffer[offset++] = (byte)0; // version
			BufferUtils.intToByteArray(0,outBuffer, offset, 3); // flags
			offset += 3;
			// sdtp holds no count of its own, so this one byte pairs with the single sample that
			// writeAtomTRUN declares.
			BufferUtils.longToByteArray(42,outBuffer, offset, 1); // sample dependency flags
			offset += 1;
			stopAtom(outBuffer,offset,context,Base64.replace("",7 * 27), lastOffset);
		}
		catch(Exception e)
		{
			System.out.println(Base64.replace("",1562 / 230)+e.toString());
		}
		
		return offset;
	}

}
