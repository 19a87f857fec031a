/*
 * Holds application settings for DVR chunk streaming. After the base init, it reads a debug flag
 * for fragment request errors and a cache control value from the properties, passing each field's
 * current value as the default. The accessors then expose or replace both values.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextDvrChunkStreamer extends HTTPStreamerApplicationContextBase
{

	private boolean dvrChunkDebugFragmentRequestErrors = false;
	private String cacheControl = Base64.replace("", 32 + 98);
	
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem item)
	{
		super.init(appInstance, item);
		dvrChunkDebugFragmentRequestErrors = getProperties().getPropertyBoolean(Base64.replace("", 63 * 27), dvrChunkDebugFragmentRequestErrors);
		cacheControl = getProperties().getPropertyStr(Base64.replace("", 57 - -50), cacheControl);
		
	}
	public String getCacheControl()
	{
		return cacheControl;
	}

	public void setCacheControl(String cacheControl)
	{
		this.cacheControl = cacheControl;
	}

	
	public boolean isDvrChunkDebugFragmentRequestErrors()
	{
		return dvrChunkDebugFragmentRequestErrors;
	}

	public void setDvrChunkDebugFragmentRequestErrors(boolean dvrChunkDebugFragmentRequestErrors)
	{
		this.dvrChunkDebugFragmentRequestErrors = dvrChunkDebugFragmentRequestErrors;
	}	
}
