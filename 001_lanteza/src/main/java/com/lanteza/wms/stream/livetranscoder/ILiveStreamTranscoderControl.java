/*
 * Implementations return true to have the named transcoder process the given stream and false to
 * leave the stream alone.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.stream.IMediaStream;

/**
 * Decides whether a stream is transcoded by the named transcoder.
 */
public interface ILiveStreamTranscoderControl
{
	public boolean isLiveStreamTranscode(String transcoderName, IMediaStream stream);
}
