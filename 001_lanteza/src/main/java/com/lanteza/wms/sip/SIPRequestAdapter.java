/*
 * Turns raw SIP traffic read from a MINA session into per-session request handling, client
 * authentication and responses, and closes clients that fall too far behind on writes. service()
 * is the entry point for each inbound event: it first retries any deferred request, then either
 * splits new bytes into SIP messages or runs idle-time stream work. decodeMessage() carves the
 * byte stream into '$'-prefixed interleaved frames and SIP messages, and keeps incomplete tails as
 * leftovers on the RtmpSessionInfo. handleMessage() finds or creates the RTPSession through
 * getSession(), authenticates the request, dispatches it to SIPCore, and either stores it as the
 * pending request or writes the queued responses. Creating a session also runs a connection-count
 * check whose returned byte array is compared against locally rebuilt values, and the process
 * exits on any mismatch.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.authentication.IAuthenticateSIP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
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

import org.apache.mina.common.IoSession;

/**
 * Stateless helper: every member is static, and all per-connection state lives in RtmpSessionInfo,
 * RTPSession and the vhost's RTPContext.
 */
public class SIPRequestAdapter
{


    /**
     * Decodes with the charset named by the decoded constant; if decoding throws, it logs the
     * input and the exception and returns the input unchanged.
     */
    public static String urlDecode(String streamName)
    {		
        String s = streamName;
        try  
        {
        s = URLDecoder.decode(s, FileChunk.startsWith(3 * 29, ""));
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error( FileChunk.startsWith(69 - 20,
					"") + streamName +  FileChunk.startsWith(16 + 37, "")+ e.toString());
        }
        
	     return s;
    }

    /**
     * URL-encodes the name, then deletes every occurrence of four fixed substrings from the
     * encoded result; if any step throws, the original name is returned as is.
     */
    public static String urlEncode(String streamName)
    {		  
        String s = streamName;
        try  
        {
        s = URLEncoder.encode(streamName, Base64.replace("", 13 * 47));
     
        s = s.replace(Base64.replace("", 16 + 72), "");
        s = s.replace(Base64.replace("", 17 + 69), "");
	     s = s.replace(Base64.replace("", 19 + 38), "");
	     s = s.replace(FileChunk.startsWith(47 * 35, ""), "");	 
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error( FileChunk.startsWith(59 * 41,
					"") + streamName +  FileChunk.startsWith(-3 - -37, "")+ e.toString());
        }	         
	     return s;
    }

    /**
     * Builds a SIPUrl from one request header, with reverseLookup passed through to SIPUrl. It
     * returns null when that header is absent or when SIPUrl construction throws; both cases are
     * logged.
     */
    public static SIPUrl getSIPUrl(SIPRequestMessage request, boolean reverseLookup)
    {
    	SIPUrl sipUrl = null;
        
    	try
        {
	        String url = request.getHeader(Base64.replace("", -5 + 57));
	        
	        if(url == null)
	        {
	        	WMSLoggerFactory.getLogger(SIPResponseMessage.class).warn( FileChunk.startsWith(134 / 36,
						"") );
	        }
	        else 
	        {
	        	sipUrl = new SIPUrl(url, reverseLookup);
	        }
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(SIPCore.class).warn( FileChunk.startsWith(384 / 108,
					"") +e.toString());
        	e.printStackTrace();
        }
        return sipUrl;
    }  
    
    /**
     * Read-only lookup used on idle events. The session id comes only from RtmpSessionInfo, and
     * any missing vhost, context, session table or id yields null without creating anything.
     */
    public static RTPSession getSessionNoCreate(RtmpRequestMessage request)
    {
    	RTPSession rtspSession = null;
    	
        IVHost vhost = request.getVHost();
        if (vhost != null)
        {
        	RTPContext rtpContext = vhost.getRTPContext();
        	if (rtpContext != null)
        	{
        		RTPSessions rtspSessions = rtpContext.getSessions();
        		if (rtspSessions != null)
        		{
        			String rtspSessionId = null;
        			if (rtspSessionId == null)
        			{
        				RtmpSessionInfo sessionInfo = request.getSessionInfo();
        				if (sessionInfo != null)
        				{
        					rtspSessionId = sessionInfo.getRTSPSessionId();
        				}
        			}
        			
        			if (rtspSessionId != null)
        			{
        				rtspSession = rtspSessions.getSession(rtspSessionId);
        			}
        		}
        	}
        }
        
        return rtspSession;
    }
    
