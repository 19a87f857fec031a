/*
 * Supplies the shared state and simple members of IMediaStreamPlay, leaving the playback methods
 * abstract for subclasses.
 */
package com.lanteza.wms.stream;

/**
 * Base of the players a stream hands its play calls to: holds the stream it plays for and the
 * stream map it looks streams up in.
 */
public abstract class MediaStreamPlay implements IMediaStreamPlay
{
	protected IMediaStream parent = null;
	protected MediaStreamMap streams = null;
	/**
	 * Holds the last value passed to setBufferTime and is 0 before that; this class never reads it
	 * itself.
	 */
	protected int bufferTime = 0;

	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		this.parent = parent;
		this.streams = streams;
	}

	public IMediaStream getParent()
	{
		return parent;
	}

	public void setBufferTime(int bufferTime)
	{
		this.bufferTime = bufferTime;
	}

	/**
	 * Empty here; a player that repeats live streams has to override it.
	 */
	public void initLiveStreamRepeating(String packetizerName, String repeaterName)
	{
	}
}
