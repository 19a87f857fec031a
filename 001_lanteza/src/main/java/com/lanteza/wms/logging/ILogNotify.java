package com.lanteza.wms.logging;

import com.lanteza.wms.stream.IMediaStream;

import org.apache.log4j.Level;

public interface ILogNotify
{
	public void onLog(Level level, String logText, IMediaStream stream, String elementType, String eventName, int appInstanceId, String appInstanceCustomLogField);
}
