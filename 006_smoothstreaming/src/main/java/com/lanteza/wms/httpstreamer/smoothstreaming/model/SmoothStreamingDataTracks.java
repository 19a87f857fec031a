/*
 * Keeps a lock object handed in by its creator; it stores nothing else.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

public class SmoothStreamingDataTracks
{
	private Object lock = null;

	public SmoothStreamingDataTracks(Object lock)
	{
		this.lock = lock;
	}
}
