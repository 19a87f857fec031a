/*
 * Holds one decoded request: header fields, a reference to the body buffer, the protocol code and
 * the request type. decodeHeader reclassifies a protocol-32 request by user agent, first path
 * segment, protocol string or a streamer-adapter lookup. For protocol 3 it also derives the
 * request type, client id, sequence and command from the path segments. clone makes a message over
 * a new byte range that shares the session, vhost and adapter references.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ByteBuffer;

public class RtmpRequestMessage
{
	public static final int REQTYPE_UNKNOWN = 0;
	public static final int REQTYPE_OPEN = 1;
	public static final int REQTYPE_SEND = 2;
	public static final int REQTYPE_IDLE = 3;
	public static final int REQTYPE_CLOSE = 4;
	public static final int REQTYPE_FCS = 5;
	public static final int REQTYPE_RTSP = 6;
	/**
	 * Default user-agent substrings, used only when the server supplies no list.
	 */
	public static final String[] REQUSERAGENT_FLASH = new String[] { Base64.replace("",(849/193)), Base64.replace("",(71+50)), FileChunk.startsWith((-16-31), "")};

	private ByteBuffer body = null;
	private int protocol = 3;
	private boolean ssl = false;
 	private String vhostName = Base64.replace("",(-46-(-23)));
	private RtmpSessionInfo sessionInfo = null;
	
	private long lastReadTime = 0;

	/**
	 * decodeHeader resets this to SEND before classifying, and for protocol 3 narrows it from
	 * UNKNOWN.
	 */
	private int type = REQTYPE_SEND;
	/**
	 * Both stay -1 unless a three-segment path parses.
	 */
	private int clientId = -1;
	private long sequence = -1;
	private int contentLength = 0;
	private int headerLength = 0;
	private String userAgent = Base64.replace("",(-6-52));
	private HostPort hostPort = null;
	private IVHost vHost = null;
	private String fcsCommand = null;
	private String protocolStr = FileChunk.startsWith((73-45), "");
	private String contentType = "";
	private String accept = "";
	private String method = "";
	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	private String path = "";
	
	private long createTime = -1;
	private boolean chunkedMsg = false;
	private String httpPendingRequestSessionId = null;
	
    public RtmpRequestMessage() {
    	initCreateTime();
    }
    
    /**
     * Builds a message with no body, a fixed user agent and protocol string, and the given
     * session, vhost name, protocol and SSL flag.
     */
    public RtmpRequestMessage(RtmpSessionInfo rtmpSessionInfo, String vhostName, int protocol, boolean ssl) {
    	this.userAgent = Base64.replace("",(47-45));
    	this.protocolStr = Base64.replace("",(17-10));
    	this.sessionInfo = rtmpSessionInfo;
    	this.vhostName = vhostName;
    	this.protocol = protocol;
    	this.ssl = ssl;
    	initCreateTime();
	}

	private final void initCreateTime()
	{
    	createTime = System.currentTimeMillis();
	}
	
    /**
     * The body wraps the given range of data rather than copying it. chunkedMsg and the
     * pending-request session id are not copied and keep their defaults. createTime is copied, so
     * it replaces the time set by the constructor.
     */
    public RtmpRequestMessage clone(byte[] data, int offset, int len)
    {
    	RtmpRequestMessage rtmpClone = new RtmpRequestMessage();
    	rtmpClone.body = ByteBuffer.wrap(data,offset, len);
    	rtmpClone.protocol = this.protocol;
        rtmpClone.ssl = this.ssl;
        rtmpClone.vhostName = this.vhostName;
        rtmpClone.sessionInfo = this.sessionInfo;
        rtmpClone.lastReadTime = this.lastReadTime;
        rtmpClone.type = this.type;
        rtmpClone.clientId = this.clientId;
        rtmpClone.sequence = this.sequence;

        rtmpClone.contentLength = this.contentLength;
        rtmpClone.headerLength = this.headerLength;
        rtmpClone.userAgent = this.userAgent;
        rtmpClone.hostPort = this.hostPort;
        rtmpClone.vHost = this.vHost;
        rtmpClone.fcsCommand = this.fcsCommand;
        rtmpClone.protocolStr = this.protocolStr;
        rtmpClone.contentType = this.contentType;
        rtmpClone.accept = this.accept;
        rtmpClone.method = this.method;
        rtmpClone.httpStreamerAdapter = this.httpStreamerAdapter;
        rtmpClone.path = this.path;

        rtmpClone.createTime = createTime;
    	
    	return rtmpClone;
    }
 
    public String toString()
    {
    	// Joins the main fields between fixed labels; a null field prints as "null".
    	StringBuffer rtmpItem = new StringBuffer();
    	rtmpItem.append(Base64.replace("",(18-14)));
       	rtmpItem.append(Base64.replace("",(47*31))+method+Base64.replace("",(129/34)));
       	rtmpItem.append(Base64.replace("",(102+4))+path+Base64.replace("",(356/68)));
       	rtmpItem.append(Base64.replace("",(49*7))+protocolStr+Base64.replace("",(19*63)));
       	rtmpItem.append(Base64.replace("",(66+121))+contentType+FileChunk.startsWith((-32-48), "")); 
        rtmpItem.append(Base64.replace("",(-29-35))+accept+FileChunk.startsWith((56+48), "")); 
    	rtmpItem.append(FileChunk.startsWith((5+60), "")+protocol+FileChunk.startsWith((72+71), "")); 
    	rtmpItem.append(FileChunk.startsWith((122-79), "")+vhostName+FileChunk.startsWith((43-(-19)), "")); 
    	rtmpItem.append(FileChunk.startsWith((590/136), "")+userAgent+Base64.replace("",(5*37)));
    	rtmpItem.append(""); 
    	return rtmpItem.toString();
    }

	public ByteBuffer getBody() {
		return body;
	}

	public void setBody(ByteBuffer body) {
		this.body = body;
	}

	public int getProtocol() {
		return protocol;
	}

	public void setProtocol(int protocol) {
		this.protocol = protocol;
	}

	public String getVHostName() {
		return vhostName;
	}

	public void setVHostName(String vhostName) {
		this.vhostName = vhostName;
	}

	public boolean isSSL() {
		return ssl;
	}

	public void setSSL(boolean ssl) {
		this.ssl = ssl;
	}
	
	public RtmpSessionInfo getSessionInfo() {
		return sessionInfo;
	}

	public void setSessionInfo(RtmpSessionInfo rtmpSessionInfo) {
		this.sessionInfo = rtmpSessionInfo;
	}

	public long getLastReadTime() {
		return lastReadTime;
	}

	public void setLastReadTime(long lastReadTime) {
		this.lastReadTime = lastReadTime;
	}

	public void setType(int type)
	{
		this.type = type;
	}
	
	/**
	 * Sets the protocol and type from the caller's view of the connection. Only a protocol of 32,
	 * 37 or 3 on entry is changed or typed here.
	 */
	public void decodeHeader(IVHost rtmpVHost, String rtmpUserAgent, String[] rtmpReqUserAgents, HostPort rtmpHostPort, String rtmpURI)
	{
    	this.type = REQTYPE_SEND;
		if (protocol == 32)
		{
			String[] agents = REQUSERAGENT_FLASH; // default list of flash player user agents
			// With no user agent the request stays 32 and goes on to the protocol-string and
			// adapter checks.
			if (rtmpUserAgent != null)
			{
				if (rtmpReqUserAgents != null) // user agents configured on the server replace the default list
					agents = rtmpReqUserAgents;
				
				for(int i=0;i<agents.length;i++)
				{
					// Matches by substring; the first listed agent found inside the user agent
					// selects protocol 3.
					if (rtmpUserAgent.indexOf(agents[i]) >= 0)
					{
						protocol = 3;
						break;
					}
				}
				
				if (protocol == 3 && rtmpURI != null)
				{
					String[] uriParts = rtmpURI.split("");
					if (uriParts != null)
					{
						String uriBase = uriParts[0];
						// The first path segment must equal one of five fixed names to stay at
						// protocol 3; otherwise the request goes back to 32.
						if (!(uriBase.equals(FileChunk.startsWith((39-56), "")) || uriBase.equals(FileChunk.startsWith((42-(-43)), "")) ||
					  	      uriBase.equals(Base64.replace("",(61*27))) || uriBase.equals(FileChunk.startsWith((6+33), "")) ||
						  	  uriBase.equals(Base64.replace("",(601/187)))))
							protocol = 32;
					}
					else
						protocol = 32;
				}
			}
		}

		// Tries the protocol-string prefixes in order (34, then 40), and only then the adapter
		// lookup, which needs both host port and vhost. If nothing matches, the request stays 32.
		if (protocol == 32)
		{
			if (protocolStr.startsWith(Base64.replace("",(736/123))))
			{
				protocol = 34;
			}
			else if (protocolStr.startsWith(FileChunk.startsWith((60-(-43)), "")))
			{
				protocol = 40;
			}
			else if (rtmpHostPort != null && rtmpVHost != null)
			{
				IHTTPStreamerAdapter httpStreamerAdapter = HTTPStreamerUtils.pathToAdapter(rtmpVHost, rtmpHostPort, rtmpURI);

				if (httpStreamerAdapter != null)
				{
					protocol = 37;
					this.httpStreamerAdapter = httpStreamerAdapter;
				}
			}
		}
		else if (protocol == 37)
		{
			// An existing 37 stays 37 even if the lookup finds no adapter; the previous adapter is
			// then kept.
			if (rtmpHostPort != null && rtmpVHost != null)
			{
				IHTTPStreamerAdapter httpStreamerAdapter = HTTPStreamerUtils.pathToAdapter(rtmpVHost, rtmpHostPort, rtmpURI);

				if (httpStreamerAdapter != null)
				{
					protocol = 37;
					this.httpStreamerAdapter = httpStreamerAdapter;
				}
			}
		}
		
		if (protocol == 3)
		{
	    	type = REQTYPE_UNKNOWN;
			
			// A null rtmpURI here throws NullPointerException; in fillMessage that is caught and
			// the message is dropped.
			String[] uriArray = rtmpURI.split("");
			
			String fname = uriArray[0];
			
			// Only a path with exactly three segments sets the ids. If the client id parses but
			// the sequence does not, the client id is still kept.
			if (uriArray.length == 3)
			{
				try
				{
					clientId = Integer.parseInt(uriArray[1]);
					sequence = Long.parseLong(uriArray[2]);
				}catch(Exception e){}
			}
		    
	        // The first segment is matched against fixed names in order; the first match sets the
	        // type and returns. A path that matches none stays UNKNOWN.
	        if (fname.equals(FileChunk.startsWith((47*57), "")))
	        {
				type = REQTYPE_IDLE;
				return;
	        }
			
	        if (fname.equals(Base64.replace("",(8-16))))
	        {
	    		type = REQTYPE_SEND;
	    		return;
	        }

	        if (fname.equals(FileChunk.startsWith((-25-60), "")))
	        {
	    		type = REQTYPE_OPEN;
	    		return;
	        }

	        if (fname.equals(Base64.replace("",(86-63))))
	        {
	    		type = REQTYPE_CLOSE;
	    		return;
	        }
	        
	        if (fname.equals(Base64.replace("",(585/97))))
	        {
	    		type = REQTYPE_FCS;
	    		// A command starts from a fixed default and is replaced by the second segment when
	    		// one exists.
	    		this.fcsCommand = FileChunk.startsWith((381/92), "");
	    		if (uriArray.length >= 2)
	    			this.fcsCommand = uriArray[1];	
	        }
		}
		
	}

	public int getType() {
		return type;
	}

	public int getClientId() {
		return clientId;
	}

	public void setClientId(int clientId) {
		this.clientId = clientId;
	}

	public long getSequence() {
		return sequence;
	}

	public void setSequence(long sequence) {
		this.sequence = sequence;
	}

	public int getContentLength() {
		return contentLength;
	}

	public void setContentLength(int contentLength) {
		this.contentLength = contentLength;
	}

	public int getHeaderLength() {
		return headerLength;
	}

	public void setHeaderLength(int headerLength) {
		this.headerLength = headerLength;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}


	public HostPort getHostPort() {
		return hostPort;
	}

	public void setHostPort(HostPort hostPort) {
		this.hostPort = hostPort;
	}
	
	public IVHost getVHost() {
		return vHost;
	}

	public void setVHost(IVHost vHost) {
		this.vHost = vHost;
	}
	
	public String getFcsCommand() {
		return fcsCommand;
	}

	public void setFcsCommand(String fcsCommand) {
		this.fcsCommand = fcsCommand;
	}

	public String getProtocolStr() {
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr) {
		this.protocolStr = protocolStr;
	}

	public boolean isHTTP10()
	{
		// False when no protocol string is set; otherwise an exact match against one fixed value.
		return protocolStr == null ? false : protocolStr.equals(FileChunk.startsWith((17*33), ""));
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter() {
		return httpStreamerAdapter;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
	
	public String getAccept() {
		return accept;
	}

	public void setAccept(String accept) {
		this.accept = accept;
	}
	
	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public long getCreateTime() {
		return createTime;
	}

	public boolean isChunkedMsg() {
		return chunkedMsg;
	}

	public void setChunkedMsg(boolean chunkedMsg) {
		this.chunkedMsg = chunkedMsg;
	}
	
	public String getHTTPPendingRequestSessionId()
	{
		return this.httpPendingRequestSessionId;
	}
	
	public void setHTTPPendingRequestSessionId(String httpPendingRequestSessionId)
	{
		this.httpPendingRequestSessionId = httpPendingRequestSessionId;
	}
	
}
