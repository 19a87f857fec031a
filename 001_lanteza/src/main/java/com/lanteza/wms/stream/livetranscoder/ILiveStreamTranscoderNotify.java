/*
 * Each callback passes both the transcoder and the stream it serves, so a listener can track
 * transcoders per stream across their create, init and destroy steps.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.stream.IMediaStream;

/**
 * Told when a live stream transcoder is created, initialized and destroyed.
 */
public interface ILiveStreamTranscoderNotify
{
	public void onLiveStreamTranscoderCreate(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream);

	public void onLiveStreamTranscoderInit(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream);

	public void onLiveStreamTranscoderDestroy(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream);
}
