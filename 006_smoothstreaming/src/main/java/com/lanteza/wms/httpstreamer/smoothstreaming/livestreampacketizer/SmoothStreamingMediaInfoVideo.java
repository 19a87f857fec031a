/*
 * Video format as plain fields: bitrate, FourCC, video width and height, separate display width
 * and height, codec private data and track duration, all zero or null until set.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

public class SmoothStreamingMediaInfoVideo
{
	private int videoBitrate = 0;
	private String videoFourCC = null;
	/**
	 * Video and display sizes are independent fields; nothing here derives one from the other.
	 */
	private int videoWidth = 0;
	private int videoHeight = 0;
	private int displayWidth = 0;
	private int displayHeight = 0;
	/**
	 * Stored and returned by reference; changes to the array after setting show through.
	 */
	private byte[] videoCodecPrivateData = null;
	private long videoTrackDuration = 0;

	public int getVideoBitrate()
	{
		return videoBitrate;
	}

	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}

	public String getVideoFourCC()
	{
		return videoFourCC;
	}

	public void setVideoFourCC(String videoFourCC)
	{
		this.videoFourCC = videoFourCC;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public byte[] getVideoCodecPrivateData()
	{
		return videoCodecPrivateData;
	}

	public void setVideoCodecPrivateData(byte[] videoCodecPrivateData)
	{
		this.videoCodecPrivateData = videoCodecPrivateData;
	}

	public long getVideoTrackDuration()
	{
		return videoTrackDuration;
	}
}
