/*
 * Represents one RTP packet described by a hint sample and builds that packet. The parser fills
 * the header fields, flags and a list of data entries. getPacketSize then gives the bytes needed,
 * a 12-byte RTP header plus each entry's payload. fillPacket writes the header followed by each
 * entry's bytes in order, using a packet buffer, timecode and ssrc supplied by the caller, which
 * must size the buffer from getPacketSize first.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintEntry
{
	/**
	 * Mode codes compared against the mode byte of each data entry.
	 */
	public static final byte DATAMODE_NOOP = 0;
	public static final byte DATAMODE_IMMEDIATE = 1;
	public static final byte DATAMODE_SAMPLE = 2;
	public static final byte DATAMODE_SAMPLEDESCRIPTION = 3;
	
	public QTHintDataEntry[] dataEntries = null;
	public int dataCount = 0;
	
	public int relativeTransmissionTime = 0;
	public int timecodeOffset = 0;
	public byte[] headerInfo = new byte[2];
	public int seqNum = 0;
	public byte[] flags = new byte[2];
	
	public boolean hasTLV = false;
	public boolean isBFrame = false;
	public boolean isRFrame = false;
	
	public QTHintEntry()
	{
		dataEntries = new QTHintDataEntry[8];
		for(int i=0;i<dataEntries.length;i++)
			dataEntries[i] = new QTHintDataEntry();
	}
	
	/**
	 * Grows to exactly dataCount, reusing existing data entries; it never shrinks, so dataCount
	 * bounds the valid entries.
	 */
	private final void grow()
	{
		if(dataCount > dataEntries.length)
		{
			QTHintDataEntry[] newdataEntries = new QTHintDataEntry[dataCount];
			for(int i=0;i<newdataEntries.length;i++)
			{
				if(i < dataEntries.length)
					newdataEntries[i] = dataEntries[i];
				else
					newdataEntries[i] = new QTHintDataEntry();
			}
			dataEntries = newdataEntries;
		}
	}
	
	public void setDataCount(int dataCount)
	{
		this.dataCount = dataCount;
		grow();
	}
	
	public int getPacketSize()
	{
		// 12 byte RTP header plus the data entries
		int size = 12;
		// For one immediate entry of 4 bytes and one sample entry of 1000 bytes this gives 12 + 4
		// + 1000 = 1016.
		for(int i=0;i<dataCount;i++)
		{
			size += dataEntries[i].getPacketSize();
		}
		return size;
	}
	
	/**
	 * Returns the offset of the first data entry with a positive offset, or zero when none has
	 * one, such as a packet made only of immediate entries.
	 */
	public int getPacketOffset()
	{
		int packetOffset = 0;
		for(int i=0;i<dataCount;i++)
		{
			int dataOffset = dataEntries[i].getPacketOffset();
			if(dataOffset > 0)
			{
				packetOffset = dataOffset;
				break;
			}
		}
		return packetOffset;
	}
	
	/**
	 * packet must have room for getPacketSize bytes from packetOffset; the header writes are
	 * outside any try, so a short buffer throws to the caller.
	 */
	public void fillPacket(byte[] packet, byte[] trackData,int packetOffset,long timecode,int ssrc,RandomAccessFile fileIn,QTMediaCursor mc)
	{
		int packetIndex = packetOffset;

		System.arraycopy( headerInfo, 0, packet, packetIndex, headerInfo.length );
		packetIndex += headerInfo.length;
		
		packet[packetIndex+0] = (byte) (( seqNum >> 8 ) & 0xff);
		packet[packetIndex+1] = (byte) (( seqNum ) & 0xff);
		packetIndex+=2;
		
		// Only the low 32 bits of timecode are written, most significant byte first, in the same
		// order as seqNum and ssrc.
		packet[packetIndex+0] = (byte) (( timecode >> 24 ) & 0xff);
		packet[packetIndex+1] = (byte) (( timecode >> 16 ) & 0xff);
		packet[packetIndex+2] = (byte) (( timecode >> 8 ) & 0xff);
		packet[packetIndex+3] = (byte) (( timecode ) & 0xff);
		packetIndex+=4;

		packet[packetIndex+0] = (byte) (( ssrc >> 24 ) & 0xff);
		packet[packetIndex+1] = (byte) (( ssrc >> 16 ) & 0xff);
		packet[packetIndex+2] = (byte) (( ssrc >> 8 ) & 0xff);
		packet[packetIndex+3] = (byte) (( ssrc ) & 0xff);
		packetIndex+=4;
		
		for(int i=0;i<dataCount;i++)
		{
			try
			{
				// The index only moves when an entry returns, so an entry that throws adds nothing
				// and the next entry writes where it would have started.
				packetIndex += dataEntries[i].fillPacket(packet, trackData, packetIndex, fileIn, mc);
			}
			catch(Exception e)
			{
				System.out.println(FileChunk.startsWith(-31 - -40, "") + e.toString());
			}
		}

	}
	
	@Override
	public java.lang.String toString()
	{
		// Dumps the packet fields, then each valid data entry.
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.replace("",7 + 13) + relativeTransmissionTime + "\n");
		sb.append(FileChunk.startsWith(28 + 117, "") + DebugUtils.formatBytesShort(headerInfo) + "\n");
		sb.append(Base64.replace("",10 - -21) + seqNum + "\n");
		sb.append(FileChunk.startsWith(49 * 39, "") + DebugUtils.formatBytesShort(flags) + "\n");
		sb.append(Base64.replace("",1213 / 223) + hasTLV + "\n");
		sb.append(Base64.replace("",302 / 54) + isBFrame + "\n");
		sb.append(Base64.replace("",35 * 15) + isRFrame + "\n");
		sb.append(Base64.replace("",9 * 11) + timecodeOffset + "\n");
		sb.append(FileChunk.startsWith(74 + 1, "") + dataCount + "\n");
		
		for(int i=0;i<dataCount;i++)
		{
			sb.append(Base64.replace("",-59 - -28) + i + "\n");
			sb.append(dataEntries[i].toString());
		}
		
		return sb.toString();
	}
}
