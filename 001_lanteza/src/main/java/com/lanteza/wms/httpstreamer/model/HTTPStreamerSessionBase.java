/*
 * Abstract base for one HTTP streaming session: it holds the client's request details, the server
 * address, the stream being played and the redirect settings, and it puts these values into the
 * logger's global log values for access logging. A request handler fills the fields through
 * extractHTTPRequestInfo and the setters, calls touch on each request, and later uses isTimeout to
 * decide when the session should end. Most mutable flags, the user header map and the file info
 * map are read and written under the shared lock object. The stream name parts map and the stream
 * domain set are each guarded by their own monitor. Ending a session goes through shutdownLocked,
 * which marks it inactive and removes it via the adapter and application instance, and through
 * shutdown, which unlocks repeater streams, writes the play log entry, closes the stream and
 * removes it from the application's stream map.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;

public abstract class HTTPStreamerSessionBase implements IHTTPStreamerSession
{
	public static final String DATEFORMAT = "";
	/**
	 * Formats dates in the GMT time zone with the default locale; FastDateFormat is thread-safe,
	 * so getHTTPDate calls it without taking the lock.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.replace("",-55-28),SystemUtils.gmtTimeZone,SystemUtils.defaultLocale);

	/**
	 * Read and written only under lock, through isValidated and setValidated.
	 */
	private boolean validated = false;
	
	protected String sessionId = null;
	protected int sessionType = 0;
	protected int sessionProtocol = -1;

	protected IVHost vhost = null;
	protected IApplicationInstance appInstance = null;

	protected boolean timeoutSession = false;
	protected int sessionTimeout = 20000;
	
	/**
	 * Time of the latest touch call; -1 means the session has never been touched, and isTimeout
	 * then measures from firstCheck instead.
	 */
	protected long lastRequest = -1;
	/**
	 * Set by the first isTimeout call and never changed afterwards; it gives an untouched session
	 * a starting point for its timeout.
	 */
	protected long firstCheck = -1;
	/**
	 * Shared monitor for the session's flags, timeout fields, user headers and file info; getLock
	 * hands it out so callers can join the same critical sections.
	 */
	protected Object lock = new Object();
	protected boolean isActive = true;

	protected boolean acceptSession = true;
    
	protected IMediaStream stream = null;
	protected boolean isPlayLogged = false;
	/**
	 * Baseline snapshot for addIOPerformance, kept apart from the one below so that two consumers
	 * can each collect byte deltas without taking each other's share.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();

	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	
	protected IHTTPStreamerAdapter httpStreamerAdapter = null;
	protected String liveStreamingPacketizer = null;
	protected String ipAddress = null;

	protected Map<String, HTTPStreamerStreamNameParts> streamNamePartMap = new HashMap<String, HTTPStreamerStreamNameParts>();
	
	protected String streamName = null;
	protected String streamExt = null;
	
	protected String serverIp = null;
	protected int serverPort = 80;
	protected String userAgent = null;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	protected String userQueryStr = null;
	protected Map<String, String> userHTTPHeaders = new HashMap<String, String>();
	
	protected String cookieStr = null;
	protected Map<String, String> httpHeaders = new HashMap<String, String>();

	/**
	 * Records the repeater streams locked by lockRepeaterStreams so that shutdown can release them
	 * through unlockRepeaterStreams.
	 */
	protected HTTPStreamerMediaCasterStreamLock mediaCasterStreamLock = new HTTPStreamerMediaCasterStreamLock();

	protected long streamPosition = 0;
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();

	/**
	 * Holds the qualified names built by getStreamDomainStr; every access synchronizes on the set
	 * itself, not on lock.
	 */
	protected Set<String> streamDomainStrSet = new HashSet<String>();
	protected WMSProperties properties = new WMSProperties();
	
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	protected Map<String, HTTPStreamerFileInfo> fileInfoMap = new HashMap<String, HTTPStreamerFileInfo>();

	protected long playStart = 0;
	protected long playDuration = -1;

	protected boolean redirectSession = false;
	/**
	 * Status code used by doSessionRedirect unless setRedirectSessionCode or the two-argument
	 * redirectSession changes it.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionURL = null;
	protected byte[] redirectSessionBody = null;
	protected String redirectSessionContentType = null;
	
	private DvrSessionInfo dvrSessionInfo;
	
	protected boolean isHTTPOrigin = false;
	
	/**
	 * Builds a qualified stream name from the virtual host name, the application instance context
	 * string and the given name, joined by fixed separators; the instance passed in must have a
	 * virtual host.
	 */
	public String getStreamDomainStr(IApplicationInstance appInstance,String name){
		return appInstance.getVHost().getName()+""+
				appInstance.getContextStr()+""+
				name;
	}

	/**
	 * Delegates to the media caster stream lock with this session's application instance, which
	 * must already be set for the lock to be scoped correctly.
	 */
	public void lockRepeaterStreams(List<String> names, String lockType, String mode, String sessionId)
	{
		mediaCasterStreamLock.lockRepeaterStreams(names, appInstance, lockType, mode, sessionId);
	}

	/**
	 * Private because only shutdown releases the repeater locks taken through lockRepeaterStreams.
	 */
	private final void unlockRepeaterStreams()
	{
		mediaCasterStreamLock.unlockRepeaterStreams(appInstance);
	}

	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}

	public Object getLock()
	{
		return lock;
	}

	public String getSessionId()
	{
		return sessionId;
	}
	
	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}
	
	public IVHost getVHost()
	{
		return vhost;
	}
	
	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * Records the time of the latest request; isTimeout compares later times against it, so the
	 * caller must use the same clock and units for both.
	 */
	public void touch(long currentTime)
	{	
		synchronized(lock)
		{		
			this.lastRequest = currentTime;
		}
	}

	public long getLastRequest()
	{
		return lastRequest;
	}

	/**
	 * Times out only when timeoutSession is true and more than sessionTimeout has passed since the
	 * last touch, or since the first check if the session was never touched. Example with the
	 * default of 20000: lastRequest 1000 and currentTime 21000 gives 20000, which is not greater,
	 * so false; at 21001 it returns true. Because the first call fixes firstCheck, an untouched
	 * session counts from when it was first checked, not from when it was created.
	 */
	public boolean isTimeout(long currentTime)
	{
		boolean timeout = false;
		synchronized(lock)
		{
			if (firstCheck == -1)
				firstCheck = currentTime;
			
			if (timeoutSession)
			{
				if (lastRequest >= 0)
				{
					if (currentTime - lastRequest > sessionTimeout)
						timeout = true;
				}
				else if (currentTime - firstCheck > sessionTimeout)
					timeout = true;
			}
		}
		return timeout;
	}
	
	public void setActive(boolean isActive)
	{	
		synchronized(lock)
		{		
			this.isActive = isActive;
		}
	}

	public boolean isActive()
	{
		synchronized(lock)
		{
			return this.isActive;
		}
	}
	
	/**
	 * Only VHostWorkerThread threads carry an application context, so on any other thread this
	 * does nothing.
	 */
	public void setThreadContext(IApplicationInstance appInstance)
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
		{
			VHostWorkerThread workerThread = (VHostWorkerThread)Thread.currentThread();
			workerThread.setAppInstance(appInstance);
		}
	}
	
	/**
	 * Copies appInstance under the lock and then works outside it, so the adapter and the
	 * application instance are not called while the session monitor is held. The session is marked
	 * inactive before the adapter is told, and the adapter and the removal each have their own try
	 * block, so a failure in one still lets the other run. The stream is not closed here; that is
	 * done in shutdown.
	 */
	public void shutdownLocked()
	{
		IApplicationInstance appInstance = null;
		
		synchronized(lock)
		{		
			appInstance = this.appInstance;
		}

		if (appInstance != null)
			setThreadContext(appInstance);

		setActive(false);
		
		try
		{
			if (httpStreamerAdapter != null)
				httpStreamerAdapter.shutdownSession(appInstance, this);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.startsWith(163/44,""));
		}
		
		try
		{
			if (appInstance != null)
				appInstance.removeHTTPStreamerSession(this);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.startsWith(105+80,""));
		}
		
	}
	
	/**
	 * Reads stream and appInstance once under the lock and uses only those local copies
	 * afterwards. Each step (unlock, play log, close, map removal) is in its own try block so that
	 * a failing step does not skip the ones after it.
	 */
	public void shutdown()
	{
		IMediaStream stream = null;
		IApplicationInstance appInstance = null;
		MediaStreamMap streams = null;

		synchronized(lock)
		{		
			stream = this.stream;
			appInstance = this.appInstance;
		}

		if (appInstance != null)
		{
			streams = appInstance.getStreams();
			setThreadContext(appInstance);
		}

		try
		{
			unlockRepeaterStreams();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.startsWith(-64-38,""));
		}

		try
		{
			// Writes the play log entry only if one was recorded; resetting the flag afterwards
			// stops a second shutdown from logging the stream twice.
			if (stream != null && isPlayLogged())
			{
				// Sets the global log values before the entry and clears them after, so the entry
				// carries this session's fields without leaving them behind for unrelated log
				// lines.
				updateLoggingValues();
				
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(null,stream,FileChunk.startsWith(-43-40,""),"",200, stream.getName());
				
				clearLoggingValues();
				
				setPlayLogged(false);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.replace("",110+62));
		}
		
		// Clears the field before closing, so anyone reading the session under the lock no longer
		// sees a stream that is being closed.
		synchronized(lock)
		{		
			this.stream = null;
		}
		
		if (stream != null)
		{
			try
			{
				stream.close();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.replace("",-2- -56));
			}				
		}
		
		// The stream is removed from the application's map by its source key, and the logging
		// values are set around the removal so that any logging it triggers can see this session's
		// details.
		if (stream != null)
		{
			if (streams != null)
			{
				try
				{
					updateLoggingValues();
					
					streams.removeStream(stream.getSrc());
					
					clearLoggingValues();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.startsWith(966/141,""));
				}				
			}
			
			// Clears the stream's link back to this session last, after the close and the map
			// removal have been tried.
			stream.setHTTPStreamerSession(null);
		}
	}
	
	public IMediaStream getStream()
	{
		return stream;
	}
	
	public void setStream(IMediaStream stream)
	{	
		this.stream = stream;

	}

	public boolean isTimeoutSession()
	{
		synchronized(lock)
		{		
			return timeoutSession;
		}		
	}
	
	public void setTimeoutSession(boolean timeoutSession)
	{
		synchronized(lock)
		{		
			this.timeoutSession = timeoutSession;
		}		
	}
	
	public int getSessionTimeout()
	{
		synchronized(lock)
		{		
			return sessionTimeout;
		}		
	}
	
	public void setSessionTimeout(int sessionTimeout)
	{
		synchronized(lock)
		{		
			this.sessionTimeout = sessionTimeout;
		}		
	}

	public boolean isValidated()
	{
		synchronized(lock)
		{
			return validated;
		}
	}
	
	protected void setValidated(boolean validated)
	{		
		synchronized(lock)
		{		
			this.validated = validated;
		}		
	}
	
	/**
	 * Atomic test-and-set under the lock: it returns the old value and sets the flag, so only the
	 * first caller gets false and should write the play log entry.
	 */
	public boolean checkAndSetPlayLogged()
	{	
		synchronized(lock)
		{		
			boolean isPlayLogged = this.isPlayLogged;
			if (!isPlayLogged)
			{
				this.isPlayLogged = true;
			}
			return isPlayLogged;
		}		
	}
	
	public boolean isPlayLogged()
	{
		synchronized(lock)
		{		
			return isPlayLogged;
		}
	}
	
	public void setPlayLogged(boolean isPlayLogged)
	{
		synchronized(lock)
		{		
			this.isPlayLogged = isPlayLogged;
		}
	}
	
	/**
	 * Clones the stream's current counters, passes the clone and the previous baseline to
	 * addDifference on the caller's counter, and then keeps the clone as the new baseline. Each
	 * call therefore contributes only the activity since the last call: for example, a baseline of
	 * 3000 bytes out and a current count of 5000 adds 2000. If there is no stream, nothing
	 * changes.
	 */
	public void addIOPerformance(IOPerformanceCounter ioPerformanceCounter)
	{
		if (stream != null)
		{
			IOPerformanceCounter streamIOPerf = stream.getMediaIOPerformance().clone();
			ioPerformanceCounter.addDifference(streamIOPerf, totalIOPerformanceLast);
			totalIOPerformanceLast = streamIOPerf;
		}
	}
	
	/**
	 * Same as addIOPerformance but with its own baseline, so calling one does not reset the
	 * other's delta.
	 */
	public void addIOPerformance2(IOPerformanceCounter ioPerformanceCounter)
	{
		if (stream != null)
		{
			IOPerformanceCounter streamIOPerf = stream.getMediaIOPerformance().clone();
			ioPerformanceCounter.addDifference(streamIOPerf, totalIOPerformance2Last);
			totalIOPerformance2Last = streamIOPerf;
		}
	}
	
	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public int getSessionType()
	{
		return sessionType;
	}
	
	public void setSessionType(int sessionType)
	{
		this.sessionType = sessionType;
	}

	public String getLiveStreamingPacketizer()
	{
		return liveStreamingPacketizer;
	}
	
	public void setLiveStreamingPacketizer(String liveStreamingPacketizer)
	{
		this.liveStreamingPacketizer = liveStreamingPacketizer;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}
	
	/**
	 * Needs appInstance, its application and the virtual host to be set, and needs sessionId to be
	 * a decimal integer; otherwise it throws, which the callers in shutdown catch and log. The
	 * query string, when present and not empty, is appended to the URI to form the full stream
	 * name, and the server address and port prefix both the full and the bare URI values.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(-41- -10,""), new Integer(Integer.parseInt(getSessionId())));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(44-13,""), getIpAddress());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(-31-55,""), "");

		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(-6- -7,""), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(-28-33,""), appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(910/232,""), getVHost().getName());

		String formattedStreamName = getUri();

		String uriQueryStr = getQueryStr();
		if (uriQueryStr != null && uriQueryStr.length()>0)
			formattedStreamName = formattedStreamName + "" + uriQueryStr;


		String referrer = getReferrer();
		if (referrer == null)
			referrer = "";
		referrer.replace("",Base64.replace("",661/114));
		
		String streamBase = Base64.replace("",55-10)+serverIp+""+serverPort+""; 

		WMSLoggerFactory.putGlobalLogValue(Base64.replace("",-27+95), streamBase+formattedStreamName);
		WMSLoggerFactory.putGlobalLogValue(Base64.replace("",45*5), streamBase+getUri());

		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(-51-11,""), streamBase+formattedStreamName);
		WMSLoggerFactory.putGlobalLogValue(Base64.replace("",830/221), streamBase+getUri());

		WMSLoggerFactory.putGlobalLogValue(Base64.replace("",-61-44), streamName);
		// A null query string removes the query values instead of storing null, so that values
		// left from another session do not stay in the global map.
		if (uriQueryStr != null)
		{
			WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(47*47,""), uriQueryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.replace("",20-9), uriQueryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.replace("",12- -19), uriQueryStr);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(31*61,""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.replace("",270/83));
			WMSLoggerFactory.removeGlobalLogValue(Base64.replace("",25- -23));
		}
		
		WMSLoggerFactory.putGlobalLogValue(Base64.replace("",63*13), this.referrer);

		WMSLoggerFactory.putGlobalLogValue(Base64.replace("",51*11), userAgent);
		WMSLoggerFactory.putGlobalLogValue(Base64.replace("",9+80), serverIp);
		WMSLoggerFactory.putGlobalLogValue(Base64.replace("",-61-21), serverPort);

		// The file info is looked up by the session's stream name, so the file values are logged
		// only when putFileInfo was called with that same name.
		HTTPStreamerFileInfo fileInfo = getFileInfo(streamName);
		if (fileInfo != null)
		{
			WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(39*5,""), fileInfo.getFileName());
			WMSLoggerFactory.putGlobalLogValue(Base64.replace("",-34-37), fileInfo.getFileExt());
			WMSLoggerFactory.putGlobalLogValue(Base64.replace("",101-20), new Long(fileInfo.getFileSize()));
			WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(561/109,""), new Double(fileInfo.getFileLength()));
		}
		
		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(5+56,""), new Long(ioPerformanceCounter.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.replace("",42-20), new Long(ioPerformanceCounter.getMessagesInBytes()));

		// ElapsedTimer time divided by 1000.0 gives seconds; for example 1500 becomes 1.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.replace("",1317/217), new Double(elapsedTime.getTime()/1000.0));

		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(42-4,""), new Long(streamPosition));
		return;
	}
	
	/**
	 * Removes the global values that updateLoggingValues sets; call it after each log write that
	 * is surrounded by updateLoggingValues.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace("",43- -45));
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace("",1185/171));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(56+21,""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace("",7- -6));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(47- -38,""));
		
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace("",104-68));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(23*31,""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(75-55,""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(13*53,""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace("",-63- -26));
		
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace("",1537/234));
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace("",-7- -4));
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace("",369/75));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(1070/229,""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(-25- -22,""));

		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(16+87,""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(142/32,""));

		WMSLoggerFactory.removeGlobalLogValue(Base64.replace("",99-26));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(-23-6,""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace("",1081/167));
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace("",1478/249));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(47*37,""));


		WMSLoggerFactory.removeGlobalLogValue(Base64.replace("",34-3));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(43-2,""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(45-18,""));
		return;
	}

	public int getSessionProtocol()
	{
		return sessionProtocol;
	}
	
	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
	}

	public String getServerIp()
	{
		return serverIp;
	}

	public void setServerIp(String serverIp)
	{
		this.serverIp = serverIp;
	}

	public int getServerPort()
	{
		return serverPort;
	}

	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
	
	/**
	 * The accept flag is a plain field with no lock, so it is meant to be decided on the thread
	 * that handles the request.
	 */
	public void rejectSession()
	{	
		this.acceptSession = false;
	}

	public void acceptSession()
	{	
		this.acceptSession = true;
	}
	
	public boolean isAcceptSession()
	{
		return acceptSession;
	}
	
	public void setAcceptSession(boolean acceptSession)
	{	
		this.acceptSession = acceptSession;
	}
	
	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}
	
	/**
	 * Fills the referrer, server address, URI, query string, user agent, cookie and client address
	 * from one request, and copies all request headers into httpHeaders without clearing the ones
	 * already there.
	 */
	public void extractHTTPRequestInfo(IHTTPRequest req)
	{
		setReferrer(req.getHeader(FileChunk.startsWith(257/41,"")));

		String serverIP = req.getHeader(Base64.replace("",118-20));
		int serverPort = req.getServerPort();
		
		// If the host header holds a port separator, the text after it becomes the port and the
		// text before it becomes the host. For example, a separator at index 9 gives the port from
		// index 10 onward and the host from indices 0 to 8. If the port text does not parse, the
		// request's own server port is kept.
		if (serverIP != null)
		{
			int portPos = serverIP.indexOf("");
			if (portPos >= 0)
			{
				try
				{
					serverPort = Integer.parseInt(serverIP.substring(portPos+1));
				}
				catch (Exception e)
				{
				}
				serverIP = serverIP.substring(0,portPos);
			}
		}
		
		setServerIp(serverIP);
		setServerPort(serverPort);
		
		String uri = req.getHeader(FileChunk.startsWith(-92+116,""));
		String queryStr = null;
		
		if (uri != null)
		{
			// The URI is URL-decoded before it is split, so the query string is split at the first
			// separator in the decoded text. Because the split happens only for an index above 0,
			// a separator at position 0 leaves the whole URI unchanged and the query string null.
			uri = HTTPStreamerUtils.urlDecode(uri);
			int queryIndex = uri.indexOf("");
			if (queryIndex > 0)
			{
				queryStr = uri.substring(queryIndex + 1);
				uri = uri.substring(0,queryIndex);
			}
		}
		
		setUri(uri);
		setQueryStr(queryStr);
		
		setUserAgent(req.getHeader(FileChunk.startsWith(-66- -41,"")));
		setCookieStr(req.getHeader(FileChunk.startsWith(15*37,"")));
		setIpAddress(req.getRemoteAddr());

		httpHeaders.putAll(req.getHeaderMap());
	}
	
	/**
	 * Copies the user headers onto the response while holding the lock, so a concurrent
	 * setUserHTTPHeader cannot change the map during the loop.
	 */
	public void addUserHTTPHeaders(IHTTPResponse res)
	{
		synchronized(lock)
		{
			if (userHTTPHeaders.size() > 0)
			{
				Set<String> userHTTPHeaderKeys = userHTTPHeaders.keySet();
				for(String key : userHTTPHeaderKeys)
				{
					res.setHeader(key, userHTTPHeaders.get(key));
				}
			}
		}		
	}

	public void setUserHTTPHeader(String key, String value)
	{
		synchronized(lock)
		{
			userHTTPHeaders.put(key, value);
		}
	}
	
	/**
	 * Returns a snapshot copied under the lock; changes to the returned map do not reach the
	 * session.
	 */
	public Map<String, String> getUserHTTPHeaders()
	{
		Map<String, String> headers;
		
		synchronized(lock)
		{
			headers = new HashMap<String, String>();
			headers.putAll(userHTTPHeaders);
		}
		return headers;
	}

	/**
	 * Returns a copy, so callers cannot change the stored request headers.
	 */
	public Map<String, String> getHTTPHeaderMap()
	{
		Map<String, String> headers = new HashMap<String, String>();
		headers.putAll(httpHeaders);
		return headers;
	}
	
	public String getHTTPHeader(String key)
	{
		return httpHeaders.get(key);
	}

	/**
	 * Looks up the lower-cased key, unlike getHTTPHeader, which uses the key as given. It returns
	 * 0 for a missing header or one that is not a number: "42" gives 42 and "abc" gives 0.
	 */
	public int getHTTPIntHeader(String key)
	{
		try
		{
			String value = httpHeaders.get(key.toLowerCase()); 
			if (value == null)
				return 0;
			
			return Integer.parseInt(value);
		}
		catch(Exception e)
		{
			return 0;
		}
	}
	
	/**
	 * Returns a new set, so later header changes do not affect what the caller holds.
	 */
	public Set<String> getHTTPHeaderNames()
	{
		Set<String> names = new HashSet<String>();
		names.addAll(httpHeaders.keySet());
		return names;
	}
		
	public HTTPStreamerStreamNameParts getStreamNameParts(String name)
	{
		synchronized(streamNamePartMap)
		{
			return streamNamePartMap.get(name);
		}
	}
	
	public boolean containsStreamNameParts(String name)
	{
		synchronized(streamNamePartMap)
		{
			return streamNamePartMap.containsKey(name);
		}
	}
	
	public void putStreamNameParts(String name,HTTPStreamerStreamNameParts streamParts)
	{
		synchronized(streamNamePartMap)
		{
			streamNamePartMap.put(name, streamParts);
		}
	}
	
	public long getStreamPosition()
	{
		return streamPosition;
	}

	public void setStreamPosition(long streamPosition)
	{
		this.streamPosition = streamPosition;
	}
	
	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public HTTPStreamerFileInfo getFileInfo(String fileName)
	{
		synchronized(lock)
		{
			return fileInfoMap.get(fileName);
		}
	}

	public void putFileInfo(String fileName,HTTPStreamerFileInfo fileInfo)
	{
		synchronized(lock)
		{
			fileInfoMap.put(fileName, fileInfo);
		}
	}

	public boolean isFileInfo(String fileName)
	{
		synchronized(lock)
		{
			return fileInfoMap.containsKey(fileName);
		}
	}
	
	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	/**
	 * Checks membership in the same set as containsStreamDomainStr, under the set's own monitor.
	 */
	public boolean isValidStreamDomainStr(String domainStr)
	{
		synchronized(streamDomainStrSet)
		{
			return streamDomainStrSet.contains(domainStr);
		}		
	}

	/**
	 * Copies the set under its monitor and then joins the entries outside it, putting the
	 * separator only between entries. The order follows the hash set's iteration and is not
	 * defined.
	 */
	public String validStreamDomainToString()
	{
		String str = "";
		
		List<String> streamDomainList = new ArrayList<String>();
		synchronized(streamDomainStrSet)
		{
			streamDomainList.addAll(streamDomainStrSet);
		}		
		for(String streamDomainStr : streamDomainList)
		{
			if (str.length() > 0)
				str += "";
			str += streamDomainStr;
		}
		return str;
	}
	
	public boolean containsStreamDomainStr(String streamDomainStr)
	{
		synchronized(streamDomainStrSet)
		{
			return streamDomainStrSet.contains(streamDomainStr);
		}
	}

	public void removeStreamDomainStr(String streamDomainStr)
	{
		synchronized(streamDomainStrSet)
		{
			streamDomainStrSet.remove(streamDomainStr);
		}
	}
	
	public List<String> getStreamDomainStrList()
	{
		List<String> streamDomainList = new ArrayList<String>();
		synchronized(streamDomainStrSet)
		{
			streamDomainList.addAll(streamDomainStrSet);
		}		
		return streamDomainList;
	}
	
	/**
	 * Qualifies each name with getStreamDomainStr using this session's appInstance, which must be
	 * set beforehand; the whole batch is added under one hold of the set's monitor.
	 */
	public void addStreamDomainStrs(List<String> streamActionName){
		synchronized(streamDomainStrSet)
		{
			for(String aSet:streamActionName){
				String streamDomainStr = getStreamDomainStr(appInstance,aSet);
				streamDomainStrSet.add(streamDomainStr);
			}

		}
	}
	
	public void addStreamDomainStr(String streamDomainStr)
	{
		synchronized(streamDomainStrSet)
		{
			streamDomainStrSet.add(streamDomainStr);
		}
	}
	
	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}
	
	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public String getUserQueryStr()
	{
		return userQueryStr;
	}

	public void setUserQueryStr(String userQueryStr)
	{
		this.userQueryStr = userQueryStr;
	}

	public void setDvrSessionInfo(DvrSessionInfo dvrSessionInfo){
		this.dvrSessionInfo = dvrSessionInfo;
	}
	
	public DvrSessionInfo getDvrSessionInfo(){
		return this.dvrSessionInfo;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}
	
	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	public boolean isRedirectSession()
	{
		return redirectSession;
	}

	public void setRedirectSession(boolean redirectSession)
	{
		this.redirectSession = redirectSession;
	}

	public int getRedirectSessionCode()
	{
		return redirectSessionCode;
	}

	public void setRedirectSessionCode(int redirectSessionCode)
	{
		this.redirectSessionCode = redirectSessionCode;
	}
	
	public String getRedirectSessionURL()
	{
		return redirectSessionURL;
	}

	public void setRedirectSessionURL(String redirectSessionURL)
	{
		this.redirectSessionURL = redirectSessionURL;
	}

	/**
	 * Sets the flag and URL but keeps the current status code, so a redirect uses the default 302
	 * unless a code is given.
	 */
	public void redirectSession(String redirectSessionURL)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
	}
	
	public void redirectSession(String redirectSessionURL, int redirectSessionCode)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
		this.redirectSessionCode = redirectSessionCode;
	}

	/**
	 * Current time formatted in GMT, with a fixed suffix appended.
	 */
	public String getHTTPDate()
	{
		return fastDateFormat.format(new Date())+FileChunk.startsWith(11+84,"");
	}

	public byte[] getRedirectSessionBody()
	{
		return redirectSessionBody;
	}

	public void setRedirectSessionBody(byte[] redirectSessionBody)
	{
		this.redirectSessionBody = redirectSessionBody;
	}

	public String getRedirectSessionContentType()
	{
		return redirectSessionContentType;
	}

	public void setRedirectSessionContentType(String redirectSessionContentType)
	{
		this.redirectSessionContentType = redirectSessionContentType;
	}
	
	/**
	 * Sets the location and content type headers only when they are present, then the user
	 * headers, the date and the status code, and writes the body last, after all headers are set.
	 * Any exception is caught and logged with its text, so a failed redirect does not propagate to
	 * the caller.
	 */
	public void doSessionRedirect(IHTTPResponse res)
	{
		try
		{
			String redirectURL = getRedirectSessionURL();
			if (redirectURL != null)
			{
				res.setHeader(Base64.replace("",29*27), redirectURL);
			}
			
			String redirectContentType = getRedirectSessionContentType();
			if (redirectContentType != null)
			{
				res.setHeader(Base64.replace("",-46-17), redirectContentType);

			}
			
			addUserHTTPHeaders(res);
			
			res.setHeader(Base64.replace("",23*19), getHTTPDate());
			res.setResponseCode(getRedirectSessionCode());		
			if (redirectSessionBody != null)
				res.getOutputStream().write(redirectSessionBody);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.startsWith(59*61,"")+e.toString());
		}
	}

	public boolean isHTTPOrigin()
	{
		return isHTTPOrigin;
	}

	public void setHTTPOrigin(boolean isHTTPOrigin)
	{
		this.isHTTPOrigin = isHTTPOrigin;
	}
}
