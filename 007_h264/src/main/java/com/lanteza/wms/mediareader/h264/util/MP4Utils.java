/*
 * Walks the descriptor chain of an esds payload through a seekable reader: the ES descriptor, its
 * decoder config descriptor, then the decoder-specific info, skipping every field it does not
 * keep. The reader's file pointer only moves forward, and an unexpected tag ends the walk with an
 * ESDSData whose specData is left unset.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;

/**
 * Reads MPEG-4 systems descriptors (ISO/IEC 14496-1) of MP4 sample descriptions
 */
public class MP4Utils
{
	public static final int ES_DESCRIPTOR_TAG = 3;
	public static final int DECODER_CONFIG_DESCRIPTOR_TAG = 4;
	public static final int DECODER_SPECIFIC_INFO_TAG = 5;

	private static int readByte(IRandomAccessReader in) throws Exception
	{
		byte[] b = new byte[1];
		if (in.read(b, 0, 1) != 1)
			throw new Exception("Unexpected end of descriptor");
		// Masked to 0..255 so the byte reads as unsigned.
		return b[0] & 0xff;
	}

	// descriptor sizes: 7 bits a byte, high bit set while more follow
	private static int readDescriptorSize(IRandomAccessReader in) throws Exception
	{
		int size = 0;
		for (int i = 0; i < 4; i++)
		{
			int b = readByte(in);
			// Example: bytes 0x81 0x10 give (1 << 7) | 0x10 = 144; at most four bytes are read.
			size = (size << 7) | (b & 0x7f);
			if ((b & 0x80) == 0)
				break;
		}
		return size;
	}

	private static void skip(IRandomAccessReader in, long count) throws Exception
	{
		in.seek(in.getFilePointer() + count);
	}

	// the payload of an esds box (the reader stands behind its header): its DecoderSpecificInfo bytes
	public static ESDSData readESDSData(IRandomAccessReader in) throws Exception
	{
		ESDSData ret = new ESDSData();
		skip(in, 4); // version and flags
		if (readByte(in) != ES_DESCRIPTOR_TAG)
			return ret;
		// The size is read only to move past it.
		readDescriptorSize(in);
		skip(in, 2); // ES_ID
		int flags = readByte(in);
		// Each flag bit adds an optional field; the URL is a length byte followed by that many
		// bytes.
		if ((flags & 0x80) != 0)
			skip(in, 2); // dependsOn_ES_ID
		if ((flags & 0x40) != 0)
			skip(in, readByte(in)); // URL
		if ((flags & 0x20) != 0)
			skip(in, 2); // OCR_ES_Id
		if (readByte(in) != DECODER_CONFIG_DESCRIPTOR_TAG)
			return ret;
		readDescriptorSize(in);
		skip(in, 13); // objectTypeIndication, streamType, bufferSizeDB, maxBitrate, avgBitrate
		if (readByte(in) != DECODER_SPECIFIC_INFO_TAG)
			return ret;
		int size = readDescriptorSize(in);
		ret.specData = new byte[size];
		in.read(ret.specData, 0, size);
		return ret;
	}
}
