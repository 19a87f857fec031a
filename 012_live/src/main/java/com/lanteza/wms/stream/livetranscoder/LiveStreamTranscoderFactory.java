/*
 * Creates a transcoder by loading the definition's handler class by name and calling its
 * no-argument constructor. It then tells the application instance of the creation, initializes a
 * LiveStreamTranscoderBase with the stream's name, extension, application instance and definition,
 * and tells the application instance of the init. Any failure along the way is logged with the
 * definition name and yields null.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Creates the transcoder a definition names for a stream and initializes it; a handler whose licence check refuses is not created.
 */
public class LiveStreamTranscoderFactory
{
	public static ILiveStreamTranscoder createInstance(IMediaStream stream, LiveStreamTranscoderItem item)
	{
		ILiveStreamTranscoder transcoder = null;
		try
		{
			transcoder = (ILiveStreamTranscoder)Class.forName(item.getHandlerClass()).newInstance();
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			// Notices go only to an ApplicationInstance. For any other instance they are skipped,
			// but the transcoder is still initialized.
			if (appInstance instanceof ApplicationInstance)
				((ApplicationInstance)appInstance).notifyLiveStreamTranscoderCreate(transcoder, stream);
			if (transcoder instanceof LiveStreamTranscoderBase)
				((LiveStreamTranscoderBase)transcoder).init(stream.getName(), stream, stream.getExt(), appInstance, item);
			if (appInstance instanceof ApplicationInstance)
				((ApplicationInstance)appInstance).notifyLiveStreamTranscoderInit(transcoder, stream);
		}
		catch (Throwable e)
		{
			// Throwable is caught, so a missing class, a failed cast or a linkage error returns
			// null instead of reaching the caller.
			WMSLoggerFactory.getLogger(LiveStreamTranscoderFactory.class).error("LiveStreamTranscoderFactory.createInstance[" + item.getName() + "]: " + e.toString());
			transcoder = null;
		}
		return transcoder;
	}
}