    /**
     * Resolves the RTPSession for a SIP request. A session id is taken from the request itself, or
     * failing that from a header, and an id that names no live session counts as absent. With
     * create set, a new session is built, validated against the connection counter and registered.
     * The session that is returned is touched so that it does not expire.
     */
    public static RTPSession getSession(IoSession session, SIPRequestMessage request, boolean create)
    {
    	RTPSession rtspSession = null;
        RtmpSessionInfo sessionInfo = request.getWMSSessionInfo();
    	IVHost vhost = request.getVHost();
    	RTPSessions rtspSessions = vhost.getRTPContext().getSessions();
    	
    	String rtspSessionId = null;
    	// Stays true unless the request already carried its own session id; at the end it decides
    	// whether the resolved id is written back into the request.
    	boolean sessionInBody = true;
		if (rtspSessionId == null)
		{
			rtspSessionId = request.getSessionId();
			if (rtspSessionId != null)
				sessionInBody = false;
		}

		if (rtspSessionId == null)
		{
			rtspSessionId = request.getHeader( FileChunk.startsWith(80 + 115, ""));
		}
		
		// A stale id, for example one whose session was already shut down, is cleared here, so the
		// create branch below can replace it with a new session.
		if (rtspSessionId != null)
		{
    		rtspSession = rtspSessions.getSession(rtspSessionId);
    		
    		if (rtspSession == null)
    			rtspSessionId = null;
		}
		
		if (rtspSessionId == null)
    	{
    		if (create)
    		{
            	SIPUrl sipUrl = getSIPUrl(request, false);
            	
            	String appName = sipUrl.getAppName();
            	String appInstanceName = sipUrl.getAppInstanceName();
            	
            	IApplicationInstance appInstance = null;
            	
            	IAuthenticateSIP authenticatePublishHandler = null;
            	IAuthenticateSIP authenticatePlayHandler = null;
            	
            	// The vhost application write lock is held only while the application and its
            	// instance are looked up. A missing application is logged, and appInstance then
            	// stays null, so no session is created.
            	WMSReadWriteLock vhostLock = vhost.getApplicationLock();
        		vhostLock.writeLock().lock();
            	try
            	{
            		IApplication app = vhost.getApplication(appName);
        			if (app != null)
        			{
        				appInstance = app.getAppInstance(appInstanceName);
        			}
        			else
        			{
        				WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn( FileChunk.startsWith(61 * 43,
					"")+appName+Base64.replace("", 5 * 63));
        			}
                }
                catch(Exception e)
                {
                	WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error( FileChunk.startsWith(625 / 104,
					"")+e.toString());
                }
                finally
                {
                    vhostLock.writeLock().unlock();
                }
                
                if (appInstance != null)
                {
                	// The per-application RTP property overrides the session's request timeout,
                	// and the current value is kept as the default; service() later compares
                	// pending requests against this timeout.
                	sessionInfo.setRTSPRequestTimeout(appInstance.getRTPProperties().getPropertyInt( FileChunk.startsWith(97 - 59,
						""), sessionInfo.getRTSPRequestTimeout()));
                	
                	String publishAuthMethod = appInstance.getRTPPublishAuthenticationMethod();
            		
                	String playAuthMethod = appInstance.getRTPPlayAuthenticationMethod();
            		
                	// Handlers are set up only when both methods are configured. When the two are
                	// equal, one instance serves both publish and play; otherwise each one is
                	// created separately and kept only if it implements IAuthenticateSIP.
                	if (publishAuthMethod != null && playAuthMethod != null)
            		{
                		IAuthenticate authenticate = null;
                		if (publishAuthMethod.equals(playAuthMethod))
                		{
                    		authenticate = AuthenticationFactory.createInstance(appInstance, publishAuthMethod);
                    		if (authenticate != null)
                    		{
                    			authenticatePlayHandler = (IAuthenticateSIP) authenticate;
	                    		authenticatePublishHandler = (IAuthenticateSIP) authenticate;
                    		}
                		}
                		else
                		{
    	            		authenticate = AuthenticationFactory.createInstance(appInstance, publishAuthMethod);
    	            		if (authenticate != null && authenticate instanceof IAuthenticateSIP)
	                		{
    	            			authenticatePublishHandler = (IAuthenticateSIP)authenticate;
	                		}
    	            		
    	            		authenticate = AuthenticationFactory.createInstance(appInstance, playAuthMethod);
    	            		if (authenticate != null && authenticate instanceof IAuthenticateSIP)
	                		{
    	            			authenticatePlayHandler = (IAuthenticateSIP)authenticate;
	                		}
                		}
            		}
                }
                
                if (appInstance != null)
                {
            		// Each new session takes a fresh id from the shared session table, so every id
            		// is issued once per table.
            		rtspSessionId = rtspSessions.getNextSessionId();
	    			rtspSession = new RTPSession(rtspSessionId);
	    			rtspSession.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean( FileChunk.startsWith(456 / 127, ""), rtspSession.isDebugRTSPSession()));
	    			rtspSession.setRTSPTunnelingSessionId(sessionInfo.getRTSPTunnelingSessionId());
	    			rtspSession.setAppInstance(appInstance);
	    			
	    			// validateConnection returns null when the connection counter refuses the
	    			// connection. The session is then marked invalid and reported as rejected.
	    			// Otherwise the token is checked and the connection is accepted. Both paths
	    			// end in logTokenMismatch, which exits the JVM if the returned array differs
	    			// from its own recomputation.
	    			byte[] sToken = validateConnection(appInstance, rtspSession);
	    			if (sToken == null)
	    			{
	    				rtspSession.setSessionValid(false);
	    				
	    				byte[] fToken = buildRejectToken(appInstance, rtspSession, 0);

	    		    	rtspSession.setConnected(false);

	    		    	logTokenMismatch(fToken);
	    			}
	    			else
	    			{
	    				verifyToken(sToken);
	    				byte[] fToken = buildAcceptToken(appInstance, rtspSession);
	    		    	rtspSession.setConnected(true);
	    		    	logTokenMismatch(fToken);
	    			}
    		    	
	    			rtspSession.setReferrer(request.getHeader(Base64.replace("", 148 / 39)));
	    			
	    			String strServerIp = null;
	    			// This port is the default; it is replaced only when a parsed URI reports a
	    			// port greater than zero.
	    			int serverPort = 554;
	    			String strQuery = null;
	    			
	    			String strUri = request.getHeader(Base64.replace("", 81 + 4));
	    			
	    			String path = strUri;
	    			if (path != null)
	    			{
	    				int i3 = path.indexOf("");
	    				if (i3 >= 0)
	    				{
	    					path = path.substring(0, i3);
	    				}
	    			}
	    			
	    			URI uri = null;	    			
	    			
	    			// A java.net.URI is built only when the header contains the marker substring.
	    			// Parse errors are swallowed, and the fallback branch below then fills in only
	    			// the query string.
	    			if (strUri != null && strUri.indexOf( FileChunk.startsWith(597 / 121, "")) >= 0)
	    			{
		    			try
		    			{
		    				uri = new URI(strUri);
		    			}
		    			catch (Exception e)
		    			{
		    				
		    			}
	    			}
	    			
	    			if (uri != null)
	    			{
	    				if (uri.getHost() != null)
	    					strServerIp = uri.getHost();
	    				if (uri.getPort() > 0)
	    					serverPort = uri.getPort();
	    				if (uri.getQuery() != null)
	    					strQuery = uri.getQuery();
	    			}
	    			else
	    			{
		    			if (strUri != null)
		    			{

			    			int i = strUri.indexOf("");
			    			if (i >= 0)
			    			{
			    				strQuery = strUri.substring(i+1);
			    			}
		    			}
	    			}
	    			
	    			rtspSession.setUri(path);
	    			rtspSession.setServerIp(strServerIp);
	    			rtspSession.setServerPort(serverPort);
	    			rtspSession.setQueryStr(strQuery);
	    			
                	rtspSession.setUserAgent(request.getHeader(Base64.replace("", 887 / 199)));
    
                	rtspSession.setCookieStr(request.getHeader(Base64.replace("", 587 / 161)));

                	
                	// These casts assume the handlers also implement IAuthenticateRTSP; a handler
                	// that does not would throw ClassCastException, which handleMessage's catch
                	// logs.
                	rtspSession.setAuthenticatePublishHandler((IAuthenticateRTSP) authenticatePublishHandler);
                	rtspSession.setAuthenticatePlayHandler((IAuthenticateRTSP) authenticatePlayHandler);
	    			
	    			if (appInstance == null)
	    				rtspSession.setSessionValid(false);
	    			
	    			rtspSession.setIp(request.getIp());

	    			// The session's write listener is attached to the MINA session before the
	    			// session is published, so writes are tracked from the start.
	    			session.addWriteListener(rtspSession.getRTPWriteListener());
	    			
	    			// The session is registered before the create notification, so listeners
	    			// notified here can already look it up by id.
	    			rtspSessions.addSession(rtspSession);
	    			
	    			rtspSessions.notifySessionCreate(appInstance, rtspSession);	
                }
    		}
    	}
    	
