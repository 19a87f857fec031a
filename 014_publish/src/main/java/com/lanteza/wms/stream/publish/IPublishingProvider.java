/*
 * A source a Publisher can play from: it can play, seek to a timecode, be given a duration and a
 * real-time start, control metadata sending, and be closed.
 */
package com.lanteza.wms.stream.publish;

public interface IPublishingProvider
{
	public boolean play(Publisher publisher);
	public boolean seek(long seekTimecode);
	public void setDuration(long duration);
	public void setRealTimeStartTime(long realTimeStart);
	public void setSendOnMetadata(boolean sendOnMetadata);
	public void close();
}
