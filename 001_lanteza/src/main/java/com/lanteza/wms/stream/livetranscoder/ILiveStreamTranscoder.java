/*
 * Media packets go to handlePacket and metadata packets to handleOnMetadata, which also takes a
 * timecode value and a firstOnMD flag. resetStream, close and shutdown each name the stream they
 * apply to. The license holder and whether a template is loaded can be queried.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.stream.IMediaStream;

/**
 * A transcoder attached to a live stream: it takes the stream's packets and metadata.
 */
public interface ILiveStreamTranscoder
{
	public LicenseHolder getLicenseHolder();

	public boolean isTemplateLoaded();

	public void handlePacket(IMediaStream stream, AMFPacket packet);

	public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long tcUrlTQ, boolean firstOnMD);

	public void resetStream(IMediaStream stream);

	public void close(IMediaStream stream);

	public void shutdown(IMediaStream stream);
}
