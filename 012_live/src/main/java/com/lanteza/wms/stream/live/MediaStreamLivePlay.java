/*
 * Creates its LivePlayer before calling the base init, because that init calls init on the player
 * and would fail on a null one.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

/**
 * Plays a live stream of the same application through a LivePlayer.
 */
public class MediaStreamLivePlay extends MediaStreamLivePlayAbstract
{
	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		player = new LivePlayer(this);
		super.init(parent, streams);
	}
}
