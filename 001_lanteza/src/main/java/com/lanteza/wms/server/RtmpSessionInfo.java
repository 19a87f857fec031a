/*
 * Holds the state of one connection. It is stored as a session attribute, where
 * RtmpResponseEncoder reads the protocol number from it. The framing of the current request is
 * tracked in the header length, content length and gotHeader flag. resetHeader clears these
 * between requests, while chunked-message state lasts until it is marked done. It also holds a
 * FIFO message queue, a list of leftovers, at most one pending request behind a lock, the HTTP
 * streamer sessions and RTP handlers per interleave channel. The remaining fields are plain
 * connection properties set as the connection is identified.
 */
package com.lanteza.wms.server;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the server knows of one connection: protocol, the current request's header, queued messages, leftovers and handlers.
 */
public class RtmpSessionInfo
{
	private boolean ssl = false;
	private String ipAddress = null;
	private String localIpAddress = null;
	/**
	 * Stays 0 until setProtocol; RtmpResponseEncoder gives protocol 3 responses a default
	 * Content-Type.
	 */
	private int protocol = 0;
	private int clientId = -1;
	private int headerLength = 0;
	private int contentLength = 0;
	private String path = "";
	private String userAgent = null;
	private String protocolStr = null;
	private String contentType = "";
	private String accept = "";
	private String method = "";
	private IServer server = null;
	private HostPort hostPort = null;
	private IVHost vhost = null;
	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	/**
	 * Non-null exactly while a chunked message is in progress; inChunkedMessage tests this.
	 */
	private RtmpChunkedInfo chunkedInfo = null;
	private boolean open = false;
	private boolean closed = false;
	private boolean idleRunning = false;
	private boolean closeOnIdle = false;
	private boolean didNotifySessionOpen = false;
	private String rtspSessionId = null;
	private String rtspTunnelingSessionId = null;
	private int rtspRequestTimeout = 12000;
	private long lastBytesToWriteBytes = -1;
	private long lastBytesToWriteTimecode = -1;
	private boolean gotHeader = false;
	/**
	 * Set when the chunked message is complete; resetHeader then drops chunkedInfo and clears this
	 * flag.
	 */
	private boolean chunkedMsgDone = false;
	/**
	 * A plain int with no locking; increments and decrements must be kept paired by callers, since
	 * nothing stops it going negative.
	 */
	private int inHandler = 0;
	/**
	 * FIFO: addMessageQueue appends at the tail and getFirstMessageQueue removes from the head.
	 */
	private LinkedList<Object> messageQueue = new LinkedList<Object>();
	private List<RtmpLeftover> leftovers = new ArrayList<RtmpLeftover>();
	/**
	 * Holds at most one request; setPendingRequest replaces any request not yet taken.
	 */
	private RtmpRequestMessage pendingRequest = null;
	private List<IHTTPStreamerSession> httpSessions = new ArrayList<IHTTPStreamerSession>();
	/**
	 * Keyed by channel number; every access goes through synchronized methods of this object.
	 */
	private Map<Integer, IRTPMessageHandler> rtpInterleaveHandlers = new HashMap<Integer, IRTPMessageHandler>();

	public RtmpSessionInfo(boolean ssl, String protocolStr)
	{
		this.ssl = ssl;
		this.protocolStr = protocolStr;
	}

	/**
	 * Header length plus content length: the bytes a request needs.
	 */
	public int getReqSize()
	{
		// A 200-byte header with a 1000-byte body gives 1200; the value is meaningful only after
		// both setHeaderLength and setContentLength.
		return headerLength + contentLength;
	}

	public boolean gotHeader()
	{
		return gotHeader;
	}

	public void setHeaderLength(int headerLength)
	{
		this.headerLength = headerLength;
		// Recording the header length is what marks the header as read; the content length is set
		// separately.
		gotHeader = true;
	}

	/**
	 * Ready for the next request's header; a chunked message that is done ends here.
	 */
	public void resetHeader()
	{
		gotHeader = false;
		headerLength = 0;
		contentLength = 0;
		// Chunked state survives resets until setChunkedMsgDone(true), so one chunked message can
		// span several header resets.
		if (chunkedMsgDone)
		{
			chunkedInfo = null;
			chunkedMsgDone = false;
		}
	}

	public boolean inChunkedMessage()
	{
		return chunkedInfo != null;
	}

	public void setChunkedMsgDone(boolean chunkedMsgDone)
	{
		this.chunkedMsgDone = chunkedMsgDone;
	}

	public int getInHandler()
	{
		return inHandler;
	}

	public void incInHandler()
	{
		inHandler++;
	}

	public void decInHandler()
	{
		inHandler--;
	}

	public void addMessageQueue(Object message)
	{
		messageQueue.add(message);
	}

	public boolean isMessageQueueEmpty()
	{
		return messageQueue.isEmpty();
	}