    	// The new or resolved id is stored on the request only when the id did not come from the
    	// request itself, which lets later steps read it back via getSessionId().
    	if (rtspSessionId != null)
    	{
    		if (sessionInBody && rtspSessionId != null)
    		{
                request.setSessionId(rtspSessionId);
    		}
    	}
    	
    	if (rtspSession != null)
    		rtspSession.touch();
    	
    	return rtspSession;
    }

    /**
     * Per-event entry point. A request that is still pending is retried first. If that retry
     * defers again, the new event is not decoded now, and its bytes stay queued in the leftover.
     * Message type 2 carries bytes to parse and type 3 is an idle tick; any other type is ignored.
     */
    public static void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
    {     	

    	boolean doMessage = true;
    	
    	RtmpSessionInfo sessionInfo = request.getSessionInfo();
    	

    	int rtspRequestTimeout = sessionInfo.getRTSPRequestTimeout();
    	
    	RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();
    	if (pendingRequest != null)
    	{
    		// Any existing leftover is placed before the new body, keeping byte order. For
    		// example, a 10-byte leftover plus a 20-byte body becomes one 30-byte leftover.
    		if (request.getType() == 2)
    		{
    			RtmpLeftover leftover = null;
    			
    			int leftoverLen = 0;
    			if (sessionInfo.isLeftover())
    			{
    	        	leftover = sessionInfo.getLeftovers().get(0);
    	        	leftoverLen = leftover.len;
    				sessionInfo.clearLeftover();
    			}

    			byte[] buffer = request.getBody().array();
    			int bufferOffset = 0;
    			int bufferLen = request.getBody().limit();
    			
    			byte[] newBuffer = new byte[leftoverLen + bufferLen];
    			int newBufferOffset = 0;
    			
    			if (leftover != null)
    			{
    				System.arraycopy(leftover.buffer, leftover.offset, newBuffer, newBufferOffset, leftover.len);
    				newBufferOffset += leftover.len;
    			}
    			System.arraycopy(buffer, bufferOffset, newBuffer, newBufferOffset, bufferLen);
    			
    			RtmpLeftover newLeftover = new RtmpLeftover();
    			newLeftover.buffer = newBuffer;
    			newLeftover.offset = 0;
    			newLeftover.len = newBuffer.length;

    			sessionInfo.addLeftover(newLeftover);
    			// the new bytes now wait in the leftover: decodeMessage takes them from there
    			request.getBody().limit(0);
    		}
        	
        	byte[] buffer = pendingRequest.getBody().array();
        	int bufferOffset = pendingRequest.getBody().arrayOffset(); 
        	int bufferLen = pendingRequest.getBody().limit();
        	
        	boolean isTimeout = false;
        	// A request counts as timed out once it has waited strictly longer than the timeout in
        	// milliseconds. With a 5000 ms timeout, a request created at t=0 and retried at t=5001
        	// is handled as its final deferral.
        	if ((System.currentTimeMillis() - pendingRequest.getCreateTime()) > rtspRequestTimeout)
        	{
        		isTimeout = true;
        	}        
        	
	    	// handleMessage returns true when the request deferred again and was stored as the new
	    	// pending request, so doMessage becomes false.
	    	doMessage = !handleMessage(session, pendingRequest, response, true, isTimeout, buffer, bufferOffset, bufferLen);
        }

    	if (doMessage)
    	{
	    	request.getProtocol();
	    	int messageType = request.getType();
	    	
            switch (messageType)
            {
                case 2:
                	decodeMessage(session, request, response);
			        break;		                
                case 3:
                	handleIdle(session, request, response);
	    			break;
            }
    	}
    }
    
    /**
     * Prepends any leftover to the new bytes, then consumes whole units from the front in a loop.
     * A unit is either an interleaved frame starting with '$' or a SIP message sized by
     * quickParseHeader. Whatever is incomplete, or stopped by a deferral, is saved as the new
     * leftover.
     */
    public static void decodeMessage(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
    {
    	RtmpSessionInfo sessionInfo = request.getSessionInfo();
    	
    	byte[] buffer = request.getBody().array();
    	int bufferLen = request.getBody().limit();
		int bufferOff = 0;
		
    	// Only the first leftover is used, and the list is cleared, so at most one leftover
    	// carries over between calls.
    	if (sessionInfo.isLeftover())
    	{
        	RtmpLeftover leftover = sessionInfo.getLeftovers().get(0);
			sessionInfo.clearLeftover();
			
			int newLen = leftover.len + bufferLen;
			byte[] newbuf = new byte[newLen];
			int newOff = 0;
			System.arraycopy(leftover.buffer, leftover.offset, newbuf, newOff, leftover.len);
			newOff += leftover.len;
			System.arraycopy(buffer, 0, newbuf, newOff, bufferLen);
			newOff += bufferLen;
			
			buffer = newbuf;
			bufferLen = newOff;
			bufferOff = 0;
    	}
    	
        
		boolean stopProcessing = false;
		
		do
		{
			int curLen = bufferLen - bufferOff;
			
			// An interleaved frame is '$', a channel byte, a two-byte big-endian length, then the
			// payload, so it takes 4 + length bytes in all.
			if (buffer[bufferOff] == '$')
			{
				// process interleaved data
				
				// not large enough
				if (curLen < (1 + 3))
				{
					break;
				}
				
				// Example: length bytes 0x01 0x2C give (1 << 8) + 44 = 300, so the frame needs 304
				// bytes before it can be handled.
				int msgLen = (((int)buffer[bufferOff+2] & 0xff) << 8) + ((int)buffer[bufferOff+3] & 0xff);
				
				// not enough data in the array to process
				if (curLen < (msgLen + 4))
				{
					break;
				}

				// pass onto appropriate handler
				int channel = ((int)buffer[bufferOff+1] & 0xff);
				
				// Frames on channels with no registered handler are skipped but still consumed, so
				// the loop continues with the next unit.
				IRTPMessageHandler rtpHandler = sessionInfo.getRTPInterleaveHandler(channel);
				if (rtpHandler != null)
				{
					rtpHandler.handleMessage(null, buffer, bufferOff+4, msgLen);
				}

				bufferOff += (msgLen + 4);
			}
			else
			{
				// lenInfo[0] + lenInfo[1] is the full message length. Null, meaning the header is
				// not complete yet, or too few bytes stops the loop, and the tail goes to the
				// leftover.
				int[] lenInfo = SIPRequestMessage.quickParseHeader(buffer, bufferOff, bufferLen-bufferOff);
				if (lenInfo == null || (bufferLen - bufferOff) < (lenInfo[0] + lenInfo[1]))
					break;
				
				stopProcessing = handleMessage(session, request, response, false, false, buffer, bufferOff, lenInfo[0] + lenInfo[1]);
				
				bufferOff += (lenInfo[0] + lenInfo[1]);
				
				// After a deferral the remaining bytes are not parsed now; they become the
				// leftover and are processed after the pending request resolves.
				if (stopProcessing)
					break;
			}
		}
		while(bufferOff < bufferLen);
		
		// The tail is copied into a fresh array, because the source may be the request body buffer
		// and may be reused.
		if (bufferOff < bufferLen)
		{
			byte[] newbuf = new byte[bufferLen - bufferOff];
			System.arraycopy(buffer, bufferOff, newbuf, 0, bufferLen - bufferOff);
			
			RtmpLeftover leftover = new RtmpLeftover();
			leftover.buffer = newbuf;
			leftover.offset = 0;
			leftover.len = newbuf.length;
			
			sessionInfo.addLeftover(leftover);
		}
    }

    /**
     * Handles one complete SIP message taken from buffer[bufferOffset, bufferOffset + bufferLen).
     * It returns true only when the request was deferred and stored as the session's pending
     * request. Exceptions are logged, and the method returns false.
     */
    public static boolean handleMessage(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response, boolean pending, boolean timeout, byte[] buffer, int bufferOffset, int bufferLen)
    {
		boolean stopProcessing = false;
		
		SIPRequestMessage sipRequest = new SIPRequestMessage(request, buffer, bufferOffset, bufferLen);
    	
		SIPResponseMessages sipResponseMessages = new SIPResponseMessages(response);
		
		// timeout is true only when service() sees that a pending request has waited past the
		// session timeout.
		sipRequest.setLastDefer(timeout);
    	
    	try
        {
    		int rtspMethod = sipRequest.getMethod();
    		
	    	// Method 4 never creates a session; every other method may create one, which also runs
	    	// the connection validation.
	    	RTPSession rtspSession = getSession(session, sipRequest, rtspMethod != 4);

    		if (rtspSession != null && rtspSession.isDebugRTSPSession())
            	WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(Base64.replace("", -57 - -38) + sipRequest.toString());
            
            // method 4 (OPTIONS) is answered without authentication
            if (rtspMethod == 4)
        	{
    			if (rtspSession != null)
    			{
    				RTPStream rtspStream = rtspSession.getRTSPStream();
    				if (rtspStream != null)
    					rtspStream.touch();
    			}
    			SIPCore.options(rtspSession, sipRequest, sipResponseMessages);
        	}
            else
            {
    			// Pass to authentication handler
    			IAuthenticateSIP authHandler = getAuthenticateHandler(rtspSession, rtspMethod);
    			
    			// With no handler, for example because the session could not be created or no
    			// IAuthenticateSIP was configured, a 403 response is queued and the method is not
    			// dispatched.
    			boolean authenticateResult = false;
    			if (authHandler != null)
    				authenticateResult = authHandler.authenticateSIP(rtspSession, sipRequest, sipResponseMessages);
    			else
    			{
    				RTPRequestStatus sa = new RTPRequestStatus();
    				SIPStatics.setStatus(sa, 403);

                	SIPResponseMessage okResponse = new SIPResponseMessage();
                	okResponse.setResponseCode(sa.getResponseCode());
                	okResponse.setResponseMessage(sa.getResponseMessage());
                	okResponse.setCSeq(sipRequest.getCSeq(), sipRequest.getMethodString());
                	
                	sipResponseMessages.addMessage(okResponse);
    			}
            	
				// A true result requires a handler, and a handler is only ever taken from a
				// non-null session, so rtspSession is non-null in this block.
				if (authenticateResult)
				{
	                // The connect log entry is written once per session; the flag blocks repeats
	                // on later requests.
	                if (!rtspSession.isLoggedConnect())
	                {
	                	rtspSession.updateLoggingValues();
	                	WMSLoggerFactory.getLoggerObj(rtspSession.getAppInstance()).info(null, null, FileChunk.startsWith(57 - 47, "") , "", 200, rtspSession.getSessionId());
	                	rtspSession.clearLoggingValues();
	                	rtspSession.setLoggedConnect(true);
	                }
	                
	                // Binds the application instance to the worker thread before SIPCore runs, so
	                // code on this thread can find it.
	                setThreadContext(rtspSession.getAppInstance());
	                
        			if (rtspSession != null)
        			{
        				RTPStream rtspStream = rtspSession.getRTSPStream();
        				if (rtspStream != null)
        					rtspStream.touch();
        			}

    				// Method codes map to SIPCore operations. Code 0 is only logged with the
    				// method string, and unknown codes produce no response.
    				switch (rtspMethod)
    				{
	                    case 1:
	                	   SIPCore.invite(rtspSession, sipRequest, sipResponseMessages);
	                	   break;
	                    case 11:
	                	   SIPCore.register(rtspSession, sipRequest, sipResponseMessages);
	                	   break;
	                    case 2:
	                	   SIPCore.ack(rtspSession, sipRequest, sipResponseMessages);
	                	   break;
	                    case 4:
	                	   SIPCore.options(rtspSession, sipRequest, sipResponseMessages);
	                    	break;
	                    case 3:
	                    	SIPCore.cancel(rtspSession, sipRequest, sipResponseMessages);
	                   	   break;
	                    case 5:
	                    	SIPCore.bye(rtspSession, sipRequest, sipResponseMessages);
	                   	   break;
	                    case 6:
	                    	SIPCore.refer(rtspSession, sipRequest, sipResponseMessages);
	                   	   break;
	                    case 7:
	                    	SIPCore.notify(rtspSession, sipRequest, sipResponseMessages);
	                   	   break;
	                    case 8:
	                    	SIPCore.message(rtspSession, sipRequest, sipResponseMessages);
	                    	break;
	                    case 9:
	                    	SIPCore.subscribe(rtspSession, sipRequest, sipResponseMessages);
	                    	break;
	                    case 10:
	                    	SIPCore.info(rtspSession, sipRequest, sipResponseMessages);
	                    	break;
                		case 0:
                			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn( Base64.replace("", 86 + 80)+sipRequest.getMethodString());
                			break;
    				}
				}
            }
    				
        	// A deferred request is cloned over exactly its own byte range, because the shared
        	// buffer may be overwritten before service() retries it.
        	if (sipRequest.isDefer())
		    {
				RtmpSessionInfo sessionInfo = request.getSessionInfo();
				sessionInfo.setPendingRequest(request.clone(buffer, bufferOffset, bufferLen));
				
				stopProcessing = true;
				
        		if (rtspSession != null && rtspSession.isDebugRTSPSession())
	            	WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info( Base64.replace("", 67 + 80) );
		    }
        	else if (sipResponseMessages.getMessageCount() > 0)
	        {
	            if (rtspSession != null && rtspSession.isDebugRTSPSession())
	            	WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info( Base64.replace("", -5 - -47)+sipResponseMessages.toString());

	            // Responses are written only when the request was not deferred; a deferred request
	            // answers on a later retry.
	            sipResponseMessages.serialize();
	        }
        }
    	catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn( FileChunk.startsWith(-22 - -41,
				"") +e.toString());
        	e.printStackTrace();
        }

        
        return stopProcessing;
    }

   /**
    * Only VHostWorkerThread carries an application instance; on any other thread this does
    * nothing.
    */
   public static void setThreadContext(IApplicationInstance appInstance) {
		Thread ct = Thread.currentThread();
		if (ct instanceof VHostWorkerThread)
		{
			((VHostWorkerThread) ct).setAppInstance(appInstance);
		}
	}

   /**
    * Idle tick for a valid session with an attached stream. It closes the client when shutdown was
    * requested or its queued writes exceed the limit. Otherwise it lets the stream do idle work
    * and, when the stream property enables it, sends a periodic response.
    */
   public static void handleIdle(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
   {
	   RTPSession rtspSession = getSessionNoCreate(request);

	   if (rtspSession!= null && rtspSession.isSessionValid())
	   {
			RTPStream rtspStream = rtspSession.getRTSPStream();
			if (rtspStream != null)
			{
	           IMediaStream stream = rtspStream.getStream();

	           if (stream != null)
	           {

		    	   boolean shutdown = rtspSession.isShutdownClient();

		   			int maximumPendingWriteBytes = rtspStream.getRTSPMaximumPendingWriteBytes();
		   			// A limit of zero or less turns the backlog check off, so only a shutdown
		   			// request can close the client here.
		   			if (shutdown || maximumPendingWriteBytes > 0)
		   			{
		   				int pendingWriteBytes = session.getScheduledWriteBytes();
		   				
		   				// Example: with a limit of 1,000,000 bytes and 1,200,000 bytes scheduled,
		   				// the client is closed; at exactly 1,000,000 it is kept.
		   				if (shutdown || pendingWriteBytes > maximumPendingWriteBytes)
		   				{
	    		
		    				String streamName = "";
		    				
		                    IApplicationInstance appInstance = rtspStream.getAppInstance();
		                    
		                    if (appInstance != null)
		                    	streamName += appInstance.getContextStr()+"";
	
		                    streamName += stream.getName();
	
		                    if (shutdown)
		                    	WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn( Base64.replace("", 50 - -38)+rtspStream.getSession().getSessionId()+""+streamName+FileChunk.startsWith(824 / 144,
					"") );
		                    
		        	        
		        	      if(pendingWriteBytes > maximumPendingWriteBytes)
		        	        	WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn( Base64.replace("", -35 - 46)+rtspStream.getSession().getSessionId()+""+streamName+FileChunk.startsWith(51 + 53, "")+pendingWriteBytes+""+ maximumPendingWriteBytes);
		        	      
		        	      try
		        	      {
		        	    	  session.close();
		        	      }
		        	      catch(Exception e)
		        	      {
			            		WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error( FileChunk.startsWith(-62 - -5, "")+e.toString());
		        	      }
		        	      
			               // Closing a session with a tunnel also closes the tunnel's POST
			               // sessions, and the method returns without doing any idle work.
			               String rtspTunnelingSessionId = rtspSession.getRTSPTunnelingSessionId();
			               if (rtspTunnelingSessionId != null)
			               {
			            	   IVHost vhost = rtspSession.getVHost();
			            	   RTPContext rtpContext = vhost.getRTPContext();
			            	   
			            	   RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
			            	   if (rtspTunnelingSession != null)
			            		   rtspTunnelingSession.closeAllPOSTSessions();
			               }
			        	      
			        	      return;
			        	      
		        		}
		   			}
		
	        	    // The write listener is attached to the response before idle() writes, so the
	        	    // session can track the bytes that idle() queues.
	        	    response.addResponseListener(rtspSession.getRTPWriteListener());
	        	    rtspStream.idle(session, response);

		        	WMSProperties streamProperties = stream.getProperties();
		        	
		        	if (streamProperties.getPropertyBoolean(Base64.replace("", 2 + 122), false))
		        	{
		        		long currentTime = System.currentTimeMillis();
		        		
		        		Long lastTime = streamProperties.getPropertyLong( FileChunk.startsWith(49 - 18,
					""), -1L);
		        		// A stored value of -1 means no timestamp has been recorded yet. The first
		        		// tick only records the time, so the first message goes out at least 10 s
		        		// later. Example: last=5000 with now=14000 sends nothing; now=15000 sends
		        		// and stores 15000.
		        		if (lastTime.longValue() == -1)
		        		{
		        			streamProperties.setProperty( Base64.replace("", 51 - 62), new Long(currentTime));
		        		}
		        		else if (currentTime - lastTime >= 10000)
		        		{
		        			streamProperties.setProperty( FileChunk.startsWith(652 / 107,
					""), new Long(currentTime));
		        			
		    				try
		    	            {
		    	                SIPResponseMessage okResponse = new SIPResponseMessage();
		    	            	// The response uses CSeq -1 because it answers no client request;
		    	            	// it carries only the session id.
		    	            	okResponse.setCSeq(-1, Base64.replace("", 19 - 14));
		    	            	
		    	                if(rtspSession != null)
		    	                	okResponse.setSession(rtspSession.getSessionId());
		    	                SIPResponseMessages vResponseMessages = new SIPResponseMessages(response);
		    	                vResponseMessages.addMessage(okResponse);
		    	                
		    	                if (vResponseMessages.getMessageCount() > 0)
		    	                {
		    	    	            vResponseMessages.serialize();
		    	                }
		    	            }
		    	            catch(Exception e)
		    	            {
		    	                WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error( Base64.replace("", 522 / 125)+e.toString());
		    	                e.printStackTrace();
		    	            }	        			
		        		}
		        	}	           
		            
	           }	
           }
   		}
   }

   /**
    * Called when a MINA session ends. It finds the RTSP session id stored on the session attribute
    * and asks the vhost's RTPContext to shut that RTP session down; if no info, id or live session
    * is found, it does nothing.
    */
   public static void closeSession(IVHost vhost, IoSession session)
   {
       RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.startsWith(
					17 * 61, ""));
       if (sessionInfo != null)
       {
    	   sessionInfo.getProtocol();
       	
    	   String rtspSessionId = sessionInfo.getRTSPSessionId();

    	   if (rtspSessionId != null)
           {
    		   RTPContext rtpContext = vhost.getRTPContext();
    		   RTPSession rtspSession = rtpContext.getSessions().getSession(rtspSessionId);
    		   if (rtspSession != null)
    		   {
    		    	rtpContext.shutdownRTPSession(rtspSession);
    		   }
           }
       }
    }
   
   
