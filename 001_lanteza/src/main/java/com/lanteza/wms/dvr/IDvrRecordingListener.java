/*
 * Receives a stream store's recording lifecycle events, plus time resets carrying the prior and
 * new times and the time map record involved.
 */
package com.lanteza.wms.dvr;

public interface IDvrRecordingListener
{
	public void recordingPaused(IDvrStreamStore storeInfo);
	public void recordingReset(IDvrStreamStore storeInfo);
	public void recordingResumed(IDvrStreamStore storeInfo);
	public void recordingStarted(IDvrStreamStore storeInfo);
	public void recordingStopped(IDvrStreamStore storeInfo);
	public void timeReset(IDvrStreamStore store, long priorTime, long newTime, TimeMapRecord record);
}
