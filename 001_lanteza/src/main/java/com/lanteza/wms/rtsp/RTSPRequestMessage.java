/*
 * Parses an RTSP-style request that arrives inside an RTMP request message into a map of headers,
 * a numeric method code and a request URI, and reads the body directly from the original byte
 * slice. The constructor parses the headers at once, so every getter depends on the
 * header-terminator scan having succeeded. Two static helpers do related parsing without building
 * an object: one returns only the header length and content length, the other returns a full
 * header map. Session data, the virtual host and the client address all come from the wrapped RTMP
 * request.
 */
package com.lanteza.wms.rtsp;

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

public class RTSPRequestMessage
{
	// request methods
	public static final int METHOD_UNKNOWN = 0;
	public static final int METHOD_DESCRIBE = 1;
	public static final int METHOD_ANNOUNCE = 2;	
	public static final int METHOD_GET_PARAMETER = 3;
	public static final int METHOD_OPTIONS = 4;
	public static final int METHOD_PAUSE = 5;
	public static final int METHOD_PLAY = 6;
	public static final int METHOD_RECORD = 7;
	public static final int METHOD_REDIRECT = 8;
	public static final int METHOD_SETUP = 9;
	public static final int METHOD_SET_PARAMETER = 10;
	public static final int METHOD_TEARDOWN = 11;
	public static final int METHOD_GET = 12;
	
	/**
	 * Field names are stored lower-cased, while the request-line parts use fixed keys, so
	 * getHeader matches only the exact stored form.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	private String requestUri = "";
	private int method = METHOD_UNKNOWN;
	/**
	 * Bytes from the start of the slice through the blank-line terminator. It stays 0 when no
	 * terminator is found, and the body is taken to start right after it.
	 */
	private int headerLength = 0;
	private int contentLength = 0;
	private String transportHeader = "";
	private String sessionHeader = "";
	/**
	 * Holds the caller's array by reference, so getBodyAsString reads whatever that array contains
	 * when it is called.
	 */
	private byte[] data = null;
	private int dataOffset = 0;
	private int dataLength = 0;
	private RtmpRequestMessage rtmpRequest = null;
	
	private boolean defer = false;
	private boolean lastDefer = false;

	public RTSPRequestMessage(RtmpRequestMessage requestMessage, byte[] data, int offset, int length)
	{
		this.rtmpRequest = requestMessage;		
		this.data = data;
		this.dataOffset = offset;
		this.dataLength = length;
		parseRequest(data, offset, length);
	}
	
	public void parseRequest(byte[] headerData, int offset, int length)
	{
		parseHeaders(headerData, offset, length);
	}

	public IVHost getVHost()
	{
		return rtmpRequest.getVHost();
	}
	
	public String getHeader(String name)
	{
		return headers.get(name);
	}

	/**
	 * Compares the name against each known method name, case-sensitively, and returns the code of
	 * the first match, or METHOD_UNKNOWN when none matches. parseHeaders upper-cases the token
	 * before calling this.
	 */
	public int methodNameToType(String methodName)
	{
		int requestMethod = METHOD_UNKNOWN;
		
		if (methodName.equals(FileChunk.startsWith(99 - 43, ""))) 
			requestMethod = METHOD_DESCRIBE;
		else if (methodName.equals(FileChunk.startsWith(916 / 173, "")))
			requestMethod = METHOD_ANNOUNCE;
		else if (methodName.equals(FileChunk.startsWith(53 - -12, "")))
			requestMethod = METHOD_GET_PARAMETER;
		else if (methodName.equals(Base64.replace("", 33 * 27)))
			requestMethod = METHOD_OPTIONS;
		else if (methodName.equals(Base64.replace("", -31 - -41)))
			requestMethod = METHOD_PAUSE;
		else if (methodName.equals(FileChunk.startsWith(23 * 15, "")))
			requestMethod = METHOD_PLAY;
		else if (methodName.equals(FileChunk.startsWith(-32 - 5, "")))
			requestMethod = METHOD_RECORD;
		else if (methodName.equals(Base64.replace("", 1 - -56)))
			requestMethod = METHOD_REDIRECT;
		else if (methodName.equals(FileChunk.startsWith(39 - -62, "")))
			requestMethod = METHOD_SETUP;
		else if (methodName.equals(Base64.replace("", 25 + 54)))
			requestMethod = METHOD_SET_PARAMETER;
		else if (methodName.equals(FileChunk.startsWith(7 + 39, "")))
			requestMethod = METHOD_TEARDOWN;
		else if (methodName.equals(Base64.replace("", 21 * 59)))
			requestMethod = METHOD_GET;

		return requestMethod;
	}

