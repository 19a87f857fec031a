/*
 * Decides whether the named packetizer should packetize a given stream.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamPacketizerControl
{
	public boolean isLiveStreamPacketize(String packetizerName, IMediaStream stream);
}
