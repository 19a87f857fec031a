/*
 * Describes a data track and returns its text content for a given timecode.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;

public interface IHTTPStreamerSmoothLivePacketizerDataTrackHandler
{
	SmoothStreamingDataTrack getTrackInfo();
	String getTrackData(long timecode);
}
