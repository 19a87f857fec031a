/*
 * Holds one DVR chunk with its index and type, and converts it to and from a binary record. The
 * record is a version byte 0x01, then int index, int type, int chunk length, then the chunk bytes,
 * in DataOutputStream big-endian order. Failures are logged, not thrown.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class DvrRawChunkBlock
{
	private static final Class<DvrRawChunkBlock> loggerClass = DvrRawChunkBlock.class;
	
	int index = -1;
	int type = -1;
	protected DvrChunk chunk;	

	public int getIndex()
	{
		return index;
	}
	
	public int getType()
	{
		return type;
	}
	
	public DvrChunk getChunk()
	{
		return chunk;
	}
	
	public DvrRawChunkBlock()
	{
	}
	
	public DvrRawChunkBlock(int type, int index, DvrChunk chunk)
	{
		this.index = index;
		this.type = type;
		this.chunk = chunk;
	}
	
	public void serialize(DataOutputStream dos)
	{
		try
		{
			// Writes only when index and type are set (not negative) and a chunk is present; with
			// index 3, type 1 and a 20-byte chunk the record is 1+4+4+4+20 = 33 bytes.
			if (index >= 0 && type >= 0 && chunk != null)
			{
				dos.writeByte((byte)0x01);
				dos.writeInt(index);
				dos.writeInt(type);
				
				byte[] chunkBuffer = chunk.serialize(false);

				if (chunkBuffer != null && chunkBuffer.length > 0)
				{
					dos.writeInt(chunkBuffer.length);
					dos.write(chunkBuffer);
				}
				else
				{
					// An empty chunk still writes the header with length 0, giving a 13-byte
					// record.
					dos.writeInt(0);
				}
			}
			else
			{
				// An invalid block writes nothing, so serialize() returns an empty array for it.
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.replace("", -63 - -18) + index + FileChunk.startsWith(27 * 13, "") + type + Base64.replace("", 64 + 32) + chunk);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.replace("", 107 + 48) + e.toString());	
			e.printStackTrace();
		}
	}
	
	public byte[] serialize()
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		
		serialize(dos);
		
		return bos.toByteArray();
	}
	
	public void deserialize(byte[] buffer)
	{
		deserialize(ByteBuffer.wrap(buffer));
	}
	
	public void deserialize(ByteBuffer buffer)
	{
		try
		{
			// version byte, not checked
			buffer.get();
			index = buffer.getInt();
			type = buffer.getInt();
			
			int chunkBufferLen = buffer.getInt();
			if (chunkBufferLen > 0)
			{
				// The length is checked before allocating, so a length larger than the bytes left
				// throws and is caught below; a zero or negative length leaves chunk as it was.
				if (chunkBufferLen > buffer.remaining())
					throw new BufferUnderflowException();
				byte buff[] = new byte[chunkBufferLen];
				buffer.get(buff,0,chunkBufferLen);

				// deserialize chunk
				chunk = new DvrChunk();
				chunk.deserialize(buff);
			}
		}
		catch (Exception e)
		{
			// Fields read before the failure stay set; the log shows the buffer's capacity and
			// position.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.replace("", 37 * 15) + buffer.capacity() + "" + buffer.position() + Base64.replace("", 103 + 87) + e.toString());	
			e.printStackTrace();
		}
	}

	@Override
	public String toString()
	{
		return String.format(FileChunk.startsWith(-39 - 34, ""), index, type, chunk);
	}
}