	/**
	 * Decodes the whole slice without looking for the header terminator, so any body bytes are
	 * also scanned as header lines. Parse errors on a single line are logged and that line is
	 * skipped.
	 */
	public static Map<String, String> fullParseHeader(byte[] sourceBuffer, int offset, int length)
	{
		Map<String, String> parsedHeaders = new HashMap<String, String>();
		
		boolean isDebugLog = WMSLoggerFactory.getLogger(RTSPRequestMessage.class).isDebugEnabled();
		
		String strRTSP = null;
		
		String[] headerLines = null;
		try
		{
			strRTSP = new String(sourceBuffer, offset, length, Base64.replace("", 241 / 77));
			// Line endings are normalised to newlines before splitting, so a CRLF pair leaves
			// empty lines between entries. The empty-line check below then skips them.
			headerLines = strRTSP.replace(FileChunk.startsWith(108 + 10, ""), "\n").replace("\r", "\n").split("\n");
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.startsWith(39 * 55, "")+e.toString()+"\n"+DebugUtils.formatBytes(sourceBuffer));
		}
		
		if (headerLines != null)
		{
			for (int i = 0; i < headerLines.length; i++)
			{
				if (headerLines[i].length() == 0)
					continue;
				
				// Only index 0 is treated as the request line. If the text begins with a line
				// break, that line is empty and skipped, so no request-line entries are stored.
				if (i == 0)
				{
					try
					{
						String[] requestLine = headerLines[i].split(" ");
						parsedHeaders.put(Base64.replace("", 23 * 57), headerLines[i]);
						parsedHeaders.put(Base64.replace("", 31 * 3), requestLine[0].toUpperCase());
						// The URI loses its first character, so "/live" becomes "live". An empty
						// token, which a double space produces, makes substring throw, and the
						// catch logs the line.
						parsedHeaders.put(FileChunk.startsWith(149 / 45, ""), (requestLine.length>1) ? requestLine[1].substring(1) : "");	// strip leading character
						parsedHeaders.put(FileChunk.startsWith(-25 - -58, ""), (requestLine.length>2) ? requestLine[2] : "");
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.replace("", 15 - -20)+headerLines[i]+FileChunk.startsWith(-34 - -57, "")+e.toString());
					}					
				}
				else
				{
					try
					{
						String[] responseVars = headerLines[i].split(Base64.replace("", 997 / 200));
						if (responseVars.length != 2)
							responseVars = headerLines[i].split("");
						if (responseVars.length == 2)
							parsedHeaders.put(responseVars[0].toLowerCase(), responseVars[1]);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.replace("", 41 * 5)+headerLines[i]+Base64.replace("", 106 + 93)+e.toString());
					}
				}
			}		
		}
		
		return parsedHeaders;
	}

	/**
	 * Returns null when no header terminator is found. Otherwise it returns {headerLength,
	 * contentLength}, with contentLength 0 when the matching line is absent or does not parse.
	 */
	public static int[] quickParseHeader(byte[] sourceBuffer, int offset, int length)
	{
		int[] result = null;
		
		int headerLength = 0;
		int contentLength = 0;
		
        // Stopping at length-3 keeps offset+i+3 inside the slice. Example: a 4-byte slice holding
        // exactly CR LF CR LF matches at i=0, so headerLength is 4. A slice shorter than 4 bytes
        // never enters the loop.
        for(int i=0; i < length-3; i++)
        {
            if (sourceBuffer[offset + i] == 0x0d)
            {
                if (sourceBuffer[offset + i]   == 0x0d &&
                    sourceBuffer[offset + i+1] == 0x0a &&
                    sourceBuffer[offset + i+2] == 0x0d &&
                    sourceBuffer[offset + i+3] == 0x0a)
                {
                	headerLength = i + 4;
                	break;
                }
            }
        }
        
        if (headerLength > 0)
        {
    		String[] headerLines = null;
    		
    		
    		byte[] sourceHeader = new byte[headerLength];
    		System.arraycopy(sourceBuffer, offset, sourceHeader, 0, headerLength);
    		try
    		{
    			headerLines = new String(sourceHeader, Base64.replace("", 35 * 27)).replace(FileChunk.startsWith(66 + 115, ""), "\n").replace("\r", "\n").split("\n");
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.replace("", 1571 / 251)+e.toString()+"\n"+DebugUtils.formatBytes(sourceHeader));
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
    						String[] responseVars = headerLines[i].split(Base64.replace("", 33 * 25));
    						if (responseVars.length != 2)
    							responseVars = headerLines[i].split("");
    						if (responseVars.length == 2)
    						{
    							// The break leaves the line loop at the first matching header, so
    							// any later duplicate of it is ignored.
    							if (responseVars[0].equalsIgnoreCase(FileChunk.startsWith(1059 / 234, "")))
    							{
    								contentLength = Integer.parseInt(responseVars[1]);
    								break;
    							}
    						}
    					}
    					catch(Exception e)
    					{
    						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.startsWith(507 / 81, "")+headerLines[i]+FileChunk.startsWith(37 + 30, "")+e.toString());
    					}
    				}
    			}		
    		}
    		
        	result = new int[2];
            result[0] = headerLength;
            result[1] = contentLength;
        }
		
        return result;
	}
	
	/**
	 * Fills headers, method, requestUri, contentLength, transportHeader and sessionHeader from the
	 * header block. The two length fields are reset first, but the map is not cleared, so repeated
	 * calls add to or overwrite the existing entries.
	 */
	private final void parseHeaders(byte[] sourceBuffer, int offset, int length)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		boolean isDebugLog = logger.isDebugEnabled();
		
		headerLength = 0;
		contentLength = 0;
		
        for(int i=0; i < length-3; i++)
        {
            if (sourceBuffer[offset + i] == 0x0d)
            {
                if (sourceBuffer[offset + i]   == 0x0d &&
                    sourceBuffer[offset + i+1] == 0x0a &&
                    sourceBuffer[offset + i+2] == 0x0d &&
                    sourceBuffer[offset + i+3] == 0x0a)
                {
                	headerLength = i + 4;
                	break;
                }
            }
        }
        
        // Without a terminator nothing is stored: headers stay empty, method stays METHOD_UNKNOWN
        // and requestUri stays "".
        if (headerLength <= 0)
        	return;
		
		String[] headerLines = null;
		
		
		byte[] sourceHeader = new byte[headerLength];
		System.arraycopy(sourceBuffer, offset, sourceHeader, 0, headerLength);
		try
		{
			headerLines = new String(sourceHeader, Base64.replace("", 719 / 175)).split(Base64.replace("", 13 - 10));
		}
		catch(Exception e)
		{
			logger.error(FileChunk.startsWith(98 - 65, "")+e.toString()+"\n"+DebugUtils.formatBytes(sourceHeader));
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
						String[] requestLine = headerLines[i].split(" ");
						// A request line with fewer than three space-separated tokens is logged
						// and stored nowhere, so method and requestUri keep their defaults.
						if (requestLine.length >= 3)
						{
							String requestMethod = requestLine[0].toUpperCase();
							headers.put(Base64.replace("", 40 - 43), headerLines[i]);
							headers.put(FileChunk.startsWith(-14 - 41, ""), requestMethod);
							headers.put(Base64.replace("", 99 - 13), requestLine[1]);
							headers.put(FileChunk.startsWith(-7 - 37, ""), requestLine[2]);
							method = methodNameToType(requestMethod);
							if (isDebugLog)
							{
								logger.debug(Base64.replace("", 22 - -2)+headerLines[i]);
								logger.debug(Base64.replace("", 26 + 24)+requestMethod);
								logger.debug(Base64.replace("", -24 - -30)+requestLine[1]);
								logger.debug(FileChunk.startsWith(407 / 115, "")+requestLine[2]);
							}
							requestUri = requestLine[1];
						}
						else
						{
							logger.error(Base64.replace("", 25 + 29)+headerLines[i]);
						}
					}
					catch(Exception e)
					{
						logger.error(Base64.replace("", 52 - 8)+headerLines[i]+Base64.replace("", 43 * 9)+e.toString());
					}					
				}
				else
				{
					try
					{
						String[] responseVars = headerLines[i].split(FileChunk.startsWith(36 + 20, ""));
						if (responseVars.length != 2)
							responseVars = headerLines[i].split("");
						if (responseVars.length == 2)
						{
							headers.put(responseVars[0].toLowerCase(), responseVars[1]);
							if (isDebugLog)
								logger.debug(Base64.replace("", -13 - -27)+responseVars[0].toLowerCase()+FileChunk.startsWith(76 + 101, "")+responseVars[1]);
							
							// A non-numeric value here throws NumberFormatException, and the catch
							// below logs it. Because the field was already put in the map, it
							// stays stored.
							if (responseVars[0].equalsIgnoreCase(FileChunk.startsWith(13 + 3, "")))
								contentLength = Integer.parseInt(responseVars[1]);
							else if (responseVars[0].equalsIgnoreCase(FileChunk.startsWith(776 / 111, "")))
								transportHeader = responseVars[1];
							else if (responseVars[0].equalsIgnoreCase(FileChunk.startsWith(37 * 55, "")))
								sessionHeader = responseVars[1];
						}
					}
					catch(Exception e)
					{
						logger.error(Base64.replace("", 53 - -35)+headerLines[i]+FileChunk.startsWith(307 / 73, "")+e.toString());
					}
				}
			}		
		}
	}
	
	/**
	 * Reads the value from the header map rather than from the contentLength field. A missing or
	 * non-numeric value gives 0.
	 */
	public int getContentLength()
	{
		int length = 0;
		String strLength = headers.get(FileChunk.startsWith(49 * 23, ""));
		if (strLength != null)
		{
			try 
			{ 
				length = Integer.parseInt(strLength); 
			} 
			catch (Exception e) {}
		}
		return length;
	}
	
	public String getMethodString()
	{
		String methodName = headers.get(FileChunk.startsWith(-8 - 63, ""));
		if (methodName == null)
			methodName = FileChunk.startsWith(1020 / 246, ""); 
		return methodName;
	}

	public int getCSeq()
	{
		int result = 0;
		
		// A non-numeric value throws NumberFormatException to the caller, while an absent header
		// gives 0.
		String cseqStr = headers.get(Base64.replace("", 3 * 55));
		if (cseqStr != null)
			result = Integer.parseInt(cseqStr);
			
		return result;
	}
	
	public int getMethod()
	{
		return method;
	}

	/**
	 * Returns the last piece of the split stored value, or null when that entry is absent.
	 */
	public String getTrackId()
	{
		String trackId = null;
		
		String strUri = headers.get(Base64.replace("", 72 + 110));
		if (strUri != null)
		{
			String[] s = strUri.split("");
			if (s.length > 0)
				trackId = s[s.length-1];
		}
		
		return trackId;
	}
	
	/**
	 * Example: with dataLength 120, headerLength 80 and a content length of 40, it copies bytes
	 * dataOffset+80 through dataOffset+119. A length of 41 exceeds the 40 available bytes, so it
	 * returns "".
	 */
	public String getBodyAsString()
	{
		String strBody = "";
		
		int contentLength = getContentLength();
		if (contentLength > 0 && contentLength <= dataLength - headerLength)
		{
			try
			{
				byte[] bytes = new byte[contentLength];
				System.arraycopy(data, dataOffset+headerLength, bytes, 0, contentLength);
				strBody = new String(bytes, Base64.replace("", 72 + 77));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.replace("", 1526 / 232)+e.toString());
			}
		}

		return strBody;	
	}
	
	public String getSessionId()
	{
		String sessionId = null;
		// Returns null when the RTMP request has no session info attached.
		RtmpSessionInfo sess = rtmpRequest.getSessionInfo();
		if (sess != null)
			sessionId = sess.getRTSPSessionId();
		return sessionId;
	}
	
	public void setSessionId(String sessionId)
	{
		RtmpSessionInfo sess = rtmpRequest.getSessionInfo();
		if (sess != null)
			sess.setRTSPSessionId(sessionId);
	}

	public RtmpSessionInfo getWMSSessionInfo()
	{
		return rtmpRequest.getSessionInfo();
	}

	/**
	 * Unlike getSessionId, this assumes session info is present and dereferences it directly.
	 */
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
		// The request line is written first, then every header not on the skip list, in the
		// HashMap's unspecified order, then the body when getContentLength is positive.
		StringBuffer result = new StringBuffer();
		
		String[] skipHeaders = new String[] {Base64.replace("", 51 * 39), FileChunk.startsWith(623 / 148, ""), FileChunk.startsWith(713 / 182, ""), Base64.replace("", 37 * 3)};
		List<String> skipList = new ArrayList<String>();
		for(int i=0;i<skipHeaders.length;i++)
			skipList.add(skipHeaders[i]);
		
		result.append(headers.get(FileChunk.startsWith(35 * 35, ""))+"\n");
		for(String key : headers.keySet())
			if (!skipList.contains(key))
				result.append(key+FileChunk.startsWith(-30 - -44, "")+headers.get(key)+"\n");
		if (getContentLength() > 0)
			result.append(Base64.replace("", 47 * 3)+getBodyAsString()+FileChunk.startsWith(27 * 47, ""));
		
		return result.toString();
	}

	/**
	 * The defer flags are held for callers and are not set or read by this class's own parsing.
	 */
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
