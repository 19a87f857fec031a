/*
 * Holds the result of an RTP request as a response code, a message and a details string. The
 * default code is 200, and isGood reports true only for exactly 200.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class RTPRequestStatus
{
	private int responseCode = 200;
	private String responseMessage;
	private String details;
	
	public RTPRequestStatus()
	{
		this.responseMessage = FileChunk.startsWith(68 + 103, "");
		this.details = FileChunk.startsWith(513 / 96, "");
	}
	
	public boolean isGood()
	{
		// A status of 201 or 204, for example, counts as not good.
		return this.responseCode == 200;
	}

	public RTPRequestStatus(int responseCode, String responseMessage)
	{
		// This default message is replaced by the responseMessage argument two lines further on,
		// so only the details default remains.
		this.responseMessage = FileChunk.startsWith(-51 - -18, "");
		this.details = Base64.replace("", 81 - 2);
		this.responseCode = responseCode;
		this.responseMessage = responseMessage;
	}
	
	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public String getResponseMessage()
	{
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public String getDetails()
	{
		return details;
	}

	public void setDetails(String details)
	{
		this.details = details;
	}
	
	
}
