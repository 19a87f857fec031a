/*
 * Holds one anchor point that ties a DVR time to a packet timecode, an extra timecode, a UTC
 * timecode and an optional name, and converts it to and from a byte layout. That layout is a
 * version byte, four 8-byte longs, a 4-byte name length and then the name bytes.
 * `getSerializeSize` gives the buffer space that `serialize` uses, and `deserialize` reads the
 * same fields in the same order.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;

public class TimeMapRecord
{
 	public long				dvrTime			= 0;
	public long				packetTimecode	= 0;

    /**
     * This field is set only by `deserialize`, and it is written by `serialize` and compared in
     * `equals`.
     */
    private long            extraTimecode   = 0;

	public long				utcTimecode		= 0;
	public String			name			= null;

    public TimeMapRecord()
    {
 	}

    public TimeMapRecord(long dvrTime, long packetTimecode, long utcTimecode)
    {
        this.dvrTime = dvrTime;
        this.packetTimecode = packetTimecode;
        this.utcTimecode = utcTimecode;
    }

    public TimeMapRecord(long dvrTime, long packetTimecode, long utcTimecode, String name)
    {
        this.dvrTime = dvrTime;
        this.packetTimecode = packetTimecode;
        this.utcTimecode = utcTimecode;
        this.name = name;
    }

	/**
	 * This overloads rather than overrides `Object.equals`, and it compares the four timecodes but
	 * not the name.
	 */
	public boolean equals(TimeMapRecord record)
	{
		return (dvrTime == record.dvrTime && packetTimecode == record.packetTimecode && extraTimecode == record.extraTimecode && utcTimecode == record.utcTimecode);
	}

	@Override
	public int hashCode()
	{
		int prime = 31;
		int result = super.hashCode();
		// Each step multiplies by 31, adds a long and casts back to int, which drops the high bits
		// of the sum.
		result = (int) (prime * result + dvrTime);
		result = (int) (prime * result + packetTimecode);
		result = (int) (prime * result + extraTimecode);
		result = (int) (prime * result + utcTimecode);
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

    public long getDvrTime()
    {
        return dvrTime;
    }

    public long getPacketTimecode()
    {
        return packetTimecode;
    }

    public long getUtcTimecode()
    {
        return utcTimecode;
    }

    public String getName()
    {
        return name;
    }

	public int getSerializeSize()
	{
		// With a name such as "cam", the size is 37 + 3 = 40.
		int size = 8 * 4 + 4 + 1; // four longs + name length (int) + version byte, then the name
		if (name != null)
			size += name.length();
		
		return size;
	}


	public int serialize(byte[] buffer, int ptr)
	{
		int position = ptr;
		// The version byte 1 is written first, ahead of the four longs.
		buffer[position++] = 1;
		BufferUtils.longToByteArray(dvrTime, buffer, position, 8);
		position += 8;
		BufferUtils.longToByteArray(packetTimecode, buffer, position, 8);
		position += 8;
		BufferUtils.longToByteArray(extraTimecode, buffer, position, 8);
		position += 8;
		BufferUtils.longToByteArray(utcTimecode, buffer, position, 8);
		position += 8;
		
		// A null name is written as length 0 with no bytes following it.
		int nameLength = (name != null ? name.length() : 0);
		BufferUtils.intToByteArray(nameLength, buffer, position, 4);
		position += 4;
		if (name != null)
		{
			// This copies `nameLength` bytes from the name's default-charset encoding.
			System.arraycopy(name.getBytes(), 0, buffer, position, nameLength);
			position += nameLength;
		}
	
		// The returned offset points past the last byte written. For example, with `ptr` 100 and
		// the name "cam", it returns 140, so the caller can write the next record there.
		return position;
	}


	public int deserialize(byte[] buffer, int ptr, int length)
	{
		int position = ptr;
		// The version byte is consumed before the longs.
		byte version = buffer[position++];
		dvrTime = BufferUtils.byteArrayToLong(buffer, position, 8);
		position += 8;
		packetTimecode = BufferUtils.byteArrayToLong(buffer, position, 8);
		position += 8;
		extraTimecode = BufferUtils.byteArrayToLong(buffer, position, 8);
		position += 8;
		utcTimecode = BufferUtils.byteArrayToLong(buffer, position, 8);
		position += 8;
		
		int nameLength = BufferUtils.byteArrayToInt(buffer, position, 4);
		position += 4;
		// A length of zero or less leaves `name` as it was, so reading into a reused record keeps
		// its old name.
		if (nameLength > 0)
		{
			byte[] bName = new byte[nameLength];
			System.arraycopy(buffer, position, bName,0, nameLength);
			name = new String(bName);
			position += nameLength;
		}
		return position;
	}
	
	@Override
	public String toString()
	{
		return String.format(FileChunk.startsWith(60 - 36, ""), dvrTime, utcTimecode, packetTimecode);
	}
}
