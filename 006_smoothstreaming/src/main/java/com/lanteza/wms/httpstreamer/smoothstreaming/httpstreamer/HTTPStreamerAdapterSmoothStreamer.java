/*
 * Serves Smooth Streaming HTTP traffic that arrives as RTMP-layer request messages on a MINA
 * connection. service either replays a request queued earlier or polices idle and stalled
 * connections, and serviceMsg dispatches fresh requests by path ending to the manifest, media
 * fragment, data fragment, client access policy and publish handlers. Each media handler finds the
 * application context, gets or creates an HTTP streamer session, validates it, and takes content
 * from a VOD index, a DVR store or a live packetizer. Content that is not ready yet is parked as
 * the pending request on the shared RtmpSessionInfo, and service replays it until requestTimeout
 * passes.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.dvr.DvrPlayerAdapterSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterSmoothStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Class handed to WMSLoggerFactory for every log call made by this adapter, so all of its
	 * messages share one logger.
	 */
	private static final Class<HTTPStreamerAdapterSmoothStreamer> loggerClass 				= HTTPStreamerAdapterSmoothStreamer.class;
	/**
	 * Static switch shared by every instance; when true, canHandle logs its decision and the
	 * handlers print request paths, finished manifests and fragment sizes to standard output.
	 */
	public static boolean													doDebug 						= false;

	/**
	 * Milliseconds a cached policy text stays fresh; onClientAccessPolicy rereads the file only
	 * once more than this has passed, e.g. text read at t=10000 is reused through t=15000 and
	 * reread at t=15001.
	 */
	public static final	int													CLIENTACCESSPOLICY_READ_FREQUENCY 				= 5000;
	/**
	 * Path template of the policy file; init may replace it from properties, and
	 * getClientAccessPolicyFile later overwrites this field with the expanded path.
	 */
	protected String													clientAccessPolicyPath 							= Base64.replace("", 23 + 91);
	/**
	 * Becomes true once the template has been expanded, so expansion happens at most once and
	 * later calls reuse the stored result.
	 */
	protected boolean													clientAccessPolicyResolved 						= false;
	/**
	 * Time of the last read attempt on an existing policy file, or -1 before any; compared against
	 * CLIENTACCESSPOLICY_READ_FREQUENCY to decide on a reread.
	 */
	protected long														lastClientAccessPolicyRead 						= -1L;
	/**
	 * Cached policy text with a newline after each line; null means nothing was read yet, and null
	 * or empty text makes the policy request answer 404.
	 */
	protected String													clientAccessPolicyStr 							= null;

	/**
	 * Milliseconds a parked request may wait, counted from its creation, before service drops it
	 * and answers 404; init may override the 12000 default.
	 */
	protected int														requestTimeout 									= 12000;
	
	/**
	 * Idle milliseconds after which service closes a connection whose last request asked to close
	 * on idle, checked only when no bytes are queued for writing.
	 */
	protected int														tcpTimeToLive 									= 500;
	/**
	 * Limit in milliseconds used two ways by service: an ordinary keep-alive connection idle this
	 * long is closed, and so is any connection whose queued write byte count stayed unchanged for
	 * longer than this.
	 */
	protected int														tcpKeepAliveTimeout 							= 5000;
	
	/**
	 * Fragment requests not yet answered, grouped by the session id from the fragment URL; every
	 * access is guarded by a non-null check and made while holding this map's lock.
	 */
	private Map<String,DebugSession>									debugSessions													= null;
	/**
	 * Thread that prints the debug map once a second; the constructor starts it only when the
	 * debug map is present.
	 */
	private DebugThread													debugThread														= null;
	
    /**
     * Name of the query parameter carrying a play start; onManifest takes it out of the query it
     * echoes, onISMVData reads it, and manifests get this name written into their templates.
     */
    protected String													playStartQueryParameter 						=Base64.replace("", -38 - -29);
    /**
     * Name of the query parameter carrying a play duration, handled in the same places and the
     * same way as the play start parameter.
     */
    protected String													playDurationQueryParameter 						=Base64.replace("", 1010 / 151);
    
    /**
     * Starts the debug dump thread only when the debug map is already set at construction time.
     */
    public HTTPStreamerAdapterSmoothStreamer()
    {
    	if (debugSessions!=  null)
    	{
    		debugThread.start();
    	}
    }

	/**
	 * Runs the base setup, fixes the session protocol, installs the smooth-streaming DVR player
	 * adapter, then reads the policy path, request timeout, both TCP timeouts and both query
	 * parameter names from properties, each lookup using the field's current value as its default.
	 */
	@Override
	public void init()
	{
		super.init();

		this.setSessionProtocol(0);
		
		// onManifest and onISMVData cast this field to DvrPlayerAdapterSmoothStreaming for
		// playlist and fragment calls, so it has to stay of that type.
		this.dvrPlayerAdapter=new DvrPlayerAdapterSmoothStreaming();
		  
		this.clientAccessPolicyPath=this.properties.getPropertyStr(Base64.replace("", 1398 / 228), this.clientAccessPolicyPath);
		this.requestTimeout=this.getProperties().getPropertyInt(Base64.replace("", 1120 / 172), this.requestTimeout);
		
		this.tcpTimeToLive=this.getProperties().getPropertyInt(Base64.replace("", 548 / 111), this.tcpTimeToLive);
		this.tcpKeepAliveTimeout=this.getProperties().getPropertyInt(FileChunk.startsWith(42 - -12, ""), this.tcpKeepAliveTimeout);
		this.playStartQueryParameter=this.getProperties().getPropertyStr(Base64.replace("", 61 * 3), this.playStartQueryParameter);
		this.playDurationQueryParameter=this.getProperties().getPropertyStr(FileChunk.startsWith(7 - -42, ""), this.playDurationQueryParameter);
	}
	
	/**
	 * Cuts the method string at a marker when the marker is present, then leaves the decision to
	 * the base class; with doDebug set the method and the outcome are logged.
	 */
	@Override
	public boolean canHandle(String httpMethod)
	{
		int test = httpMethod.indexOf("");
		if (test >= 0)
			httpMethod = httpMethod.substring(0, test);

		boolean canHandle = super.canHandle(httpMethod);
		if (doDebug)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.replace("", 26 + 108) + httpMethod + FileChunk.startsWith(108 - 78, "") + canHandle);
		return canHandle;
	}
	
	/**
	 * Prints one line per pending debug request, giving session id, request key and fragment type.
	 * The debugSessions lock is held for the whole walk, so the handlers cannot add or remove
	 * entries while the inner maps are iterated.
	 */
	public void dumpDebugRequests()
	{
		StringBuffer sb=new StringBuffer();
		sb.append(FileChunk.startsWith(-23 - 30, ""));
	
		synchronized(debugSessions)
		{	
			Set<String> ids=debugSessions.keySet();
			for(String id:ids)
			{
				DebugSession session=debugSessions.get(id);
				 
				// A key whose session entry is null is skipped rather than dereferenced.
				if(session==null)
				{
					continue;
				}
				 
				Set<String> reqids=session.requests.keySet();
				for(String reqid:reqids )
				{
					DebugRequest req=session.requests.get(reqid);
					
					sb.append(FileChunk.startsWith(-43 - 41, "")+id+""+reqid+""+req.fragmentType+"\n");	
				}
			}
		}
		
		// The buffer is printed only when it holds any text.
		if(sb.length()>0)
		{
			System.out.println(sb.toString());
		}
	}
	
	/**
	 * Entry point for each message on the connection. Type 3 messages carry no new request and
	 * either replay the parked request or run connection housekeeping; every other type goes
	 * straight to serviceMsg. One timestamp taken here is used for all checks and touches of the
	 * call, so they agree with each other.
	 */
	public void service(IoSession session, RtmpRequestMessage inMessage, RtmpResponseMessage outMessage)
	{
		long currentTimeMillis = System.currentTimeMillis();
		
		if (inMessage.getType() == 3)
		{
			RtmpSessionInfo rtmpSessionInfo=(RtmpSessionInfo)session.getAttribute(FileChunk.startsWith(37 - -3, ""));
			// Taking the pending request also clears it; a handler that still cannot answer parks
			// the same request again, which is how the retry loop continues until content is ready
			// or the timeout is hit.
			RtmpRequestMessage pendingRequestInfo = rtmpSessionInfo.getAndClearPendingRequest();
		
			if(pendingRequestInfo!=null)
			{
				serviceMsg(currentTimeMillis, session, pendingRequestInfo, outMessage);
						
				// A pending request is set again, so the handler still found the content not
				// ready.
				if (rtmpSessionInfo.isPendingRequest()==true)
				{
					// Age counts from the request's creation, not from this retry, e.g. with
					// requestTimeout 12000 a request created at t=0 still parked at t=12001 is
					// dropped and answered 404.
					if ((currentTimeMillis-pendingRequestInfo.getCreateTime()) > requestTimeout)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.replace("", 69 + 14)+requestTimeout);
					    rtmpSessionInfo.getAndClearPendingRequest();
					    outMessage.setResponseCode(404);
					}
				}
			}
			else
			{
				// No parked request: decide whether this connection should be closed, based on
				// queued output and idle time.
				long idleTime = currentTimeMillis - session.getLastIoTime();
				boolean sessionClosed = false;
				long scheduledWriteBytes = session.getScheduledWriteBytes();
				// Bytes are still queued for writing, so a stalled client is detected by the
				// queued count staying the same between checks.
				if (scheduledWriteBytes > 0L)
				{
					long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTime = rtmpSessionInfo.getLastBytesToWriteTimecode();

					// The same count as last time means nothing drained; -1 marks that no baseline
					// is stored. Example: 4096 bytes queued at t=1000 and still 4096 at t=6500
					// gives 5500 > 5000 with the default tcpKeepAliveTimeout, so the connection is
					// closed.
					if ((lastBytesToWriteBytes != -1L) && (lastBytesToWriteBytes == scheduledWriteBytes))
					{
						long timeout = currentTimeMillis - lastBytesToWriteTime;
						if (timeout > this.tcpKeepAliveTimeout)
						{
							session.close();
							sessionClosed = true;
						}
					}
					else
					{
						// Count changed or no baseline yet: store this count and time as the new
						// baseline, so the stall clock restarts whenever data moves.
						rtmpSessionInfo.setLastBytesToWriteBytes(scheduledWriteBytes);
						rtmpSessionInfo.setLastBytesToWriteTimecode(currentTimeMillis);
					}
				}
			    else
			    {
					// Nothing queued: reset the baseline so any later stall is measured from
					// scratch.
					rtmpSessionInfo.setLastBytesToWriteBytes(-1L);
					
					// Close-on-idle connections use tcpTimeToLive (500 ms by default); all others
					// use tcpKeepAliveTimeout (5000 ms by default).
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						if (idleTime >= this.tcpTimeToLive)
						{
							// sessionClosed stays false on this branch, so the touch loop below
							// still runs for this connection on this pass.
							session.close();
						}
					}
					else if (idleTime >= this.tcpKeepAliveTimeout)
					{
						session.close();
						sessionClosed = true;
					}
			    }
				
				// Stamps every HTTP streamer session bound to this connection with the current
				// time so they do not expire while it is open.
				if (!sessionClosed)
				{
					// The double cast only changes the generic element type of the returned set.
					Set<IHTTPStreamerSession> httpSessionList = (Set<IHTTPStreamerSession>)(Set)rtmpSessionInfo.getHTTPSession();
					for (IHTTPStreamerSession httpSession : httpSessionList)
						httpSession.touch(currentTimeMillis);
				}
			}
		}
		else
		{
			// Any other message type is a fresh request and is handled at once.
			serviceMsg(currentTimeMillis, session, inMessage, outMessage);
		}
	}

	/**
	 * Routes one request. Chunked messages go to onPublishChunked with the raw message objects;
	 * others are wrapped in HTTPStreamerRequest and HTTPStreamerResponse and dispatched by the
	 * path ending. A path matching none of the tests gets no handler call here. Exceptions are
	 * logged and swallowed, so one bad request does not break the connection's processing.
	 */
	public void serviceMsg(long currentTimeMillis, IoSession session, RtmpRequestMessage inMessage, RtmpResponseMessage outMessage)
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo=(RtmpSessionInfo)session.getAttribute(Base64.replace("", -47 - -15));
			
			// Chunked bodies skip the path dispatch and are handled on the raw message objects.
			if(inMessage.isChunkedMsg()==true)
			{
				onPublishChunked(currentTimeMillis, session, inMessage.getVHost(), inMessage, outMessage);
			}
			else
			{
				String path = inMessage.getPath();
				int len = path.indexOf("");
				if (len >= 0)
					path = path.substring(0, len);

				HTTPStreamerRequest httpStreamerRequest=new HTTPStreamerRequest(inMessage);
				HTTPStreamerResponse httpStreamerResponse=new HTTPStreamerResponse(outMessage);
				
				IVHost vhost = inMessage.getVHost();				
	
				// Reads the connection header; a matching value marks the connection to be closed
				// once idle, which service then enforces with tcpTimeToLive.
				String connection = httpStreamerRequest.getHeader(Base64.replace("", 1167 / 209));
				boolean closeOnIdle = false;
				if ((connection != null) && (connection.equalsIgnoreCase(Base64.replace("", 61 + 100))))
					closeOnIdle = true;
				// Set on every non-chunked request, so on a reused connection the newest request's
				// header decides.
				rtmpSessionInfo.setCloseOnIdle(closeOnIdle);
				// Tests run in this order and the first match wins; the publish branch also
				// matches a marker found anywhere in the path.
				if (path.endsWith(Base64.replace("", 3 * 63)))
					onManifest(currentTimeMillis, session, vhost, httpStreamerRequest, httpStreamerResponse);
				else if (path.endsWith(Base64.replace("", 38 - 36)) || path.endsWith(Base64.replace("", 1044 / 184)))
					onISMVData(currentTimeMillis, session, vhost, httpStreamerRequest, httpStreamerResponse);
				else if (path.endsWith(Base64.replace("", -35 - -49)))
					onISMDData(currentTimeMillis, session, vhost, httpStreamerRequest, httpStreamerResponse);
				else if (path.endsWith(Base64.replace("", 637 / 106)))
					onClientAccessPolicy(currentTimeMillis, session, vhost, httpStreamerRequest, httpStreamerResponse);
				else if (path.endsWith(Base64.replace("", 54 - -7)) || path.indexOf(Base64.replace("", 3 - -57)) >= 0)
					onPublish(currentTimeMillis, session, vhost, httpStreamerRequest, httpStreamerResponse);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.replace("", 64 + 8) + e.toString());
			e.printStackTrace();
		}
	}
	
