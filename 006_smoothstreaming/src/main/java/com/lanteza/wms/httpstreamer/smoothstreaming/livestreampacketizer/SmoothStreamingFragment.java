/*
 * Mutable holder whose fragment list is created once and handed out by reference, so callers
 * append header and media pieces to it directly. Start, stop and duration are set separately, and
 * nothing here keeps duration equal to stop minus start.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragmentList;

// one finished fragment: its header and media data, times in 100ns units
public class SmoothStreamingFragment
{
	private long startTimecode = 0;
	private long stopTimecode = 0;
	private long duration = 0;
	/**
	 * Null unless set; SmoothStreamingFragments takes any non-null one as the track's latest info.
	 */
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	private PacketFragmentList fragmentList = new PacketFragmentList();

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getStopTimecode()
	{
		return stopTimecode;
	}

	public void setStopTimecode(long stopTimecode)
	{
		this.stopTimecode = stopTimecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public PacketFragmentList getFragmentList()
	{
		return fragmentList;
	}
}
