/*
 * Contract for a packetizer fed a live stream's packets one at a time through handlePacket. init
 * names the stream and the packetizer and supplies its definition and application instance. It
 * carries an assignable id and properties, can be marked as a repeater edge, and reports its last
 * sequence through getRepeaterLastSeqence.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamPacketizer
{
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem);
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	public IMediaStream getAndSetStartStream(IMediaStream stream);
	public void startStream(IMediaStream stream);
	public void resetStream(IMediaStream stream);
	public WMSProperties getProperties();
	public void shutdown();
	public int getLiveStreamPacketizerId();
	public void setLiveStreamPacketizerId(int id);
	public void setRepeaterEdge(boolean isRepeaterEdge);
	public long getRepeaterLastSeqence();
}
