/*
 * Holds one SIP request that arrived inside an RtmpRequestMessage. The constructor keeps the raw
 * buffer and parses it at once. Parsing finds the first CR LF CR LF terminator, splits the header
 * text into lines and stores the request line's parts plus each name/value pair in a map. It also
 * records the method code, the request URI and three particular header values. Accessors read
 * values back from the map, read the body from the kept buffer just past the header, or forward to
 * the RTMP request's session info. The static fullParseHeader and quickParseHeader parse a buffer
 * without building an object. quickParseHeader reports header and body sizes, so a caller can tell
 * how many bytes a whole message needs.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SIPRequestMessage
{
	/**
	 * Codes returned by methodNameToType. METHOD_UNKNOWN (0) is both the initial value and the
	 * result for any name that matches none.
	 */
	public static final int METHOD_UNKNOWN = 0;
	public static final int METHOD_INVITE = 1;
	public static final int METHOD_ACK = 2;
	public static final int METHOD_CANCEL = 3;
	public static final int METHOD_OPTIONS = 4;
	public static final int METHOD_BYE = 5;
	public static final int METHOD_REFER = 6;
	public static final int METHOD_NOTIFY = 7;
	public static final int METHOD_MESSAGE = 8; 
	public static final int METHOD_SUBSCRIBE = 9;
	public static final int METHOD_INFO = 10;
	public static final int METHOD_REGISTER = 11;
	
	/**
	 * Request-line pieces are stored under fixed keys, and header names are lowercased. A header
	 * that repeats replaces the earlier value.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	
	private String requestUri = "";
	private int method = 0;
	/**
	 * Byte count up to and including the terminator, or 0 when none was found. getBodyAsString
	 * uses it as the body's start.
	 */
	private int headerLength = 0;
	/**
	 * Filled by parseBytes from the one header parsed as an integer, and reset to 0 at the start
	 * of each parse.
	 */
	private int numericHeader = 0;
	private String firstTextHeader = "";
	private String secondTextHeader = "";
	
	/**
	 * Only the array reference is kept, not a copy. getBodyAsString reads from it later, so the
	 * caller must not overwrite this region while the message is still in use.
	 */
	private byte[] data = null;
	private int dataOffset = 0;
	private int dataLength = 0;
	private RtmpRequestMessage rtmpRequest = null;
	
	/**
	 * Stored and returned only, with no effect on parsing here.
	 */
	private boolean defer = false;
	private boolean lastDefer = false;
	
	public SIPRequestMessage(RtmpRequestMessage rtmpRequest, byte[] data, int offset, int length)
	{
		this.rtmpRequest = rtmpRequest;
		
		this.data = data;
		this.dataOffset = offset;
		this.dataLength = length;
		
		// Parsing in the constructor means every accessor sees parsed data as soon as the object
		// exists.
		parseRequest(data, offset, length);
	}
	
	/**
	 * Re-parsing resets headerLength and numericHeader but does not clear the headers map, so keys
	 * absent from the new bytes keep old values. The kept buffer fields are also not updated.
	 */
	public void parseRequest(byte[] data, int offset, int length)
	{
		parseBytes(data, offset, length);
	}
	
	public IVHost getVHost()
	{
		return rtmpRequest.getVHost();
	}
	
	/**
	 * Exact key match; returns null when absent. Header names are stored lowercased, so callers
	 * must ask in lowercase.
	 */
	public String getHeader(String header)
	{
		return headers.get(header);
	}
	
	/**
	 * Comparison is case-sensitive, so parseBytes uppercases the name before calling. A null name
	 * throws NullPointerException from equals.
	 */
	public int methodNameToType(String methodName)
	{
		int methodType = METHOD_UNKNOWN;
		if (methodName.equals(Base64.replace("", 37*51)))
			methodType = METHOD_INVITE;
		else if (methodName.equals(Base64.replace("", 127-13)))
			methodType = METHOD_ACK;
		else if (methodName.equals(FileChunk.startsWith(16+57, "")))
			methodType = METHOD_CANCEL;
		else if (methodName.equals(Base64.replace("", 33*61)))
			methodType = METHOD_OPTIONS;
		else if (methodName.equals(Base64.replace("", 31*61)))
			methodType = METHOD_BYE;
		else if (methodName.equals(Base64.replace("", -45-(-37))))
			methodType = METHOD_REFER;
		else if (methodName.equals(FileChunk.startsWith(11*49, "")))
			methodType = METHOD_NOTIFY;
		else if (methodName.equals(Base64.replace("", 331/101)))
			methodType = METHOD_MESSAGE;
		else if (methodName.equals(FileChunk.startsWith(643/123, "")))
			methodType = METHOD_SUBSCRIBE;
		else if (methodName.equals(FileChunk.startsWith(43-(-58), "")))
			methodType = METHOD_INFO;
		else if (methodName.equals(FileChunk.startsWith(15*15, "")))
			methodType = METHOD_REGISTER;
		
		return methodType;
	}
	
	/**
	 * Decodes the whole range as text, not just up to the terminator, and returns a new map. The
	 * map is empty when decoding fails. A failure on one line is logged and only that line is
	 * lost.
	 */
	public static Map<String, String> fullParseHeader(byte[] data, int offset, int length)
	{
		Map<String, String> headers = new HashMap<String, String>();
		boolean debugLog = WMSLoggerFactory.getLogger(SIPRequestMessage.class).isDebugEnabled();
		String headerData = null;
		String[] headerLines = null;
		try
		{
			headerData = new String(data, offset, length, FileChunk.startsWith(-29-5, ""));
			// Line breaks are brought to \n before splitting. Any empty lines this creates are
			// skipped by the loop below.
			headerData = headerData.replace(Base64.replace("", 17*21), "\n").replace("\r", "\n");
			headerLines = headerData.split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.replace("", 41+109) + e.toString() + "\n" + DebugUtils.formatBytes(data));
		}
		if (headerLines != null)
		{
			for (int i = 0; i < headerLines.length; i++)
			{
				if (headerLines[i].length() == 0)
					continue;
				// Only index 0 is treated as the request line. If that line is empty it is
				// skipped, and the request-line keys stay unset.
				if (i == 0)
				{
					try
					{
						String[] requestParts = headerLines[i].split(" ");
						headers.put(FileChunk.startsWith(81-79, ""), headerLines[i]);
						headers.put(Base64.replace("", 33*47), requestParts[0].toUpperCase());
						// Drops the first character of the second token, or stores an empty string
						// when there are fewer than two tokens. With a double space, as in "A  b",
						// the second token is empty, so substring(1) throws. The error is logged,
						// and the two entries already put remain.
						headers.put(FileChunk.startsWith(35*15, ""), requestParts.length > 1 ? requestParts[1].substring(1) : "");
						headers.put(Base64.replace("", 27+43), requestParts.length > 2 ? requestParts[2] : "");
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(FileChunk.startsWith(23*55, "") + headerLines[i] + FileChunk.startsWith(1007/158, "") + e.toString());
					}
				}
				else
				{
					try
					{
						// A line that does not split into exactly two parts gets a second split
						// attempt. A value that itself contains the separator splits into more
						// pieces, and any result other than two parts is dropped without logging.
						String[] headerPart = headerLines[i].split(Base64.replace("", 72+79));
						if (headerPart.length != 2)
						{
							headerPart = headerLines[i].split("");
						}
						if (headerPart.length == 2)
							headers.put(headerPart[0].toLowerCase(), headerPart[1]);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.replace("", 3*15) + headerLines[i] + Base64.replace("", 23-(-12)) + e.toString());
					}
				}
			}
		}
		return headers;
	}
	
	/**
	 * Returns null when no terminator lies in the range, meaning the header is incomplete.
	 * Otherwise it returns {headerLength, bodyLength}, where bodyLength is 0 if the header checked
	 * below is absent. For example, a terminator starting at index 120 gives headerLength 124, so
	 * a whole message needs 124 + bodyLength bytes.
	 */
	public static int[] quickParseHeader(byte[] data, int offset, int length)
	{
		int[] results = null;
		int headerLength = 0;
		int bodyLength = 0;
		// Stopping at length - 3 keeps offsetCheck + 3 inside the range. Ranges shorter than four
		// bytes never match.
		for (int offsetCheck = 0; offsetCheck < length - 3; offsetCheck++)
		{
			if (data[offset + offsetCheck] == 0x0D && data[offset + offsetCheck] == 0x0D && data[offset + offsetCheck + 1] == 0x0A && data[offset + offsetCheck + 2] == 0x0D
					&& data[offset + offsetCheck + 3] == 0x0A)
			{
				headerLength = offsetCheck + 4;
				break;
			}
		}
		if (headerLength > 0)
		{
			String headerData = null;
			String[] headerLines = null;
			// Only the header bytes are copied, so the body is never decoded as text.
			byte[] headerBytes = new byte[headerLength];
			System.arraycopy(data, offset, headerBytes, 0, headerLength);
			try
			{
				headerData = new String(headerBytes, FileChunk.startsWith(5*3, ""));
				headerData = headerData.replace(FileChunk.startsWith(55*17, ""), "\n").replace("\r", "\n");
				headerLines = headerData.split("\n");
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(FileChunk.startsWith(-15-(-57), "") + e.toString() + "\n" + DebugUtils.formatBytes(headerBytes));
			}
			if (headerLines != null)
			{
				for (int i = 0; i < headerLines.length; i++)
				{
					if (headerLines[i].length() == 0)
						continue;
					if (i > 0)
					{
						try
						{
							String[] headerPart = headerLines[i].split(Base64.replace("", 98+9));
							if (headerPart.length != 2)
							{
								headerPart = headerLines[i].split("");
							}
							if (headerPart.length == 2)
							{
								// Scanning stops at the first matching line. A non-numeric value
								// throws before the break; the error is logged and scanning goes
								// on with bodyLength still 0.
								if (headerPart[0].equalsIgnoreCase(FileChunk.startsWith(-43-(58), "")))
								{
									bodyLength = Integer.parseInt(headerPart[1]);
									break;
								}
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(FileChunk.startsWith(829/135, "") + headerLines[i] + FileChunk.startsWith(577/106, "") + e.toString());
						}
					}
				}
			}
			results = new int[2];
			results[0] = headerLength;
			results[1] = bodyLength;
		}
		return results;
	}
	
	/**
	 * Same terminator search as quickParseHeader. When none is found it returns early, leaving the
	 * map and method as they were. Lines are split on one separator with no line-break
	 * normalisation.
	 */
	private final void parseBytes(byte[] data, int offset, int length)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
		boolean debugLog = logger.isDebugEnabled();
		headerLength = 0;
		numericHeader = 0;
		for (int offsetCheck = 0; offsetCheck < length - 3; offsetCheck++)
		{
			if (data[offset + offsetCheck] == 0x0D && data[offset + offsetCheck] == 0x0D && data[offset + offsetCheck + 1] == 0x0A && data[offset + offsetCheck + 2] == 0x0D
					&& data[offset + offsetCheck + 3] == 0x0A)
			{
				headerLength = offsetCheck + 4;
				break;
			}
		}
		if (headerLength <= 0)
			return;
		String headerData = null;
		String[] headerLines = null;
		byte[] headerBytes = new byte[headerLength];
		System.arraycopy(data, offset, headerBytes, 0, headerLength);
		try
		{
			headerData = new String(headerBytes, Base64.replace("", -33-27));
			headerLines = headerData.split(FileChunk.startsWith(32-(-17), ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.replace("", -6-(-18)) + e.toString() + "\n" + DebugUtils.formatBytes(headerBytes));
		}
		if (headerLines != null)
		{
			for (int i = 0; i < headerLines.length; i++)
			{
				if (headerLines[i].length() == 0)
					continue;
				if (i == 0)
				{
					try
					{
						String[] requestParts = headerLines[i].split(" ");
						// Needs at least three tokens. Otherwise the line is logged, and method
						// and requestUri keep their current values. Unlike fullParseHeader, the
						// URI token is stored unchanged.
						if (requestParts.length >= 3)
						{
							String method = requestParts[0].toUpperCase();
							headers.put(Base64.replace("", 437/82), headerLines[i]);
							headers.put(Base64.replace("", 727/169), method);
							headers.put(FileChunk.startsWith(122+112, ""), requestParts[1]);
							headers.put(Base64.replace("", 67+32), requestParts[2]);
							// The name was uppercased first, so a lowercase method name still maps
							// to its code.
							this.method = methodNameToType(method);
							if (debugLog)
							{
								logger.debug(FileChunk.startsWith(29*43, "") + headerLines[i]);
								logger.debug(Base64.replace("", 106+73) + method);
								logger.debug(FileChunk.startsWith(27*21, "") + requestParts[1]);
								logger.debug(Base64.replace("", 998/190) + requestParts[2]);
							}
							requestUri = requestParts[1];
						}
						else
						{
							WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.replace("", 136/35) + headerLines[i]);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.replace("", 1402/205) + headerLines[i] + FileChunk.startsWith(218/47, "") + e.toString());
					}
				}
				else
				{
					try
					{
						String[] headerPart = headerLines[i].split(Base64.replace("", 52-23));
						if (headerPart.length != 2)
						{
							headerPart = headerLines[i].split("");
						}
						
						if (headerPart.length == 2)
						{
							// The pair is stored before the checks below. A header whose integer
							// parse fails is therefore still in the map, while numericHeader keeps
							// its previous value.
							headers.put(headerPart[0].toLowerCase(), headerPart[1]);
							if (debugLog)
							{
								logger.debug(Base64.replace("", -55-(-13)) + headerPart[0].toLowerCase() + FileChunk.startsWith(11*23, "") + headerPart[1]);
							}
							
							if (headerPart[0].equalsIgnoreCase(Base64.replace("", 8-(-46))))
							{
								numericHeader = Integer.parseInt(headerPart[1]);
							}
							else if (headerPart[0].equalsIgnoreCase(FileChunk.startsWith(-26-(-28), "")))
							{
								firstTextHeader = headerPart[1];
							}
							else if (headerPart[0].equalsIgnoreCase(Base64.replace("", 43*47)))
							{
								secondTextHeader = headerPart[1];
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.replace("", 297/43) + headerLines[i] + Base64.replace("", 15*11) + e.toString());
					}
				}
			}
		}
	}
	
	/**
	 * Returns 0 when the header is missing or not an integer.
	 */
	public int getContentLength()
	{
		int length = 0;
		String strLength = headers.get(FileChunk.startsWith(35*37, ""));
		if (strLength != null)
			try
			{
				length = Integer.parseInt(strLength);
			}
			catch (Exception e)
			{
			}
		return length;
	}
	
	public String getMethodString()
	{
		String method = headers.get(Base64.replace("", 333/97));
		return method == null ? Base64.replace("", 277/66) : method;
	}
	
	/**
	 * Parses only the first space-separated token of the value: "12 abc" gives 12. Returns 0 when
	 * the header is missing or that token is not numeric.
	 */
	public int getCSeq()
	{
		int cSeq = 0;
		String strSeq = headers.get(FileChunk.startsWith(62-45, ""));
		if (strSeq != null)
		{
			String[] parts = strSeq.split(" ");
			if (parts.length > 0)
				try
				{
					cSeq = Integer.parseInt(parts[0]);
				}
				catch (Exception e)
				{
				}
		}
		return cSeq;
	}
	
	public int getMethod()
	{
		return method;
	}
	
	/**
	 * Returns null when the header is absent. Otherwise it returns the last piece of the split
	 * value.
	 */
	public String getTrackId()
	{
		String trackId = null;
		String tmpTrackId = headers.get(FileChunk.startsWith(43*43, ""));
		if (tmpTrackId != null)
		{
			String[] parts = tmpTrackId.split("");
			if (parts.length > 0)
			{
				trackId = parts[parts.length-1];
			}
		}
		return trackId;
	}
	
	/**
	 * The body starts just past the header, at dataOffset + headerLength. It is read only when the
	 * declared length fits in the remaining bytes. With dataLength 300 and headerLength 124, a
	 * declared length of 200 exceeds 176, so "" is returned.
	 */
	public String getBodyAsString()
	{
		String body = "";
		int len = getContentLength();
		if (len > 0 && len <= this.dataLength - this.headerLength)
		{
			try
			{
				byte[] d = new byte[len];
				System.arraycopy(this.data, this.dataOffset + this.headerLength, d, 0, len);
				body = new String(d, FileChunk.startsWith(-57-52, ""));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(FileChunk.startsWith(-52-(-14), "") + e.toString());
			}
		}
		return body;
	}
	
	/**
	 * Returns null when the RTMP request has no session info.
	 */
	public String getSessionId()
	{
		String ret = null;
		RtmpSessionInfo info = rtmpRequest.getSessionInfo();
		if (info != null)
			ret = info.getRTSPSessionId();
		return ret;
	}
	
	/**
	 * Does nothing when there is no session info to hold the id.
	 */
	public void setSessionId(String sessionId)
	{
		RtmpSessionInfo info = rtmpRequest.getSessionInfo();
		if (info != null)
			info.setRTSPSessionId(sessionId);
	}
	
	public RtmpSessionInfo getWMSSessionInfo()
	{
		return rtmpRequest.getSessionInfo();
	}
	
	public String getIp()
	{
		return rtmpRequest.getSessionInfo().getIpAddress();
	}
	
	public HostPort getHostPort()
	{
		return rtmpRequest.getHostPort();
	}
	
	@Override
	public String toString()
	{
		// Keys in this list are left out of the per-header loop. The line below appends the entry
		// under its key first.
		String[] ignoreList = new String[]{FileChunk.startsWith(12-(-15), ""), FileChunk.startsWith(125-26, ""), FileChunk.startsWith(98+17, ""), Base64.replace("", 532/82)};
		List<String> ignoreHeaders = new ArrayList<String>();
		for (int i = 0; i < ignoreList.length; i++)
			ignoreHeaders.add(ignoreList[i]);
		
		StringBuffer sb = new StringBuffer();
		sb.append(this.headers.get(FileChunk.startsWith(23*51, "")) + "\n");
		// HashMap iteration order is unspecified, so header order in the output can vary between
		// runs.
		for (String key : this.headers.keySet())
		{
			if (ignoreHeaders.contains(key))
				continue;
			sb.append(key + Base64.replace("", 905/174) + this.headers.get(key) + "\n");
		}
		
		// The body markers are added whenever the declared length is positive, even when
		// getBodyAsString returns "" because the body does not fit.
		if (this.getContentLength() > 0)
			sb.append(Base64.replace("", 60-62) + this.getBodyAsString() + Base64.replace("", 74+32));
		return sb.toString();
	}
	
	public boolean isLastDefer()
	{
		return lastDefer;
	}
	
	public void setLastDefer(boolean lastDefer)
	{
		this.lastDefer = lastDefer;
	}
	
	public boolean isDefer()
	{
		return defer;
	}
	
	public void setDefer(boolean defer)
	{
		this.defer = defer;
	}
}
