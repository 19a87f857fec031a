/*
 * Names the three time scales in which DVR positions can be expressed.
 */
package com.lanteza.wms.dvr;

public interface IDvrConstants
{
	public enum DvrTimeScale
	{
		DVR_TIME, PACKET_TIME, UTC_TIME
	}
}
