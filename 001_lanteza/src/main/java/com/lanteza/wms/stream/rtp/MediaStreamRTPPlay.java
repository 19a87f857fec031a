/*
 * Binds a live play stream to an RTPPlayer created with it, exposes that player, and forwards the
 * RTP-Info target sequences to it.
 */
package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlayAbstract;

// the play side of a stream played over RTP: its RTPPlayer hands the packets to the RTP tracks
public class MediaStreamRTPPlay extends MediaStreamLivePlayAbstract
{
	private RTPPlayer rtpPlayer = new RTPPlayer();

	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		// Assigned before super.init so the RTP player is already in place when the base
		// initialisation runs.
		player = rtpPlayer;
		super.init(parent, streams);
	}

	public RTPPlayer getInternalPlayer()
	{
		return rtpPlayer;
	}

	public void setRTPTargetAudioPacketSeq(long seq)
	{
		rtpPlayer.setTargetAudioSeq(seq);
	}

	public void setRTPTargetVideoPacketSeq(long seq)
	{
		rtpPlayer.setTargetVideoSeq(seq);
	}
}
