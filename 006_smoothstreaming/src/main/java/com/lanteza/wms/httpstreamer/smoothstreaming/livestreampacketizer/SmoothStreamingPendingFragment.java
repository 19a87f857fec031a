/*
 * Gathers the frames of one fragment as it is built, with its id, byte size, duration and running
 * duration, plus the audio and video media info and the DRM sample data that go with it.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;

import java.util.ArrayList;
import java.util.List;

// a fragment while its frames are gathered; times in 100ns units
public class SmoothStreamingPendingFragment
{
	public long startTime = -1;
	public long duration = 0;
	public long durationAccum = 0;
	public long fragmentId = 0;
	public int size = 0;
	public List<IMP4MediaPacket> frames = new ArrayList<IMP4MediaPacket>();
	public SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	public SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	public PlayReadySampleData playReadySampleData = null;
}
