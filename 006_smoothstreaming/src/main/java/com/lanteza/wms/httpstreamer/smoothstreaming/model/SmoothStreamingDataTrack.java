/*
 * Holds one data track's type, subtype, name and language and the list of its quality levels. Only
 * getters exist, so the strings stay null as shown; getQualityLevels returns the track's own list,
 * so changes made through it change the track.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.List;

public class SmoothStreamingDataTrack
{
	private String type = null;
	private String subType = null;
	private String name = null;
	private String language = null;
	private List<SmoothStreamingDataTrackQualityLevel> qualityLevels = new ArrayList<SmoothStreamingDataTrackQualityLevel>();

	public String getType()
	{
		return type;
	}

	public String getSubType()
	{
		return subType;
	}

	public String getName()
	{
		return name;
	}

	public String getLanguage()
	{
		return language;
	}

	public List<SmoothStreamingDataTrackQualityLevel> getQualityLevels()
	{
		return qualityLevels;
	}
}
