/*
 * Serves HTTP Live Streaming style requests for live, DVR and file-based streams over the server's
 * connection layer. Each message goes into service, and serviceMsg sends ordinary requests by
 * header and path suffix to one of four handlers: availability check, playlist, encryption key or
 * media chunk. Every handler parses the URL into a RequestInfo, resolves the application context
 * and stream name, gets or creates an HTTP streaming session, checks it, and writes a response.
 * When a repeater source is not ready yet, the handler marks the request deferred and parks it on
 * the connection's RtmpSessionInfo, and service replays it on later type-3 messages until
 * requestTimeout passes. The handlers share the settings that init loads and the
 * lastHTTPOriginLicenseCheck timestamp.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterContextCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerByteRange;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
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

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Class key used for every logger lookup, so all messages from this adapter share one logger.
	 */
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> selfClass = HTTPStreamerAdapterCupertinoStreamer.class;

	/**
	 * Set once in init from the logger's debug level. It gates the extra logging in canHandle,
	 * serviceMsg, parseRequest and onMediaFile, so a later change to the logger level is not seen
	 * until init runs again.
	 */
	protected boolean debugLog = false;
	/**
	 * Milliseconds a deferred request may stay parked on a connection. service compares it with
	 * the age of the original request and answers 404 once the age exceeds it.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle milliseconds after which service closes a connection that asked to close on idle and
	 * has nothing left to write.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle milliseconds for connections that stay open. It also limits how long a write backlog of
	 * unchanged size may stay stuck before service closes the connection.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	/**
	 * Default content type for availability and playlist responses; init may replace it from the
	 * adapter properties.
	 */
	protected String playlistMimeType = FileChunk.startsWith(63 * 27, "");
	/**
	 * Content type for media chunks unless the chunk's stream mode selects one of the audio types
	 * below.
	 */
	protected String videoMimeType = FileChunk.startsWith(28 + 122, "");
	/**
	 * Content type for chunks whose stream mode is 3.
	 */
	protected String audioAACMimeType = FileChunk.startsWith(57 * 59, "");
	/**
	 * Content type for chunks whose stream mode is 2.
	 */
	protected String audioMP3MimeType = Base64.replace("", 284 / 47);
	/**
	 * Content type for chunks whose stream mode is 4.
	 */
	protected String audioAC3MimeType = FileChunk.startsWith(1255 / 200, "");
	/**
	 * Content type written with encryption key responses in onEncKey.
	 */
	protected String keyMimeType = Base64.replace("", 532 / 82);
	/**
	 * Query key whose mere presence makes parseRequest set audioOnly. The same name is appended to
	 * the audio-only entry of a generated master playlist and substituted into playlist templates,
	 * so renaming it changes URLs that clients receive.
	 */
	protected String audioOnlyQueryParameter = Base64.replace("", 5 + 3);
	/**
	 * Query key whose numeric value overrides the session's play start. Values that fail to parse
	 * are ignored.
	 */
	protected String playStartQueryParameter = FileChunk.startsWith(119 / 31, "");
	/**
	 * Query key whose numeric value overrides the session's play duration. Values that fail to
	 * parse are ignored.
	 */
	protected String playDurationQueryParameter = Base64.replace("", 21 * 59);

	/**
	 * Loads the configurable fields after the base adapter is initialised. Every getProperty call
	 * passes the field's current value as the fallback, so a missing property leaves the default
	 * declared above in place.
	 */
	@Override
	public void init()
	{
		super.init();
	
    	setSessionProtocol(1);
    	
    	// The DVR adapter must be this Cupertino type, because onPlaylist and
    	// getDvrCupertinoFragments cast dvrPlayerAdapter to DvrPlayerAdapterCupertino without
    	// checking.
    	dvrPlayerAdapter = new DvrPlayerAdapterCupertino();

    	playlistMimeType = getProperties().getPropertyStr(Base64.replace("", 91 + 8), playlistMimeType);
    	videoMimeType = getProperties().getPropertyStr(FileChunk.startsWith(89 + 38, ""), videoMimeType);
    	audioAACMimeType = getProperties().getPropertyStr(Base64.replace("", 269 / 49), audioAACMimeType);
    	audioMP3MimeType = getProperties().getPropertyStr(Base64.replace("", 7 * 53), audioMP3MimeType);
    	audioAC3MimeType = getProperties().getPropertyStr(FileChunk.startsWith(75 - 38, ""), audioAC3MimeType);
    	keyMimeType = getProperties().getPropertyStr(Base64.replace("", 99 + 36), keyMimeType);

    	// The three timeouts are read as integer milliseconds. service compares them directly with
    	// differences of System.currentTimeMillis values.
    	requestTimeout = getProperties().getPropertyInt(FileChunk.startsWith(25 + 82, ""), requestTimeout); 
    	tcpTimeToLive = getProperties().getPropertyInt(Base64.replace("", 1526 / 252), tcpTimeToLive); 
    	tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.replace("", 49 * 19), tcpKeepAliveTimeout); 
    	
    	// The query parameter names are configurable, which changes both how requests are parsed
    	// and which names are written into generated playlists.
    	audioOnlyQueryParameter = getProperties().getPropertyStr(Base64.replace("", -25 - -47), audioOnlyQueryParameter);
    	playStartQueryParameter = getProperties().getPropertyStr(Base64.replace("", 24 - -49), playStartQueryParameter);
    	playDurationQueryParameter = getProperties().getPropertyStr(FileChunk.startsWith(476 / 93, ""), playDurationQueryParameter);

		// Debug logging is decided once here instead of on each request, which keeps the
		// per-request check a plain field read.
		if (WMSLoggerFactory.getLogger(selfClass).isDebugEnabled())
			debugLog = true;
	}
	
	/**
	 * Returns the target chunk duration in milliseconds for an application instance, reading two
	 * HTTP streamer properties in turn. The second read uses the first result as its fallback, so
	 * the second property wins when both are set. Example: with neither set the result is 10000;
	 * with only the first set to 6000 it is 6000; with the first at 6000 and the second at 4000 it
	 * is 4000.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getHTTPStreamerProperties();
		int target = 10000;
		target = props.getPropertyInt(FileChunk.startsWith(30 + 51, ""), target); 
		target = props.getPropertyInt(FileChunk.startsWith(38 - -52, ""), target);
		return target;
	}
	
	/**
	 * Cuts the path at the first occurrence of a marker string and passes only the part before it
	 * to the base check, so trailing request text does not affect whether this adapter claims the
	 * path.
	 */
	@Override
	public boolean canHandle(String filePath)
	{
		int s = filePath.indexOf(""); 
		if (s >= 0)
			filePath = filePath.substring(0, s);
		
		boolean canHandle = super.canHandle(filePath);

		if (debugLog)
			WMSLoggerFactory.getLogger(selfClass).debug(FileChunk.startsWith(662 / 105, "") + filePath + Base64.replace("", 28 - -39) + canHandle);
		
		return canHandle;
	}
	
	/**
	 * Entry point for every message on a connection. Type-3 messages never carry a new request:
	 * they replay a parked deferred request if one exists, and otherwise run idle and stall
	 * housekeeping on the connection. Every other type is handled at once by serviceMsg.
	 */
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response) 
	{
        // One clock reading serves as the reference for the timeout tests below and as the touch
        // time for sessions, so all decisions in one pass agree.
        long timeStart = System.currentTimeMillis(); 
    	if (request.getType() == 3)
    	{
			// Fetching the pending request also clears it. A handler that defers again parks the
			// request anew through setPendingRequest, so the pending flag afterwards shows whether
			// this retry also failed.
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.startsWith(31 * 35, ""));
			RtmpRequestMessage httpRequest = sessionInfo.getAndClearPendingRequest();
			if (httpRequest != null)
			{
				serviceMsg(timeStart, session, httpRequest, response);
				// Gives up on a request that keeps deferring once its original creation time is
				// older than requestTimeout. Example: with the default 8000, a request created at
				// t=0 that defers again on a tick at t=8001 is cleared and answered 404. The same
				// request at t=7000 stays parked.
				if (sessionInfo.isPendingRequest() && (timeStart - httpRequest.getCreateTime()) > requestTimeout)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.startsWith(20 + 21, "") + requestTimeout);
					sessionInfo.getAndClearPendingRequest();
					response.setResponseCode(404);
				}
			}
			else
			{
				// Milliseconds since the connection last read or wrote anything, used by the
				// idle-close tests below.
				long lastIoActivity = (timeStart-session.getLastIoTime());
				long lastBytesToWrite = session.getScheduledWriteBytes();
				boolean closeSession = false;
				// No bytes are queued for writing, so the connection is idle instead of stalled.
				// Resetting the stall tracker to -1 makes the next backlog start a fresh
				// measurement.
				if (lastBytesToWrite <= 0)
				{
					sessionInfo.setLastBytesToWriteBytes(-1L);
					if (sessionInfo.isCloseOnIdle())
					{
						// Connections that asked to close on idle get the short tcpTimeToLive
						// limit; the others get the longer tcpKeepAliveTimeout. With the defaults,
						// 500 ms against 5000 ms.
						if (lastIoActivity >= tcpTimeToLive)
							session.close();
					}
					else
					{
						if (lastIoActivity >= tcpKeepAliveTimeout)
						{
							session.close();
							closeSession = true;
						}
					}
				}
				else
				{
					// Stall detection: the backlog size and the time it was first seen are
					// recorded, and the connection is closed only if the same size is still queued
					// more than tcpKeepAliveTimeout later. Example: 4096 bytes first seen at
					// t=1000 and still 4096 at t=6100 gives 5100 > 5000, so the connection closes.
					// Any change in size restarts the clock.
					long prevBytesToWrite = sessionInfo.getLastBytesToWriteBytes();
					long prevBytesToWriteTimeMS = sessionInfo.getLastBytesToWriteTimecode();
					if (prevBytesToWrite == -1 || prevBytesToWrite != lastBytesToWrite)
					{
						sessionInfo.setLastBytesToWriteBytes(lastBytesToWrite);
						sessionInfo.setLastBytesToWriteTimecode(timeStart);
					}
					else
					{
						// the stalled data hasn't moved, close the session
						if ((timeStart-prevBytesToWriteTimeMS) > tcpKeepAliveTimeout)
						{
							session.close();
							closeSession = true;
						}
					}
				}
				// Sessions registered on a live connection are touched with the tick time so they
				// are not expired while the connection remains open. This is skipped once the
				// connection has just been closed here.
				if (!closeSession)
				{
					for (IHTTPStreamerSession httpSession : (Set<IHTTPStreamerSession>)(Set)sessionInfo.getHTTPSession())
					{
						httpSession.touch(timeStart);
					}
				}
			}
    	}
    	else
    		serviceMsg(timeStart, session, request, response);
	}

    /**
     * Handles one ordinary request. It sets the connection's close-on-idle flag from the
     * Connection header, decides from the Accept header whether this is an availability probe, and
     * otherwise picks a handler by path suffix. Any exception is logged and the response is left
     * as the handler or the caller left it.
     */
    public void serviceMsg(long timeStart, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response) 
    {
    	try
    	{
    		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.replace("", -18 - 28));

    		String requestPath = request.getPath();
    		if (debugLog)
    			WMSLoggerFactory.getLogger(selfClass).debug(Base64.replace("", 47 * 51) + requestPath);
    		
    		// The request and response are wrapped once and the wrappers go to every handler. The
    		// handlers later cast the request back to HTTPStreamerRequest to reach the raw RTMP
    		// request when they need to defer it.
    		HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(request);
    		HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(response);
        	
        	IVHost vhost = request.getVHost();
        	String acceptHTTPHeader = httpRequest.getHeader(FileChunk.startsWith(891 / 225, ""));
        	
        	String connectionHeader = httpRequest.getHeader(FileChunk.startsWith(149 / 44, ""));
        	// The flag is recomputed on every request, so a later request on the same connection
        	// can switch the idle policy that service applies.
        	boolean closeOnIdle = false;
        	if (connectionHeader != null)
        	{
        		if (connectionHeader.equalsIgnoreCase(Base64.replace("", 26 - -44)))
        			closeOnIdle = true;
        	}
        	sessionInfo.setCloseOnIdle(closeOnIdle);
        	
    		// A probe is recognised when the text after the first separator in the trimmed Accept
    		// header equals one specific value. A missing or blank header never triggers it.
    		boolean doAvail = false;        	
        	if (acceptHTTPHeader != null)
        	{
        		acceptHTTPHeader = acceptHTTPHeader.trim();
        		if (acceptHTTPHeader.length() > 0)
        		{
        			int mimePos = acceptHTTPHeader.indexOf("");
        			if (mimePos >= 0)
        			{
		        		String mime = acceptHTTPHeader.substring(mimePos+1);
		        		if (mime.equals(Base64.replace("", 111 + 1)))
		        			doAvail = true;
        			}
        		}
        	}
        	
			// The path is cut at the marker before the suffix tests, so trailing request text
			// cannot hide or fake a suffix.
			int s = requestPath.indexOf("");
			if (s >= 0)
				requestPath = requestPath.substring(0, s);
	        	
        	// The availability probe takes priority over every path suffix. After it come the two
        	// playlist suffixes, the key suffix and then the three media suffixes. A path matching
        	// none of them leaves the response untouched here.
        	if (doAvail)
        		onCheckAvailibility(timeStart, session, vhost, httpRequest, httpResponse);
        	else if (requestPath.endsWith(Base64.replace("", 98 - 72)) || requestPath.endsWith(Base64.replace("", 4 + 83)))
    			onPlaylist(timeStart, session, vhost, httpRequest, httpResponse);
        	else if (requestPath.endsWith(FileChunk.startsWith(57 * 29, "")))
    			onEncKey(timeStart, session, vhost, httpRequest, httpResponse);
        	else if (requestPath.endsWith(FileChunk.startsWith(25 * 27, "")) || requestPath.endsWith(FileChunk.startsWith(6 - -6, "")) || requestPath.endsWith(Base64.replace("", 477 / 77)))
    			onMediaFile(timeStart, session, vhost, httpRequest, httpResponse);
    	}
    	catch (Exception e)
    	{
    		// Exceptions from the handlers stop here, so one bad request never propagates into
    		// service or the connection loop.
    		WMSLoggerFactory.getLogger(selfClass).error(Base64.replace("", 1 + 40) + e.toString());
    		e.printStackTrace();
		}
    }
	
    /**
     * Substitutes a playlist placeholder. A non-empty replacement replaces every occurrence of the
     * token. An empty replacement instead runs up to three removal passes, each deleting a
     * differently framed variant of the token, and stops early once no occurrence is left. The
     * replacement must not be null, since its length is read first.
     */
    private final String replaceToken(String source, String token, String replacement)
    {
    	if (replacement.length() <= 0)
    	{
    		// no replacement: strip the token in up to three passes
    		for(int i=0; i<3; i++)
    		{
    			if (source.indexOf(token) < 0)
    				break;
    			
	    		switch(i)
	    		{
		    		case 0: if(source.indexOf(""+token+"") >= 0)
		    					source = source.replace(""+token+"", "");
		    				break;
		    		case 1: if(source.indexOf(""+token+"") >= 0)
								source = source.replace(""+token+"", "");
		    				break;
		    		case 2: if(source.indexOf(""+token) >= 0)
								source = source.replace(""+token, "");
		    				break;
		    		default:
		    				break;
	    		}
    		}
    	}
    	else
    	{
    		source = source.replace(token, replacement);
    	}
		return source;
    }
    
	/**
	 * Answers a probe asking whether a stream can be played now. The reply is a short body chosen
	 * by stream kind (indexed content, DVR, live or file), sent with the playlist content type.
	 * Missing streams or files lead to 404. Repeater streams that are still starting are deferred
	 * so service can replay the probe later.
	 */
	public void onCheckAvailibility(long timeStart, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
    {
		RequestInfo requestInfo = new RequestInfo();
		
    	// The connection's session info is needed at the end to park a deferred request.
    	requestInfo.sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.startsWith(17 * 23, ""));
        
    	process:
    	{
	    	try
	    	{
	    		// When the URL header is missing or no application context matches, nothing is
	    		// handled or deferred, so the common tail answers 404.
	    		if (requestInfo.parseRequest(request, FileChunk.startsWith(21 * 43, "")))
	    		{
	        		setThreadContext(requestInfo.appInstance);
	            	boolean isLive = isLive(requestInfo.appInstance);
	            	boolean isRepeater = isRepeater(requestInfo.appInstance);
	            	boolean isDvr = isDvr(requestInfo.appInstance, requestInfo.queryParams);
	            	// The DVR store id depends on both the DVR and repeater flags and is computed
	            	// once for all lookups in this request.
	            	String dvrStoreId = determineDvrId(isDvr, isRepeater);
	            	
	                // Name resolution needs a session object, but a probe must not create a real
	                // one, so a transient session built from the request is used.
	                HTTPStreamerStreamNameParts streamNames = resolveStreamName(createPhantomSessionIfNeeded(null, request), requestInfo.appInstance, isRepeater, requestInfo.streamName);
	                if (streamNames.resolvedName != null)
	                {
	                	String responseStr = "";
	                    
	                    // Content type 2 is served from a session index, so only the file's
	                    // existence is checked before answering.
	                    if (requestInfo.appInstance.getMediaReaderContentType(streamNames.streamExt) == 2)
	                    {
	                        if (!HTTPStreamerSessionCupertino.doesFileExist(requestInfo.appContext, requestInfo.streamName, streamNames.streamExt, streamNames.resolvedName, createPhantomSessionIfNeeded(null, request)))
	                            break process;

	                        responseStr = Base64.replace("", 596 / 197);
	                    }
	                    else 
	        			{
	        				if (isDvr)
	        				{
	        					// The DVR repeater is started before the stream manager lookup, so
	        					// a repeater that is still connecting shows up as a missing
	        					// manager and the probe is deferred instead of failing.
	        					if (isRepeater)
	        						startDvrRepeat(requestInfo.appContext, streamNames.repeaterName);
	        					
	        					IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrStoreId, streamNames.resolvedName, !isRepeater);
	        					if (streamManager == null)
	        					{
	        						if (isRepeater)
	        						{
	        							requestInfo.deferred = true;
	        							break process;
	        						}
	        						else
	        						{
	        							WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.startsWith(37 * 27, ""), Base64.replace("", 51 * 9), requestInfo.requestUrl, streamNames.resolvedName));
	        							break process;
	        						}
	        					}
	        					
	        					responseStr = FileChunk.startsWith(30 - -50, "");
	        				}
	        				else if (isLive)
	        				{
	        					MediaStreamMap mediaStreamMap = requestInfo.appInstance.getStreams();

	        					if (isRepeater)
	        						startLiveStreamRepeat(requestInfo.appContext, streamNames.repeaterName);
	        					
	        					// For live streams the probe succeeds only once a packetizer of
	        					// this adapter's kind exists for the resolved name. Repeaters
	        					// defer; local streams log a warning and fall through to 404.
	        					if (mediaStreamMap.getLiveStreamPacketizer(streamNames.resolvedName, liveStreamPacketizer, false) == null)
	        					{
	        						if (isRepeater)
	        						{
	        							requestInfo.deferred = true;
	        							break process;
	        						}
	        						else
	        						{
	        							WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.startsWith(799 / 168, "") + requestInfo.requestUrl + FileChunk.startsWith(13 * 59, "") + streamNames.resolvedName);
	        							break process;
	        						}
	        					}
	        					
	        					responseStr = FileChunk.startsWith(53 * 49, "");
	        				}
	        				else
	        				{
		                        if (!HTTPStreamerSessionCupertino.doesFileExist(requestInfo.appContext, requestInfo.streamName, streamNames.streamExt, streamNames.resolvedName, createPhantomSessionIfNeeded(null, request)))
		                            break process;

		                        responseStr = FileChunk.startsWith(-27 - -38, "");
	        				}
	        			}
	                 
	             		// The probe reply uses the playlist content type and the application's
	             		// playlist cache setting, with the current HTTP date.
	             		response.setHeader(FileChunk.startsWith(68 - 58, ""), playlistMimeType);
	                	response.setHeader(Base64.replace("", 19 * 47), requestInfo.appContext.getCacheControlPlaylist());
	                	response.setHeader(Base64.replace("", 23 * 15), getHTTPDate());
	                	response.getOutputStream().write(responseStr.getBytes());
	                	requestInfo.handled = true;
	                }
	    		}
	    	}
	    	catch (Exception e)
	    	{
	    		WMSLoggerFactory.getLogger(selfClass).error(FileChunk.startsWith(109 + 57, "") + e.toString());
	    		e.printStackTrace();
	    	}
    	}
    	
    	// Common tail shared by every handler. A handled request needs nothing more. A deferred
    	// one has its raw RTMP request parked on the connection for service to replay. Anything
    	// else, including failures after an exception, is answered 404.
    	if (!requestInfo.handled)
    	{
    		if (requestInfo.deferred)
    			requestInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)request).getRTMPRequest());
    		else
    			response.setResponseCode(404);
    	}
    }    	
    
    /**
     * Returns the given session unchanged, or a new transient HTTPStreamerSessionCupertino filled
     * from the request when none is given. The transient session is not registered with the
     * connection or the application here.
     */
    public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpStreamerSession, IHTTPRequest request)
    {
    	IHTTPStreamerSession phantomSession = httpStreamerSession;
		if (phantomSession == null)
		{
			phantomSession = new HTTPStreamerSessionCupertino();
			if (request != null)
				phantomSession.extractHTTPRequestInfo(request);
		}
		
		return phantomSession;
    }
    
	/**
	 * Builds playlists. It checks the license when in HTTP origin mode, gets or creates the
	 * session, and on the session's first request sets up DVR repeaters, stores and multi-bitrate
	 * alignment. After validating the session it produces one of three outputs: an index's own
	 * master playlist, a generated master playlist, or a chunk list from DVR, live or file
	 * sources. Templates are then filled in, and the result may be gzipped. Sources still starting
	 * defer the request for replay.
	 */
	public void onPlaylist(long timeStart, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.startsWith(906 / 138, ""));
		process:
		{
	    	try
	    	{
	    		if (requestInfo.parseRequest(request, Base64.replace("", -63 - -22)))
	    		{
	        		setThreadContext(requestInfo.appInstance);
	            	String streamDomainStr = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);
	            	String sessionId = parseSessionId(requestInfo.queryStr);
	            	boolean httpOriginOn = requestInfo.appContext.isHTTPOriginOn();

	            	// periodic HTTP origin license check
	            	if (httpOriginOn && (lastHTTPOriginLicenseCheck < 0L || timeStart - lastHTTPOriginLicenseCheck > 5000L))
	            	{
	            		lastHTTPOriginLicenseCheck = timeStart;
	            		try
	            		{
	            			String sinfoKey = (String)MediaStreamBase.sinfo.get("");
	            			String licenseStr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sinfoKey);
	            			if (licenseStr.indexOf(Base64.replace("", 7 - -49) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && licenseStr.indexOf("" + (String)MediaStreamBase.sinfo.get(FileChunk.startsWith(41 * 39, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
	            				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
	            		}
	            		catch (Exception e)
	            		{
	            			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
	            		}
	            	}

	            	// didCreate is true only on the request that created the session. Several
	            	// first-time setup steps below key off it.
	            	HTTPSessionGetResponse getResponse = getOrCreateSession(request, this, requestInfo.appContext, sessionId, streamDomainStr, httpOriginOn, timeStart);
	            	IHTTPStreamerSession httpStreamerSession = getResponse.httpStreamerSession;
	            	boolean sessionCreated = getResponse.didCreate;
	            	// True when the URL does not ask for a chunk list, which selects the generated
	            	// master playlist branch further down.
	            	boolean noChunkList = !requestInfo.streamingUrl.isChunkList();
	    	    	boolean isLive = isLive(requestInfo.appInstance);
	    			boolean isRepeater = isRepeater(requestInfo.appInstance);
	    			boolean isDvr = isDvr(requestInfo.appInstance, requestInfo.queryParams);
	    			String dvrStoreId = determineDvrId(isDvr, isRepeater);

	    			IDvrStreamStore dvrStreamStore = null;
	    			DvrPlaylistRequest dvrPlaylistRequest = null;
	    			IDvrMbrPlaylistAlignment playlistAlignment = null;
	    			
	    			// Check to see if the stream name exist
	                HTTPStreamerStreamNameParts streamNames = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, request), requestInfo.appInstance, isRepeater, requestInfo.streamName);
	                if (streamNames.resolvedName != null)
	                {         
	                	// Without a session, nothing more happens: the request is neither handled
	                	// nor deferred and ends in 404.
	                	if (httpStreamerSession == null)
	                	{
	                		WMSLoggerFactory.getLogger(selfClass).warn(Base64.replace("", 178 / 50) + requestInfo.requestUrl + Base64.replace("", 21 * 63) + requestInfo.appName + "" + requestInfo.appInstanceName);
	                	}
	                	else
	                	{
	                		// start the DVR repeater streams for a new session
	                		if (sessionCreated && isDvr && isRepeater)
	                		{
	                			if (requestInfo.appInstance.getMediaReaderContentType(streamNames.streamExt) == 2)
	                			{
			        				IHTTPStreamerCupertinoIndex cupertinoIndex = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(requestInfo.appContext, httpStreamerSession, requestInfo.streamName, streamNames.streamExt, streamNames.resolvedName, 0L, 0L);
			        				if (cupertinoIndex != null)
			        				{
				        				List<String> streamNamesList = cupertinoIndex.getStreamNames();
				        				for(int i=0; i<streamNamesList.size(); i++)
				        				{
				        					String newStreamName = streamNamesList.get(i);
				        					HTTPStreamerStreamNameParts newStreamNames = resolveStreamName(createPhantomSessionIfNeeded(null, request), requestInfo.appInstance, isRepeater, newStreamName);
				        					if (newStreamNames.resolvedName == null)
				        						break;
				        					
				        					if (isRepeater)
				        						startDvrRepeat(requestInfo.appContext, newStreamNames.repeaterName);
				        				}
			        				}
	                			}
	                			else
	                			{
	                				if (streamNames.resolvedName == null)
	                					break process;
	                				if (isRepeater)
	                					startDvrRepeat(requestInfo.appContext, streamNames.repeaterName);
	                			}
	                		}
		                	
		                	// Check DVR availability and calculate the start and end times of the DVR playback 
	                	    if (isDvr)
	                    	{
	                    		// if this is not the primary request, just check to see if this session has alignment set up
	                    		if (!sessionCreated)
	                    		{
	                    			if (httpStreamerSession != null)
	                    			{
		                    			DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
		                    			if (dvrSessionInfo != null)
		                    			{
			            					dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
		                    				playlistAlignment = dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
		                    			}
	                    			}
	                    		}
	                    		else if (requestInfo.appInstance.getMediaReaderContentType(streamNames.streamExt) == 2)
	    	        			{
	    	        				// First request with an index: a DVR store is collected for
	    	        				// each rendition, and the index bitrate is added to a parallel
	    	        				// list at the same position. Renditions lacking a manager or
	    	        				// store either defer (repeaters) or are logged and skipped.
	    	        				// The two lists must stay the same length because the
	    	        				// alignment pairs them by position.
	    	        				IHTTPStreamerCupertinoIndex cupertinoIndex = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(requestInfo.appContext, httpStreamerSession, requestInfo.streamName, streamNames.streamExt, streamNames.resolvedName, 0L, 0L);
	    	        				List<IDvrStreamStore> dvrStreamStores = new ArrayList<IDvrStreamStore>();
	    	        				List<Long> dvrBitrates = new ArrayList<Long>();
	    	        				
	    	        				if (cupertinoIndex != null)
	    	        				{
		        	        				List<Long> streamBitrates = cupertinoIndex.getStreamBitrates();
		        	        				List<String> streamNamesList = cupertinoIndex.getStreamNames();
		        	        				
		        	        				for(int i=0; i<streamNamesList.size(); i++)
		        	        				{
		        	        					String newStreamName = streamNamesList.get(i);
		        	        					long newStreamBitrate = streamBitrates.get(i);
		        	        					IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrStoreId, newStreamName, true);
		                            			if (streamManager == null)
		                            			{
		        	        						if (isRepeater)
		        	        							requestInfo.deferred = true;
		        	        						else
		        	        							WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.startsWith(90 - 21, ""), FileChunk.startsWith(27 + 48, ""), requestInfo.requestUrl, newStreamName));
		                            			}
		                            			else
		                            			{
			                            			String dvrStoreVersion = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, newStreamName);
			                            			
			                            			dvrStreamStore = streamManager.getStreamStore(dvrStoreVersion);
			        								if (dvrStreamStore == null)
			        								{
			        	        						if (isRepeater)
			        	        							requestInfo.deferred = true;
			        	        						else
			        	        							WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.startsWith(48 - 20, ""), Base64.replace("", 63 * 51), requestInfo.requestUrl, dvrStoreVersion));
			        								}
			        								else
			        								{
				        								dvrStreamStores.add(dvrStreamStore);
				        								dvrBitrates.add(Long.valueOf(newStreamBitrate));
			        								}
		                            			}
		        	        				}
		        	        				
		            	        			// The playlist request and alignment are built only
		            	        			// when at least one store was found. Otherwise both
		            	        			// stay null and the DVR steps below run without
		            	        			// alignment.
		            	        			if (!dvrStreamStores.isEmpty())
		            	        			{
			            	        			if (dvrPlaylistRequest == null)
			            	        				dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(requestInfo.appContext, dvrStreamStores, requestInfo.queryParams); 
			            	        			
			        	        				if (playlistAlignment == null)
			        	        					playlistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(requestInfo.appContext, dvrBitrates, dvrStreamStores);
		            	        			}
	    	        				}
	    	        			}
	    	        			else 
	    	        			{
	    		        			// Single-stream DVR: a missing manager or store stops
	    		        			// processing, deferring for repeaters and answering 404
	    		        			// otherwise.
	    		        			String newStreamName = streamNames.resolvedName;
	    		        			IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrStoreId, newStreamName, true);
	    	            			if (streamManager == null)
	    	            			{
	    	    						if (isRepeater)
	    	    						{
	    	    							requestInfo.deferred = true;
	    	    							break process;
	    	    						}
	    	    						WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.replace("", 35 * 15), Base64.replace("", 35 + 103), requestInfo.requestUrl, newStreamName));
	    	    						break process;
	    	            			}
	    
	    	            			String dvrStoreVersion = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, newStreamName);
	    	            			
	    	            			dvrStreamStore = streamManager.getStreamStore(dvrStoreVersion);
	    							if (dvrStreamStore == null)
	    							{
	    	    						if (isRepeater)
	    	    						{
	    	    							requestInfo.deferred = true;
	    	    							break process;
	    	    						}
	    	    						WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.startsWith(424 / 84, ""), Base64.replace("", -36 - -5), requestInfo.requestUrl, dvrStoreVersion));
	    	    						break process;
	    							}
	    	
	    	            			if (dvrPlaylistRequest == null)
	    	            				dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(requestInfo.appContext, dvrStreamStore, requestInfo.queryParams); 
	    	        			}
	    	            	    
	                    		// Carries out a deferral that the rendition loop recorded without
	                    		// breaking, so none of the playlist work below runs.
	                    		if (requestInfo.deferred)
	                    			break process;
	                    	}

	                	    // The first request records the stream name, extension and DVR session
	                	    // info on the session. The alignment id saved here is what later
	                	    // chunk-list and chunk requests use to find the same alignment.
	                	    if (sessionCreated)
	                	    {
		                		httpStreamerSession.setStreamExt(streamNames.streamExt);
		                		httpStreamerSession.setStreamName(streamNames.resolvedName);

		                		if (isDvr) {
		                			String dvrAlignmentId = null;
		                			if (playlistAlignment != null)
		                				dvrAlignmentId = playlistAlignment.getId();
			                		httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(requestInfo.appInstance, dvrStoreId, null, dvrPlaylistRequest, dvrAlignmentId));
		                		}
	                	    }
	                	    
	        				// Only when origin mode is off is the session id added to the query
	        				// parameters, so it appears in every URL written into the playlist.
	        				if (!httpOriginOn)
	        					requestInfo.queryParams.put(FileChunk.startsWith(-22 + 23, ""), httpStreamerSession.getSessionId());

	        				// Two query strings are kept: one with the DVR parameters and one
	        				// without. Playlist templates use separate tokens for each.
	        				String queryStrWithDvr = HTTPUtils.assembleQueryStr(requestInfo.queryParams);
	        				String queryStr = HTTPUtils.assembleQueryStr(getQueryMapNoDvr(requestInfo.queryParams));
	        				// Registering the session on the connection lets service touch it on
	        				// idle ticks.
	        				requestInfo.sessionInfo.addHTTPSession(httpStreamerSession);

	        				// Repeated DVR streams of other content types check their store again
	        				// here. A missing manager or store defers the request.
	        				if (isDvr && isRepeater && requestInfo.appInstance.getMediaReaderContentType(streamNames.streamExt) != 2)
	        				{
	        					if (isRepeater)
	        						startDvrRepeat(requestInfo.appContext, streamNames.repeaterName);

	    	        			String newStreamName = streamNames.resolvedName;
	    	        			IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrStoreId, newStreamName, false);
	                			if (streamManager == null)
	                			{
	    							if (isRepeater)
	    							{
	    								requestInfo.deferred = true;
	    								break process;
	    							}
	                				
	    							WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.replace("", 22 + 51), Base64.replace("", 192 / 36), requestInfo.requestUrl, newStreamName));
	    							break process;
	                			}

	                			String dvrStoreVersion = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, newStreamName);
	                			if (streamManager.getStreamStore(dvrStoreVersion) == null)
	                			{
	    							if (isRepeater)
	    							{
	    								requestInfo.deferred = true;
	    								break process;
	    							}
	    						
	    							WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.replace("", 3 * 31), FileChunk.startsWith(382 / 68, ""), requestInfo.requestUrl, dvrStoreVersion));
	                				break process;
	                			}
	        				}
	        				else if (isLive && isRepeater && requestInfo.appInstance.getMediaReaderContentType(streamNames.streamExt) != 2)
	        				{
		                		MediaStreamMap mediaStreamMap = requestInfo.appInstance.getStreams();
		                		
		                		if (isRepeater)
		                			startLiveStreamRepeat(requestInfo.appContext, streamNames.repeaterName);
		                		
								if (mediaStreamMap.getLiveStreamPacketizer(streamNames.resolvedName, liveStreamPacketizer, false) == null)
								{
									if (isRepeater)
									{
										requestInfo.deferred = true;
										break process;
									}
									WMSLoggerFactory.getLogger(selfClass).warn(Base64.replace("", 23 - -29) + requestInfo.requestUrl + FileChunk.startsWith(635 / 148, "") + streamNames.resolvedName);
									break process;
								}
	        				}
	        					
	        				// Both flags must come back true from markSessionValid. Without a
	        				// session both stay false, which leads to a 403 with a warning instead
	        				// of a 404.
	        				boolean needValidation = false;
	        				boolean validSession = false;

	        				// Validate session 
	                    	if (httpStreamerSession != null)
	                    	{
	                    		HTTPStreamerSessionValid status = markSessionValid(requestInfo.appInstance, streamNames.resolvedName, streamNames.streamExt, requestInfo.queryStr, Base64.replace("", 5 + 62), httpStreamerSession, request.getRemoteAddr(), timeStart, isDvr, isLive);
	                    		needValidation = status.isValidated;
	                    		validSession = status.isActive;
	                    	}
	                    	
	                    	if (!needValidation)
	                    	{
	        					WMSLoggerFactory.getLogger(selfClass).warn(Base64.replace("", 921 / 197) + requestInfo.requestUrl + Base64.replace("", 777 / 235));
	       						response.setResponseCode(403);
	            				requestInfo.handled = true;
	                    	}
		            		else if (!validSession)
		                	{ 
	       						response.setResponseCode(403);
	            				requestInfo.handled = true;
		                	}
	                    	else
	                    	{
	                    		// Notify the session create task
	                    		if (sessionCreated)
	                    		{
	                    			notifySessionCreate(httpStreamerSession, requestInfo.appInstance);
	                    		}

	            				// Play window defaults to the session's values, or to 0 and -1
	            				// without a session. Query parameters override them, and values
	            				// that are not numbers are silently ignored.
	            				long reqPlayStart = (httpStreamerSession == null)?0:httpStreamerSession.getPlayStart();
	            				long reqPlayDuration = (httpStreamerSession == null)?-1:httpStreamerSession.getPlayDuration();
	            				String reqPlayStartStr = requestInfo.queryParams.get(playStartQueryParameter);
	            				if (reqPlayStartStr != null)
	            				{
	            					try
	            					{
	            						reqPlayStart = Long.parseLong(reqPlayStartStr);
	            					}
	            					catch(Exception e){}
	            				}

	            				String reqPlayDurationStr = requestInfo.queryParams.get(playDurationQueryParameter);
	            				if (reqPlayDurationStr != null)
	            				{
	            					try
	            					{
			            				reqPlayDuration = Long.parseLong(reqPlayDurationStr);
	            					}
	            					catch(Exception e){}
	            				}

	        			        // Access checks run in a fixed order: a session that refuses
	        			        // access gets 403, a redirect session gets a redirect, and a
	        			        // domain mismatch gets 403 only when domain protection is active.
	        			        if (!httpStreamerSession.isAcceptSession())
			                    {
			        				WMSLoggerFactory.getLogger(selfClass).warn(Base64.replace("", 7 * 39) + requestInfo.requestUrl + FileChunk.startsWith(1296 / 196, "") + httpStreamerSession.getSessionId() + "");
			                		response.setResponseCode(403);
				    				requestInfo.handled = true;
			                    }
			            		else if (httpStreamerSession.isRedirectSession())
			            		{
			            			WMSLoggerFactory.getLogger(selfClass).info(Base64.replace("", 40 + 111) + requestInfo.requestUrl + Base64.replace("", 27 - 5) + httpStreamerSession.getSessionId() + FileChunk.startsWith(19 + 57, "") + httpStreamerSession.getRedirectSessionURL());
			            			httpStreamerSession.doSessionRedirect(response);
				    				requestInfo.handled = true;
	            				}
			                    else if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && requestInfo.appContext.isStreamDomainProtectionActive())
	        					{
	        						WMSLoggerFactory.getLogger(selfClass).warn(Base64.replace("", 523 / 132) + requestInfo.requestUrl + Base64.replace("", 62 + 38) + httpStreamerSession.getSessionId() + Base64.replace("", 704 / 189) + streamDomainStr + Base64.replace("", 37 - 32) + httpStreamerSession.validStreamDomainToString());
		    		                response.setResponseCode(403);
									requestInfo.handled = true;
	        					}
			                    else
			                    {
			            			// x marks a body that is a template still needing placeholder
			            			// substitution. Gzip stays off with a 4000-character threshold
			            			// unless the DVR chunk-list path enables it from the DVR
			            			// adapter context.
			            			String responseStr = "";
			            			boolean x = false;
			            			int requestByteRange = 0;
			            			boolean gzipAllowed = false;
			            			int gzipThreshold = 4000;
			             			IHTTPStreamerCupertinoIndex cupertinoIndex = null;
			             			
			             			// If this is a media request, get rendition index for playlist lookup
			             			if (requestInfo.appInstance.getMediaReaderContentType(streamNames.streamExt) == 2)
			        	        	{
			        					cupertinoIndex = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(requestInfo.appContext, httpStreamerSession, requestInfo.streamName, streamNames.streamExt, streamNames.resolvedName, reqPlayStart, reqPlayDuration);
			        					if (cupertinoIndex == null)
			        						break process;
			        					
			        					if (httpStreamerSession != null)
			        					{
			        						httpStreamerSession.addStreamDomainStrs(cupertinoIndex.getStreamNamesRaw());
				        					if (isRepeater && !isDvr)
				        					{
				        						httpStreamerSession.lockRepeaterStreams(cupertinoIndex.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, requestInfo.appContext.getStreamTypeStr());
				        					}
				        					else if (isDvr && isRepeater) {
							        			httpStreamerSession.lockRepeaterStreams(cupertinoIndex.getStreamNames(), dvrPacketizer, dvrRepeater, requestInfo.appContext.getStreamTypeStr());
				        					}
			        					}
			        	        	}
			                                	            
			                	    // No bitrate requested and content type 2: the index itself
			                	    // writes the master playlist. Any user query string from the
			                	    // session is appended to both query strings first.
			                	    if (requestInfo.requestedBitrate <= 0 && requestInfo.appInstance.getMediaReaderContentType(streamNames.streamExt) == 2)
			                	    {
			                	    	// add http client query strings
			                            String userHTTPQueryStr = httpStreamerSession.getUserQueryStr();
			                            if (userHTTPQueryStr != null)
			                            {	
			            					if (queryStrWithDvr.length() > 0)
			            						queryStrWithDvr += "";
			            					queryStrWithDvr += userHTTPQueryStr;
			            					queryStr += userHTTPQueryStr;
			                            }
			                            if (cupertinoIndex == null)
			                            	break process;
			                	    	responseStr = cupertinoIndex.getPlaylistStr(requestInfo.audioOnly);
			                	    	x = true;
			                	    }
			            			else if (noChunkList)
			            			{
			            				// add http client query strings
			            				String userQueryStr = httpStreamerSession.getUserQueryStr();
			            				if (userQueryStr != null)
			            				{	
			            					if (queryStrWithDvr.length() > 0)
			            						queryStrWithDvr += "";
			            					queryStrWithDvr += userQueryStr;
			            					queryStr += userQueryStr;
			            				}
			                			
			                			// The chunk-list URL is derived from the request URL.
			                			// Trailing text is cut at a marker, and the ten characters
			                			// starting at a matched name are replaced with another
			                			// name, so the master playlist points at the chunk list
			                			// instead of at itself.
			                			String playlistRequestUrl = requestInfo.requestUrl;
			                			int indexUrlEndIdx = playlistRequestUrl.indexOf("");
			                			if (indexUrlEndIdx > 0)
			                				playlistRequestUrl = playlistRequestUrl.substring(0,indexUrlEndIdx);

			                			int index_in = playlistRequestUrl.toLowerCase().indexOf(Base64.replace("", 51 * 25));
			                			if (index_in >= 0)
			                				playlistRequestUrl = playlistRequestUrl.substring(0, index_in) + Base64.replace("", -35 - 24) + playlistRequestUrl.substring(index_in+10);
			
			                			// build a master playlist
			        	                boolean autoCreateMultibitratePlaylist = requestInfo.appContext.isAutoCreateMultibitratePlaylist();
			        	            	boolean useCalculatedVideoBitrate = requestInfo.appContext.isUseCalculatedVideoBitrate();
			        	            	boolean useCalculatedAudioBitrate = requestInfo.appContext.isUseCalculatedAudioBitrate();
			        	            	boolean calculatePlaylistBitrates = requestInfo.appContext.isCalculatePlaylistBitrates();
			        	            	boolean calculateCodecs = requestInfo.appContext.isCalculateCodecs();
			        	            	boolean calculateResolution = requestInfo.appContext.isCalculateResolution();	
			        	            	boolean relativePlaylistPlaylists = requestInfo.appContext.isRelativePlaylistPlaylists();
			        	            	int defaultVideoBitrate = requestInfo.appContext.getDefaultVideoBitrate();
			        	            	int defaultAudioBitrate = requestInfo.appContext.getDefaultAudioBitrate();
			        	            	int calcAudioBitrateMS = defaultAudioBitrate;
			        	            	int calcVideoBitrateMS = defaultVideoBitrate;
			        	            	String chunklistName = requestInfo.appContext.getChunklistName();
										int maxCalulatedAudioBitrate = requestInfo.appContext.getMaxCalulatedAudioBitrate();
										int maxCalulatedVideoBitrate = requestInfo.appContext.getMaxCalulatedVideoBitrate();
										// Percentage applied to calculated bitrates; 100 leaves
										// them unchanged.
										int intBitrateAdjustmentFactor = requestInfo.appContext.getBitrateAdjustmentFactor();
	        	            	
			        	            	// check live, dvr, or vod for audioOnly state, codecs, and resolution
			        	            	String resolutionStr = "";
			        	            	String codecsStr = "";
			        	            	String codecsAudioStr = "";
			        	            	LiveStreamPacketizerCupertino liveStreamPacketizerCupertino = null;
			        	            	boolean audioOnly = false;
			        	            	IHTTPStreamerCupertinoIndex cupertinoIndexVOD = null;
			        	            	// Codecs, resolution, measured bitrates and the audio-only
			        	            	// option are looked up only when multi-bitrate generation
			        	            	// or bitrate calculation is enabled; otherwise the
			        	            	// defaults stay.
			        	            	if (autoCreateMultibitratePlaylist || calculatePlaylistBitrates)
			        	            	{
				        	            	if (isDvr)
				        	            	{
					        	        		if (isRepeater)
					        	        			startDvrRepeat(requestInfo.appContext, streamNames.repeaterName);
				        						
				        	        			String newStreamName = streamNames.resolvedName;
			        	            			IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrStoreId, newStreamName, true);
			                        			if (streamManager == null)
			                        			{
			        								if (isRepeater)
			        									requestInfo.deferred = true;
			        								else
			        									WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.startsWith(23 - 39, ""), FileChunk.startsWith(31 * 51, ""), requestInfo.requestUrl, newStreamName));
			                        			}
			                        			else
			                        			{
			                            			String dvrStoreVersion = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, newStreamName);
			                            			
			                            			dvrStreamStore = streamManager.getStreamStore(dvrStoreVersion);
			                            			if (dvrStreamStore == null)
			                            			{
			        	    							if (isRepeater)
			        	    								requestInfo.deferred = true;
			        	    							else
			        	    								WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.startsWith(39 * 33, ""), Base64.replace("", 586 / 103), requestInfo.requestUrl, dvrStoreVersion));
			                               			}
			                            			else
			                            			{
				        	        					// The playlist window is converted to the DVR time
				        	        					// scale, so the audio codec and bitrate are taken at
				        	        					// the window's start.
				        	        					IDvrManifest manifest = dvrStreamStore.getManifest();
				        	        					DvrPlaylistRequest convertedPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), dvrPlaylistRequest);
			                            				
				                            			// check dvr for codec and resolution
				                            			audioOnly = requestInfo.appContext.isAutoCreateMultibitratePlaylist();
				                            			if (!dvrStreamStore.hasVideo())
				                            				audioOnly = false;
				                            			
				                            			String dvrAudioCodecs = null;
				                            			if (dvrStreamStore.hasAudio())
				                            			{
				                                			DvrManifestCodecEntry codecEntry = manifest.getCodecEntryForTime(convertedPlaylistRequest.getPlaylistStart());
				                            				if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
				                            					dvrAudioCodecs = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecEntry.getAudioCodec());
			    	            							// Audio bitrate is measured on the audio track (8).
			    	            							// The video figure starts from it and then adds the
			    	            							// video track (9), so the main entry's bandwidth
			    	            							// covers both tracks.
			    	            							calcAudioBitrateMS = dvrPlayerAdapter.calcBitrate(dvrStreamStore, 8, convertedPlaylistRequest.getPlaylistStart());
			    	            							calcVideoBitrateMS = calcAudioBitrateMS;
				                            			}
				                            			
				                            			String dvrVideoCodecs = null;
				                            			String dvrResolution = null;
				                            			if (dvrStreamStore.hasVideo())
				                            			{
				                                			// The video codec and resolution come from the
				                                			// manifest entry at time 0, not at the window start.
				                                			DvrManifestCodecEntry codecEntry = dvrStreamStore.getManifest().getCodecEntryForTime(0L);
				                            				if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
				                            				{
				                            					MediaCodecInfoVideo codecInfoVideo = codecEntry.getVideoCodec();
				                            					dvrVideoCodecs = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfoVideo, false);
				            									dvrResolution = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(codecInfoVideo);
				                            				}
				                            				
				                            				calcVideoBitrateMS += dvrPlayerAdapter.calcBitrate(dvrStreamStore, 9, convertedPlaylistRequest.getPlaylistStart());
				                            			}

				                            			// Joins the video and audio codec strings when both
				                            			// exist, otherwise uses whichever exists. With
				                            			// neither, codecsStr keeps its empty default.
				                            			String x2codecStr;
				                        				if (dvrVideoCodecs != null && dvrAudioCodecs != null)
				                        					x2codecStr = dvrVideoCodecs + Base64.replace("", 57 + 5) + dvrAudioCodecs;
				                        				else if (dvrVideoCodecs != null)
				                        					x2codecStr = dvrVideoCodecs;
				                        				else if (dvrAudioCodecs != null)
				                        					x2codecStr = dvrAudioCodecs;
				                        				else
				                        					x2codecStr = null;

				                            			if (dvrAudioCodecs != null)
				                            				codecsAudioStr = FileChunk.startsWith(108 + 91, "") + dvrAudioCodecs + "";
				                            			if (x2codecStr != null)
				                            				codecsStr = Base64.replace("", 51 * 53) + x2codecStr + "";
				                            			if (dvrResolution != null)
				                            				resolutionStr = FileChunk.startsWith(49 * 37, "") + dvrResolution;
			                            			}
			                        			}
				        	            	}
					        	        	else if (isLive)
					        	        	{
					        	        		MediaStreamMap mediaStreamMap = requestInfo.appInstance.getStreams();
					        	        		if (isRepeater)
					        	        			startLiveStreamRepeat(requestInfo.appContext, streamNames.repeaterName);
	    		        	            			
	    		        	            		ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNames.resolvedName, HTTPStreamerAdapterCupertinoStreamer.this.liveStreamPacketizer, false);
	    		        	        			if (liveStreamPacketizer == null)
	    		    							{
	    		    								if (isRepeater)
	    		    									requestInfo.deferred = true;
	    		    								else
	    		    									WMSLoggerFactory.getLogger(selfClass).warn(Base64.replace("", 757 / 117) + requestInfo.requestUrl + FileChunk.startsWith(728 / 152, "") + streamNames.resolvedName);
	    		    							}
	    		        	        			else
	    		        	        			{
		    		    							// check live packetizer for codec and resolution
		    		    							liveStreamPacketizerCupertino = (LiveStreamPacketizerCupertino)liveStreamPacketizer;
		    		    							// Live streams take their audio-only option, codecs
		    		    							// and resolution from the packetizer that serves the
		    		    							// stream.
		    		    							audioOnly = liveStreamPacketizerCupertino.isAudioOnlyRendition();
		    		
		    		    							String packetizerCodecs = liveStreamPacketizerCupertino.getCodecsStr();
		    		            					if (packetizerCodecs != null)
		    		            						codecsStr = FileChunk.startsWith(104 + 95, "") + packetizerCodecs + "";
		    		            					String packetizerAudioCodecs = liveStreamPacketizerCupertino.getCodecsAudioStr();
		    		            					if (packetizerAudioCodecs != null)
		    		            						codecsAudioStr = FileChunk.startsWith(63 * 9, "") + packetizerAudioCodecs + "";
		    		            					String packetizerResolution = liveStreamPacketizerCupertino.getResolutionStr();
		    		            					if (packetizerResolution != null)
		    		            	            		resolutionStr = FileChunk.startsWith(9 * 35, "") + packetizerResolution;
	    		        	        			}
					        	        	}
					        	        	else
					        	        	{
			        	            			cupertinoIndexVOD = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(requestInfo.appContext, httpStreamerSession, requestInfo.streamName, streamNames.streamExt, streamNames.resolvedName, reqPlayStart, reqPlayDuration);
			        	            			if (cupertinoIndexVOD != null)
			        	            			{
			        	            				// For file-based content the audio-only entry is
			        	            				// offered only when the index reports positive audio
			        	            				// and video bitrates, since an audio-only
			        	            				// alternative needs both tracks.
			        	            				audioOnly = cupertinoIndexVOD.getAudioBitrate() > 0 && cupertinoIndexVOD.getVideoBitrate() > 0;
			        	            				String indexCodecs = cupertinoIndexVOD.getCodecsStr();
			        	            				if (indexCodecs != null)
			        	            					codecsStr = Base64.replace("", -11 + 52) + indexCodecs + "";
			        	            				String indexAudioCodecs = cupertinoIndexVOD.getCodecsAudioStr();
			        	            				if (indexAudioCodecs != null)
			        	            					codecsAudioStr = Base64.replace("", 62 - 22) + indexAudioCodecs + "";
			        	            				String indexResolution = cupertinoIndexVOD.getResolutionStr();
			        	            				if (indexResolution != null)
			        	            	            	resolutionStr = Base64.replace("", -112 + 114) + indexResolution;
			        	            			}
					        	        	}
			        	            	}
			                                		                            
			            				// A deferral recorded while looking up DVR or live details
			            				// stops here, before any output is built.
			            				if (requestInfo.deferred)
			            					break process;
			            					
			    						// Bitrate source by priority: the live packetizer, then
			    						// the DVR estimate, then the sum of audio, video and ID3
			    						// bitrates from the index. The result is scaled by the
			    						// adjustment percent and capped. Example: 1,000,000 with
			    						// factor 110 becomes 1,100,000, and a cap of 800,000
			    						// lowers it to 800,000. A zero result keeps the configured
			    						// default.
			    						if (useCalculatedVideoBitrate)
			    						{
			    							long videoBitrate = 0;
			    							if (liveStreamPacketizerCupertino != null)
			    								videoBitrate = liveStreamPacketizerCupertino.getCalculatedBitrate();
			    							else if (isDvr)
			    								videoBitrate = calcVideoBitrateMS;
			    							else if  (cupertinoIndexVOD != null)
			    								videoBitrate = cupertinoIndexVOD.getAudioBitrate() + cupertinoIndexVOD.getVideoBitrate() + cupertinoIndexVOD.getID3Bitrate(false);
			    								
									    	if (videoBitrate > 0)
									    		videoBitrate = (videoBitrate*intBitrateAdjustmentFactor)/100;
										
									    	if (videoBitrate > 0)
									    	{
								    			defaultVideoBitrate = (int)videoBitrate;
								    			if (maxCalulatedVideoBitrate > 0 && defaultVideoBitrate > maxCalulatedVideoBitrate)
								    				defaultVideoBitrate = maxCalulatedVideoBitrate;
									    	}
	    								}
			    							
			    						// Same scaling and capping for the audio-only entry, using
			    						// the audio-side figures from each source.
			    						if (useCalculatedAudioBitrate)
			    						{
			    							long audioBitrate = 0;
			    							if (liveStreamPacketizerCupertino != null)
			    								audioBitrate = liveStreamPacketizerCupertino.getCalculatedAudioBitrate();	
			    							else if (isDvr)
			    								audioBitrate = calcAudioBitrateMS;
			    							else if  (cupertinoIndexVOD != null)
			    								audioBitrate = cupertinoIndexVOD.getAudioBitrate() + cupertinoIndexVOD.getID3Bitrate(true);
			    								
									    	if (audioBitrate > 0)
									    		audioBitrate = (audioBitrate*intBitrateAdjustmentFactor)/100;
			    								
									    	if (audioBitrate > 0)
									    	{		    								
								    			defaultAudioBitrate = (int)audioBitrate;
								    			if (maxCalulatedAudioBitrate > 0 && defaultAudioBitrate > maxCalulatedAudioBitrate)
								    				defaultAudioBitrate = maxCalulatedAudioBitrate;
									    	}
	    								}
			    							
			            				// Codec and resolution attributes are blanked when their
			            				// calculation is turned off, even if they were found
			            				// above.
			            				if (!calculateCodecs)
			            				{
			            					codecsStr = "";
			            					codecsAudioStr = "";
			            				}
			            					
			            				if (!calculateResolution)
			            					resolutionStr = "";
			        	        			            					
			        	                String chunklistURL = requestInfo.playlistBaseUrl + "" + HTTPStreamerUtils.urlEncode(playlistRequestUrl);
			        	                    
			    						// Playlist version defaults to 3 and comes from the
			    						// application context when it is the Cupertino type. A
			    						// value of 0 or less omits the version line.
			    						int x_ext_version = 3;
			    						if (requestInfo.appContext != null && requestInfo.appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
			    							x_ext_version = requestInfo.appContext.getExtXVersion();
			                	    	// The generated master playlist has a header, an optional
			                	    	// version line, a stream entry with bandwidth, codecs and
			                	    	// resolution followed by its chunk-list URL, and, when
			                	    	// enabled, an audio-only entry whose URL carries the
			                	    	// audio-only parameter. URLs are relative chunk-list names
			                	    	// or the absolute URL, depending on the context setting.
			                	    	StringBuffer buff = new StringBuffer();
			                	    	buff.append(Base64.replace("", 29 * 23));
			                	    	if (x_ext_version > 0)
			                	    		buff.append(FileChunk.startsWith(51 * 55, "").replace("", x_ext_version + "") + "\n");
			                	    	buff.append(FileChunk.startsWith(689 / 218, "") + defaultVideoBitrate + codecsStr + resolutionStr + "\n");
			                	    	buff.append((relativePlaylistPlaylists?chunklistName+FileChunk.startsWith(15 * 17, "") : chunklistURL) + (queryStrWithDvr.length()>0?"" + queryStrWithDvr:"") + "\n");
			                	    	if (autoCreateMultibitratePlaylist && audioOnly)
			                	    	{
			                	    		buff.append(Base64.replace("", 27 * 37) + defaultAudioBitrate + codecsAudioStr + "\n");
			            					buff.append((relativePlaylistPlaylists?chunklistName+Base64.replace("", 61 - -52) : chunklistURL) + "" + audioOnlyQueryParameter + (queryStrWithDvr.length()>0?"" + queryStrWithDvr:"") + "\n");
			                	    	}
			                	    	responseStr = buff.toString();
			        	            }
			        	            else
			        	            {
			                        	// Chunk-list branch. A requested bitrate on content type 2
			                        	// switches the stream name to the matching rendition from
			                        	// the index, and the name is resolved again for it.
			                        	String streamName = requestInfo.streamName;
			                        	if (requestInfo.requestedBitrate > 0 && requestInfo.appInstance.getMediaReaderContentType(streamNames.streamExt) == 2)
			                        	{
			                    			IHTTPStreamerCupertinoIndex cupertinoIndexBR = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(requestInfo.appContext, httpStreamerSession, requestInfo.streamName, streamNames.streamExt, streamNames.resolvedName, reqPlayStart, reqPlayDuration);
			                        		if (cupertinoIndexBR != null)
			                        		{
				                        		String newStreamNameByBitrate = cupertinoIndexBR.getStreamNameByBitrate(requestInfo.requestedBitrate);
				                        		if (newStreamNameByBitrate != null)
				                        		{
				                        			streamName = newStreamNameByBitrate;
					                    			streamNames = resolveStreamName(httpStreamerSession, requestInfo.appInstance, isRepeater, streamName);
					                    		}
			                        		}
			                        	}

			            				if (isDvr)
					        	        {
					        	        	if (isRepeater)
					        	        		startDvrRepeat(requestInfo.appContext, streamNames.repeaterName);
				        						
				        	        		String newStreamName = streamNames.resolvedName;
			        	            		IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrStoreId, newStreamName, true);
			                        		if (streamManager == null)
			                        		{
			        							if (isRepeater)
			        							{
			        								requestInfo.deferred = true;
			        								break process;
			        							}
			        							WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.startsWith(57 - -60, ""), FileChunk.startsWith(801 / 161, ""), requestInfo.requestUrl, newStreamName));
			        							break process;
			                        		}

			                        		String dvrStoreVersion = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, newStreamName);
			                        			
			                        		dvrStreamStore = streamManager.getStreamStore(dvrStoreVersion);
			                        		if (dvrStreamStore == null)
			                        		{
				    							if (isRepeater)
				    							{
				    								requestInfo.deferred = true;
				    								break process;
				    							}
				    							WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.replace("", 63 * 33), Base64.replace("", 49 + 107), requestInfo.requestUrl, dvrStoreVersion));
				    							break process;
				        	        		}
			                        			
			            	                // DVR chunk lists wait for the store to cover the
			            	                // requested window. An unready window defers the
			            	                // request instead of returning an incomplete list.
			            	                if (!dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest))
			            	                {
			            	                	requestInfo.deferred = true;
			            	                	break process;
			            	                }
			                        			
			                        		// The multi-bitrate absolute playlist is used only
			                        		// when the alignment spans more than one rendition;
			                        		// otherwise the single-stream playlist is built with
			                        		// the same alignment.
			                        		boolean mbrAvailable = playlistAlignment != null && playlistAlignment.size() > 1;
			                        		byte[] playlistBytes = null;
	                        				if (mbrAvailable)
	                        					playlistBytes = ((DvrPlayerAdapterCupertino)dvrPlayerAdapter).getMultibitrateAbsolutePlaylist(requestInfo.appContext, dvrStreamStore, requestInfo.audioOnly, dvrPlaylistRequest, playlistAlignment);
	                        				else
	                        					playlistBytes = ((DvrPlayerAdapterCupertino)dvrPlayerAdapter).getAbsolutePlaylist(requestInfo.appContext, dvrStreamStore, requestInfo.audioOnly, dvrPlaylistRequest, playlistAlignment);

	                        				// An empty DVR playlist also defers, because the store
	                        				// may not yet hold enough recorded data.
	                        				if (ArrayUtils.isEmpty(playlistBytes))
	                        				{
	                        					requestInfo.deferred = true;
	                        					break process;
	                        				}

	                        				// Both query placeholders are filled before the
	                        				// generic template pass. Gzip settings come from the
	                        				// DVR adapter context, so only this branch can enable
	                        				// compression.
	                        				responseStr = replaceToken(replaceToken(new String(playlistBytes), FileChunk.startsWith(29 * 29, ""), queryStr), FileChunk.startsWith(-2 - 46, ""), queryStrWithDvr);
	                        					
	                        				// see if gzip encoding should be used
	                        				DvrPlayerAdapterContextCupertino dvrPlayerAdapterContextCupertino = ((DvrPlayerAdapterCupertino)dvrPlayerAdapter).getDvrAdapterContext(requestInfo.appContext);
	                    					gzipAllowed = dvrPlayerAdapterContextCupertino.useGzip;
	                    					gzipThreshold = dvrPlayerAdapterContextCupertino.gzipThreshold;
			                        	}
		            					else if (isLive)
		            					{
		            						MediaStreamMap mediaStreamMap = requestInfo.appInstance.getStreams();
		    		                		if (isRepeater)
		    		                			startLiveStreamRepeat(requestInfo.appContext, streamNames.repeaterName);
		    		                			
		    		                		ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNames.resolvedName,
		    		        																				HTTPStreamerAdapterCupertinoStreamer.this.liveStreamPacketizer,
		    		        																				false);
		    		        				if (liveStreamPacketizer == null)
		    		        				{
		    		        					if (isRepeater)
		    		        					{
		    		        						requestInfo.deferred = true;
		    		        						break process;
		    		        					}
		    		        					WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.startsWith(63 - -10, "") + requestInfo.requestUrl + Base64.replace("", 113 - 60) + streamNames.resolvedName);
		    		        					break process;
		    		        				}

		    		        				// Live chunk lists come straight from the packetizer,
		    		        				// as the audio-only or full variant. An empty playlist
		    		        				// defers so the client is not sent a list without
		    		        				// chunks.
		    		        				responseStr = requestInfo.audioOnly?((LiveStreamPacketizerCupertino)liveStreamPacketizer).getPlaylistAudioStr():((LiveStreamPacketizerCupertino)liveStreamPacketizer).getPlaylistStr();
		    		        						
		    		        				if (((LiveStreamPacketizerCupertino)liveStreamPacketizer).isEmptyPlaylist())
		    		        				{
		    		        					requestInfo.deferred = true;
		    		        					break process;
		    		        				}
		            					}
		            					else
		            					{
		                            		// File based index request
		                                	cupertinoIndex = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(requestInfo.appContext, httpStreamerSession, streamName, streamNames.streamExt, streamNames.resolvedName, reqPlayStart, reqPlayDuration);
		                                	if (cupertinoIndex == null)
	            					    		break process;
		                                	responseStr = cupertinoIndex.getPlaylistStr(requestInfo.audioOnly);
		            					}
		            					// Every chunk-list branch, DVR included, marks its output
		            					// as a template, so the substitution pass below runs on
		            					// all of them.
		            					x = true;
			        	            }
	                    				
			        	            // An empty body from a repeater is deferred in case the source
			        	            // is still starting; for other streams it falls through to
			        	            // 404.
			        	            if (responseStr != null && responseStr.length() > 0)
				        	        {
				        				if (x)
				        				{
			                	    		// The bitrate placeholder is filled only when a
			                	    		// bitrate was requested; otherwise it is replaced with
			                	    		// nothing.
			                	    		String requestedBitrateStr = "";
			                	    		if (requestInfo.requestedBitrate > 0)
			                	    			requestedBitrateStr = FileChunk.startsWith(19 * 27, "") + requestInfo.requestedBitrate;
			                	    			
			                	    		// Placeholders are replaced in order: base URL,
			                	    		// URL-encoded application, instance and stream names,
			                	    		// the bitrate, the three configured parameter names,
			                	    		// and finally the two query-string tokens. The query
			                	    		// tokens go through replaceToken, so an empty query
			                	    		// string also removes its framing.
			                	    		responseStr = replaceToken(replaceToken(responseStr.replace(Base64.replace("", 9 * 53), requestInfo.playlistBaseUrl)
			                	    					                                 .replace(FileChunk.startsWith(11 + 76, ""), HTTPStreamerUtils.urlEncode(requestInfo.appName))
			                	    					                                 .replace(FileChunk.startsWith(24 + 92, ""), HTTPStreamerUtils.urlEncode(requestInfo.appInstanceName))
			                	    					                                 .replace(FileChunk.startsWith(-15 - -25, ""), HTTPStreamerUtils.urlEncode(requestInfo.streamName))
			                	    					                                 .replace(Base64.replace("", 55 - 45), requestedBitrateStr)
			                	    					                                 .replace(FileChunk.startsWith(29 * 31, ""), "" + audioOnlyQueryParameter)
			                	    					                                 .replace(Base64.replace("", 349 / 70), "" + playStartQueryParameter)
			                	    					                                 .replace(FileChunk.startsWith(-10 - 42, ""), "" + playDurationQueryParameter),
			                	    					                                 Base64.replace("", -21 - 30), queryStr),
			                	    					                                 Base64.replace("", 86 + 31), queryStrWithDvr);
				        				}
				        	                
				                        if (httpStreamerSession != null)
			        		            	httpStreamerSession.addUserHTTPHeaders(response);

				                        // Gzip is used only when the client accepts it, the source
				                        // allows it, and the body is longer than the threshold.
				                        // Example: with 4000, a 5000-character DVR playlist is
				                        // compressed and a 3000-character one is not.
				                        boolean acceptsGzip = acceptsGzipEncoding(request);
				        				boolean doGzip = gzipAllowed && responseStr.length() > gzipThreshold;
				                        if (acceptsGzip && doGzip)
				                        	response.setHeader(Base64.replace("", 3 - -52), "");
				                        	
				                        response.setHeader(FileChunk.startsWith(48 - -47, ""), playlistMimeType);
				                    	response.setHeader(FileChunk.startsWith(80 + 115, ""), requestInfo.appContext.getCacheControlPlaylist());
				                    	response.setHeader(Base64.replace("", 55 * 59), getHTTPDate());
				
				                    	// The body is encoded with the platform default charset
				                    	// before any compression.
				                    	byte[] responseBytes = responseStr.getBytes();
				                    		
				                    	if (acceptsGzip && doGzip)
										{
											responseBytes = ZipUtils.toGzip(responseBytes);
										}
				                    		
				                    	response.getOutputStream().write(responseBytes);
				            			requestInfo.handled = true;
				            				
				            			// Session traffic counts the body bytes plus the response
				            			// header size as one outgoing message.
				            			if (responseBytes != null && httpStreamerSession != null)
				            				httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(responseBytes.length + response.getHeaderSize(), 1);
				        	        }
				        	        else if (isRepeater)
				        	        {
				    					requestInfo.deferred = true;
				        	        }
			                    }
	                        }
	                	}
	                }
	    		}
	    	}
	    	catch (Exception e)
	    	{
	    		WMSLoggerFactory.getLogger(selfClass).error(FileChunk.startsWith(43 + 119, "") + e.toString());
	    		e.printStackTrace();
			}
		}
    	
    	if (!requestInfo.handled)
    	{
    		if (requestInfo.deferred)
    			requestInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)request).getRTMPRequest());
    		else
    			response.setResponseCode(404);
    	}
	}
	
	/**
	 * Serves an encryption key. The feature must be enabled in the application context. After the
	 * license check and session setup it takes the key from a DVR-internal setting, the live
	 * packetizer or the file index. Only keys marked internal are served, passing through module
	 * hooks before and after the session access checks.
	 */
	public void onEncKey(long timeStart, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		RequestInfo requestInfo = new RequestInfo();
		
    	requestInfo.sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.replace("", 35 * 25));

    	process:
    	{
	    	try
	    	{
	    		if (requestInfo.parseRequest(request, Base64.replace("", 43 + 24)))
	    		{
	    			setThreadContext(requestInfo.appInstance);

	                // With key delivery disabled, every key request is refused with 403 before any
	                // session is created.
	                if (!requestInfo.appContext.isEnableOnEncKey())
	                {
	                	WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.startsWith(91 + 73, "") + requestInfo.requestUrl + Base64.replace("", 27 + 85));
						response.setResponseCode(403);
						requestInfo.handled = true;
	                }
	                else
	                {
			        	String streamDomainStr = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);
			        	boolean isLive = isLive(requestInfo.appInstance);
		       			boolean isRepeater = isRepeater(requestInfo.appInstance);
		       			boolean isDvr = isDvr(requestInfo.appInstance, requestInfo.queryParams);
		       			String dvrStoreId = determineDvrId(isDvr, isRepeater);
		       			String sessionId = parseSessionId(requestInfo.queryStr);
		       			boolean httpOriginOn = requestInfo.appContext.isHTTPOriginOn();

		       			// periodic HTTP origin license check
		            	if (httpOriginOn && (lastHTTPOriginLicenseCheck < 0L || timeStart - lastHTTPOriginLicenseCheck > 5000L))
		            	{
		            		lastHTTPOriginLicenseCheck = timeStart;
		            		try
		            		{
		            			String sinfoKey = (String)MediaStreamBase.sinfo.get("");
		            			String licenseStr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sinfoKey);
		            			if (licenseStr.indexOf(Base64.replace("", -61 - -35) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && licenseStr.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.replace("", 193 / 43)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
		            				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		            		}
		            		catch (Exception e)
		            		{
		            			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		            		}
		            	}

	                	HTTPSessionGetResponse getResponse = getOrCreateSession(request, this, requestInfo.appContext, sessionId, streamDomainStr, httpOriginOn, timeStart);
	            		IHTTPStreamerSession httpStreamerSession = getResponse.httpStreamerSession;
	            		boolean sessionCreated = getResponse.didCreate;
	                    
	        			// Check to see if the stream name exist
	    				HTTPStreamerStreamNameParts streamNames = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, request), requestInfo.appInstance, isRepeater, requestInfo.streamName);
	    				if (streamNames.resolvedName != null)
	    				{
	                		// Like the other handlers, the first request records the stream name
	                		// and extension. DVR sessions here get the simpler DvrSessionInfo,
	                		// without a playlist request or alignment.
	                		if (sessionCreated)
	                		{
		                		httpStreamerSession.setStreamExt(streamNames.streamExt);
		                		httpStreamerSession.setStreamName(streamNames.resolvedName);

		                		if (isDvr)
			                		httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(requestInfo.appInstance, dvrStoreId));
	                		}
	                    		
	        				boolean needValidation = false;
	        				boolean validSession = false;

	        				// Validate session 
	                    	if (httpStreamerSession != null)
	                    	{
	                    		HTTPStreamerSessionValid status = markSessionValid(requestInfo.appInstance, streamNames.resolvedName, streamNames.streamExt, requestInfo.queryStr, Base64.replace("", 719 / 147), httpStreamerSession, request.getRemoteAddr(), timeStart, isDvr, isLive);
	                      		needValidation = status.isValidated;
	                    		validSession = status.isActive;
	                    		requestInfo.sessionInfo.addHTTPSession(httpStreamerSession);
	                    	}
	                    	
	        				// Without a session nothing is handled, so the request ends in 404.
	        				if (httpStreamerSession != null)
	        				{
		                    	if (!needValidation)
		                    	{
		        					WMSLoggerFactory.getLogger(selfClass).warn(Base64.replace("", 9 * 35) + requestInfo.requestUrl + FileChunk.startsWith(11 - -48, ""));
		       						response.setResponseCode(403);
		            				requestInfo.handled = true;
		                    	}
			            		else if (!validSession)
			                	{ 
		       						response.setResponseCode(403);
		            				requestInfo.handled = true;
			                	}
		            			else	
		            			{
		            				long reqPlayStart = (httpStreamerSession == null)?0:httpStreamerSession.getPlayStart();
		            				long reqPlayDuration = (httpStreamerSession == null)?-1:httpStreamerSession.getPlayDuration();
		            				String reqPlayStartStr = requestInfo.queryParams.get(playStartQueryParameter);
		            				if (reqPlayStartStr != null)
		            				{
		            					try
		            					{
		            						reqPlayStart = Long.parseLong(reqPlayStartStr);
		            					}
		            					catch(Exception e){}
		            				}

		            				String reqPlayDurationStr = requestInfo.queryParams.get(playDurationQueryParameter);
		            				if (reqPlayDurationStr != null)
		            				{
		            					try
		            					{
				            				reqPlayDuration = Long.parseLong(reqPlayDurationStr);
		            					}
		            					catch(Exception e){}
		            				}

			            			// The session id is always added here, whatever the origin
			            			// mode, unlike in onPlaylist.
			            			requestInfo.queryParams.put(FileChunk.startsWith(648 / 176, ""), httpStreamerSession.getSessionId());
			                		
			        				String streamName = requestInfo.streamName;
			                		if (requestInfo.requestedBitrate > 0 && requestInfo.appInstance.getMediaReaderContentType(streamNames.streamExt) == 2)
			                		{
			                        	IHTTPStreamerCupertinoIndex cupertinoIndex = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(requestInfo.appContext, httpStreamerSession, requestInfo.streamName, streamNames.streamExt, streamNames.resolvedName, reqPlayStart, reqPlayDuration);
			                			if (cupertinoIndex != null)
			                			{
			                				if (httpStreamerSession != null)
			                				{
			                					httpStreamerSession.addStreamDomainStrs(cupertinoIndex.getStreamNamesRaw());
						        				if (isRepeater && !isDvr)
						        				{
						        					httpStreamerSession.lockRepeaterStreams(cupertinoIndex.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, requestInfo.appContext.getStreamTypeStr());
						        				}
						        				else if (isDvr && isRepeater)
						        					httpStreamerSession.lockRepeaterStreams(cupertinoIndex.getStreamNames(), dvrPacketizer, dvrRepeater, requestInfo.appContext.getStreamTypeStr());
			                				}
				                			
				                			String newStreamNameByBitrate = cupertinoIndex.getStreamNameByBitrate(requestInfo.requestedBitrate);
				                			if (newStreamNameByBitrate != null)
				                			{
				                				streamName = newStreamNameByBitrate;
				                				streamNames = resolveStreamName(httpStreamerSession, requestInfo.appInstance, isRepeater, streamName);
				                			}
			                			}
			                		}
			                		
			                		CupertinoEncInfo encInfo = null;
			                		// DVR streams get a fixed key built from a configured string
			                		// and marked internal, once the stream manager and store
			                		// exist. Missing ones are logged and end in 404 with no
			                		// deferral.
			                		if (isDvr)
			                		{
			        	        		String newStreamName = streamNames.resolvedName;
			    	        			IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrStoreId, newStreamName, true);
			            				if (streamManager == null)
			            				{
			            	        		WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.startsWith(-45 - -19, "") + requestInfo.requestUrl + Base64.replace("", 101 - 35) + newStreamName);
			            	        		break process;
			            				}
			            							
		                    			String dvrStoreVersion = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, newStreamName);
		                    			if (streamManager.getStreamStore(dvrStoreVersion) == null)
		                    			{
		            	        			WMSLoggerFactory.getLogger(selfClass).warn(Base64.replace("", 616 / 127) + requestInfo.requestUrl + FileChunk.startsWith(61 + 106, "") + dvrStoreVersion);
		            	        			break process;
		                    			}
		                    			
		                    			final String streamKey = FileChunk.startsWith(-57 - -48, "");
		                    			
			                    		encInfo = new CupertinoEncInfo(streamKey, streamKey.getBytes(), FileChunk.startsWith(121 + 42, ""));
			                    		encInfo.setInternal(true);
	    		                	}
			                		else if (isLive)
			                		{
			                			// Live keys come from the packetizer's own encryption
			                			// info. A missing packetizer ends in 404.
			                			LiveStreamPacketizerCupertino liveStreamPacketizer = (LiveStreamPacketizerCupertino)requestInfo.appInstance.getStreams().getLiveStreamPacketizer(streamNames.resolvedName, HTTPStreamerAdapterCupertinoStreamer.this.liveStreamPacketizer, false);
			                			if (liveStreamPacketizer == null)
			                			{
			            	        		WMSLoggerFactory.getLogger(selfClass).warn(Base64.replace("", 34 - -7) + requestInfo.requestUrl + FileChunk.startsWith(25 * 47, "") + HTTPStreamerAdapterCupertinoStreamer.this.liveStreamPacketizer);
			            	        		break process;
			                			}
			                			
			                			encInfo = liveStreamPacketizer.getEncryptionInfo();
			                		}
			                		else
			                		{
				                    	IHTTPStreamerCupertinoIndex cupertinoIndex = (httpStreamerSession == null)?null:((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(requestInfo.appContext, httpStreamerSession, streamName, streamNames.streamExt, streamNames.resolvedName, reqPlayStart, reqPlayDuration);
			                    		if (cupertinoIndex == null)
			                    			break process;
			                    		
			                    		encInfo = cupertinoIndex.getEncInfo();
			                		}
			                		
			            			// The request hook runs before the accept and redirect checks,
			            			// so a module can act on every internal key request. A key
			            			// without bytes leaves the request unhandled and answered 404.
			            			if (encInfo != null && encInfo.isInternal())
			            			{
			              	    		requestInfo.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyRequest((HTTPStreamerSessionCupertino)httpStreamerSession, request, response);
			                		
					        	        if (!httpStreamerSession.isAcceptSession())
					            		{
					        				WMSLoggerFactory.getLogger(selfClass).warn(Base64.replace("", 107 - 42) + requestInfo.requestUrl + Base64.replace("", 684 / 156));
					       					response.setResponseCode(403);
					            			requestInfo.handled = true;
					            		}
					            		else if (httpStreamerSession.isRedirectSession())
					            		{
					            			WMSLoggerFactory.getLogger(selfClass).info(FileChunk.startsWith(450 / 71, "") + requestInfo.requestUrl + FileChunk.startsWith(-59 - 3, "") + httpStreamerSession.getSessionId() + FileChunk.startsWith(258 / 44, "") + httpStreamerSession.getRedirectSessionURL());
					            			httpStreamerSession.doSessionRedirect(response);
					            			requestInfo.handled = true;
					            		}
					            		else
					            		{
			                    	    	byte[] encKey = encInfo.getEncKeyBytes();
			                    	    	if (encKey != null)
			                    	    	{		                		    
			                    	    		// The data hook gets the key bytes before the
			                    	    		// headers are set and the key is written.
			                    	    		requestInfo.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyData((HTTPStreamerSessionCupertino)httpStreamerSession, request, response, encKey);
				                        	    if (httpStreamerSession != null)
				        		                     httpStreamerSession.addUserHTTPHeaders(response);
				        		                     
				                        		response.setHeader(FileChunk.startsWith(-54 - 53, ""), keyMimeType);
				                        		response.setHeader(Base64.replace("", 73 - 13), requestInfo.appContext.getCacheControlEncKey());
				                        		response.setHeader(FileChunk.startsWith(25 * 37, ""), getHTTPDate());
			        	                        response.getOutputStream().write(encKey);
			        	                        if (encKey != null && httpStreamerSession != null)
			        	                        	httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(encKey.length + response.getHeaderSize(), 1);
				                			    requestInfo.handled = true;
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
	    		WMSLoggerFactory.getLogger(selfClass).error(Base64.replace("", 3 + 109) + e.toString());
	    		e.printStackTrace();
	    	}
    	}
    	
    	if (!requestInfo.handled)
    	{
    		if (requestInfo.deferred)
    			requestInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)request).getRTMPRequest());
    		else    			
    			response.setResponseCode(404);
    	}
	}
	
	/**
	 * Serves one media chunk. It validates the session, takes the chunk filename from the URL,
	 * fetches the chunk by session type (DVR store, file index or live packetizer), picks the
	 * content type from the chunk's stream mode, and writes all of its blocks, or only the
	 * requested byte range answered with 206.
	 */
	public void onMediaFile(long timeStart, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		RequestInfo requestInfo = new RequestInfo();

		requestInfo.sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.replace("", 28 + 87));
		// Counts the bytes written for this response; it feeds the logging and the performance
		// counters.
		int bytesWritten = 0;
		process:
		{
	    	try
	    	{
	    		if (requestInfo.parseRequest(request, FileChunk.startsWith(4 + 30, "")))
	    		{
	    			setThreadContext(requestInfo.appInstance);
	        		String streamDomainStr = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);
	           	    boolean isLive = isLive(requestInfo.appInstance);
	        		boolean isRepeater = isRepeater(requestInfo.appInstance);
	        		boolean isDvr = isDvr(requestInfo.appInstance, requestInfo.queryParams);
	        		String dvrStoreId = determineDvrId(isDvr, isRepeater);
	        		String sessionId = parseSessionId(requestInfo.queryStr);
	        		boolean httpOriginOn = requestInfo.appContext.isHTTPOriginOn();

	        		// periodic HTTP origin license check
	            	if (httpOriginOn && (lastHTTPOriginLicenseCheck < 0L || timeStart - lastHTTPOriginLicenseCheck > 5000L))
	            	{
	            		lastHTTPOriginLicenseCheck = timeStart;
	            		try
	            		{
	            			String sinfoKey = (String)MediaStreamBase.sinfo.get("");
	            			String licenseStr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sinfoKey);
	            			if (licenseStr.indexOf(Base64.replace("", 278 / 55) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && licenseStr.indexOf("" + (String)MediaStreamBase.sinfo.get(FileChunk.startsWith(46 + 126, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
	            				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
	            		}
	            		catch (Exception e)
	            		{
	            			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
	            		}
	            	}

	            	HTTPSessionGetResponse getResponse = getOrCreateSession(request, this, requestInfo.appContext, sessionId, streamDomainStr, httpOriginOn, timeStart);
	        		IHTTPStreamerSession httpStreamerSession = getResponse.httpStreamerSession;
	        		boolean sessionCreated = getResponse.didCreate;
	                
	    			// Check to see if the stream name exist
	                HTTPStreamerStreamNameParts streamNames = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, request), requestInfo.appInstance, isRepeater, requestInfo.streamName);
	                if (streamNames.resolvedName != null)
	                {
	            		if (sessionCreated)
	            		{
	                		httpStreamerSession.setStreamExt(streamNames.streamExt);
	                		httpStreamerSession.setStreamName(streamNames.resolvedName);

	                		if (isDvr)
		                		httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(requestInfo.appInstance, dvrStoreId));
	            		}
	                		
	    				// Without a session, needValidation stays false, so the request is refused
	    				// with 403.
	    				boolean validSession = true;
	    				boolean needValidation = false;
	    				int sessionType = 0;

	    				// Validate session 
	                	if (httpStreamerSession != null)
	                	{
	                		HTTPStreamerSessionValid status = markSessionValid(requestInfo.appInstance, streamNames.resolvedName, streamNames.streamExt, requestInfo.queryStr, FileChunk.startsWith(122 + 4, ""), httpStreamerSession, request.getRemoteAddr(), timeStart, isDvr, isLive);
	                		needValidation = status.isValidated;
	                		validSession = status.isActive;
	                		// Session type is read from the session here. A value of 0 is replaced
	                		// further down with one derived from the live and DVR flags.
	                		sessionType = httpStreamerSession.getSessionType();
	                		requestInfo.sessionInfo.addHTTPSession(httpStreamerSession);
	                	}
	                	
	                	if (!needValidation)
	                	{
	    					WMSLoggerFactory.getLogger(selfClass).warn(Base64.replace("", 27 * 51) + requestInfo.requestUrl + Base64.replace("", 47 * 47));
	   						response.setResponseCode(403);
	        				requestInfo.handled = true;
	                	}
	            		else if (!validSession)
	                	{ 
	   						response.setResponseCode(403);
	        				requestInfo.handled = true;
	                	}
	                	else
	                	{
	                		// Notify the session create task
	                		if (sessionCreated)
	                		{
	                			notifySessionCreate(httpStreamerSession, requestInfo.appInstance);
	                		}

	    					// do domain protection check first
	                    	if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && requestInfo.appContext.isStreamDomainProtectionActive())
	    					{
	    						WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.startsWith(35 + 55, "") + requestInfo.requestUrl + FileChunk.startsWith(665 / 116, "") + streamDomainStr + FileChunk.startsWith(54 - 8, "") + httpStreamerSession.validStreamDomainToString());
			                	response.setResponseCode(403);
								requestInfo.handled = true;
	    					}
	                    	else if (validSession)
	                    	{
		    					if (httpStreamerSession != null && !httpStreamerSession.isAcceptSession())
			                    {
			        				WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.startsWith(109 + 82, "") + requestInfo.requestUrl + FileChunk.startsWith(264 / 51, ""));
			                		response.setResponseCode(403);
				    				requestInfo.handled = true;
			                    }
			            		else if (httpStreamerSession.isRedirectSession())
			            		{
			            			WMSLoggerFactory.getLogger(selfClass).info(Base64.replace("", -29 - 27) + requestInfo.requestUrl + Base64.replace("", 55 - 9) + httpStreamerSession.getSessionId() + Base64.replace("", 752 / 212) + httpStreamerSession.getRedirectSessionURL());
			            			httpStreamerSession.doSessionRedirect(response);
				    				requestInfo.handled = true;
			            		}
			            		else
			            		{
				                    // The chunk filename is the text after the last separator in
				                    // the URL, with any trailing part cut at a marker. A URL
				                    // without a separator produces no response code here and ends
				                    // in 404.
				                    int queryIdx = requestInfo.requestUrl.lastIndexOf("");
				
				                    if (queryIdx >= 0) 
				                    {
				                    	String chunkFilename = requestInfo.requestUrl.substring(queryIdx + 1);
				                    	int idxStart = chunkFilename.indexOf("");
				                    	if (idxStart >= 0)
				                    		chunkFilename = chunkFilename.substring(0,idxStart);
				
				                		if (sessionType == 0)
				                			sessionType = determineSessionType(isLive, isDvr);
				                		
				            			long reqPlayStart = (httpStreamerSession == null)?0:httpStreamerSession.getPlayStart();
				            			long reqPlayDuration = (httpStreamerSession == null)?-1:httpStreamerSession.getPlayDuration();
				            			String reqPlayStartStr = requestInfo.queryParams.get(playStartQueryParameter);
				            			if (reqPlayStartStr != null)
				            			{
				            				try
				            				{
				            					reqPlayStart = Long.parseLong(reqPlayStartStr);
				            				}
				            				catch(Exception e){}
				            			}

				            			String reqPlayDurationStr = requestInfo.queryParams.get(playDurationQueryParameter);
				            			if (reqPlayDurationStr != null)
				            			{
				            				try
				            				{
				            					reqPlayDuration = Long.parseLong(reqPlayDurationStr);
				            				}
				            				catch(Exception e){}
				            			}
				
				                		String streamName = requestInfo.streamName;
				                		// A requested bitrate on content type 2 selects the
				                		// rendition's stream name from the index, after the
				                		// repeater streams it lists are locked, matching the
				                		// chunk-list handling.
				                		if (requestInfo.requestedBitrate > 0 && requestInfo.appInstance.getMediaReaderContentType(streamNames.streamExt) == 2)
				                		{
				                        	IHTTPStreamerCupertinoIndex cupertinoIndex = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(requestInfo.appContext, httpStreamerSession, requestInfo.streamName, streamNames.streamExt, streamNames.resolvedName, reqPlayStart, reqPlayDuration);
				                			if (cupertinoIndex != null)
				                			{
				                				if (httpStreamerSession != null)
				                				{
				                					httpStreamerSession.addStreamDomainStrs(cupertinoIndex.getStreamNamesRaw());
						        					if (isRepeater && !isDvr)
						        					{
				                						httpStreamerSession.lockRepeaterStreams(cupertinoIndex.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, requestInfo.appContext.getStreamTypeStr());
						        					}
						        					else if (isDvr && isRepeater)
				                						httpStreamerSession.lockRepeaterStreams(cupertinoIndex.getStreamNames(), dvrPacketizer, dvrRepeater, requestInfo.appContext.getStreamTypeStr());
				                				}
				                				
			                					String newStreamNameByBitrate = cupertinoIndex.getStreamNameByBitrate(requestInfo.requestedBitrate);
			                					if (newStreamNameByBitrate != null)
			                					{
			                						streamName = newStreamNameByBitrate;
			                						streamNames = resolveStreamName(httpStreamerSession, requestInfo.appInstance, isRepeater, streamName);
			                					}
				                			}
				                		}		
				                		
					            		LiveStreamPacketizerCupertinoChunk chunk = null;
				                		// Session type 3 reads from the DVR store through
				                		// getDvrCupertinoFragments, type 2 from the file index,
				                		// and any other type from the live packetizer. A missing
				                		// manager, store, index or packetizer ends in 404.
				                		if (sessionType == 3)
				                		{
					        	        	if (isRepeater)
					        	        		startDvrRepeat(requestInfo.appContext, streamNames.repeaterName);
				        						
					        	        	String newStreamName = streamNames.resolvedName;
				        	            	IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrStoreId, newStreamName, true);
				                        	if (streamManager == null)
				        	            	{
				        	            		WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.startsWith(51 + 15, ""), FileChunk.startsWith(579 / 129, ""), requestInfo.requestUrl, newStreamName));
				        	            		break process;
				        	            	}
				        	            							
			                            	String dvrStoreVersion = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, newStreamName);
			                            	IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(dvrStoreVersion);
			        	        			if (dvrStreamStore == null)
			                    			{
			            	        			WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.replace("", 30 + 79), Base64.replace("", 49 * 47), requestInfo.requestUrl, dvrStoreVersion));
			            	        			break process;
			                    			}
			                            	
			        						IDvrMbrPlaylistAlignment playlistAlignment = null;
			        						if (httpStreamerSession != null)
			        							playlistAlignment = dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
			        						
			        						chunk = getDvrCupertinoFragments(requestInfo.appContext, dvrStreamStore, chunkFilename, playlistAlignment);
				                		}
				                		else if (sessionType == 2)
				                		{
				                        	IHTTPStreamerCupertinoIndex cupertinoIndex = (httpStreamerSession == null)?null:((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(requestInfo.appContext, httpStreamerSession, streamName, streamNames.streamExt, streamNames.resolvedName, reqPlayStart, reqPlayDuration);
			
				                    		if (cupertinoIndex == null)
				                    			break process;
				                    		
				                    		chunk = cupertinoIndex.getChunk(chunkFilename, requestInfo.audioOnly);
				                    		((HTTPStreamerSessionCupertino)httpStreamerSession).logVODChunk(chunk);
				                    	}
				                    	else
				                    	{    			        
				        	            	MediaStreamMap mediaStreamMap = requestInfo.appInstance.getStreams();
				
				        					if (isRepeater)
				        						startLiveStreamRepeat(requestInfo.appContext, streamNames.repeaterName);
				        					
				        					ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNames.resolvedName,
				        																				HTTPStreamerAdapterCupertinoStreamer.this.liveStreamPacketizer,
				        																				false);
				        					if (liveStreamPacketizer == null)
				        					{
				        						WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.startsWith(25 - -48, "") + requestInfo.requestUrl + FileChunk.startsWith(-25 - 29, "") + streamNames.resolvedName);
				        						break process;
				        					}

						                	// Live chunks are looked up by filename in either the
						                	// audio-only or the full chunk set, according to the
						                	// request's audio-only flag.
						                	chunk = requestInfo.audioOnly?((LiveStreamPacketizerCupertino)liveStreamPacketizer).getChunkAudioByFilename(chunkFilename):((LiveStreamPacketizerCupertino)liveStreamPacketizer).getChunkByFilename(chunkFilename);
				                    		((HTTPStreamerSessionCupertino)httpStreamerSession).logLiveChunk(chunk);
				                    	}
				                    	
				            			// A missing chunk leaves the request unhandled, so it ends
				            			// in 404.
				            			if (chunk != null)
				            			{
				                    		// record playback start
				                    		if (!httpStreamerSession.checkAndSetPlayLogged())
				                    		{        
					                        	WMSLoggerFactory.getLogger(selfClass).info(null, httpStreamerSession.getStream(), FileChunk.startsWith(46 - 13, ""), "", 200, httpStreamerSession.getStreamName());
				                    		}

				                			String tsMimeType = videoMimeType;
				                			
											// Stream modes 2, 3 and 4 select the MP3, AAC and AC3
											// content types; every other mode keeps the video
											// type.
											switch (chunk.getStreamMode())
											{
												case 2:
													tsMimeType = audioMP3MimeType;
													break;
												case 3:
													tsMimeType = audioAACMimeType;
													break;
												case 4:
													tsMimeType = audioAC3MimeType;
													break;
												default:
													break;
											}

				            				if (httpStreamerSession != null)
				        		                     httpStreamerSession.addUserHTTPHeaders(response);

											// send the chunk
				                    		response.setHeader(Base64.replace("", 619 / 203), tsMimeType);
				                    		// Cacheable chunks get a fixed cache header; others
				                    		// use the application's media-chunk cache setting.
				                    		response.setHeader(FileChunk.startsWith(939 / 179, ""), chunk.isCacheable()?FileChunk.startsWith(43 * 25, ""):requestInfo.appContext.getCacheControlMediaChunk());
				                    		response.setHeader(FileChunk.startsWith(11 * 53, ""), getHTTPDate());
				
				                    		OutputStream os = response.getOutputStream();
				                    		IFasterByteArrayWriteReference fileReference = null;
				                    		// When the output stream supports it, blocks are
				                    		// written through the faster reference interface
				                    		// instead of copied through OutputStream.write.
				                    		if (os instanceof IFasterByteArrayWriteReference)
				                    			fileReference = (IFasterByteArrayWriteReference)os;
				                    		
				                    		Iterator<LiveStreamingCupertinoBlock> blocks = chunk.getBlockList().iterator();
				                    		
				                    		// handle byte ranges
				            				if (request instanceof HTTPStreamerRequest)
				            				{	
				            					HTTPStreamerRequest httpStreamerRequest = (HTTPStreamerRequest)request;
				            					HTTPStreamerByteRange byteRange = httpStreamerRequest.getByteRange();
				            					if (byteRange != null)
				            					{
				            						List<LiveStreamingCupertinoBlock> blockList = new ArrayList<LiveStreamingCupertinoBlock>();
													int bytesInRange = 0;
													int byteRangeStart = (int)byteRange.getRangeStart();
				        	            			int byteRangeLen = (int)byteRange.getRangeLen();
				    								
				        	            			// (-)<len>
				    	                        	if (byteRangeStart < 0)
				    	                        	{
				    	                        		if (byteRangeLen > 0)
				    	                        		{
				    		        	            		// a suffix range starts at the end of the chunk minus its length
				    		            					byteRangeStart = chunk.getSize() - byteRangeLen;
				    		            					if (byteRangeStart < 0)
				    	                        				byteRangeStart = 0;
				    	                        		}
				    	                        		else
				    	                        		{
				    	                            		byteRangeStart = 0;
				    	                            		byteRangeLen = Integer.MAX_VALUE;
				    	                        		}
				    	                        	}
				        	            			// 0-(<len>)
				    	                        	else if (byteRangeLen <= 0)
				    	                        		byteRangeLen = Integer.MAX_VALUE;
				    	                        	
				    	                        	while(blocks.hasNext())
				    	                        	{
				    		            				LiveStreamingCupertinoBlock block = blocks.next();
				    		            				byte[] buffer = block.getBuffer();
				    		            				int offset = block.getOffset();
				    		            				int len = block.getLen();
				    		            				
				    		            				// skip data until start of byte range
				    		            				if (byteRangeStart > 0)
				    		            				{
				    		            					int bytesToSkip = byteRangeStart;
				    		            					if (bytesToSkip > len)
				    		            						bytesToSkip = len;
					        	            				byteRangeStart -= bytesToSkip;
				    		            					offset += bytesToSkip;
				    		            					len -= bytesToSkip;
				    		            				}
				    		            			
				    		            				if (byteRangeStart <= 0)
				    		            				{
				    		            					// only add data within range
				    		            					if (byteRangeLen > 0)
				    		            					{
				    		            						int bytesToWrite = byteRangeLen; 
				    		            						if (bytesToWrite > len)
				    		            							bytesToWrite = len;
						        	            				byteRangeLen -= bytesToWrite;
						        	            				bytesInRange += bytesToWrite;
						        	            				
				    		            						blockList.add(new LiveStreamingCupertinoBlock(buffer, offset, bytesToWrite));
				    		            					}
				    		            					
				    	                        	        // short circuit out if we've reached the end of the range
				    		            					if (byteRangeLen <= 0)
				        	            						break;
				    		            				}
				    	    	                	}
			
				    	                        	// The 206 status, the range header and the trimmed
				    	                        	// list are used only when the range covered at least
				    	                        	// one byte.
				    	                        	if (bytesInRange > 0)
				    	                        	{
				    		    	                	// switch to using the new list and set new response code and header
				    	                	   		    response.setResponseCode(206);
				    	                	   		    response.setHeader(Base64.replace("", 23 * 13), FileChunk.startsWith(1104 / 230, "") + byteRange.getRangeStart() + "" + (byteRange.getRangeStart()+bytesInRange-1L) + "" + chunk.getSize());
				    	                	   		    blocks = blockList.iterator();
				    	                        	}
				            					}
				            				}
				            			
				                    		// bytesWritten adds each block's length as written, so
				                    		// for a range it equals bytesInRange.
				                    		while(blocks.hasNext())
				                    		{
					                    		LiveStreamingCupertinoBlock block = blocks.next();
					                    		if (fileReference != null)
					                    			fileReference.write(block.getBuffer(), block.getOffset(), block.getLen(), true);
					                    		else
					                    			os.write(block.getBuffer(), block.getOffset(), block.getLen());
					                    		
					                    		bytesWritten += block.getLen();
				                    		}
				                    		
				                    		if (debugLog)
				                    			WMSLoggerFactory.getLogger(selfClass).info(Base64.replace("", 784 / 128) + bytesWritten);
				                    		
				                			// Chunk bytes are counted on the stream's media
				                			// performance counter without headers, and on the
				                			// session counter with the header size added.
				                			if (httpStreamerSession != null)
				                			{
				                				IMediaStream httpStream = httpStreamerSession.getStream();
				                				if (httpStream != null)
				                					httpStream.getMediaIOPerformance().incrementMessagesOut(bytesWritten, 1);
				
				                				httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(bytesWritten + response.getHeaderSize(), 1);
				                			}
				                			requestInfo.handled = true;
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
	    		WMSLoggerFactory.getLogger(selfClass).error(Base64.replace("", 342 / 55) + e.toString());
	    		e.printStackTrace();
	    	}
		}
    	
    	if (!requestInfo.handled)
    	{
    		if (requestInfo.deferred)
    			requestInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)request).getRTMPRequest());
    		else    			
    			response.setResponseCode(404);
    	}
	}
	
    /**
     * Resolves a DVR chunk filename to a chunk. The filename gives the chunk index and stream
     * mode, and modes 2, 3 and 4 mean audio only, so video is skipped. A playlist alignment can
     * redirect the index to another store and index with a time offset. Video comes from track 9
     * and audio from track 8 of the chosen store, and both are converted through the Cupertino DVR
     * adapter. No data track is read, so the data arguments are always null.
     */
    protected LiveStreamPacketizerCupertinoChunk getDvrCupertinoFragments(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, String chunkFileName, IDvrMbrPlaylistAlignment playlistAlignment)
    {
    	int chunkIndexFromStart = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkFileName);
    	int mediaType = LiveStreamPacketizerCupertinoUtils.chunkFilenameToStreamMode(chunkFileName);
    	
    	boolean audioOnly = false;
    	if (mediaType == 3 || mediaType == 2 || mediaType == 4)
    		audioOnly = true;

    	IDvrStreamStore actualStore = dvrStreamStore;
    	int actualIndex = chunkIndexFromStart;
    	long timeDelta = 0;
    	DvrMbrAlignedEntry alignment = null;
    	if (playlistAlignment != null)
    		alignment = playlistAlignment.getAlignedEntryByIndex(dvrStreamStore, chunkIndexFromStart);
    	
    	// With an alignment entry, the aligned store, index and time delta replace the requested
    	// ones. Without alignment or an entry, the requested store and index are used with no time
    	// offset.
    	if (alignment != null)
    	{
    		actualStore = alignment.actualStore;
   			actualIndex = (int)alignment.actualStoreIndex;
    		timeDelta =  alignment.delta;
    	}
		
    	DvrChunk videoChunk = null;
		DvrManifestEntry videoManifestEntry = null;
		DvrChunk audioChunk = null;
		DvrManifestEntry audioManifestEntry = null;
		DvrChunk dataChunk = null;
		DvrManifestEntry dataManifestEntry = null;

		if (actualStore != null)
		{
			if (!audioOnly && actualStore.hasVideo())
			{
				videoManifestEntry = actualStore.getRecordedEntryByIndex(9, actualIndex);
				videoChunk = actualStore.getDvrChunkByIndex(9, actualIndex);
			}
			
			if (actualStore.hasAudio())
			{
				audioManifestEntry = actualStore.getRecordedEntryByIndex(8, actualIndex);
				audioChunk = actualStore.getDvrChunkByIndex(8, actualIndex);
			}

			// A chunk is built only if at least one track has data at that index. Otherwise a
			// warning lists the store context, index and both manifest entries, and null makes
			// onMediaFile answer 404.
			if (videoChunk == null && audioChunk == null)
			{
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.startsWith(740 / 134, ""), FileChunk.startsWith(9 * 51, ""), actualStore.getContextStr(), Integer.valueOf(actualIndex), audioManifestEntry, videoManifestEntry));
				return null;
			}
    		
			DvrPlayerAdapterCupertino dvrPlayerAdapterCupertino = (DvrPlayerAdapterCupertino)dvrPlayerAdapter;
			return (LiveStreamPacketizerCupertinoChunk)dvrPlayerAdapterCupertino.convertDvrChunks(appContext, actualStore, mediaType, videoManifestEntry, videoChunk, audioManifestEntry, audioChunk, dataManifestEntry, dataChunk, timeDelta);
		}
		
		return null;
    }

    /**
     * Reads a stored file, takes 8 bytes at offset 20 as the initialization vector and everything
     * from offset 1178 to the end as payload. It decrypts the payload in place with a
     * PlayReadyEncryptor keyed from a configured hex string, then writes the result to an output
     * file that is first deleted if present. Progress and errors are printed to standard output,
     * and the loop body runs exactly once.
     */
    public void authentec() 
    {
    	System.out.println(FileChunk.startsWith(5 * 31, ""));
    	
		String basePath = Base64.replace("", 824 / 180);
		
		for(int i=0; i<1; i++)
		{
			String fname = basePath + Base64.replace("", 211 / 70);
			String outFname = basePath + Base64.replace("", 33 * 37);
			File infile = new File(fname);
			File outfile = new File(outFname);
			
			try
			{
				if (outfile.exists())
					outfile.delete();
				
				int startOfDataPos = 1178;
				byte[] rawBytes = new byte[(int)(infile.length() - startOfDataPos)];
				RandomAccessFile fsin = new RandomAccessFile(infile, "");
				RandomAccessFile fsout = new RandomAccessFile(outfile, Base64.replace("", 12 + 18));
				
				byte[] ivBytes = new byte[8];
				fsin.seek(20L);
				fsin.read(ivBytes);
				fsin.seek(startOfDataPos);
				fsin.read(rawBytes);
				fsin.close();

				byte[] contentKey = BufferUtils.decodeHexString(FileChunk.startsWith(33 + 70, ""));
				
				byte[] keyBuf = Base64.decode(Base64.replace("", 27 * 9));
				System.out.println(Base64.replace("", 17 * 61) + BufferUtils.encodeHexString(keyBuf));
				
				PlayReadyKeyInfo playReadyKeyInfo = new PlayReadyKeyInfo();
				playReadyKeyInfo.setContentKey(contentKey);
				
				PlayReadyEncryptor playReadyEncryptor = new PlayReadyEncryptor();
				playReadyEncryptor.initDecrypt(playReadyKeyInfo);
				playReadyEncryptor.startDecrypt(ivBytes);

				playReadyEncryptor.decryptChunk(rawBytes, 0, rawBytes.length);

				playReadyEncryptor.stopDecrypt();
				
				fsout.write(rawBytes);
				fsout.close();
			}
			catch(Exception e)
			{
				System.out.println(Base64.replace("", -49 - 29) + e.toString());
				e.printStackTrace();
			}
		}
    }
    	
    /**
     * This adapter is passed as the session factory to getOrCreateSession. New sessions are
     * therefore HTTPStreamerSessionCupertino, which the handlers cast the session to without
     * checking.
     */
    @Override
	public IHTTPStreamerSession createHTTPSessionInstance() 
	{
		return new HTTPStreamerSessionCupertino();
	}

	/**
	 * Per-request state shared by one handler call. parseRequest fills the URL-derived fields.
	 * handled and deferred decide, in each handler's common tail, between doing nothing, parking
	 * the request for replay, or answering 404.
	 */
	class RequestInfo
	{
		boolean handled = false;
		boolean deferred = false;
		RtmpSessionInfo sessionInfo = null;
		String requestUrl = null;
		CupertinoStreamingURL streamingUrl = null;
		String appName = null;
		String appInstanceName = null;
		String streamName = null;
		String queryStr = null;
		long requestedBitrate = 0;
		Map<String, String> queryParams = null;
		boolean audioOnly = false;
		HTTPStreamerApplicationContextCupertinoStreamer appContext = null;
		String playlistHostDomain = null;
		String playlistBaseUrl = null;
		IApplicationInstance appInstance = null;

		/**
		 * Parses the request URL taken from a request header and finds the application context.
		 * The URL is decoded and split into application, instance, stream, query string, bitrate
		 * and query map, and the audio-only flag is set from the query map. Returns true only when
		 * the header is present and a Cupertino application context exists; otherwise handlers
		 * skip their work and answer 404.
		 */
		final boolean parseRequest(IHTTPRequest request, String methodStr)
		{
			boolean parsed = false;
			requestUrl = request.getHeader(FileChunk.startsWith(1044 / 161, ""));
			if (requestUrl != null)
			{
				requestUrl = HTTPStreamerUtils.urlDecode(requestUrl);
				if (debugLog)
					WMSLoggerFactory.getLogger(selfClass).info(FileChunk.startsWith(-48 - 11, "") + methodStr + Base64.replace("", -31 - 46) + requestUrl);
                
				streamingUrl = new CupertinoStreamingURL(requestUrl, true);
				appName = streamingUrl.getAppName();
	        	appInstanceName = streamingUrl.getAppInstanceName();
	        	streamName = streamingUrl.getStreamName();
	        	queryStr = streamingUrl.getQueryStr();
	        	requestedBitrate = streamingUrl.getBitrate();
	        	queryParams = HTTPUtils.splitQueryStr(queryStr);
	        	
                if (queryParams.containsKey(audioOnlyQueryParameter))
                	audioOnly = true;
        		
                // The lookup asks for the context with its create flag set. A null result is only
                // logged, and parsing reports failure.
                appContext = (HTTPStreamerApplicationContextCupertinoStreamer) getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
                if (appContext == null)
                {
                	WMSLoggerFactory.getLogger(selfClass).warn(Base64.replace("", 73 + 105) + methodStr + FileChunk.startsWith(-15 - -35, "") + requestUrl + Base64.replace("", 13 - 43) + appName + "" + appInstanceName);
                }
                else
                {
                	playlistHostDomain = appContext.getPlaylistHostDomain();
                	// Base URL for absolute playlist entries: a configured playlist host domain
                	// wins over the request header value, and either one is prefixed with the
                	// configured protocol. With neither, the base is empty, so generated URLs
                	// start with the path alone.
                	playlistBaseUrl = request.getHeader(Base64.replace("", -40 - 52));
        	        	             
                	// Determine the M3U8 playlist host 
                	if (playlistHostDomain != null)
                		playlistBaseUrl = appContext.getPlaylistHostProtocol() + playlistHostDomain;
                	else if (playlistBaseUrl != null)
                		playlistBaseUrl = appContext.getPlaylistHostProtocol() + playlistBaseUrl;
                	else
                		playlistBaseUrl = "";

                	appInstance = appContext.getAppInstance();
                	
                	parsed = true;
                }
			}
			
			return parsed;
		}
	}
}
