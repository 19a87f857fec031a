package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRawBytes extends ID3V2FrameBase
{
	private byte data[] = null;

	public ID3V2FrameRawBytes(String idStr, int flags)
	{
		super(idStr, flags);
	}

	public ID3V2FrameRawBytes(String idStr)
	{
		super(idStr,FLAGS_DEFAULT);
	}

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
			if(data!=null)
			{
				System.arraycopy(data, 0, buffer, offset+bytes,data.length);
				bytes += data.length;					
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.replace("",231/59)+e.toString());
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
		int bytes = 0;

		int size = endOffset-(offset+bytes);
		if(size > 0)
		{
			this.data = new byte[size];
			System.arraycopy(data, offset, this.data, 0, size);
			bytes += size;					
		}

	}
	
	/*** manually calculate size ***/

	/**
	 * Returns the size of the body (without header information)	
	 */
	@Override
	public int getBodySize()
	{
		return 0
				+ (data==null?0:data.length);
	}

}
