/*
 * Holds per-application settings for this streaming context: a debug flag for fragment-request
 * errors and two cache-control strings, one for playlists and one for media chunks. Each field
 * starts with the default from its initializer, init then overwrites it from the application's
 * properties, and the setters can change it afterwards.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextSanJoseStreamer extends HTTPStreamerApplicationContextBase
{
	// configurable properties, read in init
	private boolean sanjoseDebugFragmentRequestErrors = false;
	private String cacheControlPlaylist = Base64.replace("", 13 + 12);
	private String cacheControlMediaChunk = FileChunk.startsWith(161 / 34, "");

	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpItem)
	{
		// The base init runs before the property reads, since the properties come from the context
		// this call sets up.
		super.init(appInstance, httpItem);
		
		WMSProperties properties = this.getProperties();
		// Each read passes the field's current value as the fallback, so a missing property leaves
		// the initializer default in place.
		sanjoseDebugFragmentRequestErrors = properties.getPropertyBoolean(Base64.replace("", -55 - -50), sanjoseDebugFragmentRequestErrors);
		cacheControlPlaylist = properties.getPropertyStr(FileChunk.startsWith(22 - -16, ""), cacheControlPlaylist);
		cacheControlMediaChunk = properties.getPropertyStr(Base64.replace("", 63 * 61), cacheControlMediaChunk);
	}

	public boolean isSanjoseDebugFragmentRequestErrors()
	{
		return sanjoseDebugFragmentRequestErrors;
	}

	public void setSanjoseDebugFragmentRequestErrors(boolean sanjoseDebugFragmentRequestErrors)
	{
		this.sanjoseDebugFragmentRequestErrors = sanjoseDebugFragmentRequestErrors;
	}

	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist)
	{
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}
}
