package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterItem;

public interface IHTTPStreamerApplicationContext
{
	void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem);
	WMSProperties getProperties();
	IApplicationInstance getAppInstance();
	MediaCasterItem getRepeaterMediaCasterDef();
	String getStreamTypeStr();
	boolean isStreamDomainProtectionActive();
	boolean isHTTPOriginOn();
}
