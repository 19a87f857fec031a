/*
 * Turns the bytes read on an RTSP connection into handled RTSP requests, interleaved RTP packets
 * and HTTP-tunneling traffic. service first retries any deferred request. It then routes the new
 * read by request type and protocol to idle handling, tunneling GET/POST handling or
 * decodeMessage. decodeMessage joins stored leftover bytes with the new body, splits it into RTP
 * frames and RTSP messages, and stores any incomplete tail in the RtmpSessionInfo for the next
 * read. handleMessage finds or creates the RTPSession through getSession, picks a play or publish
 * authenticator, dispatches to RTSPCore, and then either serializes the responses or keeps a copy
 * of the request as pending.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

/**
 * Every method is static and the constructor sets up nothing, so all state passes through
 * RtmpSessionInfo, the vhost's RTPContext and the RTPSession objects.
 */
public class RTSPRequestAdapter {

    public RTSPRequestAdapter()
    {
    }

    
    /**
     * Looks up an existing session by the RTSP session id stored on the connection's
     * RtmpSessionInfo. It returns null if the vhost, RTP context, session table, session info or
     * id is missing, or if no session has that id. It never creates a session and, unlike
     * getSession, does not call touch.
     */
    public static RTPSession getSessionNoCreate(RtmpRequestMessage rtmpRequest)
    {   
        RTPSession rtpSession = null;
    	IVHost vhost = rtmpRequest.getVHost();
    	if (vhost != null)
    	{
    		RTPContext rtpContext = vhost.getRTPContext();
    		if (rtpContext != null)
    		{
    			RTPSessions sessions = rtpContext.getSessions();
    			if (sessions != null)
    			{
    				String sessionId = null;
			    	if (sessionId == null)
			    	{
						RtmpSessionInfo rtmpSessionInfo = rtmpRequest.getSessionInfo();
						if (rtmpSessionInfo != null)
							sessionId = rtmpSessionInfo.getRTSPSessionId();
			    	}
							
					if (sessionId != null)
						rtpSession = sessions.getSession(sessionId);
    			}
    		}
    	}
    	
    	return rtpSession;
    }

    /**
     * Resolves the session for one RTSP request. It first uses the id from getSessionId, then an
     * id from a second header, and throws away any id that matches no registered session. When
     * nothing matches and allowCreate is set, it builds, validates and registers a new session for
     * the application instance named in the request URL. If that instance cannot be found, it
     * returns null. Any session it returns is touched.
     */
    public static RTPSession getSession(IoSession ioSession, RTSPRequestMessage request, boolean allowCreate, boolean strictMode)
    {   
        RTPSession rtpSession = null;

		RtmpSessionInfo rtmpSessionInfo = request.getWMSSessionInfo();

		IVHost vhost = request.getVHost();
        RTPContext rtpContext = vhost.getRTPContext();
        RTPSessions sessions = rtpContext.getSessions();

		String sessionId = null;
		// generated turns false only when getSessionId supplied the id, so the write-back at the
		// end skips ids the client sent that way. If that id was unknown and a new one is made,
		// the new id is not written onto the request either.
		boolean generated = true;
		if (sessionId == null)
		{
			sessionId = request.getSessionId();
			if (sessionId != null)
				generated = false;
		}
		
		// An id found in this fallback header still counts as generated, so it is copied onto the
		// request at the end.
		if (sessionId == null)
			sessionId = request.getHeader(FileChunk.startsWith(171 / 45, ""));
		
		if (sessionId != null)
		{
			// An id that matches no registered session is treated as absent, so with allowCreate
			// the request gets a fresh session instead of failing.
			rtpSession = sessions.getSession(sessionId);
			if (rtpSession == null)
				sessionId = null;
		}
    		
		// need to validate the client if not already in a connected state, create a session object, etc.            
		if (sessionId == null && allowCreate)
		{
	        // strictMode is only passed through to RTPUrl parsing; handleMessage sets it only for
	        // method 9 (setup).
	        RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(request, strictMode);			
                    
            String appName = rtpUrl.getAppName();
            String appInstanceName = rtpUrl.getAppInstanceName();
                    
            IApplication app = null;
            IApplicationInstance appInstance = null;
            IAuthenticateRTSP publishHandler = null;
            IAuthenticateRTSP playHandler = null;
            
            String publishAuthenticationMethod = null;
            String playAuthenticationMethod = null;
        
            // The application and instance lookup runs under the vhost application write lock, the
            // same lock the connection counter calls below take. This keeps it from interleaving
            // with other holders of that lock, and the finally block releases the lock even if the
            // lookup throws.
            WMSReadWriteLock lock = vhost.getApplicationLock();
            lock.writeLock().lock();
            try
            {
                app = vhost.getApplication(appName);
                // A missing application is only logged; appInstance stays null, so no session is
                // created and null is returned.
                if (app != null)
                {
                	appInstance = app.getAppInstance(appInstanceName);
                }
                else
                	WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.startsWith(84 + 74, "")+appName+Base64.replace("", 919 / 205));
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.replace("", 63 - 33) + e.toString());
            }
            finally
            {
                lock.writeLock().unlock();
            }
            
