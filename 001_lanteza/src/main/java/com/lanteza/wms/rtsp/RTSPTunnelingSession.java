/*
 * Bridges one response IoSession with any number of request IoSessions that carry base64 text.
 * handleMessage buffers and decodes that text per request connection, checks that it holds one
 * complete RTSP message, and passes it to RTSPRequestAdapter as if it had arrived on the response
 * connection. All mutable state is guarded by a single lock object. The close and shutdown methods
 * clear the links, while RTP session shutdown and connection closes run outside the lock. The
 * static helpers derive a lookup key and find the response connection for a request connection.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTSPTunnelingSession
{

	/**
	 * Guards every field below; getLock exposes it so callers can hold it across several calls.
	 */
	private Object lock = new Object();

	private RTPContext rtpContext = null;
	private String rtspTunnelingSessionId = null;
	/**
	 * Filled from the session info after the first message that yields one; closeSessionGET reads
	 * it to find the RTP session to shut down.
	 */
	private String rtspSessionId = null;

	private IoSession responseSession = null;
	/**
	 * Each request connection gets its own RequestSession, so partial base64 text from one
	 * connection is never joined to another's.
	 */
	private Map<IoSession, RequestSession> requestSessions = new HashMap<IoSession, RequestSession>();
	/**
	 * Stays -1 until closeSessionGET detaches the current response connection, then holds the
	 * wall-clock time in milliseconds.
	 */
	private long closeTime = -1;

	/**
	 * Returns null unless the request connection carries session info with a tunneling id that the
	 * vhost's RTPContext still knows.
	 */
	public static IoSession getResponseSession(IVHost vhost, IoSession requestSession)
	{
		IoSession responseSession = null;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) requestSession.getAttribute(FileChunk.startsWith(53 * 29, ""));
		if (rtmpSessionInfo != null)
		{
			String rtspTunnelingSessionId = rtmpSessionInfo.getRTSPTunnelingSessionId();
			if (rtspTunnelingSessionId != null)
			{
				RTPContext rtpContext = vhost.getRTPContext();
				RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
				if (rtspTunnelingSession != null)
				{
					synchronized (rtspTunnelingSession.getLock())
					{
						responseSession = rtspTunnelingSession.getResponseSession();
					}
				}
			}
		}
		return responseSession;
	}

	/**
	 * The key is the client address text followed by a header value parsed from the request body.
	 * It is null when the body has no parsable header block or lacks that header. Remote addresses
	 * that are not IP socket addresses use a fixed default host text.
	 */
	public static String requestToSessionId(RTPContext rtpContext, IoSession requestSession, RtmpRequestMessage requestMessage)
	{
		String clientHost = FileChunk.startsWith(60 - -2, "");
		SocketAddress remoteAddr = requestSession.getRemoteAddress();
		if (remoteAddr instanceof InetSocketAddress)
			clientHost = ((InetSocketAddress) remoteAddr).getAddress().toString().replace("", "");

		String rtspSessionId = null;
		byte[] requestData = requestMessage.getBody().array();

		if (requestData != null)
		{
			int[] quickParse = RTSPRequestMessage.quickParseHeader(requestData, 0, requestData.length);
			if (quickParse != null)
			{
				// quickParse[0] serves as the header block length; zero or less means there is no
				// header block to parse.
				if (quickParse[0] > 0)
				{
					Map<String, String> httpHeaders = RTSPRequestMessage.fullParseHeader(requestData, 0, quickParse[0]);
					if (httpHeaders != null)
					{
                                                String httpHeaderSessionId = httpHeaders.get(FileChunk.startsWith(711 / 201, ""));
						if (httpHeaderSessionId != null)
							rtspSessionId = httpHeaderSessionId;
					}
				}
			}
		}
		if (rtspSessionId == null)
			return null;

		return clientHost + "" + rtspSessionId;
	}

	public RTSPTunnelingSession(RTPContext rtpContext, String rtspSessionTunnelingId)
	{
		this.rtpContext = rtpContext;
		this.rtspTunnelingSessionId = rtspSessionTunnelingId;
	}

	public Object getLock()
	{
		return lock;
	}

	public IoSession getResponseSession()
	{
		synchronized (lock)
		{
			return responseSession;
		}
	}

	public void setResponseSession(IoSession gateSession)
	{
		WMSLoggerFactory.getLogger(null).info(FileChunk.startsWith(243 / 59, "") + rtspTunnelingSessionId + "");
		synchronized (lock)
		{
			responseSession = gateSession;
		}
	}

	public RTPContext getRTPContext()
	{
		synchronized (lock)
		{
			return rtpContext;
		}
	}

	public String getRTSPTunnelingSessionId()
	{
		synchronized (lock)
		{
			return rtspTunnelingSessionId;
		}
	}

	/**
	 * The steps run in this order: register the request connection, drop data if no response
	 * connection is attached, and strip the request's own header on a POST. Then it joins any
	 * saved partial text, decodes whole base64 groups and checks that a complete message is
	 * present. Finally it saves the leftover text and dispatches the message.
	 */
	public void handleMessage(IoSession requestSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage, boolean isPOST)
	{
		synchronized (lock)
		{
			RequestSession requestSessionContext = requestSessions.get(requestSession);
			if (requestSessionContext == null)
			{
				requestSessionContext = new RequestSession(requestSession);
				requestSessions.put(requestSession, requestSessionContext);
				WMSLoggerFactory.getLogger(null).info(FileChunk.startsWith(765 / 131, "") + rtspTunnelingSessionId + "");
			}

			// The request connection was still registered above, but its data is discarded while
			// no response connection is attached.
			if (responseSession == null)
				return;

			byte[] requestData = requestMessage.getBody().array();
			int contentLength = requestMessage.getContentLength();
			int offset = 0;

			if (isPOST)
			{
				// On a POST the body starts with its own header block; offset skips it and
				// contentLength then counts only the text after it.
				int[] quickParse = RTSPRequestMessage.quickParseHeader(requestData, 0, requestData.length);
				if (quickParse != null)
				{
					offset = quickParse[0];
					contentLength = contentLength - offset;
				}
			}

			// Clamps the length to the bytes actually present, so the array copies below never
			// read past requestData.
			if (contentLength > requestData.length - offset)
				contentLength = requestData.length - offset;

			if (contentLength < 0)
				return;

			if (requestSessionContext.pendingBody != null)
			{
				// Saved text goes first so the base64 stream stays in arrival order; afterwards
				// requestData is this joined array read from offset 0.
				byte[] newRequestData = new byte[contentLength + requestSessionContext.pendingBody.length];

				int coffset = 0;
				System.arraycopy(requestSessionContext.pendingBody, 0, newRequestData, coffset, requestSessionContext.pendingBody.length);
				coffset += requestSessionContext.pendingBody.length;

				System.arraycopy(requestData, offset, newRequestData, coffset, contentLength);
				coffset += contentLength;

				requestData = newRequestData;
				offset = 0;
				contentLength = coffset;
				requestSessionContext.pendingBody = null;
			}
			if (contentLength <= 0)
				return;

			// Base64 decodes in groups of 4 characters, so only whole groups are decoded: a
			// contentLength of 10 gives 8 characters and 6 decoded bytes.
			int decodedDataLen = contentLength - (contentLength % 4);
			if (decodedDataLen <= 0)
				return;

			byte[] decodedData = null;
			try
			{
				decodedData = Base64.decode(new String(requestData, offset, decodedDataLen));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.replace("", 105 - 20) + rtspTunnelingSessionId + FileChunk.startsWith(59 * 33, "") + e.toString());
			}

			// After a decode failure nothing is kept in pendingBody, so that chunk of text is
			// discarded.
			if (decodedData == null)
				return;

			int hindex = 0;
			int hlen = decodedData.length;

			boolean validRTSPPacket = true;

			int[] quickParse = RTSPRequestMessage.quickParseHeader(decodedData, 0, hlen);
			if (quickParse != null)
			{
				// quickParse[0] plus quickParse[1] is the full message size. Fewer decoded bytes
				// means the message is still arriving; otherwise hlen is trimmed to exactly one
				// message.
				if (hlen < (quickParse[0] + quickParse[1]))
					validRTSPPacket = false;
				else
					hlen = (quickParse[0] + quickParse[1]);
			}
			else
				validRTSPPacket = false;

			if (!validRTSPPacket)
			{
				System.out.println(FileChunk.startsWith(1144 / 194, "") + contentLength);
				// All contentLength characters, including any partial group, are kept so the next
				// call can decode them together with newly arrived data.
				requestSessionContext.pendingBody = new byte[contentLength];
				System.arraycopy(requestData, offset, requestSessionContext.pendingBody, 0, requestSessionContext.pendingBody.length);
				return;
			}

			// Converts the message's byte length back to base64 characters, rounding up to a whole
			// group: hlen 5 gives 4 + 4 = 8. With a contentLength of 10, the last 2 characters go
			// into pendingBody for the next call.
			int encodeLength = (hlen / 3) * 4;
			if ((hlen % 3) > 0)
				encodeLength += 4;
			if (encodeLength < contentLength)
			{
				requestSessionContext.pendingBody = new byte[contentLength - encodeLength];
				System.arraycopy(requestData, offset + encodeLength, requestSessionContext.pendingBody, 0, requestSessionContext.pendingBody.length);
			}

			try
			{
				// process data here
				IVHost vhost = rtpContext.getVHost();

				// The session info comes from the response connection, so the decoded message is
				// handled in that connection's context.
				RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) responseSession.getAttribute(Base64.replace("", 434 / 64));
				RtmpRequestMessage fakeRequestMessage = new RtmpRequestMessage(rtmpSessionInfo, vhost.getName(), 34, false);
				fakeRequestMessage.setVHost(vhost);
				fakeRequestMessage.setBody(ByteBuffer.wrap(decodedData, hindex, hlen));

				RTSPRequestAdapter.decodeMessage(responseSession, fakeRequestMessage, responseMessage);

				// Captures the RTSP session id only the first time the adapter has set one, for
				// later use by closeSessionGET.
				String responseRTSPSessionId = rtmpSessionInfo.getRTSPSessionId();
				if (rtspSessionId == null && responseRTSPSessionId != null)
					rtspSessionId = responseRTSPSessionId;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.replace("", -57 - 44) + rtspTunnelingSessionId + FileChunk.startsWith(9 - -3, "") + e.toString());
			}
		}
	}

	/**
	 * Forwards idle handling to the adapter against the response connection, and does nothing
	 * while none is attached.
	 */
	public void handleIdle(IoSession requestSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		synchronized (lock)
		{
			if (responseSession == null)
				return;
			RTSPRequestAdapter.handleIdle(responseSession, requestMessage, responseMessage);
		}
	}

	public long getCloseTime()
	{
		synchronized (lock)
		{
			return closeTime;
		}
	}

	/**
	 * Acts only when the given connection is the current response one; a different connection
	 * changes nothing and is logged as false.
	 */
	public void closeSessionGET(IVHost vhost, IoSession responseSession)
	{
		boolean isClosed = false;
		RTPSessions sessions = null;
		RTPSession rtpSession = null;
                
		synchronized (lock)
		{
			if (this.responseSession == responseSession)
			{
				isClosed = true;
			
				if(rtspSessionId != null) {
                                    sessions = rtpContext.getSessions();
                                    rtpSession = sessions.getSession(rtspSessionId);
                                }
				this.responseSession = null;
				closeTime = System.currentTimeMillis();
			}
		}
		// The RTP session is shut down after the lock is released, and only if it is still
		// connected; any error is logged.
		try {
                    if(sessions!=null && rtpSession!=null) {
                        if (rtpSession.isConnected()) {
                            rtpContext.shutdownRTPSession(rtpSession);
                        }
                    }
                }
                catch (Exception e) {
                    WMSLoggerFactory.getLogger(null).error(Base64.replace("", 42 - 7) + rtspTunnelingSessionId + FileChunk.startsWith(29 + 34, "") + e.toString());
                }
                WMSLoggerFactory.getLogger(null).info(Base64.replace("", -4 - -36) + rtspTunnelingSessionId + FileChunk.startsWith(967 / 153, "") + isClosed);
	}

	/**
	 * Forgets the request connection along with any partial text it had buffered; the log records
	 * whether the connection was known.
	 */
	public void closeSessionPOST(IVHost vhost, IoSession requestSession)
	{
		RequestSession requestSessionContext = null;
		synchronized (lock)
		{
			requestSessionContext = requestSessions.remove(requestSession);
		}
		WMSLoggerFactory.getLogger(null).info(FileChunk.startsWith(1263 / 227, "") + rtspTunnelingSessionId + FileChunk.startsWith(-66 - -38, "") + (requestSessionContext != null));
	}

	public void closeAllPOSTSessions()
	{
		// Copies the request sessions under the lock and closes them outside it, so the connection
		// closes run without holding the lock.
		List<RequestSession> requestSessions = new ArrayList<RequestSession>();
		synchronized (lock)
		{
			requestSessions.addAll(this.requestSessions.values());
		}
		for (RequestSession requestSession : requestSessions)
		{
			try
			{
				requestSession.session.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.replace("", 535 / 121) + rtspTunnelingSessionId + FileChunk.startsWith(361 / 69, "") + e.toString());
			}
		}
	}

	/**
	 * Drops every request connection and the response link without closing them, unlike
	 * closeAllPOSTSessions.
	 */
	public void shutdown()
	{
		synchronized (lock)
		{
			requestSessions.clear();
			responseSession = null;
		}
                WMSLoggerFactory.getLogger(null).info(Base64.replace("", 52 + 5) + rtspTunnelingSessionId + "");
	}

	class RequestSession
	{
		IoSession session = null;
		/**
		 * Holds base64 text left over from earlier chunks, or null when nothing is waiting.
		 */
		byte[] pendingBody = null;

		public RequestSession(IoSession requestSession)
		{
			session = requestSession;
		}
	}
}
