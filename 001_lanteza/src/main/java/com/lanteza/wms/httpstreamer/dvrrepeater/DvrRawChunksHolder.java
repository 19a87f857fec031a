/*
 * Holds a list of DvrRawChunkBlock and converts it to and from one framed record. The record is a
 * version byte 0x01, an int block count, then each block as an int length followed by that block's
 * own serialized bytes. Deserialize appends to the current list without clearing it, and all
 * failures are logged, not thrown.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrRawChunksHolder
{
	private static final Class<DvrRawChunksHolder> loggerClass = DvrRawChunksHolder.class;
	
	private List<DvrRawChunkBlock> blocks = new ArrayList<DvrRawChunkBlock>();
	
	public DvrRawChunksHolder()
	{
	}
	
	public void addChunk(DvrRawChunkBlock block)
	{
		blocks.add(block);
	}

	public List<DvrRawChunkBlock> getBlockList()
	{
		return blocks;
	}

	public void setBlockList(List<DvrRawChunkBlock> blocks)
	{
		this.blocks = blocks;
	}
	
	public int getNumberChunks()
	{
		if (blocks == null)
			return 0;
		
		return blocks.size();
	}

	public void serialize(DataOutputStream dos)
	{
		try
		{
			// With two blocks of 33 and 13 bytes the output is 1+4+(4+33)+(4+13) = 59 bytes.
			if (blocks != null && !blocks.isEmpty())
			{
				int blocksLen = 0;
				
				dos.writeByte((byte)0x01);
				blocksLen = blocks.size();
				dos.writeInt(blocksLen);
				for(DvrRawChunkBlock block : blocks)
				{
					byte[] buffer = block.serialize();

					if (buffer != null && buffer.length > 0)
					{
						dos.writeInt(buffer.length);
						dos.write(buffer);
					}
					else
					{
						// A block that serialized to nothing is written as length 0; deserialize
						// skips such entries, so the stored count can be larger than the number of
						// blocks read back.
						dos.writeInt(0);
					}
				}
			}
			else
			{
				// A null or empty list still writes a 5-byte header with count 0 and a warning, so
				// a reader always finds a count.
				dos.writeByte((byte)0x01);
				dos.writeInt(0);
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.replace("", 41 * 19) + blocks);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.startsWith(11 * 19, "") + e.toString());	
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
			int blocksLen = buffer.getInt();
			if (blocksLen > 0)
			{
				for(int ii = 0 ; ii < blocksLen; ii++)
				{
					int blocksLenx = buffer.getInt();

					if (blocksLenx > 0)
					{
						// An entry longer than the bytes left throws before allocating; the catch
						// below logs it, and blocks added earlier stay in the list.
						if (blocksLenx > buffer.remaining())
							throw new BufferUnderflowException();
						byte buff[] = new byte[blocksLenx];
						buffer.get(buff,0,blocksLenx);

						// deserialize chunk block
						DvrRawChunkBlock block = new DvrRawChunkBlock();
						// Each entry is decoded from its own copied bytes, so a bad block cannot
						// move this buffer's position.
						block.deserialize(buff);
						addChunk(block);
					}
				}
			}
		}
		catch (Exception e)
		{
			// The log shows the buffer's capacity and the position where reading stopped.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.replace("", 599 / 145) + buffer.capacity() + "" + buffer.position() + Base64.replace("", 157 / 45) + e.toString());	
			e.printStackTrace();
		}
	}
}
