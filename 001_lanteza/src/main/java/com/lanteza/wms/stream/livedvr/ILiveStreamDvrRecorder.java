/*
 * Contract for a DVR recorder on a live source stream. init names the source stream and the
 * recorder and supplies its definition and application instance. startStream and resetStream take
 * the stream, handlePacket receives its packets, touch takes a read time, and isActive and
 * shutdown report and end its activity.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamDvrRecorder
{
	public LicenseHolder getLicenseHolder();
	public IMediaStream getStream();
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket);
	public void init(String sourceStreamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem);
	public void resetStream(IMediaStream stream);
	public void setDvrRecorderId(int id);
	public void shutdown();
	public void startStream(IMediaStream stream);
	public boolean isActive();
	public void touch(long readTime);
}
