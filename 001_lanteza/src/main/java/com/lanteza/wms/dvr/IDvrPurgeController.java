/*
 * Tracks the current DVR time and reports when purging last ran.
 */
package com.lanteza.wms.dvr;

public interface IDvrPurgeController
{
	public long getCurrentTime();
	public void setCurrentDvrTime(long dvrTime);
	public long getLastPurgeTime();
}