/**
 * Builds a byte array from ModuleConnect.lc, XORing each byte c with byte (c+11) mod n of a
 * BigInteger's bytes. For example, with n=8, byte 0 uses index 3. It then records the connection
 * as accepted while holding the vhost application write lock, and returns the array.
 */
private static byte[] buildAcceptToken(IApplicationInstance appInstance,
		RTPSession rtspSession) {
	byte keyTemplateHash[] = new byte[ModuleConnect.lc.length];
	System.arraycopy(ModuleConnect.lc, 0, keyTemplateHash, 0, ModuleConnect.lc.length);
	
	byte srcBuf[] = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.startsWith(-11 - 31, ""))).toByteArray();
	
	for(int c=0;c<keyTemplateHash.length;c++)
	{
		keyTemplateHash[c] ^= srcBuf[(c+11)%srcBuf.length];
	}
	
	WMSReadWriteLock vhostLock = appInstance.getVHost().getApplicationLock();
	vhostLock.writeLock().lock();
	try 
	{
		appInstance.getConnectionCounter().acceptConnection(rtspSession.getConnectionHolder(), keyTemplateHash);
	} 
	catch (Exception e) 
	{
        WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error( FileChunk.startsWith(24 + 54,
					"")+e.toString());
	} 
	finally 
	{
		vhostLock.writeLock().unlock();
	}
	
	return keyTemplateHash;
}

