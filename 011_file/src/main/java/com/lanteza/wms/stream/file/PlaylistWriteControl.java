/*
 * Limits on one reader write, held in one instance per PlaylistCursor; reset restores maxTC, the
 * filters and skipAudio but keeps chunkSize, which is 128 until set.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.FLVUtils;

/**
 * Bounds of one write of a media reader: the timecode to write up to, the chunk size, whether audio
 * is left out, and the video filter, a mask of the frame types that pass (1 key, 2 inter,
 * 4 disposable frames; 7 lets all pass).
 */
public class PlaylistWriteControl
{
	private long maxTC = 0;
	private int chunkSize = 128;
	private int videoFilter = 7;
	/**
	 * audioFilter and skipAudio are separate flags, both false by default and after reset.
	 */
	private boolean audioFilter = false;
	private boolean skipAudio = false;

	public void reset()
	{
		maxTC = 0;
		videoFilter = 7;
		audioFilter = false;
		skipAudio = false;
	}

	public boolean testVideoFrame(int firstByte)
	{
		int frameType = FLVUtils.getFrameType(firstByte);
		// This frame type passes whatever the filter holds.
		if (frameType == FLVUtils.FLV_UFRAME)
			return true;
		// Frame type t passes when bit t - 1 is set: with filter 1 only type 1 passes, since type
		// 2 tests bit value 2.
		return (videoFilter & (1 << (frameType - 1))) != 0;
	}

	public long getMaxTC()
	{
		return maxTC;
	}

	public void setMaxTC(long maxTC)
	{
		this.maxTC = maxTC;
	}

	public int getChunkSize()
	{
		return chunkSize;
	}

	public void setChunkSize(int chunkSize)
	{
		this.chunkSize = chunkSize;
	}

	public int getVideoFilter()
	{
		return videoFilter;
	}

	public void setVideoFilter(int videoFilter)
	{
		this.videoFilter = videoFilter;
	}

	public boolean isAudioFilter()
	{
		return audioFilter;
	}

	public void setAudioFilter(boolean audioFilter)
	{
		this.audioFilter = audioFilter;
	}

	public boolean isSkipAudio()
	{
		return skipAudio;
	}

	public void setSkipAudio(boolean skipAudio)
	{
		this.skipAudio = skipAudio;
	}
}
