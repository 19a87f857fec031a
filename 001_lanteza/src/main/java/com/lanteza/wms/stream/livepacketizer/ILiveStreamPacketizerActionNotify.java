/*
 * Listener for a live stream packetizer's creation and init, which also pass the stream name, and
 * for its destruction.
 */
package com.lanteza.wms.stream.livepacketizer;

public interface ILiveStreamPacketizerActionNotify
{
	public void onLiveStreamPacketizerCreate(ILiveStreamPacketizer liveStreamPacketizer, String streamName);
	public void onLiveStreamPacketizerInit(ILiveStreamPacketizer liveStreamPacketizer, String streamName);
	public void onLiveStreamPacketizerDestroy(ILiveStreamPacketizer liveStreamPacketizer);
}
