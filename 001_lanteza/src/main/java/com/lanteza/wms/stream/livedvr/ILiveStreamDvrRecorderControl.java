/*
 * Decides whether the named DVR recorder should record a given stream.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamDvrRecorderControl
{
	public boolean shouldDvrRecord(String recorderName, IMediaStream stream);
}
