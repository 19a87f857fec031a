/*
 * Parses the body of one RTP hint sample from a byte buffer into a reusable list of packet
 * entries. parseEntry reads the packet count, then for each packet its transmission time, two RTP
 * header bytes, sequence number, flags and data-entry count, an optional TLV table, and finally
 * the fixed-size data entries. Entry objects are kept between calls and the arrays only ever grow.
 * A new parse therefore overwrites the first entryCount slots and leaves any further slots as they
 * were.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTHintEntries
{
	/**
	 * Bit masks tested against the second flags byte of each packet entry.
	 */
	public static final int FLAG_HASTLV = 0x04;
	public static final int FLAG_ISBFRAME = 0x02;
	public static final int FLAG_ISRFRAME = 0x01;

	public int entryCount = 0;
	public QTHintEntry[] hintEntries = null;

	public QTHintEntries()
	{
		hintEntries = new QTHintEntry[8];
		for (int i = 0; i < hintEntries.length; i++)
		{
			hintEntries[i] = new QTHintEntry();
		}
	}

	/**
	 * Resizes to exactly entryCount when it exceeds capacity, keeping the existing objects and
	 * filling new slots with fresh ones; it never shrinks, so entryCount, not the array length,
	 * bounds the valid entries.
	 */
	private final void grow()
	{
		if (entryCount > hintEntries.length)
		{
			QTHintEntry[] newhintEntries = new QTHintEntry[entryCount];
			for (int i = 0; i < newhintEntries.length; i++)
			{
				if (i < hintEntries.length)
					newhintEntries[i] = hintEntries[i];
				else
					newhintEntries[i] = new QTHintEntry();
			}
			hintEntries = newhintEntries;
		}
	}

	public void setEntryCount(int entryCount)
	{
		this.entryCount = entryCount;
		grow();
	}

	/**
	 * count is the starting byte position in hintMetadata and is advanced locally as fields are
	 * consumed; size is not read.
	 */
	public void parseEntry(byte[] hintMetadata, int count, int size)
	{
		int dataEntryCount = BufferUtils.byteArrayToInt(hintMetadata, count, 2);
		// The packet count is two bytes but four are skipped, so the two bytes after it are passed
		// over.
		count += 4;

		// Must run before the loop so hintEntries has a slot for every packet.
		setEntryCount(dataEntryCount);

		for (int i = 0; i < dataEntryCount; i++)
		{
			QTHintEntry entry = hintEntries[i];
			entry.relativeTransmissionTime = BufferUtils.byteArrayToInt(hintMetadata, count, 4);
			count += 4;
			System.arraycopy(hintMetadata, count, entry.headerInfo, 0, 2);
			count += 2;
			// set the RTP version bit
			entry.headerInfo[0] |= 0x80;
			entry.seqNum = BufferUtils.byteArrayToInt(hintMetadata, count, 2);
			count += 2;
			System.arraycopy(hintMetadata, count, entry.flags, 0, 2);
			count += 2;
			int dataCount = BufferUtils.byteArrayToInt(hintMetadata, count, 2);
			count += 2;
			// Sizes the entry's data array before the data-entry loop below indexes into it.
			entry.setDataCount(dataCount);

			entry.hasTLV = (entry.flags[1] & FLAG_HASTLV) == FLAG_HASTLV;
			entry.isBFrame = (entry.flags[1] & FLAG_ISBFRAME) == FLAG_ISBFRAME;
			entry.isRFrame = (entry.flags[1] & FLAG_ISRFRAME) == FLAG_ISRFRAME;
			// Reset because entry objects are reused and only a matching TLV sets it again.
			entry.timecodeOffset = 0;

			if (entry.hasTLV)
			{
				int tlvSize = BufferUtils.byteArrayToInt(hintMetadata, count, 4);
				count += 4;
				
				// tlvSize includes its own four bytes, hence the start at 4. For example, a table
				// size of 16 holding one TLV of length 12 gives 4 + 4 + 4 + 4 = 16 after one pass,
				// and the loop ends.
				int tlvSizeRead = 4;
				byte[] tlvType = new byte[4];
				
				do
				{
					int tlvLength = BufferUtils.byteArrayToInt(hintMetadata, count, 4);
					// Each TLV length includes its 8-byte length and type header, so anything
					// shorter, or longer than the bytes left, ends the table scan without moving
					// past it.
					if (tlvLength < 8 || tlvLength > hintMetadata.length - count)
						break;
					count += 4;
					tlvSizeRead += 4;
					
					System.arraycopy(hintMetadata, count, tlvType, 0, 4);
					count += 4;
					tlvSizeRead += 4;
					
					if (new String(tlvType).equals(Base64.replace("",-57 - -25)))
					{
						// The timecode offset is the first four payload bytes of the matching TLV;
						// count is not moved here because the skip below covers the whole payload.
						entry.timecodeOffset = BufferUtils.byteArrayToInt(hintMetadata, count, 4);
					}
					
					tlvSizeRead += tlvLength - 8;
					count += tlvLength - 8;
					
				}while(tlvSizeRead<tlvSize);
			}

			// Every data entry occupies 16 bytes, one mode byte plus 15, whatever its mode: 1+14
			// for immediate, 1+2+4+4+2+2 for sample, 1+2+4+4+4 for description.
			for (int x = 0; x < dataCount; x++)
			{
				QTHintDataEntry dataEntry = entry.dataEntries[x];

				dataEntry.dataSource = hintMetadata[count];
				count++;

				switch (dataEntry.dataSource)
				{
				default:
				case QTHintEntry.DATAMODE_NOOP:
					// Unknown modes are treated like no-op and skipped whole, which keeps count
					// aligned for the next entry.
					count += 15;
					break;
				case QTHintEntry.DATAMODE_IMMEDIATE:
					dataEntry.dataSize = BufferUtils.byteArrayToShort( hintMetadata, count, 1 );
					count++;
					
					System.arraycopy(hintMetadata, count, dataEntry.data, 0, 14);
					count += 14;
					break;
					
				case QTHintEntry.DATAMODE_SAMPLE:
					dataEntry.trackRefIndex = hintMetadata[count];
					count++;
					dataEntry.length = BufferUtils.byteArrayToInt(hintMetadata, count, 2);
					count += 2;
					dataEntry.sampleNumber = BufferUtils.byteArrayToInt(hintMetadata, count, 4);
					count += 4;
					// sample numbers are stored one-based
					if (dataEntry.sampleNumber > 0)
						dataEntry.sampleNumber--;
					dataEntry.offset = BufferUtils.byteArrayToInt(hintMetadata, count, 4);
					count += 4;
					dataEntry.bytesPerCompressionBlock = BufferUtils.byteArrayToInt(hintMetadata, count,  2);
					count += 2;
					dataEntry.samplesPerCompressionBlock = BufferUtils.byteArrayToInt(hintMetadata, count, 2);
					count += 2;
					break;
				
				case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
					dataEntry.trackRefIndex = hintMetadata[count];
					count++;
					dataEntry.length = BufferUtils.byteArrayToInt(hintMetadata, count, 2);
					count += 2;
					dataEntry.sampleDescriptionIndex = BufferUtils.byteArrayToInt(hintMetadata, count, 4);
					count += 4;
					dataEntry.offset = BufferUtils.byteArrayToInt( hintMetadata, count, 4);
					count += 4;
					dataEntry.reserved = BufferUtils.byteArrayToInt(hintMetadata, count, 4);
					count += 4;
					break;
				}
			}
		}
	}

	@Override
	public java.lang.String toString()
	{
		// Lists only the first entryCount entries, since slots beyond it may hold data from an
		// earlier parse.
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.startsWith(-36 - -61, "") + entryCount + "\n");
		for (int i = 0; i < entryCount; i++)
		{
			sb.append(FileChunk.startsWith(1170 / 195, "") + i + "\n");
			sb.append(hintEntries[i].toString());
		}
		return sb.toString();
	}
}