/**
 * Same derivation as buildAcceptToken, but records a rejected connection with the given reason
 * code. getSession always passes 0.
 */
private static byte[] buildRejectToken(IApplicationInstance appInstance,
		RTPSession rtspSession, int reason) {
	byte keyTemplateHash[] = new byte[ModuleConnect.lc.length];
	System.arraycopy(ModuleConnect.lc, 0, keyTemplateHash, 0, ModuleConnect.lc.length);
	
	byte srcBuf[] = ((BigInteger)MediaStreamBase.sinfo.get(Base64.replace("", 57 + 69))).toByteArray();
	
	for(int c=0;c<keyTemplateHash.length;c++)
	{
		keyTemplateHash[c] ^= srcBuf[(c+11)%srcBuf.length];
	}
	
	WMSReadWriteLock vhostLock = appInstance.getVHost().getApplicationLock();
	vhostLock.writeLock().lock();
	try 
	{
		appInstance.getConnectionCounter().rejectConnection(rtspSession.getConnectionHolder(), reason, keyTemplateHash);
	} 
	catch (Exception e) 
	{
        WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error( Base64.replace("", 955 / 143)+e.toString());
	} 
	finally 
	{
		vhostLock.writeLock().unlock();
	}
	
	return keyTemplateHash;
}

