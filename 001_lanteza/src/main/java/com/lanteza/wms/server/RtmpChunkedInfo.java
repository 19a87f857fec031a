package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;

/**
*
* Tracks progress through chunked data that may span several buffers.
**/
public class RtmpChunkedInfo
{
	
	public static final int PROCESS_MSG_COMPLETE = 0;
	public static final int PROCESS_MSG_CONTINUE = 1;
	public static final int PROCESS_MSG_NEEDDATA = 2;
	public static final int PROCESS_MSG_PROBLEM = 3;
	
	
	
	public int skipBytes = 0;

	public RtmpChunkedInfo()
	{

	}

	
    /**
    * processBytes
    *
	* Read varying-length, chunked packets.
	* Rules: A request or response is made up of a sequence
	* of length-prefixed chunks.  A zero-length chunk signals
	* the end of the request or response.
	*    
	* @param mybuffer Chunked data
	* @param inbuffminusmybufflimit Position in the buffer to start reading at
	* @return PROCESS_MSG_COMPLETE, PROCESS_MSG_CONTINUE, PROCESS_MSG_NEEDDATA or PROCESS_MSG_PROBLEM
    **/
	public int processBytes(ByteBuffer mybuffer, int inbuffminusmybufflimit)
	{
		int returntype = 1;
		int limit = mybuffer.limit();
		int startpos = inbuffminusmybufflimit;
		int saveSkipBytes = skipBytes;
	
		while (startpos < limit)
		{
	
			if (skipBytes > 0)
			{
				int advance = skipBytes;
				if (advance > (limit - startpos))
					advance = limit - startpos;
				skipBytes -= advance;
				startpos += advance;
			}
	
			if (startpos >= limit)
				break;
	
			if (skipBytes <= 0)
			{
				boolean foundLine = false;
				
				String Str = "";
				int p = 0;
	
				for (p = startpos; p < (limit - 1); p++)
				{
					if ((mybuffer.get(p + 0) == '\r') && (mybuffer.get(p + 1) == '\n'))
					{
						if (p == startpos)
						{
							returntype = PROCESS_MSG_PROBLEM;
							startpos = p + 2;
							WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(FileChunk.startsWith(37 + 63, ""));
							break;
						}
						// Parse out the chunk length, skip over it,
						// plus the line termination
						byte[] bLine = new byte[p - startpos];

						for (int i = 0; i < bLine.length; i++)
							bLine[i] = mybuffer.get(startpos + i);
						
						int len = -1;
						try
						{
							Str = new String(bLine);
	
							// drop any chunk extension after the length
							int extMark = Str.indexOf("");
							if (extMark > 0)
							{
								Str = Str.substring(0, extMark);
							}
							
							len = Integer.parseInt(Str, 16);
						}
						catch (Exception ex)
						{
							len = -1;
							returntype = PROCESS_MSG_PROBLEM;
							startpos = p + 2;
							WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(Base64.replace("", -21 - -63) + Str);
							break;
						}
	
						if (len == 0)
						{
							// last chunk: look for the line ending that closes it, then keep scanning
							for (p = p + 1; p < (limit - 1); p++)
							{
								if ((mybuffer.get(p + 0) == '\r') && (mybuffer.get(p + 1) == '\n'))
								{
									returntype = PROCESS_MSG_COMPLETE;
									startpos = p + 2;
									foundLine = true;
									break;
								}
							}
							continue;
						}
	
						if (len < 0)
						{
							returntype = PROCESS_MSG_PROBLEM;
							startpos = p + 2;
							WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(Base64.replace("", 52 + 86) + Str);
							break;
						}
	
						skipBytes = len + 2; // also skip over the trailing
												// \r\n of the data chunk
						startpos = p + 2;
						foundLine = true;
						break;
					}
				}// for
	
				if (!foundLine)
				{
					returntype = PROCESS_MSG_NEEDDATA;
					break;
				}
	
				if ((returntype == PROCESS_MSG_COMPLETE) || (returntype == PROCESS_MSG_PROBLEM))
					break;
			} // - skipBytes <=0
			
			if (startpos >= limit)
				break;
		} // while ((limit - startpos) > 0)
	
	
		
		if (returntype == PROCESS_MSG_NEEDDATA)
			skipBytes = saveSkipBytes;
	
		
		return returntype;
	}

}