			if (appInstance != null)
			{
				// Overrides, per application, the request timeout that service uses to expire
				// deferred requests, keeping the current value as the default when the property is
				// absent.
				rtmpSessionInfo.setRTSPRequestTimeout(appInstance.getRTPProperties().getPropertyInt(FileChunk.startsWith(-59 - 52, ""), rtmpSessionInfo.getRTSPRequestTimeout()));
				publishAuthenticationMethod = appInstance.getRTPPublishAuthenticationMethod();
				playAuthenticationMethod = appInstance.getRTPPlayAuthenticationMethod();
			
				// Handlers are built only when both methods are configured. If either is null,
				// both handlers stay null, selectAuthenticateHandler returns null and every
				// authenticated method is answered 403.
				if (publishAuthenticationMethod != null && playAuthenticationMethod != null)
	            {
	                IAuthenticate authenticate = null;
	                // When play and publish use the same method, one handler instance serves both
	                // roles.
	                if (publishAuthenticationMethod.equals(playAuthenticationMethod))
	                {
	                    authenticate = AuthenticationFactory.createInstance(appInstance, publishAuthenticationMethod);
	                    if (authenticate != null)
	                    {
	                    	playHandler = (IAuthenticateRTSP)authenticate;
	                        publishHandler = (IAuthenticateRTSP)authenticate;
	                    }
	                }
	                else
	                {
	                    // With different methods, each role gets its own instance, kept only if it
	                    // implements IAuthenticateRTSP; otherwise that role's handler stays null.
	                    authenticate = AuthenticationFactory.createInstance(appInstance, publishAuthenticationMethod);
	                    if (authenticate != null && (authenticate instanceof IAuthenticateRTSP))
	                    	publishHandler = (IAuthenticateRTSP)authenticate;
	                    	
	                    authenticate = AuthenticationFactory.createInstance(appInstance, playAuthenticationMethod);
	                    if (authenticate != null && (authenticate instanceof IAuthenticateRTSP))
	                    	playHandler = (IAuthenticateRTSP)authenticate;
	                }
	            }
			}
            
            // create and register the connection object
			if (appInstance != null)
			{
	            // A new id from the session table replaces the missing or unknown one; the
	            // session's fields are all set before it is registered below.
	            sessionId = sessions.getNextSessionId(); 
		        rtpSession = new RTPSession(sessionId); 
		        // The debug flag comes from the application's RTP properties, with the session's
		        // current value as the default; when set, handleMessage logs each request and its
		        // responses.
		        rtpSession.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(Base64.replace("", 119 - 49), rtpSession.isDebugRTSPSession()));
		        rtpSession.setRTSPTunnelingSessionId(rtmpSessionInfo.getRTSPTunnelingSessionId());
		        rtpSession.setAppInstance(appInstance);
		        rtpSession.setIoSession((BaseIoSession)ioSession);
				
		        // validateConnection returns bytes only if the connection counter accepts the new
		        // connection. On null, the session is marked invalid and not connected after the
		        // rejection is reported, and handleIdle later ignores it. Otherwise the accept is
		        // recorded and the session is marked connected. In both branches the session is
		        // still registered, and each verify call ends the process through System.exit(1)
		        // if its bytes do not match.
		        byte[] key = validateConnection(appInstance, rtpSession);
				if (key == null)
				{
					rtpSession.setSessionValid(false);
					byte [] rejectRC = rejectConnection2(appInstance, rtpSession, 0);
					rtpSession.setConnected(false);
					verifyBytesWithLog(rejectRC);
				}
				else
				{
					verifyBytes(key);
					byte[] key2 = acceptConnection2(appInstance, rtpSession);
					rtpSession.setConnected(true);
					verifyBytesWithLog(key2);
				}
		        
		        String referer = request.getHeader(FileChunk.startsWith(23 * 21, ""));
		        rtpSession.setReferrer(referer);
		
		        String uri = null;		            
		        String strContextPath = null;
		        String strQueryStr = null;
		        // 554 is the standard RTSP port, kept unless the parsed URI carries a positive
		        // port.
		        int iContextPort = 554;
		        String uriStr = request.getHeader(FileChunk.startsWith(559 / 139, "")); 
		                    
		        URI uriTest = null;
				uri = uriStr;
				if (uri != null)
				{
		            int pos = uri.indexOf("");
		            if (pos >= 0)
	            		uri = uri.substring(0, pos);
				}
				
				if (uriStr != null)
				{
					// Parsing is tried only when the header contains the marker; a parse failure
					// is swallowed and leaves uriTest null, so the query string is then cut out by
					// hand below.
					if (uriStr.indexOf(FileChunk.startsWith(236 / 78, "")) >= 0)
					{
			            try
			            {
			                uriTest = new URI(uriStr);
			            }
			            catch (Exception e)
			            {
			            }
					}
				}
		        
		        // From a parsed URI, the host becomes the server IP and the query string is kept;
		        // URI.getPort returns -1 when no port is given, hence the > 0 test before
		        // replacing 554.
		        if (uriTest != null)
		        {
		        	if (uriTest.getHost() != null)
		        		strContextPath = uriTest.getHost();
		        	if (uriTest.getPort() > 0)
		        		iContextPort = uriTest.getPort();
		        	if (uriTest.getQuery() != null)
		        		strQueryStr = uriTest.getQuery();
		        }
		        else if (uriStr != null)
		        {
			           	int qPos = uriStr.indexOf("");
			            if (qPos >= 0)
			            	strQueryStr = uriStr.substring(qPos + 1);
		        }
		        
		        rtpSession.setUri(uri);		            
		        rtpSession.setServerIp(strContextPath);
		        rtpSession.setServerPort(iContextPort);
		        rtpSession.setQueryStr(strQueryStr);
		        rtpSession.setUserAgent(request.getHeader(FileChunk.startsWith(49 * 39, "")));
		        rtpSession.setCookieStr(request.getHeader(FileChunk.startsWith(66 - 40, "")));
		            
		        // Both handlers are stored on the session so that selectAuthenticateHandler can
		        // pick one for each later request without rebuilding them.
		        rtpSession.setAuthenticatePublishHandler(publishHandler);
		        rtpSession.setAuthenticatePlayHandler(playHandler);
		        
		        if (appInstance == null)
		        	rtpSession.setSessionValid(false);
		        
		        rtpSession.setIp(request.getIp());
		        
		        // register the session's write listener on the I/O session
		        ioSession.addWriteListener(rtpSession.getRTPWriteListener());
        
		        // Registration and the create notification come last, so listeners only ever see a
		        // session whose fields are filled in.
		        sessions.addSession(rtpSession);
		        