	public Object getFirstMessageQueue()
	{
		// Returns null when the queue is empty instead of throwing, so a queued null cannot be
		// told apart from an empty queue.
		return messageQueue.isEmpty() ? null : messageQueue.removeFirst();
	}

	public void addLeftover(RtmpLeftover leftover)
	{
		leftovers.add(leftover);
	}

	public boolean isLeftover()
	{
		return leftovers.size() > 0;
	}

	public List<RtmpLeftover> getLeftovers()
	{
		// Returns the live list, so changes made by the caller affect this session's leftovers.
		return leftovers;
	}

	public void clearLeftover()
	{
		leftovers.clear();
	}

	public synchronized void setPendingRequest(RtmpRequestMessage pendingRequest)
	{
		this.pendingRequest = pendingRequest;
	}

	public synchronized boolean isPendingRequest()
	{
		return pendingRequest != null;
	}

	public synchronized RtmpRequestMessage getAndClearPendingRequest()
	{
		// The lock makes take-and-clear one step, so two callers cannot both receive the same
		// request; null when none is pending.
		RtmpRequestMessage request = pendingRequest;
		pendingRequest = null;
		return request;
	}

	public void addHTTPSession(IHTTPStreamerSession httpSession)
	{
		synchronized (httpSessions)
		{
			// Duplicates, by equals, are not added twice.
			if (!httpSessions.contains(httpSession))
				httpSessions.add(httpSession);
		}
	}

	public Set<IHTTPStreamerSession> getHTTPSession()
	{
		synchronized (httpSessions)
		{
			// The copy is taken under the list's lock, so callers can iterate it while others add
			// sessions; the set keeps no order.
			return new HashSet<IHTTPStreamerSession>(httpSessions);
		}
	}

	public synchronized void addRTPInterleaveHandler(int channel, IRTPMessageHandler handler)
	{
		// Boxed keys are compared by value, so any Integer with the same channel number finds this
		// handler again.
		rtpInterleaveHandlers.put(new Integer(channel), handler);
	}

	public synchronized IRTPMessageHandler getRTPInterleaveHandler(int channel)
	{
		// Null when no handler is registered for the channel.
		return rtpInterleaveHandlers.get(new Integer(channel));
	}

	public synchronized void clearRTPInterleaveHandler()
	{
		rtpInterleaveHandlers.clear();
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public void setLocalIpAddress(String localIpAddress)
	{
		this.localIpAddress = localIpAddress;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public int getHeaderLength()
	{
		return headerLength;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public String getAccept()
	{
		return accept;
	}

	public void setAccept(String accept)
	{
		this.accept = accept;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public IServer getServer()
	{
		return server;
	}

	public void setServer(IServer server)
	{
		this.server = server;
	}

	public HostPort getHostPort()
	{
		return hostPort;
	}

	public void setHostPort(HostPort hostPort)
	{
		this.hostPort = hostPort;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	public RtmpChunkedInfo getChunkedInfo()
	{
		return chunkedInfo;
	}

	public void setChunkedInfo(RtmpChunkedInfo chunkedInfo)
	{
		this.chunkedInfo = chunkedInfo;
	}

	public boolean isOpen()
	{
		return open;
	}

	public void setOpen(boolean open)
	{
		this.open = open;
	}

	public boolean isClosed()
	{
		return closed;
	}

	public void setClosed(boolean closed)
	{
		this.closed = closed;
	}

	public boolean isIdleRunning()
	{
		return idleRunning;
	}

	public void setIdleRunning(boolean idleRunning)
	{
		this.idleRunning = idleRunning;
	}

	public boolean isCloseOnIdle()
	{
		return closeOnIdle;
	}

	public void setCloseOnIdle(boolean closeOnIdle)
	{
		this.closeOnIdle = closeOnIdle;
	}

	public boolean isDidNotifySessionOpen()
	{
		return didNotifySessionOpen;
	}

	public void setDidNotifySessionOpen(boolean didNotifySessionOpen)
	{
		this.didNotifySessionOpen = didNotifySessionOpen;
	}

	public String getRTSPSessionId()
	{
		return rtspSessionId;
	}

	public void setRTSPSessionId(String rtspSessionId)
	{
		this.rtspSessionId = rtspSessionId;
	}

	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

	public int getRTSPRequestTimeout()
	{
		return rtspRequestTimeout;
	}

	public void setRTSPRequestTimeout(int rtspRequestTimeout)
	{
		this.rtspRequestTimeout = rtspRequestTimeout;
	}

	public long getLastBytesToWriteBytes()
	{
		return lastBytesToWriteBytes;
	}

	public void setLastBytesToWriteBytes(long lastBytesToWriteBytes)
	{
		this.lastBytesToWriteBytes = lastBytesToWriteBytes;
	}

	public long getLastBytesToWriteTimecode()
	{
		return lastBytesToWriteTimecode;
	}

	public void setLastBytesToWriteTimecode(long lastBytesToWriteTimecode)
	{
		this.lastBytesToWriteTimecode = lastBytesToWriteTimecode;
	}
}
