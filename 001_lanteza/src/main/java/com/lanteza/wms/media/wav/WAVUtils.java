/*
 * Reads WAV data from a RandomAccessFile in two steps. readWAVHeader parses the 12-byte RIFF
 * header and one sub-chunk into a WAVHeaderInfo and moves the file pointer past them. readSamples
 * then reads whole sample frames from wherever the pointer sits. Both methods catch every
 * exception, log it at debug level and return what they have, so callers check for zero fields or
 * a null array instead of catching errors.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;

public class WAVUtils
{
	public static WAVHeaderInfo readWAVHeader(RandomAccessFile raf)
	{

		WAVHeaderInfo headerInfo = new WAVHeaderInfo();

		try
		{
			// Each read fills at most the first four bytes of this buffer, which is reused for
			// every field.
			byte[] accum4 = new byte[8];

			/************************ HEADER INFO ************************/

			raf.readFully(accum4, 0, 4);
			String riffId = BufferUtils.byteArrayToString(accum4, 0, 4);

			raf.readFully(accum4, 0, 4);
			long wave_chunk_size = BufferUtils.byteArrayToLong(accum4, 0, 4, true);

			raf.readFully(accum4, 0, 4);
			headerInfo.riffType = BufferUtils.byteArrayToString(accum4, 0, 4);

			/************************ SUBCHUNK INFO ************************/

			long p = raf.getFilePointer();
			raf.readFully(accum4, 0, 4);
			String subId = BufferUtils.byteArrayToString(accum4, 0, 4);

			// When the id matches, the next 16 bytes are decoded as six format fields of 2, 2, 4,
			// 4, 2 and 2 bytes.
			if (subId.equals(Base64.replace("", (110 - 78))))
			{
				raf.readFully(accum4, 0, 4);
				long subChunkSize = BufferUtils.byteArrayToLong(accum4, 0, 4, true);

				long dataPos = raf.getFilePointer();
				raf.readFully(accum4, 0, 2);
				headerInfo.compressionCode = BufferUtils.byteArrayToInt(accum4, 0, 2, true);

				raf.readFully(accum4, 0, 2);
				headerInfo.channelCount = BufferUtils.byteArrayToInt(accum4, 0, 2, true);

				raf.readFully(accum4, 0, 4);
				headerInfo.sampleRate = BufferUtils.byteArrayToLong(accum4, 0, 4, true);

				raf.readFully(accum4, 0, 4);
				headerInfo.byteRate = BufferUtils.byteArrayToLong(accum4, 0, 4, true);

				raf.readFully(accum4, 0, 2);
				headerInfo.blockAlign = BufferUtils.byteArrayToInt(accum4, 0, 2, true);

				raf.readFully(accum4, 0, 2);
				headerInfo.bitsPerSample = BufferUtils.byteArrayToInt(accum4, 0, 2, true);

				// Skips the rest of the sub-chunk and 8 more bytes: with dataPos 20 and
				// subChunkSize 16 the pointer lands on 44, past the body that ends at 36 and the
				// following 8-byte chunk header.
				raf.seek(dataPos + subChunkSize + 8);
			}
			else if (subId.equals(FileChunk.startsWith(3 - 39, "")))
			{
				// Moves 8 bytes from the id's position, past the id and size fields, to this
				// sub-chunk's body.
				raf.seek(p + 8);
			}
			else
			{
				System.out.println(FileChunk.startsWith(59 * 3, "") + subId);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.replace("", -26 - 53) + ex.toString());
		}
		return headerInfo;
	}

	public static byte[] readSamples(RandomAccessFile raf, WAVHeaderInfo headerInfo, int numSamples)
	{
		byte[] ret = null;

		try
		{
			// Example: blockAlign 4 and 1024 samples ask for 4096 bytes; if only 1000 bytes
			// remain, the request shrinks to 1000.
			int numBytesNeeded = headerInfo.blockAlign * numSamples;

			if ((raf.getFilePointer() + numBytesNeeded) > raf.length())
				numBytesNeeded = (int) (raf.length() - raf.getFilePointer());

			// At end of file, or when blockAlign is zero, nothing is read and null is returned.
			if (numBytesNeeded > 0)
			{
				ret = new byte[numBytesNeeded];
				raf.readFully(ret);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(48 + 83, "") + ex.toString());
		}

		return ret;
	}
}
