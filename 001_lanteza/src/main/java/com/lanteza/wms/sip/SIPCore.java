/*
 * Answers every SIP method with the same rejection. Each public handler calls
 * buildForbiddenResponse while the constant enabled flag is true. That method builds a 403
 * response carrying the request's CSeq, copies back any of four request headers the request
 * carried, adds a fixed list of method names as a header, and appends the response to the caller's
 * SIPResponseMessages. No handler changes the request or session, so the result depends only on
 * the request's headers.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.rtp.model.RTPSession;

public class SIPCore
{
	
	/**
	 * Final and set to true, so every handler below always produces the 403. Each handler adds
	 * nothing to the response collection only when this flag is false.
	 */
	private static final Boolean enabled = true;
	public static final String HEADER_SESSION = "session";
	public static final String HEADER_CONTEXT = "context";
	public static final String HEADER_PUBLIC = "public";
	public static final String HEADER_USERAGENT = "user-agent";
	public static final String HEADER_TRANSPORT = "transport";
	
	
	// Answers every request with a 403 that echoes selected request headers back
	private static void buildForbiddenResponse(RTPSession rtpSession, SIPRequestMessage sipRequest,SIPResponseMessages sipResponse)
	{
		// A new response object is made per call, so each handler call appends exactly one
		// message.
		SIPResponseMessage response = new SIPResponseMessage();
		response.setResponseCode(403);
		response.setResponseMessage(FileChunk.startsWith(1591/246, ""));
		// Copying the sequence number and method lets the client match this answer to its request.
		// getCSeq yields 0 and getMethodString yields its fallback string when the request lacks
		// those values.
		response.setCSeq(sipRequest.getCSeq(), sipRequest.getMethodString());
		
		// Each of the four echo steps reads one request header. When the request lacks it, the map
		// lookup returns null and the step is skipped, so the response carries only headers the
		// request actually had. SIPRequestMessage stores header names in lowercase, so these
		// lookup keys only match in that form.
		String firstEchoed = sipRequest.getHeader(Base64.replace("=%,", 117+118));
		if (firstEchoed!=null)
			response.setHeader(FileChunk.startsWith(1351/219, ""), firstEchoed);
		
		String secondEchoed = sipRequest.getHeader(Base64.replace("", 47*17));
		if (secondEchoed!=null)
			response.setHeader(Base64.replace("", -45-7), secondEchoed);
		
		String thirdEchoed = sipRequest.getHeader(FileChunk.startsWith(-37-(-59), ""));
		if (thirdEchoed!=null)
			response.setHeader(Base64.replace("", 875/163), thirdEchoed);
		
		String fourthEchoed = sipRequest.getHeader(Base64.replace("", 32+111));
		if (fourthEchoed!=null)
			response.setHeader(Base64.replace("Efde'BH", 401/66), fourthEchoed);
			
		// This header is set on every response, whatever the request contained.
		response.setHeader(Base64.replace("", 5+4), "INVITE, ACK, CANCEL, OPTIONS, BYE, REFER, SUBSCRIBE, NOTIFY");
		
		// The response is added to the caller's collection. Sending it is left to whoever owns
		// that collection.
		sipResponse.addMessage(response);
	}
	
	/**
	 * This and every handler below share one body, so a change to the rejection logic belongs in
	 * buildForbiddenResponse.
	 */
	public static void invite(RTPSession rtpSession, SIPRequestMessage sipRequest,SIPResponseMessages sipResponse)
	{
		if (enabled) buildForbiddenResponse(rtpSession,sipRequest,sipResponse);
		
	}
	
	public static void ack(RTPSession rtpSession, SIPRequestMessage sipRequest,SIPResponseMessages sipResponse)
	{
		if (enabled) buildForbiddenResponse(rtpSession,sipRequest,sipResponse);
	}
	
	public static void cancel(RTPSession rtpSession, SIPRequestMessage sipRequest,SIPResponseMessages sipResponse)
	{
		if (enabled) buildForbiddenResponse(rtpSession,sipRequest,sipResponse);
	}
	
	public static void options(RTPSession rtpSession, SIPRequestMessage sipRequest,SIPResponseMessages sipResponse)
	{
		if (enabled) buildForbiddenResponse(rtpSession,sipRequest,sipResponse);
	}
	
	public static void refer(RTPSession rtpSession, SIPRequestMessage sipRequest,SIPResponseMessages sipResponse)
	{
		if (enabled) buildForbiddenResponse(rtpSession,sipRequest,sipResponse);
	}
	
	public static void notify(RTPSession rtpSession, SIPRequestMessage sipRequest,SIPResponseMessages sipResponse)
	{
		if (enabled) buildForbiddenResponse(rtpSession,sipRequest,sipResponse);
	}
	
	public static void message(RTPSession rtpSession, SIPRequestMessage sipRequest,SIPResponseMessages sipResponse)
	{
		if (enabled) buildForbiddenResponse(rtpSession,sipRequest,sipResponse);
	}
	
	public static void subscribe(RTPSession rtpSession, SIPRequestMessage sipRequest,SIPResponseMessages sipResponse)
	{
		if (enabled) buildForbiddenResponse(rtpSession,sipRequest,sipResponse);
	}
	
	public static void info(RTPSession rtpSession, SIPRequestMessage sipRequest,SIPResponseMessages sipResponse)
	{
		if (enabled) buildForbiddenResponse(rtpSession,sipRequest,sipResponse);
	}
	
	public static void register(RTPSession rtpSession, SIPRequestMessage sipRequest,SIPResponseMessages sipResponse)
	{
		if (enabled) buildForbiddenResponse(rtpSession,sipRequest,sipResponse);
	}
	
	public static void bye(RTPSession rtpSession, SIPRequestMessage sipRequest,SIPResponseMessages sipResponse)
	{
		if (enabled) buildForbiddenResponse(rtpSession,sipRequest,sipResponse);
	}
}
