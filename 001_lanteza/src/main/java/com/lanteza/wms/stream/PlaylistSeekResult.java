/*
 * Result a seek fills in stages. The constructor records the searched timecode, and setResults
 * stores the found position, timecode, type and flags together. The key frame position and
 * timecode are set separately.
 */
package com.lanteza.wms.stream;

/**
 * Where a media reader's seek for a timecode landed: the stream position and timecode found, and
 * the position and timecode of the video key frame to start from.
 */
public class PlaylistSeekResult
{
	private long searchTimecode = 0;
	private IMediaReaderStreamPosition streamPos = null;
	private long resultTimecode = 0;
	private int resultType = 0;
	private int resultFlags = 0;
	/**
	 * Remains null until setVideoStreamPos is called, so a reader of the result has to check it
	 * before using it.
	 */
	private IMediaReaderStreamPosition videoStreamPos = null;
	private long resultVideoTimecode = 0;

	public PlaylistSeekResult(long searchTimecode)
	{
		this.searchTimecode = searchTimecode;
	}

	public void setResults(IMediaReaderStreamPosition streamPos, long resultTimecode, int resultType, int resultFlags)
	{
		this.streamPos = streamPos;
		this.resultTimecode = resultTimecode;
		this.resultType = resultType;
		this.resultFlags = resultFlags;
	}

	public void setSearchTimecode(long searchTimecode)
	{
		this.searchTimecode = searchTimecode;
	}

	public IMediaReaderStreamPosition getStreamPos()
	{
		return streamPos;
	}

	public long getResultTimecode()
	{
		return resultTimecode;
	}

	/**
	 * Replaces only the timecode and leaves the position stored by setResults unchanged, so the
	 * two can disagree afterwards.
	 */
	public void setResultTimecode(long resultTimecode)
	{
		this.resultTimecode = resultTimecode;
	}

	public IMediaReaderStreamPosition getVideoStreamPos()
	{
		return videoStreamPos;
	}

	public void setVideoStreamPos(IMediaReaderStreamPosition videoStreamPos)
	{
		this.videoStreamPos = videoStreamPos;
	}

	public long getResultVideoTimecode()
	{
		return resultVideoTimecode;
	}

	public void setResultVideoTimecode(long resultVideoTimecode)
	{
		this.resultVideoTimecode = resultVideoTimecode;
	}
}