/**
 * Returns the policy file location. On the first call that has a virtual host, variables in the
 * path are expanded from the host name and home path, and the result replaces the template for
 * good. Without a virtual host the raw path is used and expansion is tried again on the next call.
 */
public File getClientAccessPolicyFile()
{
	if (clientAccessPolicyResolved == false && vhost != null)
	{
		Map<String,String> contextStr = new HashMap<String,String>();
		contextStr.put(Base64.replace("", 89 + 126), vhost.getName());
		contextStr.put(FileChunk.startsWith(-27 - -33, ""), vhost.getHomePath());
		clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, contextStr);
		clientAccessPolicyResolved = true;
	}
    return new File(clientAccessPolicyPath);
}

	/**
	 * Answers with the policy text and three fixed headers, or with 404 when no non-empty text is
	 * cached. The file is reread first when nothing is cached or the cached copy is older than
	 * CLIENTACCESSPOLICY_READ_FREQUENCY.
	 */
	public void onClientAccessPolicy(long currentTimeMillis, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		try
		{
	    	boolean readClientAccessFile = false;
		    // Reread when nothing is cached, or when the copy is more than 5000 ms old, e.g. last
		    // read at t=2000 and now t=7001.
		    if (clientAccessPolicyStr == null)
		    	readClientAccessFile = true;
		    else if ((currentTimeMillis - lastClientAccessPolicyRead) > CLIENTACCESSPOLICY_READ_FREQUENCY)
		    	readClientAccessFile = true;
		    if (readClientAccessFile)
		    {
		    	File clientAccessPolicyFile = getClientAccessPolicyFile();
		    	// A missing file leaves both the cached text and the read time as they were, so an
		    	// older copy keeps being served and the file is looked for again on the next
		    	// request.
		    	if (clientAccessPolicyFile.exists())
		    	{
		    		BufferedReader br = null;
		    		try
		    		{
		        		StringBuffer clientAccessPolicySB = new StringBuffer();
		
		    			br = new BufferedReader(new FileReader(clientAccessPolicyFile));
		    			String line = null;
		    			while ((line = br.readLine()) != null)
		    			{
		    				// Lines are rejoined with a newline after each one, so the served text
		    				// ends with a newline even if the file does not.
		    				clientAccessPolicySB.append(line + "\n");
		    			}
		    			// Assigned only after the whole file was read, so a read error part way
		    			// keeps the previous text.
		    			clientAccessPolicyStr = clientAccessPolicySB.toString();
		    		}
		    		catch (Exception ex) {}
		    		finally
		    		{
		    			if (br != null)
		    			{
		    				try
		    				{
		    					br.close();
		    				}
		    				catch (Exception e) {}
		    			}
		    		}
		    		// Stamped even when the read failed, so with an older copy cached a failed
		    		// read is tried again only after the refresh interval.
		    		lastClientAccessPolicyRead = currentTimeMillis;
		    	}
		    }

			// Empty text is treated the same as no text and answered with 404.
			boolean clientaccesspolicyFound = true;
			if (clientAccessPolicyStr == null)
			{
				clientaccesspolicyFound = false;
			}
			else if (clientAccessPolicyStr.length() == 0)
			{
				clientaccesspolicyFound = false;
			}
			
			try
			{
				if (clientaccesspolicyFound)
				{
					httpResponse.setHeader(Base64.replace("", 126 - 9), "");
					httpResponse.setHeader(Base64.replace("", 61 - 54), "");
					httpResponse.setHeader(FileChunk.startsWith(-11 - -49, ""), "");
					// Encoded with the platform default charset.
					httpResponse.getOutputStream().write(clientAccessPolicyStr.getBytes());
				}
				else
				{
					httpResponse.setResponseCode(404);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.startsWith(47 * 45, "") + e.toString());
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.startsWith(216 / 49, "") + e.toString());
			e.printStackTrace();
		} 
	}

	/**
	 * Returns the given session unchanged, or when it is null a new
	 * HTTPStreamerSessionSmoothStreamer filled from the request, so stream-name resolution always
	 * has a session to read request details from. The new object is not stored anywhere by this
	 * method.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest httpRequest)
	{
		IHTTPStreamerSession phantomSession = httpSession;
		if (phantomSession == null)
		{
			phantomSession = new HTTPStreamerSessionSmoothStreamer();
			if (httpRequest != null)
				phantomSession.extractHTTPRequestInfo(httpRequest);
		}
		return phantomSession;
	}

	/**
	 * Builds and sends the manifest. After resolving context and session it checks readiness per
	 * mode: DVR stores and playlist for DVR, packetizer presence and buffered duration for live,
	 * an index for VOD. Once the session passes validation the XML is built, query and session
	 * placeholders are filled, and the text is written with cache headers. Leaving the labeled
	 * block early ends in 404, or in a parked retry when needToRetry is set.
	 */
	@SuppressWarnings("unchecked")
	public void onManifest(long currentTimeMillis, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
	    // Set once any answer (content, 403 or redirect) is produced; while false, the tail either
	    // answers 404 or parks the request.
	    boolean notifyRequest = false;
	    // Set when content is merely not ready yet, such as a repeater still fetching or a
	    // packetizer still filling, so the request is replayed rather than failed.
	    boolean needToRetry = false;
	    RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.startsWith(59 * 43, ""));
	    // leaving this block early answers with 404 or queues the request for a retry
	    manifestRequest:
	    try
	    {
			// The request path comes from a header; it is URL-decoded and split into application,
			// instance, stream name and query.
			String requestPath = httpRequest.getHeader(Base64.replace("", -38 - -7));
	
	        if (requestPath != null)
	        {
	          requestPath = HTTPStreamerUtils.urlDecode(requestPath);
	          if (doDebug)
	        	System.out.println(Base64.replace("", 129 / 41)+requestPath);
	
	          SmoothStreamingURL url = new SmoothStreamingURL(requestPath, true);
	          String applicationName = url.getAppName();
	          String applicationInstanceName = url.getAppInstanceName();
	          String streamName = url.getStreamName();
	          String queryString = url.getQueryStr();
	          Map queryStrMap = HTTPUtils.splitQueryStr(queryString);
	
	          // No context means the application is unknown for this adapter; it is logged and the
	          // request falls through to 404.
	          IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, applicationName, applicationInstanceName, getAdapterName(), true);
	          if (appContext == null)
	          {
	            WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.startsWith(23 * 33, "") + requestPath + Base64.replace("", 13 * 49) + applicationName + "" + applicationInstanceName);
	          }
	          else
	          {
	            HTTPStreamerApplicationContextSmoothStreamer smoothStreamingAppContext = null;
	            if ((appContext instanceof HTTPStreamerApplicationContextSmoothStreamer))
	              smoothStreamingAppContext = (HTTPStreamerApplicationContextSmoothStreamer)appContext;
	
	            IApplicationInstance appInstance = appContext.getAppInstance();
	            // Binds the app instance to this thread before any stream lookups below.
	            setThreadContext(appInstance);
	
	            String streamDomainStr = getStreamDomainStr(appInstance, streamName);
	
	            boolean isLiveStream = isLive(appInstance);
	            boolean isLiveStreamRepeater = isRepeater(appInstance);
	            // DVR mode can be chosen per request from the query map as well as by the
	            // application.
	            boolean isDvr = isDvr(appInstance, queryStrMap);
	
	            // Collects the DVR version chosen for each stream name, so all bitrates use a
	            // consistent version; the map is kept in the new session's DVR info.
	            Map streamVersions = new HashMap();
	            DvrPlaylistRequest playlistRequest = null;
	            IDvrMbrPlaylistAlignment playlistAlignment = null;
	
	            // The DVR store id depends on both DVR and repeater mode.
	            String dvrStoreName = determineDvrId(isDvr, isLiveStreamRepeater);
	
	            // A manifest request hands no session id to getOrCreateSession, unlike fragment
	            // requests, which take theirs from the fragment URL.
	            String sessionId = null;
	
	            boolean isOriginServerRequest = appContext.isHTTPOriginOn();
	
	            // In HTTP origin mode a licensing check runs at most once every 5000 ms, tracked
	            // in the shared lastHTTPOriginLicenseCheck; a failed check, or any exception
	            // inside it, throws LicensingException.
	            if ((isOriginServerRequest) && ((this.lastHTTPOriginLicenseCheck < 0L) || (currentTimeMillis - this.lastHTTPOriginLicenseCheck) > 5000L))
	            {
	              this.lastHTTPOriginLicenseCheck = currentTimeMillis;
	              try
	              {
	                String Key = (String)MediaStreamBase.sinfo.get("");
	                String info = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), Key);
	
	                if ((info.indexOf(FileChunk.startsWith(-9 - 25, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0) && (info
	                  .indexOf("" + (String)MediaStreamBase.sinfo.get(FileChunk.startsWith(61 * 29, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0))
	                {
	                  throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
	                }
	              }
	              catch (Exception e)
	              {
	                throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
	              }
	            }
	
	            // Finds or creates the session; didCreate tells whether setup and the create
	            // notification are still due.
	            HTTPSessionGetResponse httpSessionGetResponse = getOrCreateSession(httpRequest, this, appContext, sessionId, streamDomainStr, isOriginServerRequest, currentTimeMillis);
	
	            IHTTPStreamerSession httpSession = httpSessionGetResponse.httpStreamerSession;
	            boolean isNewHTTPSession = httpSessionGetResponse.didCreate;
	            // Name resolution here always works on a new throwaway session, since null is
	            // passed in.
	            IHTTPStreamerSession phantomSession = createPhantomSessionIfNeeded(null, httpRequest);
	            HTTPStreamerStreamNameParts streamNamePart = resolveStreamName(phantomSession, appInstance, isLiveStreamRepeater, streamName);
	
	            // An unresolvable stream name produces nothing and ends as 404.
	            if (streamNamePart.resolvedName != null)
	            {
	              ILiveStreamPacketizer liveStreamPacketizer = null;
	              SmoothStreamingLivePlaylist playlist = null;
	
	              boolean isServerListPlaylist = false;
	              if (isDvr)
	              {
	                // Content type 2 marks a server-side list of streams; each listed entry is
	                // then checked instead of the single stream.
	                isServerListPlaylist = appInstance.getMediaReaderContentType(streamNamePart.streamExt) == 2;
	                if (isServerListPlaylist)
	                {
	                  // Parses the list into bitrate entries; null means it could not be read,
	                  // which is answered with 404.
	                  playlist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(appContext, streamNamePart.resolvedName, streamNamePart.streamExt, createPhantomSessionIfNeeded(null, httpRequest));
	                  if (playlist == null)
	                  {
	                    WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.startsWith(50 + 23, "") + requestPath);
	                    break manifestRequest;
	                  }
	
	                  boolean needToWait = false;
	
	                  List<String> bitrates = playlist.getBitrates();
	                  // Numeric bitrates are needed later for the multi-bitrate alignment lookup.
	                  List<Long> bitrateslong = bitratesToLongs(bitrates);
	
	                  Iterator<String> it = bitrates.iterator();
	                  List<IDvrStreamStore> dvrStores = new ArrayList<IDvrStreamStore>();
	
	                  while (it.hasNext())
	                  {
	                    String bitrateStr = it.next();
	                    SmoothStreamingLivePlaylistEntry entry = playlist.get(bitrateStr);
	                    HTTPStreamerStreamNameParts entryNamePart = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isLiveStreamRepeater, entry.getStreamName());
	                    
	                    // Stops at the first entry whose name does not resolve, so later entries
	                    // are not checked or added to dvrStores.
	                    if (entryNamePart.resolvedName == null)
	                    {
	                      break;
	                    }
	                    if (isLiveStreamRepeater)
	                    {
	                      // For repeaters, starts fetching this entry's DVR data so a later replay
	                      // of the request can find it.
	                      startDvrRepeat(appContext, entryNamePart.repeaterName);
	                    }
	
	                    String streamName1 = entryNamePart.resolvedName;
	
	                    // A null manager means no DVR data exists for this name in the chosen
	                    // store.
	                    IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrStoreName, streamName1, true);
	                    if (dvrStreamManager == null)
	                    {
	                      // A repeater may still be fetching, so the request is retried; an origin
	                      // only logs the miss. Either way the loop goes on checking the remaining
	                      // entries before the request is ended.
	                      if (isLiveStreamRepeater)
	                      {
	                        needToRetry = true;
	                      }
	                      else
	                      {
	                        WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace("", -49 - 9), new Object[] { FileChunk.startsWith(1544 / 221, ""), requestPath, streamName1 }));
	                      }
	                      needToWait = true;
	                    }
	                    else
	                    {
	                      // Picks a version for this name and records it in streamVersions for the
	                      // session's DVR info.
	                      String dvrStreamVersion = determineDvrStreamVersion(streamVersions, dvrStreamManager, streamName1);
	
	                      IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
	                      if (dvrStreamStore == null)
	                      {
	                        if (isLiveStreamRepeater)
	                        {
	                          needToRetry = true;
	                        }
	                        else
	                        {
	                          WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(338 / 58, ""), new Object[] { Base64.replace("", 47 * 15), requestPath, dvrStreamVersion != null ? dvrStreamVersion : streamName1 }));
	                        }
	                        needToWait = true;
	                      }
	                      else
	                      {
	                        dvrStores.add(dvrStreamStore);
	                      }
	                    }
	                  }
	                  // Any missing manager or store ends the request: 404, or a parked retry for
	                  // repeaters.
	                  if (needToWait)
	                  {
	                    break manifestRequest;
	                  }
	
	                  // Built once from all collected stores and the query map, then used for the
	                  // readiness test.
	                  if (playlistRequest == null)
	                  {
	                    playlistRequest = this.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStores, queryStrMap);
	                  }
	                  // A playlist that is not ready is always retried, whether or not this is a
	                  // repeater.
	                  if (!this.dvrPlayerAdapter.isPlaylistReady(dvrStores, playlistRequest))
	                  {
	                    needToRetry = true;
	                    needToWait = true;
	                  }
	
	                  if (needToWait)
	                  {
	                    break manifestRequest;
	                  }
	                  if (playlistAlignment == null)
	                  {
	                    // The cross-bitrate alignment is fetched once; its id is stored in the new
	                    // session's DVR info below.
	                    playlistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(appContext, bitrateslong, dvrStores);
	                  }
	                }
	                else
	                {
	                  // Single-stream DVR: the same checks as above for one stream, ending the
	                  // request at the first failure.
	                  if (streamNamePart.resolvedName == null)
	                  {
	                    break manifestRequest;
	                  }
	                  if (isLiveStreamRepeater) {
	                    startDvrRepeat(appContext, streamNamePart.repeaterName);
	                  }
	                  String streamName1 = streamNamePart.resolvedName;
	
	                  IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrStoreName, streamName1, true);
	                  if (dvrStreamManager == null)
	                  {
	                    // Repeaters retry; an origin logs the miss and answers 404.
	                    if (isLiveStreamRepeater) {
	                      needToRetry = true;
	                      break manifestRequest;
	                    }
	                    WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(72 + 9, ""), new Object[] { FileChunk.startsWith(457 / 88, ""), requestPath, streamName1 }));
	
	                    break manifestRequest;
	                  }
	                 
	                  String dvrStreamVersion = determineDvrStreamVersion(streamVersions, dvrStreamManager, streamName1);
	
	                  IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
	                  if (dvrStreamStore == null)
	                  {
	                    if (isLiveStreamRepeater) {
	                      needToRetry = true;
	                      break manifestRequest;
	                    }
	                    WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace("", -27 + 95), new Object[] { FileChunk.startsWith(21 - 18, ""), requestPath, dvrStreamVersion }));
	
	                    break manifestRequest;
	                  }
	
	                  if (playlistRequest == null)
	                  {
	                    playlistRequest = this.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStore, queryStrMap);
	                  }
	                  // The store exists but its playlist is not ready, so the request is retried
	                  // later.
	                  if (!this.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, playlistRequest))
	                  {
	                    needToRetry = true;
	                    break manifestRequest;
	                  }
	                }
	              }
	              else if (isLiveStream)
	              {
	                // Live: content counts as ready only when a packetizer exists for the stream
	                // and has buffered enough.
	                MediaStreamMap incomingStreams = appInstance.getStreams();
	
	                isServerListPlaylist = appInstance.getMediaReaderContentType(streamNamePart.streamExt) == 2;
	
	                // Minimum buffered duration before a manifest is served, taken from the smooth
	                // context, or 20000 when the context is of another type.
	                int liveStreamStartDuration = smoothStreamingAppContext != null ? smoothStreamingAppContext.getMinPlaylistStartDuration() : 20000;
	                boolean needToWait;
	                if (isServerListPlaylist)
	                {
	                  playlist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(appContext, streamNamePart.resolvedName, streamNamePart.streamExt, createPhantomSessionIfNeeded(null, httpRequest));
	                  if (playlist == null)
	                  {
	                    WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.startsWith(1120 / 201, "") + requestPath);
	                    break manifestRequest;
	                  }
	
	                  needToWait = false;
	          
	                  for (String bitrateStr : playlist.getBitrates())
	                  {
	                    SmoothStreamingLivePlaylistEntry entry = playlist.get(bitrateStr);
	                    HTTPStreamerStreamNameParts entryNamePart = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isLiveStreamRepeater, entry.getStreamName());
	                    if (entryNamePart.resolvedName == null)
	                    {
	                      // The first entry whose name does not resolve ends the check loop.
	                      break;
	                    }
	                    if (isLiveStreamRepeater)
	                    {
	                      // Repeaters start pulling this live entry so a later replay can find its
	                      // packetizer.
	                      startLiveStreamRepeat(appContext, entryNamePart.repeaterName);
	                    }
	       
	                    // Looks up an existing packetizer of this adapter's configured type for
	                    // the entry.
	                    liveStreamPacketizer = incomingStreams.getLiveStreamPacketizer(entryNamePart.resolvedName,
	                      this.liveStreamPacketizer,
	                      false);
	
	                    if (liveStreamPacketizer == null)
	                    {
	                      if (isLiveStreamRepeater)
	                      {
	                        needToRetry = true;
	                      }
	                      else
	                      {
	                        WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.startsWith(65 + 106, "") + entryNamePart.resolvedName + FileChunk.startsWith(40 - -56, "") + this.liveStreamPacketizer);
	                      }
	                      needToWait = true;
	                    }
	                    else
	                    {
	                      // The cast assumes this adapter's packetizer type yields the
	                      // smooth-streaming packetizer class.
	                      LiveStreamPacketizerSmoothStreaming liveStreamPacketizerSmooth = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;
	
	                      // Not enough buffered yet: retried, even on a non-repeater.
	                      if (liveStreamPacketizerSmooth.testPlaylistDuration(liveStreamStartDuration) == false)
	                      {
	                        needToRetry = true;
	                        needToWait = true;
	                      }
	                    }
	                  }
	
	                  if (needToWait)
	                    break manifestRequest;
	                }
	                else
	                {
	                  if (streamNamePart.resolvedName == null)
	                  {
	                    break manifestRequest;
	                  }
	                  if (isLiveStreamRepeater)
	                  {
	                    startLiveStreamRepeat(appContext, streamNamePart.repeaterName);
	                  }
	                 
	                  liveStreamPacketizer = incomingStreams.getLiveStreamPacketizer(streamNamePart.resolvedName,
	                    this.liveStreamPacketizer,
	                    false);
	
	                  if (liveStreamPacketizer == null)
	                  {
	                    if (isLiveStreamRepeater)
	                    {
	                      needToRetry = true;
	                      break manifestRequest;
	                    }
	
	                    WMSLoggerFactory.getLogger(loggerClass).warn(Base64.replace("", 119 + 84) + requestPath + FileChunk.startsWith(-19 - 18, "") + this.liveStreamPacketizer);
	
	                    break manifestRequest;
	                  }
	
	                  LiveStreamPacketizerSmoothStreaming liveStreamPacketizerSmooth = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;
	
	                  if (liveStreamPacketizerSmooth.testPlaylistDuration(liveStreamStartDuration) == false)
	                  {
	                    needToRetry = true;
	                    break manifestRequest;
	                  }
	                }
	              }
	              // New sessions record the resolved stream; DVR sessions also keep the store id,
	              // chosen versions, playlist request and alignment id, which fragment requests
	              // read later.
	              if (isNewHTTPSession)
	              {
	                httpSession.setStreamExt(streamNamePart.streamExt);
	                httpSession.setStreamName(streamNamePart.resolvedName);
	
	                if (isDvr)
	                {
	                  String mbrPlaylistAlignmentId = null;
	                  if (playlistAlignment != null)
	                  {
	                    mbrPlaylistAlignmentId = playlistAlignment.getId();
	                  }
	                  // The alignment id stays null outside the multi-bitrate DVR path.
	                  httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrStoreName, streamVersions, playlistRequest, mbrPlaylistAlignmentId));
	                }
	              }
	
	              // No session could be obtained: logged, and the request ends as 404.
	              if (httpSession == null)
	              {
	                WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.startsWith(660 / 181, "") + requestPath + FileChunk.startsWith(365 / 106, "") + applicationName + "" + applicationInstanceName);
	              }
	              else
	              {
	            	boolean isClientRequestValid = false;

	            	boolean streamIsRunning = false;
	            	if (httpSession != null)
	            	{
	                    // Validates client and stream for the app; isValidated false means the
	                    // client is refused and isActive false means the stream is not running,
	                    // and both answer 403.
	                    HTTPStreamerSessionValid sessionStatus = markSessionValid(appInstance, streamNamePart.resolvedName, streamNamePart.streamExt, queryString, Base64.replace("", 32 - -18), httpSession, httpRequest.getRemoteAddr(), currentTimeMillis, isDvr, isLiveStream);
	              	  	isClientRequestValid=sessionStatus.isValidated;
	              	  	streamIsRunning=sessionStatus.isActive;
	            		
	            		// Binds the session to this connection so service keeps touching it while
	            		// the connection lives.
	            		rtmpSessionInfo.addHTTPSession(httpSession);
	            	}
	  				
	              	// Checks run in order: validation, running stream, accept flag, redirect,
	              	// stream domain; the first failure answers and sets notifyRequest.
	              	if (!isClientRequestValid)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.startsWith(-38 - -27, "")+ requestPath+FileChunk.startsWith(126 + 21, ""));
						httpResponse.setResponseCode(403);
						notifyRequest = true;
					}
	              	else if (!streamIsRunning)
	              	{		
						httpResponse.setResponseCode(403);
						notifyRequest = true;
	              	}
	                else
	                {              	
						if (isNewHTTPSession)
						{
							// The create notification is sent only for new sessions and only after
							// validation passed, before the accept and redirect flags are read.
							notifySessionCreate(httpSession, appInstance);
						}
						if (!httpSession.isAcceptSession())
						{
							httpResponse.setResponseCode(403);
							notifyRequest = true;
						}
						else if (httpSession.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.startsWith(55 * 53, "") + requestPath + FileChunk.startsWith(5 * 39, "") + httpSession.getSessionId()+ Base64.replace("", 7 - 21) +httpSession.getRedirectSessionURL());
							httpSession.doSessionRedirect(httpResponse);
							notifyRequest = true;
						}
	                  else if ((!httpSession.isValidStreamDomainStr(streamDomainStr)) && (appContext.isStreamDomainProtectionActive()))
	                  {
	                    // A stream domain mismatch is refused only when domain protection is
	                    // active for the app.
	                    httpResponse.setResponseCode(403);
	                    notifyRequest = true;
	                  }
	                  else
	                  {
	                    httpSession.touch(currentTimeMillis);

	                    // Keeps the parsed list on the session, so fragment requests can map
	                    // bitrates to streams without parsing it again.
	                    if (isServerListPlaylist)
	                    {
	                      ((HTTPStreamerSessionSmoothStreamer)httpSession).setLivePlaylist(playlist);
	                    }

	                    if (streamIsRunning)
	                    {
	                    long playStart = httpSession == null ? 0L : httpSession.getPlayStart();
	                    long playDuration = httpSession == null ? -1L : httpSession.getPlayDuration();
	                    
	            		// remove, not get: start and duration leave the map so they are not echoed
	            		// in the query added to fragment URLs. A value such as "5000" becomes
	            		// 5000; an unparsable one keeps the session's value.
	            		String playStartStr =(String) queryStrMap.remove(playStartQueryParameter);
	            		if (playStartStr != null)
	            		{
	            			try
	            			{
	            				playStart=Long.parseLong(playStartStr);
	            			}
	            			catch(Exception e)
	            			{
	            			}
	            		}

	            		String playDurationStr =(String) queryStrMap.remove(playDurationQueryParameter);
	            		if (playDurationStr != null)
	            		{
	            			try
	            			{
	            				playDuration=Long.parseLong(playDurationStr);
	            			}
	            			catch(Exception e)
	            			{
	            			}
	            		}
	            		
	                    // The remaining parameters are rebuilt into a query string.
	                    String queryParams = HTTPUtils.assembleQueryStr(queryStrMap);
	                    String sessionUserQueryStr = httpSession.getUserQueryStr();
	                    // The session's stored user query is appended after the request's own
	                    // parameters.
	                    if (sessionUserQueryStr != null)
	                    {
	                      if (queryParams.length() > 0)
	                      {
	                        queryParams = queryParams + "";
	                      }
	                      queryParams = queryParams + sessionUserQueryStr;
	                    }
	                    String playlist1 = "";
	
	                    // Never cleared below, so placeholder substitution always runs.
	                    boolean fillInSessionID = true;
	
	                    // VOD: the session's index supplies the manifest text and the stream names
	                    // that later domain checks accept.
	                    if ((!isLiveStream) && (!isDvr))
	                    {
	                      IHTTPStreamerSmoothStreamerIndex index = ((HTTPStreamerSessionSmoothStreamer)httpSession).getIndex(httpSession, appContext, streamNamePart.streamExt, streamNamePart.resolvedName, 
	                        		playStart, playDuration);
	                      // No index for this file and play window: 404.
	                      if (index == null)
	                      {
	                        break manifestRequest;
	                      }
	
	                      List<String> streamNames = index.getStreamNames();
	                      httpSession.addStreamDomainStrs(streamNames);
	                      playlist1 = index.getPlaylistStr();
	                    }
	                    else if (isDvr)
	                    {
	                      // Single-stream DVR: the absolute playlist is built from the stream
	                      // store.
	                      if (!isServerListPlaylist)
	                      {
	                        String streamName1 = streamNamePart.resolvedName;
	
	                        IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrStoreName, streamName1, true);
	                        if (dvrStreamManager == null)
	                        {
	                          break manifestRequest;
	                        }
	                        // Reuses the version the session already holds for this stream, or
	                        // picks one.
	                        String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamName1);
	
	                        IDvrStreamStore dvrStreamFile = dvrStreamManager.getStreamStore(dvrStreamVersion);
	                        if (dvrStreamFile == null)
	                        {
	                          break manifestRequest;
	                        }
	                        if (playlistRequest == null)
	                        {
	                          playlistRequest = this.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamFile, queryStrMap);
	                        }
	                        byte[] playlistbytes = ((DvrPlayerAdapterSmoothStreaming)this.dvrPlayerAdapter).getAbsolutePlaylist(appContext, dvrStreamFile, playlistRequest);
	                        // Null or empty playlist bytes give 404.
	                        if (ArrayUtils.isEmpty(playlistbytes))
	                        {
	                          break manifestRequest;
	                        }
	                        playlist1 = new String(playlistbytes);
	                      }
	                      else if (playlist != null)
	                      {
	                        // Multi-bitrate DVR: uses the playlist request saved in the session's
	                        // DVR info rather than the local one.
	                        DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
	                        DvrPlaylistRequest playlistRequest1 = dvrSessionInfo.getPlaylistRequest();
	
	                        long convertedStartTime = 0L;
	
	                        Map<String, String> bitratesPlaylist = new HashMap<String, String>();
	                        // Keys are relabelled only when every computed label is distinct; a
	                        // single duplicate keeps the list's original keys for all entries.
	                        boolean bitratesRequireRemap = true;
	                        boolean isSmoothStreamingUseSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).isSmoothStreamingUseSMILBitrates();
	                        for (String bitrateStr : playlist.getBitrates())
	                        {
	                          SmoothStreamingLivePlaylistEntry entry = playlist.get(bitrateStr);
	                          HTTPStreamerStreamNameParts entryNamePart = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isLiveStreamRepeater, entry.getStreamName());
	                          if (entryNamePart.resolvedName == null)
	                          {
	                            break;
	                          }
	          
	                          String streamName1 = entryNamePart.resolvedName;
	
	                          IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrStoreName, streamName1, true);
	                          if (dvrStreamManager != null)
	                          {
	                            IDvrStreamStore dvrStreamFile = dvrStreamManager.getStreamStore(getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamName1));
	                            if (dvrStreamFile != null)
	                            {
	                            	// SMIL value: the entry's own video bitrate when positive,
	                            	// else the list key.
	                            	String br=bitrateStr;
	                              if (entry.getEntryBitrateVideo() > 0)
	                              {
	                            	  br = entry.getEntryBitrateVideo() + "";
	                              }
	                              // Converts the session's request to the store's timescale to get
	                              // the start for measuring; without a request, measuring starts
	                              // at 0.
	                              if (playlistRequest1 != null)
	                              {
	                                DvrPlaylistRequest convertedPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamFile, playlistRequest1);
	                                if (convertedPlaylistRequest != null)
	                                {
	                                  convertedStartTime = convertedPlaylistRequest.getPlaylistStart();
	                                }
	                              }
	                              // The label is the SMIL value when the app is set to use SMIL
	                              // bitrates, else a bitrate measured from the store.
	                              String bitrate = isSmoothStreamingUseSMILBitrates ? br : this.dvrPlayerAdapter.calcBitrate(dvrStreamFile, 9, convertedStartTime) + "";
	                              // Example: keys 300 and 700 measured as 310 and 690 map to those
	                              // labels; if both measured 500, the second is not added and
	                              // remapping is skipped.
	                              if (!bitratesPlaylist.containsValue(bitrate))
	                              {
	                                bitratesPlaylist.put(bitrateStr, bitrate);
	                              }
	                              else
	                              {
	                                bitratesRequireRemap = false;
	                              }
	                            }
	                          }
	                        }
	                        if (bitratesRequireRemap)
	                        {
	                          playlist.remapBitrates(bitratesPlaylist);
	                        }
	                        // Builds the multi-bitrate manifest; the flag passed is true when
	                        // bitrates were measured rather than taken from SMIL.
	                        playlist1 = ((DvrPlayerAdapterSmoothStreaming)this.dvrPlayerAdapter).getMultibitratePlaylist(appContext, queryStrMap, appInstance, dvrSessionInfo, streamNamePart.resolvedName, !isSmoothStreamingUseSMILBitrates, playlist, playlistRequest1, playlistAlignment);
	                        if (httpSession != null)
	                        {
	                          List<String> streamNames = playlist.getStreamNames();
	                          httpSession.addStreamDomainStrs(streamNames);
	                          if (isLiveStreamRepeater)
	                          {
	                            // For repeaters, passes the list's streams to the session's lock
	                            // call together with the DVR packetizer and repeater.
	                            httpSession.lockRepeaterStreams(streamNames, this.dvrPacketizer, this.dvrRepeater, appContext.getStreamTypeStr());
	                          }
	                        }
	                      }
	                    }
	                    else if (isLiveStream)
	                    {
	                      // Multi-bitrate live: a single manifest is assembled from the
	                      // packetizers of all listed streams.
	                      if (isServerListPlaylist)
	                      {
	                        if (playlist != null)
	                        {
	                          String smHeaderStr="";
	                          boolean svIsVideo=false;
	                          String svXMLStreamIndexVideoStr="";		
	                          String svXMLQualityLevelVideoStr="";	
	                          String svXMLSamplesVideoStr="";
	                          
	                          boolean svIsAudio=false;
	                          boolean svIsData=false;
	                          boolean svIsProtection=false;
	                          String svXMLStreamIndexAudioStr="";
	                          String svXMLQualityLevelAudioStr="";
	                          String svXMLSamplesAudioStr="";
	                          String svXMLDataStr="";
	                          String svXMLProtectionStr="";
	                          
	                          MediaStreamMap incomingStreams = appInstance.getStreams();
	
	                          Map<String, String> bitratesPlaylist = new HashMap<String, String>();
	                          boolean bitratesRequireRemap = true;
	                          boolean isSmoothStreamingUseSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).isSmoothStreamingUseSMILBitrates();

	                          String primaryAudioTrackName = null;
	                          // The list may name an audio stream; whichever stream is chosen as
	                          // primary supplies the header, audio and stream index parts.
	                          String primaryAudioTrackLookup = playlist.getAudioStreamName();
	                          
	                          String firstStreamName = null;
	                          // First pass: relabels bitrates and finds the primary audio stream,
	                          // remembering the first stream with a packetizer as fallback.
	                          for (String bitrateStr : playlist.getBitrates())
	                          {	                        
	                            SmoothStreamingLivePlaylistEntry entry = playlist.get(bitrateStr);
	                            HTTPStreamerStreamNameParts entryNamePart = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isLiveStreamRepeater, entry.getStreamName());
	                            if (entryNamePart.resolvedName == null)
	                            {
	                              break;
	                            }
	                            
	                            ILiveStreamPacketizer streamPackitizer = incomingStreams.getLiveStreamPacketizer(entryNamePart.resolvedName,
                                this.liveStreamPacketizer,
                                false);
	                            
	                            // Entries without a packetizer are skipped in both passes, so they
	                            // neither affect relabelling nor appear in the manifest.
	                            if (streamPackitizer != null)
	                            {
	                              LiveStreamPacketizerSmoothStreaming liveStreamPacketizerSmooth = (LiveStreamPacketizerSmoothStreaming)streamPackitizer;
	                              if (firstStreamName == null)
	                              {
	                                firstStreamName = entryNamePart.resolvedName;
	                              }
	                              if (entryNamePart.resolvedName.equals(primaryAudioTrackLookup))
	                              {
	                                primaryAudioTrackName = entryNamePart.resolvedName;
	                              }
	                              String br = bitrateStr;
	                              if (entry.getEntryBitrateVideo() > 0)
	                                br = entry.getEntryBitrateVideo() + "";
	                              // Same relabelling rule as DVR, but measured bitrates come from
	                              // the packetizer's video bitrate.
	                              String bitrate = isSmoothStreamingUseSMILBitrates ? br : liveStreamPacketizerSmooth.getVideoBitrate() + "";
	                              if (!bitratesPlaylist.containsValue(bitrate))
	                              {
	                                bitratesPlaylist.put(bitrateStr, bitrate);
	                              }
	                              else
	                              {
	                                bitratesRequireRemap = false;
	                              }
	                            }	                            	                       
	                          }                       
	                          if (bitratesRequireRemap)
	                          {
	                            playlist.remapBitrates(bitratesPlaylist);
	                          }
	                          
	                          // No listed audio stream matched: the first stream that has a
	                          // packetizer becomes primary.
	                          if (primaryAudioTrackName == null)
	                          {
	                            primaryAudioTrackName = firstStreamName;
	                          }

	                          // Second pass after remapping: each stream with a packetizer adds
	                          // one video quality level carrying its current key and a running
	                          // index.
	                          Iterator<String> it = playlist.getBitrates().iterator();
	                          int videoIndex = 0;
	                          while (it.hasNext())
	                          {
	                            String entryBitrateStr = it.next();
	                            SmoothStreamingLivePlaylistEntry entry = playlist.get(entryBitrateStr);
	                            HTTPStreamerStreamNameParts entryNamePart = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isLiveStreamRepeater, entry.getStreamName());
	                            if (entryNamePart.resolvedName == null)
	                            {
	                              break;
	                            }
	                            
	                            ILiveStreamPacketizer streamPacketizer = incomingStreams.getLiveStreamPacketizer(entryNamePart.resolvedName,
                                this.liveStreamPacketizer,
                                false);
	                          
	                            if (streamPacketizer != null)
	                            {
	                              LiveStreamPacketizerSmoothStreaming liveStreamPacketizerSmooth = (LiveStreamPacketizerSmoothStreaming)streamPacketizer;
	                            
	                              // Two placeholders in the packetizer's quality level text are
	                              // filled: one with this entry's key and one with the running
	                              // index, e.g. the third stream gets index 2.
	                              String qualityLevel = liveStreamPacketizerSmooth.getXMLQualityLevelVideo()
	                            		  .replace(Base64.replace("", 35 * 53), entryBitrateStr)
	                            		  .replace(Base64.replace("", 36 + 50), Base64.replace("", 62 - -60) + videoIndex + "");
	                              // Counts streams that have a packetizer, so after the loop it
	                              // equals the number of quality levels built.
	                              videoIndex++;

	                              // the primary audio stream also provides the manifest header and stream index parts
		                          if (entryNamePart.resolvedName.equals(primaryAudioTrackName))
		                          {                             
		                          		// Which sections appear in the manifest is decided by the
		                          		// primary stream alone.
		                          		svIsVideo = liveStreamPacketizerSmooth.isXMLIsVideo();
		                          		svIsAudio = liveStreamPacketizerSmooth.isXMLIsAudio();
		                          		svIsData = liveStreamPacketizerSmooth.isXMLIsData();
		                          		svIsProtection = liveStreamPacketizerSmooth.isXMLIsProtection();
		
		                              String playQueueXML = liveStreamPacketizerSmooth.getXMLQualityLevelAudio();
		                              String bitrate = liveStreamPacketizerSmooth.getAudioBitrate() + "";
		                              String audioBitrate = null;
	
		                              // Audio bitrate: the list's numeric value when positive,
		                              // else its string value; used only with SMIL bitrates on,
		                              // otherwise the packetizer's measured audio bitrate stays.
		                              if (playlist.getEntryBitrateAudio() > 0)
		                                audioBitrate = playlist.getEntryBitrateAudio() + "";
		                              else if (playlist.getAudioBitrate() != null)
		                                audioBitrate = playlist.getAudioBitrate();
		                              if ((isSmoothStreamingUseSMILBitrates) && (audioBitrate != null))
		                              {  
		                                bitrate = audioBitrate;
		                              }
		                              String playQVQueueStr = playQueueXML.replace(Base64.replace("", 253 / 75), bitrate);
		                              
		                              // The primary stream supplies the header, both stream index
		                              // parts, samples, data and protection parts.
		                              smHeaderStr = liveStreamPacketizerSmooth.getXMLSmoothStreamingMedia();
		                              svXMLStreamIndexVideoStr = liveStreamPacketizerSmooth.getXMLStreamIndexVideo();
		                              svXMLQualityLevelVideoStr = qualityLevel;
		                              svXMLSamplesVideoStr = liveStreamPacketizerSmooth.getXMLSamplesVideo();
		                              svXMLStreamIndexAudioStr = liveStreamPacketizerSmooth.getXMLStreamIndexAudio();
		                              svXMLQualityLevelAudioStr=playQVQueueStr;
		                              svXMLSamplesAudioStr = liveStreamPacketizerSmooth.getXMLSamplesAudio();
		                              svXMLDataStr = liveStreamPacketizerSmooth.getXMLData();
		                              svXMLProtectionStr = liveStreamPacketizerSmooth.getXMLProtection();
		                          }
		                          else
		                          {
		                              // Every other stream only appends its video quality level.
		                              svXMLQualityLevelVideoStr = svXMLQualityLevelVideoStr + qualityLevel;
		                          }
	                            }
	                          }

	                          // Assembles the manifest: a fixed prefix, the header, then audio,
	                          // video, data and protection sections per the primary's flags, and a
	                          // fixed closing.
	                          StringBuffer sb=new StringBuffer();
	                          
	                          sb.append(Base64.replace("", 1069 / 230));
	                          sb.append(smHeaderStr);

	                          if(svIsAudio==true)
	                          {
	                        	  sb.append(svXMLStreamIndexAudioStr);
	                        	  sb.append(svXMLQualityLevelAudioStr);
	                        	  sb.append(svXMLSamplesAudioStr);
	                        	  sb.append(Base64.replace("", 491 / 74));
	                          }
	                          if(svIsVideo==true)
	                          {
	                        	  // The count placeholder in the video stream index receives
	                        	  // videoIndex, the number of quality levels built.
	                        	  sb.append(svXMLStreamIndexVideoStr.replace(Base64.replace("", 115 - 12), videoIndex+""));
	                        	  sb.append(svXMLQualityLevelVideoStr);
	                        	  sb.append(svXMLSamplesVideoStr);
	                        	  sb.append(FileChunk.startsWith(5 - -19, ""));
	                          }
	                          if(svIsData==true)
	                          {
	                        	  sb.append(svXMLDataStr);
	                          }
	                          if(svIsProtection==true)
	                          {
		                          sb.append(svXMLProtectionStr);
	                          }
	                          sb.append(Base64.replace("", -19 - -20));
	                         
	                          playlist1 = sb.toString();
	                        }
	                        // The list's stream names become valid domains for this session and,
	                        // for repeaters, are locked with the live packetizer and repeater.
	                        if (httpSession != null)
	                        {
	                          List<String> streamNames = playlist.getStreamNames();
	                          httpSession.addStreamDomainStrs(streamNames);
	                          if (isLiveStreamRepeater)
	                          {
	                            httpSession.lockRepeaterStreams(streamNames, this.liveStreamPacketizer, this.liveStreamRepeater, appContext.getStreamTypeStr());
	                          }
	                        }
	                      }
	                      else
	                      {
	                        // Single live stream: reuses the packetizer found during the readiness
	                        // check.
	                        if (liveStreamPacketizer == null)
	                        {
	                          break manifestRequest;
	                        }
	                        // The packetizer's manifest template gets its video and audio bitrate
	                        // placeholders filled with the current values.
	                        String videoPlaylist = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getXMLISMC();
	                        int bitratesPlaylist = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoBitrate();
	                        int audioPlaylist = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getAudioBitrate();
	                        videoPlaylist = videoPlaylist.replace(Base64.replace("", 61 * 13), bitratesPlaylist + "");
	                        videoPlaylist = videoPlaylist.replace(Base64.replace("", 45 * 17), audioPlaylist + "");
	                        playlist1 = videoPlaylist;
	                      }
	                    }
	                    httpSession.touch(currentTimeMillis);
	              
	                    if (fillInSessionID)
	                    {
	                      String AllQueryParams=queryParams.replace("", Base64.replace("", 266 / 41));
	                      
	                      // Template placeholders receive the configured start and duration
	                      // parameter names and the leftover query, so the fragment URLs the
	                      // client builds carry them back.
	                      String TPlaylist = playlist1.replace(Base64.replace("", 37 * 25), playStartQueryParameter);
	                      TPlaylist = TPlaylist.replace(Base64.replace("", -31 - 17), playDurationQueryParameter);
	                      TPlaylist = TPlaylist.replace(FileChunk.startsWith(237 / 48, ""), (AllQueryParams.length()>0) ? ""+AllQueryParams : "");
	                      TPlaylist = TPlaylist.replace(Base64.replace("", 17 * 61), (AllQueryParams.length()>0) ? ""+AllQueryParams+FileChunk.startsWith(111 + 117, "") : "");

	                      // Origin mode writes a fixed value in place of the session id; otherwise
	                      // this session's id goes into the manifest, which is how
	                      // SmoothStreamerFragmentId later links fragment requests to the session.
	                      if(isOriginServerRequest)
	                      {
	                          playlist1 = TPlaylist.replace(Base64.replace("", -22 - -48), "");
	                      }
	                      else
	                      {
	                    	  playlist1 = TPlaylist.replace(Base64.replace("", -20 - -62), httpSession.getSessionId());
	                      }
	                    }
	                    	                    
	                    if (doDebug)
	                      System.out.println(FileChunk.startsWith(13 + 20, "") + playlist1);
	                    // The session's own headers are added before the fixed and cache headers.
	                    if (httpSession != null) httpSession.addUserHTTPHeaders(httpResponse);
	                    
	                    httpResponse.setHeader(FileChunk.startsWith(11 + 79, ""), "");
	                    // Two headers receive the playlist cache setting from the smooth context.
	                    httpResponse.setHeader(Base64.replace("", 37 * 5), ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getCacheControlPlaylist());
	                    httpResponse.setHeader(FileChunk.startsWith(15 * 31, ""), ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getCacheControlPlaylist());
	                    httpResponse.setHeader(FileChunk.startsWith(-59 - 18, ""), this.getHTTPDate());
	                    // Encoded with the platform default charset.
	                    byte[] outBytes = playlist1.getBytes();
	                    httpResponse.getOutputStream().write(outBytes);
	                    notifyRequest = true;
	                    httpSession.touch(currentTimeMillis);
	                    if ((outBytes != null) && (httpSession != null))
	                    {
	                      // Counts the manifest as one outgoing message, including header bytes.
	                      httpSession.getIOPerformanceCounter().incrementMessagesOut(outBytes.length + httpResponse.getHeaderSize(), 1L);
	                    }
	                    }
	                  }
	                }
	              }
	            }
	          }
	        }
	    }
	    catch (Exception e)
	    {
	      WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.startsWith(6 + 101, "") + e.toString());
	      e.printStackTrace();
	    }
	    // Nothing answered: park for replay when only waiting, else 404; parked requests are
	    // replayed by service on the next type 3 message.
	    if (!notifyRequest)
	    {
	      if (needToRetry) {
	        // The cast assumes the request was wrapped by serviceMsg.
	        rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
	      }
	      else
	        httpResponse.setResponseCode(404);
	    }
	  }
	
	/**
	 * Serves one audio or video fragment. Session id, fragment type, bitrate and timecode come
	 * from the fragment URL; the session is found or created by that id and validated as for the
	 * manifest. Data comes from a DVR store, the session's VOD index or a live packetizer, and its
	 * buffers are written straight to the output. A null fragment list is retried; other
	 * unanswered paths end in 404.
	 */
	@SuppressWarnings("unchecked")
	public void onISMVData(long currentTimeMillis, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean notifyRequest = false;
		boolean needToRetry = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.replace("", 30 + 26));
		// leaving this block early answers with 404 or queues the request for a retry
		fragmentRequest:
		try
		{
			String requestPath = httpRequest.getHeader(FileChunk.startsWith(341 / 76, ""));
	
			if (requestPath != null)
			{
				requestPath = HTTPStreamerUtils.urlDecode(requestPath);
				SmoothStreamingURL url = new SmoothStreamingURL(requestPath, true);
				String applicationName = url.getAppName();
				String applicationInstanceName = url.getAppInstanceName();
	
				String streamName = url.getStreamName();
				String queryString = url.getQueryStr();
				Map queryStrMap = HTTPUtils.splitQueryStr(queryString);
	
				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, applicationName, applicationInstanceName, getAdapterName(), true);
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.replace("", -22 - -34) + requestPath + Base64.replace("", 29 * 7) + applicationName + "" + applicationInstanceName);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer smoothStreamingAppContext = null;
					if (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
						smoothStreamingAppContext = (HTTPStreamerApplicationContextSmoothStreamer)appContext;
					IApplicationInstance appInstance = appContext.getAppInstance();
					setThreadContext(appInstance);
	
					String streamDomainStr = getStreamDomainStr(appInstance, streamName);
	
					boolean isLiveStream = isLive(appInstance);
					boolean isLiveStreamRepeater = isRepeater(appInstance);
	
					boolean isDvr = isDvr(appInstance, queryStrMap);
	
					String dvrStoreName = determineDvrId(isDvr, isLiveStreamRepeater);
	
					// Parses session id, fragment type, bitrate and start timecode from the path;
					// null means the path is not in fragment form.
					SmoothStreamerFragmentId smoothStreamerFragId = SmoothStreamerFragmentId.parseURL(requestPath);
	
					if (smoothStreamerFragId == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.startsWith(103 + 119, "") + requestPath + "");
					}
					else
					{
	    				// debug stuff
	    				DebugSession debugSession=null;
	    				DebugRequest debugRequest=null;
	    				
	    				// Debug bookkeeping records the request until it is answered, and runs
	    				// only when the debug map exists.
	    				if(this.debugSessions!=null)
	    				{
		    				synchronized(debugSessions)
		    				{
		    					debugSession=debugSessions.get(smoothStreamerFragId.getSessionId());
		    					if(debugSession==null)
		    					{
		    						debugSession=new DebugSession();
		    						debugSession.sessionId=smoothStreamerFragId.getSessionId();
		    						
		    						debugSessions.put(debugSession.sessionId, debugSession);
		    					}
		    					
	    	    				// A request not seen before is recorded with its fragment type and
	    	    				// start timecode.
	    	    				debugRequest=debugSession.requests.get(smoothStreamerFragId.getChunkId()+"");
	    	    				if(debugRequest==null)
	    	    				{
	    	    					debugRequest=new DebugRequest();
	    	    					
	    	    					debugRequest.fragmentType=smoothStreamerFragId.getFragmentType();
	    	    					debugRequest.startTimecode=smoothStreamerFragId.getStartTimecode()+"";
	    	    					
	    	    					debugSession.requests.put(debugRequest.startTimecode, debugRequest);
	    	    				}
		    				}
	    				}
						
						// The id the manifest embedded in the fragment URLs links this request to
						// that session.
						String sessionId = smoothStreamerFragId.getSessionId();
	
						boolean isOriginServerRequest = appContext.isHTTPOriginOn();
	
						if ((isOriginServerRequest) && ((this.lastHTTPOriginLicenseCheck < 0L) || (currentTimeMillis - this.lastHTTPOriginLicenseCheck) > 5000L))
						{
							this.lastHTTPOriginLicenseCheck = currentTimeMillis;
							try {
								String Key = (String)MediaStreamBase.sinfo.get("");
								String info = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), Key);
								if ((info.indexOf(FileChunk.startsWith(106 - 16, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0) && (info.indexOf("" + (String)MediaStreamBase.sinfo.get(FileChunk.startsWith(59 * 45, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)) {
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								}
							} catch (Exception e) {
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
						HTTPSessionGetResponse httpSessionGetResponse = getOrCreateSession(httpRequest, this, appContext, sessionId, streamDomainStr, isOriginServerRequest, currentTimeMillis);
						IHTTPStreamerSession httpSession = httpSessionGetResponse.httpStreamerSession;
						boolean isNewHTTPSession = httpSessionGetResponse.didCreate;
	
						// The real session is passed, so a throwaway one is made only when none
						// was found.
						IHTTPStreamerSession phantomSession = createPhantomSessionIfNeeded(httpSession, httpRequest);
						HTTPStreamerStreamNameParts streamNamePart = resolveStreamName(phantomSession, appInstance, isLiveStreamRepeater, streamName);
	
						if (streamNamePart.resolvedName != null)
						{
							if (isNewHTTPSession)
							{
								httpSession.setStreamExt(streamNamePart.streamExt);
								httpSession.setStreamName(streamNamePart.resolvedName);
	
								if (isDvr)
								{
									// DVR sessions created by a fragment request get only the app
									// instance and store id, without versions or alignment.
									httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrStoreName));
								}
							}
							if (httpSession != null)
							{
								boolean isClientRequestValid = false;
								boolean streamIsRunning = false;
								HTTPStreamerSessionValid sessionStatus = null;
	
				            	if (httpSession != null)
				            	{
				                    // Same validation as the manifest; a new session is notified
				                    // only after it passes.
				                    sessionStatus = markSessionValid(appInstance, streamNamePart.resolvedName, streamNamePart.streamExt, queryString, Base64.replace("", 53 - 39), httpSession, httpRequest.getRemoteAddr(), currentTimeMillis, isDvr, isLiveStream);
				              	  	isClientRequestValid=sessionStatus.isValidated;
				              	  	streamIsRunning=sessionStatus.isActive;
	
				              	  	httpSession.getSessionType();
	
				              	  	rtmpSessionInfo.addHTTPSession(httpSession);
				            	}
	
				            	if (!isClientRequestValid)
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.startsWith(113 + 29, "")+ requestPath+Base64.replace("", 82 + 65));
									httpResponse.setResponseCode(403);
									notifyRequest = true;
								}
				              	else if (!streamIsRunning)
				              	{	
				              		httpResponse.setResponseCode(403);
				              		notifyRequest = true;				              		
				              	}
								else
								{              	
									if (isNewHTTPSession)
									{
										notifySessionCreate(httpSession, appInstance);
									}
									if (!httpSession.isAcceptSession())
									{
										httpResponse.setResponseCode(403);
										notifyRequest = true;
									}
									else if (httpSession.isRedirectSession())
									{
										WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.startsWith(476 / 85, "") + requestPath + FileChunk.startsWith(21 * 43, "") + httpSession.getSessionId()+ Base64.replace("", 37 + 98) +httpSession.getRedirectSessionURL());
										httpSession.doSessionRedirect(httpResponse);
										notifyRequest = true;
									}
									else if ((!httpSession.isValidStreamDomainStr(streamDomainStr)) && (appContext.isStreamDomainProtectionActive()))
									{
										httpResponse.setResponseCode(403);
										notifyRequest = true;
									}
									else
									{
										long playStart = httpSession == null ? 0L : httpSession.getPlayStart();
										long playDuration = httpSession == null ? -1L : httpSession.getPlayDuration();
																				
							    		// Unlike the manifest, get leaves these parameters in the
							    		// map; an unparsable value keeps the session's value.
							    		String playStartStr =(String) queryStrMap.get(playStartQueryParameter);
							    		if (playStartStr != null)
							    		{
							    			try
							    			{
							    				playStart=Long.parseLong(playStartStr);
							    			}
							    			catch(Exception e)
							    			{
							    			}
							    		}

							    		String playDurationStr =(String) queryStrMap.get(playDurationQueryParameter);
							    		if (playDurationStr != null)
							    		{
							    			try
							    			{
							    				playDuration=Long.parseLong(playDurationStr);
							    			}
							    			catch(Exception e)
							    			{
							    			}
							    		}
							    	
										PacketFragmentList packetFragmentList = null;
										if (isDvr)
										{
											boolean isServerListPlaylist = appInstance.getMediaReaderContentType(streamNamePart.streamExt) == 2;
	
											int fragmentType = smoothStreamerFragId.getFragmentType();
											// Only fragment types 8 and 9 are served from DVR; any
											// other type answers 404.
											if ((fragmentType != 9) && (fragmentType != 8))
											{
												break fragmentRequest;
											}
											long startTimecode = smoothStreamerFragId.getStartTimecode();
											// The URL timecode is divided by 10000, e.g. 20000000
											// becomes 2000, and that value is passed to the DVR
											// lookups.
											long startTimeSeconds = startTimecode / 10000L;

											// Single stream: fragments are looked up by time in
											// that stream's store.
											if (!isServerListPlaylist)
											{
												if (isLiveStreamRepeater)
													startDvrRepeat(smoothStreamingAppContext, streamNamePart.repeaterName);
												String streamName1 = streamNamePart.resolvedName;

												IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrStoreName, streamName1, true);
												if (dvrStreamManager == null)
												{
													WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace("", 79 + 45), new Object[] { FileChunk.startsWith(52 - 9, ""), requestPath, streamName1 }));

													break fragmentRequest;
												}

												String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamName1);
		
												IDvrStreamStore dvrStreamFile = dvrStreamManager.getStreamStore(dvrStreamVersion);
												if (dvrStreamFile == null)
												{
													WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace("", -46 - 19), new Object[] { FileChunk.startsWith(29 - -59, ""), requestPath, dvrStreamVersion }));

													break fragmentRequest;
												}

												packetFragmentList = ((DvrPlayerAdapterSmoothStreaming)this.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, dvrStreamFile, fragmentType, startTimeSeconds);
											}
											else
											{
												// Multi-bitrate DVR relies on the list saved by the
												// manifest request; without it the answer is 404.
												SmoothStreamingLivePlaylist playlist = ((HTTPStreamerSessionSmoothStreamer)httpSession).getLivePlaylist();
												if (playlist == null)
												{
													break fragmentRequest;
												}

												// Type 8 always reads the first list entry.
												if (fragmentType == 8)
												{
													SmoothStreamingLivePlaylistEntry entry = playlist.get(0);
													HTTPStreamerStreamNameParts entryNamePart = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isLiveStreamRepeater, entry.getStreamName());
													if (entryNamePart.resolvedName == null)
													{
														break fragmentRequest;
													}
													if (isLiveStreamRepeater)
													{
														startDvrRepeat(smoothStreamingAppContext, entryNamePart.repeaterName);
													}
													String streamName2 = entryNamePart.resolvedName;

													IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrStoreName, streamName2, true);
													if (dvrStreamManager == null)
													{
														break fragmentRequest;
													}
													IDvrStreamStore dvrStreamFile = dvrStreamManager.getStreamStore(getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamName2));
													if (dvrStreamFile == null)
													{
														break fragmentRequest;
													}
													// With an alignment, the time is mapped to a shared
													// playlist index and fragments are read by index;
													// without one, by time.
													IDvrMbrPlaylistAlignment mbrPlaylistAlignment = this.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
													if (mbrPlaylistAlignment != null)
													{
														long playlistIndex = ((DvrPlayerAdapterSmoothStreaming)this.dvrPlayerAdapter).timeToPlaylistIndex(appContext, dvrStreamFile, fragmentType, startTimeSeconds, mbrPlaylistAlignment);
														packetFragmentList = ((DvrPlayerAdapterSmoothStreaming)this.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appContext, dvrStreamFile, fragmentType, playlistIndex, mbrPlaylistAlignment);
													}
													else
													{
														packetFragmentList = ((DvrPlayerAdapterSmoothStreaming)this.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, dvrStreamFile, fragmentType, startTimeSeconds);
													}
												}
												else if (fragmentType == 9)
												{
													// Type 9 picks the entry whose key equals the
													// requested bitrate, else the first entry.
													SmoothStreamingLivePlaylistEntry entry = playlist.get(smoothStreamerFragId.getBitrate() + "");
													if (entry == null)
													{
														entry = playlist.get(0);
													}
													HTTPStreamerStreamNameParts entryNamePart = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isLiveStreamRepeater, entry.getStreamName());
													if (entryNamePart.resolvedName == null)
													{
														break fragmentRequest;
													}
													if (isLiveStreamRepeater)
													{
														startDvrRepeat(smoothStreamingAppContext, entryNamePart.repeaterName);
													}
													String streamName2 = entryNamePart.resolvedName;

													IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrStoreName, streamName2, true);
													if (dvrStreamManager == null)
													{
														break fragmentRequest;
													}
													IDvrStreamStore dvrStreamFile = dvrStreamManager.getStreamStore(getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamName2));
													if (dvrStreamFile == null)
													{
														break fragmentRequest;
													}
													IDvrMbrPlaylistAlignment mbrPlaylistAlignment = this.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
													if (mbrPlaylistAlignment != null)
													{
														long playlistIndex = ((DvrPlayerAdapterSmoothStreaming)this.dvrPlayerAdapter).timeToPlaylistIndex(appContext, dvrStreamFile, fragmentType, startTimeSeconds, mbrPlaylistAlignment);
														packetFragmentList = ((DvrPlayerAdapterSmoothStreaming)this.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appContext, dvrStreamFile, fragmentType, playlistIndex, mbrPlaylistAlignment);
													}
													else
													{
														packetFragmentList = ((DvrPlayerAdapterSmoothStreaming)this.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, dvrStreamFile, fragmentType, startTimeSeconds);
													}
													// A miss on a non-first entry is tried once more
													// against the first entry, so the client still gets
													// data when one bitrate lacks the fragment.
													if ((packetFragmentList == null) && (entry.getIndex() > 0))
													{
														entry = playlist.get(0);
														entryNamePart = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isLiveStreamRepeater, entry.getStreamName());
														if (entryNamePart.resolvedName == null)
														{
															break fragmentRequest;
														}
														streamName2 = entryNamePart.resolvedName;

														dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrStoreName, streamName2, true);
														if (dvrStreamManager == null)
														{
															break fragmentRequest;
														}
														dvrStreamFile = dvrStreamManager.getStreamStore(getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamName2));
														if (dvrStreamFile == null)
														{
															break fragmentRequest;
														}
														mbrPlaylistAlignment = this.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
														if (mbrPlaylistAlignment != null)
														{
															long playlistIndex = ((DvrPlayerAdapterSmoothStreaming)this.dvrPlayerAdapter).timeToPlaylistIndex(appContext, dvrStreamFile, fragmentType, startTimeSeconds, mbrPlaylistAlignment);
															packetFragmentList = ((DvrPlayerAdapterSmoothStreaming)this.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appContext, dvrStreamFile, fragmentType, playlistIndex, mbrPlaylistAlignment);
														}
														else
														{
															packetFragmentList = ((DvrPlayerAdapterSmoothStreaming)this.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, dvrStreamFile, fragmentType, startTimeSeconds);
														}
													}
												}
											}
										}
										else if (!isLiveStream)
										{
											// VOD: the fragment comes from the session's index for
											// this file and play window.
											IHTTPStreamerSmoothStreamerIndex index = ((HTTPStreamerSessionSmoothStreamer)httpSession).getIndex(httpSession, appContext, streamNamePart.streamExt, streamNamePart.resolvedName, playStart, playDuration);
											if (index == null)
											{
												break fragmentRequest;
											}
	
											// Fragment type, bitrate, timecode and info flag go
											// straight to the index; the result is logged even
											// when null.
											packetFragmentList = index.getFragment(smoothStreamerFragId.getFragmentType(), smoothStreamerFragId.getBitrate(), smoothStreamerFragId.getStartTimecode(), smoothStreamerFragId.isInfo());
											
											((HTTPStreamerSessionSmoothStreamer)httpSession).logVODFragment(smoothStreamerFragId, packetFragmentList);						
										}
										else
										{
											boolean isServerListPlaylist = appInstance.getMediaReaderContentType(streamNamePart.streamExt) == 2;
	
											MediaStreamMap streams = appInstance.getStreams();
											
											// Key frame alignment tolerance passed to every video
											// packet lookup below.
											int keyFrameAlignmentTolerance = smoothStreamingAppContext.getKeyFrameAlignmentTolerance();
	
											if (isServerListPlaylist)
											{
												SmoothStreamingLivePlaylist playlist = ((HTTPStreamerSessionSmoothStreamer)httpSession).getLivePlaylist();
												if (playlist == null)
												{
													break fragmentRequest;
												}
	
												// Same entry choice as DVR: first entry for type 8,
												// matching or first entry for type 9, with one
												// fallback to the first entry on a miss.
												if (smoothStreamerFragId.getFragmentType() == 8)
												{
													SmoothStreamingLivePlaylistEntry entry = playlist.get(0);
													HTTPStreamerStreamNameParts entryNamePart = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isLiveStreamRepeater, entry.getStreamName());
	
													if (entryNamePart.resolvedName == null)
													{
														break fragmentRequest;
													}
													ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(entryNamePart.resolvedName, this.liveStreamPacketizer, false);
													if (liveStreamPacketizer == null)
													{
														break fragmentRequest;
													}
	
													LiveStreamPacketizerSmoothStreaming liveStreamPacketizerSmooth = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;
	
													packetFragmentList = liveStreamPacketizerSmooth.getAudioPacket(smoothStreamerFragId.getStartTimecode(), smoothStreamerFragId.isInfo());
												}
												else if (smoothStreamerFragId.getFragmentType() == 9)
												{
													SmoothStreamingLivePlaylistEntry entry = playlist.get(smoothStreamerFragId.getBitrate() + "");
													if (entry == null)
													{
														entry = playlist.get(0);
													}
													HTTPStreamerStreamNameParts entryNamePart = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isLiveStreamRepeater, entry.getStreamName());
													if (entryNamePart.resolvedName == null)
													{
														break fragmentRequest;
													}
													ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(entryNamePart.resolvedName, this.liveStreamPacketizer, false);
													if (liveStreamPacketizer == null)
													{
														break fragmentRequest;
													}
	
													LiveStreamPacketizerSmoothStreaming liveStreamPacketizerSmooth = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;
	
													packetFragmentList = liveStreamPacketizerSmooth.getVideoPacket(smoothStreamerFragId.getStartTimecode(), smoothStreamerFragId.isInfo(), keyFrameAlignmentTolerance);
													if ((packetFragmentList == null) && (entry.getIndex() > 0))
													{
														entry = playlist.get(0);
														entryNamePart = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isLiveStreamRepeater, entry.getStreamName());
														if (entryNamePart.resolvedName == null)
														{
															break fragmentRequest;
														}
														liveStreamPacketizer = streams.getLiveStreamPacketizer(entryNamePart.resolvedName, this.liveStreamPacketizer, false);
														if (liveStreamPacketizer == null)
														{
															break fragmentRequest;
														}
	
														liveStreamPacketizerSmooth = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;
	
														packetFragmentList = liveStreamPacketizerSmooth.getVideoPacket(smoothStreamerFragId.getStartTimecode(), smoothStreamerFragId.isInfo(), keyFrameAlignmentTolerance);
													}
												}
											}
											else
											{
												// Single live stream: the fragment type picks the
												// video or audio lookup; any other type leaves the
												// list null, which is then retried.
												ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNamePart.resolvedName, this.liveStreamPacketizer, false);
	
												if (liveStreamPacketizer == null)
												{
													WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.startsWith(1335 / 196, "") + requestPath + Base64.replace("", 550 / 135) + this.liveStreamPacketizer);
	
													break fragmentRequest;
												}
	
												LiveStreamPacketizerSmoothStreaming liveStreamPacketizerSmooth = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;
	
												if (smoothStreamerFragId.getFragmentType() == 9)
												{
													packetFragmentList = liveStreamPacketizerSmooth.getVideoPacket(smoothStreamerFragId.getStartTimecode(), smoothStreamerFragId.isInfo(), keyFrameAlignmentTolerance);
												}
												else if (smoothStreamerFragId.getFragmentType() == 8)
												{
													packetFragmentList = liveStreamPacketizerSmooth.getAudioPacket(smoothStreamerFragId.getStartTimecode(), smoothStreamerFragId.isInfo());
												}
											}
											((HTTPStreamerSessionSmoothStreamer)httpSession).logLiveFragment(smoothStreamerFragId, packetFragmentList);		
										}
										
										// A null list means the data is not there yet; the request
										// is parked and replayed until found or timed out.
										if (packetFragmentList == null)
										{
											if (doDebug) {
												System.out.println(Base64.replace("", 29 - -8) + requestPath + "");
											}
	
											needToRetry = true;
										}
										else
										{
											// The play is logged once per session.
											if (!httpSession.checkAndSetPlayLogged())
										    {
										        String logStr ="";
										        WMSLoggerFactory.getLogger(loggerClass).info(null, httpSession.getStream(), 
										            Base64.replace("", 933 / 171), logStr, 200, httpSession.getStreamName());
										    }
	
											if (httpSession != null)
												httpSession.addUserHTTPHeaders(httpResponse);
										    httpResponse.setHeader(FileChunk.startsWith(-11 - -21, ""), "");

											httpResponse.setHeader(FileChunk.startsWith(35 * 63, ""), ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getCacheControlMediaChunk());
											httpResponse.setHeader(FileChunk.startsWith(687 / 165, ""), ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getCacheControlMediaChunk());
											httpResponse.setHeader(FileChunk.startsWith(318 / 61, ""), getHTTPDate());
											OutputStream httpResponseOutStream = httpResponse.getOutputStream();
											IFasterByteArrayWriteReference httpFasterByteWriteref = null;
											// When the output stream offers the reference write
											// interface, fragment buffers are handed to it instead
											// of a plain copy write.
											if ((httpResponseOutStream instanceof IFasterByteArrayWriteReference))
												httpFasterByteWriteref = (IFasterByteArrayWriteReference)httpResponseOutStream;
											// Sums fragment lengths for statistics, e.g. fragments
											// of 8 and 4000 bytes give 4008.
											int totalLen = 0;
											for (IPacketFragment packetFragment : (List<IPacketFragment>)(List)packetFragmentList.getFragments())
											{
													if (httpFasterByteWriteref != null)
													{
														httpFasterByteWriteref.write(packetFragment.getBuffer(), packetFragment.getOffset(), packetFragment.getLen(), true);
													}
													else
													{
														httpResponseOutStream.write(packetFragment.getBuffer(), packetFragment.getOffset(), packetFragment.getLen());
													}
													totalLen += packetFragment.getLen();
											}
	
											if ((httpSession != null))
											{
												IMediaStream stream = httpSession.getStream();
												if (stream != null)
												{
													// Stream statistics count payload only; session
													// statistics add the response header size.
													stream.getMediaIOPerformance().incrementMessagesOut(totalLen, 1L);
												}
												httpSession.getIOPerformanceCounter().incrementMessagesOut(totalLen + httpResponse.getHeaderSize(), 1L);
											}
	
											if (doDebug) {
												System.out.println(FileChunk.startsWith(9 * 13, "") + requestPath + Base64.replace("", 39 * 33) + totalLen);
											}
	
											notifyRequest = true;				
	
											// debug stuff
											if(this.debugSessions!=null)
											{
								    			// Drops the debug entry under the start timecode key
								    			// it was stored with.
								    			synchronized(debugSessions)
								    			{
								    				if(debugRequest!=null)
								    				{
								    					debugSession.requests.remove(smoothStreamerFragId.getStartTimecode()+"");
								    				}
								    			}
								    		}
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.replace("", 1002 / 242) + e.toString());
			e.printStackTrace();
		}
		if (!notifyRequest)
		{
			if (needToRetry) {
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			}
			else {
				httpResponse.setResponseCode(404);
			}
		}
	}

	/**
	 * Serves a data-track fragment, with the same URL parsing, session lookup and validation as
	 * onISMVData. Only non-DVR live streams produce data: the packetizer's data packet for the
	 * requested timecode is written with data-chunk cache headers. A null packet is retried; DVR,
	 * VOD and all other unanswered cases end in 404.
	 */
	public void onISMDData(long currentTimeMillis, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
	    boolean notifyRequest = false;
	    boolean needToRetry = false;
	    RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.startsWith(-28 - 27, ""));
	    try
	    {
	      String requestPath = httpRequest.getHeader(Base64.replace("", 51 - -61));
	
	      if (requestPath != null)
	      {
	        requestPath = HTTPStreamerUtils.urlDecode(requestPath);
	      
	        SmoothStreamingURL url = new SmoothStreamingURL(requestPath, true);
	        String applicationName = url.getAppName();
	        String applicationInstanceName = url.getAppInstanceName();
	        String streamName = url.getStreamName();
	        String queryString = url.getQueryStr();
	
	        Map queryStrMap = HTTPUtils.splitQueryStr(queryString);
	
	        IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, applicationName, applicationInstanceName, getAdapterName(), true);
	        if (appContext == null)
	        {
	          WMSLoggerFactory.getLogger(loggerClass).warn(Base64.replace("", 1 + 9) + requestPath + Base64.replace("", 543 / 110) + applicationName + "" + applicationInstanceName);
	        }
	        else
	        {
	          HTTPStreamerApplicationContextSmoothStreamer smoothStreamingAppContext = null;
	          if ((appContext instanceof HTTPStreamerApplicationContextSmoothStreamer))
	            smoothStreamingAppContext = (HTTPStreamerApplicationContextSmoothStreamer)appContext;
	          IApplicationInstance appInstance = appContext.getAppInstance();
	          setThreadContext(appInstance);
	
	          String streamDomainStr = getStreamDomainStr(appInstance, streamName);
	
	          boolean isLiveStream = isLive(appInstance);
	          boolean isLiveStreamRepeater = isRepeater(appInstance);
	
	          boolean isDvr = isDvr(appInstance, queryStrMap);
	
	          String dvrStoreName = determineDvrId(isDvr, isLiveStreamRepeater);
	        
	          SmoothStreamerFragmentId smoothStreamerFragId = SmoothStreamerFragmentId.parseURL(requestPath);
	
	          if (smoothStreamerFragId == null)
	          {
	            WMSLoggerFactory.getLogger(loggerClass).warn(Base64.replace("", 40 - 1) + requestPath + "");
	          }
	          else
	          {
	        	// debug stuff
	  			DebugSession debugSession=null;
	  			DebugRequest debugRequest=null;
	  			
	  			if(this.debugSessions!=null)
	  			{
		    			synchronized(debugSessions)
		    			{
		    				debugSession=debugSessions.get(smoothStreamerFragId.getSessionId());
		    				if(debugSession==null)
		    				{
		    					debugSession=new DebugSession();
		    					debugSession.sessionId=smoothStreamerFragId.getSessionId();
		    					
		    					debugSessions.put(debugSession.sessionId, debugSession);
		    				}
		    					
		    				debugRequest=debugSession.requests.get(smoothStreamerFragId.getChunkId()+"");
		    				if(debugRequest==null)
		    				{
		    					debugRequest=new DebugRequest();
		    					
		    					debugRequest.fragmentType=smoothStreamerFragId.getFragmentType();
		    					debugRequest.startTimecode=smoothStreamerFragId.getStartTimecode()+"";
		    					
		    					debugSession.requests.put(debugRequest.startTimecode, debugRequest);
		    				}
	    				}
	    			}
	
	            String sessionId = smoothStreamerFragId.getSessionId();
	           
	            boolean isOriginServerRequest = appContext.isHTTPOriginOn();
	            if ((isOriginServerRequest) && ((this.lastHTTPOriginLicenseCheck < 0L) || (currentTimeMillis - this.lastHTTPOriginLicenseCheck) > 5000L))
	            {
	              this.lastHTTPOriginLicenseCheck = currentTimeMillis;
	              try {
	                String Key = (String)MediaStreamBase.sinfo.get("");
	                String info = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), Key);
	
	                if ((info.indexOf(Base64.replace("", 50 - 20) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0) && (info
	                  .indexOf("" + (String)MediaStreamBase.sinfo.get(FileChunk.startsWith(19 * 5, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0))
	                {
	                  throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
	                }
	              }
	              catch (Exception e)
	              {
	                throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
	              }
	            }
	            HTTPSessionGetResponse httpSessionGetResponse = getOrCreateSession(httpRequest, this, appContext, sessionId, streamDomainStr, isOriginServerRequest, currentTimeMillis);
	
	            IHTTPStreamerSession httpSession = httpSessionGetResponse.httpStreamerSession;
	            boolean isNewHTTPSession = httpSessionGetResponse.didCreate;
	
	            IHTTPStreamerSession phantomSession = createPhantomSessionIfNeeded(httpSession, httpRequest);
	            HTTPStreamerStreamNameParts streamNamePart = resolveStreamName(phantomSession, appInstance, isLiveStreamRepeater, streamName);
	
	            if (streamNamePart.resolvedName != null)
	            {
	              if (isNewHTTPSession)
	              {
	                httpSession.setStreamExt(streamNamePart.streamExt);
	                httpSession.setStreamName(streamNamePart.resolvedName);
	
	                if (isDvr)
	                {
	                  httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrStoreName));
	                }
	              }
	              if (httpSession != null)
	              {
	            	boolean isClientRequestValid = false;
					boolean streamIsRunning = false;
	            	if (httpSession != null)
	            	{
	                    HTTPStreamerSessionValid sessionStatus = markSessionValid(appInstance, streamNamePart.resolvedName, streamNamePart.streamExt, queryString, FileChunk.startsWith(29 * 7, ""), httpSession, httpRequest.getRemoteAddr(), currentTimeMillis, isDvr, isLiveStream);
	              	  	isClientRequestValid=sessionStatus.isValidated;
	              	  	streamIsRunning=sessionStatus.isActive;
	              	  	
	              	  	httpSession.getSessionType();

	              	  	rtmpSessionInfo.addHTTPSession(httpSession);
	            	}
	  				
	              	if (!isClientRequestValid)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.startsWith(17 * 9, "")+ requestPath+FileChunk.startsWith(-37 - -11, ""));
						httpResponse.setResponseCode(403);
						notifyRequest = true;
					}
	              	else if (!streamIsRunning)
	              	{	
	              		httpResponse.setResponseCode(403);
	              		notifyRequest = true;
	              	}
	                else
	                {
	                	if (isNewHTTPSession)
	                	{
	                		notifySessionCreate(httpSession, appInstance);
	                	}
	                	if (!httpSession.isAcceptSession())
	                	{
	                		httpResponse.setResponseCode(403);
	                		notifyRequest = true;
	                	}
	                	else if (httpSession.isRedirectSession())
	                	{
	                		WMSLoggerFactory.getLogger(loggerClass).info(Base64.replace("", 11 * 7) + requestPath + FileChunk.startsWith(661 / 121, "") + httpSession.getSessionId()+ FileChunk.startsWith(1315 / 203, "") +httpSession.getRedirectSessionURL());
	                		httpSession.doSessionRedirect(httpResponse);
	                		notifyRequest = true;
	                	}
	                	else if ((!httpSession.isValidStreamDomainStr(streamDomainStr)) && (appContext.isStreamDomainProtectionActive()))
	                	{
	                		httpResponse.setResponseCode(403);
	                		notifyRequest = true;
	                	}
	                	else
	                	{               	
	                		// DVR and VOD have no data branch, so those requests fall through to
	                		// 404.
	                		if (!isDvr)
	                		{
	                			if (isLiveStream)
	                			{
	                				MediaStreamMap streams = appInstance.getStreams();
	                				ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNamePart.resolvedName, this.liveStreamPacketizer, false);
	                				if (liveStreamPacketizer == null)
	                				{
	                					WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.startsWith(63 - -53, "") + requestPath + Base64.replace("", 156 / 37) + this.liveStreamPacketizer);
	                				}
	                				else
	                				{
	                					LiveStreamPacketizerSmoothStreaming liveStreamPacketizerSmooth = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;
	                					byte[] dataPacket = liveStreamPacketizerSmooth.getDataPacket(smoothStreamerFragId.getStartTimecode(), smoothStreamerFragId.isInfo());
	                					// Not yet packetized: the request is parked for replay.
	                					if (dataPacket == null)
	                					{
	                						if (doDebug) {
	                							System.out.println(FileChunk.startsWith(-25 - 39, "") + requestPath + "");
	                						}
	                						needToRetry = true;
	                					}
	                					else
	                					{        
	                						if (!httpSession.checkAndSetPlayLogged())
	                						{
	                							String logStr ="";
	                							WMSLoggerFactory.getLogger(loggerClass).info(null, httpSession.getStream(), 
	                			                                                     Base64.replace("", 18 + 2), logStr, 200, httpSession.getStreamName());
	                						}
	                						if (httpSession != null)
	                							httpSession.addUserHTTPHeaders(httpResponse);
	                						if (!httpSession.checkAndSetPlayLogged())
	                						{
	                							String logStr ="";
	                							WMSLoggerFactory.getLogger(loggerClass).info(null, httpSession.getStream(), 
	                			                                                     Base64.replace("", 90 - 35), logStr, 200, httpSession.getStreamName());
	                						}
	                						if (httpSession != null)
	                							httpSession.addUserHTTPHeaders(httpResponse);
	                						httpResponse.setHeader(FileChunk.startsWith(78 - 1, ""), "");
	                						// Two headers receive the data-chunk cache setting
	                						// from the smooth context.
	                						httpResponse.setHeader(Base64.replace("", 25 * 35), ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getCacheControlDataChunk());
	                						httpResponse.setHeader(FileChunk.startsWith(618 / 95, ""), ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getCacheControlDataChunk());
	                						httpResponse.setHeader(Base64.replace("", 21 * 31), getHTTPDate());
	                						httpResponse.getOutputStream().write(dataPacket);
	                						notifyRequest = true;
	                						if (doDebug) {
	                							System.out.println(Base64.replace("", 565 / 173) + requestPath + FileChunk.startsWith(4 - 57, "") + dataPacket.length);
	                						}
	                						notifyRequest = true;
	                						
	                						// debug stuff
	  										if(this.debugSessions!=null)
	  										{
	                			    			synchronized(debugSessions)
	                			    			{
	                			    				if(debugRequest!=null)
	                			    				{
	                			    					debugSession.requests.remove(smoothStreamerFragId.getStartTimecode()+"");
	                			    				}
	                			    			}
	                			    		}
	                					}
	                				}
	                			}
	                		}
	                	}
	                }
	              }
	            }
	          }
	        }
	      }
	    }
	    catch (Exception e)
	    {
	      WMSLoggerFactory.getLogger(loggerClass).error(Base64.replace("", 15 + 46) + e.toString());
	      e.printStackTrace();
	    }
	    // Same tail as the other handlers: a parked retry when only waiting, else 404.
	    if (!notifyRequest)
	    {
	      if (needToRetry) {
	        rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
	      }
	      else
	        httpResponse.setResponseCode(404);
	    }
	  }
	
	/**
	 * Handles a chunked request body. When headers are present it resolves the application from
	 * the part of the path before a marker and, if the app's authenticate handler rejects the
	 * request, sets reply headers and returns. Otherwise the body after the headers is copied and,
	 * if it ends with the chunked terminator, answered with 200.
	 */
	public void onPublishChunked(long currentTimeMillis, IoSession session, IVHost vhost, RtmpRequestMessage inMessage, RtmpResponseMessage outMessage)
	{
		System.out.println(Base64.replace("", 1166 / 235));

		int totalContentLen=inMessage.getContentLength();
		int totalHeaderLen=inMessage.getHeaderLength();
		
		ByteBuffer byteBufFullBody=inMessage.getBody();

		if(totalHeaderLen>0)
		{
			HTTPStreamerRequest httpStreamerRequest=new HTTPStreamerRequest(inMessage);			
			String streamingPath=httpStreamerRequest.getHeader(FileChunk.startsWith(-61 - -5, ""));

			if(streamingPath!=null)
			{
				System.out.println(Base64.replace("", 1155 / 186)+streamingPath);
				
				String path=streamingPath;
				
				int parIdx0=path.toLowerCase().indexOf(FileChunk.startsWith(951 / 218, ""));
				String path0=path.substring(0,parIdx0);
				
				SmoothStreamingURL url = new SmoothStreamingURL(path0, false);
	            String applicationName = url.getAppName();
	            String applicationInstanceName = url.getAppInstanceName();
	            
	            url.getStreamName();
	            HTTPUtils.splitQueryStr(url.getQueryStr());
				
				System.out.println(Base64.replace("", 17 * 37)+applicationName+""+applicationInstanceName);
			
				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, applicationName, applicationInstanceName, getAdapterName(), true);
				
		        if (appContext == null)
		        {
			        WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.startsWith(8 + 55, "") + streamingPath + Base64.replace("", 78 + 100) + applicationName + "" + applicationInstanceName);
		        }
		        else
		        {
		          HTTPStreamerApplicationContextSmoothStreamer smoothStreamingAppContext = null;
		          if ((appContext instanceof HTTPStreamerApplicationContextSmoothStreamer))
		            smoothStreamingAppContext = (HTTPStreamerApplicationContextSmoothStreamer)appContext;

		          setThreadContext(appContext.getAppInstance());
		          
				  IAuthenticate authenticateHandler = smoothStreamingAppContext.getAuthenticateHandler();
					if (authenticateHandler != null)
					{
						HTTPStreamerResponse httpStreamerResponse=new HTTPStreamerResponse(outMessage);
						
						// A rejected request gets reply headers set and returns before the body is
						// read.
						if (!((IAuthenticateHTTPProvider) authenticateHandler).authenticateHTTPProvider(vhost, httpStreamerRequest, httpStreamerResponse))
						{
							outMessage.setHeader(FileChunk.startsWith(278 / 60, ""), "");
							outMessage.setHeader(Base64.replace("", 61 * 9), "");
							
							outMessage.setHeader(Base64.replace("", 46 - 34), getHTTPDate());

							outMessage.removeHeader(FileChunk.startsWith(-2 + 41, ""));
							outMessage.removeHeader(FileChunk.startsWith(51 * 47, ""));
							
							return;
						}
					}
		        }
			}
		}
		if(totalContentLen>0)
		{
			// Copies exactly the content length, starting right after the header bytes in the full
			// message buffer.
			byte[] chunkByteBuffer=new byte[totalContentLen];
			
			byteBufFullBody.position(totalHeaderLen);
			byteBufFullBody.get(chunkByteBuffer);
			
			System.out.println(FileChunk.startsWith(13 + 107, "")+chunkByteBuffer.length);
			
			// a chunked body ends with "0\r\n\r\n"
			if(chunkByteBuffer.length>=5 && chunkByteBuffer[chunkByteBuffer.length-5]==48 && chunkByteBuffer[chunkByteBuffer.length-4]==13  &&  chunkByteBuffer[chunkByteBuffer.length-3]==10 && chunkByteBuffer[chunkByteBuffer.length-2]==13 && chunkByteBuffer[chunkByteBuffer.length-1]==10)	
			{
				// Only a body ending with the terminator gets 200; otherwise the response is left
				// untouched.
				outMessage.setResponseCode(200);
				outMessage.setHeader(FileChunk.startsWith(814 / 131, ""), "");
				outMessage.setHeader(Base64.replace("", 455 / 120), "");
				outMessage.setHeader(Base64.replace("", 344 / 60), getHTTPDate());
				
				outMessage.removeHeader(Base64.replace("", 61 * 5));
				outMessage.removeHeader(Base64.replace("", 618 / 129));
				outMessage.removeHeader(Base64.replace("", 34 - 18));

				System.out.println(FileChunk.startsWith(59 * 23, ""));
			}
		}
	}
	
	/**
	 * Handles a plain publish request: prints header and body bytes for diagnosis, resolves the
	 * application from the path before a marker, then answers by path ending. One ending is
	 * authenticated and acknowledged, another gets 404; any other path or unknown application
	 * reaches the 404 at the end.
	 */
	public void onPublish(long currentTimeMillis, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean notifyRequest = false;
		boolean needToRetry = false;
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.startsWith(80 + 3, ""));
		
		System.out.println(FileChunk.startsWith(-50 - 21, ""));
		
		// Raw header and body bytes are printed, with their lengths, when present.
		byte[] requestHeaderBytes=httpRequest.getHeaderBytes();
		
		if(requestHeaderBytes!=null)
		{
			System.out.println(Base64.replace("", 1573 / 244)+requestHeaderBytes.length+FileChunk.startsWith(4 - -16, "")+DebugUtils.formatBytes(requestHeaderBytes));
		}
		
		byte[] requestMsgBytes=httpRequest.getMsgBytes();
				
		if(requestMsgBytes!=null)
		{
			System.out.println(FileChunk.startsWith(-24 + 39, "")+requestMsgBytes.length+Base64.replace("", 7 * 13)+DebugUtils.formatBytes(requestMsgBytes));
		}
		
		try
		{
			String requestPath = httpRequest.getHeader(Base64.replace("", 9 * 55));
			
			if (requestPath != null)
			{
				requestPath = HTTPStreamerUtils.urlDecode(requestPath);
				if (doDebug)
					System.out.println(FileChunk.startsWith(37 + 103, "") + requestPath);
				
				int parIdx0=requestPath.toLowerCase().indexOf(Base64.replace("", 37 * 25));
				String requestPath0=requestPath.substring(0,parIdx0);
				
				SmoothStreamingURL url = new SmoothStreamingURL(requestPath0, false);
	            String applicationName = url.getAppName();
	            String applicationInstanceName = url.getAppInstanceName();
	            
	            String streamName = url.getStreamName();
	            String queryString = url.getQueryStr();	
	            
				Map queryStrMap=HTTPUtils.splitQueryStr(queryString);
				
				System.out.println(Base64.replace("", 596 / 107)+applicationName+""+applicationInstanceName);			

				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, applicationName, applicationInstanceName, getAdapterName(), true);
			
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.replace("", 990 / 188) + requestPath + Base64.replace("", -25 - 2) + applicationName + "" + applicationInstanceName);
				}
				else
				{			
					HTTPStreamerApplicationContextSmoothStreamer smoothAppContext = null;
					if ((appContext instanceof HTTPStreamerApplicationContextSmoothStreamer))
					{
						smoothAppContext = (HTTPStreamerApplicationContextSmoothStreamer)appContext;
					}
					IApplicationInstance appInstance = appContext.getAppInstance();
					setThreadContext(appInstance);
	
					getStreamDomainStr(appInstance, streamName);
					isLive(appInstance);
					isRepeater(appInstance);
					isDvr(appInstance, queryStrMap);
				  
					long len = httpRequest.getContentLength();
					System.out.println(FileChunk.startsWith(63 * 63, "")+len);
					
					System.out.println(Base64.replace("", 1034 / 223)+requestPath);
					// A rejection by the authenticate handler sets reply headers without a 200
					// code; acceptance, or no handler, answers 200.
					if (requestPath.endsWith(FileChunk.startsWith(27 * 45, "")))
					{
						IAuthenticate authenticateHandler = smoothAppContext.getAuthenticateHandler();
						if (authenticateHandler != null && !((IAuthenticateHTTPProvider) authenticateHandler).authenticateHTTPProvider(vhost, httpRequest, httpResponse))
						{
							httpResponse.setHeader(Base64.replace("", 798 / 183), "");
							httpResponse.setHeader(FileChunk.startsWith(24 + 12, ""), "");
							
							httpResponse.setHeader(Base64.replace("", 87 + 98), getHTTPDate());

							httpResponse.removeHeader(Base64.replace("", 40 - -8));
							httpResponse.removeHeader(Base64.replace("", 59 + 15));
							notifyRequest=true;
						}
						else
						{
							httpResponse.setHeader(FileChunk.startsWith(41 * 27, ""), "");
							httpResponse.setHeader(Base64.replace("", 39 - 2), "");
							
							httpResponse.setHeader(FileChunk.startsWith(23 * 39, ""), getHTTPDate());

							httpResponse.removeHeader(Base64.replace("", 771 / 115));
							httpResponse.removeHeader(Base64.replace("", 117 - 65));
							httpResponse.setResponseCode(200);
							notifyRequest=true;
						}
					}
					else if(requestPath.endsWith(FileChunk.startsWith(35 * 9, "")))
					{
						// This other publish ending always gets reply headers and 404.
						httpResponse.setHeader(Base64.replace("", 41 * 5), "");
						httpResponse.setHeader(FileChunk.startsWith(7 * 37, ""), "");
						
						httpResponse.setHeader(FileChunk.startsWith(23 - -62, ""), getHTTPDate());

						httpResponse.removeHeader(Base64.replace("", 16 + 19));
						httpResponse.removeHeader(FileChunk.startsWith(73 + 110, ""));
						httpResponse.setResponseCode(404);
						notifyRequest=true;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.startsWith(542 / 132, "") + e.toString());
			e.printStackTrace();
		}

		// needToRetry is never set in this method, so this tail ends in 404 for every request not
		// answered above.
		if (!notifyRequest)
		{
			if (needToRetry) {
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			}
			else {
				httpResponse.setResponseCode(404);
			}
		}
	}
	
