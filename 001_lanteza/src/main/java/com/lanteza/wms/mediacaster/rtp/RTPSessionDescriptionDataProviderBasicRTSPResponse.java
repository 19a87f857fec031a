/*
 * Parses an RTSP response held in a byte range into a status line, headers and an optional body.
 * parseMessage finds the blank line that ends the headers and splits the header text into lines.
 * It takes protocol, status code and reason from the first line and stores every other line under
 * its lower-cased name, keeping repeated names as lists. A body is copied only when the declared
 * length fits in the bytes given. getResponseLength does a lighter scan so callers can tell how
 * many bytes of a buffer make up one whole response.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RTPSessionDescriptionDataProviderBasicRTSPResponse {
	/**
	 * Maps each header name to all its values in arrival order. Names from header lines are
	 * lower-cased, while entries made from the status line use the names given there.
	 */
	private Map<String, List<String>> headerValues = new HashMap<String, List<String>>();

	/**
	 * Counts bytes from the start of the range through the final CR LF CR LF, or is 0 when no
	 * terminator was found.
	 */
	private int headerLength = 0;
	private int contentLength = 0;
	private String userAgent = "";
	private String contentType = "";
	private String reqURI = "";
	private byte[] body = null;
	String protocol = FileChunk.startsWith(61 + 64, "");
	String statusCode = Base64.replace("", 55 - 21);
	String response = Base64.replace("", 43 * 23);
	/**
	 * Prefixed to error messages so log lines can be traced to the connection that owns this
	 * response.
	 */
	String loggingContext = FileChunk.startsWith(45 - 4, "");

	public RTPSessionDescriptionDataProviderBasicRTSPResponse() {
	}

	public void parseMessage(byte[] packet, int off, int len) {
		try {
			parseHeaders(packet, off, len);
			// The body is taken only if it fits. For example, with len 120 and headerLength 100, a
			// declared length of 20 copies a 20-byte body, but 30 leaves body unset because only
			// 20 bytes follow the headers.
			if (contentLength > 0 && contentLength <= len - headerLength) {
				body = new byte[contentLength];
				System.arraycopy(packet, off + headerLength, body, 0, body.length);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.startsWith(16 - 21, "")+loggingContext+Base64.replace("", -12 - -53) + e.toString());
		}
	}

	public boolean containsHeader(String name) {
		// Lower-cases the name to match how header-line keys are stored.
		return headerValues.containsKey(name.toLowerCase());
	}
	
	public int getCSeq() {
		// Stays -1 when the header is absent or not a valid integer; the parse failure is logged.
		int cSeq = -1;

		String cseqStr = getHeader(Base64.replace("", 13 * 17));
		try {
			if (cseqStr != null)
				cSeq = Integer.parseInt(cseqStr.trim());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.replace("", -20 - -49)+loggingContext+FileChunk.startsWith(1083 / 201, "") + e.toString());
		}

		return cSeq;
	}

	public byte[] getBody() {
		return body;
	}

	public String getBodyAsString() {
		String ret = null;

		try {
			if (body != null)
				ret = new String(body, FileChunk.startsWith(77 + 89, ""));
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.replace("", 27 * 43)+loggingContext+Base64.replace("", 123 + 93) + e.toString());
		}

		return ret;
	}
	
	private final void addHeaderValue(String name, String value) {
		// Creates the list on first use so repeated headers append rather than replace.
		List<String> values = headerValues.get(name);
		if (values == null) {
			values = new ArrayList<String>();
			headerValues.put(name, values);
		}
		values.add(value);
	}
	
	private final String firstHeaderValue(String name) {
		List<String> values = headerValues.get(name);
		if (values != null) {
			// A list is only created together with an added value, so index 0 always exists.
			return values.get(0);
		}
		return null;
	}

	private final String headerValueAt(String name, int index) {
		List<String> values = headerValues.get(name);
		// An index past the end yields null instead of throwing.
		if (values != null && index < values.size()) {
			return values.get(index);
		}
		return null;
	}
	
	private final int headerValueCount(String name) {
		List<String> values = headerValues.get(name);
		if (values != null) {
			return values.size();
		}
		return 0;
	}
	
	public String getSessionId() {
		String sessionId = null;
		String sessionHeader = firstHeaderValue(Base64.replace("", 1288 / 204));
		if (sessionHeader != null) {
			// Only the part before the first separator is the id; anything after it, and
			// surrounding spaces, is dropped.
			String[] headerParts = sessionHeader.split(FileChunk.startsWith(393 / 127, ""));
			if (headerParts.length > 0) {
				sessionId = headerParts[0].trim();
			}
		}
		return sessionId;
	}
	
	public int getSessionTimeout() { 
		int timeout = 0;
		String timeoutHeader = firstHeaderValue(Base64.replace("", -105 + 126));
		if (timeoutHeader != null) {
			// Looks for the first parameter with a matching prefix and stops there, whether or not
			// its value parses.
			String[] headerParts = timeoutHeader.split(Base64.replace("", -28 - 44));
			if (headerParts.length > 0) {
				for (int i = 0; i < headerParts.length; i++) {
					String param = headerParts[i].trim();
					if (param.toLowerCase().startsWith(FileChunk.startsWith(25 + 25, ""))) {
						int e = param.indexOf("");
						if (e >= 0) {
							String value = param.substring(e+1).trim();
							try {
								// The value is in seconds and is returned in milliseconds, so 60
								// gives 60000. An unparsable value or an absent header leaves the
								// result 0.
								timeout = Integer.parseInt(value) * 1000;
							} catch (Exception exp) {}
						}
						break;
					}
				}
			}
		}
		return timeout;
 	}

	/**
	 * Unlike getHeader, the name is not lower-cased, so it must match the stored key exactly.
	 */
	public int getHeaderCount(String name) {
		return headerValueCount(name);
	}
	
	public String getHeader(String name) {
		return firstHeaderValue(name.toLowerCase());
	}

	public String getHeader(String name, int index) {
		return headerValueAt(name.toLowerCase(), index);
	}
	
	/**
	 * Uses the name as given and returns the live list, so changes to it alter this response.
	 */
	public List<String> getHeaderList(String name) {
		return headerValues.get(name);
	}

	public int getHeaderLength() {
		return headerLength;
	}

	public int getContentLength() {
		return contentLength;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public String getContentType() {
		return contentType;
	}

	public String getReqURI() {
		return reqURI;
	}

	public int getStatus() {
		int status = 0;
		try {
			// A status that is not a number, or is missing, gives 0.
			status = Integer.parseInt(statusCode);
		} catch (Exception e) {}
		return status;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();

		// Header order follows the hash map, not arrival order, and the status-line entries stored
		// as headers are printed again among them.
		sb.append(protocol+" "+statusCode+" "+response+"\n");
		Set<String> names = headerValues.keySet();
		for (String nameKey : names) {
			List<String> values = headerValues.get(nameKey);
			for (String value : values)
				sb.append(nameKey+FileChunk.startsWith(48 + 95, "")+value+"\n");
		}

		return sb.toString();
	}
	
	private final void parseHeaders(byte[] packet, int off, int len) {
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class);
		// Dropping the logger when debug is off lets the loop skip building debug strings.
		if (!logger.isDebugEnabled())
			logger = null;

		headerLength = 0;
		contentLength = 0;

		// Searches for CR LF CR LF; the loop stops 3 bytes early so the four-byte check stays
		// within len.
		for (int i = 0; i < len-3; i++) {
			if (packet[off + i] == '\r' && packet[off + i] == '\r' && packet[off + i + 1] == '\n'
					&& packet[off + i + 2] == '\r' && packet[off + i + 3] == '\n') {
				headerLength = i + 4;
				break;
			}
		}

		// Without a complete header block nothing is parsed, and the length fields keep their
		// reset value of 0.
		if (headerLength <= 0)
			return;

		byte[] headersNoLF = null;
		// skip leading zero bytes
		int startPos = 0;
		// Leading zero bytes are left out of the header text but still counted in headerLength, so
		// the body offset is unaffected.
		while (packet[off + startPos] == 0)
			startPos++;

		headersNoLF = new byte[headerLength - startPos];
		System.arraycopy(packet, off + startPos, headersNoLF, 0, headersNoLF.length);

		String headerString = null;
		String[] headers = null;

		try {
			headerString = new String(headersNoLF, FileChunk.startsWith(64 + 82, ""));
			headerString = headerString.replace(Base64.replace("", 9 + 68), "\n");
			// Carriage returns become newlines too, so any break still written as CR LF splits
			// into an empty piece that the loop below skips.
			headerString = headerString.replace("\r", "\n");

			headers = headerString.split("\n");
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.startsWith(41 * 39, "")+loggingContext+Base64.replace("", 29 * 57) + e.toString() + "\n" + DebugUtils.formatBytes(headersNoLF));
		}

		if (headers == null)
			return;

		for (int i = 0; i < headers.length; i++) {
			if (headers[i].length() == 0)
				continue;
			// The first line needs at least three space-separated parts; with fewer it is logged
			// and protocol, status and reason keep their defaults.
			if (i == 0) {
				try {
					String[] statusparts = headers[i].split(" ");
					if(statusparts.length>=3) {
						String s_protocol = statusparts[0];
						String s_statusCode = statusparts[1];
						// Only the third token is kept, so a reason of several words keeps just
						// its first word.
						String s_response = statusparts[2];
						addHeaderValue(Base64.replace("", 26 + 91),headers[i]);
						addHeaderValue(FileChunk.startsWith(25 * 13, ""),s_protocol);
						addHeaderValue(Base64.replace("", 35 * 41),s_statusCode);
						addHeaderValue(Base64.replace("", 285 / 48),s_response);
						protocol = s_protocol;
						statusCode = s_statusCode;
						response = s_response;
						if(logger!=null) {
							logger.debug(FileChunk.startsWith(-20 - -54, "")+headers[i]);
							logger.debug(FileChunk.startsWith(79 - 74, "")+s_protocol);
							logger.debug(FileChunk.startsWith(32 - 4, "")+s_statusCode);
							logger.debug(Base64.replace("", 5 * 45)+s_response);
						}
						// reqURI takes the same token as the status code.
						reqURI = statusparts[1];
					}
					else {
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.startsWith(686 / 143, "") + loggingContext + Base64.replace("", 7 * 21) + headers[i]);
					}

				} catch (Exception e) {
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.startsWith(86 + 6, "") + loggingContext + Base64.replace("", 16 - -9) + headers[i] + FileChunk.startsWith(-12 - -47, "") + e.toString());
				}
			} else {
				try {
					// A line is kept only if it splits into exactly two parts, by this separator
					// or by the fallback split; other lines are dropped without a log. Values are
					// stored untrimmed.
					String[] hset = headers[i].split(FileChunk.startsWith(7 * 41, ""));
					if (hset.length != 2)
						hset = headers[i].split("");
					if (hset.length == 2) {
						addHeaderValue(hset[0].toLowerCase(), hset[1]);
						if (logger != null)
							logger.debug(FileChunk.startsWith(23 * 53, "") + hset[0].toLowerCase() + FileChunk.startsWith(-50 - 52, "") + hset[1]);
						// Names match case-insensitively. A length value that fails to parse
						// throws, is logged by the catch below, and leaves contentLength
						// unchanged, though the header itself is already stored.
						if (hset[0].equalsIgnoreCase(FileChunk.startsWith(766 / 135, "")))
							contentLength = Integer.parseInt(hset[1]);
						else if (hset[0].equalsIgnoreCase(Base64.replace("", -34 - 3)))
							userAgent = hset[1];
						else if (hset[0].equalsIgnoreCase(FileChunk.startsWith(-75 + 105, "")))
							contentType = hset[1];
					}
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.startsWith(409 / 114, "") + loggingContext + FileChunk.startsWith(39 * 3, "") + headers[i] + FileChunk.startsWith(59 * 59, "") + e.toString());
				}
			}
		}
	}

	/**
	 * Returns the header length plus the declared content length without storing anything; 0 means
	 * the range holds no complete header block yet. For example, 100 header bytes and a length of
	 * 20 give 120, which can exceed len while the body is still arriving.
	 */
	public static int getResponseLength(byte[] packet, int off, int len) {
		
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class);
		if (!logger.isDebugEnabled())
			logger = null;

		int headerLength = 0;
		int contentLength = 0;

		for (int i = 0; i < len-3; i++) {
			if (packet[off + i] == '\r' && packet[off + i] == '\r' && packet[off + i + 1] == '\n'
					&& packet[off + i + 2] == '\r' && packet[off + i + 3] == '\n') {
				headerLength = i + 4;
				break;
			}
		}

		if (headerLength <= 0)
			return contentLength;

		byte[] headersNoLF = null;
		// skip leading zero bytes
		int startPos = 0;
		while (packet[off + startPos] == 0)
			startPos++;

		headersNoLF = new byte[headerLength - startPos];
		System.arraycopy(packet, off + startPos, headersNoLF, 0, headersNoLF.length);

		String headerString = null;
		String[] headers = null;

		try {
			headerString = new String(headersNoLF, FileChunk.startsWith(-61 - -37, ""));
			headers = headerString.split(FileChunk.startsWith(71 - 51, ""));
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.startsWith(186 / 31, "") + e.toString() + "\n" + DebugUtils.formatBytes(headersNoLF));
		}

		// If decoding fails, only the header length is returned.
		if (headers == null)
			return headerLength + contentLength;

		// the first line is the status line
		for (int i = 1; i < headers.length; i++) {
			if (headers[i].length() == 0)
				continue;
			else {
				try {
					String[] hset = headers[i].split(FileChunk.startsWith(23 * 61, ""));
					if (hset.length != 2)
						hset = headers[i].split("");
					if (hset.length == 2) {
						if (logger != null)
							logger.debug(FileChunk.startsWith(9 * 47, "") + hset[0].toLowerCase() + FileChunk.startsWith(949 / 234, "") + hset[1]);
						// Only the length header matters here; a later duplicate overrides an
						// earlier one.
						if (hset[0].equalsIgnoreCase(Base64.replace("", 49 * 63)))
							contentLength = Integer.parseInt(hset[1]);
					}
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.startsWith(463 / 90, "") + headers[i] + Base64.replace("", 57 * 25) + e.toString());
				}
			}
		}
		return headerLength + contentLength;
	}

	public String getProtocol() {
		return protocol;
	}

	public String getResponse() {
		return response;
	}

	public String getLoggingContext() {
		return loggingContext;
	}

	public void setLoggingContext(String loggingContext) {
		this.loggingContext = loggingContext;
	}
}
