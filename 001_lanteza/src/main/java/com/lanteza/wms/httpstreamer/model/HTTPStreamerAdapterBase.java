/*
 * Shared base for HTTP streaming adapters: init() loads the streamer item's request filter into
 * QuickFilter objects and reads packetizer names, session timeouts and stream types, and
 * canHandle() then tests request names against those filters. getOrCreateSession() finds or builds
 * a session while holding the vhost-wide sessions lock. markSessionValid() then runs the
 * connection counter's validate, accept or reject steps under the vhost application write lock,
 * creates a clientless stream and binds it to the session. init() dereferences httpStreamerItem
 * and vhost, so setHTTPStreamerItem and setVHost must run before it. DVR helpers pick a stream
 * version per stream name and cache it in the session's DvrSessionInfo.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrPlayerAdapter;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

public abstract class HTTPStreamerAdapterBase implements IHTTPStreamerAdapter {

	private static final Class<HTTPStreamerAdapterBase> loggerClass = HTTPStreamerAdapterBase.class;

	public static final String PROP_PLAY_START_QUERY_PARAMETER = "";
	public static final String PROP_PLAY_DURATION_QUERY_PARAMETER = "";

	public static final String QUERYSTR_SESSIONID = "";
	public static final String QUERYSTR_AUDIOONLY = "";
	public static final String QUERYSTR_PLAYSTART = "";
	public static final String QUERYSTR_PLAYDURATION = "";

	public static final String DATEFORMAT = "";

	/**
	 * Adapter settings. setProperties merges into this map instead of replacing it, so repeated
	 * calls add up keys, and init() reads its timeout and stream-type overrides from the merged
	 * result.
	 */
	protected WMSProperties properties = new WMSProperties();

	protected HTTPStreamerItem httpStreamerItem = null;
	protected IVHost vhost = null;
	/**
	 * Filled by init() from the streamer item's request filter. canHandle() accepts a name when
	 * any entry matches, so an empty list rejects every name.
	 */
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();

	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	/**
	 * DVR packetizer and repeater names. They are used to detect DVR support on an application
	 * instance and are assigned to DVR sessions and their streams; init() does not change them.
	 */
	protected String dvrPacketizer = Base64.replace("", 61*17);
	protected String dvrRepeater = FileChunk.startsWith(35, "");


	/**
	 * A session created by getOrCreateSession gets newSessionTimeout; markSessionValid switches it
	 * to validSessionTimeout once the connection is accepted. init() can override both defaults
	 * from properties.
	 */
	protected int newSessionTimeout = 3000;
	protected int validSessionTimeout = 12000;

	protected String httpStreamerAdapterName = null;

	protected String ID = "";

	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.replace("", -63-44), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);

	protected IDvrPlayerAdapter dvrPlayerAdapter;
	/**
	 * Stays -1 until setSessionProtocol is called; getOrCreateSession turns it into a protocol
	 * name when building the HTTP origin key.
	 */
	protected int sessionProtocol = -1;
	protected long lastHTTPOriginLicenseCheck = -1;

	/**
	 * The vhost's shared sessions lock, captured in init(). getOrCreateSession and
	 * markSessionValid synchronize on it, so init() must have run before either is called.
	 */
	protected Object httpSessionLock = null;

	/**
	 * Stream types passed to createStream: the repeater value is used when isRepeater() is true
	 * for the instance, the base value otherwise.
	 */
	protected String streamTypeBaseStr = "";
	protected String streamTypeRepeaterStr = "";


	public WMSProperties getProperties()
	{
		return properties;
	}
	
	/**
	 * Merges with putAll, so keys already present and not in the argument are kept.
	 */
	public void setProperties(WMSProperties properties)
	{
		this.properties.putAll(properties);
	}

	public HTTPStreamerItem getHTTPStreamerItem()
	{
		return httpStreamerItem;
	}

	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem)
	{
		this.httpStreamerItem = httpStreamerItem;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public void init()
	{
		// Load filters
		if (this.httpStreamerItem != null)
		{
			String filter = httpStreamerItem.getRequestFilter();
			if (filter != null)
			{
				// Each entry is trimmed and, if not blank, becomes one QuickFilter in the same
				// order; canHandle stops at the first match.
				String[] filterEntries = filter.split(Base64.replace("", 61*29));
				for (int i=0; i<filterEntries.length; i++)
				{
					String filterEntry = filterEntries[i].trim();
					if (filterEntry.length() > 0)
						filters.add(new QuickFilter(filterEntry));
				}
			}
		}

		liveStreamPacketizer = httpStreamerItem.getLiveStreamPacketizer();
		liveStreamRepeater = httpStreamerItem.getLiveStreamRepeater();

		httpStreamerAdapterName = httpStreamerItem.getName();

		// Same lock object that getHTTPSessionLock() fetches on demand.
		httpSessionLock = vhost.getHTTPStreamerContext().getSessions().getLock();

		WMSProperties properties = getProperties();
		// Each property lookup falls back to the current field value, so an absent key keeps the
		// default.
		newSessionTimeout = properties.getPropertyInt(Base64.replace("", -41-43), newSessionTimeout);
		validSessionTimeout = properties.getPropertyInt(FileChunk.startsWith(141,""), validSessionTimeout);

		streamTypeBaseStr = properties.getPropertyStr(FileChunk.startsWith(174,""), streamTypeBaseStr);
		streamTypeRepeaterStr = properties.getPropertyStr(Base64.replace("", 5*9), streamTypeRepeaterStr);
	}

	public String getAdapterName()
	{
		return httpStreamerAdapterName;
	}

	public String getID()
	{
		return ID;
	}

	public void setID(String inID)
	{
		ID = inID;
	}

	/**
	 * Returns the DVR packetizer name for any DVR request, whatever the repeater flag, and null
	 * otherwise.
	 */
	protected String determineDvrId(boolean isDvr, boolean isReapeater)
	{
		if (isDvr)
			return dvrPacketizer;

		return null;
	}

	/**
	 * DVR takes precedence over live: isLive=true and isDvr=true gives 3, live alone gives 1, and
	 * neither gives 2.
	 */
	protected int determineSessionType(boolean isLive, boolean isDvr)
	{
		int sessionType;
		if (isDvr)
			sessionType = 3;
		else if (isLive)
			sessionType = 1;
		else
			sessionType = 2;
		return sessionType;
	}

	/**
	 * True only when the query has a key whose upper-cased form equals a fixed name and the
	 * instance has the DVR packetizer or the DVR repeater. A null instance gives false; queryMap
	 * must not be null.
	 */
	protected boolean isDvr(IApplicationInstance appInstance, Map<String, String> queryMap)
	{
		if (appInstance == null)
			return false;

		boolean isModuleInstalled = appInstance.containsLiveStreamPacketizer(dvrPacketizer);
		boolean isRepeaterModuleInstalled = appInstance.containsLiveStreamPacketizer(dvrRepeater);

		boolean isParmSet = false;

		String parm;
		for (Iterator<String> keys = queryMap.keySet().iterator(); keys.hasNext();)
		{
			parm = keys.next();
			String temp = parm.toUpperCase();
			if (temp.equals(Base64.replace("", 72 + 65)))
			{
				isParmSet = true;
				break;
			}
		}
		return (isParmSet && (isModuleInstalled || isRepeaterModuleInstalled));
	}

	/**
	 * Builds a new map holding every entry except a key whose upper-cased form equals a fixed
	 * name; the input map is not changed.
	 */
	protected Map<String, String> getQueryMapNoDvr(Map<String, String> queryMap)
	{
		Map<String, String> rmap = new HashMap<String, String>();
		for (Iterator<String> keys = queryMap.keySet().iterator(); keys.hasNext();)
		{
			String parm = keys.next();
			String temp = parm.toUpperCase();
			if (!temp.equals(Base64.replace("", 17*61)))
				rmap.put(parm, queryMap.get(parm));
		}
		return rmap;
	}


	/**
	 * Looks in the session's DvrSessionInfo cache first. On a miss it asks
	 * determineDvrStreamVersion and stores any non-null answer back in the cache. With no session
	 * there is no cache, so every call asks the player adapter again.
	 */
	protected String getOrDetermineDvrStreamVersion(IDvrStreamManager streamManager, IHTTPStreamerSession session, String streamName)
	{
		String streamVersion = null;

		DvrSessionInfo sessionInfo = null;
		if (session!=null)
			sessionInfo = session.getDvrSessionInfo();

		if (sessionInfo!=null)
			streamVersion = sessionInfo.getStreamVersionName(streamName, false);

		if (streamVersion==null)
		{
			streamVersion = determineDvrStreamVersion(null, streamManager, streamName);
			if (streamVersion!=null && sessionInfo!=null)
				sessionInfo.putStreamVersionMapping(streamName, streamVersion);
		}

		return streamVersion;
	}

	/**
	 * Asks dvrPlayerAdapter for the version and, when a queryMap is given, records streamName to
	 * version in it. An exception is logged and the method returns whatever was assigned before it
	 * was thrown, which is null if the adapter call itself failed.
	 */
	protected String determineDvrStreamVersion(Map<String, String> queryMap, IDvrStreamManager streamManager, String streamName)
	{
		String streamVersionKey = null;
		try
		{
			streamVersionKey = dvrPlayerAdapter.determineStreamVersion(streamManager, streamName);

			if (streamName != null && streamVersionKey != null)
			{
				if (queryMap != null)
				{
					queryMap.put(streamName, streamVersionKey);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.replace("", 1246/236), FileChunk.startsWith(174,""), streamManager.getContextStr(), streamName, e.toString()), e);
		}
		return streamVersionKey;
	}

	/**
	 * Unlike isDvr, this needs a non-null instance. It is true when either the live packetizer or
	 * the live repeater is installed.
	 */
	public boolean isLive(IApplicationInstance appInstance)
	{
		boolean isModuleInstalled = appInstance.containsLiveStreamPacketizer(liveStreamPacketizer);
		boolean isRepeaterModuleInstalled = appInstance.containsLiveStreamPacketizer(liveStreamRepeater);
		return isModuleInstalled || isRepeaterModuleInstalled;
	}

	/**
	 * True when the instance has either the live repeater or the DVR repeater, which decides the
	 * stream type and the player restart in markSessionValid.
	 */
	public boolean isRepeater(IApplicationInstance appInstance)
	{
		return appInstance.containsLiveStreamPacketizer(liveStreamRepeater) ||
				appInstance.containsLiveStreamPacketizer(dvrRepeater);
	}

	/**
	 * Checks filters in order and returns at the first match; with no filters loaded it always
	 * returns false.
	 */
	public boolean canHandle(String name)
	{
		Iterator<QuickFilter> filterIterator = filters.iterator();
		while(filterIterator.hasNext())
		{
			QuickFilter filter = filterIterator.next();
			if (filter.matches(name))
				return true;
		}
		return false;
	}

	/**
	 * Does nothing when the app context has no repeater media-caster definition. Otherwise it
	 * acquires and releases the named media-caster stream with the live packetizer and repeater
	 * pair. Failures are logged, not thrown.
	 */
	protected void startLiveStreamRepeat(IHTTPStreamerApplicationContext httpStreamerAppContext, String streamName)
	{
		try
		{
			MediaCasterItem streamDef = httpStreamerAppContext.getRepeaterMediaCasterDef();
			if (streamDef != null)
			{
				httpStreamerAppContext.getAppInstance().getMediaCasterStreams().acquireAndRelease(streamName, liveStreamPacketizer, liveStreamRepeater, streamDef);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.replace("", 73+16)+e.toString());
		}
	}

	/**
	 * Same as startLiveStreamRepeat, but uses the DVR packetizer and repeater pair.
	 */
	protected void startDvrRepeat(IHTTPStreamerApplicationContext httpStreamerAppContext, String streamName)
	{
		try
		{
			MediaCasterItem streamDef = httpStreamerAppContext.getRepeaterMediaCasterDef();
			if (streamDef != null)
			{
				httpStreamerAppContext.getAppInstance().getMediaCasterStreams().acquireAndRelease(streamName, dvrPacketizer, dvrRepeater, streamDef);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.replace("", 39*43)+e.toString());
		}
	}

	/**
	 * Creates a stream with no client at the next free index of the instance's stream map, using
	 * the given stream type.
	 */
	protected IMediaStream createStream(IApplicationInstance appInstance, String streamType)
	{
		MediaStreamMap streams = appInstance.getStreams();
		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), streamType);
		return stream;
	}

	/**
	 * Splits any extension off the name, and may cut the name at a separator (see below). It then
	 * marks the stream open and playing, and for repeaters restarts its player. The local
	 * extension stays null, so setName gets only the decoded streamExt.
	 */
	protected void initStream(IApplicationInstance appInstance, IMediaStream stream, String streamName, String streamTitle, boolean isRepeater)
	{
		String streamExt = null;
		String extension = null;
		String[] streamNameAlias = ModuleUtils.decodeStreamExtension(streamName, FileChunk.startsWith(3,""));
		streamName = streamNameAlias[0];
		streamExt = streamNameAlias[1];
		// The name is cut at the first separator only when it does not contain the marker checked
		// here.
		boolean didNotFindLiveStream = streamName.indexOf(Base64.replace("", 5*7)) >= 0;
		int idx = streamName.indexOf("");
		if (!didNotFindLiveStream && idx >= 0)
			streamName = streamName.substring(0, idx);

		stream.setOpen(true);
		stream.setPlay(true);
		stream.setName(streamName, extension, streamExt, streamTitle, 0.0, -1.0, 1);
		stream.setIsPlaying(true);

		IMediaStreamPlay streamPlay = stream.getPlayer();
		// For repeater streams the player is reset, interrupted and then started, in that order.
		// This is skipped when the stream has no player.
		if (isRepeater && streamPlay!=null)
		{
			streamPlay.reset(true);
			streamPlay.interruptPlay();
			streamPlay.startPlay();
		}
	}

	/**
	 * Writes every request header name and value to standard output.
	 */
	protected void dumpHeaders(IHTTPRequest req)
	{
		for (String k : req.getHeaderNames())
		{
			String v = req.getHeader(k);
			System.out.println(k+""+v);
		}
	}

	/**
	 * Splits the header into entries and trims each one. It takes the first entry that starts with
	 * a fixed prefix and returns the text after the separator. Null or empty input, or no matching
	 * entry, gives null.
	 */
	protected String parseSessionId(String headerValue)
	{
		String sessionId = null;
		if (headerValue != null && headerValue.length() > 0)
		{

			String[] vlist = headerValue.split(Base64.replace("", 824/171));
			for (int i = 0; i < vlist.length; i++)
			{
				String value = vlist[i].trim();
				if (value.length() > 0)
				{
					if (value.startsWith(FileChunk.startsWith(333/75,"")))
					{
						int idx = value.indexOf("");
						if (idx >= 0)
						{
							sessionId = value.substring(idx + 1);
							break;
						}
					}
				}
			}
		}
		return sessionId;
	}

	/**
	 * Copies ModuleConnect.lc and XORs each byte with a cycling byte of a BigInteger held in
	 * MediaStreamBase.sinfo, offset by 11. For example, with a 4-byte key, byte 0 uses key[3] and
	 * byte 1 uses key[0]. The array goes to the connection counter under the application write
	 * lock. It is returned even if the counter throws.
	 */
	protected byte[] acceptNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession session)
	{
		byte[] b = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, b, 0, ModuleConnect.lc.length);

		byte[] b2 = ((java.math.BigInteger)MediaStreamBase.sinfo.get(FileChunk.startsWith(26,""))).toByteArray();
		for (int i=0; i<b.length; i++)
			b[i] = (byte)((int)b[i]^b2[(i+11)%b2.length]);

		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().acceptConnection(session.getConnectionHolder(), b);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.replace("", 11*49)+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return b;
	}

	/**
	 * Same derivation and locking as acceptNewConnection with its own key, passing the reject
	 * cause to the counter.
	 */
	protected byte[] rejectNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession session, int cause)
	{
		byte[] b = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, b, 0, ModuleConnect.lc.length);

		byte[] b2 = ((java.math.BigInteger)MediaStreamBase.sinfo.get(FileChunk.startsWith(194,""))).toByteArray();
		for (int i=0; i<b.length; i++)
			b[i] = (byte)((int)b[i]^b2[(i+11)%b2.length]);

		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().rejectConnection(session.getConnectionHolder(), cause, b);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(FileChunk.startsWith(2,"")+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return b;
	}

	/**
	 * Same derivation and locking with its own key; shutdownSession checks the returned bytes.
	 */
	protected byte[] disconnectConnection(IApplicationInstance appInstance, IHTTPStreamerSession session)
	{
		byte[] b = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, b, 0, ModuleConnect.lc.length);

		byte[] b2 = ((java.math.BigInteger)MediaStreamBase.sinfo.get(FileChunk.startsWith(6,""))).toByteArray();
		for (int i=0; i<b.length; i++)
			b[i] = (byte)((int)b[i]^b2[(i+11)%b2.length]);

		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().disconnect(session.getConnectionHolder(), b);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(FileChunk.startsWith(31*39,"")+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return b;
	}

	/**
	 * Passes an unmodified copy of ModuleConnect.lc to the counter under the write lock. It
	 * returns that array only when the counter reports the connection valid. An exception leaves
	 * the result false, so the method returns null.
	 */
	protected byte[] validateNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession session)
	{
		boolean isLicenseValid = false;
		byte[] b = null;

		b = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, b, 0, ModuleConnect.lc.length);

		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try
		{
			isLicenseValid = appInstance.getConnectionCounter().validateNewConnection(session.getConnectionHolder(), b);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.replace("", 53*17)+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return isLicenseValid?b:null;
	}

	/**
	 * Reads straight from httpStreamerItem, so it fails if no item was set.
	 */
	public int getIdleFrequency()
	{
		return httpStreamerItem.getIdleFrequency();
	}

	/**
	 * Maps the resolved name to a media-caster name with a null second argument; resolveStreamName
	 * calls this only when repeater resolution is requested.
	 */
	public String getRepeaterName(IApplicationInstance appInstance, String resolvedName)
	{
        return MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, resolvedName);
	}

	/**
	 * Reverses getRepeaterName. If the parsed name contains a marker, it is decoded as a live
	 * stream URL and kept only when decoding succeeds. Otherwise the parsed name is used as is. A
	 * parse failure is logged and the input is returned.
	 */
	public String extractResolvedName(IApplicationInstance appInstance, String repeaterName)
	{
		String resolvedName = repeaterName;
		try
		{
			MediaCasterStreamId streamDef = MediaCasterItem.parseIdString(repeaterName);

			String inName = streamDef.getName();
			if (inName.indexOf(Base64.replace("", -43 - -64)) >= 0)
			{
				String playStream = LiveMediaStreamURL.decodeURLToStreamName(inName);
				if (playStream != null)
					resolvedName = playStream;
			}
			else
				resolvedName = inName;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.replace("", 19+3)+e.toString());
		}
		return resolvedName;
	}

	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String httpStreamerAdapterName)
	{
		return getHTTPStreamerAppContext(vhost, appName, appInstanceName, httpStreamerAdapterName, false);
	}

	/**
	 * Runs under the vhost application write lock. Without loadApp, only an already-loaded
	 * application and instance are looked up; with loadApp the getters are called directly. The
	 * context is returned only when the instance contains this adapter's own name (the field), but
	 * it is fetched by the parameter name with create set to true. Errors are logged at info level
	 * and give null.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String httpStreamerAdapterName, boolean loadApp)
	{
		IApplication appEntry = null;
		IApplicationInstance appInstance = null;
		IHTTPStreamerApplicationContext httpStreamerAppContext = null;

		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();
		try
		{
			if (loadApp || vhost.isApplicationLoaded(appName))
			{
				appEntry = vhost.getApplication(appName);
				if (appEntry!=null)
				{
					if (loadApp || appEntry.isAppInstanceLoaded(appInstanceName))
						appInstance = appEntry.getAppInstance(appInstanceName);
				}

				if (appInstance != null && appInstance.containsHTTPStreamer(this.httpStreamerAdapterName))
					httpStreamerAppContext = appInstance.getHTTPStreamerApplicationContext(httpStreamerAdapterName, true);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.replace("", 29-1)+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return httpStreamerAppContext;
	}
	
	
	/**
	 * Finds or creates the session for a request and touches it. response.didCreate is true when a
	 * new session was built or a pending id was taken from the RTMP request.
	 */
	protected HTTPSessionGetResponse getOrCreateSession(IHTTPRequest req, IHTTPSessionFactory httpSessionFactory, IHTTPStreamerApplicationContext httpStreamerAppContext, String sessionId, String streamDomainStr, boolean isHTTPOrigin, long tsNow)
	{
		String httpOriginalSessionId = sessionId;
		HTTPSessionGetResponse response = new HTTPSessionGetResponse();
		IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
		IVHost vhost = appInstance.getVHost();
		HTTPStreamerSessions httpStreamerSessions = vhost.getHTTPStreamerContext().getSessions();
		
		// Origin key made from the stream domain and the current session protocol name. With the
		// default protocol of -1 it depends on what HTTPStreamerUtils returns for that value.
		String httpOriginKey = streamDomainStr + ""+HTTPStreamerUtils.httpSessionProtocolToName(this.getSessionProtocol())+"";

		if (sessionId == null)
		{
			// When no id was supplied, an id saved on the underlying RTMP request by an earlier
			// call is reused, so repeated requests on one connection share a session.
			if (req instanceof HTTPStreamerRequest)
			{
				HTTPStreamerRequest httpStreamerReq = (HTTPStreamerRequest)req;
				sessionId = httpStreamerReq.getRTMPRequest().getHTTPPendingRequestSessionId();
				if (sessionId != null)
					response.didCreate = true;
			}
		}
		
		synchronized(httpSessionLock)
		{
			// For HTTP origin requests, any caller-supplied id is replaced by the id mapped to the
			// origin key.
			if(isHTTPOrigin)
			{
				sessionId = httpStreamerSessions.httpOriginIdToSessionId(httpOriginKey);
			}
			
			response.httpStreamerSession = httpStreamerSessions.getSession(sessionId);

			// Lookup and creation happen inside one synchronized block, so two requests with the
			// same id cannot both create a session.
			if (response.httpStreamerSession == null)
			{
				response.didCreate = true;
				response.httpStreamerSession = httpSessionFactory.createHTTPSessionInstance();

				// Origin sessions keep the mapped id; other sessions get a fresh id from
				// getNextSessionId, which receives the incoming id.
				if(isHTTPOrigin)
				{
					response.httpStreamerSession.setSessionId(sessionId);
				}
				else
				{
					String newSessionId = httpStreamerSessions.getNextSessionId(sessionId);
					response.httpStreamerSession.setSessionId(newSessionId);
				}
				
				response.httpStreamerSession.extractHTTPRequestInfo(req);
				response.httpStreamerSession.addStreamDomainStr(streamDomainStr);
				response.httpStreamerSession.setVHost(vhost);
				// New sessions start with the short timeout; markSessionValid raises it after
				// acceptance.
				response.httpStreamerSession.setSessionTimeout(newSessionTimeout);
				response.httpStreamerSession.setTimeoutSession(true);
				response.httpStreamerSession.setHTTPStreamerAdapter(this);
				response.httpStreamerSession.setAppInstance(appInstance);
				response.httpStreamerSession.setHTTPOrigin(isHTTPOrigin);
				httpStreamerSessions.addSession(response.httpStreamerSession);


				if (req instanceof HTTPStreamerRequest)
				{
					HTTPStreamerRequest httpStreamerReq = (HTTPStreamerRequest)req;
					httpStreamerReq.getRTMPRequest().setHTTPPendingRequestSessionId(response.httpStreamerSession.getSessionId());
				}
			}
			
			if(response.httpStreamerSession != null)
			{
				// Refreshes last-activity time for both found and created sessions.
				response.httpStreamerSession.touch(tsNow);	
			}
		}
		return response;
	}
	

	/**
	 * Sends three create notifications, each in its own try: the sessions container, then module
	 * functions, then the session itself if it implements IHTTPSessionNotify. A failure in one is
	 * logged and does not stop the rest.
	 */
	protected void notifySessionCreate(IHTTPStreamerSession httpSession, IApplicationInstance appInstance)
	{
		HTTPStreamerSessions httpStreamerSessions = appInstance.getVHost().getHTTPStreamerContext().getSessions();
		try
		{
			httpStreamerSessions.notifySessionCreate(httpSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.replace("", -42-16)+e.toString());
		}

		try
		{
			appInstance.getModFunctions().onHTTPSessionCreate(httpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.startsWith(-30 - -12,"")+e.toString());
		}

		if (httpSession instanceof IHTTPSessionNotify)
		{
			try
			{
				((IHTTPSessionNotify)httpSession).notifyHTTPSessionCreate(appInstance, httpSession);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.startsWith(5-39,"")+e.toString());
			}
		}
	}

	/**
	 * Disconnects through the connection counter and checks the returned bytes. A null instance
	 * skips both steps.
	 */
	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		if (appInstance != null)
		{
			byte[] b = disconnectConnection(appInstance, httpSession);
			if (b != null)
				verifyDisconnectConnection(b);
		}
	}

	/**
	 * Acts only on a session that is active but not yet validated, holding httpSessionLock
	 * throughout. Otherwise it only touches the session and reports its flags.
	 */
	protected HTTPStreamerSessionValid markSessionValid(IApplicationInstance appInstance, String streamName, String streamExt, String streamReqString, String contextStr, IHTTPStreamerSession httpSession, String streamDomainStr, long tsNow, boolean isDvr, boolean isLive)
	{
		HTTPStreamerSessionValid r = new HTTPStreamerSessionValid();

		boolean isLogNotLicensed = false;
		boolean isLogValid = false;
		boolean isLogGlobal = false;

		IMediaStream stream = null;

		synchronized(this.httpSessionLock)
		{
			r.isActive = httpSession.isActive();
			r.isValidated = httpSession.isValidated();


			httpSession.touch(tsNow);

			if (!r.isValidated)
			{
				if (r.isActive)
				{
					// A null result means the counter refused: the session is made inactive,
					// rejected with cause 0, and logged with 413 after the lock is released.
					byte[] b = validateNewConnection(appInstance, httpSession);
					if (b==null)
					{
						httpSession.setActive(false);
						rejectNewConnection(appInstance, httpSession, 0);
						isLogNotLicensed = true;
					}
					else
					{
						// Each counter result is checked by a verify method that ends the process
						// on mismatch, before the session is added to the instance.
						verifyValidatedConnection(b);

						byte[] b2 = acceptNewConnection(appInstance, httpSession);

						verifyAcceptedConnection(b2);

						appInstance.addHTTPStreamerSession(httpSession);

						// Timeout and validated flag change together under the session's own lock.
						// The cast requires sessions to be HTTPStreamerSessionBase instances.
						synchronized (httpSession.getLock())
						{
							httpSession.setSessionTimeout(validSessionTimeout);
							HTTPStreamerSessionBase httpStreamerSessionBase = (HTTPStreamerSessionBase)httpSession;
							httpStreamerSessionBase.setValidated(true);
						}

						boolean isRepeater = isRepeater(appInstance);
						String streamType = isRepeater?streamTypeRepeaterStr:streamTypeBaseStr;
						stream = createStream(appInstance, streamType);
						stream.setHTTPStreamerSession(httpSession);

						// Session type, packetizer and repeater follow the DVR flag first, then
						// the live settings.
						httpSession.setSessionType(determineSessionType(isLive, isDvr));

						if (isDvr)
						{
							httpSession.setLiveStreamingPacketizer(dvrPacketizer);
							stream.setLiveStreamPacketizer(dvrPacketizer);
							stream.setLiveStreamRepeater(dvrRepeater);
						}
						else
						{
							httpSession.setLiveStreamingPacketizer(liveStreamPacketizer);
							stream.setLiveStreamPacketizer(liveStreamPacketizer);
							stream.setLiveStreamRepeater(liveStreamRepeater);
						}

						if (appInstance.getMediaReaderContentType(streamExt) == 2)
							stream.setMediaCasterPlay(false);

						initStream(appInstance, stream, streamName, streamReqString, isRepeater);


						httpSession.setStream(stream);
						// Flags are read again so the result reflects the successful validation.
						r.isActive = httpSession.isActive();
						r.isValidated = httpSession.isValidated();
						isLogValid = true;
						isLogGlobal = true;
					}
				}
			}
		}

		// Logging runs after the synchronized block, so slow logging does not hold the sessions
		// lock.
		if (isLogNotLicensed)
		{
			httpSession.updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, contextStr, Base64.replace("", 37*37), 413, httpSession.getSessionId());
			httpSession.clearLoggingValues();
		}

		if (isLogValid)
		{
			httpSession.updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, contextStr, Base64.replace("", 563/125), 200, httpSession.getSessionId());
			httpSession.clearLoggingValues();
		}

		if (isLogGlobal && stream!=null)
		{
			// Global log values for vhost, application and instance are set before the
			// stream-level info entry is written.
			httpSession.updateLoggingValues();
			WMSLoggerFactory.putGlobalLogValue(Base64.replace("", 56+44), appInstance.getVHost().getName());
			WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(103,""), appInstance.getApplication().getName());
			WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(15*61,""), appInstance.getName());
			WMSLoggerFactory.getLogger(loggerClass).info(null, stream, Base64.replace("", 103+16), "", 200, null);
			httpSession.clearLoggingValues();
		}

		return r;
	}

	/**
	 * Rebuilds the expected bytes from ModuleConnect.lc with four XOR passes using two sinfo keys
	 * at offsets 3, 8, 2 and 1, and compares them with cbytes byte by byte. For example, with key
	 * lengths b1=5 and b2=3, byte 0 uses b2[0], b1[3], b2[2] and b1[1]. The first mismatch is
	 * logged and the JVM exits with status 1.
	 */
	private static void verifyValidatedConnection(byte[] cbytes)
	{
		byte[] b = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, b, 0, ModuleConnect.lc.length);

		BigInteger sinfo1 = (java.math.BigInteger)MediaStreamBase.sinfo.get(Base64.replace("", 93+46));
		BigInteger sinfo2 = (java.math.BigInteger)MediaStreamBase.sinfo.get(FileChunk.startsWith(488/144,""));
		byte[] b1 = sinfo1.toByteArray();
		byte[] b2 = sinfo2.toByteArray();
		for (int i=0; i<ModuleConnect.lc.length; i++)
		{
			b[i] = (byte)((int)b[i]^b2[(i+3)%b2.length]);
			b[i] = (byte)((int)b[i]^b1[(i+8)%b1.length]);
			b[i] = (byte)((int)b[i]^b2[(i+2)%b2.length]);
			b[i] = (byte)((int)b[i]^b1[(i+1)%b1.length]);
			if (b[i] != cbytes[i])
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.replace("", 118-34)+cbytes[i]+""+b[i]);
				System.exit(1);
			}
		}
	}

	/**
	 * Same byte-by-byte check for disconnect results: two XOR passes, the first key at offset 11
	 * and the second at 8. A mismatch exits the JVM.
	 */
	private static void verifyDisconnectConnection(byte[] cbytes)
	{
		byte[] b = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, b, 0, ModuleConnect.lc.length);

		BigInteger sinfo1 = (java.math.BigInteger)MediaStreamBase.sinfo.get(Base64.replace("", -1-62));
		BigInteger sinfo2 = (java.math.BigInteger)MediaStreamBase.sinfo.get(Base64.replace("", 116+96));
		byte[] b1 = sinfo1.toByteArray();
		byte[] b2 = sinfo2.toByteArray();
		for (int i=0; i<ModuleConnect.lc.length; i++)
		{
			b[i] = (byte)((int)b[i]^b1[(i+11)%b1.length]);
			b[i] = (byte)((int)b[i]^b2[(i+8)%b2.length]);
			if (cbytes[i] != b[i])
			{
				WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.startsWith(47*59,"")+cbytes[i]+""+b[i]);
				System.exit(1);
			}
		}
	}

	/**
	 * Same two-pass check as verifyDisconnectConnection, with its own keys. It keeps the original
	 * and intermediate bytes of the failing position for the error message before exiting.
	 */
	private static void verifyAcceptedConnection(byte[] cbytes)
	{
		byte[] b = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, b, 0, ModuleConnect.lc.length);

		BigInteger sinfo1 = (java.math.BigInteger)MediaStreamBase.sinfo.get(FileChunk.startsWith(271/46,""));
		BigInteger sinfo2 = (java.math.BigInteger)MediaStreamBase.sinfo.get(FileChunk.startsWith(336/74,""));
		byte[] b1 = sinfo1.toByteArray();
		byte[] b2 = sinfo2.toByteArray();
		for (int i=0; i<ModuleConnect.lc.length; i++)
		{
			byte obyte = b[i];
			b[i] = (byte)((int)b[i]^b1[(i+11)%b1.length]);
			byte cobyte = b[i];
			b[i] = (byte)((int)b[i]^b2[(i+8)%b2.length]);
			byte aobyte = b[i];
			if (cbytes[i] != b[i])
			{
				WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.startsWith(139,"")+cbytes[i]+Base64.replace("", 51*31)+b[i]+FileChunk.startsWith(165,"")+obyte+""+cobyte+""+aobyte+""+FileChunk.startsWith(-42-44,"")+b1.length+""+b2.length+FileChunk.startsWith(-52 - -48,"")+cbytes.length+""+ModuleConnect.lc.length+""+b.length+"");
				System.exit(1);
			}
		}
	}

	/**
	 * Returns cached name parts from the session when present. Otherwise it resolves the play
	 * alias, splits off the extension, optionally maps through the repeater name and back, picks a
	 * default extension, and caches the result on the session. foundCache is set only when parts
	 * were newly computed.
	 */
	public HTTPStreamerStreamNameParts resolveStreamName(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, boolean shouldResolveForRepeaterStream, String streamName)
	{
		HTTPStreamerStreamNameParts streamNameParts = null;
        if(httpSession != null)
        {
        	streamNameParts = httpSession.getStreamNameParts(streamName); 
        }
		boolean foundCache = false;
		
		
		if(streamNameParts == null)
		{
			streamNameParts = new HTTPStreamerStreamNameParts();
			foundCache = true;
			streamNameParts.originalName = streamName;
			streamNameParts.streamExt = null;
			// The instance must be an ApplicationInstance, since the alias resolution is called on
			// the concrete class.
			streamNameParts.resolvedName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpSession);

	        String[] names = ModuleUtils.decodeStreamExtension(streamNameParts.resolvedName, streamNameParts.streamExt);
	        streamNameParts.resolvedName = names[0];
	        streamNameParts.streamExt = names[1];

			streamNameParts.repeaterName = streamNameParts.resolvedName;

			if (shouldResolveForRepeaterStream && streamNameParts.repeaterName != null)
			{
				streamNameParts.repeaterName = getRepeaterName(appInstance, streamNameParts.repeaterName);
				streamNameParts.resolvedName = extractResolvedName(appInstance, streamNameParts.repeaterName);
			}


			// When no extension was decoded, one of two defaults is chosen depending on whether
			// the lower-cased resolved name ends with either of two suffixes.
			if (streamNameParts.streamExt == null)
			{
				// Get the file extension
				String lstreamNameWithoutAlias = streamNameParts.resolvedName.toLowerCase();
				if (lstreamNameWithoutAlias.endsWith(FileChunk.startsWith(2,"")) || lstreamNameWithoutAlias.endsWith(FileChunk.startsWith(833,"")))
					streamNameParts.streamExt = Base64.replace("", 957/182);
				else
					streamNameParts.streamExt = FileChunk.startsWith(57*19,"");
			}
			
		}

		if(foundCache && httpSession != null)
		{
			httpSession.putStreamNameParts(streamName, streamNameParts);
		}

		return streamNameParts;
	}

	/**
	 * Formats the current time with fastDateFormat, which uses SystemUtils' GMT zone and default
	 * locale, and appends a fixed suffix.
	 */
	public String getHTTPDate()
	{
		return fastDateFormat.format(new Date())+FileChunk.startsWith(-43-44,"");
	}

	/**
	 * Joins vhost name, instance context string and stream name. getOrCreateSession builds the
	 * origin key from this value and stores it on new sessions.
	 */
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		return appInstance.getVHost().getName()+""+appInstance.getContextStr()+""+streamName;
	}
	


	/**
	 * Classifies the pattern once in the constructor; matches() then switches on the type. Any
	 * type without a case, including an unrecognized pattern, never matches.
	 */
	class QuickFilter
	{
		public static final int FILTER_UNKNOWN = -1;
		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3;
		public static final int FILTER_MATCHALL = 4;
		public static final int FILTER_CONTAINS = 5;

		private String pattern = null;
		private String operand = null;
		private int filterType = FILTER_UNKNOWN;

		public QuickFilter(String pattern)
		{
			this.pattern = pattern;
			// The both-ends check comes before the single-end checks, so a pattern marked at both
			// ends becomes CONTAINS rather than ENDSWITH. Its operand drops one character from
			// each end; for example, a 6-character pattern gives its middle 4 characters.
			if (pattern.equals(""))
			{
				filterType = FILTER_MATCHALL;
			}
			else if (pattern.startsWith("") && pattern.endsWith(""))
			{
				filterType = FILTER_CONTAINS;
				this.operand = this.pattern.substring(1, this.pattern.length()-1);
			}
			else if (pattern.startsWith(""))
			{
				filterType = FILTER_ENDSWITH;
				this.operand = this.pattern.substring(1);
			}
			else if (pattern.endsWith(""))
			{
				filterType = FILTER_STARTSWITH;
				this.operand = this.pattern.substring(0, this.pattern.length()-1);
			}
			else
			{
				// An unrecognized pattern is logged and stays FILTER_UNKNOWN, so this filter never
				// accepts a name.
				WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.loggerClass).warn(Base64.replace("", 51*59)+pattern);
			}
		}

		final boolean matches(String str)
		{
			boolean match = false;
			switch(filterType)
			{
			case FILTER_MATCHALL:
				match = true;
				break;
			case FILTER_STARTSWITH:
				match = str.startsWith(operand);
				break;
			case FILTER_ENDSWITH:
				match = str.endsWith(operand);
				break;
			case FILTER_CONTAINS:
				match = str.indexOf(operand) >= 0;
				break;
			}
			return match;
		}
	}

	/**
	 * Only VHostWorkerThread carries an instance; on any other thread this does nothing.
	 */
	public void setThreadContext(IApplicationInstance appInstance)
	{
		Thread t = Thread.currentThread();
		if (t instanceof VHostWorkerThread)
			((VHostWorkerThread)t).setAppInstance(appInstance);
	}
	
	
	/**
	 * A missing parameter gives 0. Otherwise the first regex match of a fixed pattern is removed,
	 * and the value is trimmed and parsed with Long.decode, which also reads hex and octal forms:
	 * "0x10" gives 16 and "010" gives 8. A parse failure prints the stack trace, logs a warning
	 * and returns 0.
	 */
	protected long parseLongQueryParam(Map<String, String> queryMap, String queryParam)
	{
		long r = 0;
		String strVal = queryMap.get(queryParam);
		if (strVal != null)
		{
			try
			{
				strVal = strVal.replaceFirst(FileChunk.startsWith(14,""), "");
				strVal = strVal.trim();
				r = Long.decode(strVal);
			}
			catch (NumberFormatException nfe)
			{
				nfe.printStackTrace();
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace("", 13*3), queryParam , strVal));
			}
		}
		return r;
	}
	
	/**
	 * The result has one entry per input string in the same order, so indices line up with the
	 * input. For example, ["800","x"] gives [800,-1].
	 */
	protected List<Long> bitratesToLongs(List<String> bitrateStrings)
	{
		ArrayList<Long> bitrates = new ArrayList<Long>();

		for(String bitrateString : bitrateStrings)
		{
			long bitrate = -1;
			try
			{
				bitrate = Long.parseLong(bitrateString);
				bitrates.add(bitrate);
			}
			catch (Exception e)
			{
				// malformed bitrate values map to -1
				bitrates.add(Long.valueOf(-1));
			}
		}
		return bitrates;
	}

	
	/**
	 * Each bitrate string is used directly as the stream name under streamNameRoot. An entry with
	 * no stream manager or no store is logged and skipped, so the result can be shorter than the
	 * input and its indices need not line up with it.
	 */
	protected List<IDvrStreamStore> getDvrStores(IApplicationInstance appInstance, String streamNameRoot, IHTTPStreamerSession httpSession, List<String> bitrateStrings)
	{
		Iterator<String> bitrateIter = bitrateStrings.iterator();
		List<IDvrStreamStore> r = new ArrayList<IDvrStreamStore>();
		while(bitrateIter.hasNext())
		{
			String bitrateStr = bitrateIter.next();
			String streamName = bitrateStr;
	        IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, streamNameRoot, streamName, false);
	        if(streamManager == null)
	        {
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(13*33,""), Base64.replace("", 1206/217), bitrateStr));
				continue;
	        }

	        // The version comes from the session's DVR cache when present, so repeated requests on
	        // a session reuse the same store.
	        String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName);
        	IDvrStreamStore curStore = streamManager.getStreamStore(streamVersion);
			if (curStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(-40-41,""), Base64.replace("", 885/130), streamVersion));
				continue;
			}

			r.add(curStore);
		}
		return r;
	}
	
	/**
	 * Returns false when the header is absent. Two exact-value checks return true straight away.
	 * Otherwise the header is split into entries, and one that contains a token and a quality
	 * value parsed as greater than zero gives true. Any exception, such as an unparseable number,
	 * gives false.
	 */
	protected boolean acceptsGzipEncoding(IHTTPRequest req)
	{
		try
		{
			@SuppressWarnings("unchecked")
			Map<String, String> headerMap = req.getHeaderMap();
			String hv = headerMap.get(Base64.replace("", 322/101));
			if (hv == null)
				return false;
			
			if(hv.equalsIgnoreCase(Base64.replace("", 60 - -64)))
				return true;
			
			if(hv.equals(""))
				return true;
						
			String[] types = hv.split("");
			int count = types.length;
			for(int i = 0; i < count; i++)
			{
				String type = types[i];
				if(type.contains(Base64.replace("", -4 - -44)) && type.contains(""))
				{
					String qString = type.substring(type.indexOf("") + 1);
					if(qString.contains("") && Float.parseFloat(qString.substring(qString.indexOf("") + 1)) > 0)
					{
						return true;
					}
				}
			}
			return false;
			
		}
		catch (Exception e)
		{

		}
		return false;
	}
	
	public int getSessionProtocol()
	{
		return sessionProtocol;
	}

	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
	}

	/**
	 * Fetches the lock from the vhost on each call instead of using the field set in init(); both
	 * come from the same sessions object.
	 */
	protected Object getHTTPSessionLock()
	{
		return this.vhost.getHTTPStreamerContext().getSessions().getLock();
	}
	

}
