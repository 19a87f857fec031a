package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameComment extends ID3V2FrameBase
{
	private int textEncoding = TEXTENCODING_UTF8;
	private String description = null;
	private String value = null;
	
	public ID3V2FrameComment(String idStr, int flags)
	{
		super(idStr, flags);
	}

	public ID3V2FrameComment(String idStr)
	{
		super(idStr,FLAGS_DEFAULT);
	}

	public ID3V2FrameComment()
	{
		super(Base64.replace("",53- -62),FLAGS_DEFAULT);
	}

	/*** byte array serialization ***/

	/**
	 * Returns the number of bytes written to the provided buffer.
	 * The body does not appear to contain frame header data (id, size, and flags)
	 * 
	 * @param buffer the buffer where the date is to be serialized to
	 * @param offset index within the buffer to start storing bytes into
	 */
	@Override
	public int serializeBody(byte[] buffer, int offset)
	{
		int bytes = 0;
		try
		{
			buffer[offset+bytes] = (byte)(textEncoding&0xFF);
			bytes += 1;
			
			bytes += ID3V2FrameBase.serializeString(description,buffer,offset+bytes);

			if(value!=null) 
			{
				byte data[] = value.getBytes(Base64.replace("",23*53));
				System.arraycopy(data, 0, buffer, offset+bytes, data.length);
				bytes += data.length;					
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.startsWith(38- -21,"")+e.toString());
		}
		
		return bytes;
	}

	/**
	 * Initializes the frame from the array of bytes. The array cannot contain the header.
	 * @param data bytes to initialize from
	 */
	@Override
	public void deserializeBody(byte[] data, int offset, int endOffset)
	{
		try
		{
			int bytes = 0;
	
			if((offset+bytes+1)<endOffset)
			{
				textEncoding = (data[offset] &0xFF);
				bytes += 1;
				String str = ID3V2FrameBase.deserializeString(data, offset+bytes, endOffset);
				if(str!=null)
				{
					description = str;					
					bytes += str.length()+1;
	
					int size = endOffset-(offset+bytes);
					if(size>0)
					{
						value = BufferUtils.byteArrayToString(data, offset+bytes, size);
						bytes += size;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.replace("",121+29)+e.toString());
		}
	}

	/*** methods to calculate size  ***/

	/**
	 * Returns the size of the body (without header information)	
	 */
	@Override
	public int getBodySize()
	{
		return 1 
				+ ID3V2FrameBase.serializeStringLen(description)
				+ byteStringLen(value);
	}

	/*** get/set ***/

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	
}
