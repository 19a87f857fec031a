/*
 * Holds the state of one RTSP/RTP client session: its id, the streams it set up, request details
 * such as client and server address, URI, referrer and query, authentication handlers, redirect
 * settings and I/O counters. Streams are kept both in a map by stream id and in an
 * insertion-ordered list, and the most recently added one serves as the session's main stream for
 * logging and I/O accounting. setAppInstance registers the session with an application instance
 * and arms shutdown, which then runs once per arming: it releases the connection count under the
 * vhost application lock, checks the returned key, unregisters from the application and shuts down
 * every stream. RTSP request callbacks are fanned out to registered listeners through a copied
 * list, and updateLoggingValues publishes per-session fields as global log values that
 * clearLoggingValues removes.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.support.BaseIoSession;

public class RTPSession
{
	/**
	 * Codes for lastAuthenticateMethod; that field starts at 0, which is AUTHMETHOD_UNKNOWN.
	 */
	public static final int AUTHMETHOD_UNKNOWN = 0;
	public static final int AUTHMETHOD_PLAY = 1;
	public static final int AUTHMETHOD_PUBLISH = 2;
	
	protected String sessionId = null;
	protected String rtspTunnelingSessionId = null;
	
	/**
	 * Streams indexed by id, while streamsOrder below holds the same streams in the order they
	 * were added so getRTSPStream() can pick the newest.
	 */
	protected Map<String, RTPStream> streams = new HashMap<String, RTPStream>();
	protected List<RTPStream> streamsOrder = new ArrayList<RTPStream>();
	protected IVHost vhost = null;
	protected String userAgent = FileChunk.startsWith(56 - 24, "");
	protected String cookieStr = null;
	protected String ip = FileChunk.startsWith(-42 - 29, "");
	
	/**
	 * Starts true, so a session counts as valid until rejectSession or setSessionValid(false) is
	 * called.
	 */
	protected boolean isSessionValid = true;
	protected IAuthenticateRTSP authenticatePlayHandler = null;
	protected IAuthenticateRTSP authenticatePublishHandler = null;
	protected int lastAuthenticateMethod = 0;
	protected IApplicationInstance appInstance = null;
	/**
	 * Non-null only between setAppInstance and the first shutdown that follows it; shutdown clears
	 * it under lock, so it acts as a one-shot flag that lets a single caller do the teardown even
	 * when several threads call shutdown at once.
	 */
	protected IApplicationInstance appInstanceShutdown = null;
	protected boolean loggedConnect = false;
	protected WMSProperties properties = new WMSProperties();
	
	protected boolean isDescribe = false;
	protected boolean isAnnounce = false;

	/**
	 * Created with the session and unhooked and set to null by shutdown, so getRTPWriteListener
	 * returns null afterwards.
	 */
	protected RTPWriteListener rtpWriteListener = new RTPWriteListener(this);
	protected long timeCreated = -1L;

	/**
	 * Live counter; the two fields after it are the baselines from the previous addIOPerformance
	 * and addIOPerformance2 call, kept apart so the two methods measure independently.
	 */
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();

	/**
	 * This holder is what disconnectConnection hands to the application's connection counter.
	 */
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	protected boolean isConnected = false;
	protected RTPIdleHandler idleHandler = null;
	
	protected String serverIp = null;
	/**
	 * Defaults to 80 until setServerPort is called; updateLoggingValues uses it to build the
	 * server part of the logged URL.
	 */
	protected int serverPort = 80;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	
	protected List<IRTSPActionNotify> actionListeners = new ArrayList<IRTSPActionNotify>();
	
	protected ElapsedTimer elapsedTime = new ElapsedTimer();

	/**
	 * Stays -1 until setAppInstance copies the application's RTP idle frequency or
	 * setIdleFrequency sets it.
	 */
	protected int idleFrequency = -1;

	protected boolean debugRTSPSession = false;
	/**
	 * Both play range bounds stay -1.0 until set.
	 */
	protected double rtspPlayRangeStart = -1.0;
	protected double rtspPlayRangeStop = -1.0;
	protected boolean shutdownClient = false;
	
	/**
	 * Per-session packetizer overrides keyed by track id; each map is null until the first put
	 * call of its kind and is consulted before the RTPContext defaults.
	 */
	protected Map<Integer, RTPPacketizerItem> audioPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> videoPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> streamPacketizers = null;

	/**
	 * The redirect flag and its code, message and URL are only stored here; redirectSession(...)
	 * sets the flag and URL together.
	 */
	protected boolean redirectSession = false;
	protected int redirectSessionCode = 302;
	protected String redirectSessionMessage = Base64.replace("", 1482 / 246);
	protected String redirectSessionURL = null;
	

	/**
	 * Guards only appInstanceShutdown; the other fields are read and written without it.
	 */
	protected Object lock = new Object();
	
	protected BaseIoSession ioSession = null;
	
	/**
	 * Records the creation time in milliseconds since the epoch and marks the connection holder
	 * with connection type 1; the session still needs setAppInstance before shutdown does
	 * anything.
	 */
	public RTPSession(String sessionId)
	{
		this.sessionId = sessionId;
		this.timeCreated = System.currentTimeMillis();
		this.connectionHolder.setConnectionType(1);
	}

	public void acceptSession()
	{
		isSessionValid = true;
	}
	
	public void rejectSession()
	{
		isSessionValid = false;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	/**
	 * Links the stream back to this session and indexes it by its id. Adding a stream whose id is
	 * already present replaces the map entry while the order list keeps both, and the newest still
	 * becomes getRTSPStream().
	 */
	public void addRTSPStream(RTPStream stream)
	{
		stream.setSession(this);
		streams.put(stream.getStreamId(), stream);
		streamsOrder.add(stream);
	}

	/**
	 * Removes the stream from both collections; an unknown id returns null and changes nothing.
	 */
	public RTPStream removeRTSPStream(String streamId)
	{
		RTPStream stream = streams.remove(streamId);
		if (stream != null)
		{
			streamsOrder.remove(stream);
		}
		return stream;
	}

	public RTPStream getRTSPStream(String streamId)
	{
		return streams.get(streamId);
	}
	
	/**
	 * Returns the most recently added stream, or null when the session has none. Example: after
	 * adding streams A then B this returns B, and after removing B it returns A again.
	 */
	public RTPStream getRTSPStream()
	{
		RTPStream stream = null;
		if (streamsOrder.size() > 0)
		{
			stream = streamsOrder.get(streamsOrder.size() - 1);
		}
		return stream;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	/**
	 * Touches every stream held in the map.
	 */
	public void touch()
	{
		for (RTPStream stream : streams.values())
		{
			stream.touch();
		}
	}

	/**
	 * Shuts down with a freshly created RTPRequestStatus.
	 */
	public void shutdown()
	{
		shutdown(new RTPRequestStatus());
	}
	
	public void shutdown(RTPRequestStatus status)
	{
		// Checking and clearing appInstanceShutdown inside the lock, then doing the work outside
		// it, keeps the teardown from running twice and avoids holding the lock while calling into
		// the application and streams. A call before setAppInstance, or any call after the first,
		// does nothing.
		boolean doShutdown = false;
		synchronized(lock)
		{
			if(appInstanceShutdown != null)
			{
				appInstanceShutdown = null;
				doShutdown = true;
			}
		}
		if(doShutdown)
		{
			// Only a connected session is disconnected from the connection counter; the flag is
			// reset afterwards so the counter is not asked to disconnect it again.
			if(isConnected())
			{
				if (appInstance != null)
				{
					// The key returned from disconnectConnection goes to verifyDisconnectToken,
					// which may end the process.
					byte[] key = disconnectConnection(appInstance);
					if(key != null)
						verifyDisconnectToken(key);
				}
				setConnected(false);
			}

			// appInstance is expected to be non-null here, because doShutdown is only true after
			// setAppInstance stored a non-null instance in appInstanceShutdown as well.
			appInstance.removeRTPSession(this);
	
			// A failure in one stream is logged and the loop continues, so it stops neither the
			// other streams nor the cleanup below.
			for (RTPStream stream : streams.values())
			{
				try
				{
					stream.shutdown(status);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.startsWith(98 - 50, "")+e.toString());
				}
			}
	
			streams.clear();
			streamsOrder.clear();
			if (rtpWriteListener != null)
				rtpWriteListener.unhook();
			rtpWriteListener = null;
		}
	}

	// Exits the server when the disconnect key does not match the expected one
	private final void verifyDisconnectToken(byte[] key)
	{
		// Rebuilds the expected key from the same template: each byte is XORed with a byte of sa1
		// at index i+11 and a byte of sa2 at index i+8, both wrapped modulo their array length.
		// Example with a 20-byte sa1 array and a 16-byte sa2 array: byte 10 uses sa1[1] and
		// sa2[2].
		byte[] keyCheck = new byte[ModuleConnect.keyTemplate.length];
		System.arraycopy(ModuleConnect.keyTemplate, 0, keyCheck, 0, ModuleConnect.keyTemplate.length);
		BigInteger sa1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.replace("", 63 + 90));
		BigInteger sa2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.startsWith(-57 - 37, ""));
		
		byte[] bytes1 = sa1.toByteArray();
		byte[] bytes2 = sa2.toByteArray();

		// Bytes are compared one at a time; the first mismatch logs both bytes and calls
		// System.exit(1), which ends the whole JVM, not just this session. The given key must be
		// at least as long as keyTemplate.
		for(int i=0; i<ModuleConnect.keyTemplate.length; i++)
		{
			keyCheck[i] = (byte)(keyCheck[i] ^ bytes1[(i+11)%bytes1.length]);
			keyCheck[i] = (byte)(keyCheck[i] ^ bytes2[(i+8)%bytes2.length]);
			if(key[i] != keyCheck[i])
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(59 - 20, "") + key[i] + "" + keyCheck[i]);
				System.exit(1);
			}
		}
	}

	/**
	 * Builds a key by XORing each template byte with the BigInteger's bytes at index (i+11) modulo
	 * their length, then asks the application's connection counter to disconnect this session's
	 * holder with that key.
	 */
	private final byte[] disconnectConnection(IApplicationInstance appInstance)
	{
		byte[] key = new byte[ModuleConnect.keyTemplate.length];
		System.arraycopy(ModuleConnect.keyTemplate, 0, key, 0, ModuleConnect.keyTemplate.length);
		
		BigInteger sa = (BigInteger)MediaStreamBase.sinfo.get(Base64.replace("", 749 / 143));
		
		byte[] bytes = sa.toByteArray();
		
		for(int i=0; i<key.length; i++)
		{
			key[i] = (byte)(key[i] ^ bytes[(i+11)%bytes.length]);
		}		

		// The vhost application write lock excludes every other holder of that lock during the
		// disconnect; the finally block releases it even when disconnect throws, in which case the
		// error is only logged and the key is still returned.
		WMSReadWriteLock appLock = appInstance.getVHost().getApplicationLock();
		appLock.writeLock().lock();

		try
		{
			appInstance.getConnectionCounter().disconnect(getConnectionHolder(), key);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSession.class).error(Base64.replace("", 7 * 51)+e.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}
		
		return key;
	}

	public boolean isSessionValid()
	{
		return isSessionValid;
	}

	public void setSessionValid(boolean isSessionValid)
	{
		this.isSessionValid = isSessionValid;
	}

	public IAuthenticateRTSP getAuthenticatePublishHandler()
	{
		return authenticatePublishHandler;
	}

	public void setAuthenticatePublishHandler(IAuthenticateRTSP authenticatePublishHandler)
	{
		this.authenticatePublishHandler = authenticatePublishHandler;
	}

	public IAuthenticateRTSP getAuthenticatePlayHandler()
	{
		return authenticatePlayHandler;
	}

	public void setAuthenticatePlayHandler(IAuthenticateRTSP authenticatePlayHandler)
	{
		this.authenticatePlayHandler = authenticatePlayHandler;
	}

	public int getLastAuthenticateMethod()
	{
		return lastAuthenticateMethod;
	}

	public void setLastAuthenticateMethod(int lastAuthenticateMethod)
	{
		this.lastAuthenticateMethod = lastAuthenticateMethod;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Registers with the new instance before storing it, re-arms shutdown by copying it into
	 * appInstanceShutdown under lock, and adopts its RTP idle frequency. Passing null clears both
	 * fields, so a later shutdown does nothing, leaves idleFrequency unchanged, and does not
	 * unregister from a previous instance.
	 */
	public void setAppInstance(IApplicationInstance appInstance)
	{
		if (appInstance != null)
			appInstance.addRTPSession(this);
		this.appInstance = appInstance;
		synchronized(lock)
		{
			appInstanceShutdown = appInstance;
		}
		if (appInstance != null)
			setIdleFrequency(appInstance.getRTPIdleFrequency());
	}

	public boolean isLoggedConnect()
	{
		return loggedConnect;
	}

	public void setLoggedConnect(boolean loggedConnect)
	{
		this.loggedConnect = loggedConnect;
	}

	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isDescribe()
	{
		return isDescribe;
	}

	public void setDescribe(boolean isDescribe)
	{
		this.isDescribe = isDescribe;
	}

	public boolean isAnnounce()
	{
		return isAnnounce;
	}

	public void setAnnounce(boolean isAnnounce)
	{
		this.isAnnounce = isAnnounce;
	}
	
	/**
	 * True when either flag is set; the non-short-circuit | gives the same result as || here.
	 */
	public boolean isAnnounceOrDescribe()
	{
		return isAnnounce|isDescribe;
	}

	public RTPWriteListener getRTPWriteListener()
	{
		return rtpWriteListener;
	}

	/**
	 * Adds this session's I/O activity since the previous call to the given counter: it snapshots
	 * the live counter by cloning, passes the snapshot and the previous baseline to addDifference,
	 * then keeps the snapshot as the next baseline. Nothing is added, and the baseline does not
	 * move, when there is no stream or the latest stream has no media stream.
	 */
	public void addIOPerformance(IOPerformanceCounter ioPerformance)
	{
		RTPStream stream = getRTSPStream();
		if (stream == null)
			return;
		
		if (stream.getStream() != null)
		{
			IOPerformanceCounter tp = getIOPerformanceCounter().clone();
			ioPerformance.addDifference(tp, totalIOPerformanceLast);
			totalIOPerformanceLast = tp;
		}
	}

	/**
	 * Same steps as addIOPerformance but with its own baseline, so a second aggregate can be fed
	 * without disturbing the first.
	 */
	public void addIOPerformance2(IOPerformanceCounter ioPerformance)
	{
		RTPStream stream = getRTSPStream();
		if (stream == null)
			return;
		
		if (stream.getStream() != null)
		{
			IOPerformanceCounter tp = getIOPerformanceCounter().clone();
			ioPerformance.addDifference(tp, totalIOPerformance2Last);
			totalIOPerformance2Last = tp;
		}
	}

	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}

	public boolean isConnected()
	{
		return isConnected;
	}

	public void setConnected(boolean isConnected)
	{
		this.isConnected = isConnected;
	}

	public RTPIdleHandler getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(RTPIdleHandler idleHandler)
	{
		this.idleHandler = idleHandler;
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
	 * Publishes this session's fields as global log values. The session id must be numeric, since
	 * Integer.parseInt throws NumberFormatException otherwise, and appInstance and the vhost must
	 * be non-null.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(7 + 61, ""), new Integer(Integer.parseInt(getSessionId())));
		WMSLoggerFactory.putGlobalLogValue(Base64.replace("", 239 / 49), ip);
		WMSLoggerFactory.putGlobalLogValue(Base64.replace("", 62 - 58), "");
		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(49 - 24, ""), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(407 / 82, ""), appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.replace("", 748 / 144), getVHost().getName());
		
		// The local uri gets the query string appended when one is present; the values below built
		// from this.uri use the URI without it.
		String uri = getUri();
		String queryStr = getQueryStr();
		if (queryStr != null && queryStr.length() > 0)
		{
			uri += "" + queryStr;
		}
		
		String referrer = getReferrer();
		if (referrer == null)
			referrer = "";

		referrer.replace("", FileChunk.startsWith(7 * 41, ""));

		// The server prefix from serverIp and serverPort is only built when uri is non-null and
		// its lower-cased form does not contain the searched text; otherwise url stays empty and
		// uri is logged as it is.
		String url = "";
		if (uri != null && uri.toLowerCase().indexOf(Base64.replace("", -66 - 26)) < 0)
		{
			url = FileChunk.startsWith(1335 / 204, "") + serverIp + "" + serverPort;
			if (!uri.startsWith(""))
				url = "" + url;
		}
		
		String streamPath = null;
		RTPStream stream = getRTSPStream();
		if (stream != null)
		{
			streamPath = stream.getStreamNameLogging();
		}

		WMSLoggerFactory.putGlobalLogValue(Base64.replace("", -21 - 37), url + uri);
		WMSLoggerFactory.putGlobalLogValue(Base64.replace("", -8 - -63), url + this.uri);
		WMSLoggerFactory.putGlobalLogValue(Base64.replace("", 51 * 9), url + uri);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(70 + 19, ""), url + this.uri);
		// The stream path value is either set from the latest stream or removed, so a value from
		// an earlier session does not linger.
		if (streamPath != null)
			WMSLoggerFactory.putGlobalLogValue(Base64.replace("", 91 + 104), streamPath);
		else
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(58 - -3, ""));
		
		// The query values are likewise removed when there is no query string.
		if (queryStr != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.replace("", 55 - -10), queryStr);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(33 * 57, ""), queryStr);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(-42 - -30, ""), queryStr);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(Base64.replace("", 202 / 36));
			WMSLoggerFactory.removeGlobalLogValue(Base64.replace("", -32 - 47));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(31 * 63, ""));
		}
		
		WMSLoggerFactory.putGlobalLogValue(Base64.replace("", 5 * 53), this.referrer);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(42 + 61, ""), userAgent);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(260 / 39, ""), serverIp);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(123 + 70, ""), serverPort);
		// Byte counts stay 0 when the session has no stream, even if the live counter holds
		// traffic.
		long bytesOut = 0;
		long bytesIn = 0;
		if (stream != null)
		{
			bytesOut = getIOPerformanceCounter().getMessagesOutBytes();
			bytesIn = getIOPerformanceCounter().getMessagesInBytes();
		}
		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(5 + 60, ""), new Long(bytesOut));
		WMSLoggerFactory.putGlobalLogValue(Base64.replace("", 845 / 130), new Long(bytesIn));
		// Elapsed time is divided by 1000.0 and logged as a double, so 2500 becomes 2.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.replace("", 45 * 5), new Double(elapsedTime.getTime() / 1000.0));

		// Media reader details, including length, duration divided by 1000.0 and the last VOD
		// timecode, are logged only when the latest stream has a reader.
		if (stream != null)
		{
			IMediaReader reader = stream.getMediaReader();
			if (reader != null)
			{
				WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(40 - 14, ""), reader.getPath());
				WMSLoggerFactory.putGlobalLogValue(Base64.replace("", -41 - 4), reader.getMediaExtension());
				
				WMSLoggerFactory.putGlobalLogValue(Base64.replace("", 57 * 31), new Long(reader.getLength()));
				WMSLoggerFactory.putGlobalLogValue(Base64.replace("", -22 - -49), new Double(reader.getDuration() / 1000.0));
				WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(7 - 58, ""), new Long(stream.getVODLastTimeTC()));
				
			}
		}
	}
	
	/**
	 * Removes 25 global log values in one pass and leaves all other keys untouched.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(75 - 50, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(33 * 43, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(32 + 74, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(31 - -62, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace("", 45 - 38));
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace("", 623 / 97));
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace("", 9 * 51));
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace("", 35 * 23));
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace("", 37 + 119));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(36 - -26, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace("", -31 - 3));
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace("", 219 / 35));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(55 * 51, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(-15 - -33, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(38 + 14, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace("", 21 * 15));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(12 - -27, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace("", 816 / 121));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(45 * 11, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(35 * 9, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(444 / 115, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(92 + 90, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace("", 118 - 117));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(41 * 39, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(63 * 19, ""));
	}
	
	/**
	 * The listener list is synchronized on itself so adds and removes from other threads do not
	 * collide with the copy taken for dispatch.
	 */
	public void addActionListener(IRTSPActionNotify actionListener)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(actionListener);
		}
	}
	
	public void removeActionListener(IRTSPActionNotify actionListener)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(actionListener);
		}
	}
	
	/**
	 * Returns a copy of the listeners taken under the list's lock, or null when there are none, so
	 * dispatch iterates without holding the lock and a listener that adds or removes listeners
	 * during a callback does not affect that round.
	 */
	private final List<IRTSPActionNotify> copyActionListeners()
	{
		List<IRTSPActionNotify> listeners = null;
		synchronized(actionListeners)
		{
			if (actionListeners.size() > 0)
			{
				listeners = new ArrayList<IRTSPActionNotify>();
				listeners.addAll(actionListeners);
			}
		}
		
		return listeners;
	}

	/**
	 * Each onX method here notifies every listener present when the copy was taken, in
	 * registration order, passing this session and the request and response objects.
	 */
	public void onDescribe(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners != null)
			for (IRTSPActionNotify listener : listeners)
				listener.onDescribe(this, requestMessage, responseMessages);
	}

	public void onAnnounce(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners != null)
			for (IRTSPActionNotify listener : listeners)
				listener.onAnnounce(this, requestMessage, responseMessages);
	}
	
	public void onGetParameter(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners != null)
			for (IRTSPActionNotify listener : listeners)
				listener.onGetParameter(this, requestMessage, responseMessages);
	}
	
	public void onSetParameter(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners != null)
			for (IRTSPActionNotify listener : listeners)
				listener.onSetParameter(this, requestMessage, responseMessages);
	}
	
	public void onOptions(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners != null)
			for (IRTSPActionNotify listener : listeners)
				listener.onOptions(this, requestMessage, responseMessages);
	}
	
	public void onPause(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners != null)
			for (IRTSPActionNotify listener : listeners)
				listener.onPause(this, requestMessage, responseMessages);
	}
	
	public void onPlay(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners != null)
			for (IRTSPActionNotify listener : listeners)
				listener.onPlay(this, requestMessage, responseMessages);
	}
	
	public void onRecord(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners != null)
			for (IRTSPActionNotify listener : listeners)
				listener.onRecord(this, requestMessage, responseMessages);
	}
	
	public void onRedirect(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners != null)
			for (IRTSPActionNotify listener : listeners)
				listener.onRedirect(this, requestMessage, responseMessages);
	}
	
	public void onSetup(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners != null)
			for (IRTSPActionNotify listener : listeners)
				listener.onSetup(this, requestMessage, responseMessages);
	}
	
	public void onTeardown(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners != null)
			for (IRTSPActionNotify listener : listeners)
				listener.onTeardown(this, requestMessage, responseMessages);
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public boolean isDebugRTSPSession()
	{
		return debugRTSPSession;
	}

	public void setDebugRTSPSession(boolean isDebugRTSPClient)
	{
		this.debugRTSPSession = isDebugRTSPClient;
	}

	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}
	
	public double getRTSPPlayRangeStart()
	{
		return rtspPlayRangeStart;
	}

	public void setRTSPPlayRangeStart(double rtspPlayRangeStart)
	{
		this.rtspPlayRangeStart = rtspPlayRangeStart;
	}

	public double getRTSPPlayRangeStop()
	{
		return rtspPlayRangeStop;
	}

	public void setRTSPPlayRangeStop(double rtspPlayRangeStop)
	{
		this.rtspPlayRangeStop = rtspPlayRangeStop;
	}

	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public void setIOPerformanceCounter(IOPerformanceCounter ioPerformanceCounter)
	{
		this.ioPerformanceCounter = ioPerformanceCounter;
	}
	
	public boolean isShutdownClient()
	{
		return shutdownClient;
	}

	public void setShutdownClient(boolean shutdownClient)
	{
		this.shutdownClient = shutdownClient;
	}
	
	/**
	 * The first null check always passes; a session override for the track wins, otherwise the
	 * RTPContext supplies the item for the given application instance.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(RTPContext context, IApplicationInstance appInstance, int trackId)
	{
		RTPPacketizerItem packetizerItem = null;

		if (packetizerItem == null)
			packetizerItem = audioPacketizers != null ? audioPacketizers.get(new Integer(trackId)) : null;
		
		if (packetizerItem == null)
			packetizerItem = context.getAudioPacketizerItem(appInstance, trackId);
		
		return packetizerItem;
	}

	/**
	 * Same lookup order as getAudioPacketizerItem, using the video overrides.
	 */
	public RTPPacketizerItem getVideoPacketizerItem(RTPContext context, IApplicationInstance appInstance, int trackId)
	{
		RTPPacketizerItem packetizerItem = null;

		if (packetizerItem == null)
			packetizerItem = videoPacketizers != null ? videoPacketizers.get(new Integer(trackId)) : null;
		
		if (packetizerItem == null)
			packetizerItem = context.getVideoPacketizerItem(appInstance, trackId);
		
		return packetizerItem;
	}

	/**
	 * Same lookup order as getAudioPacketizerItem, using the stream overrides.
	 */
	public RTPPacketizerItem getStreamPacketizerItem(RTPContext context, IApplicationInstance appInstance, int trackId)
	{
		RTPPacketizerItem packetizerItem = null;

		if (packetizerItem == null)
			packetizerItem = streamPacketizers != null ? streamPacketizers.get(new Integer(trackId)) : null;
		
		if (packetizerItem == null)
			packetizerItem = context.getStreamPacketizerItem(appInstance, trackId);
		
		return packetizerItem;
	}

	/**
	 * Creates the map on first use; a second call for the same track replaces the earlier item.
	 * Each of the three put methods passes its own fixed first argument to RTPPacketizerItem.
	 */
	public void putAudioPacketizerItem(int trackId, String packetizerName)
	{
		if (audioPacketizers == null)
			audioPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		audioPacketizers.put(new Integer(trackId), new RTPPacketizerItem(8, trackId, packetizerName));
	}

	public void putVideoPacketizerItem(int trackId, String packetizerName)
	{
		if (videoPacketizers == null)
			videoPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		videoPacketizers.put(new Integer(trackId), new RTPPacketizerItem(9, trackId, packetizerName));
	}

	public void putStreamPacketizerItem(int trackId, String packetizerName)
	{
		if (streamPacketizers == null)
			streamPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		streamPacketizers.put(new Integer(trackId), new RTPPacketizerItem(0, trackId, packetizerName));
	}
	
	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	/**
	 * Both running-time getters delegate to the elapsed timer started with the session.
	 */
	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}
	
	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}

	public boolean isRedirectSession()
	{
		return redirectSession;
	}

	public void setRedirectSession(boolean isRedirectSession)
	{
		this.redirectSession = isRedirectSession;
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
	 * Keeps the current redirect code, which is 302 unless it was changed.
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

	public String getRedirectSessionMessage()
	{
		return redirectSessionMessage;
	}

	public void setRedirectSessionMessage(String redirectSessionMessage)
	{
		this.redirectSessionMessage = redirectSessionMessage;
	}
	
	public BaseIoSession getIoSession()
	{
		return ioSession;
	}

	public void setIoSession(BaseIoSession ioSession)
	{
		this.ioSession = ioSession;
	}

	/**
	 * Raises the MINA session's idle count for both read and write and fires sessionIdle through
	 * its filter chain so the filters there see the idle event; without an attached ioSession
	 * nothing happens.
	 */
	public void doIdle()
	{
		if (ioSession != null)
		{
			ioSession.increaseIdleCount(IdleStatus.BOTH_IDLE);
			ioSession.getFilterChain().fireSessionIdle(ioSession, IdleStatus.BOTH_IDLE);
		}
	}
}
