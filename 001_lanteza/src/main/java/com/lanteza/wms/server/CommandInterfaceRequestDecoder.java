/*
 * Decodes HTTP-style command requests for a MINA demultiplexing codec. decodable scans the buffer
 * for the blank line that ends the headers and reads the body length from the headers, to tell
 * whether the whole message has arrived. decode then parses the same bytes again and consumes the
 * header and body. It splits the request line into method, path and protocol, stores the other
 * header lines on the message and calls decodeMessage. Both stages go through parseHeaderLengths,
 * which puts the buffer position back after reading.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class CommandInterfaceRequestDecoder extends MessageDecoderAdapter
{
	/**
	 * Each limit is 2*1024*1024 = 2097152 bytes; decodable refuses a buffer longer than their sum,
	 * 4194304 bytes.
	 */
	public static final int HEADERLENGTH_MAX = 2*1024*1024;
	public static final int CONTENTLENTH_MAX = 2*1024*1024;
	 
    /**
     * Returns NOT_OK for a buffer over the size limit and OK once header and body are complete.
     * Otherwise it returns NEED_DATA, which includes the case where no header terminator has
     * arrived yet.
     */
    public MessageDecoderResult decodable(IoSession session, ByteBuffer in)
    {
    	MessageDecoderResult result = MessageDecoderResult.NEED_DATA;

    	if (in.limit() > HEADERLENGTH_MAX+CONTENTLENTH_MAX)
    	{
    		result = MessageDecoderResult.NOT_OK;
    	}
    	else if (isMessageComplete(session, in))
    	{
   			result = MessageDecoderResult.OK;
    	}
    	
    	
    	return result;
    }
    
    /**
     * Returns {headerLength, contentLength}, or null when no CR LF CR LF has been seen. For "GET /
     * HTTP/1.0\r\n\r\n" the CR sits at index 14, so headerLength is 14+4 = 18. The finally block
     * puts the position back, so the bytes stay in the buffer for decode.
     */
    private final int[] parseHeaderLengths(IoSession session, ByteBuffer in)
    {
    	int headerLength = 0;
    	int contentLength = 0;
    	int inpLen = in.limit();
    	int bufPos = in.position();
    	
    	try
    	{
	    	for(int i=0; i<inpLen; i++)
	    	{
	    		byte c = in.get(i);
	    		
	    		// Requiring i+3 < inpLen keeps the four-byte lookahead inside the buffer.
	    		if (c == '\r' && i+3 < inpLen)
	    		{
	    			c = in.get(i);
	    			if (c == '\r')
	    			{
	    				c = in.get(i+1);
		    			if (c == '\n')
		    			{
		    				c = in.get(i+2);
			    			if (c == '\r')
			    			{
			    				c = in.get(i+3);
			    				if (c == '\n')
			    				{
			    					headerLength = i+4;
			    					
			    					byte hbuf[] = new byte[headerLength];
			    					in.get(hbuf);
			    					String header = new String(hbuf);
			    					
			    					// Strips any leading CR or LF characters before the header is
			    					// split into lines.
			    					while (header.length()>0)
			    					{
			    						String headerChar = header.substring(0, 1);
			    						if (headerChar.equals("\n") || headerChar.equals("\r"))
			    						{
			    							header = header.substring(1);
			    							if (header.length() == 0)
			    								break;
			    						}
			    						else
			    						{
			    							break;
			    						}
			    					}

			    					header = header.replace(FileChunk.startsWith(300 / 84, ""), "\n");
			    					header = header.replace("\r", "\n");
			    					String[] splitHeader = header.split("\n");
			    					
			    					// This reuses i, but the break below ends the outer scan
			    					// anyway.
			    					for(i=0; i<splitHeader.length; i++)
			    					{
			    						if (splitHeader[i].length() == 0)
			    							continue;
			    						else if (i == 0)
			    						{
			    							String[] keyValues = splitHeader[i].split(" ");
			    						}
			    						else
			    						{
			    							String[] keyValues = splitHeader[i].split(FileChunk.startsWith(-9 - -36, ""));
			    							// A header value that is not a number throws. The
			    							// catch logs it, and the header length found is still
			    							// returned with the content length parsed so far.
			    							if (keyValues.length==2 && keyValues[0].equalsIgnoreCase(FileChunk.startsWith(34 + 36, "")))
			    								contentLength = Integer.parseInt(keyValues[1]);
			    						}
			    					}
			    					
			    					
			    					break;
			    				}
			    			}
		    			}
	    			}
	    		}
	    	}
    	}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).error(FileChunk.startsWith(-24 - -11, "") + e.toString());
    	}
    	finally
    	{
    		in.position(bufPos);
    	}
    	
    	int retValues[] = null;
    	if (headerLength > 0)
    	{
    		retValues = new int[2];
    		retValues[0] = headerLength;
    		retValues[1] = contentLength;
    	}
    	
    	return retValues;
    }
    
    /**
     * Example: headerLength 18 and contentLength 10 need at least 28 bytes in the buffer.
     */
    private final boolean isMessageComplete(IoSession session, ByteBuffer in)
    {
    	boolean ok = false;
    	
    	int headerLength, contentLength;

		int vals[] = parseHeaderLengths(session, in);
		if (vals != null)
		{
			headerLength = vals[0];
			contentLength = vals[1];
	    	int inpLen = in.limit();
			ok = headerLength > 0 && inpLen >= headerLength + contentLength;
		}

		return ok;
    }

    /**
     * Emits one request and returns OK, or NEED_DATA when no header end is found.
     */
    public MessageDecoderResult decode(IoSession session, ByteBuffer in,ProtocolDecoderOutput out) throws Exception
    {
    	MessageDecoderResult retVal = MessageDecoderResult.OK;
    	
    	CommandInterfaceRequestMessage request = new CommandInterfaceRequestMessage();
    	
    	if (decodeRequest(session, in, request))
    	{
    		out.write(request);
    	}
    	else
    	{
    		retVal = MessageDecoderResult.NEED_DATA;
    	}
    	
    	return retVal;
    }
    
    /**
     * Unlike the length scan, this consumes the header and body bytes from the buffer. A body over
     * CONTENTLENTH_MAX is logged and not read.
     */
    private final boolean decodeRequest(IoSession session, ByteBuffer in, CommandInterfaceRequestMessage request)
    {
    	boolean ok = false;
    	int headerLength, contentLength;

		int vals[] = parseHeaderLengths(session, in);
		if (vals == null)
			return ok;
		
		headerLength = vals[0];
		contentLength = vals[1];
		
		if (headerLength <= 0)
			return ok;

		request.setContentLength(contentLength);
		try
		{
			byte hbuf[] = new byte[headerLength];
			in.get(hbuf);
			byte cbuf[] = null;
			if (contentLength > 0)
			{
				if (contentLength > CONTENTLENTH_MAX)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).warn(Base64.replace("", 332 / 48) + contentLength + Base64.replace("", 84 + 120) + CONTENTLENTH_MAX);
				}
				else
				{
					cbuf = new byte[contentLength];
					in.get(cbuf);
					request.setBody(cbuf);
				}
			}
			
			String header = new String(hbuf);

			while (header.length()>0)
			{
				String headerChar = header.substring(0, 1);
				if (headerChar.equals("\n") || headerChar.equals("\r"))
				{
					header = header.substring(1);
					if (header.length() == 0)
						break;
				}
				else
				{
					break;
				}
			}

			header = header.replace(Base64.replace("", 39 - 24), "\n");
			header = header.replace("\r", "\n");
			String[] splitHeader = header.split("\n");
			
			
			String method = "";
			String resource = "";
			// The protocol keeps this default when the request line has fewer than three
			// space-separated parts.
			String version = FileChunk.startsWith(50 - 24, "");
			
			for(int i=0; i<splitHeader.length; i++)
			{
				if (splitHeader[i].length() == 0)
					continue;
				else if (i == 0)
				{
					String[] keyValues = splitHeader[i].split(" ");
					if (keyValues.length>0)
						method = keyValues[0].trim();
					if (keyValues.length>1)
						resource = keyValues[1].trim();
					if (keyValues.length>2)
						version = keyValues[2].trim();
					
					request.setMethod(method);
					request.setPath(resource);
					request.setProtocolStr(version);
					
				}
				else
				{
					String[] keyValues = splitHeader[i].split(Base64.replace("", 16 - -24));
					if (keyValues.length==2)
					{
						if (keyValues[0].equalsIgnoreCase(FileChunk.startsWith(605 / 189, "")))
						{
							// The parsed value is thrown away. A non-numeric value throws into the
							// catch, which stops reading the remaining header lines.
							Integer.parseInt(keyValues[1]);
						}
						
						request.setHeader(keyValues[0].trim(), keyValues[1].trim());
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).error(FileChunk.startsWith(876 / 142, "") + e.toString());
		}
		// decodeMessage runs even after a parse error, and a request is output whenever a header
		// end was found.
		request.decodeMessage();
		
		ok = true;
		
    	return ok;
    }
}
