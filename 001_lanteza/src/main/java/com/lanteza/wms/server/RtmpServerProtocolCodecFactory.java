/*
 * Pairs RtmpRequestDecoder with RtmpResponseEncoder in one MINA demuxing codec, which Server adds
 * to the filter chain of every VHost host port.
 */
package com.lanteza.wms.server;

import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;

/**
 * Codec of the server's ports: requests read by RtmpRequestDecoder, HTTP-wrapped responses written by RtmpResponseEncoder.
 */
public class RtmpServerProtocolCodecFactory extends DemuxingProtocolCodecFactory
{
	public RtmpServerProtocolCodecFactory()
	{
		super.register(RtmpRequestDecoder.class);
		super.register(RtmpResponseEncoder.class);
	}
}
