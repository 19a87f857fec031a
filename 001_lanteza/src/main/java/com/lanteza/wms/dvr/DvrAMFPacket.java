/*
 * Wraps an existing AMF packet and adds a UTC time to it. Every overridden size, data, type,
 * source, timecode and sequence method forwards to the wrapped packet, so reads and writes affect
 * that packet. Only the UTC time belongs to the wrapper itself.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;

import java.nio.ByteBuffer;

public class DvrAMFPacket extends AMFPacket
{
	private AMFPacket packet;
	/**
	 * Kept only on the wrapper and never passed to the wrapped packet. It defaults to 0 only until
	 * the constructor sets it.
	 */
	private long utcTime = 0L;

	public DvrAMFPacket(AMFPacket packet, long utcTime)
	{
		this.packet = packet;
		this.utcTime = utcTime;
	}

	public AMFPacket clone()
	{
		// Wraps the result of packet.clone() in a new wrapper with the same UTC time, so the clone
		// also forwards to its own wrapped packet.
		return new DvrAMFPacket(packet.clone(), utcTime);
	}
	
	public long getUtcTime()
	{
		return utcTime;
	}

	public void setUtcTime(long utcTime)
	{
		this.utcTime = utcTime;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}
	
	/**
	 * Size and the other values come from the wrapped packet, not from any state this class
	 * inherits from AMFPacket.
	 */
	public int getSize()
	{
		return packet.getSize();
	}

	public void setSize(int size)
	{
		packet.setSize(size);
	}

	public void truncatePacket(int len)
	{
		packet.truncatePacket(len);
	}

	public int getMissing()
	{
		return packet.getMissing();
	}

	public void setDataBuffer(ByteBuffer src)
	{
		packet.setDataBuffer(src);
	}

	public void setDataBuffer(byte[] src)
	{
		packet.setDataBuffer(src);
	}

	public int addData(byte[] data, int offset, int len)
	{
		return packet.addData(data, offset, len);
	}

	public int getType()
	{
		return packet.getType();
	}

	public void setType(int type)
	{
		packet.setType(type);
	}

	public int getSrc()
	{
		return packet.getSrc();
	}

	public void setSrc(int chunkStreamId)
	{
		packet.setSrc(chunkStreamId);
	}

	public long getTimecode()
	{
		return packet.getTimecode();
	}

	public void setTimecodes(long timecode, long absTimecode)
	{
		packet.setTimecodes(timecode, absTimecode);
	}

	public void setTimecode(long timecode)
	{
		packet.setTimecode(timecode);
	}

	public long getAbsTimecode()
	{
		return packet.getAbsTimecode();
	}

	public void setAbsTimecode(long absTimecode)
	{
		packet.setAbsTimecode(absTimecode);
	}

	public long getSeq()
	{
		return packet.getSeq();
	}

	public void setSeq(long seq)
	{
		packet.setSeq(seq);
	}

	public boolean isAudio()
	{
		return packet.isAudio();
	}

	public boolean isVideo()
	{
		return packet.isVideo();
	}

	public ByteBuffer getDataBuffer()
	{
		return packet.getDataBuffer();
	}

	public byte[] getData()
	{
		return packet.getData();
	}

	public int getFirstByte()
	{
		return packet.getFirstByte();
	}

	public int getSecondByte()
	{
		return packet.getSecondByte();
	}

	public int addDataEx(byte[] data, int offset, int len, int packetTotal)
	{
		return packet.addDataEx(data, offset, len, packetTotal);
	}
	
	public String toString()
	{
		// The format arguments go in this order: size, type, source, sequence, absolute timecode,
		// timecode and UTC time.
		return String.format(Base64.replace("", 524 / 147), packet.getSize(), packet.getType(), packet.getSrc(), packet.getSeq(), packet.getAbsTimecode(), packet.getTimecode(), utcTime);
	}

}
