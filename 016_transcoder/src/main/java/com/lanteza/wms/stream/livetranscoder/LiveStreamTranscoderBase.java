/*
 * Stores what init is given and builds one property set for the transcoder. The application's
 * transcoder properties go in first, then the definition's, so for the same key the definition's
 * value replaces the application's. Either source may be null, and is then left out.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

/**
 * What every live stream transcoder holds: its stream and name, application instance, definition and properties (the
 * application's transcoder properties, then the definition's).
 */
public abstract class LiveStreamTranscoderBase implements ILiveStreamTranscoder
{
	protected String streamName = null;
	protected String streamExt = null;
	protected IMediaStream stream = null;
	protected IApplicationInstance appInstance = null;
	protected LiveStreamTranscoderItem liveStreamTranscoderItem = null;
	/**
	 * Never null and empty until init. getProperties returns this object itself, so changes made
	 * through it are seen here.
	 */
	protected WMSProperties properties = new WMSProperties();

	public void init(String streamName, IMediaStream stream, String streamExt, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem)
	{
		this.streamName = streamName;
		this.stream = stream;
		this.streamExt = streamExt;
		this.appInstance = appInstance;
		this.liveStreamTranscoderItem = liveStreamTranscoderItem;
		if (appInstance != null)
			properties.putAll(appInstance.getTranscoderProperties());
		if (liveStreamTranscoderItem != null)
			properties.putAll(liveStreamTranscoderItem.getProperties());
	}

	public String getStreamName()
	{
		return streamName;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
