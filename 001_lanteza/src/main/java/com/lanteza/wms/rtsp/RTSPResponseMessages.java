/*
 * Collects RTSPResponseMessage objects in insertion order. serialize writes each one in that order
 * to the output stream of the wrapped RtmpResponseMessage. setIsDidClose passes the close flag
 * straight through to it.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.ArrayList;
import java.util.List;

// the RTSP responses to one request, written out together to the connection's response
public class RTSPResponseMessages
{
	private RtmpResponseMessage rtmpResponse = null;
	private List<RTSPResponseMessage> messages = new ArrayList<RTSPResponseMessage>();

	public RTSPResponseMessages(RtmpResponseMessage rtmpResponse)
	{
		this.rtmpResponse = rtmpResponse;
	}

	public void addMessage(RTSPResponseMessage message)
	{
		messages.add(message);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	public void setIsDidClose(boolean didClose)
	{
		rtmpResponse.setDidClose(didClose);
	}

	public void serialize()
	{
		// Nothing is cleared, so calling serialize twice writes every message twice.
		for (RTSPResponseMessage message : messages)
			message.serialize(rtmpResponse.getOutputStream());
	}

	@Override
	public String toString()
	{
		// Concatenates each message's text with no separator.
		StringBuffer sb = new StringBuffer();
		for (RTSPResponseMessage message : messages)
			sb.append(message.toString());
		return sb.toString();
	}
}
