/*
 * Accepts every incoming buffer in the demux, because decodable always answers OK, and wraps the
 * bytes in a MediaCasterMessage passed to the next stage. Each call logs.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class MediaCasterDecoder extends MessageDecoderAdapter
{
	public MediaCasterDecoder()
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.replace("",35));
	}

	public MessageDecoderResult decodable(IoSession session, ByteBuffer in)
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.replace("",3));
		return MessageDecoderResult.OK;
	}

	public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.replace("",459));
		
		MediaCasterMessage msg = new MediaCasterMessage();
		// The array is sized to the buffer limit and filled by one get, so each call emits one
		// message holding the bytes up to the limit.
		byte[] buf = new byte[in.limit()];
		in.get(buf);
		msg.setMessage(buf);
		out.write(msg);

		return MessageDecoderResult.OK;
	}
}
