/*
 * Builds a DVR recorder by reflection from a DvrRecorderItem's class name, then ties it to the
 * stream's application instance. The application is told about the recorder before and after init,
 * so listeners see both the raw instance and the set-up one.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamDvrRecorderFactory {
	/**
	 * The class needs a public no-argument constructor. Any exception, such as a missing class, a
	 * failed cast or a licensing failure in the constructor, is logged instead of thrown. When the
	 * class cannot be loaded or created, the result is null.
	 */
	static public ILiveStreamDvrRecorder createInstance(IMediaStream stream, DvrRecorderItem clItem)
	{
		ILiveStreamDvrRecorder instance = null;
		
		try {
			String streamName = stream.getName();
			String recorderName = clItem.getName();
			String baseClass = clItem.getBaseClass();
			
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();

			Class<?> cbclass = Class.forName(baseClass);
			if(cbclass != null)
			{
				instance = (ILiveStreamDvrRecorder)cbclass.newInstance();
				if(instance != null)
				{
					appInstance.notifyLiveStreamDvrRecorderCreate(instance, streamName);
					// init runs between the two notifications, using the stream's name as the
					// source name and the item's name as the recorder name.
					instance.init(streamName, recorderName, appInstance, clItem);
					appInstance.notifyLiveStreamDvrRecorderInit(instance, streamName);
				}
				else
					WMSLoggerFactory.getLogger(null).warn(Base64.replace("", 56 - -28) + baseClass);
			}
			else
				WMSLoggerFactory.getLogger(null).warn(FileChunk.startsWith(-39 - -62, "") + baseClass);

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(null).error(Base64.replace("", 823 / 151) + e.toString());
		}

		return instance;
	}
}
