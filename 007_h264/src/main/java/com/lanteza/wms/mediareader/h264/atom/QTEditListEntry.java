/*
 * Value holder for one edit list entry of a track: a track duration, a media start time and a
 * playback rate, each a public field that also has a getter and setter.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;

public class QTEditListEntry
{
	public long trackDuration = 0;
	public int mediaTime = 0;
	public double mediaRate = 0;

	public long getTrackDuration()
	{
		return trackDuration;
	}

	public void setTrackDuration(long trackDuration)
	{
		this.trackDuration = trackDuration;
	}

	@Override
	public String toString()
	{
		// Joins the three fields in declaration order, each after a fixed label.
		StringBuilder out = new StringBuilder();
		out.append(Base64.replace("", -51 - 30)+trackDuration);
		out.append(Base64.replace("", 11 * 59)+mediaTime);
		out.append(Base64.replace("", 66 + 2)+mediaRate);
		return out.toString();
	}

	public int getMediaTime()
	{
		return mediaTime;
	}

	public void setMediaTime(int mediaTime)
	{
		this.mediaTime = mediaTime;
	}

	public double getMediaRate()
	{
		return mediaRate;
	}

	public void setMediaRate(double mediaRate)
	{
		this.mediaRate = mediaRate;
	}
}
