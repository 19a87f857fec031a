package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public interface IHTTPStreamerAdapter
{
	void init();
	String getID();
	void setID(String inID);
	void setProperties(WMSProperties properties);
	void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem);
	void setVHost(IVHost vhost);
	boolean canHandle(String name);
	int getIdleFrequency();
	void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession);
	void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response);
}
