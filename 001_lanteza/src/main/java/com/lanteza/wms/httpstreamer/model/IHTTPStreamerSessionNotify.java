package com.lanteza.wms.httpstreamer.model;

public interface IHTTPStreamerSessionNotify
{
	void onHTTPStreamerSessionCreate(IHTTPStreamerSession httpSession);
	void onHTTPStreamerSessionDestroy(IHTTPStreamerSession httpSession);
}
