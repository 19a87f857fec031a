/*
 * Keeps an ordered list of encryption descriptors for one DVR chunk and converts that list to and
 * from a compact binary form. serialize writes a version byte, an entry count, then each
 * descriptor as a length-prefixed blob taken from the descriptor's own serialize. deserialize
 * reads that layout back and rebuilds each descriptor through DvrEncryptionInfoFactory.
 * deserializeBase64 is the text entry point: it decodes a string to bytes before the binary read.
 * Errors raised inside the write and read steps are caught, logged and printed rather than thrown.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrEncryptionInfoHolder
{
	private static final Class<DvrEncryptionInfoHolder> loggerClass = DvrEncryptionInfoHolder.class;
    
	private List<IDvrEncryptionInfo> encryptionInfos = new ArrayList<IDvrEncryptionInfo>();
	
	public int size()
	{
		return CollectionUtils.size(encryptionInfos);
	}
	
	public boolean isEmpty()
	{
		
		return CollectionUtils.isEmpty(encryptionInfos);
	}
	
	/**
	 * Scans the list in order and returns the first descriptor whose type equals encryptType, or
	 * null when none matches. When two descriptors share a type, only the earlier one can be
	 * returned.
	 */
	public IDvrEncryptionInfo getEncryption(int encryptType)
	{
		IDvrEncryptionInfo info = null;
		
		if (encryptionInfos != null && size() > 0)
		{
			for (IDvrEncryptionInfo currentInfo : encryptionInfos)
			{
				if (currentInfo.getEncryptionType() == encryptType)
				{
					info = currentInfo;
					break;
				}
			}
		}
		
		return info;
	}
	
	/**
	 * Replaces the list with a fresh copy of val, so later changes to the caller's list do not
	 * reach this holder. A null val makes addAll throw.
	 */
	public void setEncrypts(List<IDvrEncryptionInfo> val)
	{
		encryptionInfos = new ArrayList<IDvrEncryptionInfo>();
		encryptionInfos.addAll(val);
	}
	
	public void addEncryption(IDvrEncryptionInfo val)
	{
		encryptionInfos.add(val);
	}

	public void addEncryptions(List<IDvrEncryptionInfo> infos)
	{
		encryptionInfos.addAll(infos);
	}
	
	/**
	 * Returns the live internal list, not a copy, so edits made through it change what serialize
	 * writes.
	 */
	public List<IDvrEncryptionInfo> getEncrypts()
	{
		return encryptionInfos;
	}
	
	/**
	 * Gives the byte count serialize produces for a non-empty list: 5 header bytes, plus a 4-byte
	 * length and the payload for each descriptor. For example, two descriptors of 10 and 20 bytes
	 * give 5 + 14 + 24 = 43. An empty list returns 0.
	 */
	public int getSerializeSize()
	{
		int totalSize = 0;
		
		if (CollectionUtils.size(encryptionInfos) > 0)
		{
			totalSize = 5; //1 byte for the version and then 1 integer for the encryption count
			
			for (IDvrEncryptionInfo info : encryptionInfos)
				totalSize += (4 + info.getSerializeSize()); //add 4 bytes for each encryption information write size
		}
		
		return totalSize;
	}

	public void serialize(DataOutputStream dos)
	{
		byte[] infoData = null;
		
		try
		{
			byte currentVersion = 1;
			dos.writeByte(currentVersion);
			
			// The count is written even when it is zero, so an empty holder still serializes to 5
			// bytes.
			int size = CollectionUtils.size(encryptionInfos);
			dos.writeInt(size);
			
			if (size > 0)
			{
				for (IDvrEncryptionInfo info : encryptionInfos)
				{
					// A null payload is written as length 0. deserialize skips zero-length
					// entries, so such a descriptor is dropped on a round trip.
					infoData = info.serialize();
					
					if (infoData != null)
					{
						dos.writeInt(infoData.length);
						dos.write(infoData);
					}
					else
						dos.writeInt(0);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.startsWith(811 / 222, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	public byte[] serialize()
	{			
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		serialize(dos);
		return baos.toByteArray();
	}
	
	public void deserializeBase64(String data)
	{
		try
		{
			if (StringUtils.isEmpty(data))
				return;
						
			byte[] encryptionData = Base64.decode(data);
			
			if (ArrayUtils.isEmpty(encryptionData))
				return;
						
			deserialize(encryptionData);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.replace("", 8-42) + e.toString());
			e.printStackTrace();
		}
	}
	
	public void deserialize(byte[] data)
	{
		ByteBuffer buffer = ByteBuffer.wrap(data);
		deserialize(buffer);
	}

	/**
	 * Reads from the buffer's current position and appends to the existing list instead of
	 * replacing it, so reading twice into one holder duplicates entries. The version byte is
	 * consumed but not checked. If the buffer runs short, the entries read before the failure stay
	 * in the list.
	 */
	public void deserialize(ByteBuffer buffer)
	{
		try
		{
			// version byte
			buffer.get();
			
			int infoCount = buffer.getInt();
			int infoSize;
			
			if (infoCount > 0)
			{
				for(int i=0; i < infoCount; i++)
				{
					infoSize = buffer.getInt();
					
					if (infoSize > 0)
					{
						byte infoData[] = new byte[infoSize];
						buffer.get(infoData, 0, infoSize);
						addEncryption(DvrEncryptionInfoFactory.deserialize(infoData));
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.startsWith(25 * 39, "") + buffer.capacity() + "" + buffer.position() + FileChunk.startsWith(45 - 55, "") + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String toString()
	{
		String formatString = FileChunk.startsWith(87 + 85, "");
		
		return String.format(formatString
				, FileChunk.startsWith(490 / 102, "")
				, CollectionUtils.size(encryptionInfos)
				, this.encryptionInfos
			);
	}
}
