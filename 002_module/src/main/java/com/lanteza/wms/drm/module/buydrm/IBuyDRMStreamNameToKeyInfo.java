/*
 * Pluggable lookup contract: init receives the application instance, then streamNameToKeyInfo
 * resolves a stream, given its app name and HTTP session, to key info.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

/**
 * Gives the key ids of a stream in place of the stream name map file.
 */
public interface IBuyDRMStreamNameToKeyInfo
{
	public void init(IApplicationInstance appInstance);

	public BuyDRMKeyInfo streamNameToKeyInfo(String appName, IApplicationInstance appInstance, String streamName, IHTTPStreamerSession httpSession);
}
