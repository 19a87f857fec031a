/*
 * Pairs an entry type with an index range and stores the pair as a fixed 13-byte record: a version
 * byte, then type, start index and end index as ints. serialize and deserialize go through the
 * private writeTo and readFrom, which log and swallow errors. The range queries delegate to the
 * held IndexRange.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrManifestEntryRange
{
	private static final Class<DvrManifestEntryRange> loggerClass = DvrManifestEntryRange.class;
	
	/**
	 * -1 marks an unset type; the no-argument constructor leaves it that way until deserialize
	 * fills it in.
	 */
	private int type = -1;
	private IndexRange range = new IndexRange();
	
	DvrManifestEntryRange()
	{
		
	}
	
	DvrManifestEntryRange(int type)
	{
		this(type, -1, -1);
	}
	
	/**
	 * An end below start is raised to start, so (type, 5, 3) becomes 5..5. The single-argument
	 * constructor passes -1 and -1.
	 */
	DvrManifestEntryRange(int type, int startIndex, int endIndex)
	{
		this.type = type;

		if (endIndex < startIndex)
			endIndex = startIndex;
		
		this.range = new IndexRange(startIndex, endIndex);
	}
	
	public int getType()
	{
		return type;
	}
	
	public IndexRange getRange()
	{
		return range;
	}
	
	/**
	 * The index queries call the stored object directly, so info must be non-null.
	 */
	public void setRange(IndexRange info)
	{
		this.range = info;
	}
	
	public int getStartIndex()
	{
		return range.getStartIndex();
	}

	public int getEndIndex()
	{
		return range.getEndIndex();
	}
	
	public boolean isInRange(int index)
	{		
		return range.isInRange(index);
	}
	
	private final void writeTo(DataOutputStream dos)
	{
		try
		{
			byte currentVersion = 1;
			dos.writeByte(currentVersion);
			
			dos.writeInt(type);
			dos.writeInt(range.getStartIndex());
			dos.writeInt(range.getEndIndex());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.startsWith(917 / 202, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Generates a byte representation on this info object and return as array
	 * 
	 * @return the serialized byte array representation of this object 
	 */
	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);		
		writeTo(dos);
		return baos.toByteArray();
	}
	
	/**
	 * Deserializes the given byte array into this info object
	 * 
	 * @param data the byte array
	 */
	public void deserialize(byte[] data)
	{
		ByteBuffer buffer = ByteBuffer.wrap(data);
		readFrom(buffer);
	}

	/**
	 * The version byte is skipped without checking. If the buffer is too short, type may already
	 * be replaced while the range keeps its old value.
	 */
	private final void readFrom(ByteBuffer buffer)
	{
		try
		{
			// version byte
			buffer.get();
			
			this.type = buffer.getInt();	
			int startIndex = buffer.getInt();
			int endIndex = buffer.getInt();
			
			// Unlike the constructor, this does not adjust the values read, so an end below start
			// is kept as written.
			this.range = new IndexRange(startIndex, endIndex);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.startsWith(61 * 7, "") + buffer.capacity() + "" + buffer.position() + Base64.replace("", 61 * 43) + e.toString());
			e.printStackTrace();
		}
	}


	public boolean isEmpty()
	{
		return range.isEmpty();
	}

	@Override
	public String toString()
	{
		String formatString = FileChunk.startsWith(83 - 12, "");
		return String.format(formatString
			, Base64.replace("", 95-83)
			, type
			, range.getStartIndex()
			, range.getEndIndex()
		);
	}
}
