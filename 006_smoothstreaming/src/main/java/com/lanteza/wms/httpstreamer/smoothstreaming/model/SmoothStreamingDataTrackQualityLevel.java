/*
 * One quality level of a data track: its fourCC and bitrate, both kept as strings.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

public class SmoothStreamingDataTrackQualityLevel
{
	private String fourCC = null;
	private String bitrate = null;

	public String getFourCC()
	{
		return fourCC;
	}

	public String getBitrate()
	{
		return bitrate;
	}
}
