/*
 * Collects a message's chunks in a growing byte stream until the size given by setSize is reached,
 * then decodes and caches its AMF values. With the default size 0, any content counts as complete.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFDataList;

import java.io.ByteArrayOutputStream;

/**
 * One command or data message received over RTMP (types 15, 16, 17, 18, 19, 20), assembled from its chunks.
 */
public class RequestFunction
{
	private int size = 0;
	private int src = 0;
	private int type = 0;
	private long timecode = 0;
	private int wmsNumber = 0;
	private int headerSize = 0;
	private ByteArrayOutputStream data = new ByteArrayOutputStream();
	private AMFDataList message = null;

	public void addData(byte[] buf, int offset, int len)
	{
		data.write(buf, offset, len);
		// New bytes drop the cached decode, so the next getMessage parses the whole data again.
		message = null;
	}

	public byte[] getData()
	{
		return data.toByteArray();
	}

	public boolean isPartial()
	{
		// Complete once the collected bytes reach size; collecting more than size also counts as
		// complete.
		return data.size() < size;
	}

	/**
	 * The message's values; AMF3 messages (types 15, 16, 17) start with one format byte that is skipped.
	 */
	public AMFDataList getMessage()
	{
		// Returns null while the message is still partial.
		if (message == null && !isPartial())
		{
			byte[] bytes = getData();
			// For example, a type 17 body of 10 bytes is parsed from offset 1 as 9 bytes. An empty
			// body keeps offset 0.
			int offset = (type == 15 || type == 16 || type == 17) && bytes.length > 0 ? 1 : 0;
			message = new AMFDataList(bytes, offset, bytes.length - offset);
		}
		return message;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getWmsNumber()
	{
		return wmsNumber;
	}

	public void setWmsNumber(int wmsNumber)
	{
		this.wmsNumber = wmsNumber;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}
}