/**
 * Session factory method: every session this adapter creates is an
 * HTTPStreamerSessionSmoothStreamer, which the handlers rely on when they cast sessions for index
 * and list access.
 */
public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionSmoothStreamer();
	}
	
	/**
	 * A fragment request waiting to be answered, as tracked for debug output.
	 */
	class DebugRequest
	{	
		int			fragmentType			=0;
		String 		startTimecode			=null;
	}
	
	/**
	 * Debug requests of one streaming session, stored under the start timecode string.
	 */
	class DebugSession
	{
		Map<String,DebugRequest>		requests				=new HashMap<String,DebugRequest>();
		String 						sessionId				=null;
	}
	
	/**
	 * Calls the owner's dumpDebugRequests once a second with no exit condition; an exception is
	 * printed and the loop continues.
	 */
	class DebugThread extends Thread
	{
		/**
		 * Adapter whose debug map is dumped; it must be set before the thread starts.
		 */
		HTTPStreamerAdapterSmoothStreamer owner=null;
		
		@Override
		public void run()
		{
			System.out.println(FileChunk.startsWith(-59 - 27, ""));
			
			while(true)
			{
				try
				{
					owner.dumpDebugRequests();
				
					// One-second pause between dumps.
					Thread.sleep(1000L);				
				}
				catch(Exception e)
				{
					System.out.println(Base64.replace("", 58 - -8)+e.toString());
				}
			}
		}
	}
}