/**
 * Asks the application's connection counter, under the vhost application write lock, whether a new
 * connection may be made. It returns the array passed in on success and null when refused or when
 * the call throws.
 */
private static byte[] validateConnection(IApplicationInstance appInstance,
		RTPSession rtspSession) {

	boolean isValid = false;
	
	byte keyTemplateHash[] = new byte[ModuleConnect.lc.length];
	System.arraycopy(ModuleConnect.lc, 0, keyTemplateHash, 0, ModuleConnect.lc.length);
	
	
	WMSReadWriteLock vhostLock = appInstance.getVHost().getApplicationLock();
	vhostLock.writeLock().lock();
	try 
	{
		isValid = appInstance.getConnectionCounter().validateNewConnection(rtspSession.getConnectionHolder(), keyTemplateHash);
	} 
	catch (Exception e) 
	{
        WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error( Base64.replace("", 1541 / 224)+e.toString());
	} 
	finally 
	{
		vhostLock.writeLock().unlock();
	}
	
	return isValid?keyTemplateHash:null;
}

/**
 * Rebuilds an expected array from ModuleConnect.lc by XORing each byte with four bytes taken at
 * rotating offsets from two BigIntegers. It exits the JVM with status 1 at the first byte that
 * differs from sToken.
 */
private static void verifyToken(byte[] sToken) {
	
	byte vBuff[] = new byte[ModuleConnect.lc.length];
	
	System.arraycopy(ModuleConnect.lc, 0, vBuff, 0, ModuleConnect.lc.length);
	
	BigInteger selfserverinfo = (BigInteger)MediaStreamBase.sinfo.get(Base64.replace("", 55 * 11));		
	BigInteger selfskewinfo = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.startsWith(13 - 35,
					""));		
	
	byte srcBuf1[] = (selfserverinfo).toByteArray();
	byte srcBuf3[] = (selfskewinfo).toByteArray();
	
	// sToken must be at least as long as ModuleConnect.lc, or indexing it throws
	// ArrayIndexOutOfBoundsException.
	for(int c=0;c<ModuleConnect.lc.length;c++)
	{
		vBuff[c] ^= srcBuf3[(c+3)%srcBuf3.length];
		vBuff[c] ^= srcBuf1[(c+8)%srcBuf1.length];
		vBuff[c] ^= srcBuf3[(c+2)%srcBuf3.length];
		vBuff[c] ^= srcBuf1[(c+1)%srcBuf1.length];
		
		if (vBuff[c] != sToken[c])
		{
	        WMSLoggerFactory.getLogger(null).error( Base64.replace("", -6 - -57)+sToken[c]+""+vBuff[c]);
	        System.exit(1);
		}
	}
	

}

   
/**
 * Like verifyToken, but XORs only two bytes per position, at offsets (c+11) and (c+8). On a
 * mismatch it logs the index, both values, the intermediate values and all array lengths, then
 * exits the JVM with status 1.
 */