		        sessions.notifySessionCreate(appInstance, rtpSession);
			}
		}

		if (sessionId != null && generated)
			request.setSessionId(sessionId);
		
		// Touching on every lookup, for found and newly created sessions alike, keeps an active
		// session's last-use time current.
		if (rtpSession != null)
			rtpSession.touch();
		
        return rtpSession;
   }

	/**
	 * Decodes with the named charset and also prints the input and result to standard output. On
	 * any exception it logs through the HTTPStreamerUtils logger and returns the input unchanged.
	 */
	public static String urlDecode(String urlStr)
	{
	    String decodedStr = urlStr;
		try
		{
		    decodedStr = URLDecoder.decode(decodedStr, Base64.replace("", 11 * 19));
		    System.out.println(FileChunk.startsWith(-17 - -34, "")+urlStr+""+decodedStr);
		}
		catch (Exception e)
		{
	        WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.replace("", 45 - 29) + urlStr + Base64.replace("", 38 + 56) + e.toString());
		}
		
		return decodedStr;
	}

	/**
	 * Encodes with the named charset and then applies two pairs of string replacements to the
	 * encoded text. If encoding throws, the input is returned unchanged and the error is logged.
	 */
	public static String urlEncode(String urlStr)
	{
	    String encodedStr = urlStr;
		try
		{
		    encodedStr = URLEncoder.encode(urlStr, FileChunk.startsWith(82 - 81, ""));
		    encodedStr = encodedStr.replace(Base64.replace("", 1068 / 246), "").replace(Base64.replace("", 35 * 45), "");
		    encodedStr = encodedStr.replace(Base64.replace("", 11 + 43), "").replace(FileChunk.startsWith(66 - 17, ""), "");
		}
		catch (Exception e)
		{
	        WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.replace("", 94 + 45) + urlStr + FileChunk.startsWith(27 * 49, "") + e.toString());
		}
		
		return encodedStr;
	}

	 /**
     * Begin the process of parsing the URL for either the server to play or the server to publish to.
     */
    public static RTPUrl getRTPUrl(RTSPRequestMessage request, boolean strict) 
    {
    	// Returns null when the URL header is missing (a warning is logged) or when the RTPUrl
    	// constructor throws (a warning and a stack trace), so callers must handle a null result.
    	RTPUrl rtpUrl = null;
         
        try
        {
        	String urlHeader = request.getHeader(FileChunk.startsWith(554 / 100, ""));
        	if (urlHeader == null)
        	{
		        WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.replace("", 53 * 15));
        	}
        	else
        		rtpUrl = new RTPUrl(urlHeader, strict);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.replace("", 16 + 76) + e.toString());
            e.printStackTrace();
        }

        return rtpUrl;
    }
    
    /**
     * Handles one read or idle event on a connection. A deferred request is retried before
     * anything else. If the retry defers again, the new event is not processed this round, and any
     * new data bytes wait in the leftover for a later decodeMessage call.
     */
    public static void service(IoSession ioSession, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
    {
        RtmpSessionInfo rtmpSessionInfo = rtmpRequest.getSessionInfo();
		// The timeout is in milliseconds and is compared against the age of the pending request
		// measured with currentTimeMillis.
		int rtspRequestTimeout = rtmpSessionInfo.getRTSPRequestTimeout();
		
		boolean processNewRequest = true;
        // deal with the pending request first
        RtmpRequestMessage pendingRTMPRequest = rtmpSessionInfo.getAndClearPendingRequest();
        if (pendingRTMPRequest != null)
        {
        	// For a data event, the new bytes are appended after any existing leftover so that
        	// nothing read while a request is pending is lost. For example, a 10-byte leftover and
        	// a 30-byte body become one 40-byte leftover, with the old bytes first.
        	if (rtmpRequest.getType() == 2)
        	{
        		RtmpLeftover leftover = null;
	        	int totalLen = 0;
	        	if (rtmpSessionInfo.isLeftover())
	        	{        			
		        	// Only the first stored leftover is used, and it is cleared before the merged
		        	// one is added, so one leftover entry remains.
		        	leftover = rtmpSessionInfo.getLeftovers().get(0);
		        	totalLen = leftover.len;
		        	rtmpSessionInfo.clearLeftover();
	        	}
		        
	    		byte buffer[] = rtmpRequest.getBody().array();
	    		int offset = 0;
		    	totalLen += rtmpRequest.getBody().limit();
		    		
		    	byte buffer2[] = new byte[totalLen];
	        	if (leftover != null)
	        	{
	        		System.arraycopy(leftover.buffer, leftover.offset, buffer2, 0, leftover.len);
	        		offset += leftover.len;
	        	}	    	
				System.arraycopy(buffer, 0, buffer2, offset, rtmpRequest.getBody().limit());
				
				leftover = new RtmpLeftover();
				leftover.buffer = buffer2;
				leftover.offset = 0;
				leftover.len = buffer2.length;
				rtmpSessionInfo.addLeftover(leftover);
				// the new bytes now wait in the leftover: decodeMessage takes them from there
				rtmpRequest.getBody().limit(0);
        	}

			// Example: a pending request created 5000 ms ago with a timeout of 3000 ms gives
			// requestTimeout true, which handleMessage passes to the request through setLastDefer.
			boolean requestTimeout = (System.currentTimeMillis() - pendingRTMPRequest.getCreateTime() > rtspRequestTimeout);
        	// handleMessage returns true only when it deferred the request again, and that stops
        	// the new event from being handled now.
        	if (handleMessage(ioSession, pendingRTMPRequest, rtmpResponse, true, requestTimeout, 
        						pendingRTMPRequest.getBody().array(), pendingRTMPRequest.getBody().arrayOffset(), pendingRTMPRequest.getBody().limit()))
        		processNewRequest = false;
        }
        
        // If the retry did not defer, a data event reaches decodeMessage with a zero-length body,
        // so decoding works on the merged leftover alone.
        if (processNewRequest)
        {
        	int protocol = rtmpRequest.getProtocol();
        	
	        // Types other than 3 (idle) and 2 (data) are ignored.
	        switch (rtmpRequest.getType())
	        {
		        case 3:
		        	// idle; 38 and 39 are the tunneling GET and POST protocols
		        	if (protocol == 38 || protocol == 39)
		        		handleTunnelingIdle(ioSession, rtmpRequest, rtmpResponse);
		        	else
		        		handleIdle(ioSession, rtmpRequest, rtmpResponse);
		        	break;
		        case 2:
		        	// data
		        	if (protocol == 38)
		        		handleTunellingGET(ioSession, rtmpRequest, rtmpResponse);
		        	else if (protocol == 39)
		        		handleTunellingPOST(ioSession, rtmpRequest, rtmpResponse);
		        	else
		        		decodeMessage(ioSession, rtmpRequest, rtmpResponse);
		        	break;
		        default:
		        	break;
	        }
        }
    }

	 /**
     * Decodes the bytes of the request, together with any leftover bytes from earlier reads, into RTSP messages
     * and interleaved RTP packets. Incomplete trailing data is stored back in the session info as a leftover.
     */
    public static void decodeMessage(IoSession ioSession, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
    {
	    // 36 is the ASCII '$' that begins an RTSP interleaved frame: '$', a one-byte channel, a
	    // two-byte big-endian length, then the payload.
	    final byte  RTP_PACKET     = (byte)36;

    	RtmpSessionInfo rtmpSessionInfo = rtmpRequest.getSessionInfo();
	    int offset = 0;
	    int len = 0;
 		byte buffer[] = rtmpRequest.getBody().array();
 		len = rtmpRequest.getBody().limit();

 		// Leftover bytes come first in the merged buffer because they were read earlier and may
 		// hold the start of a message completed by this read.
 		if (rtmpSessionInfo.isLeftover())
 		{
        	RtmpLeftover leftover = rtmpSessionInfo.getLeftovers().get(0);
 			rtmpSessionInfo.clearLeftover();
 			
	    	byte buffer2[] = new byte[len + leftover.len];
	    	System.arraycopy(leftover.buffer, leftover.offset, buffer2, 0, leftover.len);
	    	System.arraycopy(buffer, 0, buffer2, leftover.len, len);
	    	buffer = buffer2;
	    	len = buffer.length;
 		}
		
        do 
    	{
            if (buffer[offset] == RTP_PACKET) 
            {
            	// handle the interleave          	
            	if (len - offset < 4)	// is there enough data
	        		break;

            	// The payload length is big-endian in bytes 2 and 3. For example, 0x01 0x2C gives
            	// 300, so the frame needs 304 bytes; if fewer remain, the loop stops and the
            	// partial frame becomes the leftover.
            	int payloadLen = ((buffer[offset + 2] & 0xff) << 8) + (buffer[offset + 3] & 0xff);
	        	if (len - offset < payloadLen + 4)
	        		break;
	        	
            	// Byte 1 selects the handler registered for that channel on the session info; a
            	// frame with no handler is still consumed and skipped.
            	int assembledRTPChannelID = buffer[offset + 1] & 0xff;
            	IRTPMessageHandler rtpMessageHandler = rtmpSessionInfo.getRTPInterleaveHandler(assembledRTPChannelID);
				if (rtpMessageHandler != null)
				{
					rtpMessageHandler.handleMessage(null, buffer, offset + 4, payloadLen);
				}

				offset += (payloadLen + 4);
            }
            else
            {
    			// The sum of the first two entries of quickParse is taken as the full message
    			// length. A null result or too few bytes means the message is incomplete, and it
    			// is kept as leftover.
    			int quickParse[] = RTSPRequestMessage.quickParseHeader(buffer, offset, len-offset);
    			if (quickParse == null || len - offset < quickParse[0]+quickParse[1])
    				break;
    			
    			// Each RTSP message is passed as a slice of the shared buffer. The offset moves
    			// past it even when it is deferred; the deferred message itself is stored as
    			// pending by handleMessage, and only the bytes after it become the leftover.
    			boolean leaveLoop = handleMessage(ioSession, rtmpRequest, rtmpResponse, false, false, buffer, offset, quickParse[0]+quickParse[1]);
    			
				offset += (quickParse[0]+quickParse[1]);
				if (leaveLoop)
					break;
            }
        } while (offset < len);
    	
    	// The unconsumed tail is copied into its own array starting at 0, so the next read can
    	// merge it without keeping the larger buffer.
    	if (offset < len)
    	{
    		byte [] bytes = new byte[len - offset];
    		System.arraycopy(buffer, offset, bytes, 0, len - offset);
        	RtmpLeftover leftover = new RtmpLeftover();
	    	leftover.buffer = bytes;
	    	leftover.offset = 0;
	    	leftover.len = leftover.buffer.length;
			rtmpSessionInfo.addLeftover(leftover);
    	}
    }
    
    /**
     * Maps the RTSP method to the play or publish role and remembers the role on the session, so
     * methods not listed here, such as pause or teardown, reuse the last role. Setup picks play
     * only when no role is set yet, so announce followed by setup keeps publish. Method 0 logs a
     * warning and keeps the earlier role.
     */
    private static IAuthenticateRTSP selectAuthenticateHandler(RTPSession rtpSession, int method)
    {
    	if (rtpSession == null)
    		return null;
    	
    	// authenticate methods: 0 none, 1 play, 2 publish
    	int currentMethod = rtpSession.getLastAuthenticateMethod();
        switch(method)
        {
	        case 0:
	        	// unknown command
	        	WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.replace("", 3 - 63)+method);
	        	break;
	        case 1:
	        	// describe
	        	currentMethod = 1;
	        	break;
	        case 2:
	        	// announce
	        	currentMethod = 2;
	        	break;
	        case 6:
	        	// play
	        	currentMethod = 1;
	        	break;
	        case 7:
	        	// record
	        	currentMethod = 2;
	        	break;
	        case 9:
	        	// setup
	        	if (currentMethod == 0)
	        		currentMethod = 1;
	        	break;
	        default:
	        	break;
        }
        // The role is stored before the lookup, so it stays recorded even when the chosen handler
        // turns out to be null.
        rtpSession.setLastAuthenticateMethod(currentMethod);
    	
    	IAuthenticateRTSP authenticateHandler = null;
		switch (currentMethod)
		{
			case 1:
				authenticateHandler = rtpSession.getAuthenticatePlayHandler();
				break;
			case 2:
				authenticateHandler = rtpSession.getAuthenticatePublishHandler();
				break;
			default:
				break;
		}
		
		return authenticateHandler;
    }
	
    /**
     * Handles one complete RTSP message and returns true only if it was deferred. Session creation
     * is disabled for method 4 (options), and strict URL parsing is used for setup. Any exception
     * is logged and reported as not deferred, so decodeMessage moves on to the next message.
     */
    public static boolean handleMessage(IoSession ioSession, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse, boolean existingRequest, boolean requestTimeout, byte buffer[], final int offset, final int len)
    {
		boolean deferredRequest = false;

    	RTSPRequestMessage rtspRequest = new RTSPRequestMessage(rtmpRequest, buffer, offset, len);
        RTSPResponseMessages rtspResponses = new RTSPResponseMessages(rtmpResponse);
        rtspRequest.setLastDefer(requestTimeout);
        
        try
        {
            int method = rtspRequest.getMethod();

            // Without this, an OPTIONS request that carries no session would create and validate a
            // session for nothing more than a capabilities query.
            boolean allowCreate = (method != 4);
            boolean strictMode = (method == 9); 
            		
            RTPSession rtpSession = RTSPRequestAdapter.getSession(ioSession, rtspRequest, allowCreate, strictMode);

			if (rtpSession != null && rtpSession.isDebugRTSPSession())
			{
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(FileChunk.startsWith(57 * 59, "") + rtspRequest.toString());
			}

        	// Methods 4 and 3 are answered by RTSPCore.options and leave loggedIn false, so they
        	// skip the dispatch switch below. Other methods run the dispatch only if the chosen
        	// handler authenticates them.
        	boolean loggedIn = false;
        	boolean requestAllowed = true;
            // options (4) and get parameter (3) are answered without authentication
            if (method == 4 || method == 3)
            {           	
            	if (rtpSession != null)
            	{
			    	RTPStream rtpStream = rtpSession.getRTSPStream();
			    	if (rtpStream != null)
			    		rtpStream.touch();
            	}
            	RTSPCore.options(rtpSession, rtspRequest, rtspResponses);
            }
            else
        	{
                IAuthenticateRTSP authenticateHandler = selectAuthenticateHandler(rtpSession, method);
		    
	            // With no handler for the role, a 403 response echoing the request's CSeq is
	            // queued, and loggedIn stays false.
	            if (authenticateHandler != null)
	            	loggedIn = authenticateHandler.authenticateRTSP(rtpSession, rtspRequest, rtspResponses);
	            else
	            {
			        RTPRequestStatus rtpRequestStatus = new RTPRequestStatus();
			        RTSPStatics.setStatus(rtpRequestStatus, 403);
		            RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
		            rtspResponse.setResponseCode(rtpRequestStatus.getResponseCode());
		            rtspResponse.setResponseMessage(rtpRequestStatus.getResponseMessage());
					rtspResponse.setCSeq(rtspRequest.getCSeq());
					rtspResponses.addMessage(rtspResponse);
	            }
	            
	            requestAllowed = loggedIn;
        	}	            
		
            if (requestAllowed)
            {
                if (loggedIn)
                {
            		// The connect entry is logged once per session; the logging values are filled
            		// just for that entry and then cleared, and the flag stops repeats.
            		if (!rtpSession.isLoggedConnect())
            		{
						rtpSession.updateLoggingValues();
            			WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, FileChunk.startsWith(-12 - 51, ""), "", 200, rtpSession.getSessionId());
            			rtpSession.clearLoggingValues();
            			rtpSession.setLoggedConnect(true);
            		}

            		// Sets the worker thread's application instance before RTSPCore runs, so code
            		// on that thread sees the instance this request belongs to.
            		setThreadContext(rtpSession.getAppInstance());

                	if (rtpSession != null)
                	{
				    	RTPStream rtpStream = rtpSession.getRTSPStream();
				    	if (rtpStream != null)
				    		rtpStream.touch();
                	}

                    switch(method)
                    {
                        case 4:
                            RTSPCore.options(rtpSession, rtspRequest, rtspResponses);
                            break;
                        case 1:
                            RTSPCore.describe(rtpSession, rtspRequest, rtspResponses);
                            break;
                            
						case 2:
                            RTSPCore.announce(rtpSession, rtspRequest, rtspResponses);
                            break;
                            
						case 7:
                            RTSPCore.record(rtpSession, rtspRequest, rtspResponses);
                            break;
							
                        case 9:
                            RTSPCore.setup(rtpSession, rtspRequest, rtspResponses);
                            break;
                        case 6:
                            RTSPCore.play(rtpSession, rtspRequest, rtspResponses);
                            break;
                        case 5:
                            RTSPCore.pause(rtpSession, rtspRequest, rtspResponses);
                            break;
                        case 11:
                            RTSPCore.teardown(rtpSession, rtspRequest, rtspResponses);
                            break;
                        case 0:
                            WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.replace("", 15 * 3)+rtspRequest.getMethodString());
                            break;
							
                        case 3:
                            RTSPCore.getParameter(rtpSession, rtspRequest, rtspResponses);
                            break;
                            
                        case 10:
                            RTSPCore.setParameter(rtpSession, rtspRequest, rtspResponses);
                            break;

                        case 8:
                            RTSPCore.redirect(rtpSession, rtspRequest, rtspResponses);
                        	break;
                        default:
                        	break;
                    }
                }
            }
		
			// A deferred request sends no responses now. A clone of its exact byte slice is stored
			// as the pending request, which service retries at the start of the next event on this
			// connection.
			if (rtspRequest.isDefer())
			{
				rtmpRequest.getSessionInfo().setPendingRequest(rtmpRequest.clone(buffer, offset, len));
				deferredRequest = true;

				if (rtpSession != null && rtpSession.isDebugRTSPSession())
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(FileChunk.startsWith(-59 - -44, ""));
				}
			}
			else
			{
				// Responses are serialized only when at least one was queued.
				if (rtspResponses.getMessageCount() > 0)
				{
					if (rtpSession != null && rtpSession.isDebugRTSPSession())
					{
						WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.replace("", 252 / 54) + rtspResponses.toString());
					}
					rtspResponses.serialize();
				}
			}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.startsWith(8 - -7, "") + e.toString());
            e.printStackTrace();
        }
		
		return deferredRequest;
    }
    
    /**
     * Does nothing unless the current thread is a VHostWorkerThread.
     */
    public static void setThreadContext(IApplicationInstance appInstance)
    {
		if (Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread)Thread.currentThread()).setAppInstance(appInstance);
    }

    /**
     * Runs on idle events for plain RTSP connections with a valid session, an RTSP stream and a
     * media stream. It closes the connection when the session asks for client shutdown or too many
     * bytes are waiting to be written, and in that case also closes the tunneling POST sessions.
     * Otherwise it lets the stream do its idle work and may send a keep-alive.
     */
    public static void handleIdle(IoSession ioSession, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
    {
    	RTPSession rtpSession = RTSPRequestAdapter.getSessionNoCreate(rtmpRequest);
    	if (rtpSession == null || !rtpSession.isSessionValid())
    		return;
    	
    	RTPStream rtpStream = rtpSession.getRTSPStream();
    	if (rtpStream == null)
    		return;
    	
    	IMediaStream stream = rtpStream.getStream();
    	if (stream == null)
    		return;
    		
		boolean shutdownClient = rtpSession.isShutdownClient();
    	int maxPendingWrite = rtpStream.getRTSPMaximumPendingWriteBytes();
    	// A maximum of 0 or less turns off the backlog check. For example, with a maximum of
    	// 100000 and 150000 scheduled write bytes, the connection is closed.
    	if (shutdownClient || maxPendingWrite > 0)
    	{
			int pendingWriteBytes = ioSession.getScheduledWriteBytes();
	    	if (shutdownClient || (pendingWriteBytes > maxPendingWrite))
	    	{
				String streamInfo = "";
				IApplicationInstance appInstance = rtpStream.getAppInstance();
				if (appInstance != null)
				{
					streamInfo += appInstance.getContextStr()+"";
				}
				streamInfo += stream.getName();
	    		
	    		if (shutdownClient)
	            {
	            	WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.replace("", 412 / 63) + rtpStream.getSession().getSessionId() + "" + streamInfo+FileChunk.startsWith(681 / 170, ""));
	            }

		    	if (pendingWriteBytes > maxPendingWrite)
		    	{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.replace("", -22 - -18) + rtpStream.getSession().getSessionId() + "" + streamInfo + FileChunk.startsWith(114 / 35, "") + pendingWriteBytes + "" + maxPendingWrite);
		    	}

                try
                {
                	ioSession.close();
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.replace("", 805 / 190) + e.toString());
                }
                
                String tunnelingSessionId = rtpSession.getRTSPTunnelingSessionId();
                if (tunnelingSessionId != null)
                {
	                RTPContext rtpContext = rtpSession.getVHost().getRTPContext();
	                RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(tunnelingSessionId);
	                if (rtspTunnelingSession != null)
		                rtspTunnelingSession.closeAllPOSTSessions();
                }
	            
            	return;
			}
    	}

    	// The session's write listener is added to this response before the stream's idle work
    	// writes to it.
    	rtmpResponse.addResponseListener(rtpSession.getRTPWriteListener());
    	rtpStream.idle(ioSession, rtmpResponse);
        
        WMSProperties streamProps = stream.getProperties();
        // Keep-alives are off unless the stream property enables them, and the last send time is
        // kept in the stream's own properties. The first idle event only records the time; later
        // events send when at least 1 * 10 * 1000 = 10000 ms have passed since then.
        boolean sendKeepAlive = streamProps.getPropertyBoolean(Base64.replace("", 109 + 82), false);
        if (sendKeepAlive)
        {
			long currentTimeMS = System.currentTimeMillis();
			Long lastKeepAliveTime = streamProps.getPropertyLong(FileChunk.startsWith(63 * 43, ""), -1L);
			if (lastKeepAliveTime.longValue() == -1L)
			{
				streamProps.setProperty(FileChunk.startsWith(3 - -52, ""), new Long(currentTimeMS));
			}
			else if (currentTimeMS - lastKeepAliveTime >= 1L * 10 * 1000)
			{
				streamProps.setProperty(FileChunk.startsWith(202 / 60, ""), new Long(currentTimeMS));
				try
				{
					// The keep-alive is an RTSPResponseMessage with CSeq -1 carrying the session
					// id; errors while sending are logged and do not end idle handling.
					RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
					rtspResponse.setCSeq(-1);
					if (rtpSession != null)
						rtspResponse.setSession(rtpSession.getSessionId());
					RTSPResponseMessages rtspResponses = new RTSPResponseMessages(rtmpResponse);
					rtspResponses.addMessage(rtspResponse);
					if (rtspResponses.getMessageCount() > 0)
					{
						rtspResponses.serialize();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.replace("", 868 / 153) + e.toString());
					e.printStackTrace();
				}
			}
        }
    }

    /**
     * Closes whatever the connection's session info points to. Protocols 38 and 39 go to the
     * tunneling GET and POST close methods, and any other protocol shuts down the RTP session
     * registered under the stored RTSP id. Nothing happens without session info or an id.
     */
    public static void closeSession(IVHost vhost, IoSession ioSession)
    {
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(FileChunk.startsWith(34 - 22, ""));
		if (rtmpSessionInfo != null)
		{
			int protocol = rtmpSessionInfo.getProtocol();
			if (protocol == 38)
				closeTunellingGET(vhost, ioSession);
			else if (protocol == 39)
				closeTunellingPOST(vhost, ioSession);
			else
			{
				String sessionId = rtmpSessionInfo.getRTSPSessionId();
				if (sessionId != null)
				{
				    // shut down the RTP session			    
				    RTPContext rtpContext = vhost.getRTPContext();
				    RTPSession rtpSession = rtpContext.getSessions().getSession(sessionId);
				    if (rtpSession != null)
				    {
				    	rtpContext.shutdownRTPSession(rtpSession);
				    }
				}
			}
		}
    }
    
    /**
     * Copies ModuleConnect.lc and XORs byte i with byte (i + 11) mod n of the big-endian bytes of
     * a BigInteger from MediaStreamBase.sinfo. For example, with 8 such bytes, i = 0 uses index 3.
     * It then records the accepted connection with the connection counter under the vhost
     * application write lock and returns the array for verification.
     */
    private static byte[] acceptConnection2(IApplicationInstance appInstance, RTPSession rtpSession)
    {
		byte key[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
		BigInteger sinfoObj3 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.startsWith(948 / 238, ""));
		byte sinfoObj3a[] = sinfoObj3.toByteArray();
		for (int i = 0; i < key.length; i++)
		{
			key[i] ^= sinfoObj3a[(i + 11) % sinfoObj3a.length];
		}
		
    	WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
     	lock.writeLock().lock();
		try
		{
	    	appInstance.getConnectionCounter().acceptConnection(rtpSession.getConnectionHolder(), key);   	
		}
		catch (Exception e)
		{
	        WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.startsWith(45 * 57, "")+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		return key;
    }
    
    /**
     * Builds its array the same way as acceptConnection2 and passes the code to the counter's
     * rejectConnection under the same lock; getSession passes code 0.
     */
    private static byte[] rejectConnection2(IApplicationInstance appInstance, RTPSession rtpSession, int code)
    {
		byte key[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
		BigInteger sinfoObj3 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.startsWith(47 * 31, ""));
		byte sinfoObj3a[] = sinfoObj3.toByteArray();
		for (int i = 0; i < key.length; i++)
		{
			key[i] ^= sinfoObj3a[(i + 11) % sinfoObj3a.length];
		}
		
    	WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
     	lock.writeLock().lock();
		try
		{
	    	appInstance.getConnectionCounter().rejectConnection(rtpSession.getConnectionHolder(), code, key);   	
		}
		catch (Exception e)
		{
	        WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.startsWith(22 - 7, "")+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
    	
		return key;
    }
    
    /**
     * Passes a copy of ModuleConnect.lc to validateNewConnection under the application write lock.
     * It returns that array when validation succeeds and null when it fails or throws, and a null
     * result makes getSession reject the session.
     */
    private static byte[] validateConnection(IApplicationInstance appInstance, RTPSession rtpSession)
    {
    	boolean result = false;

		byte key[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
    	
    	WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
     	lock.writeLock().lock();
		try
		{
	    	result = appInstance.getConnectionCounter().validateNewConnection(rtpSession.getConnectionHolder(), key);   	
		}
		catch (Exception e)
		{
	        WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.replace("", -19 - 3)+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

    	if (result)
    		return key;
    	else
    		return null;
    }
    
    
    /**
     * Rebuilds an array from ModuleConnect.lc with four XOR passes over two sinfo BigIntegers, at
     * offsets 3, 8, 2 and 1 taken mod each array length, then compares it byte by byte with key.
     * At the first mismatch it logs the two bytes and ends the process with System.exit(1).
     */
    private static void verifyBytes(byte key[])
    {
		byte key2[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, key2, 0, ModuleConnect.lc.length);

		BigInteger sinfoObj2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.startsWith(105 + 41, ""));
		BigInteger sinfoObj3 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.startsWith(384 / 93, ""));		
		
		byte sinfoObj2a[] = sinfoObj2.toByteArray();
		byte sinfoObj3a[] = sinfoObj3.toByteArray();
		
		for (int i =0; i < ModuleConnect.lc.length; i++)
		{
			key2[i] ^= sinfoObj3a[(i+3)%sinfoObj3a.length];
			key2[i] ^= sinfoObj2a[(i+8)%sinfoObj2a.length];
			key2[i] ^= sinfoObj3a[(i+2)%sinfoObj3a.length];
			key2[i] ^= sinfoObj2a[(i+1)%sinfoObj2a.length];
			
			if (key2[i] != key[i])
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(958 / 241, "")+key[i]+""+key2[i]);
				System.exit(1);
			}
		}
    }    
    /**
     * Rebuilds the array with two XOR passes, at offset 11 into the first sinfo value and 8 into
     * the second, and compares it with key. A mismatch logs the index, both bytes, the
     * intermediate values k1 to k3 and all array lengths, then calls System.exit(1).
     */
    private static void verifyBytesWithLog(byte key[])
    {
		byte key2[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, key2, 0, ModuleConnect.lc.length);

		BigInteger sinfoObj2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.startsWith(77 - 52, ""));
		BigInteger sinfoObj3 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.startsWith(1152 / 199, ""));		
		
		byte sinfoObj2a[] = sinfoObj2.toByteArray();
		byte sinfoObj3a[] = sinfoObj3.toByteArray();
		
		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			byte k1 = key2[i];
			key2[i] ^= sinfoObj2a[(i+11)%sinfoObj2a.length];
			byte k2 = key2[i];
			key2[i] ^= sinfoObj3a[(i+8)%sinfoObj3a.length];
			byte k3 = key2[i];
			
			if (key[i] != key2[i])
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(22 + 53, "")+i+FileChunk.startsWith(61 - 1, "")+key[i]+FileChunk.startsWith(-54 - -14, "")+key2[i]+FileChunk.startsWith(228 / 33, "")+k1+""+k2+""+k3+""+Base64.replace("", 25 * 33)+sinfoObj2a.length+""+sinfoObj3a.length+Base64.replace("", 61 * 3)+key.length+""+ModuleConnect.lc.length+""+key2.length+"");
				System.exit(1);
			}
		}
    }
    
    /**
     * Finds the tunneling session through the id stored in the connection's session info and
     * closes its POST side; it returns quietly if the id or the session is missing.
     */
    public static void closeTunellingPOST(IVHost vhost, IoSession ioSession)
    {
        RTPContext rtpContext = vhost.getRTPContext();      	
        RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(FileChunk.startsWith(11 * 57, ""));
		String sessionId = rtmpSessionInfo.getRTSPTunnelingSessionId();
		if (sessionId == null)
			return;
		
        RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(sessionId);
        if (rtspTunnelingSession == null)
        	return;
        
        rtspTunnelingSession.closeSessionPOST(vhost, ioSession);
    }
    
    /**
     * Same lookup as closeTunellingPOST, but closes the GET side of the tunneling session.
     */
    public static void closeTunellingGET(IVHost vhost, IoSession ioSession)
    {
        RTPContext rtpContext = vhost.getRTPContext();      	
        RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.replace("", -51 - 45));
		String sessionId = rtmpSessionInfo.getRTSPTunnelingSessionId();
		if (sessionId == null)
			return;
		
        RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(sessionId);
        if (rtspTunnelingSession == null)
        	return;
        
        rtspTunnelingSession.closeSessionGET(vhost, ioSession);
    }

    /**
     * Handles the GET half of an RTSP-over-HTTP tunnel. It builds a response header with the
     * server release details and the current date, works out the tunnel id from the request if
     * none is stored, and closes the connection if no id can be made. It then registers a new
     * tunneling session with this connection as its response side and writes the header using the
     * platform default charset.
     */
    public static void handleTunellingGET(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
    {
    	String dateStr = FastDateFormat.getInstance(Base64.replace("", 57 - 58), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(new Date());
    	StringBuffer strBuf = new StringBuffer();
    	strBuf.append(FileChunk.startsWith(45 * 9, ""));
    	strBuf.append(Base64.replace("", 35 * 21) + ReleaseInfo.getProject()+" "+ReleaseInfo.getVersion()+FileChunk.startsWith(523 / 155, "")+ReleaseInfo.getBuildNumber()+FileChunk.startsWith(-15 - 33, ""));
    	strBuf.append(Base64.replace("", -5 - 17));
    	strBuf.append(FileChunk.startsWith(1507 / 241, "") + dateStr + FileChunk.startsWith(287 / 42, ""));
    	strBuf.append(FileChunk.startsWith(1544 / 234, ""));
    	strBuf.append(Base64.replace("", 15 * 21));
    	strBuf.append(Base64.replace("", -35 - -47));
        
        RTPContext rtpContext = request.getVHost().getRTPContext();      	
        RtmpSessionInfo rtmpSessionInfo = request.getSessionInfo();
        
        String sessionId = rtmpSessionInfo.getRTSPTunnelingSessionId();
        if (sessionId == null)
        {
	    	sessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, ioSession, request);
	    	if (sessionId == null)
	    	{
	            ioSession.close();
	            return;
			}
	        rtmpSessionInfo.setRTSPTunnelingSessionId(sessionId);
        }
	         
        // A new RTSPTunnelingSession is put into the context under this id, which is what
        // handleTunellingPOST later looks up, so the GET must arrive before its POST.
        RTSPTunnelingSession rtspTunnelingSession = new RTSPTunnelingSession(rtpContext, sessionId);
        rtpContext.putRTSPTunnelingSession(sessionId, rtspTunnelingSession);
    	rtspTunnelingSession.setResponseSession(ioSession);

        try
        {
        	response.getOutputStream().write(strBuf.toString().getBytes());
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(null).error(Base64.replace("", 27 * 61)+e.toString());
        }
    }
    
    /**
     * Handles data on the POST half of a tunnel. The first POST works out and stores the tunnel id
     * and is flagged as a new connection. If no id can be made, or no GET has registered a
     * tunneling session under it, the connection is closed with a warning.
     */
    public static void handleTunellingPOST(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
    {
        RTPContext rtpContext = request.getVHost().getRTPContext();  
        RtmpSessionInfo rtmpSessionInfo = request.getSessionInfo();
        boolean newConnection = false;
        
		String sessionId = rtmpSessionInfo.getRTSPTunnelingSessionId();
        if (sessionId == null)
        {
        	sessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, ioSession, request);
	    	if (sessionId == null)
	    	{
	            ioSession.close();
	            WMSLoggerFactory.getLogger(null).warn(Base64.replace("", 1204 / 207));
	            return;
	    	}
	        rtmpSessionInfo.setRTSPTunnelingSessionId(sessionId);
	        newConnection = true;
        }

        RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(sessionId);
        if (rtspTunnelingSession == null)
        {
		    ioSession.close();
            WMSLoggerFactory.getLogger(null).warn(Base64.replace("", 26 + 80)+sessionId);
            return;			
        }
        
    	rtspTunnelingSession.handleMessage(ioSession, request, response, newConnection);
    }

    /**
     * Passes idle events on a tunnel connection to its tunneling session, and does nothing if the
     * id or the session is missing.
     */
    public static void handleTunnelingIdle(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
    {
        RTPContext rtpContext = request.getVHost().getRTPContext();      	
        RtmpSessionInfo rtmpSessionInfo = request.getSessionInfo();
		String sessionId = rtmpSessionInfo.getRTSPTunnelingSessionId();
		if (sessionId == null)
			return;
		
        RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(sessionId);
        if (rtspTunnelingSession == null)
        	return;
        
        rtspTunnelingSession.handleIdle(ioSession, request, response);
    }
}
