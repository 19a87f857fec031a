/*
 * Serves HTTP streaming requests that arrive through the RTMP/MINA connection layer, sending each
 * one by its path to a playlist handler, a media-fragment handler or a cross-domain policy
 * handler. service is the entry point: type-3 messages carry no new request and are used to retry
 * a parked request or to run the connection's stall and idle timeouts, while other messages go
 * straight to serviceMsg. onPlaylist and onMediaFile follow the same path: decode and parse the
 * URL, find the application context, get or create the HTTP session, validate it, then read from a
 * DVR store, a live packetizer or a VOD index. When a source is not ready yet, the handler parks
 * the RTMP request on the connection's RtmpSessionInfo so a later type-3 message replays it;
 * otherwise an unfinished request gets 404. init must run before requests are served, because it
 * installs the DVR player adapter that the handlers cast and reads the timeouts, MIME types and
 * query parameter names they use.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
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
import com.lanteza.wms.httpstreamer.sanjosestreaming.dvr.DvrPlayerAdapterSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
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

import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterSanJoseStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Logger class for all messages written by this adapter.
	 */
	private static final Class<HTTPStreamerAdapterSanJoseStreamer> selfClass = HTTPStreamerAdapterSanJoseStreamer.class;
	
	/**
	 * Set once in init from the logger's debug level. It guards the verbose info logging, so that
	 * string building only happens when debug is on; later changes to the log level do not reach
	 * it.
	 */
	protected boolean debugLog = false;
	
	/**
	 * Milliseconds between rereads of the cross-domain file. onCrossdomain rereads only when
	 * nothing is cached or the last read is older than this: read at 10000 ms, a request at 14000
	 * uses the cache, and one at 15001 rereads.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 5000;

	/**
	 * Milliseconds a parked request may keep being retried, measured from its original creation
	 * time. When that age is exceeded, service drops it with 404. init may override the default.
	 */
	protected int requestTimeout = 8000; 
	/**
	 * Idle milliseconds after which service closes a connection whose last request asked to close
	 * on idle.
	 */
	protected int tcpTimeToLive = 500; 
	/**
	 * Idle limit for persistent connections in service. It is also how long an unchanged, non-zero
	 * write backlog may persist before the connection is closed as stalled.
	 */
	protected int tcpKeepAliveTimeout = 5000; 

	/**
	 * Default MIME types. init replaces each one with the matching property, keeping this value
	 * when the property is absent.
	 */
	protected String playlistMimeType = FileChunk.startsWith(17 + 66, ""); 
	protected String videoMimeType = FileChunk.startsWith(557 / 155, ""); 
	protected String audioAACMimeType = FileChunk.startsWith(696 / 123, ""); 
	protected String audioMP3MimeType = Base64.replace("", 6 + 40); 
	
	protected String keyMimeType = Base64.replace("", 124 + 25); 
	
	/**
	 * Cross-domain file path, possibly holding variables. getCrossdomainFile expands them once a
	 * vhost is known.
	 */
	protected String crossdomainPath = FileChunk.startsWith(54 - -57, "");
	/**
	 * True once crossdomainPath has been expanded, so the expansion happens only once.
	 */
	protected boolean crossdomainResolved = false;
	/**
	 * Time of the last cross-domain read; -1 means the file has never been read, which forces a
	 * read on the first request.
	 */
	protected long lastCrossdomainRead = -1; 
	/**
	 * Cached cross-domain text served by onCrossdomain; null or empty means a 404 reply.
	 */
	protected String crossdomainStr = null; 
	
	/**
	 * Names of the query parameters whose values replace the session's play start and play
	 * duration in onPlaylist.
	 */
	protected String playStartQueryParameter = Base64.replace("", 6 - 19); 
	protected String playDurationQueryParameter = Base64.replace("", 34 - 35); 
	
	public HTTPStreamerAdapterSanJoseStreamer()
	{
		super();
	}
	
	/**
	 * Calls the base init first so the properties are loaded, then sets the session protocol and
	 * DVR adapter and reads every setting. Each read uses the current field value as its default,
	 * so a missing property leaves the default in place.
	 */
	@Override
	public void init()
	{
		super.init();
		
		setSessionProtocol(2);
		// onPlaylist, onMediaFile and getDvrChunk cast this adapter to DvrPlayerAdapterSanJose, so
		// any other adapter type set here would make those casts throw.
		dvrPlayerAdapter = new DvrPlayerAdapterSanJose();

		crossdomainPath = properties.getPropertyStr(Base64.replace("", 249 / 57),crossdomainPath);

		playlistMimeType = getProperties().getPropertyStr(Base64.replace("", 23 * 51), playlistMimeType);
		videoMimeType = getProperties().getPropertyStr(FileChunk.startsWith(-12 - 19, ""), videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr(Base64.replace("", 694 / 141), audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr(Base64.replace("", 717 / 223), audioMP3MimeType);
		keyMimeType = getProperties().getPropertyStr(Base64.replace("", 36 + 52), keyMimeType);
		
		requestTimeout = getProperties().getPropertyInt(Base64.replace("", -46 - -20), requestTimeout);
		tcpTimeToLive  = getProperties().getPropertyInt(FileChunk.startsWith(-40 - 8, ""), tcpTimeToLive);
		tcpKeepAliveTimeout  = getProperties().getPropertyInt(Base64.replace("", 47 * 29), tcpKeepAliveTimeout);
		
		playStartQueryParameter = getProperties().getPropertyStr(Base64.replace("", 93 - 59), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(FileChunk.startsWith(6 + 93, ""), playDurationQueryParameter);
		
		// Computed once here rather than checked per request.
		if (WMSLoggerFactory.getLogger(selfClass).isDebugEnabled())
			debugLog = true;
	}
	
	/**
	 * Accepts the routing name when the base class does. Otherwise it accepts the name when a
	 * further marker appears anywhere in it, so names the base class refuses can still be routed
	 * here.
	 */
	@Override
	public boolean canHandle(String routingServletName)
	{
		int pos = routingServletName.indexOf("");
		if (pos >= 0)
			routingServletName = routingServletName.substring(0, pos);
		
		boolean canHandle = super.canHandle(routingServletName);
		
		// This fallback test runs only after the base class has refused the name.
		if (!canHandle)
		{
			pos = routingServletName.indexOf(Base64.replace("", 33 * 51));
			canHandle = pos >= 0;
		}
		
		if (debugLog)
			WMSLoggerFactory.getLogger(selfClass).info(Base64.replace("", 23 * 41)+routingServletName+FileChunk.startsWith(196 / 35, "")+canHandle);
		
		return canHandle;
	}
	
	/**
	 * Type-3 messages never reach serviceMsg with their own content. They either replay the parked
	 * request or run the connection timeout bookkeeping. All other message types are handled at
	 * once by serviceMsg.
	 */
	public void service(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		long curTime = System.currentTimeMillis();
		
		if (rtmpRequest.getType() == 3)
		{
			// The per-connection RtmpSessionInfo is kept as a MINA session attribute. The pending
			// request is taken and cleared before it is dispatched again, so the handler can park
			// it again if its source is still not ready.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.replace("", 1046 / 200));
			RtmpRequestMessage pendingRTMPRequest = rtmpSessionInfo.getAndClearPendingRequest();
			if (pendingRTMPRequest != null)
			{
				serviceMsg(curTime, session, pendingRTMPRequest, rtmpResponse);
				// Still pending means the handler parked it again. Age is measured from the
				// original creation, so every retry counts toward one limit: created at 1000, now
				// 9500, timeout 8000 gives age 8500, so the request is dropped and answered with
				// 404.
				if (rtmpSessionInfo.isPendingRequest())
				{
					long age = curTime - pendingRTMPRequest.getCreateTime();
					if(age > requestTimeout)
					{
						WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.startsWith(15 * 39, "")+requestTimeout);
						rtmpSessionInfo.getAndClearPendingRequest();
						rtmpResponse.setResponseCode(404);
					}
				}
			}
			else
			{
				// No request is pending, so only connection health is checked here.
				long idleTime = curTime - session.getLastIoTime();
				long bytesToWrite = session.getScheduledWriteBytes();
				boolean sessionClosed = false;
				// Stall detection: the backlog size and time are recorded whenever the size
				// changes. If the same non-zero backlog is still queued after tcpKeepAliveTimeout,
				// the client is not reading and the connection is closed. For example, 4096 bytes
				// at t=0 and still 4096 at t=5001 with the 5000 default leads to a close.
				if (bytesToWrite > 0)
				{
					long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
					if (lastBytesToWriteBytes == -1 || lastBytesToWriteBytes != bytesToWrite)
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(bytesToWrite);
						rtmpSessionInfo.setLastBytesToWriteTimecode(curTime);
					}
					else
					{
						long age = curTime - lastBytesToWriteTimecode;
						if (age > tcpKeepAliveTimeout)
						{
							session.close();
							sessionClosed = true;
						}
					}
				}
				else
				{
					// Resetting to -1 makes the next backlog start a fresh measurement instead of
					// being compared with a stale size.
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					// The close-on-idle flag comes from the request header that serviceMsg
					// examined last. Such connections close after tcpTimeToLive (500 ms by
					// default); the others use the longer keep-alive limit.
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						if (idleTime >= tcpTimeToLive)
						{
							session.close();
						}
					}
					else
					{
						if (idleTime >= tcpKeepAliveTimeout)
						{
							session.close();
							sessionClosed = true;
						}
					}
				}
				
				// Unless the stall check or the keep-alive timeout closed the connection, every
				// HTTP session on this connection is touched with the current time, which keeps it
				// alive between requests.
				if (!sessionClosed)
				{
					Set<IHTTPStreamerSession> httpSessionSet = rtmpSessionInfo.getHTTPSession();
					for(IHTTPStreamerSession httpSession : httpSessionSet)
						httpSession.touch(curTime);
				}
			}
		}
		else
			serviceMsg(curTime, session, rtmpRequest, rtmpResponse);
	}

	/**
	 * Wraps the RTMP request and response in HTTP views and then dispatches by path. The playlist
	 * suffixes are tested before the fragment marker, so a path that matches both goes to
	 * onPlaylist. A path matching none of the tests gets no response from this method. Exceptions
	 * are logged and not rethrown.
	 */
	public void serviceMsg(long curTime, IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.startsWith(45 * 47, ""));
			String url = rtmpRequest.getPath();
			// Drops one trailing character when the path ends with that suffix, so the suffix
			// tests below see the bare path.
			if (url.endsWith(Base64.replace("", 65 - 11)))
				url = url.substring(0, url.length()-1);

			if(debugLog)
				WMSLoggerFactory.getLogger(selfClass).info(Base64.replace("", 428 / 68)+url);

			// The handlers later unwrap these views through HTTPStreamerRequest.getRTMPRequest
			// when they park a request for retry.
			IHTTPRequest httpRequest = new com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest(rtmpRequest);
			IHTTPResponse httpResponse = new com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse(rtmpResponse);
			
			IVHost vhost = rtmpRequest.getVHost();
			
			httpRequest.getHeader(FileChunk.startsWith(-61 - 1, ""));
			// A case-insensitive match on this header marks the connection as close-on-idle, and
			// the flag is stored for service's idle logic. The flag is set on every request, so
			// the most recent request decides it.
			String connectionHeader = httpRequest.getHeader(Base64.replace("", 31 - -20));
			boolean closeOnIdle = false;
			if (connectionHeader != null && connectionHeader.equalsIgnoreCase(Base64.replace("", 29 * 19)))
				closeOnIdle = true;
			rtmpSessionInfo.setCloseOnIdle(closeOnIdle);

			int pos = url.indexOf("");
			if (pos >= 0)
				url = url.substring(0, pos);
			
			if (url.endsWith(Base64.replace("", 47 * 35)) || url.endsWith(Base64.replace("", 41 + 36)))
			{
				// The third suffix test becomes onPlaylist's isF4MRequest flag, which selects
				// manifest text over binary bootstrap data.
				onPlaylist(curTime, session, vhost, httpRequest, httpResponse, url.endsWith(FileChunk.startsWith(478 / 132, "")));
			}
			else if (url.indexOf(FileChunk.startsWith(-45 - 16, "")) >= 0)
			{
				onMediaFile(curTime, session, vhost, httpRequest, httpResponse);
			}
			else if (url.endsWith(FileChunk.startsWith(23 * 17, "")))
			{
				onCrossdomain(curTime, session, vhost, httpRequest, httpResponse);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(FileChunk.startsWith(68 - 22, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns the given session, or a new HTTPStreamerSessionSanJose filled from the request when
	 * none exists. This lets resolveStreamName always receive a session object. The new object is
	 * not registered or stored by this method.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest httpRequest)
	{
		if (httpSession == null)
		{
			httpSession = new HTTPStreamerSessionSanJose();
			if(httpRequest != null)
			{
				httpSession.extractHTTPRequestInfo(httpRequest);
			}
		}
		return httpSession;
	}

	/**
	 * Expands the variables in the path with the vhost name and home path, only once. While the
	 * vhost field is null, the raw path is used and expansion is tried again on the next call.
	 */
	public File getCrossdomainFile()
	{
		if (!crossdomainResolved)
		{
			if (vhost != null)
			{
				Map<String, String> pathMap = new HashMap<String, String>();
				pathMap.put(Base64.replace("", 21 * 27), vhost.getName());
				pathMap.put(FileChunk.startsWith(1376 / 240, ""), vhost.getHomePath());

				crossdomainPath = SystemUtils.expandEnvironmentVariables(this.crossdomainPath, pathMap);
				crossdomainResolved = true;
			}
		}
		
		return new File(crossdomainPath);
	}
	
	/**
	 * Serves the cached cross-domain text and refreshes it from disk at most once per
	 * CROSSDOMAIN_READ_FREQUENCY. When the file does not exist, the timestamp is not updated, so
	 * existence is checked on every request until it appears.
	 */
	public void onCrossdomain(long curTime, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		try
		{
			if (crossdomainStr == null || (curTime - lastCrossdomainRead) > CROSSDOMAIN_READ_FREQUENCY)
			{
				File crossdomainFile = getCrossdomainFile();
				if (crossdomainFile.exists())
				{
					BufferedReader in = null;
					try
					{
						// Each line is appended with a newline, so the served text ends with one
						// even when the file does not. A read error leaves the previous text in
						// place, but the timestamp below is still advanced, so the next try waits
						// a full interval.
						StringBuffer sbuf = new StringBuffer();
						in = new BufferedReader(new FileReader(crossdomainFile));
						String str = null;
						while ((str = in.readLine()) != null)
							sbuf.append(str + "\n");
						crossdomainStr = sbuf.toString();
					}
					catch (Exception e)
					{
						// crossdomainStr keeps its previous value
					}
					finally
					{
						if (in != null)
						{
							try
							{
								in.close();
							}
							catch (Exception e)
							{}
						}
					}
					lastCrossdomainRead = curTime;
				}
			}
			
			// A missing or empty cache both give 404.
			boolean crossdomainFileExists = true;
			if (crossdomainStr == null)
				crossdomainFileExists = false;
			else if (crossdomainStr.length() == 0)
				crossdomainFileExists = false;

			try
			{
				if (crossdomainFileExists)
				{
					httpResponse.setHeader(FileChunk.startsWith(16 + 121, ""), "");
					httpResponse.setHeader(FileChunk.startsWith(59 * 21, ""), "");
					httpResponse.setHeader(Base64.replace("", 29 * 17), "");
					// getBytes uses the platform default charset.
					httpResponse.getOutputStream().write(crossdomainStr.getBytes());
				}
				else
				{
					httpResponse.setResponseCode(404);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(selfClass).error(FileChunk.startsWith(61 * 39, "") + e.toString());
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(FileChunk.startsWith(43 * 39, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Works in three phases: readiness checks on the source, then session validation and access
	 * checks, then building a manifest string or binary bootstrap bytes. didComplete and
	 * retryLater decide the ending: a completed request needs nothing more, a retry parks the RTMP
	 * request for service to replay, and anything else is answered with 404.
	 */
	public void onPlaylist(long curTime, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse, boolean isF4MRequest)
    {
		boolean didComplete = false;
		boolean retryLater = false;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.replace("", 55 * 13));
		String sessionId = null;
		// Collects the DVR stream versions chosen by determineDvrStreamVersion during the
		// readiness checks. A new session stores the map in its DvrSessionInfo, so its later
		// requests reuse the same recording versions.
		Map<String, String> dvrVersionMap = new HashMap<String,String>();
		DvrPlaylistRequest dvrPlaylistRequest = null;
		IDvrMbrPlaylistAlignment dvrPlaylistAlignment = null;
		
		// leaving this block goes on to the not-found or retry handling below
		process:
		try
		{
			// The request URL is read from this header, URL-decoded, and one trailing character is
			// removed when present.
			String url = httpRequest.getHeader(FileChunk.startsWith(25 * 43, ""));
			if (url != null)
			{
				url = HTTPStreamerUtils.urlDecode(url); 
				
				if(url.endsWith(FileChunk.startsWith(43 - -10, "")))
					url = url.substring(0, url.length()-1);				

				// Parses the URL into application, instance, stream name and query string;
				// onMediaFile uses mode 2 for fragment URLs.
				SanJoseStreamingURL sanjoseURL = new SanJoseStreamingURL(url, 1);
				String appName = sanjoseURL.getAppName(); 
				String instName = sanjoseURL.getAppInstanceName(); 
				String streamName = sanjoseURL.getStreamName(); 
				httpRequest.getHeader(FileChunk.startsWith(1041 / 207, ""));

				String queryStr = sanjoseURL.getQueryStr();
				// userQueryStr is assembled here, before the session id is added to queryMap, so
				// the id is not part of it.
				Map<String, String> queryMap = HTTPUtils.splitQueryStr(queryStr);
				String userQueryStr = HTTPUtils.assembleQueryStr(queryMap);

				String bitrate = null;
				String streamNameResolved = null;
				
				String urlDetail = "" + url + Base64.replace("", 865 / 165) + appName + "" + instName;

				// No application context ends processing with 404 and no retry.
				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, instName, getAdapterName(), true);
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.startsWith(88 + 66, "") + urlDetail + FileChunk.startsWith(898 / 198, "") + appName + "" + instName);
					break process;
				}
				IApplicationInstance appInstance = appContext.getAppInstance();
				
				// The thread context is set before any other call that uses the application
				// instance.
				setThreadContext(appInstance);
				String streamDomainStr = getStreamDomainStr(appInstance, streamName);
				vhost.getHTTPStreamerContext();
				
				boolean isLive = isLive(appInstance);
				boolean isRepeater = isRepeater(appInstance);
				// Unlike onMediaFile, DVR mode here also depends on the query map. The DVR store
				// id depends on both DVR mode and repeater mode.
				boolean isDvr = isDvr(appInstance, queryMap);
				String dvrStore = determineDvrId(isDvr, isRepeater);

				// Only non-manifest URLs are parsed for a fragment id, which may carry the session
				// id and a bitrate. A bitrate of zero or less leaves bitrate null, and manifest
				// requests start with a null session id.
				if (!isF4MRequest)
				{
					SanJoseFragmentId sanJoseFragmentId = SanJoseFragmentId.parseURL(url, false); 
					if (sanJoseFragmentId != null)
					{
						sessionId = sanJoseFragmentId.getSessionId();
						
						if (sanJoseFragmentId.getBitrate() > 0)
							bitrate = sanJoseFragmentId.getBitrate() + "";
					}
				}
				
				// In HTTP origin mode, a license check runs when none has run yet or the last one
				// is more than 5000 ms old. The timestamp is updated before checking, so requests
				// within the next 5 s skip it. A mismatch, or any exception while checking,
				// becomes a LicensingException.
				boolean isHTTPOriginOn = appContext.isHTTPOriginOn();
				if (isHTTPOriginOn)
				{
					// periodic license check while acting as HTTP origin
					if (lastHTTPOriginLicenseCheck<0 || (curTime - lastHTTPOriginLicenseCheck) > 5000L)
					{
						lastHTTPOriginLicenseCheck = curTime;
						try
						{
							String sinfo = (String) MediaStreamBase.sinfo.get("");
							BigInteger segs = (BigInteger) MediaStreamBase.sinfo.get("");
							byte[] first = segs.toByteArray();
							String resp = RTMPRequestAdapter.fS(first, sinfo);
							boolean sane = (resp.indexOf(FileChunk.startsWith(45 * 61, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) >= 0);
							if (!sane)
							{
								sane = (resp.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.replace("", 24 - 22)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) >= 0);
								if (!sane)
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
						catch (Exception e)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
				}				

				
				/**
				 * Fetch or create the client session object
				 */
				HTTPSessionGetResponse hsGetResponse = getOrCreateSession(httpRequest, this, appContext,
						sessionId, streamDomainStr, isHTTPOriginOn, curTime);

				IHTTPStreamerSession httpSession = hsGetResponse.httpStreamerSession;
				boolean isNewSession = hsGetResponse.didCreate;
				String playListStr = null;
				byte[] playlistByteArray = null; 
				
				
				// Readiness phase: a source that exists but cannot serve yet sets retryLater and
				// leaves, so the request is parked instead of answered with 404. Here
				// resolveStreamName gets a throwaway session, because httpSession may still be
				// null.
				if (isDvr)
				{
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeater, streamName);
					if (streamNameParts.resolvedName == null)
						break process;
					
					// For reader content type 2, the stream is described by an index that lists
					// several stream names and bitrates, and each one is checked below. An index
					// with no bitrates ends in 404 without retry.
					if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
					{
						IHTTPStreamerSanJoseIndex indexLive = null;
						if (httpSession != null)
						{
							HTTPStreamerSessionSanJose httpStreamerSessionSanJose = (HTTPStreamerSessionSanJose)httpSession;
							indexLive = httpStreamerSessionSanJose.getIndexLive(appContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
						}
						else
							indexLive = HTTPStreamerSessionSanJose.createIndexLive(appContext, null, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
						
						if (indexLive == null || indexLive.getBitrates().isEmpty())
							break process;
						

						Iterator<String> streamIterator = indexLive.getStreamNames().iterator();
						List<IDvrStreamStore> dvrStores = new ArrayList<IDvrStreamStore>();
						
						
						// A missing manager or store sets retryLater but moves on to the next
						// name. Every listed stream still has its repeat started before the
						// request is parked.
						while(streamIterator.hasNext())
						{
							String currentStreamName = streamIterator.next();
							
							IDvrStreamStore dvrStore1 = null;
							
							if (isRepeater)
							{
								String repeaterName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, currentStreamName);
								startDvrRepeat(appContext, repeaterName);
							}
							
							IDvrStreamManager dvrManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrStore, currentStreamName, true);
							if (dvrManager == null)
							{
								retryLater = true;
								continue;
							}
							String currentVersionName = null; 
							
							// An existing session reuses the version it chose before, so its
							// playlist stays on the same recording. Its stored playlist request is
							// used too; only new sessions determine versions, which also fills
							// dvrVersionMap.
							if (!isNewSession)
							{
								DvrSessionInfo currentDvrSessionInfo = httpSession.getDvrSessionInfo();
								if (currentDvrSessionInfo != null)
								{
									currentVersionName = currentDvrSessionInfo.getStreamVersionName(currentStreamName, false);
									dvrPlaylistRequest = currentDvrSessionInfo.getPlaylistRequest();
								}
							}

							if (currentVersionName == null )
							{	
								currentVersionName = determineDvrStreamVersion(dvrVersionMap, dvrManager, currentStreamName);
							}
														
							dvrStore1 = dvrManager.getStreamStore(currentVersionName);
							
							if (dvrStore1 == null)
							{
								retryLater = true;
								continue;
							}
							
							dvrStores.add(dvrStore1);

						}
						
						if (retryLater)
							break process;
						
						// When the session has no playlist request, one is built from all the
						// stores together. A null result means the stores are not ready and leads
						// to a retry.
						if (dvrPlaylistRequest == null)
							dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStores, queryMap);
						if (dvrPlaylistRequest == null)
						{
							retryLater = true;
							break process;
						}
						
						// The multi-bitrate alignment is computed from the index bitrates and all
						// the stores. Its id is saved in a new session's DvrSessionInfo, and
						// getDvrChunk later uses it to map fragment indexes between stores.
						if (dvrPlaylistAlignment == null)
						{
							DvrMbrAlignmentManager dvrMbrAlignmentManager = DvrMbrAlignmentManager.getInstance();
							dvrPlaylistAlignment = dvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(appContext, indexLive.getBitrates(), dvrStores);
						}
						
						if (!dvrPlayerAdapter.isPlaylistReady(dvrStores, dvrPlaylistRequest))
						{
							retryLater = true;
							break process;
						}
					
					}
					else
					{
						// Single-stream DVR: the same sequence of repeat, manager, version, store,
						// playlist request and readiness, applied to one resolved name. Each step
						// that fails leaves at once with a retry.
						if (isRepeater)
							startDvrRepeat(appContext, streamNameParts.repeaterName);

						String resolvedName = streamNameParts.resolvedName; 
						IDvrStreamManager dvrManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrStore, resolvedName, true);
						if (dvrManager == null)
						{
							retryLater = true;
							break process;
						}
					
						IDvrStreamStore dvrStore1 = null; 
						String versionName = null; 
						
						if (!isNewSession)
						{
							DvrSessionInfo currentDvrSessionInfo = httpSession.getDvrSessionInfo();
							
							if (currentDvrSessionInfo != null)
							{
								versionName = currentDvrSessionInfo.getStreamVersionName(resolvedName, false);
								{
									dvrPlaylistRequest = currentDvrSessionInfo.getPlaylistRequest();
								}
							}
						}

						
						if (versionName == null )
						{
							versionName = determineDvrStreamVersion(dvrVersionMap, dvrManager, resolvedName);
						}

						
						dvrStore1 = dvrManager.getStreamStore(versionName);

						if (dvrStore1 == null)
						{
							retryLater = true;
							break process;
						}
					
						if (dvrPlaylistRequest == null)
						{
							dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStore1, queryMap);
						}
					
						if (!dvrPlayerAdapter.isPlaylistReady(dvrStore1, dvrPlaylistRequest))
						{
							retryLater = true;
							break process;
						}
					
					}	
				}
				else if (isRepeater && isLive)
				{
					MediaStreamMap mediaStreamMap = appInstance.getStreams();

					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeater, streamName);
					if (streamNameParts.resolvedName == null)
						break process;

					if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
					{
						IHTTPStreamerSanJoseIndex indexLive = null;
						if (httpSession != null)
						{
							HTTPStreamerSessionSanJose httpStreamerSessionSanJose = (HTTPStreamerSessionSanJose)httpSession;
							indexLive = httpStreamerSessionSanJose.getIndexLive(appContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
						}
						else
							indexLive = HTTPStreamerSessionSanJose.createIndexLive(appContext, null, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
						
						// A null index ends in 404 without retry.
						if (indexLive == null)
							break process;
						
						List<String> streamSet = indexLive.getStreamNames();
						
						for (String currentstreamName : streamSet)
						{
							if (isRepeater)
							{
								String repeaterName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, currentstreamName);
								startLiveStreamRepeat(appContext, repeaterName);
							}
							
							ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(currentstreamName, this.liveStreamPacketizer, false);
							if (liveStreamPacketizer == null)
							{
								retryLater = true;
								continue;
							}
		
							LiveStreamPacketizerSanJose liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
							if (!liveStreamPacketizerSanJose.isPlaylistReady())
							{
								retryLater = true;
							}
						}
						
						if (retryLater)
							break process;						
					}
					else
					{
						if (isRepeater)
							startLiveStreamRepeat(appContext, streamNameParts.repeaterName);
		
						ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, this.liveStreamPacketizer, false);
						if (liveStreamPacketizer == null)
						{
							retryLater = true;
							break process;
						}
		
						LiveStreamPacketizerSanJose liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
						if (!liveStreamPacketizerSanJose.isPlaylistReady())
						{
							retryLater = true;
							break process;
						}
					}
				}
				else if (isLive)
				{
					MediaStreamMap mediaStreamMap = appInstance.getStreams();

					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeater, streamName);
					if (streamNameParts.resolvedName == null)
						break process;

					if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2)
					{
						streamNameResolved = streamNameParts.resolvedName; 
						ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNameResolved, this.liveStreamPacketizer, false);
						if (liveStreamPacketizer == null)
						{
							if (isRepeater)
								retryLater = true;
							break process;
						}
		
						LiveStreamPacketizerSanJose liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
						if (!liveStreamPacketizerSanJose.isPlaylistReady())
						{
							retryLater = true;
							break process;
						}
					}
				}
				
				if(debugLog)
					WMSLoggerFactory.getLogger(selfClass).info(Base64.replace("", -45 - -60)+sessionId);

				// Output phase: names are resolved again with the real session when there is one.
				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, streamName);
				if (streamNameParts.resolvedName == null)
					break process;
				
				if (httpSession == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.startsWith(-47 - 44, "") + url + Base64.replace("", 816 / 203) + appName + "" + instName);
					break process;
				}
				
				// A new session records its stream extension and resolved name. DVR sessions also
				// get a DvrSessionInfo holding the store id, the chosen versions, the playlist
				// request and the alignment id, which its later requests rely on.
				if (isNewSession)
				{
					httpSession.setStreamExt(streamNameParts.streamExt);
					httpSession.setStreamName(streamNameParts.resolvedName);
					if (isDvr)
					{
						String alignmentId = null;
						if (dvrPlaylistAlignment != null)
							alignmentId = dvrPlaylistAlignment.getId();
						
						DvrSessionInfo dvrSessionInfo = new DvrSessionInfo(appInstance, dvrStore, dvrVersionMap, dvrPlaylistRequest, alignmentId);
						httpSession.setDvrSessionInfo(dvrSessionInfo);
					}
						
					
				}
				
				// The session id is added to queryMap after userQueryStr was built, so it does not
				// become part of userQueryStr.
				queryMap.put(Base64.replace("", 464 / 92), httpSession.getSessionId());
				
				// Registering the session with the connection lets service's type-3 messages touch
				// it.
				rtmpSessionInfo.addHTTPSession(httpSession);

				boolean isValidSession = false;
				boolean isActiveSession = false;
				
				if (httpSession != null)
				{
					// Invalid and inactive sessions both get 403, but only the invalid case is
					// logged. These returns leave before the final 404-or-retry step.
					HTTPStreamerSessionValid hsValidResponse = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, FileChunk.startsWith(53 - 2, ""), httpSession, httpRequest.getRemoteAddr(), curTime, isDvr, isLive);
					
					isValidSession = hsValidResponse.isValidated;
					isActiveSession = hsValidResponse.isActive;
				}

				if(!isValidSession)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.startsWith(-23 - -47, ""));
					httpResponse.setResponseCode(403);
					didComplete = true;
					return;
				}
				else if (!isActiveSession)
				{
					httpResponse.setResponseCode(403);
					didComplete = true;
					return;
				}
				
				// Creation is announced only after validation passes, so new sessions that were
				// rejected are never announced.
				if (isNewSession)
				{
					notifySessionCreate(httpSession, appInstance);
				}
				
				
				// Checks run in a fixed order: a session that is not accepted gets 403, then a
				// redirect is sent, then the stream-domain check. A domain mismatch while
				// protection is active falls through to the 403 at the end.
				if (!httpSession.isAcceptSession())
				{
					httpResponse.setResponseCode(403);
					didComplete = true;
					return;							
				}
				else if (httpSession.isRedirectSession())
				{						
					WMSLoggerFactory.getLogger(selfClass).info(FileChunk.startsWith(38 - 42, "") + url + FileChunk.startsWith(29 * 63, "") + httpSession.getSessionId() + Base64.replace("", -10 + 111) + httpSession.getRedirectSessionURL());
					httpSession.doSessionRedirect(httpResponse);
					didComplete = true;
					return;							
				}
				else if (httpSession.isValidStreamDomainStr(streamDomainStr) || !appContext.isStreamDomainProtectionActive())
				{
					// The session's stored user query is appended to the request's own query
					// string.
					String sessionStr = httpSession.getUserQueryStr();
					if (sessionStr != null)
					{
						if(userQueryStr.length()>0)
							userQueryStr += "";
						userQueryStr += sessionStr;
					}

					// The session supplies the defaults, and the configured query parameters
					// replace them. A value that does not parse as a long is ignored: ?start=abc
					// keeps the session's start, while start=30000 sets playStart to 30000.
					long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
					long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();

					
					String pstartStr = queryMap.get(playStartQueryParameter);
					if (pstartStr != null)
					{
						try
						{
							playStart = Long.parseLong(pstartStr);
						}
						catch (Exception e)
						{}
					}
					
					String pdurationStr = queryMap.get(playDurationQueryParameter);
					if (pdurationStr != null)
					{
						try
						{
							playDuration = Long.parseLong(pdurationStr);
						}
						catch (Exception e)
						{}
					}
					
					// Debug-only header values; -1 and null mean the headers are left out.
					int abstBootstrapVersion = -1;
					long[] lastVideoChunkRange = null;
					int dataLen = 0;
					
					// Each branch below produces either playListStr (manifest text) or
					// playlistByteArray (binary ABST data). If neither is produced, the request
					// ends in a retry for repeaters and in 404 otherwise.
					if (isDvr)
					{
						if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
						{
							HTTPStreamerSessionSanJose httpStreamerSessionSanJose = (HTTPStreamerSessionSanJose)httpSession;
							IHTTPStreamerSanJoseIndex indexLive = httpStreamerSessionSanJose.getIndexLive(appContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
							if (indexLive == null)
								break process;
							
							// Listing every stream name of the index in the session's domain
							// strings lets fragment requests for any bitrate pass
							// isValidStreamDomainStr. Repeater streams are also locked to the
							// session.
							if (httpSession != null)
							{
								List<String> streamNames = indexLive.getStreamNames();
								httpSession.addStreamDomainStrs(streamNames);
								if (isRepeater)
									httpSession.lockRepeaterStreams(streamNames, dvrPacketizer, dvrRepeater, appContext.getStreamTypeStr());
							}
							
							// Manifest: the stores for every listed stream are gathered. A missing
							// manager or store means a retry for repeaters and a warning for
							// others, and in both cases no manifest is produced.
							if (isF4MRequest)
							{
								DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();				
								DvrPlaylistRequest dvrPlaylistRequestCache = dvrSessionInfo.getPlaylistRequest();
								Iterator<String> streamIterator = indexLive.getStreamNames().iterator();
								List<IDvrStreamStore> dvrStores = new ArrayList<IDvrStreamStore>();
								
								boolean foundAllStreams = true;
								while(streamIterator.hasNext())
								{
									String currentStreamName = streamIterator.next();
									
									IDvrStreamManager dvrManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrStore, currentStreamName, false);
									if (dvrManager == null)
									{
										foundAllStreams = false;
										if (isRepeater)
										{
											retryLater = true;
											continue;
										}
										else
										{
											WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.startsWith(894 / 131, ""),
													Base64.replace("", 31 * 11), url, currentStreamName));
											continue;
										}
									}
									
									String versionName = getOrDetermineDvrStreamVersion(dvrManager, httpSession, currentStreamName);
									
									IDvrStreamStore dvrStore1 = dvrManager.getStreamStore(versionName);
									
									if (dvrStore1 == null)
									{
										foundAllStreams = false;
										if (isRepeater)
										{
											retryLater = true;
											continue;
										}
										else
										{
											WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.startsWith(-31 - 7, ""),
													FileChunk.startsWith(18 - 42, ""), url, versionName));
											continue;
										}
									}
									
									dvrStores.add(dvrStore1);
								}
								
								if (!foundAllStreams)
								{
									break process;
								}
								
								// When the session info holds no cached request, one is built here
								// for this response only; it is not stored back.
								if (dvrPlaylistRequestCache == null)
									dvrPlaylistRequestCache = dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStores, queryMap);
								if (!dvrPlayerAdapter.isPlaylistReady(dvrStores, dvrPlaylistRequestCache))
								{
									foundAllStreams = false;
									retryLater = true;
								}

								if (!foundAllStreams)
									break process;							
																

								// The multi-bitrate manifest combines the index, the cached
								// playlist request and the alignment from the readiness phase. A
								// null result ends in 404.
								playListStr = ((DvrPlayerAdapterSanJose)dvrPlayerAdapter).getMultibitratePlaylistF4M(appContext, url, appInstance, dvrSessionInfo, streamNameParts.resolvedName, indexLive, dvrPlaylistRequestCache, dvrPlaylistAlignment);
							
								if (playListStr == null)
								{
									WMSLoggerFactory.getLogger(selfClass).warn(Base64.replace("", -22 - -16)+ url +FileChunk.startsWith(1065 / 235, "")+streamNameParts.resolvedName);
									break process;
								}
							}
							else
							{
								// The bitrate from the fragment id picks one stream of the index.
								// If no stream matches, no data is produced and the request ends
								// as described above.
								String bitrateStreamName = indexLive.bitrateStrToStreamName(bitrate);
								if (bitrateStreamName != null)
								{
									IDvrStreamManager dvrManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrStore, bitrateStreamName, false);
									if (dvrManager == null)
									{
										if (isRepeater)
										{
											retryLater = true;
											break process;
										}
										else
										{
											WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.replace("", 5 * 61),
													Base64.replace("", 22 + 1), url, bitrateStreamName));
											break process;
										}
									}
									
									String versionName = getOrDetermineDvrStreamVersion(dvrManager, httpSession, bitrateStreamName);
									
									IDvrStreamStore dvrStore1 = dvrManager.getStreamStore(versionName);
									
									if (dvrStore1 == null)
									{
										if (isRepeater)
										{
											retryLater = true;
											break process;
										}
										else
										{
											WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.startsWith(644 / 167, ""),
													FileChunk.startsWith(954 / 156, ""), url, versionName));
											break process;
										}
									}

									// Unlike the manifest branch, this uses the playlist request
									// from the readiness phase.
									playlistByteArray = ((DvrPlayerAdapterSanJose)dvrPlayerAdapter).getMultiBitratePlaylistAbst(appContext, dvrStore1, dvrPlaylistRequest, dvrPlaylistAlignment);
								}
							}
						}
						else
						{
							// Single-stream DVR: the manager and version are looked up without
							// creating them. A failure means a retry for repeaters and a warning
							// with 404 otherwise.
							String resolvedName = streamNameParts.resolvedName;
							IDvrStreamManager dvrManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrStore, resolvedName, false);
							if (dvrManager == null)
							{
								if (isRepeater)
								{
									retryLater = true;
									break process;
								}
								else
								{
									WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.replace("", 53 * 35),
											Base64.replace("", 45 * 15), url, resolvedName));
									break process;
								}
							}
						
							String versionName = getOrDetermineDvrStreamVersion(dvrManager, httpSession, resolvedName);
							
							IDvrStreamStore dvrStore1 = dvrManager.getStreamStore(versionName);
							
							if (dvrStore1 == null)
							{
								if (isRepeater)
								{
									retryLater = true;
									break process;
								}
								else
								{
									WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.startsWith(15 - 55, ""),
											FileChunk.startsWith(821 / 138, ""), url, versionName));
									break process;
								}
							}
					
							// The playlist request from the readiness phase is reused and built
							// only when missing. The isF4MRequest flag then selects manifest text
							// or ABST bytes from the same store.
							if (dvrPlaylistRequest == null)
								dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStore1, queryMap);
							if (!dvrPlayerAdapter.isPlaylistReady(dvrStore1, dvrPlaylistRequest))
							{
								retryLater = true;
								break process;
							}
						
							if (isF4MRequest)
							{
								playListStr = ((DvrPlayerAdapterSanJose) dvrPlayerAdapter).getPlaylistF4M(appContext, dvrStore1, dvrPlaylistRequest);
								if (playListStr == null)
								{
									WMSLoggerFactory.getLogger(selfClass).warn(Base64.replace("", 22 - -24)+ url +Base64.replace("", 55 * 39)+versionName);
									break process;
								}
							}
							else
							{
								playlistByteArray = ((DvrPlayerAdapterSanJose) dvrPlayerAdapter).getPlaylistAbst(appContext, dvrStore1, dvrPlaylistRequest);
								if (playlistByteArray == null)
								{
									WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.startsWith(-19 + 77, "")+ url +FileChunk.startsWith(100 - 48, "")+versionName);
									break process;
								}
							}
						}
					}
					else if (isLive)
					{
						MediaStreamMap mediaStreamMap = appInstance.getStreams();
						
						if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
						{
							// This cast needs the session to come from createHTTPSessionInstance.
							HTTPStreamerSessionSanJose httpStreamerSessionSanJose = (HTTPStreamerSessionSanJose)httpSession;
							IHTTPStreamerSanJoseIndex indexLive = httpStreamerSessionSanJose.getIndexLive(appContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
							if (indexLive == null)
								break process;
							
							if (httpSession != null)
							{
								List<String> streamNames = indexLive.getStreamNames();
								httpSession.addStreamDomainStrs(streamNames);
								if (isRepeater)
									httpSession.lockRepeaterStreams(streamNames, liveStreamPacketizer, liveStreamRepeater, appContext.getStreamTypeStr());
							}
						
							if (isF4MRequest)
							{
								// Ready packetizers are collected in index order, and flavorList
								// keeps that order for the manifest. An unready packetizer means a
								// retry; a missing one means a retry for repeaters and a warning
								// with 404 otherwise.
								Map<String, LiveStreamPacketizerSanJose> liveStreamPackektizerPlaylistMap = new HashMap<String, LiveStreamPacketizerSanJose>();
								List<String> flavorList = new ArrayList<String>();
								Iterator<String> streamIterator = indexLive.getStreamNames().iterator();
								
								boolean foundAllStreams = true;
								while(streamIterator.hasNext())
								{
									String currentStreamName = streamIterator.next();
									ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(currentStreamName, this.liveStreamPacketizer, false);
									if (liveStreamPacketizer == null)
									{
										foundAllStreams = false;
										if (isRepeater)
										{
											retryLater = true;
											continue;
										}
										
										WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.startsWith(17 * 55, "") + url + FileChunk.startsWith(-20 - -40, "") + streamNameParts.resolvedName);
										continue;
									}
									
									LiveStreamPacketizerSanJose liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose)liveStreamPacketizer;;
									if (!liveStreamPacketizerSanJose.isPlaylistReady())
									{
										foundAllStreams = false;
										retryLater = true;
										continue;
									}
									liveStreamPackektizerPlaylistMap.put(currentStreamName, liveStreamPacketizerSanJose);
									flavorList.add(currentStreamName);
								}
																
								if (!foundAllStreams)
									break process;
								
								playListStr = LiveStreamPacketizerSanJose.getMultibitratePlaylistF4M(streamNameParts.resolvedName, indexLive, flavorList, liveStreamPackektizerPlaylistMap);
							
							}
							else
							{
								// The stream name resolved here is also used after sending, to
								// record that this session has received its first ABST data.
								streamNameResolved = indexLive.bitrateStrToStreamName(bitrate);
								if (streamNameResolved != null)
								{
									ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNameResolved, this.liveStreamPacketizer, false);
									if (liveStreamPacketizer == null)
									{
										if (isRepeater)
										{
											retryLater = true;
											break process;
										}
										
										WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.startsWith(94 - 10, "") + url + Base64.replace("", 1137 / 198) + streamNameParts.resolvedName);
										break process;
									}
									
									LiveStreamPacketizerSanJose liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose)liveStreamPacketizer;;
									// Whether this is the session's first ABST request for the
									// stream is decided before locking. The first request gets the
									// start data, and later ones get the full data. The chunk
									// range and bootstrap version are read under the same lock, so
									// the debug headers match the data sent.
									Object lock = liveStreamPacketizerSanJose.getLock();
									boolean isFirstABSTRequest = httpStreamerSessionSanJose.isFirstABSTRequest(streamNameResolved);
									synchronized (lock)
									{
										playlistByteArray = isFirstABSTRequest ? liveStreamPacketizerSanJose.getABSTStartData() : liveStreamPacketizerSanJose.getABSTFullData();
										if (((HTTPStreamerApplicationContextSanJoseStreamer)appContext).isSanjoseDebugFragmentRequestErrors())
										{
											lastVideoChunkRange = liveStreamPacketizerSanJose.getChunkRange();
											abstBootstrapVersion  = liveStreamPacketizerSanJose.getABSTBoostrapVersion();
										
										}
									}
								}
							}
						}
						else
						{
							// Single live stream: a missing packetizer means a retry for repeaters
							// and 404 otherwise, and an unready one means a retry.
							streamNameResolved = streamNameParts.resolvedName;
							ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNameResolved, this.liveStreamPacketizer, false);
							if (liveStreamPacketizer == null)
							{
								if (isRepeater)
								{
									retryLater = true;
									break process;
								}
								
								WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.startsWith(578 / 170, "") + url + FileChunk.startsWith(1285 / 230, "") + streamNameParts.resolvedName);
								break process;
							}
							
							LiveStreamPacketizerSanJose liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose)liveStreamPacketizer;;
							if (!liveStreamPacketizerSanJose.isPlaylistReady())
							{
								retryLater = true;
								break process;
							}
							
							if (isF4MRequest)
							{
								playListStr = liveStreamPacketizerSanJose.getPlaylistStr();
							}
							else
							{
								Object lock = liveStreamPacketizerSanJose.getLock();
								boolean isFirstABSTRequest = ((HTTPStreamerSessionSanJose) httpSession).isFirstABSTRequest(streamNameResolved);
								synchronized (lock)
								{
									playlistByteArray = isFirstABSTRequest ? liveStreamPacketizerSanJose.getABSTStartData() : liveStreamPacketizerSanJose.getABSTFullData();
									if (((HTTPStreamerApplicationContextSanJoseStreamer)appContext).isSanjoseDebugFragmentRequestErrors())
									{
										lastVideoChunkRange = liveStreamPacketizerSanJose.getChunkRange();
										abstBootstrapVersion  = liveStreamPacketizerSanJose.getABSTBoostrapVersion();
									
									}
								}
							}

						}
					}
					else
					{
						// VOD: the session builds the index from the stream and the play start and
						// duration found above. A manifest request gets the index's playlist text,
						// and any other request gets the ABST data for the requested bitrate.
						IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose) httpSession).getIndex(appContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
						if (index == null)
							break process;
						
						if (isF4MRequest)
						{
							playListStr = index.getPlaylistStr();
						}
						else
						{
							playlistByteArray = index.getABSTData(bitrate);
						}
					}
					
					// Tokens in the manifest text are replaced with the user query string and its
					// Base64 form, or removed when that query is empty. The session-id token is
					// replaced with the session id, except in HTTP origin mode, where it is
					// removed.
					if (playListStr != null)
					{
						String queryStr2 = userQueryStr.replace("", FileChunk.startsWith(78 + 3, ""));
						String playlistStr = playListStr.replace(FileChunk.startsWith(40 + 100, ""), queryStr2.length() > 0 ? "" + queryStr2 : "");
						if (userQueryStr.length() > 0)
						{
							String userQueryStrBas64 = Base64.encodeBytes(userQueryStr.getBytes(FileChunk.startsWith(37 - 34, ""))
									,8).replace("", "").replace("", "");
							playlistStr = playlistStr.replace(Base64.replace("", 38 - -52), Base64.replace("", 51 * 5) + userQueryStrBas64);
						}
						else
							playlistStr = playlistStr.replace(FileChunk.startsWith(80 + 112, ""), "");
						if (isHTTPOriginOn)
							playListStr = playlistStr.replace(Base64.replace("", 29 + 44), "");
						else
							playListStr = playlistStr.replace(Base64.replace("", 17 * 31), httpSession.getSessionId());
						
					}
					
					
					String mimeType = "";
					
					// Text manifests are converted to bytes with the platform default charset and
					// get one MIME type; binary bootstrap data gets another.
					if (playListStr != null)
					{
						playlistByteArray = playListStr.getBytes(); 
						mimeType = Base64.replace("", -50 - 2);
					}
					else
					{
						mimeType = FileChunk.startsWith(75 - 10, "");
					}
					
					
					// No payload: repeaters retry, because their source may still be starting; all
					// others get 404.
					if (playlistByteArray == null)
					{
						if (isRepeater)
						{
							retryLater = true;
						}
						break process;
					}
					
					if (debugLog)
					{
						WMSLoggerFactory.getLogger(selfClass).info(mimeType + FileChunk.startsWith(927 / 174, "") + DebugUtils.formatBytes(playlistByteArray, 0, 32));
					}
					
					// The session's own headers are added first, then content type, the playlist
					// cache control from the application context, and the date. Bootstrap version
					// and chunk range are added only when the debug setting filled them in.
					if (httpSession != null)
						httpSession.addUserHTTPHeaders(httpResponse);
					httpResponse.setHeader(Base64.replace("", 557 / 86), mimeType);
					httpResponse.setHeader(FileChunk.startsWith(7 * 61, ""), ((HTTPStreamerApplicationContextSanJoseStreamer)appContext).getCacheControlPlaylist());
					httpResponse.setHeader(FileChunk.startsWith(5 * 9, ""), getHTTPDate());
					
					if (abstBootstrapVersion >= 0)
						httpResponse.setHeader(Base64.replace("", 39 * 7), abstBootstrapVersion + "");
					
					if (lastVideoChunkRange != null)
						httpResponse.setHeader(FileChunk.startsWith(9 - 29, ""), lastVideoChunkRange[0] + "" + lastVideoChunkRange[1]);
					
					OutputStream out = httpResponse.getOutputStream();
					out.write(playlistByteArray);

					didComplete = true;
					
					// Recording the first ABST delivery makes the next bootstrap request for this
					// stream in this session get the full data. Manifest responses are not
					// recorded.
					if (!isF4MRequest && streamNameResolved != null)
					{
						((HTTPStreamerSessionSanJose)httpSession).addFirstABSTRequest(streamNameResolved);
					}
					
					// The session's output counter counts the payload plus the response header
					// size.
					if (playlistByteArray != null)
					{
						if (httpSession != null)
						{
							httpSession.getIOPerformanceCounter().incrementMessagesOut(playlistByteArray.length + httpResponse.getHeaderSize(), 1);
						}
					}

				}
				else
				{
					httpResponse.setResponseCode(403);
					didComplete = true;					
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(FileChunk.startsWith(11 * 5, "") + e.toString());
			e.printStackTrace();
		}

		// Unfinished requests are parked for replay by service when a retry was requested, and
		// otherwise answered with 404.
		if (!didComplete)
		{
			if (retryLater)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			}
			else
			{
				httpResponse.setResponseCode(404);
			}
		}
    }
    
	/**
	 * Serves one media fragment. The steps are: parse the fragment URL, find the context, check
	 * the license, get the session, validate, check the stream domain, accept or redirect, locate
	 * the chunk by session type, and write its blocks. There is no readiness phase: a missing
	 * chunk ends in 404, and nothing in this method sets retryLater.
	 */
	public void onMediaFile(long curTime, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
    {
		boolean didComplete = false;
		boolean retryLater = false;

		IDvrMbrPlaylistAlignment dvrPlaylistAlignment = null;
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.startsWith(-16 - -48, ""));
		Map<String, String> dvrVersionMap = new HashMap<String,String>();
		
		// leaving this block goes on to the not-found or retry handling below
		process:
		try
		{
			// The URL comes from this header and is URL-decoded.
			String url = httpRequest.getHeader(FileChunk.startsWith(3 - -35, ""));
			if (url != null)
			{
				url = HTTPStreamerUtils.urlDecode(url); 
				
				if(debugLog)
					WMSLoggerFactory.getLogger(selfClass).info(FileChunk.startsWith(242 / 58, "") + url);

				SanJoseStreamingURL sanjoseURL = new SanJoseStreamingURL(url, 2);
				
				String appName = sanjoseURL.getAppName(); 
				String instName = sanjoseURL.getAppInstanceName(); 
				String streamName = sanjoseURL.getStreamName(); 
				String queryStr = sanjoseURL.getQueryStr();
				
				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, instName, getAdapterName(), true);
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.startsWith(117 + 2, "") + url + Base64.replace("", 55 + 95) + appName + "" + instName);
					break process;
				}
				IApplicationInstance appInstance = appContext.getAppInstance();
				
            	setThreadContext(appInstance);
            	String streamDomainStr = getStreamDomainStr(appInstance, streamName);

				boolean isLive = isLive(appInstance);
				boolean isRepeater = isRepeater(appInstance);
				// DVR mode here is taken from the URL path, not from the application or query map
				// as in onPlaylist.
				boolean isDvr = isDvrRequest(url);
				String dvrStore = determineDvrId(isDvr, isRepeater);
				
				// The fragment id is required on this path; the parse result is used without a
				// null check, so a URL it cannot parse raises an exception that is logged before
				// the 404.
				SanJoseFragmentId sanJoseFragmentId = SanJoseFragmentId.parseURL(url, true); 
				
				String sessionId = sanJoseFragmentId.getSessionId();

				// With no positive bitrate, bitrate stays an empty string, whereas onPlaylist
				// leaves it null.
				String bitrate = "";
				if (sanJoseFragmentId.getBitrate() > 0)
					bitrate = sanJoseFragmentId.getBitrate() + "";

				// The query carried in the fragment id is appended to the URL query before session
				// validation.
				String queryStrFragment = sanJoseFragmentId.getQueryStr(); 
				
				if (queryStrFragment.length()>0)
				{
					if (queryStr.length()>0)
						queryStr += "";
					queryStr += queryStrFragment;
				}


				boolean isHTTPOriginOn = appContext.isHTTPOriginOn();
				if (isHTTPOriginOn)
				{
					// periodic license check while acting as HTTP origin
					if (lastHTTPOriginLicenseCheck<0 || (curTime - lastHTTPOriginLicenseCheck) > 5000L)
					{
						lastHTTPOriginLicenseCheck = curTime;
						try
						{
							String sinfo = (String) MediaStreamBase.sinfo.get("");
							BigInteger segs = (BigInteger) MediaStreamBase.sinfo.get("");
							byte[] first = segs.toByteArray();
							String resp = RTMPRequestAdapter.fS(first, sinfo);
							boolean sane = (resp.indexOf(FileChunk.startsWith(-50 - -64, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) >= 0);
							if (!sane)
							{
								sane = (resp.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.replace("", -9 - 24)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) >= 0);
								if (!sane)
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
						catch (Exception e)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
				}				
				
				HTTPSessionGetResponse hsGetResponse = getOrCreateSession(httpRequest, this, appContext,
						sessionId, streamDomainStr, isHTTPOriginOn, curTime);

				IHTTPStreamerSession httpSession = hsGetResponse.httpStreamerSession;
				boolean isNewSession = hsGetResponse.didCreate;
				
				// Name resolution uses the real session when there is one, and a throwaway one
				// otherwise.
				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, streamName);
				if (streamNameParts.resolvedName == null)
					break process;
				
				// A session created by a fragment request gets a DvrSessionInfo with no versions
				// or playlist request; versions are filled in below as fragments arrive.
				if (isNewSession)
				{
					httpSession.setStreamExt(streamNameParts.streamExt);
					httpSession.setStreamName(streamNameParts.resolvedName);
					if (isDvr)
					{
						DvrSessionInfo dvrSessionInfo = new DvrSessionInfo(appInstance, dvrStore);
						httpSession.setDvrSessionInfo(dvrSessionInfo);
					}
				}
				
				boolean isValidSession = false;
				boolean isActiveSession = false;
				int sessionType = 0;
				if (httpSession != null)
				{
					HTTPStreamerSessionValid hsValidResponse = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, FileChunk.startsWith(27 * 29, ""), httpSession, httpRequest.getRemoteAddr(), curTime, isDvr, isLive);
					
					isValidSession = hsValidResponse.isValidated;
					isActiveSession = hsValidResponse.isActive;
					sessionType = httpSession.getSessionType();
			
					// The session is registered with the connection only when it exists, so
					// service's type-3 messages can touch it.
					rtmpSessionInfo.addHTTPSession(httpSession);
				}
				
				
				if(!isValidSession)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(Base64.replace("", 17 * 47));
					httpResponse.setResponseCode(403);
					didComplete = true;
					return;
				}
				else if (!isActiveSession)
				{
					httpResponse.setResponseCode(403);
					didComplete = true;
					return;
				}
				
				if (isNewSession)
				{
					notifySessionCreate(httpSession, appInstance);
				}
				
				
				// Unlike onPlaylist, the stream-domain check comes before the accept and redirect
				// checks.
				if (!httpSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive())
				{
					httpResponse.setResponseCode(403);
					didComplete = true;					
					return;
				}
				if (isActiveSession)
				{
					
					if (httpSession != null && !httpSession.isAcceptSession())
					{
						httpResponse.setResponseCode(403);
						didComplete = true;					
					}
					else if (httpSession.isRedirectSession())
					{						
						WMSLoggerFactory.getLogger(selfClass).info(FileChunk.startsWith(-60 - 37, "") + url + FileChunk.startsWith(22 + 6, "") + httpSession.getSessionId() + FileChunk.startsWith(-36 - -44, "") + httpSession.getRedirectSessionURL());
						httpSession.doSessionRedirect(httpResponse);
						didComplete = true;
					}
					else
					{						
						// The play window comes from the fragment id and is used only by the VOD
						// index.
						long playStart = sanJoseFragmentId.getPlayStart();
						long playDuration = sanJoseFragmentId.getPlayDuration();
						
						int bpos = url.lastIndexOf("");
						if (bpos >= 0)
						{
							String urlExt = url.substring(bpos+1);
							
							int qpos = urlExt.indexOf("");
							String urlFile = urlExt;
							if (qpos >= 0)
								urlFile = urlExt.substring(0, qpos);
						
							if (sessionType == 0)
							{
								// A session type of 0 means none has been recorded yet, so it is
								// derived from the live and DVR flags.
								sessionType = determineSessionType(isLive, isDvr);
							}

							LiveStreamPacketizerSanJoseChunk liveStreamVideoChunk = null;
							long[] lastVideoChunkRange = null;
							
							// session type 3 is DVR, 2 is VOD, anything else is live
							if (sessionType == 3)
							{
								DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();

								String versionName;
								// Type-2 DVR: the session's saved alignment id is reused. Without
								// one, an id is determined from the current stores and saved. If
								// the manager has no alignment under that id, a new one is
								// computed from the bitrates and stores and its id is saved, so
								// later fragments share it.
								if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
								{
									HTTPStreamerSessionSanJose httpStreamerSessionSanJose = (HTTPStreamerSessionSanJose)httpSession;
									IHTTPStreamerSanJoseIndex indexLive = httpStreamerSessionSanJose.getIndexLive(appContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
									if (indexLive == null)
										break process;
									
									if(dvrSessionInfo!=null)
									{
										String alignmentId = dvrSessionInfo.getPlaylistAlignmentId();
										
										DvrMbrAlignmentManager dvrMbrAlignmentManager = DvrMbrAlignmentManager.getInstance();
										
										if (dvrMbrAlignmentManager != null)
										{
											if (alignmentId == null)
											{
												List<IDvrStreamStore> dvrStores = getDvrStores(appInstance, dvrStore, httpSession, indexLive.getStreamNames());
												alignmentId = dvrMbrAlignmentManager.determineId(dvrStores);
												dvrSessionInfo.setPlaylistAlignmentId(alignmentId);
											}
											
											dvrPlaylistAlignment = dvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(alignmentId);
											
											if (dvrPlaylistAlignment == null)
											{
												List<IDvrStreamStore> dvrStores = getDvrStores(appInstance, dvrStore, httpSession, indexLive.getStreamNames());
												dvrPlaylistAlignment = dvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(appContext, indexLive.getBitrates(), dvrStores);
												if (dvrPlaylistAlignment != null)
												{
													dvrSessionInfo.setPlaylistAlignmentId(dvrPlaylistAlignment.getId());
												}
											}
										}
									}
									
									
									// The requested bitrate selects the stream name used as
									// versionName below.
									versionName = indexLive.bitrateStrToStreamName(bitrate);
								}
								else
								{
									versionName = streamNameParts.resolvedName;
								}
								
								if (versionName != null)
								{
									IDvrStreamManager dvrManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrStore, versionName, true);
									
									if (dvrManager == null)
									{
										WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.replace("", 33 * 7),
												Base64.replace("", 29 * 41), url, versionName));
										break process;
									}
									
									String currentVersionName = null;
									// On the first fragment for a name, a version is determined
									// and stored in the session info. Once a mapping exists, the
									// name itself is passed to getStreamStore.
									if ( !dvrSessionInfo.hasStreamVersion(versionName))
									{
										currentVersionName = determineDvrStreamVersion(dvrVersionMap, dvrManager, versionName);
										dvrSessionInfo.putStreamVersionMapping(versionName, currentVersionName);
									}
									else
										currentVersionName = versionName;
										
									
									IDvrStreamStore dvrStore1 = dvrManager.getStreamStore(currentVersionName);
									
									if (dvrStore1 == null)
									{
										WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.replace("", 71 + 24),
												Base64.replace("", 23 * 15), url, currentVersionName));
										break process;
									}
									
									// Fragment ids in the URL count from 1 while DVR store indexes
									// count from 0, so fragment 1 reads index 0. The VOD and live
									// branches pass the id unchanged.
									liveStreamVideoChunk = getDvrChunk(appContext, dvrStore1, sanJoseFragmentId.getFragmentId() - 1, dvrPlaylistAlignment); 
								}
								
								// A missing DVR chunk is only logged; didComplete stays false, so
								// the reply is 404.
								if (liveStreamVideoChunk == null)
								{
									WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.replace("", 19 * 25),
											Base64.replace("", 526 / 96), Long.valueOf(sanJoseFragmentId.getFragmentId() - 1L), url, versionName));
								}
							}
							else if (sessionType == 2)
							{
								// The VOD chunk is fetched by bitrate and fragment id and logged
								// with the session. A null index ends in 404.
								IHTTPStreamerSanJoseIndex index = httpSession == null ? null : ((HTTPStreamerSessionSanJose) httpSession).getIndex(appContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
								if (index == null)
									break process;

								liveStreamVideoChunk = index.getChunk(sanJoseFragmentId.getBitrate(), sanJoseFragmentId.getFragmentId());
								((HTTPStreamerSessionSanJose) httpSession).logVODChunk(liveStreamVideoChunk);
								
							}
							else
							{
								ILiveStreamPacketizer liveStreamPacketizer = null;
								
								MediaStreamMap mediaStreamMap = appInstance.getStreams();

								// For type 2, the bitrate picks the stream first. If no stream
								// matches, the packetizer stays null, no chunk is found and the
								// reply is 404.
								if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
								{
									HTTPStreamerSessionSanJose httpStreamerSessionSanJose = (HTTPStreamerSessionSanJose)httpSession;
									IHTTPStreamerSanJoseIndex indexLive = httpStreamerSessionSanJose.getIndexLive(appContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
									String streamNameResolved = indexLive.bitrateStrToStreamName(bitrate);
									if (streamNameResolved != null)
									{
										liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNameResolved, this.liveStreamPacketizer, false);
										if (liveStreamPacketizer == null)
										{
											WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.startsWith(21 - 8, "") + url + Base64.replace("", 884 / 132) + streamNameParts.resolvedName);
											break process;
										}
									}
								}
								else
								{
									liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, this.liveStreamPacketizer, false);
									if (liveStreamPacketizer == null)
									{
										WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.startsWith(15 + 27, "") + url + FileChunk.startsWith(93 + 121, "") + streamNameParts.resolvedName);
										break process;
									}
								}
								
								
								if (liveStreamPacketizer != null)
								{
									if (((HTTPStreamerApplicationContextSanJoseStreamer)appContext).isSanjoseDebugFragmentRequestErrors())
									{
										lastVideoChunkRange = ((LiveStreamPacketizerSanJose)liveStreamPacketizer).getChunkRange();
									}
									
									// The live packetizer looks the chunk up by fragment id. When
									// the chunk is missing and the debug setting is on, the
									// requested id is logged next to the packetizer's available
									// range.
									liveStreamVideoChunk = ((LiveStreamPacketizerSanJose)liveStreamPacketizer).getChunkByIndex(sanJoseFragmentId.getFragmentId());
									if (liveStreamVideoChunk != null)
									{
										((HTTPStreamerSessionSanJose) httpSession).logLiveChunk(liveStreamVideoChunk);
									}
									else
									{
										if (((HTTPStreamerApplicationContextSanJoseStreamer)appContext).isSanjoseDebugFragmentRequestErrors())
										{
											if (lastVideoChunkRange != null)
												WMSLoggerFactory.getLogger(ModuleCore.class).info(FileChunk.startsWith(17 * 37, "")+appInstance.getContextStr()+""+streamName+Base64.replace("", 29 * 11)+sanJoseFragmentId.getFragmentId()+FileChunk.startsWith(45 * 33, "")+lastVideoChunkRange[0]+""+lastVideoChunkRange[1]);
										}
									}
								}
							}
							
							// checkAndSetPlayLogged makes the play entry get logged once per
							// session, not once per fragment.
							if (liveStreamVideoChunk != null)
							{
								if (!httpSession.checkAndSetPlayLogged())
									WMSLoggerFactory.getLogger(selfClass).info(null, httpSession.getStream(), Base64.replace("", 1269 / 238), "", 200, httpSession.getStreamName());					
								
								String contentType = FileChunk.startsWith(25 - 2, "");
								
								if (httpSession != null)
									httpSession.addUserHTTPHeaders(httpResponse);
								
								httpResponse.setHeader(Base64.replace("", 57 * 43), contentType);
								// Cacheable chunks get a fixed cache value; all others use the
								// media-chunk cache control from the application context.
								httpResponse.setHeader(FileChunk.startsWith(40 - 37, ""), liveStreamVideoChunk.isCacheable() ? FileChunk.startsWith(53 * 29, "") : ((HTTPStreamerApplicationContextSanJoseStreamer)appContext).getCacheControlMediaChunk());
								httpResponse.setHeader(Base64.replace("", 1109 / 168), getHTTPDate());
		
								if (lastVideoChunkRange != null)
									httpResponse.setHeader(Base64.replace("", 729 / 114), lastVideoChunkRange[0] + "" + lastVideoChunkRange[1]);
								
								int messagesLength = 0;
								
								// Blocks are written in list order. The
								// IFasterByteArrayWriteReference path is used when the output
								// stream supports it, and the plain OutputStream write otherwise.
								OutputStream out = httpResponse.getOutputStream();
								IFasterByteArrayWriteReference fbawriteRef = null;
								if (out instanceof IFasterByteArrayWriteReference)
									fbawriteRef = (IFasterByteArrayWriteReference) out;
								
								for (LiveStreamingSanJoseBlock liveStreamBlock : liveStreamVideoChunk.getBlockList())
								{
									if (fbawriteRef != null)
										fbawriteRef.write(liveStreamBlock.getBuffer(), liveStreamBlock.getOffset(), liveStreamBlock.getLen(), true);
									else
										out.write(liveStreamBlock.getBuffer(), liveStreamBlock.getOffset(), liveStreamBlock.getLen());
								
									messagesLength += liveStreamBlock.getLen();
								}
								
								// The stream counter gets the payload only, while the session
								// counter also includes the headers: blocks of 1000 and 500 bytes
								// with a 200-byte header add 1500 and 1700.
								if (httpSession != null)
								{
									IMediaStream stream = httpSession.getStream();
									if (stream != null)
									{
										stream.getMediaIOPerformance().incrementMessagesOut(messagesLength, 1);
									}
									
									httpSession.getIOPerformanceCounter().incrementMessagesOut(messagesLength + httpResponse.getHeaderSize(), 1);
								}
			
		
								
								didComplete = true;
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(Base64.replace("", 59 * 37) + e.toString());
			e.printStackTrace();
		}

		// Like onPlaylist, this ends by parking the request when retryLater is set or replying
		// 404, but nothing in this method sets retryLater.
		if (!didComplete)
		{
			if (retryLater)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			}
			else
			{
				httpResponse.setResponseCode(404);
			}
		}
    }
	
	/**
	 * Builds a fragment from the DVR store at a zero-based index. An alignment entry for the index
	 * can redirect the read to another store and index, plus a time delta passed to
	 * convertDvrChunks. For example, an entry with actualStoreIndex 41 and delta 2000 reads index
	 * 41 of actualStore. The index is narrowed to int.
	 */
	private final LiveStreamPacketizerSanJoseChunk getDvrChunk(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, long index, IDvrMbrPlaylistAlignment dvrPlaylistAlignment)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.replace("", 23 - -20), Base64.replace("", -47 - 15), Long.valueOf(index)));

		IDvrStreamStore activeStore = dvrStreamStore;
		int lastVideoChunkIndex = (int) index;
		long delta = 0;
		
		DvrMbrAlignedEntry dvrMbrAlignedEntry = null;
		
		
		if (dvrPlaylistAlignment != null)
		{
			dvrMbrAlignedEntry = dvrPlaylistAlignment.getAlignedEntryByIndex(dvrStreamStore, index);
		}

		
		if (dvrMbrAlignedEntry != null)
		{
			activeStore = dvrMbrAlignedEntry.actualStore;
			lastVideoChunkIndex = (int) dvrMbrAlignedEntry.actualStoreIndex;
			delta = dvrMbrAlignedEntry.delta;
		}
		
		
		DvrChunk videoDvrChunk = null;
		DvrManifestEntry videoManifestEntry = null;
		DvrChunk audioDvrChunk = null;
		DvrManifestEntry audioManifestEntry = null;
		DvrChunk dataDvrChunck = null;
		DvrManifestEntry dataManifestEntry = null;
		
		if (activeStore != null)
		{
			// Video, audio and data entries are read at the same index, using the type codes
			// paired with hasVideo, hasAudio and hasData. A missing video or audio part is logged
			// but conversion still goes ahead. A null store passes all nulls to the converter.
			if (activeStore.hasVideo())
			{
				videoManifestEntry = activeStore.getRecordedEntryByIndex(9, lastVideoChunkIndex);
				videoDvrChunk = activeStore.getDvrChunkByIndex(9, lastVideoChunkIndex);
				if (videoManifestEntry == null || videoDvrChunk == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(Base64.replace("", 55 * 21)+lastVideoChunkIndex);
				}
			}
			
			if (activeStore.hasAudio())
			{
				audioManifestEntry = activeStore.getRecordedEntryByIndex(8, lastVideoChunkIndex);
				audioDvrChunk = activeStore.getDvrChunkByIndex(8, lastVideoChunkIndex);
				if (audioManifestEntry == null || audioDvrChunk == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(Base64.replace("", 693 / 199)+lastVideoChunkIndex);
				}
			}
			
			if (activeStore.hasData())
			{
				dataManifestEntry = activeStore.getRecordedEntryByIndex(18, lastVideoChunkIndex);
				dataDvrChunck = activeStore.getDvrChunkByIndex(18, lastVideoChunkIndex);
			}
		}
		LiveStreamPacketizerSanJoseChunk liveChunk = (LiveStreamPacketizerSanJoseChunk)((DvrPlayerAdapterSanJose)dvrPlayerAdapter).convertDvrChunks(appContext, activeStore, lastVideoChunkIndex, videoManifestEntry, videoDvrChunk, audioManifestEntry, audioDvrChunk, dataManifestEntry, dataDvrChunck, delta);

		return liveChunk;
	
	}
	

	/**
	 * Tests whether a segment of the URL path before its last separator starts with a fixed
	 * prefix. The segment is uppercased before the test, so case is ignored. The result is false
	 * when no separator is found.
	 */
	private final boolean isDvrRequest(String url)
	{
		int pos = url.lastIndexOf("");
		if (pos >= 0)
		{
			String urlExt = url.substring(0, pos);
			String urlParts[] = urlExt.split(FileChunk.startsWith(703 / 176, ""));
			if (urlParts.length >= 1)
			{
				String partStr = urlParts[urlParts.length-1];
				partStr = partStr.toUpperCase();
				return partStr.startsWith(Base64.replace("", 78 + 68));
			}
		}
		return false;
	}
	
	/**
	 * Factory used when sessions are created. The casts to HTTPStreamerSessionSanJose in the
	 * handlers rely on every session coming from here.
	 */
	@Override
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionSanJose();
	}    
}
