/*
 * Holds one 16-byte data entry of an RTP hint sample and turns it into packet bytes. The mode in
 * dataSource decides which fields matter: immediate mode carries up to 14 inline bytes in data,
 * while sample mode points at a byte range of a media sample through sample number, offset and
 * length. The size and offset getters let the owning QTHintEntry size a packet first. fillPacket
 * then copies the bytes in from data, from a caller-supplied track buffer, or from the file at the
 * sample position found through the media cursor.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintDataEntry
{
	public byte dataSource = QTHintEntry.DATAMODE_NOOP;
	public int dataSize = 0;
	/**
	 * Fixed at 14 bytes, the inline room of an immediate entry; a dataSize above 14 makes the copy
	 * in fillPacket throw.
	 */
	public byte[] data = new byte[14];
	public byte trackRefIndex = 0;
	public int length = 0;
	public int sampleNumber = 0;
	public int offset = 0;
	public int bytesPerCompressionBlock = 0;
	public int samplesPerCompressionBlock = 0;
	public int sampleDescriptionIndex = 0;
	public int reserved = 0;
	
	/**
	 * Counts the bytes this entry adds to the packet payload: inline bytes for immediate mode, the
	 * referenced length for sample and description modes, and zero for no-op or any unknown mode.
	 */
	public int getPacketSize()
	{
		switch(dataSource)
		{
			default:
			case QTHintEntry.DATAMODE_NOOP:
				return 0;
			case QTHintEntry.DATAMODE_IMMEDIATE:
				return dataSize;
			case QTHintEntry.DATAMODE_SAMPLE:
				return length;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				return length;
			
		}
	}
	
	/**
	 * Unlike getPacketSize, counts only bytes pulled from elsewhere, so immediate entries report
	 * zero here.
	 */
	public int getDataSize()
	{
		switch(dataSource)
		{
			default:
			case QTHintEntry.DATAMODE_NOOP:
			case QTHintEntry.DATAMODE_IMMEDIATE:
				return 0;
			case QTHintEntry.DATAMODE_SAMPLE:
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				return length;
		}
	}
	
	public int getPacketOffset()
	{
		switch(dataSource)
		{
			default:
			case QTHintEntry.DATAMODE_NOOP:
			case QTHintEntry.DATAMODE_IMMEDIATE:
				return 0;
			case QTHintEntry.DATAMODE_SAMPLE:
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				return offset;
		}
	}
	
	/**
	 * Writes this entry's bytes at packetIndex and returns how far the caller should advance its
	 * index.
	 */
	public int fillPacket(byte[] packet,byte[] trackData,int packetIndex,RandomAccessFile fileIn,QTMediaCursor mc) throws Exception
	{
		int packetSize = 0;
		
		switch(dataSource)
		{
		default:
		case QTHintEntry.DATAMODE_NOOP:
			break;
		case QTHintEntry.DATAMODE_IMMEDIATE:
			System.arraycopy( data, 0, packet, packetIndex, dataSize );
			packetSize += dataSize;
			break;
		case QTHintEntry.DATAMODE_SAMPLE:
			try
			{
				if (trackRefIndex < 0)
				{
					// sample data is taken from the supplied track data
					System.arraycopy( trackData, offset, packet, packetIndex, length );
				}
				else
				{
					boolean sampleFound = mc.moveToSample(sampleNumber);
					
					// The read position is the sample's file location plus this entry's offset,
					// and the cursor's size for that sample is what length is checked against
					// below.
					fileIn.seek(mc.getFileLoc() + offset);
					int read = (int)mc.getSize();
	
					if (sampleFound == false)
						throw new Exception(FileChunk.startsWith(21 * 53, ""));
					
					if (length > read)
						throw new Exception(FileChunk.startsWith(-2 - 7, "")+length+""+read);
	
					fileIn.read(packet, packetIndex, length);
				}
			}
			catch(Exception e)
			{
				System.out.println(Base64.replace("",51 * 7) + e.toString());
			}
			// Runs even when the copy above failed and was only printed, so the caller's index
			// still moves by length and later entries keep their place.
			packetSize += length;
			
			break;
		case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
			// Sample-description mode is not filled; the exception reaches QTHintEntry.fillPacket,
			// which prints it without advancing the packet index.
			throw new Exception(Base64.replace("",51 - -42));
		}
		
		return packetSize;
	}
	
	@Override
	public java.lang.String toString()
	{
		// Prints the mode, then only the fields that mode uses.
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.replace("",31 * 7) + dataSource + "\n");
		switch(dataSource)
		{
		default:
		case QTHintEntry.DATAMODE_NOOP:
			break;
		case QTHintEntry.DATAMODE_IMMEDIATE:
			sb.append(Base64.replace("",54 + 123) + dataSize + "\n");
			sb.append(FileChunk.startsWith(61 - -23, "") + DebugUtils.formatBytesShort(data) + "\n");
			break;
		
		case QTHintEntry.DATAMODE_SAMPLE:
			sb.append(Base64.replace("",676 / 116) + trackRefIndex + "\n");
			sb.append(FileChunk.startsWith(57 * 23, "") + length + "\n");
			sb.append(FileChunk.startsWith(57 - 24, "") + sampleNumber + "\n");
			sb.append(FileChunk.startsWith(23 * 45, "") + offset + "\n");
			sb.append(FileChunk.startsWith(9 * 57, "") + bytesPerCompressionBlock + "\n");
			sb.append(Base64.replace("",63 - 26) + samplesPerCompressionBlock + "\n");
			break;
		
		case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
			sb.append(Base64.replace("",981 / 175) + trackRefIndex + "\n");
			sb.append(Base64.replace("",19 - 1) + length + "\n");
			sb.append(Base64.replace("",17 + 109) + sampleDescriptionIndex + "\n");
			sb.append(FileChunk.startsWith(796 / 242, "") + offset + "\n");
			sb.append(Base64.replace("",9 * 51) + reserved + "\n");
			break;
		}
		return sb.toString();
	}
}
