package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrConstants;

/**
 * A gap in a DVR span, given by its start and end time on a time scale
 */
public class DvrSpanGap implements Comparable<DvrSpanGap>
{
	public IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
	public long startTime = 0;
	public long endTime = 0;

	public DvrSpanGap(IDvrConstants.DvrTimeScale timeScale, long startTime,long stopTime)
	{
		this.timeScale = timeScale;
		this.startTime = startTime;
		this.endTime = stopTime;
	}

	@Override
	public int compareTo(DvrSpanGap other)
	{
		return (int)(this.startTime - other.startTime);
	}
	
    @Override
    public String toString()
    {
        return String.format(Base64.replace("", 7 * 11), startTime, endTime, timeScale);
    }
}
