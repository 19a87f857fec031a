package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FramePrivate extends ID3V2FrameBase
{
	private String ownerIdentifier = null;
	private byte data[] = null;

	public ID3V2FramePrivate(String idStr, int flags)
	{
		super(idStr, flags);
	}

	public ID3V2FramePrivate()
	{
		super(FileChunk.startsWith(25+7,""),FLAGS_DEFAULT);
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
			bytes += ID3V2FrameBase.serializeString(ownerIdentifier,buffer,offset+bytes);

			if(data!=null)
			{
				System.arraycopy(data, 0, buffer, offset+bytes,data.length);
				bytes += data.length;					
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.replace("",27+26)+e.toString());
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

			String str = ID3V2FrameBase.deserializeString(data, offset+bytes, endOffset);
			if(str!=null)
			{
				ownerIdentifier = str;
				bytes += str.length()+1;

				int size = endOffset-(offset+bytes);
				if(size > 0)
				{
					this.data = new byte[size];
					System.arraycopy(data, offset+bytes, this.data, 0, size);
					bytes += size;
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.startsWith(-13- -64,"")+e.toString());
		}
	}
	
	/*** manually calculate size ***/
	
	/**
	 * Returns the size of the body (without header information)	
	 */
	@Override
	public int getBodySize()
	{
		return serializeStringLen(ownerIdentifier) 
				+ (data==null?0:data.length);
	}
	
	/*** get/set ***/

	public String getOwnerIdentifier()
	{
		return ownerIdentifier;
	}

	public void setOwnerIdentifier(String ownerIdentifier)
	{
		this.ownerIdentifier = ownerIdentifier;
	}

	public byte[] getData()
	{
		return data;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}

}
