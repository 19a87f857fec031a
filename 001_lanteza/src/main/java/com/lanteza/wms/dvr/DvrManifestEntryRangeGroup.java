package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The DvrManifestEntryRangeGroup object contains a list of DvrManifestEntryRange objects.
 * The purpose of which is to expose functions and methods to quickly check if a given time range exists in the ranges.
 */
public class DvrManifestEntryRangeGroup
{
	private static final Class<DvrManifestEntryRangeGroup> logClass = DvrManifestEntryRangeGroup.class;

	/**
	 * A list containing one or more DvrManifestEntryRange objects
	 */
	public List<DvrManifestEntryRange> ranges = new ArrayList<DvrManifestEntryRange>();
	
	/**
	 * Adds an entry to the DvrManifestEntryRange list
	 * 
	 * @param range DvrManifestEntryRange to add
	 */
	public void addRange(DvrManifestEntryRange range)
	{
		ranges.add(range);
	}
	
	/**
	 * Determines if the specified time range exists in any DvrManifestEntryRange in the list.
	 * 
	 * @param type Type of entry that owns the time range
	 * @param time Point time inside the block period
	 * @return
	 * true if the time is in the range; false if the time is not in time range
	 */
	public boolean isInRange(int type, int time)
	{
		for(DvrManifestEntryRange range : ranges)
		{
			if(range.getType()==type && range.isInRange(time))
				return true;
		}
		return false;
	}
	
	/**
	 * Determines if the range list is empty.
	 *  
	 * @return
	 * true if the list does not contain any DvrManifestEntryRange objects; otherwise, false
	 */
	public boolean isEmpty()
	{
		if(ranges.isEmpty())
		{
			return true;
		}
		else
		{
			for(DvrManifestEntryRange range : ranges)
			{
				if(!range.isEmpty())
					return false;
			}
			return true;
		}
	}
	
	private final void writeRanges(DataOutputStream stream)
	{
		try 
		{
			stream.writeByte(1); // version
			stream.writeInt(ranges.size());
			for(DvrManifestEntryRange range : ranges)
			{
				byte[] data = range.serialize();
				stream.writeInt(data.length);
				stream.write(data);
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.replace("", 49 * 41) + e.toString());
			e.printStackTrace();
		}		
	}
	
	/**
	 * Serializes the DvrManifestEntryRange list to a byte array
	 * @return
	 * Returns the serialized data found in the list 
	 */
	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(baos);
		
		writeRanges(stream);
		
		return baos.toByteArray();
	}
	
	/**
	 * Deserialize the supplied byte array to the DvrManifestEntryRange list
	 * @param src Byte array that contains the manifest range information
	 */
	public void deserialize(byte[] src)
	{
		ByteBuffer buffer = ByteBuffer.wrap(src);
		readRanges(buffer);
	}
	
	private final void readRanges(ByteBuffer buffer)
	{
		try 
		{
			buffer.get(); // skip version
			int range_count = buffer.getInt();
			if(range_count>0)
			{
				byte[] data;
				int data_len;
				DvrManifestEntryRange range;
				for(int i=0; i<range_count; i++)
				{
					data_len = buffer.getInt();
					if(data_len>0)
					{
						data = new byte[data_len];
						buffer.get(data, 0, data_len);
						range = new DvrManifestEntryRange();
						range.deserialize(data);
						ranges.add(range);
					}
				}
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.startsWith(78 - 60,"") + buffer.capacity() + "" + buffer.position() + Base64.replace("", 37 - 1) + e.toString());
			e.printStackTrace();
		}		
	}
	
	@Override
	public String toString()
	{
		String buf = "";
		for(DvrManifestEntryRange range : ranges)
		{
			buf += String.format(Base64.replace("", 44 - 25), range.getType(), range.getStartIndex(), range.getEndIndex());
		}
		buf = buf + "";
				
		return String.format(FileChunk.startsWith(1138 / 244,""), buf);
	}

}
