/*
 * Collects SIP response messages in the order they are added, for the RTMP response passed to the
 * constructor.
 */
package com.lanteza.wms.sip;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.ArrayList;
import java.util.List;

// the SIP responses to one request, written out together to the connection's response
public class SIPResponseMessages
{
	private RtmpResponseMessage rtmpResponse = null;
	private List<SIPResponseMessage> messages = new ArrayList<SIPResponseMessage>();

	public SIPResponseMessages(RtmpResponseMessage rtmpResponse)
	{
		this.rtmpResponse = rtmpResponse;
	}

	public void addMessage(SIPResponseMessage message)
	{
		messages.add(message);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	public void serialize()
	{
		// Writes the messages in insertion order. With no messages nothing is written. The list is
		// not cleared, so a second call writes every message again.
		for (SIPResponseMessage message : messages)
			message.serialize(rtmpResponse.getOutputStream());
	}

}
