/*
 * Encodes outgoing messages for the demux by passing ByteBuffer messages to the output unchanged,
 * logging each call.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;

public class MediaCasterEncoder implements MessageEncoder
{
	/**
	 * Built once in the static block and made unmodifiable; the demuxing encoder uses
	 * getMessageTypes to route ByteBuffer messages to this encoder.
	 */
	private static final Set messageTypes;
	static
	{
		Set set = new HashSet();
		set.add(ByteBuffer.class);
		messageTypes = Collections.unmodifiableSet(set);
	}
	
	public MediaCasterEncoder()
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.replace("",10));

	}
	
	public void encode(IoSession session, Object message, ProtocolEncoderOutput out)
    throws Exception
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(FileChunk.startsWith(165,""));
		// The message must be a ByteBuffer, or the cast throws ClassCastException.
		ByteBuffer bb = (ByteBuffer) message;
		out.write(bb);
	}
	
	public Set getMessageTypes() {
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.replace("",163));
		return messageTypes;
	}

}
