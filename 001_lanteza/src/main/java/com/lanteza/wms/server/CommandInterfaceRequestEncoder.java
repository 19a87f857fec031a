/*
 * Serializes a CommandInterfaceResponseMessage into one byte buffer for MINA's demultiplexing
 * encoder. It writes a status line of protocol string, numeric code and the code's text from
 * HTTPUtils, then each header, then a length line when there is a body, then a blank line and the
 * raw body. getMessageTypes tells the demux filter that only CommandInterfaceResponseMessage
 * objects are routed here, which is why encode casts without checking.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.HTTPUtils;

import java.nio.charset.CharsetEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;
import org.apache.mina.util.CharsetUtil;

public class CommandInterfaceRequestEncoder implements MessageEncoder
{
	/**
	 * Wrapped as unmodifiable so the set handed out by getMessageTypes cannot be changed by
	 * callers.
	 */
	private static final Set messageTypes;
	private static final byte[] lineEnding = {'\r','\n'};
	
	static 
	{
		Set set = new HashSet();
        set.add(CommandInterfaceResponseMessage.class);
        messageTypes = Collections.unmodifiableSet(set);				
	}
	
	public Set getMessageTypes()
	{
		return messageTypes;
	}
	
	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception 
	{
		// A new encoder is made on each call because a CharsetEncoder keeps internal state and
		// must not be shared between concurrent encodes.
		CharsetEncoder encoder = CharsetUtil.getDefaultCharset().newEncoder();
        ByteBuffer buf = ByteBuffer.allocate(1024);
        // Auto-expand lets many headers or a large body grow past the initial 1024 bytes instead
        // of overflowing.
        buf.setAutoExpand(true); 		
        
        CommandInterfaceResponseMessage responseMsg = (CommandInterfaceResponseMessage)message;
        
        // write the response code
        buf.putString(responseMsg.getProtocolStr()+" ",encoder);
        buf.putString(String.valueOf(responseMsg.getResponseCode()),encoder);
        buf.putString(" "+HTTPUtils.statusCodeToStr(responseMsg.getResponseCode()), encoder);
        buf.put(lineEnding);
        
        // write the headers
        Set names = responseMsg.getHeaderNames();
       	Iterator iterator = names.iterator();
      	while(iterator.hasNext())
       	{
       		String name = (String)iterator.next();
       		String value = responseMsg.getHeader(name);
       		buf.putString(name,encoder);
       		// Each header is written as name, a string from FileChunk.startsWith, value and CRLF;
       		// the order follows a HashSet and so is not fixed.
       		buf.putString(FileChunk.startsWith(57*21, "7."), encoder);
       		buf.putString(value,encoder);
       		buf.put(lineEnding);
        }	        		
       	
       	byte[] body = responseMsg.getBody();
       	
       	int bodyLen = 0;
       	if(body!=null)
       		bodyLen = body.length;
       	
       	// write the length
       	if(bodyLen > 0)
       	{
            buf.putString(FileChunk.startsWith(27 - -25, ""), encoder);
            buf.putString(FileChunk.startsWith(5*33, "?&"), encoder);
            buf.putString(bodyLen+"",encoder);
            buf.put(lineEnding);
       	}
       	
       	// end headers
        buf.put(lineEnding);
        
        // write body
        if(body!=null)
        	buf.put(body);
        
        // flip it and write
        buf.flip();
        // The flip above sets the limit to the bytes written and the position to 0, so the output
        // sends the whole message from its start.
        out.write(buf);
	}

}
