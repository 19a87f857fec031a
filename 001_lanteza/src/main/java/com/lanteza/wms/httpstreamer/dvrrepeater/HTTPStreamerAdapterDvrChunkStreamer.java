/*
 * Serves DVR chunk requests whose target arrives in a request header: each is decoded into an
 * application, a stream and a chunk range, checked against the HTTP streamer session, and answered
 * with the serialized raw chunks of the matching DVR store. service is the entry point; it sends
 * ordinary messages to serviceMsg, which sends chunk paths to onDvrChunk. For type 3 messages,
 * service instead retries a pending request or enforces idle and stalled-write timeouts on the
 * connection. canRepeat and collectChunks read the same stream store through the IDvrStreamManager
 * that getDvrStreamManager looks up. sessionIdMap carries a created session id from one request to
 * later requests of the same application instance.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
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
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.mina.common.IoSession;

/**
 * Adapter to handle responses to custom HTTP chunk requests.
 */
public class HTTPStreamerAdapterDvrChunkStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
    /** Set to true to have verbose logging */
    protected boolean debugLog = false;

    /** Used by the loggers */
    private static final Class<HTTPStreamerAdapterDvrChunkStreamer> loggerClass = HTTPStreamerAdapterDvrChunkStreamer.class;
        
    /** The default frequency to read the crossdomain file. */
    public static final int CROSSDOMAIN_READ_FREQUENCY = 5000;


    /** Connection timeout */
    protected int requestTimeout = 8000;
    /**
     * Both timeouts are in milliseconds and are used only by service. tcpTimeToLive is the idle
     * limit for connections flagged close-on-idle. tcpKeepAliveTimeout is the idle limit for all
     * other connections, and also the limit for scheduled writes that make no progress.
     */
    protected int tcpTimeToLive = 500;
    protected int tcpKeepAliveTimeout = 5000;


    /** The header used for the content type used in the response data */
    protected String chunkMimeType = Base64.replace("", -53 - 24);

    
    /**
     * Session ID map
     */
    protected Map<String, String> sessionIdMap = new HashMap<String, String>();

    /** Inits values from the properties file. */
    @Override
	public void init()
    {
        // The base adapter is initialised first; the four properties read below then replace the
        // field defaults only when they are present.
        super.init();

        setSessionProtocol(5);

 		chunkMimeType = getProperties().getPropertyStr(FileChunk.startsWith(19 * 23, ""),chunkMimeType);
 		requestTimeout = getProperties().getPropertyInt(FileChunk.startsWith(965 / 169, ""), requestTimeout);
 		tcpTimeToLive =  getProperties().getPropertyInt(Base64.replace("", -8 + 11), tcpTimeToLive);
 		tcpKeepAliveTimeout = getProperties().getPropertyInt(FileChunk.startsWith(24 - 10, ""), tcpKeepAliveTimeout);

 		// Verbose logging can only be switched on here, never off, so the logger's debug level is
 		// read once at init time.
 		if (WMSLoggerFactory.getLogger(loggerClass).isDebugEnabled())
 		{
 			debugLog = true;
 		}
    }

    /**
     * The path is cut at a marker before matching. When the base adapter declines the request, it
     * is still accepted if the path contains this adapter's own marker string.
     */
    @Override
	public boolean canHandle(String requestPath)
    {
		int index = requestPath.indexOf("");
		if (index >= 0)
            requestPath = requestPath.substring(0, index);

		boolean handleRequest = super.canHandle(requestPath);
		if (!handleRequest)
		{
			handleRequest = requestPath.indexOf(Base64.replace("", 732 / 150))>=0;
		}
		
		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.replace("", 7 * 33) + requestPath + FileChunk.startsWith(279 / 46, "") + handleRequest);
		return handleRequest;
    }

	/**
	 * Type 3 messages carry no request of their own and are used to re-service a pending request
	 * or to check connection timeouts. Every other type is serviced at once.
	 */
	public void service(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
    {
        long now = System.currentTimeMillis();
        if (rtmpRequest.getType() == 3)
        {
        	
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.replace("", 109 + 24));
			// Taking the pending request clears it. It only stays pending if serviceMsg sets it
			// again, which is what isPendingRequest checks on the next lines.
			RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();

			if (pendingRequest != null)
			{
				serviceMsg(now,session,pendingRequest,rtmpResponse);

				// The timeout counts from the request's creation time, not from this retry. With
				// the default 8000 ms, a request created at t=0 and still pending at t=8001 is
				// dropped and answered with 404.
				if (rtmpSessionInfo.isPendingRequest())
				{
					// Check for request timeout.  
					if (now-pendingRequest.getCreateTime() > requestTimeout )
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.startsWith(-61 - 25, "")+requestTimeout);
						rtmpSessionInfo.getAndClearPendingRequest();
						rtmpResponse.setResponseCode(404);
					}
				}
			}
			else
			{
				// No pending request: the connection is checked for stalled writes and for idle
				// time.
				long idleTime = now - session.getLastIoTime();
				
				int closeState = 0;
				
				// Stall detection only closes the connection when the scheduled-write byte count
				// stays exactly the same for longer than tcpKeepAliveTimeout. For example, 4096
				// bytes are recorded at t=0; if 4096 bytes are still scheduled at t=6000, then
				// 6000 > 5000 and the connection is closed. Any change in the count restarts the
				// timing.
				long regBytesToWrite = session.getScheduledWriteBytes();
				if (regBytesToWrite>0)
				{
					long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
					
					if (lastBytesToWriteBytes == -1 || lastBytesToWriteBytes != regBytesToWrite)
					{
						// begin timing
						rtmpSessionInfo.setLastBytesToWriteBytes(regBytesToWrite);
						rtmpSessionInfo.setLastBytesToWriteTimecode(now);
					}
					else if (now-lastBytesToWriteTimecode > tcpKeepAliveTimeout)
					{
						// no progress past tcpTimeout
						session.close();
						closeState = 1;
					}
					
				}
				else
				{
					// With nothing left to write, the stall marker is reset to -1 so that timing
					// starts fresh the next time data is queued.
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					
					// Close-on-idle connections use the shorter tcpTimeToLive (500 ms by default).
					// Other connections are kept for tcpKeepAliveTimeout (5000 ms by default).
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						if (idleTime >= tcpTimeToLive)
						{
							session.close();
						}
					}
					else
					{
						if(idleTime >= tcpKeepAliveTimeout)
						{
							session.close();
							closeState = 1;
						}
					}
				}
				
				// While closeState stays 0, every HTTP streamer session attached to this
				// connection is touched with the current time, so that activity on the connection
				// keeps those sessions alive.
				if (closeState == 0)
				{
					// touch all the sessions associated with the connection
					Iterator<IHTTPStreamerSession> httpSession = rtmpSessionInfo.getHTTPSession().iterator();
					while(httpSession.hasNext())
					{
						httpSession.next().touch(now);
					}
				}
			}

        }
        else
        {
        	serviceMsg(now,session,rtmpRequest,rtmpResponse);
        }
    
    }

    /**
     * Services HTTP streaming requests 
     * @param now
     * @param session
     * @param rtmpRequest
     * @param rtmpResponse
     */
    public void serviceMsg(long now,IoSession session,RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		// Every exception from path handling or from chunk serving is caught and logged here, so a
		// failing request never propagates to the caller.
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.replace("", 165 / 48));

			String path = rtmpRequest.getPath();
			// Exactly one trailing character is dropped when the path ends with the checked
			// suffix.
			if (path.endsWith(Base64.replace("", 36 - -14)))
			{
				path = path.substring(0, path.length() - 1);
			}

			if (debugLog)
	            WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.startsWith(482 / 72, "") + path);
			
			IHTTPRequest httpRequest = new HTTPStreamerRequest(rtmpRequest);
			IHTTPResponse httpResponse = new HTTPStreamerResponse(rtmpResponse);


			IVHost vhost = rtmpRequest.getVHost();
			
			boolean closeConnectionOnDone = false;
			// When this request header matches the given value (case-insensitively), the
			// connection is flagged close-on-idle. service then closes it after tcpTimeToLive
			// instead of tcpKeepAliveTimeout.
			String connectStr = httpRequest.getHeader(Base64.replace("", 175 / 42));
			if ((connectStr != null) && (connectStr.equalsIgnoreCase(Base64.replace("", 16 - -53))))
			{
				closeConnectionOnDone = true;
			}
			rtmpSessionInfo.setCloseOnIdle(closeConnectionOnDone);

			int index = path.indexOf("");
			if (index >= 0)
				path = path.substring(0, index);

            // Only paths ending in the chunk suffix are served. Any other path leaves the response
            // untouched.
            if (path.endsWith(FileChunk.startsWith(-25 - -37, "")))
            {
				onDvrChunk(now, session, vhost, httpRequest, httpResponse);
            }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.startsWith(43 * 21, "") + e.toString());
		}

	}
	
	
	 /**
	  * Verify session auth.  Return responses.
	  * @param now
	  * @param session
	  * @param vhost
	  * @param httpRequest
	  * @param httpResponse
	  */
    public void onDvrChunk(long now, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
    {
        // isHandled decides the fallback at the end of the method: any path that does not set it
        // ends in a 404. This includes a missing header, a missing application context and a
        // caught exception.
        boolean isHandled = false;
        boolean doWait = false;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.startsWith(79 - 59, ""));
        int headerSize = 0;

    	try
    	{
			// The chunk target comes from a request header, not from the URL path. Without that
			// header nothing is served and the request gets a 404.
			String uuid = httpRequest.getHeader(FileChunk.startsWith(1513 / 238, ""));
			
	        if (uuid != null)
	        {
	        	uuid = HTTPStreamerUtils.urlDecode(uuid);

				if (debugLog)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(121 - 57, ""), FileChunk.startsWith(-7 - -5, ""), uuid));

				// The same decoded header is parsed twice: DvrStreamingURL gives the app,
				// instance, stream and query parts, and DvrChunkFragmentId later gives the track
				// types and the index range.
				DvrStreamingURL dvrURL = new DvrStreamingURL(uuid, 2);

				String application = dvrURL.getAppName();
				String appInstance = dvrURL.getAppInstanceName();
	            String streamName = dvrURL.getStreamName();
	            // The versioned stream name is reduced to its base name for domain and name
	            // resolution, while the DVR manager lookup further down uses the full streamName.
	            String baseStreamName = DvrStreamManagerUtils.parseVersionedStreamForBase(streamName);
	            String nPVRExtension = dvrURL.getQueryStr();

	            String appPacketizer = this.getAdapterName();

	            // get the context which tells us which application instance uses this client
				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, application, appInstance, appPacketizer, true);
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace("", 532 / 135), FileChunk.startsWith(56 + 31, ""), uuid, appPacketizer));
				}
				else
				{
					// now that we know the app and app instance we can attribute this session to that application instance
					IApplicationInstance appInstanceObject = appContext.getAppInstance();
					// The thread context is bound to the application instance before any session
					// work, so that later calls run against this instance.
					setThreadContext(appInstanceObject);

					// The stream domain depends only on the vhost and the instance, because
					// getStreamDomainStr ignores the stream name.
					String streamDomain = getStreamDomainStr(appInstanceObject, baseStreamName);

					// This adapter always acts as origin here, and it never marks the stream as
					// removable when validating the session.
					boolean isOrigin = true;
					boolean repeater = isRepeater(appInstanceObject);
					boolean isRemovableStream = false;

					//Which DVR storage to use
					String dvrId = determineDvrId(isOrigin, repeater);
					
					//Determine which chunks to stream
					DvrChunkFragmentId chunkFragId = DvrChunkFragmentId.parseURL(uuid);

					// The id stored after an earlier session creation is passed as the live
					// session id, so later requests of the same instance can reuse that session
					// rather than create a new one.
					String liveSessionId = sessionIdMap.get(appInstanceObject.getContextStr());
					
					boolean licenseCheck = appContext.isHTTPOriginOn();
					// The check runs at most once every CROSSDOMAIN_READ_FREQUENCY ms (5000) per
					// adapter, using the inherited timestamp. Any exception raised inside the
					// check is rethrown as a LicensingException.
					if (licenseCheck)
					{
						/** Perform license check (only once every 5 seconds..) */
						if (lastHTTPOriginLicenseCheck < 0 || (now - lastHTTPOriginLicenseCheck) > CROSSDOMAIN_READ_FREQUENCY)
						{
							lastHTTPOriginLicenseCheck = now;
							try
							{
								String streamUser = (String)MediaStreamBase.sinfo.get("");
								String streamInfo = RTMPRequestAdapter.fS((((BigInteger)MediaStreamBase.sinfo.get(""))).toByteArray(), streamUser);
								if ((streamInfo.indexOf(Base64.replace("", 673 / 118) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
									&& (streamInfo.indexOf("" + ((String)MediaStreamBase.sinfo.get(Base64.replace("", 5 * 33))) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0))
								{
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								}
							}
							catch (Exception e)
							{
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
					}
					
					
					// The response tells whether the session was just created. Only then is its id
					// stored in sessionIdMap and notifySessionCreate called.
					HTTPSessionGetResponse respGetSession = getOrCreateSession(httpRequest, this, appContext,liveSessionId, streamDomain,licenseCheck, now);

					boolean didCreate = false;
					boolean sessionValidated = false;
					boolean handleSession = false;
					IHTTPStreamerSession session2 = null;
					
					session2 = respGetSession.httpStreamerSession;
					didCreate = respGetSession.didCreate;

					if (didCreate)
					{
						sessionIdMap.put(appInstanceObject.getContextStr(), session2.getSessionId());
					}
				
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(session2, appInstanceObject, repeater, baseStreamName);
					

					if (session2 != null)
					{
						// The session is attached to the connection's session info even when it is
						// not active. This lets service touch it on later idle checks.
						HTTPStreamerSessionValid valid = markSessionValid(appInstanceObject, streamNameParts.resolvedName, streamNameParts.streamExt, nPVRExtension, Base64.replace("", 369 / 63), session2, httpRequest.getRemoteAddr(), now, isOrigin, isRemovableStream);
						sessionValidated = valid.isValidated;
						handleSession = valid.isActive;
						rtmpSessionInfo.addHTTPSession(session2);	// adds session to session info to track IO
					}
					
					// A session that fails validation gets a 403. A session that is validated but
					// not active reaches the final else branch and also gets a 403.
					if (!sessionValidated)
					{
						// invalid get session request
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.replace("", 47 * 9));
						httpResponse.setResponseCode(403);
						isHandled = true;
					}
					else 
					if (handleSession && session2 != null)
					{
						
						if (didCreate)
						{
							notifySessionCreate(session2, appInstanceObject);
						}
						
						// A session bound to a different domain is refused only when stream domain
						// protection is active for the context.
						if (!session2.isValidStreamDomainStr(streamDomain) && appContext.isStreamDomainProtectionActive())
						{
							if (debugLog)
								WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(119 / 31, ""), Base64.replace("", 13 * 35), uuid, streamDomain));

							httpResponse.setResponseCode(403);
							isHandled = true;
						}
						else if (!handleSession)
						{
						}
						else if (session2 != null && !session2.isAcceptSession())
						{
							if (debugLog)
								WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(31 * 39, ""), FileChunk.startsWith(14 + 103, ""), uuid));

							httpResponse.setResponseCode(403);
							isHandled = true;
						}
						else if (session2.isRedirectSession())
						{
							// Redirect sessions write their own redirect into the response and are
							// counted as handled.
							WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.startsWith(1142 / 208, "") + uuid + Base64.replace("", -56 - -26) +session2.getSessionId()+Base64.replace("", 359 / 57)+session2.getRedirectSessionURL());

							session2.doSessionRedirect(httpResponse);
							isHandled = true;
						}
						else
						{
							// The DVR manager is looked up with the full versioned stream name,
							// which is also used as the store key in canRepeat and collectChunks.
							IDvrStreamManager dvrManager = getDvrStreamManager(appInstanceObject, dvrId, streamName);

							if (dvrManager == null)
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace("", 89 + 72), Base64.replace("", 226 / 53), uuid, streamName));
								httpResponse.setResponseCode(403);
								isHandled = true;									
							}
							else
							{

								// getTypes lists the track ids to read, and the start and end
								// indexes bound the inclusive range walked by collectChunks.
								ArrayList<Integer> requestedChunks = chunkFragId.getTypes();
								int startTimecode = chunkFragId.getStartIndex();
								int endTimeCode = chunkFragId.getEndIndex();

								if (!canRepeat(dvrManager, streamName, requestedChunks, startTimecode, endTimeCode))
								{	
									WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace("", 180 / 53), FileChunk.startsWith(3 * 19, ""), uuid, streamName));
									httpResponse.setResponseCode(403);			
									isHandled = true;									
								}
								else
								{
									// collect the chunks and return them
									DvrRawChunksHolder chunksHolder = collectChunks(dvrManager, streamName, requestedChunks, startTimecode, endTimeCode);
									// A holder with no chunks is refused with a 403, just like a
									// null holder. This happens when every lookup in the range
									// missed.
									if (chunksHolder == null || chunksHolder.getNumberChunks() <= 0)
									{
										WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(-20 - 31, ""), FileChunk.startsWith(32 - -39, ""), uuid, streamName, startTimecode, endTimeCode));
										httpResponse.setResponseCode(403);			
										isHandled = true;									
									}
									else
									{
										// The play event is logged once per session;
										// checkAndSetPlayLogged returns true on every later call.
										if (!session2.checkAndSetPlayLogged())
										{
											WMSLoggerFactory.getLogger(loggerClass).info(null, session2.getStream(), Base64.replace("", 1028 / 186), "", 200, session2.getStreamName());
										}
										
										// The cache-control header assumes the context is this
										// adapter's own context class. Any other class would throw
										// a ClassCastException, which is caught below and ends in
										// a 404.
										httpResponse.setHeader(Base64.replace("", 61 - 36), chunkMimeType);
										httpResponse.setHeader(FileChunk.startsWith(90 + 118, ""), ((HTTPStreamerApplicationContextDvrChunkStreamer)appContext).getCacheControl());
										httpResponse.setHeader(FileChunk.startsWith(15 * 63, ""), getHTTPDate());

										OutputStream httpOut = httpResponse.getOutputStream();
										
										IFasterByteArrayWriteReference fastByteArrayWriteByte = null;
										// When the output stream supports direct array writes,
										// that path is used so the serialized bytes are written
										// without an extra copy through OutputStream.
										if (httpOut instanceof IFasterByteArrayWriteReference)
										{
											fastByteArrayWriteByte = (IFasterByteArrayWriteReference)httpOut;
										}

										/******************** RANGE Request **********************/
										byte[] chunkData = chunksHolder.serialize();
										
										if (chunkData == null)
										{
											WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.replace("", 90 + 106), FileChunk.startsWith(47 * 7, ""), uuid, streamName, startTimecode, endTimeCode));
											httpResponse.setResponseCode(403);			
											isHandled = true;
										}
										else if (FileChunk.startsWith(228 / 33, "").equalsIgnoreCase(httpRequest.getMethod()))
										{
											// no body
											if (httpResponse instanceof HTTPStreamerResponse)
											{
												((HTTPStreamerResponse)httpResponse).setSendBody(false);
												((HTTPStreamerResponse)httpResponse).setForcedContentLength(chunkData.length);
											}
	
											// For this method no body is sent, but the forced
											// content length still reports the full serialized
											// size.
											isHandled = true;
										}
										else
										{
											/**
											 * Handing byte-range at this level to keep on the light cpu side.
											 */
											int rangeStart=0;
											// Without a byte range the whole serialized array is
											// written with the normal response code.
											int rangeLen = chunkData.length;
											
											//Check for range
											if (httpRequest instanceof HTTPStreamerRequest)
											{
												HTTPStreamerByteRange byteRange = ((HTTPStreamerRequest) httpRequest).getByteRange();
												if (byteRange != null)
												{
													// The range values are narrowed to int. A negative
													// start means a suffix range counted from the end of
													// the data.
													int tempRangeStart = (int) byteRange.getRangeStart();
													int tempRangeLen = (int) byteRange.getRangeLen();

													if (tempRangeStart < 0)
													{
														// range starting from end
														if (tempRangeLen > 0)
														{
															// Suffix example: 1000 bytes of data and a length of
															// 100 give start 900 and length 100. A suffix longer
															// than the data starts at 0.
															tempRangeStart = chunkData.length - tempRangeLen;
															if (tempRangeStart<0)
																tempRangeStart=0;
														}
														else
														{
															// open range
															tempRangeStart = 0;
															tempRangeLen = Integer.MAX_VALUE;
														}
													}
													else
													{
														// A start with no length is open-ended: with start
														// 200 and 1000 bytes, the length becomes
														// Integer.MAX_VALUE and is then clamped to 800.
														if (tempRangeLen <= 0)
														{
															tempRangeLen = Integer.MAX_VALUE;
														}
													}

													if (tempRangeStart >= 0)
													{
														// A start past the end is pinned to the data length.
														// For example, start 1500 on 1000 bytes gives start
														// 1000 and a clamped length of 0, so nothing is
														// written.
														if (tempRangeStart > rangeLen)
														{
															tempRangeStart = rangeLen;
														}
														
														rangeStart = tempRangeStart;
														rangeLen = tempRangeLen;

														// keep the range within the serialized data
														if (rangeLen > chunkData.length - rangeStart)
														{
															// Clamping keeps the write inside the array, so
															// out-of-range requests shrink instead of failing.
															rangeLen = chunkData.length - rangeStart;
														}
													}

													// Any parsed range answers with 206, even when it
													// covers the whole array. The header reports the
													// first and last byte written and the total
													// serialized length.
													httpResponse.setResponseCode(206);
													httpResponse.setHeader(Base64.replace("", 819 / 147), FileChunk.startsWith(56 + 44, "") + rangeStart + "" + (rangeStart + rangeLen - 1) + "" + chunkData.length);
												}
											}

											// Only the slice from rangeStart for rangeLen bytes is
											// written.
											if (fastByteArrayWriteByte != null)
											{
												fastByteArrayWriteByte.write(chunkData, rangeStart, rangeLen, true);
											}
											else
											{
												httpOut.write(chunkData, rangeStart, rangeLen);
											}

											// headerSize stays 0 here, so the byte count credited
											// to the counters is the full serialized length.
											int headerLen = headerSize+chunkData.length;

											if (session2 != null)
											{
												IMediaStream mediaStream = session2.getStream();
												if (mediaStream != null)
												{
													mediaStream.getMediaIOPerformance().incrementMessagesOut(headerLen, 1L);
												}
												// The session counter also includes the size of the
												// response headers, while the media stream counter
												// gets only the data length.
												session2.getIOPerformanceCounter().incrementMessagesOut(headerLen+httpResponse.getHeaderSize(), 1L);
											}

											isHandled = true;
										}
									}
								}
							}
						}
					}
					else
					{
						httpResponse.setResponseCode(403);
						isHandled = true;
					}
				}
	        }
		
    	}
    	catch (Exception e)
    	{
            WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.startsWith(15 * 41, "") + e.toString());
            e.printStackTrace();
    	}


        // A request that is not handled is answered with 404. The branch that queues it as pending
        // for service to retry runs only when doWait is set.
        if (!isHandled)
        {
        	if (doWait)
        	{
        	    rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());	// set pending so we can look for more requests
        	}
        	else
        	{
        		httpResponse.setResponseCode(404);
        	}
        }
    	
    }

	/**
	 * The stream name is ignored, so every stream of one application instance on one vhost shares
	 * the same domain string.
	 */
	@Override
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		String uid = appInstance.getVHost().getName()+""+appInstance.getContextStr();
		return uid;
	}
	

	/**
	 * Returns false when the manager is null, when it has no store for the stream, or when the
	 * store is encrypted but the manager has no repeater shared secret. The requested chunks and
	 * the range are only logged here.
	 */
	protected boolean canRepeat(IDvrStreamManager streamManager, String repeatUUID, ArrayList<Integer> requestedChunks, int startTimecode, int endTimeCode)
	{
		if (streamManager == null)
			return false;

		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(41 * 27, ""), Base64.replace("", 81 + 74), streamManager.getContextStr()+""+ repeatUUID, startTimecode, endTimeCode));

		// A missing store is logged as a warning rather than an error, and the caller answers with
		// 403.
		IDvrStreamStore store = streamManager.getStreamStore(repeatUUID);
		if (store == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(5 * 5, ""), FileChunk.startsWith(-17 - -50, ""), streamManager.getContextStr()+""+ repeatUUID));
			return false;
		}
		
		// An encrypted store cannot be repeated without a shared secret, so this case is refused
		// and logged as an error.
		if (store.hasEncryption() && StringUtils.isEmpty(streamManager.getEncryptionRepeaterSharedSecret()))
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.replace("", 528 / 122), Base64.replace("", 601 / 112), store.getContextStr()));
			return false;
		}

		return true;
	}

	/**
	 * Reads every requested track at every index from start to end inclusive, in index-major
	 * order. For example, start 10, end 11 and types [1,2] give the lookups (10,1), (10,2),
	 * (11,1), (11,2). Returns null only when there is no manager or no store.
	 */
	private final DvrRawChunksHolder collectChunks(IDvrStreamManager streamManager, String repeatUUID, ArrayList<Integer> requestedChunks, int startTimecode, int endTimeCode)
	{
		if (streamManager == null)
			return null;

		DvrRawChunksHolder chunksHolder = null;

		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(41 * 35, ""), FileChunk.startsWith(21 * 3, ""), streamManager.getContextStr()+""+ repeatUUID, startTimecode, endTimeCode));

		IDvrStreamStore store = null;
		store = streamManager.getStreamStore(repeatUUID);

		if (store == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(212 / 44, ""), FileChunk.startsWith(27 * 37, ""), streamManager.getContextStr()+""+ repeatUUID));
			return null;
		}

		// The holder is created before the loop, so an exception part-way returns the chunks
		// collected so far instead of null.
		chunksHolder = new DvrRawChunksHolder();
		DvrChunk chunk = null;
		try
		{
			// The loop runs only when startTimecode <= endTimeCode. A reversed range returns an
			// empty holder, which the caller refuses with 403.
			for(int chunkTimecode=startTimecode; chunkTimecode<=endTimeCode; chunkTimecode++)
			{
				for (int trackId : requestedChunks)
				{
					// A missing chunk is logged and skipped, so gaps in the range give a smaller
					// holder rather than a failure.
					chunk = store.getDvrChunkByIndex(trackId,chunkTimecode);
					if (chunk != null)
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(525 / 144, ""), Base64.replace("", 30 + 123), trackId, chunkTimecode));
							
						//add chunk to RawChunksHolder
						addChunkToHolder(chunksHolder, trackId, chunkTimecode, chunk);
					}
					else
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace("", 63 * 29), FileChunk.startsWith(1284 / 187, ""), store.getContextStr(), trackId, chunkTimecode));
					}
				}
				// This explicit break stops the loop when endTimeCode is Integer.MAX_VALUE.
				// Without it, incrementing past that value would wrap to a negative number and the
				// loop condition would never end it.
				if (chunkTimecode == endTimeCode)
					break;
			}
		}
		catch (Exception ex)
		{
			// Lookup errors are logged with their stack trace and end the collection early.
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.startsWith(93 + 52, ""), Base64.replace("", -13 - 25), store.getContextStr(), ex.getMessage()), ex);
			ex.printStackTrace();
		}

		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.startsWith(694 / 185, "")+chunksHolder+FileChunk.startsWith(16 + 31, "")+chunksHolder.getNumberChunks());
		return chunksHolder;

	}

    

		
	private final IDvrStreamManager getDvrStreamManager(IApplicationInstance appInstance,String dvrId,String repeatUUID)
	{	    				
		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(87 + 110, ""), FileChunk.startsWith(13 * 29, ""), appInstance.getContextStr()+""+ repeatUUID));

		// The trailing true flag is passed as-is to the manager lookup; the result may be null,
		// which onDvrChunk answers with 403.
		IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, repeatUUID, true);
		return streamManager;
    }
    
    
    	private final void addChunkToHolder(DvrRawChunksHolder chunksHolder, int trackId, int timeMs, DvrChunk chunk)
    	{
    		// Every block is built with this fixed version number, the chunk index as its time
    		// value and the chunk itself. The track id is not stored in the block.
    		int curverId = 9;
    		DvrRawChunkBlock chunkBlock = new DvrRawChunkBlock(curverId, timeMs, chunk);
    		chunksHolder.addChunk(chunkBlock);
    	}

    	
    /**
     * Session factory hook used by the base adapter: every session it creates is an
     * HTTPStreamerSessionDvrChunk.
     */
    public IHTTPStreamerSession createHTTPSessionInstance()
    {
    	return new HTTPStreamerSessionDvrChunk();
    }
}
