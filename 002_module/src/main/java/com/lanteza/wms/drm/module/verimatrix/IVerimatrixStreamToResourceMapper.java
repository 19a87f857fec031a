/*
 * Contract for mapping a stream to its key resource, prepared once through init with the
 * application instance. One streamToResource overload serves VOD lookups given a Cupertino
 * session, the other live lookups given the packetizer.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

/**
 * Maps a VOD session's or a live packetizer's stream to its key resource.
 */
public interface IVerimatrixStreamToResourceMapper
{
	public void init(IApplicationInstance appInstance);

	public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino session);

	public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer liveStreamPacketizer);
}