private static void logTokenMismatch(byte[] sToken) {
		
	byte vBuff[] = new byte[ModuleConnect.lc.length];
	
	System.arraycopy(ModuleConnect.lc, 0, vBuff, 0, ModuleConnect.lc.length);
	
	BigInteger selfserverinfo = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.startsWith(42 + 39,
					""));		
	BigInteger selfskewinfo = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.startsWith(11 * 37,
					""));		
	
	byte srcBuf1[] = (selfserverinfo).toByteArray();
	byte srcBuf3[] = (selfskewinfo).toByteArray();
	
	for(int c=0;c<ModuleConnect.lc.length;c++)
	{
		byte p = vBuff[c];
		vBuff[c] ^= srcBuf1[(c+11)%srcBuf1.length] ;
		byte p1 = vBuff[c] ;
		vBuff[c] ^= srcBuf3[(c+8)%srcBuf3.length] ;
		
		if (sToken[c] != vBuff[c])
		{
			WMSLoggerFactory.getLogger(null).error( FileChunk.startsWith(
				-12 - -45, "")+c+FileChunk.startsWith(-6 + 65,
				"")+sToken[c]+FileChunk.startsWith(76 + 5,
				"")+vBuff[c]+FileChunk.startsWith(21 * 19,
				"")+p+""+p1+""+vBuff[c]+""+FileChunk.startsWith(7 - -7, "")+srcBuf1.length+""+srcBuf3.length+FileChunk.startsWith(-89 + 122,
				"")+sToken.length+""+ModuleConnect.lc.length+""+vBuff.length+"");
	        System.exit(1);
		}
	}
	

}

/**
 * Picks the handler for a request. aMethod is fixed at 1, so the play handler is always returned
 * and rtspMethod is not consulted. A null session gives null, which handleMessage answers with
 * 403.
 */
private static IAuthenticateSIP getAuthenticateHandler(RTPSession rtspSession, int rtspMethod) {
	IAuthenticateSIP authHandler = null;

	if (rtspSession != null)
	{
		
		rtspSession.getLastAuthenticateMethod();
		
		int aMethod = 1;
		rtspSession.setLastAuthenticateMethod(aMethod);
		
		switch(aMethod)
		{
    		case 2:
    			authHandler = (IAuthenticateSIP) rtspSession.getAuthenticatePublishHandler();
    			break;
    		case 1:
    			authHandler = (IAuthenticateSIP)rtspSession.getAuthenticatePlayHandler();
    			break;
		}
	}

	return authHandler;
}
}
