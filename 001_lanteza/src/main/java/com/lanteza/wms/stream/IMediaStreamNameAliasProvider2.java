/*
 * Extends alias resolution with overloads that also pass where the request came from. An
 * implementation can resolve a play name differently for a client, an HTTP streamer session, an
 * RTP session or a live stream packetizer, and a stream name for a media caster. Implementations
 * still provide the two-argument forms they inherit.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public interface IMediaStreamNameAliasProvider2 extends IMediaStreamNameAliasProvider
{
	public String resolvePlayAlias(IApplicationInstance appInstance, String name, IClient client);
	public String resolvePlayAlias(IApplicationInstance appInstance, String name, IHTTPStreamerSession httpSession);
	public String resolvePlayAlias(IApplicationInstance appInstance, String name, RTPSession rtpSession);
	public String resolvePlayAlias(IApplicationInstance appInstance, String name, ILiveStreamPacketizer liveStreamPacketizer);
	public String resolveStreamAlias(IApplicationInstance appInstance, String name, IMediaCaster mediaCaster);
}
