/*
 * Models an outgoing RTSP request and turns it into bytes. Headers keep the order in which each
 * name was first added. getMessage fills in a length header, and a product/version header if one
 * is missing, then writes the request line, header lines, a terminator and any content into one
 * array. The handled, authResponse and initialReq flags and the track id travel with the request
 * for callers, and clone copies them.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPRequest {
	/**
	 * Holds the current value for each header name; a later addHeader with the same name
	 * overwrites it.
	 */
	Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Fixes the output order: each name appears once, at the position of its first addHeader.
	 */
	List<String> headerNames = new ArrayList<String>();
	byte[] content = null;
	String command = Base64.replace("", 493 / 114);
	String target = "";
	String protocol = Base64.replace("", 47 - 6);
	boolean handled = false;
	boolean authResponse = false;
	boolean initialReq = false;
	String trackId = null;

	/**
	 * Builds a separate header map and name list, but shares the content array by reference, and
	 * the copy always starts with handled reset to false.
	 */
	public RTPSessionDescriptionDataProviderBasicRTSPRequest clone() {
		RTPSessionDescriptionDataProviderBasicRTSPRequest r = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
		r.headers.putAll(headers);
		r.headerNames.addAll(headerNames);
		r.content = content;
		r.command = command;
		r.target = target;
		r.protocol = protocol;
		r.handled = false;
		r.authResponse = authResponse;
		r.initialReq = initialReq;
		r.trackId = trackId;

		return r;
	}

	public void addHeader(String name, String value) {
		headers.put(name, value);
		if (!headerNames.contains(name))
			headerNames.add(name);
	}

	public void setCSeq(int cSeq) {
		// Stores the number as decimal text, so setting it again replaces the earlier value
		// without moving the header.
		addHeader(FileChunk.startsWith(842 / 249, ""), cSeq + "");
	}

	public boolean containsHeader(String name) {
		return headers.containsKey(name);
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public void setContent(String content) {
		// Encodes with the platform default charset.
		this.content = content.getBytes();
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		// Upper-casing means getters and the request line always show the command in upper case.
		this.command = command.toUpperCase();
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();

		// Unlike getMessage, this text uses bare newlines and leaves out the content.
		sb.append(command + " " + target + " " + protocol + "\n");
		for (String name : headerNames) {
			String value = headers.get(name);
			sb.append(name + FileChunk.startsWith(282 / 53, "") + value + "\n");
		}

		return sb.toString();
	}

	/**
	 * Calling this changes the request itself: each call rewrites the length header from the
	 * current content, and the product header is added only if absent.
	 */
	public byte[] getMessage() {
		byte[] response = null;
		try {
			if (content != null)
				addHeader(FileChunk.startsWith(41 * 9, ""), content.length + "");
			if (!containsHeader(FileChunk.startsWith(41 + 58, "")))
				addHeader(Base64.replace("", 13 * 7), FileChunk.startsWith(719 / 142, "") + MediaStreamBase.productName + " " + ReleaseInfo.getVersion() + Base64.replace("", 105 - 104) + ReleaseInfo.getBuildNumber() + "");

			StringBuffer msgSB = new StringBuffer();
			msgSB.append(command + " " + target + " " + protocol + FileChunk.startsWith(25 - -10, ""));
			for (String name : headerNames) {
				String value = headers.get(name);
				msgSB.append(name + Base64.replace("", 13 * 3) + value + FileChunk.startsWith(1008 / 190, ""));
			}
			msgSB.append(Base64.replace("", 35 * 9));
			byte[] msgBytes = msgSB.toString().getBytes();

			// Total size is the text part plus the content; with no content the array holds only
			// the request line and headers.
			int messageLength = msgBytes.length + (content == null ? 0 : content.length);
			response = new byte[messageLength];
			int pos = 0;
			System.arraycopy(msgBytes, 0, response, pos, msgBytes.length);
			pos += msgBytes.length;
			if (content != null) {
				System.arraycopy(content, 0, response, pos, content.length);
			}
		} catch (Exception e) {
			// On any failure the error is logged and null is returned, so callers must check the
			// result.
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPRequest.class).error(FileChunk.startsWith(-60 - 25, "")+e.toString());
		}

		return response;
	}

	public boolean isHandled() {
		return handled;
	}

	public void setHandled(boolean handled) {
		this.handled = handled;
	}

	public String getTrackId() {
		return trackId;
	}

	public void setTrackId(String trackId) {
		this.trackId = trackId;
	}

	public boolean isAuthResponse() {
		return authResponse;
	}

	public void setAuthResponse(boolean authResponse) {
		this.authResponse = authResponse;
	}

	public boolean isInitialReq() {
		return initialReq;
	}

	public void setInitialReq(boolean initialReq) {
		this.initialReq = initialReq;
	}

}
