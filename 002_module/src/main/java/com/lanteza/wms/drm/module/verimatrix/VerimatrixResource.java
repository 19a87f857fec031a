/*
 * Public-field record of one key resource. The start, count and stream name together form its
 * identity, and the fetched key, its locations and the fetch time are carried alongside.
 */
package com.lanteza.wms.drm.module.verimatrix;

/**
 * A key resource at one position, with the key fetched for it and when.
 */
public class VerimatrixResource
{
	public String streamName = null;
	public long resourceStart = -1;
	public long positionCount = -1;
	public byte[] key = null;
	public String location = null;
	public String locationBase = null;
	public long lastFetchDate = 0;

	public VerimatrixResource()
	{
	}

	public VerimatrixResource(long resourceStart, long positionCount, String streamName)
	{
		this.resourceStart = resourceStart;
		this.positionCount = positionCount;
		this.streamName = streamName;
	}

	/**
	 * Builds the identity by joining the three parts with slashes: start 5, count 3 and stream
	 * "cam1" give "5/3/cam1".
	 */
	public static String getPositionId(long resourceStart, long positionCount, String streamName)
	{
		return resourceStart + "/" + positionCount + "/" + streamName;
	}

	public String getPositionId()
	{
		return getPositionId(resourceStart, positionCount, streamName);
	}
}
